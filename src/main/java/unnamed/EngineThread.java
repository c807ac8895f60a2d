package unnamed;

/**
 * Runs engine.loadScript on this thread rather than the caller's.
 */
public class EngineThread extends Thread {
   public Engine engine;

   public EngineThread(Engine var1) {
      this.engine = var1;
   }

   public void run() {
      this.engine.loadScript();
   }
}

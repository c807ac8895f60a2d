/*
 * Runs the engine's loadScript on this separate thread once started.
 */
package unnamed;

public class EngineThread extends Thread {
   public Engine engine;

   public EngineThread(Engine engine) {
      this.engine = engine;
   }

   public void run() {
      this.engine.loadScript();
   }
}

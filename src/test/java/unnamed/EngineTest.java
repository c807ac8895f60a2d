package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine's jobs on the shipped Script.xml and data. Needs a display; runs in the code base
 * (target/classes), as surefire is set up to.
 */
public class EngineTest
{
    static Engine engine;
    static Schedule schedule = new Schedule();

    /** Plays the part of the music: releases the events whose times have passed. */
    static class Schedule implements EventSink
    {
        int times[];
        int next;
        int now = -1;

        public int getState()
        {
            return times[next] <= now ? next++ : -1;
        }

        public void onText(String text) {}
        public void onEnd() {}

        public void onData(int data[])
        {
            times = data;
        }
    }

    @BeforeClass
    public static void load() throws Exception
    {
        engine = new Engine();
        engine.resize(160, 120);
        engine.init();
        engine.loadThread.join(120000);
        engine.soundPlayer.onEnd();
        engine.soundPlayer = schedule;
        engine.buildEventSchedule();
    }

    /** Puts the demo clock at time ms, then renders a frame. */
    static void frameAt(int time) throws Exception
    {
        schedule.now = time;
        Field start = Engine.class.getDeclaredField("startTime");
        start.setAccessible(true);
        if (start.getLong(engine) != 0)
            start.setLong(engine, System.currentTimeMillis() - time);
        engine.renderFrame();
    }

    @Test
    public void scriptBuildsItsTables()
    {
        assertTrue(engine.loaded);
        assertTrue(engine.javaIsOneDotThree);
        assertTrue(engine.resourceLoader instanceof UrlResourceOpener);
        assertEquals("demo/music", engine.scriptName);
        assertEquals(5, engine.textures.size());
        // Cores and fillers that were not registered are loaded by class name.
        Material flat = (Material) engine.renderers.get("Cube");
        assertEquals("elrerix.TCore", engine.tlCores.get("TCore").getClass().getName());
        assertEquals("ralrodor.LinearRalroDor", engine.triCores.get("LinearRalroDor").getClass().getName());
        assertTrue(flat.textures.length == 1 && flat.textures[0] == engine.textures.get("glass"));
        Material bumped = (Material) engine.renderers.get("Torus");
        assertSame(engine.builtTextures.get("bump"), bumped.textures[1]);
        assertEquals(160 * 120, ((ImageEntry) engine.materials.get("blue")).pixels.length);
        assertTrue(engine.scenes.size() >= 17);
        SceneParser first = (SceneParser) engine.scenes.elementAt(0);
        assertTrue(((Scene) first.root.children.value).meshes != null);
        assertSame(((ImageEntry) engine.materials.get("blue")).pixels, first.background);
        NamedIndexGroup title = (NamedIndexGroup) engine.maps.get("title");
        assertEquals(80, title.width);
        assertEquals(15, title.height);
        // Each one-pixel literal run takes a header and its pixel: six words for four pixels.
        assertEquals(6, engine.encodeRuns(new int[] { 0x808080, 0, 0x808080, 0 }, 4, 1, 4).indices.length);
        assertEquals(4, engine.layerAnims.size());
        assertEquals(4, engine.cameraKeys.size());
        // The schedule holds every event, sorted, and ends in the guard slot.
        int times[] = schedule.times;
        assertEquals(1 + 17 + 13 + 4 + 4, times.length);
        for (int i = 1; i < times.length; i++)
            assertTrue(times[i - 1] <= times[i]);
        assertEquals(Integer.MAX_VALUE, times[times.length - 1]);
    }

    @Test
    public void timelineAdvancesScenesLayersCameraAndBrightness() throws Exception
    {
        engine.sceneIndex = -1;
        frameAt(0);
        assertEquals(0, engine.sceneIndex);
        frameAt(6000);
        int full = engine.pixels[0];
        // Preset 0 fades in over the first five seconds.
        frameAt(2500);
        assertEquals((full & 0xff) / 2, engine.pixels[0] & 0xff, 2);
        assertTrue(engine.activeAnims != null);
        // The title layer's white runs show where it passes: its top edge halfway down at 6 s.
        frameAt(6000);
        int white = 0;
        for (int i = 60 * 160; i < 80 * 160; i++)
            white += (engine.pixels[i] & 0xffffff) == 0xffffff ? 1 : 0;
        assertTrue(white > 0);
        frameAt(10000);
        assertEquals(1, engine.sceneIndex);
        // The first flash inverts the frame and adds preset 1's spin rates.
        float rotation = engine.rotationX;
        frameAt(12499);
        int plain = engine.pixels[0];
        frameAt(12500);
        assertEquals(rotation + 0.03f, engine.rotationX, 1e-6);
        assertEquals(~plain & 0xffffff, engine.pixels[0] & 0xffffff);
        frameAt(131000);
        assertEquals(12, engine.sceneIndex);
        // Halfway from the first camera key to the second.
        Transform view = Transform.lookAt(new Vector3(-40, 15, -80), new Vector3(0, 0, 0), new Vector3(0, 1, 0));
        for (int i = 0; i < 16; i++)
            assertEquals(view.m[i], engine.viewMatrix.m[i], 1e-2);
        frameAt(161000);
        assertEquals(15, engine.sceneIndex);
        frameAt(163500);
        int fading = engine.pixels[0];
        frameAt(165000);
        assertTrue((engine.pixels[0] & 0xff) < (fading & 0xff));
        assertTrue(engine.activeAnims == null || engine.activeAnims.next == null);
    }

    @Test
    public void everySceneRendersAndEffectScenesDrawTheirShapes() throws Exception
    {
        schedule.now = -1;
        int centre = 60 * 160 + 80;
        // Scene by scene with its preset, as the Scenes events advance them.
        for (int i = 0; i < engine.scenes.size(); i++) {
            engine.sceneIndex = i;
            engine.applyPreset(i);
            int before[] = engine.pixels;
            float distance = engine.distance;
            int segment = engine.segmentIndex;
            engine.renderFrame();
            int background[] = ((SceneParser) engine.scenes.elementAt(i)).background;
            if (i == 6 || i == 8 || i == 10 || i == 13)
                assertTrue(engine.pixels[centre] != background[centre]);
            // Blur and blend swap the frame buffer.
            if (i == 4 || i == 9)
                assertNotSame(before, engine.pixels);
            if (i == 8 || i == 13)
                assertEquals(distance + engine.distanceStep, engine.distance, 1e-4);
            if (i == 10)
                assertEquals(1, Math.abs(engine.segmentIndex - segment));
        }
    }

    @Test
    public void childTransformsLeaveTheSphereMapOfTheirSiblings()
    {
        CameraState turn = new CameraState();
        turn.rotationY = 1;
        Scene parent = new Scene(), child = new Scene();
        child.transform = Transform.fromCamera(turn);
        parent.children = new ListNode(child, new ListNode(new Scene(), null));
        engine.updateMatrices();
        assertTrue(engine.classifyAgainstFrustum(engine.frustumPlanes, child) != 2);
        float sphereMap[] = (float[]) engine.sphereMapMatrix.m.clone();
        engine.renderScene(parent);
        assertArrayEquals(sphereMap, engine.sphereMapMatrix.m, 0);
    }

    @Test
    public void programStartsWithItsLoaderAndEscapeQuits() throws Exception
    {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", ".", "unnamed.Engine", "200", "150").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("Loader inited"))
            ;
        // The loot.jpg background fills the corner while the loader scene turns in the middle,
        // until the first scene event.
        Robot robot = new Robot();
        boolean turning = false;
        BufferedImage a = null;
        for (int i = 0; i < 100 && !turning; i++) {
            BufferedImage b = robot.createScreenCapture(new Rectangle(0, 0, 200, 150));
            if ((b.getRGB(2, 2) & 0xffffff) != (engine.backgroundPixels[0] & 0xffffff))
                b = null;
            for (int y = 40; b != null && a != null && y < 110; y++)
                for (int x = 50; x < 150; x++)
                    turning |= a.getRGB(x, y) != b.getRGB(x, y);
            a = b;
            Thread.sleep(50);
        }
        assertTrue(turning);
        robot.mouseMove(100, 75);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }
}

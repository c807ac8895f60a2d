/*
 * Engine runs a real-time 3D demo: initRenderer registers the built-in ElreRix and RalroDor cores,
 * builds a loader scene and starts an EngineThread, and loadScript reads Script.xml and sends each
 * known node through processNode to fill the hashtables and vectors below with textures,
 * Materials, scenes, layers, layer animations, camera keys and event tracks. buildEventSchedule
 * then merges every track into parallel time-sorted arrays and hands the times to soundPlayer.
 * renderFrame runs once per frame. It draws the scene picked by sceneIndex, consumes scheduled
 * events while soundPlayer.getState() is not -1, interpolates the camera between keys, composites
 * run-length encoded layers and applies a brightness fade. applyPreset, triggered by scene-change
 * events, sets the rotation speeds, the sky light and the fade window for the new scene.
 */
package unnamed;

import java.awt.Event;
import java.awt.Image;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import elrerix.EMTLCore;
import elrerix.ElreRix;

import ralrodor.EMGSBFRalroDor;
import ralrodor.FlatRalroDor;
import ralrodor.GRalroDor;
import ralrodor.PSpSubBFRalroDor;
import ralrodor.PointSpriteRalroDor;
import ralrodor.TGSBFRalroDor;
import ralrodor.RalroDor;

/**
 * Main applet class for the 3D engine.
 * Handles scene loading, material/texture management,
 * animation playback, and rendering.
 */
public class Engine extends RenderApplet {

    // === Shape animation state ===
    public float maxDistance = 100.0f;
    /**
     * maxDistance and minDistance bound the distance animateDistanceShape passes to the noise
     * field; the distance bounces between them.
     */
    public float minDistance = 25.0f;
    /**
     * The bounce starts at the lower bound, so the first frame rebuilds the shape at 25.
     */
    public float distance = minDistance;
    public int segmentCount = 5;
    /**
     * Computed once at construction from the starting distance: 25 / 5 gives a step of 5 per
     * frame, and only its sign changes afterwards.
     */
    public float distanceStep = distance / segmentCount;
    /**
     * segmentIndex is the orbitSegments entry drawn next, and segmentDirection is +1 or -1 as the
     * index ping-pongs across the segmentCount shapes.
     */
    public int segmentIndex = 0;
    public int segmentDirection = 1;

    // === ClassLoader / Resource management ===
    public ClassLoader classLoader;
    /**
     * Chosen in initRenderer from the Java version and used to open the loader scene and every
     * script Scene file by package and file name.
     */
    public ResourceOpener resourceLoader;

    // === Core resources (loaded from the script) ===
    public Hashtable tlCores = new Hashtable();
    /**
     * tlCores and triCores cache ElreRix and RalroDor instances by class name; buildRenderer looks
     * here first and stores any core it loads, so every Material naming the same core shares one
     * instance.
     */
    public Hashtable triCores = new Hashtable();
    /**
     * Texture node results keyed by their name attribute; Material texmap and bumpmap children
     * look names up here at build time, so a Texture must appear in the script before any Material
     * that uses it.
     */
    public Hashtable textures = new Hashtable();
    /**
     * Gradient textures made for bumpmap children, keyed by the source texture name, so each
     * source is converted only once however many Materials bump it.
     */
    public Hashtable builtTextures = new Hashtable();
    /**
     * Materials by name; initRenderer seeds "default" and "7 - Default", and each SceneParser
     * receives this same table to resolve material names.
     */
    public Hashtable renderers = new Hashtable();
    /**
     * ImageEntry objects built from Background nodes, keyed by name; a Scene's bkgnd attribute
     * reads its pixels from here.
     */
    public Hashtable materials = new Hashtable();
    /**
     * Every Track that feeds the event schedule, keyed by name; a later Track with an existing
     * name replaces the earlier one in this table.
     */
    public Hashtable layerGroups = new Hashtable();
    /**
     * Run-length encoded layers from Layer nodes, keyed by name, looked up by a LayerAnim's layer
     * attribute.
     */
    public Hashtable maps = new Hashtable();

    // === Animation tracks ===
    public Track layerTrack = new Track("Layers", 0);
    /**
     * The ids 0 and 1 of these two built-in tracks are the eventLayers codes renderFrame switches
     * on: 0 starts the next layer animation, 1 advances the camera segment.
     */
    public Track cameraTrack = new Track("Cameras", 1);
    /**
     * LayerAnims in script order; renderFrame activates them one by one through eventIndex.
     */
    public Vector layerAnims = new Vector();
    /**
     * Camera keys in script order; renderFrame reads them in pairs through keyIndex.
     */
    public Vector cameraKeys = new Vector();
    /**
     * Singly linked list of layer animations that have started; renderFrame draws each one and
     * drops it once its endTime is past.
     */
    public ListNode activeAnims = null;

    // === Camera interpolation state ===
    public SurfaceInfo[] currentKeys = new SurfaceInfo[2];
    /**
     * Index 0 and 1 hold the start and end key of the camera segment being interpolated; all
     * entries are nulled when no further pair exists.
     */
    public MatrixCursor[] currentFrames = new MatrixCursor[2];
    public Vector3[] currentPositions = new Vector3[2];

    /**
     * keyIndex points at the start key of the next camera segment; see the pairing in renderFrame.
     */
    private int keyIndex = 0;
    /**
     * Count of layer-start events consumed, and so the index of the next LayerAnim to activate.
     */
    private int eventIndex = 0;
    /**
     * Ids given to Event tracks in script order: the first gets 1000 and the second 1001, the two
     * ids renderFrame reacts to.
     */
    private int nextLayerId = 1000;
    /**
     * Read position in eventLayers; it only grows as renderFrame consumes events.
     */
    private int scriptPos = 0;
    /**
     * Maps each script keyword to its position in tokenNames, so the switch statements below match
     * on those indices.
     */
    public static Hashtable tokenCodes;
    /**
     * The array position of each word is its token code: "name" is 2, "file" is 3, "additive" is
     * 38 and "subtractive" is 39.
     */
    private static String tokenNames[] = {
        "Texture", "Material", "name", "file", "ambient", "diffuse", "specular", "power", "intensity", "maxIntensity", "elreRix",
        "ralroDor", "texmap", "index", "Background", "Scene", "package", "bkgnd", "Event", "Layer", "xscale", "yscale", "LayerAnim",
        "layer", "starttime", "startx", "starty", "endtime", "endx", "endy", "time", "position", "lookat", "up", "Camera", "bumpmap",
        "Music", "type", "additive", "subtractive"
    };

    static {
        // Sized to the keyword count up front, since every keyword is inserted here.
        tokenCodes = new Hashtable(tokenNames.length);

        // Stores the index of each keyword; the table is filled once, when the class loads.
        for (int i = 0; i < tokenNames.length; i++)
            tokenCodes.put(tokenNames[i], new Integer(i));
    }

    /**
     * After the parent class stops, the music player is told to end so sound does not outlive the
     * animation.
     */
    public void stop() {
        super.stop();

        // soundPlayer is created in initRenderer, so this check covers a stop that comes before
        // initialisation.
        if (soundPlayer != null)
            soundPlayer.onEnd();
    }

    /**
     * Milliseconds since applyPreset(0) started the clock, as a float; it returns -1 while
     * startTime is still 0.
     */
    public float elapsedMillis() {
        // A startTime of 0 means the demo clock has not been started yet.
        if (startTime == 0)
            return -1;

        return System.currentTimeMillis() - startTime;
    }

    // === Procedural texture generators ===

    /**
     * Generates a procedural glow/radial gradient texture.
     */
    public Texture createGlowTexture(int width, int height,
                                     float exponent, float floor,
                                     float scale, float noise,
                                     int color) {
        Texture texture = new Texture();
        texture.setWidth(width);
        texture.setHeight(height);
        // One opaque ARGB pixel per texel, row-major, with the row length equal to width.
        texture.pixels = new int[width * height];
        texture.setLod(0);

        // x and y start at -0.5 and rise by one texel per step, so the grid spans -0.5 to just
        // under 0.5 on both axes and its centre sits at the origin.
        float y = -0.5f;
        float dx = 1F / width;
        float dy = 1F / height;
        int p = 0;

        for (int j = 0; j < height; j++) {
            float x = -0.5f;

            for (int i = 0; i < width; i++) {
                // r is 1 at the centre and falls to about 0.5 at the corners, where x squared plus
                // y squared is largest.
                float r = 1 - (x * x + y * y);
                float a;

                // Raising r to exponent sharpens the falloff: with exponent 16, a corner gives 0.5
                // to the 16th power, about 0.000015, so only the middle glows.
                if (r < 0)
                    a = 0;
                else
                    a = (float) Math.pow(r, exponent);

                // Brightness factor: the shaped value is scaled, floor is added, and noise adds a
                // random amount from 0 up to noise. With scale 1.5 the centre reaches 1.5.
                float b = a * scale + floor + (float) (Math.random() * noise);
                // Each channel of color is multiplied by the factor and clamped to 0..255.
                // Example: red 0xaf is 175, and 175 * 1.5 = 262 clamps to 255.
                int red = max(0, min(255, (int) (((color >> 16) & 0xff) * b)));
                int green = max(0, min(255, (int) (((color >> 8) & 0xff) * b)));
                int blue = max(0, min(255, (int) ((color & 0xff) * b)));
                // Alpha is forced to 0xff, and the three clamped channels are packed back into one
                // int.
                texture.pixels[p++] = 0xff000000 | (red << 16) | (green << 8) | blue;
                x += dx;
            }

            y += dy;
        }

        return texture;
    }

    /**
     * Creates a texture from per-channel differences (normal map style).
     */
    public Texture createGradientTexture(Texture source) {
        Texture authored = new Texture();
        authored.setWidth(source.width);
        authored.setHeight(source.height);
        int[] in = source.pixels;
        // Pixels the loops do not reach, the last row and the last column, keep the 0 of a new
        // array.
        authored.pixels = new int[in.length];
        authored.setLod(0);
        int p = 0;

        // Compute gradient from source pixels
        for (int y = 1; y < source.height; y++) {
            // Only the first width-1 columns are visited, because each pixel reads its right-hand
            // neighbour at p + 1.
            for (int x = 1; x < source.width; x++) {
                // Only the low byte, the blue channel, of the source is used as height.
                int x0 = in[p] & 0xff;
                int x1 = in[p + 1] & 0xff;
                int y1 = in[p + source.width] & 0xff;
                // The x difference goes in the low byte and the y difference in bits 16-23, both
                // wrapped to 8 bits. Example: x0 = 100 and x1 = 90 give -10 & 0xff = 246.
                authored.pixels[p++] = (x1 - x0 & 0xff) | ((y1 - x0 & 0xff) << 16);
            }

            // Skips the last column of the row so p lines up with the start of the next row.
            p++;
        }

        return authored;
    }

    /**
     * Renders the intro sequence (before script loads).
     */
    public void renderIntro() {
        // Exit if the loader thread died before loading finished.
        if (!loadThread.isAlive() && !loaded)
            System.exit(-1);

        // The intro is drawn with no ambient light.
        ambient = 0;
        cameraState.reset();
        // The spin angle is runningTime() divided by yScale and wrapped to one turn of 2π radians.
        cameraState.rotationY = runningTime() / yScale % 6.2831855F;
        cameraState.offsetY = 0.16F;
        cameraState.offsetX = 0.16F;
        cameraState.offsetZ = 0.16F;
        cameraState.distance = 20f;
        cameraState.radius = 10f;
        Transform transform = Transform.fromCamera(cameraState);
        setMatrix(0, transform);
        // The depth buffer is reset to the farthest value so every intro triangle passes the depth
        // test.
        clearDepthBuffer(Integer.MAX_VALUE);
        // The loader background image becomes the frame before the loader scene is drawn over it.
        System.arraycopy(backgroundPixels, 0, pixels, 0, backgroundPixels.length);

        renderScene(scene.root);
        // After drawing, slot 0 is left holding the inverse of the intro transform.
        transform.invert();
        setMatrix(0, transform);

        try {
            // A 30 ms pause per intro frame keeps the intro from hogging the CPU while the loader
            // thread works.
            Thread.sleep(30L);
        } catch (InterruptedException e) {
            System.out.println(e);
        }
    }

    /**
     * Renders a parsed scene with camera rotation and optional sky light.
     */
    public void renderScene(SceneParser parser) {
        // With the sky on, one light circles the scene at radius 10 in the x-z plane, taking 2π ×
        // 5000 ms, about 31 s, for a full turn.
        if (showSky) {
            sourceLights = new Light[1];
            sourceLights[0] = new PhongMaterial((float) Math.cos(elapsedMillis() / 5000f) * 10f, 0f, (float) Math.sin(elapsedMillis() / 5000f) * 10f, 1f);
        } else {
            sourceLights = new Light[0];
        }

        // The depth buffer is cleared before the background is copied, so the scene always draws
        // over the background.
        clearDepthBuffer(Integer.MAX_VALUE);

        // Fill background from the scene's background image, or clear it
        if (parser.background != null)
            System.arraycopy(parser.background, 0, pixels, 0, parser.background.length);
        else
            fillScreen(0);

        // Set up camera with auto-rotation
        cameraState.reset();
        // Each axis adds frameTime / scale to its base rotation and wraps to 2π. A scale of 5000
        // turns one radian every 5 s, and POSITIVE_INFINITY makes the quotient 0, which freezes
        // that axis at its base angle.
        cameraState.rotationX = (rotationX + frameTime / xScale) % 6.2831855F;
        cameraState.rotationY = (rotationY + frameTime / yScale) % 6.2831855F;
        cameraState.rotationZ = (rotationZ + frameTime / zScale) % 6.2831855F;
        // Slot 0 takes the rotation, while slot 1 (view) and slot 2 (projection) are set
        // elsewhere.
        setMatrix(0, Transform.fromCamera(cameraState));

        // Draws the parsed tree with the matrices just set.
        renderScene(parser.root);
    }

    /**
     * Each call advances the field's phases, rebuilds it at the current distance, draws it, and
     * moves distance one step: 25, 30 … 100, 105, then the step turns negative and the values come
     * back down.
     */
    public void animateDistanceShape() {
        distanceShape.advancePhases();
        distanceShape.rebuild(distance);
        renderScene(distanceShape);
        // The value rendered on the next frame is the one after this step, so a frame one step
        // past either bound is drawn once before the direction turns.
        distance += distanceStep;

        // The step only changes sign; its size stays 5.
        if (distance < minDistance || distance > maxDistance)
            distanceStep = -distanceStep;
    }

    /**
     * Renders one of a series of orbit segment shapes.
     */
    public void animateSegments() {
        // Draws the current shell of the series; the index then ping-pongs 0, 1, 2, 3, 4, 3, 2, 1,
        // 0 for segmentCount 5.
        renderScene(orbitSegments[segmentIndex]);
        segmentIndex += segmentDirection;

        // Direction turns when the new index reaches either end, so both ends are drawn exactly
        // once per sweep.
        if (segmentIndex <= 0 || segmentIndex >= segmentCount - 1)
            segmentDirection = -segmentDirection;
    }

    /**
     * Sets up an orbiting camera and renders the parametric surface.
     */
    public void animateOrbit() {
        // The orbit spins only about y and z; each angle is elapsed time divided by its scale and
        // wrapped to 2π.
        cameraState.rotationY = elapsedMillis() / yScale % 6.2831855F;
        cameraState.rotationZ = elapsedMillis() / zScale % 6.2831855F;
        setMatrix(0, Transform.fromCamera(cameraState));
        // lightValues[0] swings between 0 and 8 and lightValues[2] between 0 and 10, with separate
        // per-frame phase steps, so the two never stay in step; buildSurface reads the whole
        // array.
        lightValues[0] = ((float) Math.sin(phaseA) + 1f) * 4f;
        phaseA += 0.005f;
        lightValues[2] = ((float) Math.sin(phaseB) + 1f) * 5f;
        phaseB += 0.008f;

        // updateMatrices runs only while setupMatrix is still null.
        if (setupMatrix == null)
            updateMatrices();

        lightNode.buildSurface(lightValues);
        // The surface is drawn on a freshly cleared depth buffer, so it is not hidden by the scene
        // drawn earlier in the frame.
        clearDepthBuffer(Integer.MAX_VALUE);
        renderScene(lightNode);
    }

    /**
     * Applies a numbered configuration preset.
     * Sets camera rotation speeds, scales, sky visibility,
     * and optional fade effects.
     */
    public void applyPreset(int index) {
        // index is the new sceneIndex after a scene-change event; indices without a case leave
        // every setting as it was.
        switch (index) {
            default:
                break;
            case 0:
                // Preset 0 starts the demo clock, but only the first time, so elapsedMillis stops
                // returning -1 from here on.
                if (startTime == 0)
                    startTime = System.currentTimeMillis();

                // Opens a fade-in window: brightness goes from 0 to 256 between ms 1 and 5000, so
                // about 128 at 2500 ms.
                layerStartTime = 1;
                layerEndTime = 5000;
                layerStartValue = 0;
                layerEndValue = 256;
                break;
            case 14:
                showSky = false;
                ambient = 0;
                break;

            case 2:
                facingScale = 1;
                showSky = true;
                ambient = 128;
                xScale = 5000;
                yScale = 5000;
                // An infinite scale gives frameTime / scale = 0 in renderScene, which keeps the z
                // rotation fixed.
                zScale = Float.POSITIVE_INFINITY;
                break;

            case 12:
                rotationX = 0;
                rotationY = 0;
                rotationZ = 0;
                // With every base angle 0 and every scale infinite, the scene is shown without any
                // rotation.
                xScale = Float.POSITIVE_INFINITY;
                yScale = Float.POSITIVE_INFINITY;
                zScale = Float.POSITIVE_INFINITY;
                break;

            case 13:
                showSky = true;
                ambient = 128;
                xScale = 5000;
                yScale = 5000;
                zScale = Float.POSITIVE_INFINITY;
                break;

            case 8:
                showSky = true;
                ambient = 128;
                break;

            case 11:
                showSky = false;
                ambient = 0;
                rotationX = 0;
                // A base rotation of -π/2 about y, held still because all scales are infinite.
                rotationY = -1.5707964F;
                rotationZ = 0;
                xScale = Float.POSITIVE_INFINITY;
                yScale = Float.POSITIVE_INFINITY;
                zScale = Float.POSITIVE_INFINITY;
                break;

            case 15:
                // The fade-out window: brightness falls from 256 to 0 over the 5000 ms after
                // 161024 ms.
                layerStartTime = 161024;
                layerEndTime = layerStartTime + 5000;
                layerStartValue = 256;
                layerEndValue = 0;
                break;

            case 7:
                facingScale = 1;
                showSky = false;
                ambient = 64;
                break;

            case 1:
                facingScale = 0;
                showSky = false;
                xScale = 5000;
                yScale = 5000;
                zScale = Float.POSITIVE_INFINITY;
                spinX = 0.03F;
                spinY = 0.02F;
                spinZ = 0.01F;
                break;

            case 3:
                facingScale = 1;
                showSky = true;
                ambient = 128;
                xScale = 5000;
                yScale = 5000;
                zScale = Float.POSITIVE_INFINITY;
                break;

            case 16:
                ambient = 0;
                showSky = false;
                xScale = Float.POSITIVE_INFINITY;
                yScale = 1000;
                zScale = Float.POSITIVE_INFINITY;
                rotationX = -1.5707964F;
                rotationY = 0;
                rotationZ = 0;
                break;

            case 4:
                facingScale = 1;
                showSky = true;
                ambient = 128;
                xScale = 5000;
                yScale = 5000;
                zScale = Float.POSITIVE_INFINITY;
                break;

            case 5:
                xScale = 1000;
                yScale = 1000;
                zScale = Float.POSITIVE_INFINITY;
                break;

            case 6:
                ambient = 20;
                break;
        }
    }

    /**
     * Main animation loop. Updates all animated elements (tracks, layers,
     * parametric surfaces), processes keyframe events, applies fade/blur
     * effects, and renders the final frame.
     */
    public synchronized void renderFrame() {
        // frameTime is read once per frame, so every animation in this frame uses the same clock;
        // it is -1 before the clock starts.
        frameTime = elapsedMillis();

        // From index 0 upward the chosen script scene is drawn first; the switch below overlays
        // extra effects for some indices, and -1 alone draws the intro instead.
        if (sceneIndex >= 0 && sceneIndex <= scenes.size())
            renderScene((SceneParser) scenes.elementAt(sceneIndex));

        // Each case adds a procedural layer after the scene: distance shapes, segment shells, the
        // orbiting surface, back-buffer blending, a sprite blend or a blur.
        switch (sceneIndex) {
            case -1:
                renderIntro();
                break;

            case 8:
                animateDistanceShape();
                break;

            case 10:
                animateSegments();
                break;

            case 6:
                animateOrbit();
                break;

            case 9:
                animateOrbit();
                blendWithBackBuffer(180, 200);
                break;

            case 13:
                animateDistanceShape();
                blendBilinearSprite((width + 1) * 0.5F, (height + 1) * 0.5F, 0.95F, 0.95F, 0.8F, 0.5F);
                break;

            case 4:
                blurFrame();
                break;

            default:
                break;
        }

        // Consumes scheduled events: each pass takes the next eventLayers entry in time order for
        // as long as soundPlayer.getState() returns a value other than -1, and the loop ends only
        // when it returns -1.
        do {
            // eventLayers holds track ids sorted by event time, so scriptPos walks the schedule in
            // order.
            if (soundPlayer.getState() != -1)
                switch (eventLayers[scriptPos++]) {
                    // A layer-start event pushes the next LayerAnim onto the front of the active
                    // list. The k-th such event activates the k-th LayerAnim in script order; that
                    // order agrees with the schedule when LayerAnims are listed by ascending
                    // starttime.
                    case 0:
                        if (eventIndex < layerAnims.size())
                            activeAnims = new ListNode(layerAnims.elementAt(eventIndex++), activeAnims);

                        break;

                    // A camera event loads keys keyIndex and keyIndex + 1 as the new segment.
                    case 1:
                        // A pair is needed; with fewer than two keys left, the segment is cleared
                        // and the camera stays where it was.
                        if (keyIndex + 1 < cameraKeys.size()) {
                            for (int j = 0; j < 2; j++) {
                                currentKeys[j] = (SurfaceInfo) cameraKeys.elementAt(keyIndex++);
                                currentFrames[j] = new MatrixCursor(Transform.lookAt(currentKeys[j].position, currentKeys[j].target, currentKeys[j].up));
                                currentPositions[j] = currentKeys[j].position;
                            }

                            // Steps back one so the next segment starts at this one's end key.
                            // With keys 0, 1, 2: first 0-1, then 1-2, then the slots are cleared.
                            keyIndex--;
                        } else {
                            // Clearing currentKeys[0] turns off the interpolation block below.
                            for (int j = 0; j < 2; j++) {
                                currentKeys[j] = null;
                                currentFrames[j] = null;
                                currentPositions[j] = null;
                            }
                        }

                        break;

                    // The first Event track advances to the next scene and applies its preset.
                    case 1000:
                        sceneIndex++;

                        // sceneIndex stops at the last scene, so extra scene events repeat that
                        // scene's preset.
                        if (sceneIndex >= scenes.size())
                            sceneIndex = scenes.size() - 1;

                        // The preset index is the new scene index, so each scene has the settings
                        // of its own preset case.
                        applyPreset(sceneIndex);
                        break;

                    // The second Event track inverts every bit of the frame, alpha included, and
                    // then adds the spin increments to the base rotation angles.
                    case 1001:
                        // XOR with -1 flips all 32 bits; a black pixel 0xff000000 becomes
                        // 0x00ffffff.
                        for (int i = 0; i < pixels.length; i++)
                            pixels[i] = pixels[i] ^ -1;

                        // Each event of this kind raises the base angles by spinX, spinY and
                        // spinZ, so the view turns a fixed step per event.
                        rotationX += spinX;
                        rotationY += spinY;
                        rotationZ += spinZ;
                    default:
                        break;
                }
            else
                break;
        } while (true);

        // Interpolation runs only while a segment is loaded and frameTime is before its end key;
        // afterwards the last view matrix stays in slot 1.
        if (currentKeys[0] != null)
            if (frameTime < currentKeys[1].time) {
                // k is the fraction of the segment that has passed: keys at 1000 and 3000 with
                // frameTime 2000 give 0.5.
                float k = (frameTime - currentKeys[0].time) / (currentKeys[1].time - currentKeys[0].time);
                Vector3 eye = currentKeys[0].position.lerp(currentKeys[1].position, k);
                Vector3 target = currentKeys[0].target.lerp(currentKeys[1].target, k);
                Vector3 up = currentKeys[0].up.lerp(currentKeys[1].up, k);
                // Blending two unit up vectors gives a shorter vector, so it is normalized before
                // lookAt.
                up.normalize();
                // Slot 1 is the view matrix, the same slot initRenderer fills from cameraEye,
                // cameraTarget and cameraUp.
                setMatrix(1, Transform.lookAt(eye, target, up));
            }

        ListNode parentNode = null;

        // Walks the active layer animations. Ones still inside their window are drawn, and a node
        // whose endTime has passed is spliced out by rewriting parentNode.next or, with no parent,
        // the head activeAnims.
        for (ListNode node = activeAnims; node != null; node = node.next) {
            ParamEntry layer = (ParamEntry) node.value;

            if (frameTime <= layer.endTime) {
                // Example: start 2000, end 4000, now 3000 gives t = 0.5.
                float t = (frameTime - layer.startTime) / (layer.endTime - layer.startTime);
                // u and v move linearly from the start to the end position; with startx 0, endx 1
                // and t = 0.5, u is 0.5, the screen centre.
                float u = layer.startX + t * (layer.endX - layer.startX);
                float v = layer.startY + t * (layer.endY - layer.startY);

                switch (layer.type) {
                    // Type 38 is the "additive" keyword, which drawBlend adds to the frame; 39 is
                    // "subtractive", drawn with drawMask.
                    case 38:
                        // u and v are fractions of the screen. Subtracting half the layer's width
                        // and height centres it on that point.
                        drawBlend(layer.texture, (int) (u * width - layer.texture.width * 0.5F), (int) (v * height - layer.texture.height * 0.5F));
                        break;

                    // Same centring as the additive case, but drawn with drawMask.
                    case 39:
                        drawMask(layer.texture, (int) (u * width - layer.texture.width * 0.5F), (int) (v * height - layer.texture.height * 0.5F));
                        break;

                    default:
                        break;
                }
            } else if (parentNode != null)
                parentNode.next = node.next;
            else
                activeAnims = node.next;

            parentNode = node;
        }

        // Brightness fade is applied only inside the window a preset opened; the constructor's
        // layerEndTime of -1 keeps it shut until then.
        if (frameTime >= layerStartTime && frameTime <= layerEndTime) {
            // Linear blend from layerStartValue to layerEndValue. In preset 0 at 2500 ms, k = 2499
            // / 4999, about 0.5, so brightness is about 128.
            float k = (frameTime - layerStartTime) / (layerEndTime - layerStartTime);
            scaleBrightness((int) (layerStartValue + k * (layerEndValue - layerStartValue)));
        }
    }

    /**
     * Initializes all engine components: creates the ClassLoader,
     * registers core types (ElreRix/RalroDor), loads the loader scene,
     * sets up cameras, materials, and textures.
     */
    public void initRenderer() {
        System.out.println("Parent AAinit()");
        super.initRenderer();
        System.out.println("Own AAinit()");
        // The class's own loader is used to load ElreRix and RalroDor classes by name;
        // ParentFirstClassLoader is the fallback when getClassLoader returns null.
        classLoader = getClass().getClassLoader();

        if (classLoader == null)
            classLoader = new ParentFirstClassLoader();

        if (classLoader == null)
            System.err.println("Error creating ClassLoader");

        // The two built-in tracks are registered first, so buildEventSchedule always sees them
        // even if the script has no LayerAnim or Camera nodes.
        layerGroups.put(layerTrack.name, layerTrack);
        layerGroups.put(cameraTrack.name, cameraTrack);
        // Cores registered here are found by name in buildRenderer without loading any class.
        tlCores.put("ElreRix", new ElreRix());
        triCores.put("GRalroDor", new GRalroDor());
        // "default" pairs the ElreRix and GRalroDor cores, the same pair buildRenderer uses when a
        // Material names none.
        renderers.put("default", new Material((ElreRix) tlCores.get("ElreRix"), (RalroDor) triCores.get("GRalroDor")));
        tlCores.put("EMTLCore", new EMTLCore());
        triCores.put("EMGSBFRalroDor", new EMGSBFRalroDor());
        triCores.put("TGSBFRalroDor", new TGSBFRalroDor());
        String jv = System.getProperty("java.version");
        // A version not starting with "1." ("17.0.15") sets both flags; otherwise the third
        // character is compared. "1.3.1" sets both flags and "1.0.2" sets neither.
        javaIsOneDotOne = !jv.startsWith("1.") || jv.charAt(2) >= '1';
        javaIsOneDotThree = !jv.startsWith("1.") || jv.charAt(2) >= '3';
        System.out.println("Java version: " + jv + ", Java2: " + javaIsOneDotThree);
        System.out.println("CodeBase: " + getCodeBase());
        System.out.println("DocumentBase: " + getDocumentBase());

        // The hand cursor is set only on the newer runtimes.
        if (javaIsOneDotThree)
            canvas.setCursor(Cursors.HAND);

        // The version decides how resources are opened: UrlResourceOpener on newer runtimes,
        // ClassResourceOpener otherwise.
        if (javaIsOneDotOne)
            resourceLoader = new UrlResourceOpener(this);
        else
            resourceLoader = new ClassResourceOpener(this);

        // BrowserDemo is read only in applet mode; "true" forces the AudioBeatPlayer branch below.
        if (appletMode)
            browserDemo = "true".equals(getParameter("BrowserDemo"));

        // Ogg Vorbis playback needs the newer runtime and no BrowserDemo; loadScript picks the
        // .ogg or .au file by the same test.
        if (javaIsOneDotThree && !browserDemo) {
            System.out.println("Using Ogg Vorbis");
            soundPlayer = new VorbisPlayer(this);
        } else {
            soundPlayer = new AudioBeatPlayer(this);
        }

        // The loader background is loaded before the first progress redraw, so renderIntro has
        // pixels to copy.
        backgroundPixels = loadPixels("demo/loot.jpg");
        setProgress(20);
        redraw(true);
        matricesDirty = false;
        // Glow material: slot 0 holds a 256x256 white glow with exponent 16, slot 1 a loaded
        // image; it is registered as "7 - Default".
        currentRenderer = new Material((ElreRix) tlCores.get("EMTLCore"), (RalroDor) triCores.get("EMGSBFRalroDor"));
        currentRenderer.textures = new Texture[2];
        currentRenderer.textures[0] = createGlowTexture(256, 256, 16f, 0f, 1f, 0f, 0xffffff);
        currentRenderer.textures[1] = loadTexture("demo/tex8.jpg");
        renderers.put("7 - Default", currentRenderer);
        // A second material, using the TGSBFRalroDor filler, stays in currentRenderer; loadScript
        // later gives it to the noise fields, the surface and the intro quad.
        currentRenderer = new Material((ElreRix) tlCores.get("EMTLCore"), (RalroDor) triCores.get("TGSBFRalroDor"));
        currentRenderer.textures = new Texture[1];
        currentRenderer.textures[0] = loadTexture("demo/leet10.jpg");
        currentRenderer.maxIntensity = 1024;
        // The loader scene resolves its material names against the renderers table built so far.
        scene = new SceneParser(renderers);

        try {
            // A failed read is only logged; prepare still runs on whatever root the parser holds.
            scene.parse(resourceLoader.open("demo/loader", "loader.3d"));
            scene.root.prepare();
        } catch (IOException e) {
            System.err.println(e);
        }

        sphereMapMatrix = new Transform();
        // The camera sits 100 units down -z looking at the origin with +y up; slot 1 holds this
        // view until camera keys take over.
        cameraEye = new Vector3(0f, 0f, -100f);
        cameraTarget = new Vector3(0f, 0f, 0f);
        cameraUp = new Vector3(0f, 1f, 0f);
        setMatrix(1, Transform.lookAt(cameraEye, cameraTarget, cameraUp));
        nearPlane = 1f;
        farPlane = 2000f;
        // 0.7853982 is π/4, a 45° field of view, with the aspect ratio from the canvas and depth
        // clipped to 1..2000.
        setMatrix(2, Transform.perspective(0.7853982F, (float) width / (float) height, nearPlane, farPlane));
        flatRalroDor = new FlatRalroDor();
        useFlatShading = false;
        spriteRalroDor = new PSpSubBFRalroDor();
        spriteRalroDor.textures = new Texture[1];
        // An 8x8 bluish glow with scale 1.5, whose centre saturates to white; it is the texture of
        // the point-sprite filler.
        spriteRalroDor.textures[0] = createGlowTexture(8, 8, 12f, 0f, 1.5f, 0f, 0xafafff);
        // The loader thread is started last, after the loader scene, matrices and fillers are set
        // up.
        loadThread = new EngineThread(this);
        loadThread.start();
        System.out.println("Loader inited");
    }

    /**
     * Reads Script.xml, builds the animated shapes and the intro scene,
     * and starts the music.
     */
    public void loadScript() {
        try {
            // Script.xml is read relative to the code base.
            URL url = new URL(getCodeBase(), "Script.xml");
            // The stream is closed in finally whether or not ScriptFile parses it.
            DataInputStream dis = new DataInputStream(url.openConnection().getInputStream());
            ScriptFile file;
            try {
                file = new ScriptFile(dis);
            } finally {
                dis.close();
            }
            // A malformed URL or read failure is logged and skipped, and the procedural shapes
            // below are still built.
            loadScriptFile(file);
        } catch (MalformedURLException e) {
            System.out.println(e);
        } catch (IOException e) {
            System.out.println(e);
        }

        // The intro root scene, rebuilt on each call.
        rootNode = new Scene();
        Vertex[] vertList = new Vertex[4];
        // One IsoSurface per segment, for the animateSegments ping-pong.
        orbitSegments = new IsoSurface[segmentCount];
        distanceShape = new NoiseField(15);
        distanceShape.setOutputTarget(currentRenderer);
        lightNode.setMaterial(currentRenderer);

        float size = 100f;
        float radius = 200f;

        // Shell sizes grow by radius / segmentCount = 40: 100, 140, 180, 220, 260.
        for (int i = 0; i < segmentCount; i++) {
            orbitSegments[i] = new NoiseField(50);
            orbitSegments[i].setOutputTarget(currentRenderer);
            orbitSegments[i].buildSurface(size);
            size += radius / segmentCount;
        }

        vertList[0] = new Vertex(-0.5F, -0.5F, 0.0F);
        vertList[0].texU[0] = 0.0F;
        vertList[0].texV[0] = 0.0F;
        vertList[0].baseColor = 0xffffff;
        vertList[1] = new Vertex(-0.5F, 0.5F, 0.0F);
        vertList[1].texU[0] = 0.0F;
        vertList[1].texV[0] = 1F;
        vertList[1].baseColor = 0xffffff;
        vertList[2] = new Vertex(0.5F, -0.5F, 0.0F);
        vertList[2].texU[0] = 1F;
        vertList[2].texV[0] = 0.0F;
        vertList[2].baseColor = 0xffffff;
        vertList[3] = new Vertex(0.5F, 0.5F, 0.0F);
        vertList[3].texU[0] = 1F;
        vertList[3].texV[0] = 1F;
        vertList[3].baseColor = 0xffffff;

        // All four corners are then moved to (-1, 0, 0), after their texture coordinates were set.
        for (int j = 0; j < 4; j++) {
            vertList[j].z = 0f;
            vertList[j].y = 0f;
            vertList[j].x = -1f;
        }

        Mesh triMesh = new Mesh();
        // Two triangles, 0-1-2 and 3-2-1, share the edge 1-2 to form the quad.
        short[] indices = {
            0, 1, 2, 3, 2, 1
        };
        triMesh.setVertexCount(vertList.length);
        triMesh.setIndexCount(indices.length);
        triMesh.vertices = vertList;
        triMesh.indices = indices;
        triMesh.material = currentRenderer;
        triMesh.build();
        // One mesh list shared by all six intro scenes, so they draw the same mesh object.
        ListNode list = new ListNode(triMesh, null);
        Scene[] intro = new Scene[6];

        // Each new scene is pushed onto the front of rootNode.children, so the list ends in
        // reverse creation order.
        for (int k = 0; k < intro.length; k++) {
            intro[k] = new Scene();
            intro[k].scale = 1f;
            intro[k].meshes = list;
            rootNode.children = new ListNode(intro[k], rootNode.children);
        }

        rootNode.scale = 1f;
        // A uniform scale by 0.5 on x, y and z with no translation.
        auxMatrix = new Transform();
        auxMatrix.m[Transform.index(0, 0)] = 0.5F;
        auxMatrix.m[Transform.index(0, 1)] = 0.0F;
        auxMatrix.m[Transform.index(0, 2)] = 0.0F;
        auxMatrix.m[Transform.index(0, 3)] = 0.0F;
        auxMatrix.m[Transform.index(1, 0)] = 0.0F;
        auxMatrix.m[Transform.index(1, 1)] = 0.5F;
        auxMatrix.m[Transform.index(1, 2)] = 0.0F;
        auxMatrix.m[Transform.index(1, 3)] = 0.0F;
        auxMatrix.m[Transform.index(2, 0)] = 0.0F;
        auxMatrix.m[Transform.index(2, 1)] = 0.0F;
        auxMatrix.m[Transform.index(2, 2)] = 0.5F;
        auxMatrix.m[Transform.index(2, 3)] = 0.0F;
        auxMatrix.m[Transform.index(3, 0)] = 0.0F;
        auxMatrix.m[Transform.index(3, 1)] = 0.0F;
        auxMatrix.m[Transform.index(3, 2)] = 0.0F;
        auxMatrix.m[Transform.index(3, 3)] = 1.0F;
        setProgress(50);
        redraw(true);

        // The music file is scriptName from the Music node plus .ogg or .au, chosen by the same
        // test that picked the player in initRenderer.
        if (javaIsOneDotThree && !browserDemo)
            soundPlayer.onText(scriptName + ".ogg");
        else
            soundPlayer.onText(scriptName + ".au");

        System.out.println("Initialization complete");
        setProgress(100);
        // Set last; loaded is volatile so renderIntro, on another thread, sees it once everything
        // above is done.
        loaded = true;
    }

    /** Handles keyboard events (Escape key exits the application). */
    public boolean keyDown(Event event, int key) {
        // Code 27 is Escape, which ends the process.
        switch (key) {
            case 27:
                System.exit(0);
                break;
        }

        // Returns true for every key, so key events are treated as handled.
        return true;
    }

    /**
     * Overrides renderMesh to inject a flat shading variant
     * when the flat tri-filler is selected.
     */
    public void renderMesh(Mesh element, boolean flag) {
        // With flat shading off, meshes render with their own material.
        if (!useFlatShading) {
            super.renderMesh(element, flag);
        } else {
            // Flat mode swaps in flatRalroDor and a fixed 0x556677 diffuse colour, then restores
            // both, because the material is shared by every mesh that uses it.
            RalroDor store = element.material.ralroDor;
            int old = element.material.diffuse;
            element.material.ralroDor = flatRalroDor;
            element.material.diffuse = 0x556677;
            super.renderMesh(element, flag);
            element.material.ralroDor = store;
            element.material.diffuse = old;
        }
    }

    /**
     * Blits a run-length encoded layer with additive blending.
     */
    public void drawBlend(NamedIndexGroup source, int destX,
                          int destY) {
        // row counts source rows consumed; index walks the encoded words. Every run has a header
        // whose top two bits are the kind and whose low 30 bits are the length.
        int row = 0;
        int index = 0;
        int[] data = source.indices;


        // Skip rows above screen
        while (destY < 0) {
            // Rows above the screen are decoded without drawing so index lands on the first
            // visible row.
            int x = 0;

            while (x < source.width) {
                // The low 30 bits hold the run length.
                int run = data[index] & 0x3fffffff;
                x += run;

                // Only literal runs (kind bits 0) carry pixel words after the header, so only they
                // need skipping.
                if ((data[index++] & 0xc0000000) == 0)
                    index += run;
            }

            row++;
            destY++;
        }

        // Blit visible rows
        while (destY < height && row < source.height) {
            int x = 0;
            // startX is the first framebuffer index of this screen row, and endX is one past its
            // last visible pixel.
            int startX = destY * stride;
            int p = startX + destX;
            int endX = startX + width;

            while (x < source.width) {
                int run = data[index] & 0x3fffffff;
                x += run;
                // Clipping: k1 is how many of the run's pixels lie left of the screen and j1 how
                // many lie right, leaving l1 to draw. Example: p three left of the row with run 5
                // gives k1 = 3 and l1 = 2.
                int k = startX - p;
                int p2 = endX - p;
                int i1 = Math.max(0, k);
                int j1 = Math.max(0, run - p2);
                int k1 = Math.min(run, i1);
                int l1 = run - k1 - j1;
                // Moves p past the pixels clipped on the left; the right-clipped ones are never
                // reached.
                p += k1;

                switch (data[index++] & 0xc0000000) {
                    // black runs — skip
                    case -2147483648:
                        // Black runs leave the frame unchanged, since adding black changes
                        // nothing.
                        p += l1;
                        break;

                    case -1073741824: // white runs
                        // White runs write opaque white, -1, the saturated result of adding white.
                        while (l1-- > 0)
                            pixels[p++] = -1;

                        break;

                    case 0: // runs of literal pixels
                        // j2 starts past the left-clipped pixels of the literal run, so the source
                        // and the screen stay aligned.
                        for (int j2 = index + k1; l1-- > 0;) {
                            int b = data[j2++];
                            // Masking with 0xfefeff clears the bit below green and the bit below
                            // red, so a carry out of blue lands in bit 8 and a carry out of green
                            // in bit 16; a red carry lands in bit 24.
                            int l = (b & 0xfefeff) + (pixels[p] & 0xfefeff);
                            // channels that overflowed are saturated
                            int carry = l & 0x1010100;
                            // carry - (carry >> 8) turns each carry bit into 0xff over the channel
                            // below it. Example: blue 0xc0 + 0x80 = 0x140 sets bit 8, and 0x100 -
                            // 0x1 = 0xff fills blue.
                            pixels[p++] = l | (carry - (carry >> 8));
                        }

                        index += run;
                        break;
                }
            }

            row++;
            destY++;
        }
    }

    /** Blits a run-length encoded layer as a mask to the framebuffer. */
    public void drawMask(NamedIndexGroup source, int destX,
                         int destY) {
        int row = 0;
        int index = 0;
        int[] data = source.indices;

        // Rows above the screen are skipped exactly as in drawBlend.
        while (destY < 0) {
            int x = 0;

            while (x < source.width) {
                int run = data[index] & 0x3fffffff;
                x += run;

                if ((data[index++] & 0xc0000000) == 0)
                    index += run;
            }

            row++;
            destY++;
        }

        // Same clipping as drawBlend, with different actions for each run kind.
        while (destY < height && row < source.height) {
            int x = 0;
            int startX = destY * stride;
            int p = startX + destX;
            int endX = startX + width;

            while (x < source.width) {
                int run = data[index] & 0x3fffffff;
                x += run;
                int k = startX - p;
                int p2 = endX - p;
                int i1 = Math.max(0, k);
                int j1 = Math.max(0, run - p2);
                int k1 = Math.min(run, i1);
                int l1 = run - k1 - j1;
                p += k1;

                switch (data[index++] & 0xc0000000) {
                    case -2147483648:
                        // Black runs clear the frame to 0.
                        while (l1-- > 0)
                            pixels[p++] = 0;

                        break;

                    case -1073741824:
                        // White runs leave the frame as it is.
                        p += l1;
                        break;

                    case 0:
                        for (int j2 = index + k1; l1-- > 0;) {
                            int b = data[j2++];
                            // The channels are summed with the same carry layout as drawBlend.
                            int l = (b & 0xfefeff) + (pixels[p] & 0xfefeff);
                            int carry = l & 0x1010100;
                            // ANDing with the carry mask keeps the summed bits only in channels
                            // that carried and zeroes the others.
                            pixels[p++] = l & (carry - (carry >> 8));
                        }

                        index += run;
                        break;
                }
            }

            row++;
            destY++;
        }
    }

    /**
     * Encodes a 32-bit pixel buffer using row run-length encoding.
     * Three kinds of runs: black runs, white runs and literal pixels.
     */
    public NamedIndexGroup encodeRuns(int[] data, int width,
                                      int height, int stride) {
        // Each run writes one header word, and literal runs also copy their pixels, so a pixel
        // takes two words at most.
        int[] buffer = new int[2 * data.length];
        // p is the next free word in buffer.
        int p = 0;

        for (int row = 0; row < height; row++) {
            // Rows start at row * stride in the input, so the input may be wider than the encoded
            // width.
            int index = row * stride;
            int x = 0;

            // Each pass emits one run of the same kind; a row may end mid-run, since every run
            // stops at x == width.
            while (x < width) {
                // reserve a header slot for the run
                int loc = p++;

                // how much is the same?
                int run = 0;

                // only the 24 bits of color are compared
                if ((data[index] & 0xffffff) == 0) {
                    // Black means all 24 colour bits are 0, whatever the alpha.
                    while (x < width && (data[index] & 0xffffff) == 0) {
                        index++;
                        x++;
                        run++;
                    }

                    // black run: flag 0x80000000 plus its length
                    buffer[loc] = run | 0x80000000;
                } else if ((data[index] & 0xffffff) == 0xffffff) {
                    while (x < width && (data[index] & 0xffffff) == 0xffffff) {
                        index++;
                        x++;
                        run++;
                    }

                    // A white run's header has both top bits set: 0xc0000000 plus the length.
                    buffer[loc] = run | 0xc0000000;
                } else {
                    // literal run: the header is followed by the pixels
                    while (x < width && (data[index] & 0xffffff) != 0 && (data[index] & 0xffffff) != 0xffffff) {
                        // Literal pixels are copied whole, alpha included, right after the header.
                        buffer[p++] = data[index++];
                        x++;
                        run++;
                    }

                    // A literal header has kind bits 0, so the header is just the count of pixel
                    // words that follow.
                    buffer[loc] = run;
                }
            }
        }

        NamedIndexGroup map = new NamedIndexGroup();
        // The result is trimmed to the p words actually written.
        map.indices = new int[p];
        map.width = width;
        map.height = height;
        System.arraycopy(buffer, 0, map.indices, 0, p);

        return map;
    }

    /** Loads and scales an image and encodes it as a run-length encoded layer. */
    public NamedIndexGroup loadRleImage(String file, int width,
                                        int height) {
        Image top = loadImage(file);
        int topWidth = top.getWidth(this);
        int topHeight = top.getHeight(this);
        // The image is resampled to the requested size before encoding.
        int[] scaled = scalePixels(grabPixels(top), topWidth, topHeight, width, height);
        // The stride equals width because the scaled buffer holds rows back to back.
        return encodeRuns(scaled, width, height, width);
    }

    /**
     * Tries decimal first, then hexadecimal: "255" and "ff" both give 255. A string that is
     * neither, such as "0xff", makes the second parse throw NumberFormatException.
     */
    public int parseIntOrHex(String s) {
        int i = 0;

        try {
            i = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            i = Integer.parseInt(s, 16);
        }

        return i;
    }

    /**
     * Returns 0 for a string that is not a float, after logging the exception.
     */
    public float parseFloatOr(String s) {
        float f = 0.0F;

        try {
            f = Float.valueOf(s).floatValue();
        } catch (NumberFormatException e) {
            System.err.println(e);
        }

        return f;
    }

    /**
     * Splits on parentheses, commas and whitespace, so "(1, 2.5, -3)" gives (1, 2.5, -3); fewer
     * than three tokens makes nextToken throw.
     */
    public Vector3 parseVector3(String s) {
        StringTokenizer st = new StringTokenizer(s, "() \t\r\n,", false);
        float x = parseFloatOr(st.nextToken());
        float y = parseFloatOr(st.nextToken());
        float z = parseFloatOr(st.nextToken());
        return new Vector3(x, y, z);
    }

    /**
     * Creates a renderer from a Material node by:
     * 1. Reading material properties (intensity, color, etc.)
     * 2. Resolving the ElreRix, loading its class dynamically if needed
     * 3. Resolving the RalroDor similarly
     * 4. Binding texture slots from texmap and bumpmap nodes
     */
    public Material buildRenderer(ScriptNode node) {
        // Core names used when the node gives no elreRix or ralroDor attribute, the same pair as
        // the "default" material.
        String tlName = "ElreRix";
        String triName = "GRalroDor";
        Material target = new Material(null, null);
        // Up to eight texture slots, indices 0..7; a larger index throws
        // ArrayIndexOutOfBoundsException.
        Texture[] textures = new Texture[8];
        Texture tex = null;
        int index = 0;
        int maxIndex = 0;

        // First pass: read material properties
        for (int i = 0; i < node.attributes.size(); i++) {
            Attribute att = (Attribute) node.attributes.elementAt(i);
            // Attributes whose keys are not keywords are ignored.
            Object code = tokenCodes.get(att.key);

            if (code != null)
                switch ((Integer) code) {
                    case 2: // name
                        target.name = att.value;
                        break;

                    case 10: // elreRix
                        tlName = att.value;
                        break;

                    case 11: // ralroDor
                        triName = att.value;
                        break;

                    case 4: // ambient
                        target.ambient = parseIntOrHex(att.value);
                        break;

                    case 5: // diffuse
                        target.diffuse = parseIntOrHex(att.value);
                        break;

                    case 6: // specular
                        target.specular = parseIntOrHex(att.value);
                        break;

                    case 7: // power
                        target.power = parseFloatOr(att.value);
                        break;

                    case 8: // intensity
                        target.intensity = parseIntOrHex(att.value);
                        break;

                    case 9: // maxIntensity
                        target.maxIntensity = parseIntOrHex(att.value);
                        break;

                    default:
                        break;
                }
        }

        // Load the ElreRix: first check the registry,
        // then dynamically load the class
        Object core = tlCores.get(tlName);

        // A registered core is shared; otherwise the class is loaded by name from the elrerix
        // package.
        if (core != null) {
            target.elreRix = (ElreRix) core;
        } else {
            try {
                // Unregistered cores are loaded by class name from the elrerix package and then
                // cached. If loading fails, the exception is logged and the core stays null.
                target.elreRix = (ElreRix) classLoader.loadClass("elrerix." + tlName).newInstance();

                // The loaded core is cached even when it is null, so later lookups of the same
                // name find the entry.
                if (target.elreRix == null)
                    System.err.println("Error loading ElreRix " + tlName);

                // Later Materials naming this core reuse this instance.
                tlCores.put(tlName, target.elreRix);
            } catch (Exception e) {
                System.err.println(e);
            }
        }

        // Load the RalroDor: same registry-first strategy
        core = triCores.get(triName);

        if (core != null) {
            target.ralroDor = (RalroDor) core;
        } else {
            try {
                // RalroDor classes come from the ralrodor package and are cached in triCores.
                target.ralroDor = (RalroDor) classLoader.loadClass("ralrodor." + triName).newInstance();

                if (target.ralroDor == null)
                    System.err.println("Error loading RalroDor " + triName);

                triCores.put(triName, target.ralroDor);
            } catch (Exception e2) {
                System.err.println(e2);
            }
        }

        // Second pass: resolve texture children
        for (int i = 0; i < node.children.size(); i++) {
            // Only child nodes matter here; text children are skipped.
            Object object = node.children.elementAt(i);

            if (object instanceof ScriptNode) {
                ScriptNode child = (ScriptNode) object;
                Object childCode = tokenCodes.get(child.name);

                if (childCode != null)
                    switch ((Integer) childCode) {
                        // A bumpmap slot gets a gradient texture built from the named source
                        // texture.
                        case 35: // bumpmap — gradient texture derived from a named texture
                            for (int j = 0; j < child.attributes.size(); j++) {
                                Attribute att = (Attribute) child.attributes.elementAt(j);
                                Object thisCode = tokenCodes.get(att.key);

                                if (thisCode != null)
                                    switch ((Integer) thisCode) {
                                        case 2: { // name
                                            // The builtTextures cache is checked first, so a
                                            // source is converted only once.
                                            Texture localTex = (Texture) builtTextures.get(att.value);

                                            if (localTex == null) {
                                                // The source must already be in textures, built from
                                                // an earlier Texture node.
                                                Texture baseTex = (Texture) Engine.this.textures.get(att.value);
                                                localTex = createGradientTexture(baseTex);
                                                localTex.name = att.value;
                                                builtTextures.put(att.value, localTex);
                                            }

                                            // tex and index carry over between children, so a
                                            // child missing name or index reuses the previous
                                            // value.
                                            tex = localTex;
                                            break;
                                        }

                                        case 13: // index — texture slot index
                                            // The index case falls through to default, which only
                                            // breaks, so it has no further effect.
                                            index = parseIntOrHex(att.value);

                                            if (index > maxIndex)
                                                maxIndex = index;

                                        default:
                                            break;
                                    }
                            }

                            // The slot is filled after all of the child's attributes are read, so
                            // attribute order within the child does not matter.
                            textures[index] = tex;
                            break;

                        case 12: // texmap — raw texture reference
                            for (int j = 0; j < child.attributes.size(); j++) {
                                Attribute att = (Attribute) child.attributes.elementAt(j);
                                Object thisCode = tokenCodes.get(att.key);

                                if (thisCode != null)
                                    switch ((Integer) thisCode) {
                                        case 2: // name — look up raw texture
                                            // texmap uses the raw texture without conversion.
                                            tex = (Texture) Engine.this.textures.get(att.value);
                                            break;

                                        case 13: // index
                                            index = parseIntOrHex(att.value);

                                            if (index > maxIndex)
                                                maxIndex = index;

                                        default:
                                            break;
                                    }
                            }

                            // Same slot assignment as bumpmap; a later child with the same index
                            // overwrites the earlier one.
                            textures[index] = tex;
                            break;

                        default:
                            break;
                    }
            }
        }

        // Trim texture array to used size
        target.textures = new Texture[maxIndex + 1];

        // Slots up to the highest index seen are copied; a skipped index stays null. texmap 0 and
        // bumpmap 2 give three slots with slot 1 null.
        for (int i = 0; i < target.textures.length; i++)
            target.textures[i] = textures[i];

        return target;
    }

    /** Constructs a Texture from a Texture node by loading its image file. */
    public Texture buildTexture(ScriptNode node) {
        // tex is set only by a file attribute, so a Texture node needs one before its name can be
        // stored.
        Texture tex = null;
        String id = "";

        for (int i = 0; i < node.attributes.size(); i++) {
            Attribute att = (Attribute) node.attributes.elementAt(i);
            Object code = tokenCodes.get(att.key);

            if (code != null)
                switch ((Integer) code) {
                    case 2: // name
                        id = att.value;
                        break;

                    case 3: // file
                        tex = loadTexture(att.value);
                        break;

                    default:
                        break;
                }
        }

        // The name is applied after the loop, so name and file may come in either order.
        tex.name = id;
        return tex;
    }

    /** Builds a background image entry from a Background node. */
    public ImageEntry buildMaterial(ScriptNode node) {
        // Background nodes become ImageEntry objects whose pixels a Scene later uses as its
        // backdrop.
        ImageEntry entry = new ImageEntry();

        for (int i = 0; i < node.attributes.size(); i++) {
            Attribute att = (Attribute) node.attributes.elementAt(i);
            Object code = tokenCodes.get(att.key);

            if (code != null)
                switch ((Integer) code) {
                    case 2: // name
                        entry.name = att.value;
                        break;

                    case 3: // file
                        // Pixels are loaded at full size, then copied verbatim by renderScene, so
                        // the image should match the frame size.
                        entry.pixels = loadPixels(att.value);
                        break;

                    default:
                        break;
                }
        }

        return entry;
    }

    /**
     * Constructs a SceneParser from a Scene node.
     * Parses the scene file, attaches the background image
     * and prepares the scene tree.
     */
    public SceneParser buildScene(ScriptNode node) {
        // Each scene parser sees the Materials in renderers at this point, so Materials must
        // precede the Scenes that use them.
        SceneParser parser = new SceneParser(renderers);
        String packageName = "";
        String file = "";

        for (int i = 0; i < node.attributes.size(); i++) {
            Attribute att = (Attribute) node.attributes.elementAt(i);
            Object code = tokenCodes.get(att.key);

            if (code != null)
                switch ((Integer) code) {
                    case 16: // package
                        packageName = att.value;
                        break;

                    case 2: // name
                        parser.name = att.value;
                        break;

                    case 3: // file
                        file = att.value;
                        break;

                    case 17: { // bkgnd — background image
                        // The background is looked up when the Scene is built, so its Background
                        // node must come earlier in the script; an unknown name leaves background
                        // null and the scene draws on black.
                        Object entryObj = materials.get(att.value);

                        if (entryObj != null)
                            parser.background = ((ImageEntry) entryObj).pixels;
                    }

                    default:
                        break;
                }
        }

        try {
            // The scene file is opened from the package through the same resourceLoader as the
            // loader scene; failures are logged.
            parser.parse(resourceLoader.open(packageName, file));
        } catch (IOException e) {
            System.err.println(e);
        }

        // Tree preparation runs in a fixed order: prepare, then link, then compile.
        parser.root.prepare();
        parser.root.link();
        parser.root.compile();

        return parser;
    }

    /** Builds an event track from an Event node (used for event scheduling). */
    public Track buildLayer(ScriptNode node) {
        // An Event node becomes a Track whose values are times in milliseconds.
        String name = null;

        for (int i = 0; i < node.attributes.size(); i++) {
            Attribute att = (Attribute) node.attributes.elementAt(i);
            Object code = tokenCodes.get(att.key);

            if (code != null)
                switch ((Integer) code) {
                    case 2: // name
                        name = att.value;

                    default:
                        break;
                }
        }

        // Ids count up from 1000 in script order; renderFrame reacts to 1000 and 1001.
        Track track = new Track(name, nextLayerId++);

        for (int i = 0; i < node.children.size(); i++) {
            Object object = node.children.elementAt(i);

            if (object instanceof String) {
                // Text children hold the times, separated by spaces, commas or line breaks.
                StringTokenizer st = new StringTokenizer((String) object, " ,\t\r\n", false);

                // Each token is parsed as a decimal Integer; the values are added in text order
                // and sorted later by buildEventSchedule.
                while (st.hasMoreTokens())
                    track.values.addElement(new Integer(st.nextToken()));
            }
        }

        return track;
    }

    /**
     * Builds a run-length encoded layer from a Layer node,
     * scaled relative to the screen size.
     */
    public NamedIndexGroup buildMap(ScriptNode node) {
        String name = null;
        String file = null;
        float scaleX = 1F;
        float scaleY = 1F;

        for (int i = 0; i < node.attributes.size(); i++) {
            Attribute att = (Attribute) node.attributes.elementAt(i);
            Object code = tokenCodes.get(att.key);

            if (code != null)
                switch ((Integer) code) {
                    case 2: // name
                        name = att.value;
                        break;

                    case 3: // file
                        file = att.value;
                        break;

                    case 20: // xscale
                        scaleX = parseFloatOr(att.value);
                        break;

                    case 21: // yscale
                        scaleY = parseFloatOr(att.value);
                        break;

                    default:
                        break;
                }
        }

        // The layer is sized relative to the frame: width 512 with xscale 0.5 gives a
        // 256-pixel-wide layer.
        NamedIndexGroup map = loadRleImage(file, (int) (this.width * scaleX), (int) (this.height * scaleY));
        map.name = name;
        return map;
    }

    /** Constructs a LayerAnim entry (layer movement over time). */
    public ParamEntry buildLayerAnim(ScriptNode node) {
        // A LayerAnim moves a layer from (startx, starty) to (endx, endy), in screen fractions,
        // between starttime and endtime.
        ParamEntry anim = new ParamEntry();

        for (int i = 0; i < node.attributes.size(); i++) {
            Attribute att = (Attribute) node.attributes.elementAt(i);
            Object code = tokenCodes.get(att.key);

            if (code != null)
                switch ((Integer) code) {
                    case 2: // name
                        anim.name = att.value;
                        break;

                    case 23: // layer
                        // The layer must come from an earlier Layer node; an unknown name leaves
                        // texture null.
                        anim.texture = (NamedIndexGroup) maps.get(att.value);
                        break;

                    case 24: // starttime
                        anim.startTime = parseIntOrHex(att.value);
                        break;

                    case 25: // startx
                        anim.startX = parseFloatOr(att.value);
                        break;

                    case 26: // starty
                        anim.startY = parseFloatOr(att.value);
                        break;

                    case 27: // endtime
                        anim.endTime = parseIntOrHex(att.value);
                        break;

                    case 28: // endx
                        anim.endX = parseFloatOr(att.value);
                        break;

                    case 29: // endy
                        anim.endY = parseFloatOr(att.value);
                        break;

                    case 37: { // type
                        // The type value is itself a keyword: "additive" gives 38 and
                        // "subtractive" 39; any other word leaves type unchanged.
                        Object codeObj = tokenCodes.get(att.value);

                        if (codeObj != null)
                            anim.type = ((Integer) codeObj).intValue();
                    }

                    default:
                        break;
                }
        }

        return anim;
    }

    /** Constructs a camera keyframe entry (time, eye, look-at, up). */
    public SurfaceInfo buildCameraKey(ScriptNode node) {
        // A camera key: the time in ms plus the eye position, the look-at point and the up vector,
        // each parsed by parseVector3.
        SurfaceInfo surface = new SurfaceInfo();

        for (int i = 0; i < node.attributes.size(); i++) {
            Attribute att = (Attribute) node.attributes.elementAt(i);
            Object code = tokenCodes.get(att.key);

            if (code != null)
                switch ((Integer) code) {
                    case 2: // name
                        surface.name = att.value;
                        break;

                    case 30: // time
                        surface.time = parseIntOrHex(att.value);
                        break;

                    case 31: // position
                        // Missing position, lookat or up attributes leave those fields as
                        // SurfaceInfo left them, and renderFrame reads all three.
                        surface.position = parseVector3(att.value);
                        break;

                    case 32: // lookat
                        surface.target = parseVector3(att.value);
                        break;

                    case 33: // up
                        surface.up = parseVector3(att.value);
                        break;

                    default:
                        break;
                }
        }

        return surface;
    }

    /** Returns the value of the file attribute of a node. */
    public String readStringValue(ScriptNode node) {
        // Returns the file attribute of a Music node, or "" when the node has none.
        String packageName = "";

        for (int i = 0; i < node.attributes.size(); i++) {
            Attribute att = (Attribute) node.attributes.elementAt(i);
            Object code = tokenCodes.get(att.key);

            if (code != null)
                switch ((Integer) code) {
                    case 3: // file
                        packageName = att.value;
                        break;

                    default:
                        break;
                }
        }

        return packageName;
    }

    /** Recursively builds an entity from a script node tree. */
    public void processNode(ScriptNode node) {
        // Dispatches on the node's name; a name that is not a keyword skips the node and its whole
        // subtree.
        Object code = tokenCodes.get(node.name);

        // Known keywords without a case, such as texmap, still recurse into their children.
        if (code != null) {
            switch ((Integer) code) {
                case 0: {
                    Texture texture = buildTexture(node);
                    // Textures are keyed by name, so a later Texture with the same name replaces
                    // the earlier one.
                    textures.put(texture.name, texture);
                    break;
                }

                case 22: {
                    ParamEntry anim = buildLayerAnim(node);
                    layerAnims.addElement(anim);
                    // The start time goes onto the built-in layer track, so a layer event is
                    // scheduled at each animation's start.
                    layerTrack.values.addElement(new Integer(anim.startTime));
                    break;
                }

                case 14: {
                    ImageEntry e = buildMaterial(node);
                    // Background entries go into materials, keyed by name, where bkgnd looks them
                    // up.
                    materials.put(e.name, e);
                    break;
                }

                case 18: {
                    Track layer = buildLayer(node);
                    // Event tracks are stored by name, replacing any earlier track with that name.
                    layerGroups.put(layer.name, layer);
                    break;
                }

                case 19: {
                    NamedIndexGroup map = buildMap(node);
                    maps.put(map.name, map);
                    break;
                }

                case 34: {
                    SurfaceInfo cam = buildCameraKey(node);
                    cameraKeys.addElement(cam);
                    // The key's time goes onto the camera track, so a camera event fires when each
                    // key is reached.
                    cameraTrack.values.addElement(new Integer(cam.time));
                    break;
                }

                case 1: {
                    Material mat = buildRenderer(node);
                    // Materials are keyed by name, the name scene files use to refer to them.
                    renderers.put(mat.name, mat);
                    break;
                }

                case 15: {
                    SceneParser scene = buildScene(node);
                    scenes.addElement(scene);
                    break;
                }

                case 36:
                    // The Music node sets the base name of the sound file loadScript plays.
                    scriptName = readStringValue(node);
                    break;
            }

            // Children are handled after their parent, so an entity is built before anything
            // nested inside it.
            for (int i = 0; i < node.children.size(); i++) {
                Object object = node.children.elementAt(i);

                if (object instanceof ScriptNode)
                    processNode((ScriptNode) object);
            }
        }
    }

    /** Iterates a list of child nodes and builds each entity. */
    public void processNodes(Vector children) {
        // Only ScriptNode children are processed; text between nodes is skipped.
        for (int i = 0; i < children.size(); i++) {
            Object object = children.elementAt(i);

            if (object instanceof ScriptNode)
                processNode((ScriptNode) object);
        }
    }

    /**
     * Processes the top-level nodes of a script file
     * and then builds the event schedule.
     */
    public void loadScriptFile(ScriptFile script) {
        // Top-level nodes are containers; only their children are dispatched.
        for (int j = 0; j < script.nodes.size(); j++) {
            Object node = script.nodes.elementAt(j);

            if (node instanceof ScriptNode) {
                ScriptNode parent = (ScriptNode) node;

                // All entities are built before the schedule, so every track is complete when it
                // is flattened.
                processNodes(parent.children);
            }
        }

        // The schedule is rebuilt from all tracks after the whole script is processed.
        buildEventSchedule();
    }

    /**
     * Builds the event schedule from all tracks.
     * Sorts by timestamp (bubble sort) and passes the times to the sound player.
     */
    public void buildEventSchedule() {
        // Starts at 1 to leave room for the closing Integer.MAX_VALUE entry.
        int eventCount = 1;
        Enumeration enumeration = layerGroups.elements();

        // Count total events across all tracks
        while (enumeration.hasMoreElements())
            eventCount += ((Track) enumeration.nextElement()).values.size();

        // eventTimes and eventLayers are parallel arrays: entry i is a time and the id of the
        // track it came from.
        eventTimes = new int[eventCount];
        eventLayers = new int[eventCount];
        // The last slot holds a sentinel time that no real time exceeds, so sorting keeps it last.
        // Two layer, three camera and four Event times give ten entries.
        eventTimes[eventCount - 1] = Integer.MAX_VALUE;
        enumeration = layerGroups.elements();
        int index = 0;

        // Flatten all track values into parallel arrays
        while (enumeration.hasMoreElements()) {
            Track track = (Track) enumeration.nextElement();

            // Each track's times are copied in with its id.
            for (int j = 0; j < track.values.size(); j++) {
                eventTimes[index] = ((Integer) track.values.elementAt(j)).intValue();
                eventLayers[index++] = track.id;
            }
        }

        // Bubble sort by time, keeping the track ids alongside
        for (int i = eventTimes.length; --i > 0;)
            for (int j = 0; j < i; j++)
                if (eventTimes[j] > eventTimes[j + 1]) {
                    // The swap moves both arrays together so each time keeps its track id. Only
                    // strictly greater times swap, so equal times keep the order in which
                    // elements() listed their tracks.
                    int temp = eventTimes[j];
                    eventTimes[j] = eventTimes[j + 1];
                    eventTimes[j + 1] = temp;
                    int tmp2 = eventLayers[j];
                    eventLayers[j] = eventLayers[j + 1];
                    eventLayers[j + 1] = tmp2;
                }

        // The sound player receives the sorted times, sentinel included.
        if (soundPlayer != null)
            soundPlayer.onData(eventTimes);
    }

    /** Java application entry point. */
    public static void main(String args[]) {
        System.out.println("Java 3D Engine in application mode");
        // Default window size when no size is given on the command line.
        int w = 512;
        int h = 384;

        // The first two arguments are width and height in pixels; a third argument "fullscreen"
        // sets fullscreen mode.
        if (args.length >= 2) {
            w = Integer.parseInt(args[0]);
            h = Integer.parseInt(args[1]);
        }

        Engine engine = new Engine();

        if (args.length >= 3)
            engine.fullscreen = args[2].equals("fullscreen");

        // The size is set before init so initRenderer can use width and height for the projection
        // and layer sizes.
        engine.resize(w, h);
        engine.init();
        engine.start();
        engine.show();
    }

    /**
     * Sorted event times in ms, ending with Integer.MAX_VALUE.
     */
    private int eventTimes[];
    /**
     * The track id of each entry of eventTimes, at the same index.
     */
    private int eventLayers[];
    public String scriptName;
    public int[] backgroundPixels;
    public SceneParser scene;
    /**
     * 0 until applyPreset(0) starts the demo clock.
     */
    private long startTime = 0L;
    private NoiseField distanceShape;
    public Scene rootNode;
    public Vector3 cameraEye;
    public Vector3 cameraTarget;
    public Vector3 cameraUp;
    public CameraState cameraState = new CameraState();
    public Vector scenes;
    public IsoSurface[] orbitSegments;
    /**
     * Milliseconds per radian of automatic rotation: 1000 turns one radian a second, a full turn
     * in about 6.3 s.
     */
    public float xScale = 1000.0F;
    public float yScale = 1000.0F;
    public float zScale = 5000.0F;
    /**
     * Base angles in radians that renderScene adds the timed rotation to; event 1001 and presets
     * change them.
     */
    public float rotationX = 0.0F;
    public float rotationY = 0.0F;
    public float rotationZ = 0.0F;
    /**
     * Added to the base angles on each 1001 event; only preset 1 sets them to non-zero values.
     */
    public float spinX = 0.0F;
    public float spinY = 0.0F;
    public float spinZ = 0.0F;
    public int presetMode;
    public Material currentRenderer;
    /**
     * -1 shows the intro; scene-change events raise it up to the last scene.
     */
    public int sceneIndex;
    public float elapsed;
    public float cameraDistance;
    public float fadeFactor;
    public float minSpeed;
    public boolean showSky;
    public float phaseA;
    public float phaseB;
    public float offsetY;
    public float offsetZ;
    /**
     * Parameters for lightNode.buildSurface; animateOrbit changes entries 0 and 2 each frame.
     */
    public float[] lightValues;
    public ParametricSurface lightNode;
    public float frameTime;
    /**
     * Brightness fade window in demo ms and the brightness at its two ends.
     */
    public int layerStartTime;
    public int layerEndTime;
    public int layerStartValue;
    public int layerEndValue;
    public boolean javaIsOneDotOne;
    public boolean javaIsOneDotThree;
    public boolean browserDemo;
    public EventSink soundPlayer;
    public EngineThread loadThread;
    /**
     * Written by the loader path and read by renderIntro on the render thread, hence volatile.
     */
    public volatile boolean loaded;
    public RalroDor flatRalroDor;
    public PointSpriteRalroDor spriteRalroDor;
    public boolean useFlatShading;

    /**
     * Constructs and initializes a new 3D engine applet.
     */
    public Engine() {
        // -1 starts the demo on the intro.
        sceneIndex = -1;
        elapsed = 0.0F;
        cameraDistance = 10f;
        fadeFactor = 0.3F;
        minSpeed = -0.1F;
        showSky = true;
        phaseA = 0.0F;
        phaseB = 0.0F;
        offsetY = 0.0F;
        offsetZ = 0.0F;
        // Initial surface parameters, before animateOrbit animates entries 0 and 2.
        lightValues = new float[] {0, 1f, 0, 1f, 0, 1f, 0, 1f};
        lightNode = new ParametricSurface();
        // With layerStartTime 0 and layerEndTime -1, no frameTime can fall inside the fade window
        // until a preset sets one.
        layerEndTime = -1;
        javaIsOneDotOne = false;
        javaIsOneDotThree = false;
        browserDemo = false;
        loaded = false;
        useFlatShading = false;
        scenes = new Vector();
    }
}

package unnamed;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An applet that shows an int[] RGB frame on a canvas: a thread calls renderFrame() and shows
 * whatever pixels refers to then, until stop(). Started from main (no stub) it runs as an
 * application: show() puts it in a window and the code base is the current folder. Keys pressed
 * on the canvas go up to the applet's keyDown.
 */
public abstract class AnimatedApplet extends Applet implements Runnable
{
    /** The frame, screenWidth x screenHeight; stride is its row length. */
    public int pixels[];
    public int screenWidth, screenHeight;
    public int stride;
    public int height;
    public Canvas canvas;
    /** Set by init: true when a host gave the applet a stub, false when main started it. */
    public boolean appletMode;
    public boolean fullscreen;
    /** Engine.initRenderer clears it; nothing here reads it. */
    public boolean matricesDirty = true;

    private volatile Thread thread;
    private long startTime;
    private int progress;
    private MemoryImageSource source;
    private Image image;
    // The frame's alpha byte is ignored.
    private ColorModel model = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);

    public abstract void renderFrame();

    public void init()
    {
        // Applet has no getter for its stub; without one, getAppletContext throws.
        try {
            getAppletContext();
            appletMode = true;
        }
        catch (NullPointerException e) {
            appletMode = false;
        }
        screenWidth = getSize().width;
        screenHeight = getSize().height;
        stride = screenWidth;
        height = screenHeight;
        pixels = new int[screenWidth * screenHeight];

        canvas = new Canvas();
        setLayout(new BorderLayout());
        add("Center", canvas);
        source = new MemoryImageSource(screenWidth, screenHeight, model, pixels, 0, stride);
        source.setAnimated(true);
        image = createImage(source);

        startTime = System.currentTimeMillis();
        initRenderer();
    }

    /** Called by init once the frame buffer exists. */
    public void initRenderer()
    {
    }

    public void start()
    {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop()
    {
        thread = null;
    }

    public void run()
    {
        // The loading bar stays over the frames until the progress reaches 100.
        while (thread == Thread.currentThread()) {
            renderFrame();
            redraw(progress < 100);
        }
    }

    public void show()
    {
        if (appletMode) {
            super.show();
            return;
        }
        Frame frame = new Frame("Java 3D Engine");
        frame.add("Center", this);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                System.exit(0);
            }
        });
        if (fullscreen) {
            frame.setUndecorated(true);
            GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                .setFullScreenWindow(frame);
        } else {
            frame.addNotify();
            Insets insets = frame.getInsets();
            frame.setSize(screenWidth + insets.left + insets.right,
                          screenHeight + insets.top + insets.bottom);
            frame.setVisible(true);
        }
        canvas.requestFocus();
    }

    /** Without a stub, the current folder. */
    public URL getCodeBase()
    {
        if (appletMode)
            return super.getCodeBase();
        try {
            return new File(System.getProperty("user.dir")).toURI().toURL();
        }
        catch (MalformedURLException e) {
            System.out.println(e);
            return null;
        }
    }

    public URL getDocumentBase()
    {
        if (appletMode)
            return super.getDocumentBase();
        return getCodeBase();
    }

    /** Loading progress in percent, drawn as a bar over the frame. */
    public void setProgress(int percent)
    {
        progress = percent;
    }

    /**
     * Shows the current pixels on the canvas (scaled to its size), with the loading bar over them
     * when showProgress is set. Does nothing before the canvas is on screen.
     */
    public void redraw(boolean showProgress)
    {
        Graphics g = canvas.getGraphics();
        if (g == null)
            return;
        Dimension size = canvas.getSize();
        source.newPixels(pixels, model, 0, stride);
        g.drawImage(image, 0, 0, size.width, size.height, null);
        if (showProgress) {
            g.setColor(Color.white);
            g.drawRect(8, size.height - 16, size.width - 17, 7);
            g.fillRect(8, size.height - 16, (size.width - 16) * progress / 100, 8);
        }
        g.dispose();
    }

    /** Waits until the image is fully loaded. */
    public Image loadImage(URL url)
    {
        Image img = Toolkit.getDefaultToolkit().getImage(url);
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(img, 0);
        try {
            tracker.waitForID(0);
        }
        catch (InterruptedException e) {
            System.out.println(e);
        }
        if (tracker.isErrorID(0))
            System.err.println("Error loading " + url);
        return img;
    }

    /** An image relative to the code base. */
    public Image loadImage(String name)
    {
        try {
            return loadImage(new URL(getCodeBase(), name));
        }
        catch (MalformedURLException e) {
            System.out.println(e);
            return null;
        }
    }

    public int[] grabPixels(Image img)
    {
        int w = img.getWidth(this);
        int h = img.getHeight(this);
        int data[] = new int[w * h];
        PixelGrabber grabber = new PixelGrabber(img, 0, 0, w, h, data, 0, w);
        try {
            grabber.grabPixels();
        }
        catch (InterruptedException e) {
            System.out.println(e);
        }
        return data;
    }

    /** Nearest-neighbour scaling of an sw x sh image to dw x dh. */
    public int[] scalePixels(int src[], int sw, int sh, int dw, int dh)
    {
        int dst[] = new int[dw * dh];
        int p = 0;
        for (int y = 0; y < dh; y++) {
            int row = (y * sh / dh) * sw;
            for (int x = 0; x < dw; x++)
                dst[p++] = src[row + x * sw / dw];
        }
        return dst;
    }

    /** An image relative to the code base, scaled to the screen size. */
    public int[] loadPixels(String name)
    {
        Image img = loadImage(name);
        return scalePixels(grabPixels(img), img.getWidth(this), img.getHeight(this),
                           screenWidth, screenHeight);
    }

    public void fillScreen(int color)
    {
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = color;
    }

    /** Milliseconds since init. */
    public float runningTime()
    {
        return System.currentTimeMillis() - startTime;
    }

    public static int min(int a, int b)
    {
        return a < b ? a : b;
    }

    public static int max(int a, int b)
    {
        return a > b ? a : b;
    }
}

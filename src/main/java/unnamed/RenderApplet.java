/*
 * Renders a tree of scenes in software into the inherited pixel array. updateMatrices composes the
 * projection, view, model and viewport transforms and extracts frustum planes. renderScene culls
 * each node's bounding sphere, folds the node transform into the working matrices, transforms the
 * lights, draws the node's meshes, recurses into children and restores the saved matrices.
 * renderMesh configures the material's ElreRix and RalroDor through applyMaterial and draws each
 * front-facing triangle. initRenderer must run first, since it sizes the depth and shadow buffers;
 * the frame buffer effects exchange pixels and shadowBuffer.
 */
package unnamed;

import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

import elrerix.ElreRix;

import ralrodor.RalroDor;

// Base renderer applet: matrix setup, frustum culling, texture loading,
// mesh rendering and frame buffer effects.
public abstract class RenderApplet extends AnimatedApplet
{
    /**
     * One entry per pixel, sized in initRenderer and handed to RalroDor as the depth target in
     * applyMaterial; clearDepthBuffer fills it.
     */
    public int      depthBuffer[];
    /**
     * Same length as pixels; blurFrame and blendWithBackBuffer swap it with pixels, so which array
     * is on screen changes with each of those calls.
     */
    public int      shadowBuffer[];
    public Texture  textureSlots[] = new Texture[8];

    /**
     * Copied into the ElreRix on every applyMaterial call.
     */
    public int      ambient = 256;
    /**
     * Row stride used for every pixel index in the effects below; set to screenWidth by
     * initRenderer.
     */
    public int      width;
    /**
     * Together with clipWidth and clipHeight this rectangle is passed to RalroDor on each
     * applyMaterial, and it starts as the full screen.
     */
    public int      clipX, clipY;
    public int      clipWidth, clipHeight;
    /**
     * Six planes rebuilt by updateMatrices from finalMatrix; renderScene tests every node against
     * this same set.
     */
    public Plane    frustumPlanes[];
    /**
     * Both renderers are taken from the material last applied, so they change with each mesh.
     */
    public ElreRix   coreRenderer;
    public RalroDor  triRenderer;

    /**
     * Slots 0 to 3 of setMatrix fill projectionMatrix, viewMatrix, modelMatrix and viewportMatrix;
     * the others below are derived from them.
     */
    public Transform projectionMatrix;
    public Transform viewMatrix;
    /**
     * projectionMatrix times viewMatrix, built by updateMatrices.
     */
    public Transform combinedMatrix;
    public Transform modelMatrix;
    public Transform viewportMatrix;
    /**
     * Full product through the viewport; null marks the derived matrices as stale so renderScene
     * rebuilds them first.
     */
    public Transform setupMatrix;
    /**
     * Starts as the inverse of projectionMatrix and, per node, is multiplied by the inverse node
     * transform; lights are transformed with it.
     */
    public Transform inverseMatrix;
    public Transform spareMatrix;
    /**
     * Holds the inverse of combinedMatrix, extended per node like inverseMatrix; its row 3
     * supplies eyePosition.
     */
    public Transform transposedMatrix;
    /**
     * Rows 0 to 2 are the transpose of transposedMatrix; handed to ElreRix as its sphere map
     * matrix.
     */
    public Transform sphereMapMatrix;
    public Transform auxMatrix;
    /**
     * combinedMatrix times modelMatrix; the frustum planes come from this product, before the
     * viewport is applied.
     */
    public Transform finalMatrix;

    /**
     * Read from row 3 of transposedMatrix for each node; used in the back-face test and shared by
     * every transformed light.
     */
    public Vector3   eyePosition;
    /**
     * Empty by default, so no lights are transformed until the array is replaced.
     */
    public Light     sourceLights[]  = new Light[0];
    /**
     * Rebuilt for each node; children overwrite it and it is not restored afterwards.
     */
    public Light     transformedLights[];

    // Projection parameter
    public float     nearPlane = 1.0f;
    /**
     * Passed with nearPlane to RalroDor's render target.
     */
    public float     farPlane = 100.0f;

    /**
     * Multiplies the back-face test value: with 1 a triangle is drawn when its plane value at the
     * eye is zero or positive, and a negative value reverses which side is kept.
     */
    protected float facingScale = 1.0f;

    // Register projection/view/model/viewport transform
    public void setMatrix(int slot, Transform transform)
    {
        switch (slot) {
            case 0: projectionMatrix = transform; break;
            case 1: viewMatrix = transform; break;
            case 2: modelMatrix = transform; break;
            case 3: viewportMatrix = transform; break;
            // An unknown slot returns before setupMatrix is cleared, so nothing changes.
            default: return;
        }
        // Clearing setupMatrix makes the next renderScene call updateMatrices.
        setupMatrix = null;
    }

    public void setViewport(int x, int y, int w, int h)
    {
        // The viewport transform always goes to slot 3, which also clears setupMatrix.
        setMatrix(3, Transform.viewport(x,y,w,h));
    }

    // Build combined setup path (projection * view * model * viewport)
    // and derive auxiliary matrices needed during rendering
    public void updateMatrices() {

        // Each product reuses the one before it, and setupMatrix comes last so it includes the
        // viewport.
        combinedMatrix = projectionMatrix.multiply(viewMatrix);
        finalMatrix    = combinedMatrix.multiply(modelMatrix);
        setupMatrix    = finalMatrix.multiply(viewportMatrix);

        // These inverses are the base values that renderScene extends per node and restores
        // afterwards.
        inverseMatrix    = projectionMatrix.inverse();
        transposedMatrix = combinedMatrix.inverse();

        // Rows 0-2 of sphereMapMatrix take the transpose of transposedMatrix, and row 3 is reset
        // to (0, 0, 0, 1). The write goes into a new object, as the old one may be shared.
        sphereMapMatrix = new Transform();
        // For i = 0 and j = 3 the entry gets transposedMatrix(3,0), the same value renderScene
        // reads as eyePosition.x.
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 4; j++)
                sphereMapMatrix
                    .m[Transform.index(i,j)] =
                    transposedMatrix
                    .m[Transform.index(j,i)];
        sphereMapMatrix.m[Transform.index(3,0)] = 0;
        sphereMapMatrix.m[Transform.index(3,1)] = 0;
        sphereMapMatrix.m[Transform.index(3,2)] = 0;
        sphereMapMatrix.m[Transform.index(3,3)] = 1f;
        // The planes are normalized, so classifyAgainstFrustum can compare their signed distances
        // with a sphere radius directly.
        frustumPlanes = extractFrustumPlanes(finalMatrix, true);
    }

    @Override
    public void initRenderer()
    {
        // The superclass call comes first because the buffer sizes and clip rectangle below read
        // its screenWidth, screenHeight and pixels.
        super.initRenderer();

        width = super.screenWidth;
        depthBuffer  = new int[super.pixels.length];
        shadowBuffer = new int[super.pixels.length];

        clipX = 0;
        clipY = 0;
        clipWidth = super.screenWidth;
        clipHeight = super.screenHeight;

        // Sets viewportMatrix to the screen viewport; the chained assignment below leaves
        // viewportMatrix out, so it keeps this value.
        setViewport(0, 0, super.screenWidth, super.screenHeight);
        setupMatrix = new Transform();
        setupMatrix.setIdentity();
        // Every other matrix now refers to one identity object, so writing into one's m would
        // change them all. setupMatrix is non-null here, so renderScene rebuilds the matrices only
        // after setMatrix or setViewport clears it or updateMatrices is called directly.
        projectionMatrix =
        viewMatrix =
        combinedMatrix =
        modelMatrix =
        inverseMatrix =
        spareMatrix =
        transposedMatrix =
        sphereMapMatrix =
        auxMatrix =
        finalMatrix = setupMatrix;
    }

    /** -------------------------------------------------------------------
     *  Texture / Image Loading Helpers
     */

    // -------- Load any Image and turn it into texture data --------

    public Texture loadTexture(String name)
    {
        // Width and height of 0 ask loadTextureFromUrl to round the image size up to powers of
        // two.
        return loadTextureScaled(name,0,0);
    }

    public Texture loadTextureScaled(String name, int w, int h)
    {
        // The name is resolved against the applet's code base; a malformed URL is printed and null
        // is returned instead of a texture.
        try {
            return loadTextureFromUrl(
                       new URL(getCodeBase(), name), w, h);
        }
        catch (MalformedURLException e) {
            System.out.println(e);
            return null;
        }
    }

    public Texture loadTextureFromUrl(URL url, int w, int h)
    {
        Texture texture = new Texture();
        Image img = loadImage(url);

        int iw = img.getWidth(this);
        int ih = img.getHeight(this);
        // Rounding applies only when both sizes are 0; if just one is 0, that 0 is used as given.
        if (w == 0 && h == 0) {
            // resize to power of 2 (w and h)
            w = 1 << (Texture.highestBit(iw-1)+1);
            h = 1 << (Texture.highestBit(ih-1)+1);
            // Prints the source and chosen sizes to standard error.
            System.err.println(""+iw+"x"+ih+" -> "+w+"x"+h);
        }
        texture.setWidth(w);
        texture.setHeight(h);

        // Grab pixels and scale them to new texture size
        int tmp1[] = grabPixels(img);
        // The grabbed pixels are rescaled only when the target size differs; otherwise the array
        // is used as grabbed.
        if (w != iw || h != ih)
            tmp1 = scalePixels(tmp1,iw,ih,w,h);
        texture.pixels = tmp1;
        texture.setLod(0);

        return texture;
    }

    // --------------------------------------------------------------------------

    public void renderScene(Scene scene) {

        // Rebuilds the derived matrices if a setMatrix call cleared setupMatrix.
        if (this.setupMatrix == null)
            updateMatrices();

        // 2 means the bounding sphere lies wholly outside a plane, so this node and all its
        // children are skipped; 0 means wholly inside, 1 means it crosses at least one plane.
        int status = classifyAgainstFrustum(frustumPlanes, scene);
        if (status == 2)
            return;
        boolean outsideFrustum = (status != 0);

        // Backup matrices
        Transform tNewSetup   = setupMatrix;
        // Saved so that the node transform applied below is undone on return and sibling nodes
        // start from the parent's matrices.
        Transform tNewInverse = inverseMatrix;
        Transform tNewTransp  = transposedMatrix;
        Transform tNewSphere  = sphereMapMatrix;

        // Calculate new matrices
        if (scene.transform != null)
        {
            // The node transform multiplies setupMatrix from the left; since children start from
            // this value, nested transforms accumulate down the tree.
            this.setupMatrix =
                scene.transform.multiply(this.setupMatrix);

            // Calculate new inverse and transposed matrices
            Transform tWorldTransp = scene.transform.inverse();
            // Both inverse matrices are extended with the inverse node transform, so eyePosition
            // and the lights come out in this node's local coordinates.
            this.inverseMatrix =
                this.inverseMatrix.multiply(tWorldTransp);
            this.transposedMatrix =
                this.transposedMatrix.multiply(tWorldTransp);
            // Compute new sphere map matrix
            sphereMapMatrix = new Transform();
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 4; j++)
                    sphereMapMatrix
                        .m[Transform.index(i,j)] =
                        transposedMatrix
                        .m[Transform.index(j,i)];
            sphereMapMatrix.m[Transform.index(3,0)] = 0;
            sphereMapMatrix.m[Transform.index(3,1)] = 0;
            sphereMapMatrix.m[Transform.index(3,2)] = 0;
            sphereMapMatrix.m[Transform.index(3,3)] = 1f;
            }

        // Transform lights into local model coordinates
        eyePosition = new Vector3(
                          transposedMatrix.m[Transform.index(3,0)],
                          transposedMatrix.m[Transform.index(3,1)],
                          transposedMatrix.m[Transform.index(3,2)]
                          );

        // A new array is built per node. Meshes are drawn before the children, whose calls
        // overwrite transformedLights and eyePosition without restoring them.
        transformedLights = new Light[sourceLights.length];
        for (int i = 0; i < sourceLights.length; i++) {
            // Each light is transformed into a new Light and given this node's eye position.
            transformedLights[i] = sourceLights[i].transform(inverseMatrix);
            transformedLights[i].eye = eyePosition;
        }

        // Render all meshes
        for (ListNode node = scene.meshes; node != null; node = node.next)
            renderMesh((Mesh) node.value, outsideFrustum);

        // Render all children recursively
        for (ListNode node = scene.children; node != null; node = node.next)
            renderScene((Scene) node.value);

        // Restore old matrices
        this.setupMatrix       = tNewSetup;
        // Only these four are restored; eyePosition and transformedLights keep the values of the
        // last node rendered.
        this.inverseMatrix     = tNewInverse;
        this.transposedMatrix  = tNewTransp;
        this.sphereMapMatrix   = tNewSphere;
    }


    /** -------------------------------------------------------------------
     *  Material and Rendering
     */
    public void applyMaterial(Material material)
    {
        // Each material carries its own ElreRix and RalroDor; this copies the current node's
        // matrices, lights and eye into them, so it must run after renderScene has set those for
        // the node.
        coreRenderer = material.elreRix;
        coreRenderer.material     = material;
        coreRenderer.setup        = setupMatrix;
        coreRenderer.sphereMap    = sphereMapMatrix;
        coreRenderer.ambient      = ambient;
        coreRenderer.lights       = transformedLights;
        coreRenderer.maxIntensity = material.maxIntensity;
        coreRenderer.cam          = eyePosition;

        triRenderer = material.ralroDor;
        // Every RalroDor draws into the shared pixels and depthBuffer with the same row width and
        // depth range.
        triRenderer.setRenderTarget(width,super.pixels,
                                    depthBuffer,
                                    nearPlane,farPlane);
        triRenderer.setClipRect(clipX,clipY,clipWidth,clipHeight);
        triRenderer.diffuse   = material.diffuse;
        triRenderer.specular  = material.specular;
        triRenderer.intensity = material.intensity;
        triRenderer.textures  = material.textures;
    }

    public void renderMesh(Mesh mesh, boolean outsideFrustum)
    {
        // Clears the per-vertex flags so each vertex is handed to ElreRix at most once during this
        // mesh's draw, however many triangles share it.
        mesh.resetVertexFlags();
            Vertex  vertex[]  = mesh.vertices;
        TexCoords texCoord[]  = mesh.texCoords;
        Plane           plane[]   = mesh.planes;

        applyMaterial(mesh.material);

        // Triangles come one at a time from the source until getBuffer returns null; i counts them
        // to index plane.
        ValueSource source = mesh.triangles();
        Triangle    tri = source.getBuffer();

        int i = 0;
        while (tri!=null) {
            Plane triPlane;
            // With no stored planes, each triangle's plane is built from its three vertices;
            // stored planes must follow the same order as the triangle source.
            if (plane == null)
                triPlane=new Plane(vertex[tri.indices[0]],
                vertex[tri.indices[1]],
                vertex[tri.indices[2]]);
            else
                triPlane = plane[i];

            // Back-face test against the eye position
            if ((triPlane.normal.z * eyePosition.z
                 + triPlane.normal.y * eyePosition.y
                 + triPlane.normal.x * eyePosition.x
                 + triPlane.distance) * facingScale >= 0) {

                // Only vertices of triangles that pass the back-face test are processed.
                for (int k = 0; k < 3; k++) {
                    int n = tri.indices[k];
                    if (!mesh.isProcessed(n)) {
                        coreRenderer.processVertex(
                            texCoord[n],vertex[n]);
                        mesh.markProcessed(n);
                    }
                }
                // The frustum flag from renderScene chooses between draw3DTriangle and
                // draw3DTriangleClipped.
                if (outsideFrustum) {

                triRenderer.
                    draw3DTriangle(
                    texCoord[tri.indices[0]],
                    texCoord[tri.indices[1]],
                    texCoord[tri.indices[2]]  );
                } else {

                triRenderer.
                    draw3DTriangleClipped(
                    texCoord[tri.indices[0]],
                    texCoord[tri.indices[1]],
                    texCoord[tri.indices[2]]  );
                }
            }

            tri = source.getBuffer();
            i++;
        }
    }

    /** -------------------------------------------------------------------
     *  Frame buffer effects
     */

    public final void clearDepthBuffer(int value)
    {
        // Writes value into every depth entry.
        for (int i = 0; i < depthBuffer.length; i++)
            depthBuffer[i] = value;
    }

    // ---- Bilinear filtered zoom of the frame buffer onto itself,
    //      drawn in four quadrants outwards from (x, y) ----

    public void blendBilinearSprite(float x, float y,
                                    float x2, float y2,
                                    float trans, float bright) {

        // Weight of the filtered source and of the old destination pixel
        int mult = (int)(trans *256);
        // Weights are 8-bit fixed point with 256 as 1.0: trans scales the filtered source and
        // bright the existing pixel, e.g. trans 0.5 gives mult 128.
        int a    = (int)(bright*256);

        int xs=0, ys=0;
        // Each pass covers one quadrant around the pixel at (x, y), reading from the same pixels
        // array it writes.
        for (int i = 0; i < 4; i++) {
            int _x = (int)x;
            int _y = (int)y;
            // Fixed-point (16.16) steps
            int _fx =
                (int)((float)(1<<16)*x2);
            int _fy =
                (int)((float)(1<<16)*y2);
            // Destination index of the center pixel; quadrants 1 to 3 shift it by one column
            // and/or row so they do not overlap quadrant 0.
            int start = _y*this.width + _x;
            int start_x = _x << 16;
            int start_y = _y << 16;
            // The source start is the center plus the remaining fraction of the pixel times the
            // step, e.g. x = 10.25 and x2 = 0.5 give (10 << 16) + 0.75 * 32768 = 655360 + 24576.
            int end_x = start_x + (int)(((int)x+1-x)*
                                        (float)_fx);
            int end_y = start_y + (int)(((int)y+1-y)*
                                        (float)_fy);

            // Iterate over all four quadrant starting in the center
            switch (i) {
                // upper left
            case 0:
                // Decrement dx and dy
                xs = -1;
                _fx = -_fx;
                _fy = -_fy;
                // Here _x columns are filled leftward and _y rows upward; after a row has moved
                // left by _x, adding _x - width returns to the start column one row higher.
                ys = -this.width+_x;
                break;
                // upper right
            case 1:
                // Increment dx, decrement dy
                end_x += _fx;
                xs = +1;
                _fy = -_fy;
                // _x becomes the count of columns from the start to the second-last screen column;
                // ys undoes the rightward move and steps up a row.
                _x  = super.screenWidth-_x-1-1;
                start ++;
                ys = -this.width-_x;
                break;
                // lower left
            case 2:
                // Decrement dx, increment dy
                end_y += _fy;
                xs  = -1;
                _fx =  -_fx;
                // _y becomes the count of rows below the center down to the second-last row; ys
                // undoes the leftward move and steps down a row.
                _y  = super.screenHeight-_y-1-1;
                start += this.width;
                ys  = _x+this.width;
                break;
                // lower right
            case 3:
                // Increment dx and dy
                end_x += _fx;
                end_y += _fy;
                xs = +1;
                start += (1+this.width);
                _x  = super.screenWidth-_x-1-1;
                _y  = super.screenHeight-_y-1-1;
                // Both counts now run to the right and lower edges less one, and ys moves back
                // left by _x and down a row.
                ys = this.width-_x;
                break;
            default:
                break;
            }

            for (int row = 0; row < _y; row++) {

                int scanx = end_x;
                int ofs = ((end_y >> 16) * this.width);
                for (int col = 0; col < _x; col++) {
                    // Compute source offset
                    int rev = ofs + (scanx >> 16);

                    // The four taps are the source pixel and its right, lower-right and lower
                    // neighbours, at the integer part of the 16.16 position.
                    int pix = (scanx >> 16);
                    int dy = (end_y >> 16);
                    int e00 = super.pixels[pix + dy*this.width];
                    int e01 = super.pixels[pix + 1 + dy*this.width];
                    int e11 = super.pixels[pix + 1 + (dy+1)*this.width];
                    int e10 = super.pixels[pix + (dy+1)*this.width];
                    // ddx and ddy
                    int ddx = (scanx>>8)&0xff;
                    int ddy = (end_y>>8)&0xff;
                    int ddx_ = (256-ddx);
                    int ddy_ = (256-ddy);
                    // Each weight is a product of two 8-bit fractions and mult, shifted down 16;
                    // they sum to about mult, e.g. ddx 64, ddy 0 and mult 256 give m00 192 and m01
                    // 64.
                    int m00 = ddy_*ddx_*mult >> 16;
                    int m01 = ddy_*ddx *mult >> 16;
                    int m10 = ddy *ddx_*mult >> 16;
                    int m11 = ddy *ddx *mult >> 16;
                    // Red and blue share one multiply in 0xff00ff and green has its own; the masks
                    // keep each channel's scaled bits apart and >>>8 divides by 256, so a channel
                    // of 200 with total weight 256 stays 200.
                    int sc = ((
                                     (  (e00&0xff00ff)*m00
                                        + (e01&0xff00ff)*m01
                                        + (e10&0xff00ff)*m10
                                        + (e11&0xff00ff)*m11) &
                                     0xfe00ff00)
                                | (
                                    (  (e00&0xff00)*m00
                                       + (e01&0xff00)*m01
                                       + (e10&0xff00)*m10
                                       + (e11&0xff00)*m11) &
                                    (0xfe0000))
                                ) >>> 8;
                    // The old destination pixel, scaled by a in the same packed way, is added to
                    // the filtered source.
                    int dst = super.pixels[start];
                    sc += ((((dst&0xff00ff)*a & 0xfe00ff00)
                            | ((dst&0xff00)*a & 0xfe0000)) >>> 8);
                    // Saturate on overflow
                    int sc2 = sc&0x01010100;
                    // A channel sum over 255 leaves a carry bit at 0x100, 0x10000 or 0x1000000;
                    // sc2 - (sc2 >>> 8) turns each carry into 0xff across the channel below, e.g.
                    // 0x100 - 0x1 = 0xff sets blue to 255.
                    super.pixels[start] = sc | (sc2-(sc2>>>8));

                    // Move to next location
                    scanx += _fx;
                    // Steps the source by the signed 16.16 step and the destination by one column
                    // in the quadrant's direction.
                    start += xs;
                }

                // Moves the source down or up one step and the destination to the next row of the
                // quadrant.
                end_y += _fy;
                start += ys;

            }
        }
    }

    public Plane[] extractFrustumPlanes(Transform matrix,
                                    boolean normalize)
    {
            // Each plane combines entries (r, 3) and (r, k) for r from 0 to 3: left and bottom add
            // k = 0 and 1, right, top and far subtract k = 0, 1 and 2, and near takes k = 2 alone.
            Plane[] planes = new Plane[6];

        // Left clipping plane
        planes[0] = new Plane(
            matrix.m[Transform.index(0,3)] +
            matrix.m[Transform.index(0,0)],
            matrix.m[Transform.index(1,3)] +
            matrix.m[Transform.index(1,0)],
            matrix.m[Transform.index(2,3)] +
            matrix.m[Transform.index(2,0)],
            matrix.m[Transform.index(3,3)] +
            matrix.m[Transform.index(3,0)]);

        // Right clipping plane
        planes[1] = new Plane(
            matrix.m[Transform.index(0,3)] -
            matrix.m[Transform.index(0,0)],
            matrix.m[Transform.index(1,3)] -
            matrix.m[Transform.index(1,0)],
            matrix.m[Transform.index(2,3)] -
            matrix.m[Transform.index(2,0)],
            matrix.m[Transform.index(3,3)] -
            matrix.m[Transform.index(3,0)]);

        // Top clipping plane
        planes[2] = new Plane(
            matrix.m[Transform.index(0,3)] -
            matrix.m[Transform.index(0,1)],
            matrix.m[Transform.index(1,3)] -
            matrix.m[Transform.index(1,1)],
            matrix.m[Transform.index(2,3)] -
            matrix.m[Transform.index(2,1)],
            matrix.m[Transform.index(3,3)] -
            matrix.m[Transform.index(3,1)]);

        // Bottom clipping plane
        planes[3] = new Plane(
            matrix.m[Transform.index(0,3)] +
            matrix.m[Transform.index(0,1)],
            matrix.m[Transform.index(1,3)] +
            matrix.m[Transform.index(1,1)],
            matrix.m[Transform.index(2,3)] +
            matrix.m[Transform.index(2,1)],
            matrix.m[Transform.index(3,3)] +
            matrix.m[Transform.index(3,1)]);

        // Near
        planes[4] = new Plane(
            matrix.m[Transform.index(0,2)],
            matrix.m[Transform.index(1,2)],
            matrix.m[Transform.index(2,2)],
            matrix.m[Transform.index(3,2)]);

        // Far clipping
        planes[5] = new Plane(
            matrix.m[Transform.index(0,3)] -
            matrix.m[Transform.index(0,2)],
            matrix.m[Transform.index(1,3)] -
            matrix.m[Transform.index(1,2)],
            matrix.m[Transform.index(2,3)] -
            matrix.m[Transform.index(2,2)],
            matrix.m[Transform.index(3,3)] -
            matrix.m[Transform.index(3,2)]);

        // Without normalizing, plane distances are scaled by the normal's length and cannot be
        // compared with a radius.
        if (normalize)
        {
            // Normalize planes
            for (int i = 0; i < 6; i++)
                planes[i].normalize();
        }
        return planes;

    }

    // Classify bounding sphere against a list of frustum planes
    public int classifyAgainstFrustum(
        Plane frustum[],
        Scene bounds)
    {
        // Returns 2 as soon as the sphere lies fully behind any plane, else 1 if it reaches across
        // at least one, else 0; with radius 3, a distance of -5 gives 2 and a distance of 2 gives
        // 1 unless a later plane returns 2.
        Vector3 center = bounds.center();
        int result = 0;
        // Scale the range slightly
        float radius   = bounds.radius()*bounds.radiusScale;

        for (int i = 0; i < 6; i++) {
            float distance = frustum[i].normal.z * center.z +
                             frustum[i].normal.y * center.y +
                             frustum[i].normal.x * center.x +
                             frustum[i].distance;
            if (distance < -radius)
                return 2;
            result |= (int) (distance < +radius ? 1 : 0);
        }
        return (result != 0) ? 1 : 0;
    }

    // 3x3 blur

    // 1 1 1
    // 1 8 1  /16
    // 1 1 1

    public void blurFrame()
    {
        // Swapping makes shadowBuffer the frame read from and writes into the array that was
        // shadowBuffer; the outermost rows and columns of the new frame are never written and keep
        // whatever that array last held.
        int tmp[] = super.pixels;
        super.pixels = shadowBuffer;
        shadowBuffer = tmp;

        // Starts at row 1, column 1 so every neighbour index stays inside the array.
        int lint = 1 + super.screenWidth;
        for (int h = 0; h < super.screenHeight-2; h++) {
            for (int i = 0; i < super.screenWidth-2; i++) {
                int a = (shadowBuffer[lint]&0xff00ff);
                int b = (shadowBuffer[lint]&0xff00);
                // Shifting by 3 gives the center weight 8; the eight neighbours add weight 1 each,
                // 16 in all, undone by >>>4.
                a <<= 3;
                b <<= 3;
                a += (shadowBuffer[lint + 1]&0xff00ff);
                b += (shadowBuffer[lint + 1]&0xff00);
                a += (shadowBuffer[lint - 1]&0xff00ff);
                b += (shadowBuffer[lint - 1]&0xff00);
                a += (shadowBuffer[lint + super.screenWidth]&0xff00ff);
                b += (shadowBuffer[lint + super.screenWidth]&0xff00);
                a += (shadowBuffer[lint - super.screenWidth]&0xff00ff);
                b += (shadowBuffer[lint - super.screenWidth]&0xff00);
                a += (shadowBuffer[lint + 1 - super.screenWidth]&0xff00ff);
                b += (shadowBuffer[lint + 1 - super.screenWidth]&0xff00);
                a += (shadowBuffer[lint - 1 - super.screenWidth]&0xff00ff);
                b += (shadowBuffer[lint - 1 - super.screenWidth]&0xff00);
                a += (shadowBuffer[lint + super.screenWidth + 1]&0xff00ff);
                b += (shadowBuffer[lint + super.screenWidth + 1]&0xff00);
                a += (shadowBuffer[lint - 1 + super.screenWidth]&0xff00ff);
                b += (shadowBuffer[lint - 1 + super.screenWidth]&0xff00);
                // Each 12-bit sum fits below the next channel and the masks keep its top 8 bits,
                // e.g. nine blue values of 100 sum to 1600 = 0x640, and 0x640 >>> 4 = 100.
                super.pixels[lint]  = a&0xff00ff0;
                super.pixels[lint] += b&0xff000;
                super.pixels[lint++] >>>= 4;
            }
            // Skips the last column of this row and the first column of the next.
            lint += 2;
        }
    }

    public void blendWithBackBuffer(int a, int b)
    {
        // Weights are 8-bit fixed point with 256 as 1.0: a scales shadowBuffer and b scales the
        // current pixels, e.g. a = b = 128 averages the two.
        for (int i = 0; i < super.pixels.length; i++)
        {
            // Source pixel, scaled by factor a
            int tmp1 = shadowBuffer[i];
            // Destination pixel, scaled by factor b
            int tmp2 = (super.pixels[i])&0xfefeff;
            tmp1 = (((tmp1&0xff00ff)*a & 0xfe00ff00
                     | (tmp1&0xff00)*a & 0xfe0000) >>> 8)
                   + (((tmp2&0xff00ff)*b & 0xfe00ff00
                     | (tmp2&0xff00)*b & 0xfe0000) >>> 8);
            // Saturate on overflow
            int tmp3 = tmp1&0x01010100;
            // Same saturation as in blendBilinearSprite: each carry bit becomes 0xff in its
            // channel.
            super.pixels[i] = tmp1 | (tmp3-(tmp3>>>8));
        }
        // After the swap the blended result is in shadowBuffer and pixels is the array that was
        // read as the source.
        int tmp[] = super.pixels;
        super.pixels = shadowBuffer;
        shadowBuffer = tmp;
    }

    public void scaleBrightness(int brightness)
    {
        // Quick'n'dirty: Scale each pixel by brightness
        for (int i = 0; i < super.pixels.length; i++)
        {
            // Brightness 256 leaves a pixel unchanged; for a channel of 200 and brightness 128,
            // 200 * 128 >>> 8 gives 100. There is no saturation step here.
            int tmp = super.pixels[i];
            tmp =
                ( ((tmp&0xff00ff)*brightness)&0xff00ff00) |
                ( ((tmp&0xff00  )*brightness)&0xff0000  );
            tmp >>>= 8;
            super.pixels[i] = tmp;
        }
    }
}

// Stand-in for the MSAFluid library's MSAFluidSolver2D, which no registry serves: a small 2D fluid
// solver written from its callers in Powerslide, after the stable-fluids method. Each update adds
// the sources, diffuses, advects and projects the velocity u, v so that it stays divergence-free,
// then adds, diffuses, advects and fades the dye r, g, b. Cells are laid out row by row, the cell
// at column x, row y being x + y * getWidth(); the outer ring of cells is the wall.

public class MSAFluidSolver2D {
    private static final int SOLVER_ITERATIONS = 20;

    public float[] u, v, uOld, vOld;
    public float[] r, g, b, rOld, gOld, bOld;

    private int width, height;
    private boolean isRGB;
    private float fadeSpeed, deltaT, visc;

    public MSAFluidSolver2D(int width, int height) {
        this.width = width;
        this.height = height;
        int cells = width * height;
        u = new float[cells];
        v = new float[cells];
        uOld = new float[cells];
        vOld = new float[cells];
        r = new float[cells];
        g = new float[cells];
        b = new float[cells];
        rOld = new float[cells];
        gOld = new float[cells];
        bOld = new float[cells];
    }

    public MSAFluidSolver2D enableRGB(boolean isRGB) {
        this.isRGB = isRGB;
        return this;
    }

    public MSAFluidSolver2D setFadeSpeed(float fadeSpeed) {
        this.fadeSpeed = fadeSpeed;
        return this;
    }

    public MSAFluidSolver2D setDeltaT(float deltaT) {
        this.deltaT = deltaT;
        return this;
    }

    public MSAFluidSolver2D setVisc(float visc) {
        this.visc = visc;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getNumCells() {
        return width * height;
    }

    // x and y are clamped into [0, 1] and mapped onto the cells inside the wall
    public int getIndexForNormalizedPosition(float x, float y) {
        x = Math.max(0f, Math.min(1f, x));
        y = Math.max(0f, Math.min(1f, y));
        int i = 1 + (int)(x * (width - 3) + 0.5f);
        int j = 1 + (int)(y * (height - 3) + 0.5f);
        return i + j * width;
    }

    public void update() {
        addSource(u, uOld);
        addSource(v, vOld);
        // uOld and vOld take the diffused velocity, u and v serve as scratch for the projection
        diffuse(1, uOld, u);
        diffuse(2, vOld, v);
        project(uOld, vOld, u, v);
        advect(1, u, uOld, uOld, vOld);
        advect(2, v, vOld, uOld, vOld);
        project(u, v, uOld, vOld);

        updateDye(r, rOld);
        if(isRGB) {
            updateDye(g, gOld);
            updateDye(b, bOld);
        }
        clear(uOld);
        clear(vOld);
        clear(rOld);
        clear(gOld);
        clear(bOld);
    }

    private void updateDye(float[] dye, float[] dyeOld) {
        addSource(dye, dyeOld);
        diffuse(0, dyeOld, dye);
        advect(0, dye, dyeOld, u, v);
        for(int i = 0; i < dye.length; i++) {
            dye[i] *= 1 - fadeSpeed;
        }
    }

    private void addSource(float[] x, float[] source) {
        for(int i = 0; i < x.length; i++) {
            x[i] += deltaT * source[i];
        }
    }

    // x takes x0 diffused; a cell is 1 / width wide and 1 / height high
    private void diffuse(int bound, float[] x, float[] x0) {
        float ax = deltaT * visc * width * width, ay = deltaT * visc * height * height;
        linearSolve(bound, x, x0, ax, ay, 1 + 2 * ax + 2 * ay);
    }

    // Gauss-Seidel relaxation of x = (x0 + ax * (left + right) + ay * (above + below)) / c
    private void linearSolve(int bound, float[] x, float[] x0, float ax, float ay, float c) {
        for(int k = 0; k < SOLVER_ITERATIONS; k++) {
            for(int j = 1; j < height - 1; j++) {
                for(int i = 1; i < width - 1; i++) {
                    int n = i + j * width;
                    x[n] = (x0[n] + ax * (x[n - 1] + x[n + 1]) + ay * (x[n - width] + x[n + width])) / c;
                }
            }
            setBoundary(bound, x);
        }
    }

    // d takes d0 carried back along the velocity du, dv
    private void advect(int bound, float[] d, float[] d0, float[] du, float[] dv) {
        float dtx = deltaT * (width - 2), dty = deltaT * (height - 2);
        for(int j = 1; j < height - 1; j++) {
            for(int i = 1; i < width - 1; i++) {
                int n = i + j * width;
                float x = Math.max(0.5f, Math.min(width - 1.5f, i - dtx * du[n]));
                float y = Math.max(0.5f, Math.min(height - 1.5f, j - dty * dv[n]));
                int i0 = (int)x, j0 = (int)y;
                float s = x - i0, t = y - j0;
                int n0 = i0 + j0 * width;
                d[n] = (1 - s) * ((1 - t) * d0[n0] + t * d0[n0 + width])
                     + s * ((1 - t) * d0[n0 + 1] + t * d0[n0 + 1 + width]);
            }
        }
        setBoundary(bound, d);
    }

    // removes the divergence of pu, pv through the pressure p; div is scratch
    private void project(float[] pu, float[] pv, float[] p, float[] div) {
        for(int j = 1; j < height - 1; j++) {
            for(int i = 1; i < width - 1; i++) {
                int n = i + j * width;
                div[n] = -0.5f * ((pu[n + 1] - pu[n - 1]) * width + (pv[n + width] - pv[n - width]) * height);
                p[n] = 0;
            }
        }
        setBoundary(0, div);
        setBoundary(0, p);
        linearSolve(0, p, div, width * width, height * height, 2f * (width * width + height * height));
        for(int j = 1; j < height - 1; j++) {
            for(int i = 1; i < width - 1; i++) {
                int n = i + j * width;
                pu[n] -= 0.5f * width * (p[n + 1] - p[n - 1]);
                pv[n] -= 0.5f * height * (p[n + width] - p[n - width]);
            }
        }
        setBoundary(1, pu);
        setBoundary(2, pv);
    }

    // bound 1 turns u back at the left and right walls, bound 2 turns v back at the top and bottom
    private void setBoundary(int bound, float[] x) {
        int last = (height - 1) * width;
        for(int i = 1; i < width - 1; i++) {
            x[i] = bound == 2 ? -x[i + width] : x[i + width];
            x[last + i] = bound == 2 ? -x[last + i - width] : x[last + i - width];
        }
        for(int j = 1; j < height - 1; j++) {
            int n = j * width;
            x[n] = bound == 1 ? -x[n + 1] : x[n + 1];
            x[n + width - 1] = bound == 1 ? -x[n + width - 2] : x[n + width - 2];
        }
        x[0] = 0.5f * (x[1] + x[width]);
        x[width - 1] = 0.5f * (x[width - 2] + x[2 * width - 1]);
        x[last] = 0.5f * (x[last + 1] + x[last - width]);
        x[last + width - 1] = 0.5f * (x[last + width - 2] + x[last - 1]);
    }

    private void clear(float[] x) {
        java.util.Arrays.fill(x, 0f);
    }
}

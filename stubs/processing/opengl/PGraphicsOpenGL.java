// Stand-in for Processing 1.x's OpenGL renderer (the separate opengl library on JOGL 1.1.1 natives),
// which no registry serves: size(w, h, OPENGL) loads this class, and it draws with Processing's own
// software 3D renderer, P3D.
package processing.opengl;

import processing.core.PGraphics3D;

public class PGraphicsOpenGL extends PGraphics3D {

    // OpenGL smooths by multisampling in hardware; P3D's smoothing works in software and slows
    // every later frame to a few per second, so the stand-in draws without it.
    public void smooth() {
    }
}

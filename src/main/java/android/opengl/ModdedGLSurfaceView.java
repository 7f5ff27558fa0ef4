package android.opengl;

import android.content.Context;
import android.graphics.Rect;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GLSurfaceView the activity draws the engine into. Its renderer learns the surface size at
 * creation and tells whether a frame was drawn.
 */
public class ModdedGLSurfaceView extends GLSurfaceView {

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, EGLConfig config, int width, int height);

        void onSurfaceChanged(GL10 gl, int width, int height);

        boolean onDrawFrame(GL10 gl);
    }

    public ModdedGLSurfaceView(Context context) {
        super(context);
    }

    public void setRenderer(final Renderer renderer) {
        super.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                Rect frame = getHolder().getSurfaceFrame();
                renderer.onSurfaceCreated(gl, config, frame.width(), frame.height());
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                renderer.onSurfaceChanged(gl, width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                renderer.onDrawFrame(gl);
            }
        });
    }

    /**
     * While the screen reader runs, the view draws so that its focus cursor shows over the
     * engine's frames.
     */
    public void allowTalkbackCursorDrawing(boolean allow) {
        setWillNotDraw(!allow);
    }
}

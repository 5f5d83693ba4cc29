/*
 * Rotates a pair of views 180 degrees about their centre, around the X or Y axis. At the halfway
 * point it hides the front view and shows the back one. swapViews reverses the direction and
 * exchanges the roles so the same instance can flip back. The Camera is created in initialize,
 * which the animation framework calls before applyTransformation.
 */
package alnenix.com.Main.Util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    private boolean rotatingForward = true;
    private boolean rotateAroundX = false;
    private View frontView;
    private View backView;
    private Camera camera;
    private float pivotX;
    private float pivotY;

    public FlipAnimation(View front, View back, boolean rotateAroundX) {
        this.frontView = front;
        this.backView = back;
        this.rotateAroundX = rotateAroundX;

        setDuration(500);
        setFillAfter(false);
        setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Flip the views
     */
    public void swapViews() {

        rotatingForward = !rotatingForward;

        View temp = backView;
        backView = frontView;
        frontView  = temp;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // Equals interpolatedTime times 180, since the PI factors cancel.
        float degress =
                (float) (interpolatedTime * Math.PI * 180 / Math.PI);

        // From halfway on, the angle is shifted by -180 so the newly shown back view turns from
        // edge-on to flat. For example, t=0.75 gives 135-180 = -45 degrees.
        if (interpolatedTime >= 0.5f) {
            degress -= 180.f;
            frontView.setVisibility(View.GONE);
            backView.setVisibility(View.VISIBLE);
        }
        if (rotatingForward) {
            degress = -degress;
        }

        Matrix matrix = transformation.getMatrix();
        camera.save();
        if (rotateAroundX) {
            camera.rotateX(degress);
        }
        else {
            camera.rotateY(degress);
        }
        camera.getMatrix(matrix);
        camera.restore();
        // Translating by minus the pivot before and plus the pivot after makes the rotation turn
        // around the view's centre rather than its top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth,
                           int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Uses integer division, so a width of 101 gives a pivot of 50.
        pivotX = width / 2;
        pivotY = height / 2;
        camera = new Camera();
    }
}

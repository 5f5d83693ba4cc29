/*
 * Stand-in for the colour picker library's ColorPickerView (top.defaults.colorpicker, not
 * served): a hue/saturation wheel. A touch on it picks the colour under the finger (hue by angle,
 * saturation by distance from the centre) and tells the subscribed observers (fromUser true);
 * setInitialColor moves the selection to a colour and tells them too (fromUser false). With
 * brightness disabled the picked colours are at full brightness, otherwise at the brightness of
 * the last colour set.
 */
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerView extends LinearLayout {

    private final List<ColorObserver> observers = new ArrayList<>();
    private final float[] hsv = {0f, 0f, 1f};
    private boolean brightnessEnabled = true;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        addView(new Wheel(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    public void setInitialColor(int color) {
        Color.colorToHSV(color, hsv);
        getChildAt(0).invalidate();
        emit(false);
    }

    public void setEnabledBrightness(boolean enabled) {
        brightnessEnabled = enabled;
    }

    private void emit(boolean fromUser) {
        int color = Color.HSVToColor(new float[] {hsv[0], hsv[1], brightnessEnabled || !fromUser ? hsv[2] : 1f});
        for (ColorObserver observer : new ArrayList<>(observers)) {
            observer.onColor(color, fromUser, true);
        }
    }

    /** The wheel: hue around, saturation outwards, a ring at the selected colour. */
    private class Wheel extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Wheel(Context context) {
            super(context);
        }

        private float radius() {
            return Math.min(getWidth(), getHeight()) / 2f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
            if (r <= 0) {
                return;
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new SweepGradient(cx, cy, new int[] {Color.RED, Color.YELLOW, Color.GREEN,
                    Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED}, null));
            canvas.drawCircle(cx, cy, r, paint);
            paint.setShader(new RadialGradient(cx, cy, r, Color.WHITE, Color.TRANSPARENT, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, r, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.BLACK);
            double angle = Math.toRadians(hsv[0]);
            canvas.drawCircle(cx + (float) Math.cos(angle) * hsv[1] * r, cy + (float) Math.sin(angle) * hsv[1] * r, r / 12, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f, r = radius();
            if (r <= 0) {
                return false;
            }
            hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
            hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / r);
            invalidate();
            emit(true);
            return true;
        }
    }
}

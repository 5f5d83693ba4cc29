package alnenix.com.Main.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import alnenix.com.Main.Util.ViewUtil;

/**
 * The main screen's moving background: the picture of a weather (the drawable named after it),
 * scaled to the view's height and drawn side by side, shifted one pixel left each frame so it
 * scrolls without end. scrollOffset is the shift, shared so that a new view goes on where the
 * last one stopped; stopScroll holds the picture still.
 */
public class ScrollingImageView extends View {

    public static int scrollOffset = 0;

    private Bitmap bitmap;
    private boolean scrolling;

    public ScrollingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startScroll(Activity activity, String weather) {
        int id = ViewUtil.getResourceId(activity, weather, "");
        bitmap = id == 0 ? null : BitmapFactory.decodeResource(getResources(), id);
        scrolling = bitmap != null;
        invalidate();
    }

    public void stopScroll() {
        scrolling = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getHeight() == 0) {
            return;
        }
        int width = Math.max(1, bitmap.getWidth() * getHeight() / bitmap.getHeight());
        for (int left = -(scrollOffset % width); left < getWidth(); left += width) {
            canvas.drawBitmap(bitmap, null, new Rect(left, 0, left + width, getHeight()), null);
        }
        if (scrolling) {
            scrollOffset++;
            postInvalidateOnAnimation();
        }
    }

    /** The pictures loadImage has shown, which the login screen recycles when it goes. */
    public final java.util.List<Bitmap> bitmaps = new java.util.ArrayList<Bitmap>();

    /** Scrolls the drawable named name, as startScroll; "" or an unknown name shows nothing. */
    public void loadImage(Context context, String name) {
        startScroll((Activity) context, name);
        if (bitmap != null) {
            bitmaps.add(bitmap);
        }
    }

    /** Takes the pictures away and frees them. */
    public void clearImages() {
        bitmap = null;
        for (Bitmap shown : bitmaps) {
            shown.recycle();
        }
        bitmaps.clear();
        stopScroll();
    }

    public void stop() {
        stopScroll();
    }
}

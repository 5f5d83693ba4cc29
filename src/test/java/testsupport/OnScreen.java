package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import java.time.Duration;

/**
 * What a user sees of a view on the phone's screen (the tests' 360x640 dp). tap scrolls the view
 * into sight as a user's swipe would (each scrolling view it lies in brings it in), fails unless
 * it is then shown (shown), and clicks it; settle lets what the tap set moving come to rest.
 */
public final class OnScreen {

    private OnScreen() {
    }

    /**
     * Draws the window view lies in, frame by frame for half a second, as the screen does while
     * the user waits: a page slide (ViewPager) or a panel's unfolding a tap started runs to its end.
     */
    public static void settle(View view) {
        View window = view.getRootView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(new Canvas(frame));
        }
    }

    /** Scrolls view into sight, checks it is shown and clicks it. */
    public static void tap(View view) {
        reach(view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls view into sight and checks it is shown, for a tap, drag or typing not done by click. */
    public static void reach(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        shown(view);
    }

    /**
     * Fails unless view is shown, with a width and height, whole: nothing it lies in cuts it off,
     * and its window lies inside the screen.
     */
    public static void shown(View view) {
        String name = name(view);
        assertTrue(name + " is shown", view.isShown());
        assertTrue(name + " is " + view.getWidth() + "x" + view.getHeight(), view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        Rect whole = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
        Rect visible = new Rect();
        boolean seen = view.getGlobalVisibleRect(visible);
        assertTrue(name + " at " + whole + " is cut off: " + (seen ? visible : "not seen"), seen && visible.equals(whole));
        View window = view.getRootView();
        window.getLocationOnScreen(at);
        DisplayMetrics screen = view.getResources().getDisplayMetrics();
        assertTrue(name + "'s window lies outside the screen", new Rect(0, 0, screen.widthPixels, screen.heightPixels)
                .contains(new Rect(at[0], at[1], at[0] + window.getWidth(), at[1] + window.getHeight())));
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return view.toString();
        }
    }
}

package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

/** Finds what a ViewPager shows. */
public final class Pagers {

    private Pagers() {
    }

    /** The view with id childId on page index of the pager with id pagerId under root (shown first). */
    public static <T extends View> T onPage(View root, int pagerId, int childId, int index) {
        ViewPager pager = (ViewPager) root.findViewById(pagerId);
        pager.setCurrentItem(index, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getScrollX()) {
                return (T) child.findViewById(childId);
            }
        }
        throw new AssertionError("no page " + index);
    }

    /** The view list shows for position, scrolled to first as a user's swipe does. */
    public static View child(AbsListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** The adapter's view of position in list (as the list binds it). */
    public static View item(AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}

/*
 * Draws one dot per page of a pager's adapter, the current page's white and filled and the others
 * grey outlines. setViewPager moves the page listener to the new pager, so only that pager's page
 * changes redraw the dots. refresh re-measures and redraws after the page count changes.
 */
package alnenix.com.Main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots under a pager, one per page, the current page's filled. setViewPager follows a
 * pager's page changes; refresh re-reads its page count (after its adapter changed).
 */
public class CirclePageIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager pager;

    /**
     * A page change only redraws; the count is read again in onMeasure and onDraw.
     */
    private final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            invalidate();
        }
    };

    public CirclePageIndicator(Context context) {
        super(context);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(MyViewPager viewPager) {
        if (pager != null) {
            // Detaching from the previous pager stops its page changes from redrawing this view.
            pager.removeOnPageChangeListener(pageListener);
        }
        pager = viewPager;
        pager.addOnPageChangeListener(pageListener);
        refresh();
    }

    public void refresh() {
        requestLayout();
        invalidate();
    }

    /** The number of dots: the pager's page count. */
    private int getPageCount() {
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    private float radius() {
        return 4 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dot = Math.round(radius() * 2);
        // Each dot gets a cell twice its diameter wide, and at least one cell is reserved when
        // there are no pages: at density 2 (r 8, dot 16), 3 pages ask for 96 by 32 px.
        setMeasuredDimension(resolveSize(Math.max(1, getPageCount()) * dot * 2, widthMeasureSpec),
                resolveSize(dot * 2, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        float r = radius();
        // Centres the cells: width 96, 3 pages, r 8 gives left 0 and dot centres 16, 48 and 80.
        float left = (getWidth() - count * r * 4) / 2;
        for (int i = 0; i < count; i++) {
            boolean current = i == pager.getCurrentItem();
            paint.setColor(current ? Color.WHITE : Color.GRAY);
            paint.setStyle(current ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(left + r * 2 + i * r * 4, getHeight() / 2f, r, paint);
        }
    }
}

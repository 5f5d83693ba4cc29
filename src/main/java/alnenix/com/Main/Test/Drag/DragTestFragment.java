package alnenix.com.Main.Test.Drag;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The hidden drag test (the launcher shows it when Global_Value.DragTest is set; the login form
 * opens it on a long press of its name label after ten taps): a column of numbered tiles. A long
 * press picks a tile up (the framework's drag and drop) and dropping it on another tile puts it in
 * that tile's place, so dragging can be tried on the phone.
 */
public class DragTestFragment extends Fragment {

    static final int TILES = 6;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LinearLayout column = new LinearLayout(getActivity());
        column.setOrientation(LinearLayout.VERTICAL);
        View.OnLongClickListener pickUp = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View tile) {
                return tile.startDrag(null, new View.DragShadowBuilder(tile), tile, 0);
            }
        };
        View.OnDragListener drop = new View.OnDragListener() {
            @Override
            public boolean onDrag(View target, DragEvent event) {
                if (event.getAction() == DragEvent.ACTION_DROP && event.getLocalState() != target) {
                    View tile = (View) event.getLocalState();
                    int place = column.indexOfChild(target);
                    column.removeView(tile);
                    column.addView(tile, place);
                }
                return true;
            }
        };
        for (int i = 0; i < TILES; i++) {
            TextView tile = new TextView(getActivity());
            tile.setText(String.valueOf(i + 1));
            tile.setTextSize(24);
            tile.setTextColor(Color.WHITE);
            tile.setGravity(Gravity.CENTER);
            tile.setBackgroundColor(Color.HSVToColor(new float[]{i * 360f / TILES, 0.6f, 0.7f}));
            tile.setOnLongClickListener(pickUp);
            tile.setOnDragListener(drop);
            column.addView(tile, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        }
        return column;
    }
}

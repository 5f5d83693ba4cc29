package app.macro;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import app.gateway.DeviceCommands;
import core.app.main.fragment.ResourceIds;

import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.ScheduleInfo;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The macros page (page 2 of MainFragment's pager): the gateway's macros from
 * Global_Value.macroInfos, each with its icon, title and on/off switch, and a last tile that adds
 * one. A tile opens MacroDetailFragment with "position", its index (unless macros are protected,
 * checkBoxInfo.pro_macro), or -1 for a new macro. It
 * listens on ResourceIds.actionName: update 100 redraws the list (after a save, a delete or a
 * reload), 78 lays it out for the orientation.
 */
public class MacroFragment extends Fragment {

    public static String ACTION_MACRO = ResourceIds.actionName;

    private GridView grid;
    private MacroListAdapter adapter;

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getIntExtra("update", 0)) {
                case 78:
                    applyOrientation();
                    break;
                case 100:
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /** Two columns in landscape, one otherwise. */
    private void applyOrientation() {
        grid.setNumColumns(Global_Value.landScapeMode ? 2 : 1);
    }

    /** Opens the macro editor on the macro at position (-1: a new one), once at a time. */
    private void showMacro(int position) {
        if (getFragmentManager().findFragmentByTag(MacroDetailFragment.TAG) != null) {
            return;
        }
        MacroDetailFragment detail = new MacroDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        detail.setArguments(bundle);
        detail.show(getFragmentManager(), MacroDetailFragment.TAG);
    }

    /**
     * The schedule that runs the macro, if it has one: the trigger window ("!@_mix_") of a macro
     * with triggers, the timed run ("!@_date_") of one without. The editor stores such a macro
     * disabled and the schedule in force enabled, so that schedule is the macro's switch.
     */
    private ScheduleInfo runningSchedule(MacroInfo macro) {
        String title = (macro.triggers.size() > 0 ? "!@_mix_" : "!@_date_") + macro.title;
        for (ScheduleInfo schedule : Global_Value.scheduleInfos) {
            if (schedule.title.equals(title)) {
                return schedule;
            }
        }
        return null;
    }

    private boolean isOn(MacroInfo macro) {
        ScheduleInfo schedule = runningSchedule(macro);
        return (schedule != null ? schedule.enabled : macro.enabled) == 1;
    }

    /** Switches the macro (or the schedule that runs it) on or off on the gateway. */
    private void toggle(MacroInfo macro) {
        if (Global_Value.gEnableLock == 1) {
            DialogHelper.showLockedDialog(getActivity());
            return;
        }
        ScheduleInfo schedule = runningSchedule(macro);
        int enabled = isOn(macro) ? 0 : 1;
        try {
            JSONObject item = new JSONObject();
            item.put("title", schedule != null ? schedule.title : macro.title);
            item.put("enabled", enabled);
            JSONObject items = new JSONObject();
            items.put(schedule != null ? "schedules" : "macros", new JSONArray().put(item));
            DeviceCommands.setItems(getActivity(), items);
        } catch (JSONException e) {
            DeviceCommands.showFailed(getActivity());
            return;
        }
        if (schedule != null) {
            schedule.enabled = enabled;
        } else {
            macro.enabled = enabled;
        }
        adapter.notifyDataSetChanged();
    }

    /** One tile per macro, then the add tile. */
    private class MacroListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return Global_Value.macroInfos.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            if (position == Global_Value.macroInfos.size()) {
                View add = inflater.inflate(R.layout.item_sensor_add, parent, false);
                ViewUtil.setHeight(add, ViewUtil.itemHeight);
                add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMacro(-1);
                    }
                });
                return add;
            }
            final MacroInfo macro = Global_Value.macroInfos.get(position);
            View view = inflater.inflate(R.layout.item_macro, parent, false);
            ImageView icon = (ImageView) view.findViewById(com.zenvivio.libm2m.R.id.icon);
            TextView title = (TextView) view.findViewById(com.zenvivio.libm2m.R.id.title);
            ImageView onOff = (ImageView) view.findViewById(R.id.switch1);
            ViewUtil.setHeight(view.findViewById(R.id.background), ViewUtil.itemHeight);
            icon.setImageResource(ViewUtil.getDrawableId(getActivity(), macro.iconName, "scene"));
            title.setText(macro.title);
            onOff.setImageResource(isOn(macro) ? R.drawable.g_enable01 : R.drawable.g_disable01);
            onOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(macro);
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With pro_macro at 1 (Settings), macros cannot be edited from here.
                    if (Global_Value.checkBoxInfo.pro_macro != 1) {
                        showMacro(position);
                    }
                }
            });
            return view;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_macro, container, false);
        grid = (GridView) layout.findViewById(R.id.grid);
        ViewUtil.styleText(getActivity(), (TextView) layout.findViewById(com.zenvivio.libm2m.R.id.title));
        adapter = new MacroListAdapter();
        grid.setAdapter(adapter);
        applyOrientation();
        return layout;
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, new IntentFilter(ACTION_MACRO));
        // Changes made while the page was paused are shown now.
        adapter.notifyDataSetChanged();
    }
}

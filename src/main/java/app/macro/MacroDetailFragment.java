package app.macro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.BuildinSiren;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.ScheduleInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.SensorComps;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Suppressed because String.format in the static block is called without an explicit Locale.
 */
@SuppressLint("DefaultLocale")
public class MacroDetailFragment extends BaseFragment {

    public static String TAG = "MacroDetailFragment";

    private static Map<String, Integer> optionNames = new LinkedHashMap<String, Integer>();
    private TextView durationView;


    public ScheduleInfo ifSchedule, thenSchedule, originalMixSchedule, originalDateSchedule;
    public LinearLayout dateLayout, containerLayout;
    private ImageView notifySwitch, invisibleSwitch, durationSwitch;

    private LinearLayout addLayout, securityHidden, durationValueRow, alarmRow, detailLayout, sceneContainer,
            buttonLayout,barLayout, barLandLayout, bottomDeleteLandLayout, bottomPreviousLandLayout, headerLayout, optionLayout;
    private GridView ifGrid, sceneGrid, extraGrid;
    private MacroAdapter adapter;
    private TriggerAdapter ifAdapter;
    private SensorAdapter extraAdapter;
    private SensorAdapter2 sensorAdapter;
    private TextView alphaLabel, previousText,durationText;
    private EditText titleEdit;
    private ImageView iconView, prevIcon, deleteImage, deleteLandImage;
    private MacroInfo macro, editedMacro;

    private a.b.g.i.q refresher;
    private a.b.g.i.v addPanel, macroPager;
    private a.b.g.i.q addThenAdapter;
    private List<Sensor> availableSensors = new ArrayList<>();
    private List<Sensor> availableSensors2 = new ArrayList<>();
    public ProgressDialog loadingDialog;

    private BuildinSiren siren;
    private AlertDialog iconDialog;
    private Boolean readOnly = false, ifVisible = false, changed = false, editMode = false;
    private int columnCount = 1, currentPage = 0, pendingMode;

    private List<SensorComps> filteredComps = new ArrayList<>();

    static {
        for (int i = 15; i <= 30; i++) {
            // Integer arithmetic truncates the Fahrenheit value rather than rounding it. For
            // example, 21 gives 21*9/5 = 37, plus 32 = 69, so the key is "21℃/69°F" even though
            // the exact value is 69.8. The LinkedHashMap keeps the 16 entries in order from 15 to
            // 30, and each key maps back to its Celsius integer.
            int f = (i * 9 / 5) + 32;
            optionNames.put(String.format("%d℃/%d°F", i, f), i);
        }
    }

    public Map<String, Boolean> sensorEnabledMap = new HashMap<>();
    public ArrayList<Sensor> enabledSensors = new ArrayList<Sensor>();
    public ArrayList<Sensor> allSensors = new ArrayList<Sensor>();

    // Reacts to update broadcasts, dispatched on the "update" extra
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // A broadcast with no extras yields 0 and falls through to default. So every nonzero
            // case below can dereference extras without a null check.
            int update = extras != null ? extras.getInt("update") : 0;
            switch (update) {
                case 59:
                    // getView() is null before the view is created and after it is destroyed, so
                    // the keyboard is hidden only while the view exists.
                    if (getView() != null)
                        ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());
                    break;
                case 78:
                    updateLayoutMode();
                    break;
                case 100:
                    parseDuration(extras.getString("duration"));
                    break;
                case 101:
                    ifAdapter.notifyDataSetChanged();
                    break;
                // Only the scene grid is rebuilt from macro before the sensor list is rebuilt.
                // Case 103 rebuilds both grids instead.
                case 102:
                    adapter = new MacroAdapter(context, macro);
                    sceneGrid.setAdapter(adapter);
                    buildSensorList();
                    break;
                case 103:
                    ifAdapter = new TriggerAdapter(context, macro);
                    ifGrid.setAdapter(ifAdapter);
                    adapter = new MacroAdapter(context, macro);
                    sceneGrid.setAdapter(adapter);
                    parseDuration(extras.getString("duration"));
                    break;
                // Bundle.getInt returns 0 when "AndDuration" is absent, so a missing value clears
                // trigger_timeout. Any exception is only printed, and the broadcast is otherwise
                // ignored.
                case 104:
                    try {
                        macro.trigger_timeout = extras.getInt("AndDuration");
                        ifAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 初始化PAN26情景联动的可用通道，只针对PAN26通道0
     */
    private void initSensorStates(List<Sensor> availableSensors) {
        // Only channel 0 of Pan26 devices gets an entry. The key is home_id.uid.chid; for example,
        // home 3, device 12 gives "3.12.0". Entries are added here and never removed, so sensors
        // from an earlier list stay in the map.
        for (final Sensor sensor : availableSensors) {
            if (sensor.getDevice().isPan26) {
                if (sensor.getChannel().chid == 0) {
                    String uid = String.valueOf(sensor.getDevice().uid);
                    String chid = String.valueOf(sensor.getChannel().chid);
                    String sensorKey = sensor.getInterface().home_id + "." + uid + "." + chid;
                    sensorEnabledMap.put(sensorKey, true);
                    sensorEnabledMap.put(sensorKey, sensorEnabledMap.get(sensorKey) == null ? true : sensorEnabledMap.get(sensorKey));
                }
            }
        }
    }

    /**
     * Text colour is changed only for Bluguard; other builds change only the background.
     */
    private void setViewsNormal(TextView[] views) {
        for (TextView v : views) {
            v.setBackgroundResource(R.drawable.bg_edittext_gray);
            if (Global_Value.forBluguard)
                v.setTextColor(getResources().getColor(R.color.text_grey));
        }
    }

    private void setViewsHighlighted(TextView[] views) {
        for (TextView v : views) {
            v.setBackgroundResource(Global_Value.forBluguard ? R.drawable.bg_item_blue : R.drawable.bg_yellow);
            if (Global_Value.forBluguard)
                v.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    private void updateTriggerRow() {
        // The row is shown whenever there is no thenSchedule or the macro already has triggers.
        // Only a schedule-only macro hides it.
        if (thenSchedule == null || macro.triggers.size() != 0) {
            if (buttonLayout != null)
                buttonLayout.setVisibility(View.VISIBLE);
            return;
        }
        // The macro itself is reset only when buttonLayout exists. Duration goes to 0, and a
        // single notification entry is replaced by an empty string, so the list keeps exactly one
        // element.
        if (buttonLayout != null) {
            buttonLayout.setVisibility(View.INVISIBLE);
            macro.duration = 0;
            if (macro.enabled_notifications != null && macro.enabled_notifications.size() == 1) {
                macro.enabled_notifications.clear();
                macro.enabled_notifications.add("");
            }
            if (notifySwitch != null) {
                notifySwitch.setImageResource(R.drawable.g_disable01);
            }
        }
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    private View createSecurityAlarmItem() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_home_security_alarm, null);
        final TextView title = (TextView) view.findViewById(R.id.alarm_title);
        durationText = (TextView) view.findViewById(R.id.alarm_status);
        final ImageView lock = (ImageView) view.findViewById(R.id.lock_img);
        final LinearLayout layout = (LinearLayout) view.findViewById(R.id.item_background);
        int padding = (int) (ViewUtil.scaledSize(getActivity(), 10) * ViewUtil.screenScale(getActivity()));
        view.setPadding(padding, 0, padding, 0);
        ViewUtil.styleText(getActivity(), title);
        ViewUtil.styleText(getActivity(), durationText);
        ViewUtil.setItemBackground(layout, ViewUtil.itemBackground);
        lock.setImageResource(macro.enabled == 1 ? R.drawable.w_lock : R.drawable.w_lockun);
        // A missing trigger or siren component shows as 0. For example, trigger 5, tone 2 and
        // duration 30 read as "<trigger>5S/<tone>2/<duration>30S".
        int trigger_duration = macro.triggers.size() > 0 ? macro.triggers.get(0).duration : 0;
        int siren_tone = macro.sceneInfo.sensorComps.size() > 0 ? macro.sceneInfo.sensorComps.get(0).getValue() : 0;
        int scene_duration = macro.duration;
        durationText.setText(this.getString(R.string.string_UI_home_security_trigger_duration) + trigger_duration +
                "S/" + this.getString(R.string.string_UI_home_security_siren_tone) + siren_tone +
                "/" + this.getString(R.string.string_UI_home_security_duration) + scene_duration + "S");
        durationText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogHelper.showAlarmSettingDialog(getActivity(), durationText, macro, false);
            }
        });
        lock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any value other than 1 becomes 1, so enabled ends up as either 0 or 1 after a
                // tap.
                macro.enabled = macro.enabled == 1 ? 0 : 1;
                lock.setImageResource(macro.enabled == 1 ? R.drawable.w_lock : R.drawable.w_lockun);
            }
        });
        return view;
    }

    /**
     * This has no effect outside Bluguard builds.
     */
    private void applyBluguardStyle() {
        if (!Global_Value.forBluguard) return;
        iconView.setBackgroundResource(R.drawable.bg_item_blue);
        titleEdit.setBackgroundResource(R.drawable.bg_item_blue);
        titleEdit.setTextColor(getResources().getColor(R.color.colorWhite));
    }

    /**
     * columnCount becomes 2 only in landscape. Nothing here sets it back to 1.
     */
    private void applyLandscapeLayout() {
        if (Global_Value.landScapeMode) {
            columnCount = 2;
            barLayout.setVisibility(View.GONE);
            barLandLayout.setVisibility(View.VISIBLE);
        }
    }

    private void applyThemeToViews() {
        ViewUtil.styleText(getActivity(), previousText);
        ViewUtil.styleText(getActivity(), alphaLabel);
        ViewUtil.setItemBackground(securityHidden, ViewUtil.itemBackground);
        ViewUtil.stylePanel(getActivity(), securityHidden);
        ViewUtil.stylePanel(getActivity(), detailLayout);
        ViewUtil.styleRow(getActivity(), optionLayout);
        ViewUtil.styleRow(getActivity(), durationValueRow);
        ViewUtil.styleText(getActivity(), titleEdit);
        ViewUtil.sizeView(getActivity(), prevIcon);
        ViewUtil.sizeView(getActivity(), deleteLandImage);
    }

    @SuppressLint("InflateParams")
    private View createDateDetailView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_date_detail, null);
        LinearLayout detail1 = (LinearLayout) view.findViewById(R.id.detail_1);
        LinearLayout detail2 = (LinearLayout) view.findViewById(R.id.detail_2);
        LinearLayout detail3 = (LinearLayout) view.findViewById(R.id.detail_3);
        LinearLayout detail4 = (LinearLayout) view.findViewById(R.id.detail_4);

        LinearLayout layoutSunday = (LinearLayout) view.findViewById(R.id.layout_sunday);
        LinearLayout layoutMonday = (LinearLayout) view.findViewById(R.id.layout_monday);
        LinearLayout layoutTuesday = (LinearLayout) view.findViewById(R.id.layout_tuesday);
        LinearLayout layoutWednsday = (LinearLayout) view.findViewById(R.id.layout_wednsday);
        LinearLayout layoutThursday = (LinearLayout) view.findViewById(R.id.layout_thursday);
        LinearLayout layoutFriday = (LinearLayout) view.findViewById(R.id.layout_friday);
        LinearLayout layoutSaturday = (LinearLayout) view.findViewById(R.id.layout_saturday);
        LinearLayout layoutDaily = (LinearLayout) view.findViewById(R.id.layout_daily);
        LinearLayout layoutStart = (LinearLayout) view.findViewById(R.id.layout_start);
        LinearLayout layoutEnd = (LinearLayout) view.findViewById(R.id.layout_end);

        final TextView textSunday = (TextView) view.findViewById(R.id.text_sunday);
        final TextView textMonday = (TextView) view.findViewById(R.id.text_monday);
        final TextView textTuesday = (TextView) view.findViewById(R.id.text_tuesday);
        final TextView textWednsday = (TextView) view.findViewById(R.id.text_wednsday);
        final TextView textThursday = (TextView) view.findViewById(R.id.text_thursday);
        final TextView textFriday = (TextView) view.findViewById(R.id.text_friday);
        final TextView textSaturday = (TextView) view.findViewById(R.id.text_saturday);
        final TextView textDaily = (TextView) view.findViewById(R.id.text_daily);
        TextView textStart = (TextView) view.findViewById(R.id.text_start);
        final TextView textStartTime = (TextView) view.findViewById(R.id.text_start_time);
        TextView textEnd = (TextView) view.findViewById(R.id.text_end);
        final TextView textEndTime = (TextView) view.findViewById(R.id.text_end_time);
        ImageView img_end_delete = (ImageView) view.findViewById(R.id.img_end_delete);

        final TextView viewArray[] = {textSunday, textMonday, textTuesday, textWednsday, textThursday, textFriday, textSaturday, textDaily};
        final Boolean weekDays[] = {false, false, false, false, false, false, false, false};
        // ifSchedule takes precedence over thenSchedule when filling the initial state. If both
        // are null, every day stays unselected and the time fields keep their layout text.
        if (null != ifSchedule) {
            ifSchedule.WeekDaysToBoolean(weekDays);
            textStartTime.setText(ifSchedule.getStartDate());
            textEndTime.setText(ifSchedule.getEndDate());
        } else if (null != thenSchedule) {
            thenSchedule.WeekDaysToBoolean(weekDays);
            textStartTime.setText(thenSchedule.getStartDate());
            textEndTime.setText(thenSchedule.getEndDate());
        }
        for (int i = 0; i < weekDays.length; i++) {
            if (weekDays[i]) {
                viewArray[i].setBackgroundResource(Global_Value.forBluguard ? R.drawable.bg_item_blue : R.drawable.bg_yellow);
                if (Global_Value.forBluguard)
                    viewArray[i].setTextColor(this.getResources().getColor(R.color.colorWhite));
            }
        }

        // Iterating a fresh array gives each listener its own final copy of index. Index 0-6 is
        // Sunday to Saturday and 7 is Daily, matching the order of viewArray and weekDays.
        for (final int index : new int[]{0, 1, 2, 3, 4, 5, 6, 7}) {
            viewArray[index].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping Daily sets or clears all eight flags together, based on its own
                    // current state.
                    if (viewArray[index] == textDaily) {
                        if (weekDays[7]) {
                            for (int i = 0; i < weekDays.length; i++)
                                weekDays[i] = false;
                            setViewsNormal(viewArray);
                        } else {
                            for (int i = 0; i < weekDays.length; i++)
                                weekDays[i] = true;
                            setViewsHighlighted(viewArray);
                        }
                    } else {
                        if (weekDays[index]) {
                            weekDays[index] = false;
                            if (Global_Value.forBluguard)
                                viewArray[index].setTextColor(getResources().getColor(R.color.text_grey));
                            viewArray[index].setBackgroundResource(R.drawable.bg_edittext_gray);
                        } else {
                            weekDays[index] = true;
                            if (Global_Value.forBluguard)
                                viewArray[index].setTextColor(getResources().getColor(R.color.colorWhite));
                            viewArray[index].setBackgroundResource(Global_Value.forBluguard ? R.drawable.bg_item_blue : R.drawable.bg_yellow);
                        }
                        // After a single day changes, Daily is recomputed: it is set only when all
                        // seven days are set, and cleared otherwise.
                        if (weekDays[0] && weekDays[1] && weekDays[2] && weekDays[3] &&
                                weekDays[4] && weekDays[5] && weekDays[6]) {
                            weekDays[7] = true;
                            if (Global_Value.forBluguard)
                                viewArray[7].setTextColor(getResources().getColor(R.color.colorWhite));
                            viewArray[7].setBackgroundResource(!Global_Value.forBluguard ? R.drawable.bg_yellow : R.drawable.bg_item_blue);
                        } else {
                            weekDays[7] = false;
                            if (Global_Value.forBluguard)
                                viewArray[7].setTextColor(getResources().getColor(R.color.text_grey));
                            viewArray[7].setBackgroundResource(R.drawable.bg_edittext_gray);
                        }
                    }
                    // Both schedules are written on every tap. Both ifSchedule and thenSchedule
                    // must therefore be non-null before any day is tapped, even though only one of
                    // them is needed to fill the initial state.
                    ifSchedule.calculateWeekDays(weekDays);
                    thenSchedule.calculateWeekDays(weekDays);
                }
            });
        }

        img_end_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An end of -1/-1 means no end time. Both schedules are cleared so they stay in
                // step.
                textEndTime.setText("--:--");
                thenSchedule.end_hour = -1;
                thenSchedule.end_minute = -1;
                ifSchedule.end_hour = -1;
                ifSchedule.end_minute = -1;
            }
        });

        textStartTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogHelper.showTimeDialog(getActivity(), ifSchedule, thenSchedule, textStartTime, "start");
            }
        });

        textEndTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogHelper.showTimeDialog(getActivity(), ifSchedule, thenSchedule, textEndTime, "end");
            }
        });

        textStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        ViewUtil.styleText(getActivity(), textSunday);
        ViewUtil.styleText(getActivity(), textMonday);
        ViewUtil.styleText(getActivity(), textTuesday);
        ViewUtil.styleText(getActivity(), textWednsday);
        ViewUtil.styleText(getActivity(), textThursday);
        ViewUtil.styleText(getActivity(), textFriday);
        ViewUtil.styleText(getActivity(), textSaturday);
        ViewUtil.styleText(getActivity(), textDaily);
        ViewUtil.styleText(getActivity(), textStart);
        ViewUtil.styleText(getActivity(), textStartTime);
        ViewUtil.styleText(getActivity(), textEnd);
        ViewUtil.styleText(getActivity(), textEndTime);

        ViewUtil.sizeText(getActivity(), textSunday);
        ViewUtil.sizeText(getActivity(), textMonday);
        ViewUtil.sizeText(getActivity(), textTuesday);
        ViewUtil.sizeText(getActivity(), textWednsday);
        ViewUtil.sizeText(getActivity(), textThursday);
        ViewUtil.sizeText(getActivity(), textFriday);
        ViewUtil.sizeText(getActivity(), textSaturday);
        ViewUtil.sizeText(getActivity(), textDaily);
        ViewUtil.sizeText(getActivity(), textStart);
        ViewUtil.sizeText(getActivity(), textStartTime);
        ViewUtil.sizeText(getActivity(), textEnd);
        ViewUtil.sizeText(getActivity(), textEndTime);

        ViewUtil.sizeView(getActivity(), detail1);
        ViewUtil.sizeView(getActivity(), detail2);
        ViewUtil.sizeView(getActivity(), detail3);
        ViewUtil.sizeView(getActivity(), detail4);
        ViewUtil.sizeView(getActivity(), layoutSunday);
        ViewUtil.sizeView(getActivity(), layoutMonday);
        ViewUtil.sizeView(getActivity(), layoutTuesday);
        ViewUtil.sizeView(getActivity(), layoutWednsday);
        ViewUtil.sizeView(getActivity(), layoutThursday);
        ViewUtil.sizeView(getActivity(), layoutFriday);
        ViewUtil.sizeView(getActivity(), layoutSaturday);
        ViewUtil.sizeView(getActivity(), layoutDaily);
        ViewUtil.sizeView(getActivity(), layoutStart);
        ViewUtil.sizeView(getActivity(), layoutEnd);
        ViewUtil.sizeView(getActivity(), img_end_delete);

        ViewUtil.styleClickable(getActivity(), layoutSunday);
        ViewUtil.styleClickable(getActivity(), layoutMonday);
        ViewUtil.styleClickable(getActivity(), layoutTuesday);
        ViewUtil.styleClickable(getActivity(), layoutWednsday);
        ViewUtil.styleClickable(getActivity(), layoutThursday);
        ViewUtil.styleClickable(getActivity(), layoutFriday);
        ViewUtil.styleClickable(getActivity(), layoutSaturday);
        ViewUtil.styleClickable(getActivity(), layoutDaily);
        ViewUtil.styleClickable(getActivity(), layoutStart);
        ViewUtil.styleClickable(getActivity(), layoutEnd);
        ViewUtil.styleClickable(getActivity(), img_end_delete);

        return view;
    }

}

package app.macro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.IN.me.home.automation2015.R;

import app.gateway.DeviceCommands;
import core.app.main.fragment.ResourceIds;

import alnenix.com.Main.Defined.BuildinSiren;
import alnenix.com.Main.Defined.Channel;
import alnenix.com.Main.Defined.Device;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Interface;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.SceneInfo;
import alnenix.com.Main.Defined.ScheduleInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.SensorComps;
import alnenix.com.Main.Defined.Trigger;
import alnenix.com.Main.Util.ColorConverter;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editing screen for a macro. It builds gateway JSON by comparing macro (the edits) with the
 * original, editedMacro. The put helpers add to a caller's JSONObject, and some of them set
 * changed when they add something.
 * Suppressed because String.format in the static block is called without an explicit Locale.
 */
@SuppressLint("DefaultLocale")
public class MacroDetailFragment extends BaseFragment {

    /**
     * Action name of the local broadcasts this fragment handles: onResume registers updateReceiver
     * with an IntentFilter on it. It is also handed to DialogHelper.showInputKeyboard together
     * with the title field.
     */
    public static String TAG = "MacroDetailFragment";

    /**
     * Filled once by the static block below with sixteen keys for 15 to 30 degrees Celsius, each
     * mapped to its Celsius number. A LinkedHashMap keeps insertion order, so the key at index n
     * belongs to 15 + n degrees. MacroAdapter.getView relies on that order when it reads
     * options[value / 10 - 15].
     */
    private static Map<String, Integer> optionNames = new LinkedHashMap<String, Integer>();
    /**
     * Status text on the option page (page 2) that shows the macro duration. It stays null until
     * MacroPagerAdapter builds that page, which is why parseDuration checks it before writing.
     */
    private TextView durationView;


    public ScheduleInfo ifSchedule, dateSchedule, originalMixSchedule, originalDateSchedule;
    public ScheduleInfo scheduleInfo;
    /**
     * Both are bound in setupPage for page 0. The date row in SensorAdapter and the date delete
     * button fill, show or hide them, so that page must exist before either handler runs.
     */
    public LinearLayout dateLayout, containerLayout;
    /**
     * Option-page switches. updateTriggerRow also resets notifySwitch when it hides the THEN row,
     * so it checks the field for null before the option page is built.
     */
    private ImageView notifySwitch, invisibleSwitch, durationSwitch;

    /**
     * The names do not follow the layout ids: onCreateView binds headerLayout to
     * R.id.bottom_previous, whose click saves, and addLayout to R.id.bottom_delete, whose click
     * deletes. buttonLayout is bound later on page 1 of the pager, and updateTriggerRow shows or
     * hides it.
     */
    private LinearLayout addLayout, securityHidden, durationValueRow, alarmRow, detailLayout, sceneContainer,
            buttonLayout,barLayout, barLandLayout, bottomDeleteLandLayout, bottomPreviousLandLayout, headerLayout, optionLayout;
    private LinearLayout detialLayout;
    private LinearLayout filterLayout;
    private LinearLayout toggleTriggerLayout;
    /**
     * ifGrid lists the macro's triggers, extraGrid the sensors that can become triggers (shown
     * only while ifVisible is true), and sceneGrid the scene components. All three are reassigned
     * each time the pager recreates its pages, so handlers always reach the current views.
     */
    private GridView ifGrid, sceneGrid, extraGrid;
    /**
     * adapter and ifAdapter are usually replaced with new instances after an edit instead of only
     * being notified. The MacroAdapter constructor is also where the -3 placeholder component is
     * inserted or removed.
     */
    private MacroAdapter adapter;
    private TriggerAdapter ifAdapter;
    private SensorAdapter extraAdapter;
    private SensorAdapter2 sensorAdapter;
    private TextView alphaLabel, previousText,durationText;
    private EditText titleEdit;
    private ImageView iconView, prevIcon, deleteImage, deleteLandImage;
    /**
     * macro holds the edits and is what most payloads are built from; editedMacro is the original.
     */
    private MacroInfo macro, editedMacro;

    /**
     * MacroPagerAdapter set on macroPager by setupContent. updateLayoutMode calls
     * notifyDataSetChanged on it, and because getItemPosition returns POSITION_NONE every page is
     * then rebuilt with the new column count.
     */
    private PagerAdapter refresher;
    /**
     * addPanel is the two-page pager inside page 1 that offers devices and stored scenes to add;
     * it is null until that page is built. macroPager holds the IF, THEN and option pages.
     */
    private ViewPager addPanel, macroPager;
    private PagerAdapter addThenAdapter;
    /**
     * Sensors offered for new scene components. setupContent fills it, buildSensorList may replace
     * it with a new list, SensorAdapter2 removes a sensor once it is added, and the delete handler
     * in MacroAdapter can put it back.
     */
    private List<Sensor> availableSensors = new ArrayList<>();
    /**
     * Candidates for the trigger panel.
     * Sensors offered for new triggers. A sensor is removed from it when it becomes a trigger.
     */
    private List<Sensor> availableSensors2 = new ArrayList<>();
    /**
     * Progress dialog opened by showSavingDialog before save runs. onPause cancels it if it is
     * still open.
     */
    public ProgressDialog loadingDialog;

    /**
     * Built-in siren of the original macro, set by putNewSceneComps and read by sendSchedule; null
     * when the original has none.
     */
    private BuildinSiren siren;
    /**
     * Kept so that a tap on an icon in RoomIconAdapter can dismiss the picker that showIconPicker
     * opened.
     */
    private AlertDialog iconDialog;
    /**
     * readOnly turns on for the "Home Security" macro in setupContent and limits what can be added
     * or edited. ifVisible mirrors whether extraGrid is shown, and editMode whether addPanel is
     * shown. changed is raised by the put helpers when they add a field and is reset to false
     * right after each send that reads it.
     */
    private Boolean readOnly = false, ifVisible = false, changed = false, editMode = false;
    /**
     * Set to 2 in landscape and 1 otherwise.
     * Index into Global_Value.macroInfos for the macro being edited, or -1 for a new one.
     */
    private int columnCount = 1, currentPage = 0, pendingMode;

    /**
     * Components of the original macro without functype 1, rebuilt by putNewSceneComps on every
     * save of an existing macro and reused by sendSchedule.
     */
    private List<SensorComps> filteredComps = new ArrayList<>();

    static {
        // Runs once when the class is loaded, so every instance shares the same sixteen entries.
        for (int i = 15; i <= 30; i++) {
            // Integer arithmetic truncates: i = 15 gives 135 / 5 + 32 = 59, i = 16 gives 144 / 5 =
            // 28, plus 32 = 60, and i = 30 gives 86. The keys therefore read like "15℃/59°F" and
            // "16℃/60°F".
            int f = (i * 9 / 5) + 32;
            optionNames.put(String.format("%d℃/%d°F", i, f), i);
        }
    }

    /**
     * Keyed "home_id.uid.chid" for channel 0 of PAN26 devices; for example, device uid 12 on an
     * interface with home id "H1" gives "H1.12.0". A missing key counts as true wherever it is
     * read. While the entry is true, SensorAdapter hides that device's other functype 28 channels
     * from the trigger candidates.
     */
    public Map<String, Boolean> sensorEnabledMap = new HashMap<>();
    /**
     * Filled by buildSensorList when Global_Value.pan26_all is set. Channel 0 of PAN26 devices not
     * yet in the scene goes to enabledSensors, and those already in it go to allSensors. The -3
     * entries pass these lists to showSensorDialog and showQuickSettingDialog.
     */
    public ArrayList<Sensor> enabledSensors = new ArrayList<Sensor>();
    public ArrayList<Sensor> allSensors = new ArrayList<Sensor>();

    // Reacts to update broadcasts, dispatched on the "update" extra
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            // A broadcast without extras yields update 0, which falls to default, so the cases
            // below that read extras never get a null bundle.
            int update = extras != null ? extras.getInt("update") : 0;
            switch (update) {
                case 59:
                    // The window token exists only while the view does, so the keyboard is hidden
                    // only when the fragment still has a view.
                    if (getView() != null)
                        ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());
                    break;
                case 78:
                    updateLayoutMode();
                    break;
                case 100:
                    // The value arrives as "<number> <unit>" text, which parseDuration converts to
                    // seconds and also shows on the option page.
                    parseDuration(extras.getString("duration"));
                    break;
                case 101:
                    ifAdapter.notifyDataSetChanged();
                    break;
                case 102:
                    // A new MacroAdapter re-checks the -3 placeholder against the changed
                    // component list. buildSensorList then recomputes which PAN26 channels are
                    // still offered.
                    adapter = new MacroAdapter(context, macro);
                    sceneGrid.setAdapter(adapter);
                    buildSensorList();
                    break;
                case 103:
                    // Rebuilds both the trigger grid and the component grid and takes a new
                    // duration in one step.
                    ifAdapter = new TriggerAdapter(context, macro);
                    ifGrid.setAdapter(ifAdapter);
                    adapter = new MacroAdapter(context, macro);
                    sceneGrid.setAdapter(adapter);
                    parseDuration(extras.getString("duration"));
                    break;
                case 104:
                    try {
                        // Bundle.getInt returns 0 when "AndDuration" is absent, and a
                        // trigger_timeout of 0 is what TriggerAdapter shows as the "or" state.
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
        // Gives every channel 0 of a PAN26 device in the list an entry in sensorEnabledMap,
        // keeping an existing value and defaulting new ones to true. setupPage calls it before
        // constructing SensorAdapter, whose constructor filters by these entries.
        for (final Sensor sensor : availableSensors) {
            if (sensor.getDevice().isPan26) {
                if (sensor.getChannel().chid == 0) {
                    String uid = String.valueOf(sensor.getDevice().uid);
                    String chid = String.valueOf(sensor.getChannel().chid);
                    String sensorKey = sensor.getInterface().home_id + "." + uid + "." + chid;
                    // The same as putting true only when the key is absent, so an earlier toggle
                    // to false survives a page rebuild.
                    sensorEnabledMap.put(sensorKey, sensorEnabledMap.get(sensorKey) == null ? true : sensorEnabledMap.get(sensorKey));
                }
            }
        }
    }

    /**
     * Returns every day view, Daily included, to the unselected look; used when Daily is turned
     * off. With forBluguard set the text colour changes as well.
     */
    private void setViewsNormal(TextView[] views) {
        for (TextView v : views) {
            v.setBackgroundResource(R.drawable.bg_edittext_gray);
            if (Global_Value.forBluguard)
                v.setTextColor(getResources().getColor(R.color.text_grey));
        }
    }

    /**
     * Selected-look counterpart of setViewsNormal, applied to all eight views when Daily is turned
     * on.
     */
    private void setViewsHighlighted(TextView[] views) {
        for (TextView v : views) {
            v.setBackgroundResource(Global_Value.forBluguard ? R.drawable.bg_item_blue : R.drawable.bg_yellow);
            if (Global_Value.forBluguard)
                v.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * Called from loadSchedules, page 1 setup, the date row, the date delete dialog and the
     * trigger add and delete handlers. This keeps the THEN row and the schedule-only settings in
     * step with dateSchedule and the trigger list.
     */
    private void updateTriggerRow() {
        // The row is shown whenever there is no dateSchedule or the macro already has triggers.
        // Only a schedule-only macro hides it.
        if (dateSchedule == null || macro.triggers.size() != 0) {
            if (buttonLayout != null)
                buttonLayout.setVisibility(View.VISIBLE);
            return;
        }
        // Nothing is reset while page 1 is not built (buttonLayout still null); the later call
        // from setupPage applies the rule.
        if (buttonLayout != null) {
            buttonLayout.setVisibility(View.INVISIBLE);
            // A schedule-only macro is kept with duration 0 and push notification off, and the
            // switch image is changed to match.
            macro.duration = 0;
            // Only a list with exactly one entry is rewritten to [""]; an empty list stays empty.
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
        // The summary uses only the first trigger and the first component: trigger duration from
        // triggers[0] and siren tone from the value of sensorComps[0]. Each is 0 when its list is
        // empty.
        int trigger_duration = macro.triggers.size() > 0 ? macro.triggers.get(0).duration : 0;
        int siren_tone = macro.sceneInfo.sensorComps.size() > 0 ? macro.sceneInfo.sensorComps.get(0).getValue() : 0;
        int scene_duration = macro.duration;
        // With trigger duration 5, tone 2 and macro.duration 30 the text reads "<trigger
        // label>5S/<tone label>2/<duration label>30S".
        durationText.setText(this.getString(R.string.string_UI_home_security_trigger_duration) + trigger_duration +
                "S/" + this.getString(R.string.string_UI_home_security_siren_tone) + siren_tone +
                "/" + this.getString(R.string.string_UI_home_security_duration) + scene_duration + "S");
        durationText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog gets macro itself together with durationText, so it works on the same
                // object save sends.
                DialogHelper.showAlarmSettingDialog(getActivity(), durationText, macro, false);
            }
        });
        lock.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips between 1 and 0; any value other than 1 becomes 1.
                macro.enabled = macro.enabled == 1 ? 0 : 1;
                lock.setImageResource(macro.enabled == 1 ? R.drawable.w_lock : R.drawable.w_lockun);
            }
        });
        return view;
    }

    /**
     * With forBluguard off, the icon and the title keep their layout styling.
     */
    private void applyBluguardStyle() {
        if (!Global_Value.forBluguard) return;
        iconView.setBackgroundResource(R.drawable.bg_item_blue);
        titleEdit.setBackgroundResource(R.drawable.bg_item_blue);
        titleEdit.setTextColor(getResources().getColor(R.color.colorWhite));
    }

    /**
     * Only the landscape case is set here, because columnCount starts at 1 and the portrait bar is
     * the layout's default; updateLayoutMode handles both directions later. This must run before
     * setupContent builds the pager, which reads columnCount.
     */
    private void applyLandscapeLayout() {
        if (Global_Value.landScapeMode) {
            columnCount = 2;
            barLayout.setVisibility(View.GONE);
            barLandLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One-time text and size styling of the fragment's fixed views, run before any content is
     * loaded.
     */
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

        // Index 0 to 6 are Sunday to Saturday and index 7 is Daily. weekDays uses the same order,
        // which is the order WeekDaysToBoolean fills and calculateWeekDays reads.
        final TextView viewArray[] = {textSunday, textMonday, textTuesday, textWednsday, textThursday, textFriday, textSaturday, textDaily};
        // A final array rather than separate booleans, so that every click listener below shares
        // and changes the same state.
        final Boolean weekDays[] = {false, false, false, false, false, false, false, false};
        // ifSchedule takes precedence over dateSchedule when filling the initial state. If both
        // are null, every day stays unselected and the time fields keep their layout text.
        if (null != ifSchedule) {
            ifSchedule.WeekDaysToBoolean(weekDays);
            textStartTime.setText(ifSchedule.getStartDate());
            textEndTime.setText(ifSchedule.getEndDate());
        } else if (null != dateSchedule) {
            dateSchedule.WeekDaysToBoolean(weekDays);
            textStartTime.setText(dateSchedule.getStartDate());
            textEndTime.setText(dateSchedule.getEndDate());
        }
        // Initial highlight only; views left false keep the layout's unselected background.
        for (int i = 0; i < weekDays.length; i++) {
            if (weekDays[i]) {
                viewArray[i].setBackgroundResource(Global_Value.forBluguard ? R.drawable.bg_item_blue : R.drawable.bg_yellow);
                if (Global_Value.forBluguard)
                    viewArray[i].setTextColor(this.getResources().getColor(R.color.colorWhite));
            }
        }

        // Each listener captures its own index; the Daily view at index 7 is recognised by
        // identity, not by index.
        for (final int index : new int[]{0, 1, 2, 3, 4, 5, 6, 7}) {
            viewArray[index].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Daily sets all eight flags to the opposite of its own state. For example,
                    // tapping Daily while only Monday is selected selects every day, and tapping
                    // it again clears all of them.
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
                        // A single day flips on its own, and the Daily flag is then recalculated
                        // from the seven days.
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
                        // Daily shows as selected exactly when all seven days are selected, so
                        // deselecting any one day also deselects Daily.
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
                    // Both schedules are written on every tap. Both ifSchedule and dateSchedule
                    // must therefore be non-null before any day is tapped, even though only one of
                    // them is needed to fill the initial state.
                    ifSchedule.calculateWeekDays(weekDays);
                    dateSchedule.calculateWeekDays(weekDays);
                }
            });
        }

        // Clearing the end time writes -1 to the end hour and minute of both schedules and shows
        // "--:--", so both payloads carry the same end.
        img_end_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                textEndTime.setText("--:--");
                dateSchedule.end_hour = -1;
                dateSchedule.end_minute = -1;
                ifSchedule.end_hour = -1;
                ifSchedule.end_minute = -1;
            }
        });

        textStartTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The time dialog receives both schedules together with the text view to update;
                // "start" or "end" names the field it sets.
                DialogHelper.showTimeDialog(getActivity(), ifSchedule, dateSchedule, textStartTime, "start");
            }
        });

        textEndTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogHelper.showTimeDialog(getActivity(), ifSchedule, dateSchedule, textEndTime, "end");
            }
        });

        textStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        // Shared styling and sizing for every text, row and button of the date view.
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

        // The caller adds the returned view to containerLayout; it is not attached here.
        return view;
    }

    /**
     * Attaches the save, delete and icon handlers. onActivityCreated runs it after setupContent,
     * so the views and the macro it reads are already set.
     */
    private void setListeners() {
        // setupContent makes the title field non-focusable, so a tap shows the cursor and opens
        // the keyboard explicitly.
        titleEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleEdit.setCursorVisible(true);
                DialogHelper.showInputKeyboard(getActivity(), titleEdit, TAG);
            }
        });

        // Save for the portrait bar. An empty title shows a message. A title used by another macro
        // is refused by checkDuplicateTitle, which shows its own message. A locked gateway
        // (gEnableLock 1) shows the lock dialog. Otherwise the progress dialog opens and save
        // runs.
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (titleEdit.getText().toString().equals("")) {
                    Toast.makeText(getActivity(),
                            getString(R.string.string_message_title_empty),
                            Toast.LENGTH_SHORT).show();
                } else if (!checkDuplicateTitle(titleEdit.getText().toString())) {
                    if (Global_Value.gEnableLock == 1) {
                        DialogHelper.showLockedDialog(getActivity());
                    } else {
                        showSavingDialog();

                        // save and dismiss are posted 100 ms later on the same thread, so the
                        // progress dialog gets drawn before save starts its blocking sleeps.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                save();
                                dismiss();
                            }
                        }, 100);
                    }
                }
            }
        });
        // Landscape counterpart of the save handler, with the same checks and the same delayed
        // save.
        bottomPreviousLandLayout
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (titleEdit.getText().toString().equals("")) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.string_message_title_empty),
                                    Toast.LENGTH_SHORT).show();
                        } else if (!checkDuplicateTitle(titleEdit.getText().toString())) {
                            if (Global_Value.gEnableLock == 1) {
                                DialogHelper.showLockedDialog(getActivity());
                            } else {
                                showSavingDialog();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        save();
                                        dismiss();
                                    }
                                }, 100);
                            }
                        }
                    }
                });

        // Delete for the portrait bar. It is ignored for the read-only macro and for a new macro
        // (pendingMode -1), which has nothing stored yet.
        addLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!readOnly && pendingMode != -1) {
                    if (Global_Value.gEnableLock == 1) {
                        DialogHelper.showLockedDialog(getActivity());
                    } else {
                        try {
                            // The gateway deletes by title: {"macros":[{"title":<title>}]} removes
                            // the macro, and the same shape under "schedules" removes each linked
                            // schedule below.
                            JSONObject clear = new JSONObject();
                            clear.put("title", macro.title);
                            JSONArray array = new JSONArray();
                            array.put(clear);
                            JSONObject data = new JSONObject();
                            data.put("macros", array);
                            DeviceCommands.sendDelete(getActivity(), data);
                            // Each gateway command is followed by a 500 ms pause of the calling
                            // thread, so the commands go out spaced apart.
                            Thread.sleep(500);

                            for (MacroInfo mi : Global_Value.macroInfos) {
                                if (macro.title.equals(mi.title)) {
                                    // The break right after remove ends the for-each loop before
                                    // it advances, which avoids a ConcurrentModificationException
                                    // from the changed list.
                                    Global_Value.macroInfos.remove(mi);
                                    break;
                                }
                            }

                            // Linked schedules are found by the "!@_date_" and "!@_mix_" title
                            // prefixes followed by the macro title.
                            for (ScheduleInfo si : Global_Value.scheduleInfos) {
                                if (si.title.equals("!@_date_" + macro.title)) {
                                    try {
                                        clear = new JSONObject();
                                        clear.put("title", si.title);
                                        array = new JSONArray();
                                        array.put(clear);
                                        data = new JSONObject();
                                        data.put("schedules", array);
                                        DeviceCommands.sendDelete(getActivity(), data);
                                        Thread.sleep(500);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The schedule leaves Global_Value.scheduleInfos even when its
                                    // delete command threw, because that catch is inside the
                                    // match.
                                    Global_Value.scheduleInfos.remove(si);
                                    break;
                                }
                            }

                            for (ScheduleInfo si : Global_Value.scheduleInfos) {
                                if (si.title.equals("!@_mix_" + macro.title)) {
                                    try {
                                        clear = new JSONObject();
                                        clear.put("title", si.title);
                                        array = new JSONArray();
                                        array.put(clear);
                                        data = new JSONObject();
                                        data.put("schedules", array);
                                        DeviceCommands.sendDelete(getActivity(), data);
                                        Thread.sleep(500);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Global_Value.scheduleInfos.remove(si);
                                    break;
                                }
                            }
                            // Asks refreshTarget to reload once every deletion has been issued.
                            ViewUtil.sendCommand(getActivity(), 100, ResourceIds.refreshTarget);
                        } catch (Exception e) {
                            DeviceCommands.showFailed(getActivity());
                            Log.e("deleteImg", "Error: " + e.getMessage());
                            e.printStackTrace();
                        }
                        dismiss();
                    }
                }
            }
        });

        // Landscape counterpart of the delete handler, with the same checks, commands and order.
        bottomDeleteLandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!readOnly && pendingMode != -1) {
                    if (Global_Value.gEnableLock == 1) {
                        DialogHelper.showLockedDialog(getActivity());
                    } else {
                        try {
                            JSONObject clear = new JSONObject();
                            clear.put("title", macro.title);
                            JSONArray array = new JSONArray();
                            array.put(clear);
                            JSONObject data = new JSONObject();
                            data.put("macros", array);
                            DeviceCommands.sendDelete(getActivity(), data);
                            Thread.sleep(500);

                            for (MacroInfo mi : Global_Value.macroInfos) {
                                if (macro.title.equals(mi.title)) {
                                    Global_Value.macroInfos.remove(mi);
                                    break;
                                }
                            }

                            for (ScheduleInfo si : Global_Value.scheduleInfos) {
                                if (si.title.equals("!@_date_" + macro.title)) {
                                    try {
                                        clear = new JSONObject();
                                        clear.put("title", si.title);
                                        array = new JSONArray();
                                        array.put(clear);
                                        data = new JSONObject();
                                        data.put("schedules", array);
                                        DeviceCommands.sendDelete(getActivity(), data);
                                        Thread.sleep(500);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Global_Value.scheduleInfos.remove(si);
                                    break;
                                }
                            }

                            for (ScheduleInfo si : Global_Value.scheduleInfos) {
                                if (si.title.equals("!@_mix_" + macro.title)) {
                                    try {
                                        clear = new JSONObject();
                                        clear.put("title", si.title);
                                        array = new JSONArray();
                                        array.put(clear);
                                        data = new JSONObject();
                                        data.put("schedules", array);
                                        DeviceCommands.sendDelete(getActivity(), data);
                                        Thread.sleep(500);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    Global_Value.scheduleInfos.remove(si);
                                    break;
                                }
                            }
                            ViewUtil.sendCommand(getActivity(), 100, ResourceIds.refreshTarget);
                        } catch (Exception e) {
                            DeviceCommands.showFailed(getActivity());
                            Log.e("deleteImg", "Error: " + e.getMessage());
                            e.printStackTrace();
                        }
                        dismiss();
                    }
                }
            }
        });

        //切换icon
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIconPicker();
            }
        });
    }

    /**
     * Decides readOnly, shows the title and icon, fills the candidate lists availableSensors2
     * (triggers) and availableSensors (scene), and creates the pager last. The lists must be
     * filled first, because the pager pages hand them to their adapters when the pages are built.
     */
    private void setupContent() {
        ViewUtil.initLayout(getActivity(), alarmRow);

        // for security macro
        if (Global_Value.GatewayVersionInt >= 2) {
            // Only the exact title "Home Security" is read-only, and only on gateway version 2 or
            // above.
            if (macro.title.equals("Home Security")) {
                readOnly = true;
            }
        }

        // The read-only macro replaces the editable title bar with the alarm row from
        // createSecurityAlarmItem.
        if (readOnly) {
            securityHidden.setVisibility(View.GONE);
            View view = createSecurityAlarmItem();
            sceneContainer.addView(view);
        }

        titleEdit.setText(macro.title);
        iconView.setImageResource(ViewUtil.getDrawableId(getActivity(), macro.iconName, "scene"));
        // The icon name is kept in the view's tag. RoomIconAdapter updates it, and updateIcon and
        // save read it back.
        iconView.setTag(macro.iconName);

        if (readOnly) {
            // Greys out delete, matching the readOnly check in the delete handlers.
            deleteImage.setImageAlpha(100);
            deleteLandImage.setImageAlpha(100);
            alphaLabel.setAlpha((float) 0.39);

            // For the read-only macro only functype 13 and 14 sensors are offered as triggers.
            // Each is added first and removed again if a trigger already uses the same sensor.
            for (Sensor s : Global_Value.sensors_can_add_to_trigger) {
                if (s.getChannel().functype == 13 || s.getChannel().functype == 14) {
                    availableSensors2.add(s);
                    // skip sensors already used as triggers
                    for (Trigger trigger : macro.triggers) {
                        if (trigger.getSensor() != null && trigger.getSensor().isTheSameSensor(s)) {
                            availableSensors2.remove(s);
                        }
                    }
                }
            }

            // Likewise, only functype 25 and 1 sensors are offered for the scene, minus those
            // already in it.
            for (Sensor s : Global_Value.sensors_can_add_to_scene) {
                if (s.getChannel().functype == 25 || s.getChannel().functype == 1) {
                    availableSensors.add(s);
                    for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                        if (macro.sceneInfo.sensorComps.get(i).sensor.isTheSameSensor(s)) {
                            availableSensors.remove(s);
                            break;
                        }
                    }
                }
            }
        } else {
            // Editable macros get the full trigger list from fillTriggerSensors and a scene list
            // built from the feature flags in Global_Value.
            fillTriggerSensors();
            // The Sensor built with 46 is added without a duplicate check, so it stays offered
            // after it has been added.
            if (Global_Value.showTimer)
                availableSensors.add(new Sensor(getActivity(), 46));

            // The entry built with -5 and Device 505 is offered only while the scene does not
            // already contain the same sensor.
            if (Global_Value.interval) {
                Sensor sensor = new Sensor(getActivity(), -5, new Device(505));
                availableSensors.add(sensor);
                for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                    if (macro.sceneInfo.sensorComps.get(i).sensor.isTheSameSensor(sensor)) {
                        availableSensors.remove(sensor);
                        break;
                    }
                }
            }

            // The entry built with -6 and Device 507 is added without a duplicate check.
            if (Global_Value.tcp) {
                Sensor sensor = new Sensor(getActivity(), -6, new Device(507));
                availableSensors.add(sensor);
            }

            // Every scene-capable sensor is offered. With multiComps off, one already in the scene
            // is removed again, except functype 35 and 47 sensors, which stay available for
            // repeated use.
            for (Sensor s : Global_Value.sensors_can_add_to_scene) {
                availableSensors.add(s);
                if (!Global_Value.multiComps) {
                    for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                        if (macro.sceneInfo.sensorComps.get(i).sensor.isTheSameSensor(s)
                                && s.getChannel().functype != 35 && s.getChannel().functype != 47) {
                            availableSensors.remove(s);
                            break;
                        }
                    }
                }
            }
            // With switchallV2 on gateway version 2 or above, one entry built from Device 510 is
            // added for each interface of protocol 1, minus those already in the scene.
            if (Global_Value.switchallV2 && Global_Value.GatewayVersionInt >= 2) {
                for (Interface iface : Global_Value.interfaces) {
                    if (iface.protocol == 1) {
                        Sensor sensor = new Sensor(getActivity(), 23,
                                new Device(510), new Interface(iface.home_id,
                                iface.protocol));
                        availableSensors.add(sensor);
                        for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                            if (macro.sceneInfo.sensorComps.get(i).sensor.isTheSameSensor(sensor)) {
                                availableSensors.remove(sensor);
                                break;
                            }
                        }
                    }
                }
            }

            // With pan26_all set, this replaces availableSensors with a list built the same way
            // plus the PAN26 handling; otherwise it does nothing.
            buildSensorList();
        }
        // The title stays non-focusable until its click handler enables the cursor.
        titleEdit.clearFocus();
        titleEdit.setFocusable(false);
        titleEdit.setCursorVisible(false);


        // Built after the lists above, since page 0 reads availableSensors2 and page 1 reads
        // availableSensors when they are created.
        refresher = new MacroPagerAdapter(getActivity(), macro);
        macroPager.setAdapter(refresher);
    }

    /**
     * Reads the "position" argument: -1 creates an empty MacroInfo, and any other value is an
     * index into Global_Value.macroInfos. editedMacro is assigned only for an existing macro, so
     * code that reads it checks pendingMode first.
     */
    private void loadArguments() {
        int position = getArguments().getInt("position");
        pendingMode = position;
        if (pendingMode == -1) {
            macro = new MacroInfo();
            deleteImage.setImageAlpha(100);
            deleteLandImage.setImageAlpha(100);
            alphaLabel.setAlpha((float) 0.39);
        } else {
            List<MacroInfo> macroInfos = Global_Value.macroInfos;
            try {
                // macro is a clone, so edits do not touch the stored entry until save puts macro
                // into Global_Value.macroInfos. editedMacro is a second clone kept as the baseline
                // for every comparison.
                macro = (MacroInfo) macroInfos.get(pendingMode).clone();
                editedMacro = (MacroInfo) macro.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Schedules are matched by macro.title, so this needs macro to be set.
        loadSchedules();
    }

    /**
     * Finds the macro's two schedules by title and keeps unchanged clones in originalMixSchedule
     * and originalDateSchedule. If only one schedule exists, the other is created as its mirror.
     */
    private void loadSchedules() {
        for (ScheduleInfo info : Global_Value.scheduleInfos) {
            if (info.title.equals("!@_mix_" + macro.title)) {
                try {
                    this.ifSchedule = (ScheduleInfo) info.clone();
                    this.originalMixSchedule = (ScheduleInfo) ifSchedule
                            .clone();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (info.title.equals("!@_date_" + macro.title)) {
                try {
                    this.dateSchedule = (ScheduleInfo) info.clone();
                    this.originalDateSchedule = (ScheduleInfo) dateSchedule
                            .clone();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The mirror gets a new title through split("_", 3), which splits at most twice:
        // "!@_mix_Good_Night" gives "!@", "mix" and "Good_Night", so the new title is
        // "!@_date_Good_Night". Times and weekdays are copied, but no original is stored, so save
        // later sends the mirror with every field.
        if (ifSchedule != null && dateSchedule == null) {
            dateSchedule = new ScheduleInfo();
            dateSchedule.title = ifSchedule.title.split("_", 3)[0] + "_date_"
                    + ifSchedule.title.split("_", 3)[2];
            dateSchedule.start_hour = ifSchedule.start_hour;
            dateSchedule.start_minute = ifSchedule.start_minute;
            dateSchedule.end_hour = ifSchedule.end_hour;
            dateSchedule.end_minute = ifSchedule.end_minute;
            dateSchedule.weekdays = ifSchedule.weekdays;
        }

        // The same mirroring in the other direction, giving "!@_mix_<rest>".
        if (dateSchedule != null && ifSchedule == null) {
            ifSchedule = new ScheduleInfo();
            ifSchedule.title = dateSchedule.title.split("_", 3)[0] + "_mix_"
                    + dateSchedule.title.split("_", 3)[2];
            ifSchedule.start_hour = dateSchedule.start_hour;
            ifSchedule.start_minute = dateSchedule.start_minute;
            ifSchedule.end_hour = dateSchedule.end_hour;
            ifSchedule.end_minute = dateSchedule.end_minute;
            ifSchedule.weekdays = dateSchedule.weekdays;
        }
        // Applies the schedule-only rule. Before page 1 exists this only returns; see the
        // buttonLayout check in updateTriggerRow.
        updateTriggerRow();
    }

    /**
     * Does nothing unless Global_Value.pan26_all is set. Then channel 0 of each eligible PAN26
     * device is split into enabledSensors and allSensors. availableSensors is rebuilt with a
     * single -3 entry that stands for all still-available PAN26 channels.
     */
    private void buildSensorList() {
        if (Global_Value.pan26_all) {
            enabledSensors = new ArrayList<>();
            allSensors = new ArrayList<>();
            for (Sensor s : Global_Value.sensors) {
                // Eligible is channel 0 of a PAN26 device whose security is 0, whose uid is not
                // 510 and whose functype is not 44, 420 or 430.
                if (s.getDevice().isPan26 && s.getChannel().chid == 0 && s.getChannel().functype != 44
                        && s.getDevice().uid != 510 && s.getChannel().functype != 420 && s.getChannel().functype != 430 && s.getDevice().security == 0) {
                    enabledSensors.add(s);
                    // A scene component matches by device uid and channel id only; a match moves
                    // the sensor from enabledSensors to allSensors.
                    for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                        if (macro.sceneInfo.sensorComps.get(i).sensor.getDevice().uid == s.getDevice().uid &&
                                macro.sceneInfo.sensorComps.get(i).sensor.getChannel().chid == s.getChannel().chid) {
                            enabledSensors.remove(s);
                            allSensors.add(s);
                            break;
                        }
                    }
                }
            }

            // A new list is built and assigned at the end, so adapters that still hold the old
            // list keep it until they are given the new one.
            List<Sensor> sensors = new ArrayList<>();

            if (Global_Value.showTimer)
                sensors.add(new Sensor(getActivity(), 46));

            if (Global_Value.interval) {
                Sensor sensor = new Sensor(getActivity(), -5, new Device(505));
                sensors.add(sensor);
                for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                    if (macro.sceneInfo.sensorComps.get(i).sensor.isTheSameSensor(sensor)) {
                        sensors.remove(sensor);
                        break;
                    }
                }
            }

            if (Global_Value.tcp) {
                Sensor sensor = new Sensor(getActivity(), -6, new Device(507));
                sensors.add(sensor);
            }

            // The -3 entry appears only while some PAN26 channel is still available.
            // SensorAdapter2 opens showSensorDialog for it instead of adding a component.
            if (enabledSensors.size() > 0)
                sensors.add(new Sensor(getActivity(), new Channel(-3)));

            for (Sensor s : Global_Value.sensors_can_add_to_scene) {
                sensors.add(s);
                if (!Global_Value.multiComps) {
                    for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                        if (macro.sceneInfo.sensorComps.get(i).sensor.isTheSameSensor(s)
                                && s.getChannel().functype != 35 && s.getChannel().functype != 47) {
                            sensors.remove(s);
                            break;
                        }
                    }
                }
            }
            if (Global_Value.switchallV2 && Global_Value.GatewayVersionInt >= 2) {

                for (Interface iface : Global_Value.interfaces) {
                    if (iface.protocol == 1) {
                        Sensor sensor = new Sensor(getActivity(), 23,
                                new Device(510), new Interface(iface.home_id,
                                iface.protocol));
                        sensors.add(sensor);
                        for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                            if (macro.sceneInfo.sensorComps.get(i).sensor.isTheSameSensor(sensor)) {
                                sensors.remove(sensor);
                                break;
                            }
                        }
                    }
                }
            }

            // The new list reaches addPanel only if page 1 already created addThenAdapter.
            // Otherwise page 1 picks up availableSensors when it is built.
            availableSensors = sensors;
            // make sure to update UI after availableSensors have been formatted
            if (addThenAdapter != null) {
                addThenAdapter = new ScenePagerAdapter(getActivity(),
                        availableSensors);
            }
            if (addPanel != null) {
                addPanel.setAdapter(addThenAdapter);
            }
        }
    }

    /**
     * Rebuilds availableSensors2 from scratch. Without triggers it holds sunrise and sunset (with
     * sunrinesunsetV2 on gateway 2 or above) plus every trigger-capable sensor. A sunrise or
     * sunset trigger on gateway 2 or above leaves only the other one of the pair. Any other
     * trigger removes sunrise and sunset and leaves the sensors not yet used.
     */
    private void fillTriggerSensors() {
        availableSensors2.clear();
        if (Global_Value.sunrinesunsetV2 && Global_Value.GatewayVersionInt >= 2) {
            Sensor sunrise = new Sensor(getActivity(), 420, new Device(509));
            Sensor sunset = new Sensor(getActivity(), 430, new Device(508));
            availableSensors2.add(sunrise);
            availableSensors2.add(sunset);
            // Each sun entry is dropped when a trigger already uses the same sensor.
            for (Trigger trigger : macro.triggers) {
                if (trigger.getSensor() != null
                        && trigger.getSensor().isTheSameSensor(sunrise)) {
                    availableSensors2.remove(sunrise);
                }
            }
            for (Trigger trigger : macro.triggers) {
                if (trigger.getSensor() != null
                        && trigger.getSensor().isTheSameSensor(sunset)) {
                    availableSensors2.remove(sunset);
                }
            }
        }
        // Any trigger whose functype is neither 420 nor 430 clears the list, so sun entries are
        // not offered next to device triggers.
        boolean existAnySrors = false;
        for (Trigger atrigger : macro.triggers) {
            Sensor as = atrigger.getSensor();
            if (as.getChannel().functype != 430
                    && as.getChannel().functype != 420) {
                existAnySrors = true;
                break;
            }
        }
        if (existAnySrors) {

            availableSensors2.clear();
        }
        boolean existASors = false;
        for (Trigger atrigger : macro.triggers) {
            Sensor as = atrigger.getSensor();
            if (as.getChannel().functype == 430
                    || as.getChannel().functype == 420) {
                existASors = true;
                break;
            }
        }
        // Device sensors are added back below gateway version 2, or when no sun trigger exists,
        // each minus those already used by a trigger.
        if (Global_Value.GatewayVersionInt < 2 || !existASors) {
            for (Sensor s : Global_Value.sensors_can_add_to_trigger) {

                availableSensors2.add(s);
                for (Trigger trigger : macro.triggers) {
                    if (trigger.getSensor() != null
                            && trigger.getSensor().isTheSameSensor(s)) {
                        availableSensors2.remove(s);
                    }
                }
            }
        }
    }

    // lowest chid of functype 47 for this uid that neither the macro nor its saved copy uses
    public int findFreeChid(final int uid) {
        // Tries chid 0, 1, 2 and so on. For example, with functype 47 channels 0 and 1 of this uid
        // already in the macro, the result is 2. Sensors of other devices or functypes never block
        // an id.
        int chid = 0;
        Boolean findChid = true;
        while (findChid) {
            boolean hasThisChid = false;
            for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
                try {
                    // Each component's sensor is cloned only to be read; a failed clone is logged
                    // and that component does not block the id.
                    Sensor sensor = (Sensor) macro.sceneInfo.sensorComps.get(i).sensor
                            .clone();
                    if (sensor.getChannel().functype == 47) {
                        if (sensor.getDevice().uid == uid
                                && sensor.getChannel().chid == chid) {
                            hasThisChid = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // editedMacro is null for a new macro, so it is consulted only for an existing one.
            // This keeps ids that the stored macro still uses from being handed out again.
            if (!hasThisChid && pendingMode != -1) {
                for (int i = 0; i < editedMacro.sceneInfo.sensorComps.size(); i++) {
                    try {
                        Sensor sensor = (Sensor) editedMacro.sceneInfo.sensorComps
                                .get(i).sensor.clone();
                        if (sensor.getChannel().functype == 47) {
                            if (sensor.getDevice().uid == uid
                                    && sensor.getChannel().chid == chid) {
                                hasThisChid = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (hasThisChid) {
                chid = chid + 1;
            } else {
                findChid = false;
            }
        }
        return chid;
    }

    /**
     * Returns true when any other stored macro already has this title. Entries with the macro's
     * current title are skipped, so the macro never clashes with itself. Each match broadcasts a
     * "MainActivity" intent with cmd 27 and the same-title message, and the save handlers rely on
     * that instead of showing their own.
     */
    public Boolean checkDuplicateTitle(String title) {
        Boolean isShow = false;
        for (MacroInfo m : Global_Value.macroInfos) {

            if (!m.title.equals(macro.title)) {
                if (m.title.equals(title)) {
                    Bundle b = new Bundle();
                    b.putInt("cmd", 27);
                    b.putString("msg", getActivity().getResources().getString(
                            R.string.string_message_same_title));
                    b.putInt("length", 0);
                    Intent i = new Intent("MainActivity");
                    i.putExtras(b);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                    isShow = true;
                }
            }
        }
        return isShow;
    }

    // Puts the scene comps and the siren of the original macro.
    public Boolean putNewSceneComps(JSONObject macroObject) {
        // The scene is built from the original, editedMacro, not macro, and only targets are sent,
        // without values. Comps with functype 1 are left out. filteredComps and siren set here are
        // reused by sendSchedule, so this must run first; until then filteredComps is null.
        filteredComps = new ArrayList<SensorComps>();
        for (SensorComps sensorComps : editedMacro.sceneInfo.sensorComps) {
            if (sensorComps.sensor.getChannel().functype != 1) {
                filteredComps.add(sensorComps);
            }
        }
        // Reset on each call so that a siren from an earlier save does not carry over into
        // sendSchedule.
        siren = null;
        if (editedMacro.sceneInfo.buildinSiren != null) {
            siren = editedMacro.sceneInfo.buildinSiren;
        }
        if (filteredComps.size() > 0 || siren != null) {
            try {
                JSONArray comps = new JSONArray();
                for (int i = 0; i < filteredComps.size(); i++) {
                    JSONObject comp = new JSONObject();
                    JSONObject target = new JSONObject();
                    target.put("dev", filteredComps.get(i).sensor.getDevice().uid);
                    target.put("ch", filteredComps.get(i).sensor.getChannel().chid);
                    // Below gateway version 2 the target names its interface by "if" (interface
                    // uid); from version 2 on it uses "home_id". sendSchedule, putTriggerChanges
                    // and putTriggers follow the same rule.
                    if (Global_Value.GatewayVersionInt < 2) {
                        target.put("if", filteredComps.get(i).sensor.getInterface().uid);
                    } else {
                        target.put("home_id", filteredComps.get(i).sensor.getInterface().home_id);
                    }
                    target.put("target_id", filteredComps.get(i).sensor.target_id);
                    comp.put("target", target);
                    comps.put(comp);
                }
                JSONObject scene = new JSONObject();
                Boolean hasScene = false;
                if (siren != null) {
                    JSONObject buildinSiren = new JSONObject();
                    buildinSiren.put("siren_type", editedMacro.sceneInfo.buildinSiren.siren_type);
                    scene.put("buildinSiren", buildinSiren);
                    hasScene = true;
                }
                if (comps.length() > 0) {
                    scene.put("comps", comps);
                    hasScene = true;
                }
                // macroObject is left untouched, and false is returned, when neither comps nor a
                // siren were found.
                if (hasScene) {
                    macroObject.put("scene", scene);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Rebuilds macro.sceneInfo.sensorComps, keeping the first of each duplicate as judged by
     * isTheSameSensorComps. With multiComps on, only duplicates among functype 35 are dropped;
     * with it off, every duplicate is dropped.
     */
    public void removeDuplicateComps() {
        ArrayList<SensorComps> arrayList = new ArrayList<SensorComps>();
        for (SensorComps sensorComps : macro.sceneInfo.sensorComps) {
            // For functype 35 a nonzero value is first copied into the sensor's interface uid,
            // before the duplicate test runs.
            if (sensorComps.sensor.getChannel().functype == 35 && sensorComps.getValue() != 0) {
                sensorComps.sensor.getInterface().uid = sensorComps.getValue();
            }
            if (Global_Value.multiComps) {
                Boolean isZigBeeColorDimmer = false;
                if (sensorComps.sensor.getChannel().functype == 35) {
                    for (SensorComps arr : arrayList) {
                        if (sensorComps.isTheSameSensorComps(arr)) {
                            isZigBeeColorDimmer = true;
                            break;
                        }
                    }
                }
                if (isZigBeeColorDimmer) {
                    continue;
                }
            } else {
                Boolean isDuplicate = false;
                for (SensorComps arr : arrayList) {
                    if (sensorComps.isTheSameSensorComps(arr)) {
                        isDuplicate = true;
                    }
                }
                if (isDuplicate) {
                    continue;
                }
            }
            arrayList.add(sensorComps);
        }
        macro.sceneInfo.sensorComps = arrayList;
    }

    // High four bits: time in steps of 10 minutes, low four bits: on/off.
    public void setSwitchTimeText(TextView textView, int steps) {
        // Pads the binary form to 8 digits. For example, 49 is "110001", padded to "00110001",
        // which gives 3 in the high half and 1 in the low half, so the text is "30 <minute> /
        // <on>". A value of 0 shows only "<off>".
        StringBuilder stringval = new StringBuilder(Integer.toBinaryString(steps));
        while (stringval.length() < 8) {
            stringval.insert(0, "0");
        }
        String val1 = stringval.substring(0, 4);
        String val2 = stringval.substring(4, 8);
        int value1 = Integer.parseInt(val1, 2);
        int value2 = Integer.parseInt(val2, 2);
        String MIN = getString(R.string.string_UI_minute);
        String ON = getString(R.string.sensor_status_on);
        String OFF = getString(R.string.sensor_status_off);
        textView.setText((value1 > 0 ? value1 * 10 + " " + MIN + " / " : "") + (value2 == 0 ? OFF : ON));
    }

    /**
     * Gives the first matching component that has no target id (a negative one) the lowest free
     * id, by replacing its Sensor with a new one carrying that id. It runs only with multiComps
     * on, and a functype -6 component is handled only when its interface home_id is "system".
     * Components that already have an id are left as they are, so calling it again during the same
     * save keeps ids stable.
     */
    public void assignTargetId(SensorComps sensorComps) {
        if (!Global_Value.multiComps) {
            return;
        }
        if (sensorComps.getSensor().getChannel().functype == -6) {
            if (!sensorComps.getSensor().getInterface().home_id.equals("system")) {
                return;
            }
        }
        // Only non-negative ids count as used; a negative target_id marks a component still
        // waiting for one.
        ArrayList<Integer> arrayList = new ArrayList<Integer>();
        for (SensorComps arr : macro.sceneInfo.sensorComps) {
            if (arr.getSensor().target_id >= 0) {
                arrayList.add(arr.getSensor().target_id);
            }
        }
        int nextTargetId = 0;
        // The lowest id that no comp already holds is chosen. For example, assigned ids 1 and 2
        // give 0, and ids 0, 1 and 3 give 2.
        while (arrayList.contains(nextTargetId)) {
            nextTargetId += 1;
        }
        for (SensorComps arr : macro.sceneInfo.sensorComps) {
            if (arr.isTheSameSensorComps(sensorComps) && arr.getSensor().target_id < 0) {
                // The new Sensor keeps the interface, channel and device of the old one. Callers
                // read sensor.target_id of the same list entry right after this call.
                arr.setSensor(
                        new Sensor(getActivity(), arr.getSensor().getInterface(), arr.getSensor().getChannel(), arr.getSensor().getDevice(), false, false,
                                nextTargetId));
                break;
            }
        }
    }

    /**
     * Writes into changes only the schedule fields that differ from initSchedule; for example,
     * start_hour changed from 7 to 8 puts just {"start_hour":8}. With no original, as for a
     * schedule created during this edit, all nine fields are written plus repeat_type 2, the same
     * value save uses for new schedules.
     */
    public void putScheduleChanges(JSONObject changes, ScheduleInfo newSchedule, ScheduleInfo initSchedule) {
        try {
            if (initSchedule != null) {
                //create schedule compare
                if (newSchedule.start_month != initSchedule.start_month) {
                    changes.put("start_month", newSchedule.start_month);
                }
                if (newSchedule.start_day != initSchedule.start_day) {
                    changes.put("start_day", newSchedule.start_day);
                }
                if (newSchedule.start_hour != initSchedule.start_hour) {
                    changes.put("start_hour", newSchedule.start_hour);
                }
                if (newSchedule.start_minute != initSchedule.start_minute) {
                    changes.put("start_minute", newSchedule.start_minute);
                }
                if (newSchedule.end_month != initSchedule.end_month) {
                    changes.put("end_month", newSchedule.end_month);
                }
                if (newSchedule.end_day != initSchedule.end_day) {
                    changes.put("end_day", newSchedule.end_day);
                }
                if (newSchedule.end_hour != initSchedule.end_hour) {
                    changes.put("end_hour", newSchedule.end_hour);
                }
                if (newSchedule.end_minute != initSchedule.end_minute) {
                    changes.put("end_minute", newSchedule.end_minute);
                }
                if (newSchedule.weekdays != initSchedule.weekdays) {
                    changes.put("weekdays", newSchedule.weekdays);
                }
            } else {
                changes.put("start_month", newSchedule.start_month);
                changes.put("start_day", newSchedule.start_day);
                changes.put("start_hour", newSchedule.start_hour);
                changes.put("start_minute", newSchedule.start_minute);
                changes.put("end_month", newSchedule.end_month);
                changes.put("end_day", newSchedule.end_day);
                changes.put("end_hour", newSchedule.end_hour);
                changes.put("end_minute", newSchedule.end_minute);
                changes.put("weekdays", newSchedule.weekdays);
                changes.put("repeat_type", 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when the date schedule is new. It puts every non-siren component of the edited macro,
     * with its value, into macroObject.scene.comps, adds trigger_timeout on gateway 2 or above,
     * and nests macroObject under "macro" in sendschedule.
     */
    public void putMacroComps(JSONObject sendschedule, JSONObject macroObject) {
        try {
            List<SensorComps> compsList = macro.sceneInfo.sensorComps;
            JSONArray comps = new JSONArray();
            for (int i = 0; i < compsList.size(); i++) {
                if (compsList.get(i).sensor.getChannel().functype != 1) {
                    JSONObject target = new JSONObject();
                    target.put("dev", compsList.get(i).sensor.getDevice().uid);
                    target.put("ch", compsList.get(i).sensor.getChannel().chid);
                    // Below version 2 the target carries both "if" and "home_id", unlike
                    // putNewSceneComps, which puts only one of them.
                    if (Global_Value.GatewayVersionInt < 2) {
                        target.put("if", compsList.get(i).sensor.getInterface().uid);
                    }
                    target.put("home_id", compsList.get(i).sensor.getInterface().home_id);
                    // The id is assigned before it is read, so a component added in this session
                    // is sent with its new target_id.
                    assignTargetId(compsList.get(i));
                    target.put("target_id", compsList.get(i).sensor.target_id);
                    JSONObject comp = new JSONObject();
                    comp.put("target", target);
                    // For functype 41 the value comes from
                    // SensorComps.calculateZigBeeColorDimmerValue instead of getValue.
                    if (compsList.get(i).sensor.getChannel().functype == 41) {
                        comp.put("value", SensorComps.calculateZigBeeColorDimmerValue(compsList.get(i)));
                    } else {
                        comp.put("value", compsList.get(i).getValue());
                    }
                    comps.put(comp);
                }
            }
            JSONObject scene = new JSONObject();
            scene.put("comps", comps);
            macroObject.put("scene", scene);
            if (Global_Value.GatewayVersionInt >= 2) {
                macroObject.put("trigger_timeout", macro.trigger_timeout);
            }
            sendschedule.put("macro", macroObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Puts the triggers of the original macro that the edited macro no longer has.
    public Boolean putTriggerChanges(JSONObject macroObject) {
        // A trigger of the original stays in this list only when no trigger of the edited macro
        // has the same sensor. Changed thresholds or durations therefore do not show up here;
        // putTriggers sends those.
        List<Trigger> triggers = new ArrayList<Trigger>();
        for (Trigger trigger : editedMacro.triggers) {
            triggers.add(trigger);
            for (Trigger trigger1 : macro.triggers) {
                if (trigger1.getSensor().isTheSameSensor(trigger.getSensor())) {
                    triggers.remove(trigger);
                }
            }
        }
        if (triggers.size() > 0) {
            try {
                // Only the target of each removed trigger is sent, without op, threshold or
                // duration.
                JSONArray trg = new JSONArray();
                for (int i = 0; i < triggers.size(); i++) {
                    Trigger trigger = triggers.get(i);
                    JSONObject target = new JSONObject();
                    JSONObject trg1 = new JSONObject();
                    if (trigger.getSensor() != null) {
                        target.put("ch", trigger.getSensor().getChannel().chid);
                        target.put("dev", trigger.getSensor().getDevice().uid);
                        if (Global_Value.GatewayVersionInt < 2) {
                            target.put("if", trigger.getSensor().getInterface().uid);
                        } else {
                            target.put("home_id", trigger.getSensor().getInterface().home_id);
                        }
                        trg1.put("target", target);
                        trg.put(trg1);
                    }
                }
                if (trg.length() > 0) {
                    macroObject.put("triggers", trg);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Sends the date schedule's scene targets from the original macro, without values, in the same
     * shape saveMacro sends for the macro. It reads filteredComps and siren as putNewSceneComps
     * left them, so save calls saveMacro first.
     */
    public void sendSchedule() {
        if (filteredComps.size() > 0 || siren != null) {
            try {
                JSONArray comps = new JSONArray();
                for (int i = 0; i < filteredComps.size(); i++) {
                    if (filteredComps.get(i).sensor.getChannel().functype != 1) {
                        JSONObject comp = new JSONObject();
                        JSONObject target = new JSONObject();
                        target.put("dev", filteredComps.get(i).sensor.getDevice().uid);
                        target.put("ch", filteredComps.get(i).sensor.getChannel().chid);
                        if (Global_Value.GatewayVersionInt < 2) {
                            target.put("if", filteredComps.get(i).sensor.getInterface().uid);
                        } else {
                            target.put("home_id", filteredComps.get(i).sensor.getInterface().home_id);
                        }
                        target.put("target_id", filteredComps.get(i).sensor.target_id);
                        comp.put("target", target);
                        comps.put(comp);
                    }
                }
                JSONObject scene = new JSONObject();
                if (siren != null) {
                    JSONObject buildinSiren = new JSONObject();
                    buildinSiren.put("siren_type", editedMacro.sceneInfo.buildinSiren.siren_type);
                    scene.put("buildinSiren", buildinSiren);
                }
                if (comps.length() > 0) {
                    scene.put("comps", comps);
                }
                JSONObject macroObject = new JSONObject();
                macroObject.put("scene", scene);
                // save puts dateSchedule.macroInfo.title back to its earlier value right before
                // this call, so the schedule's existing macro title is used.
                macroObject.put("title", dateSchedule.macroInfo.title);

                JSONObject sendschedule = new JSONObject();
                sendschedule.put("title", dateSchedule.title);
                sendschedule.put("macro", macroObject);

                JSONArray schedules = new JSONArray();
                schedules.put(sendschedule);
                JSONObject sendSchedule = new JSONObject();
                sendSchedule.put("schedules", schedules);
                // Uses DeviceCommands.send, like saveMacro, while the difference payloads in save
                // go through setItems.
                DeviceCommands.send(getActivity(), sendSchedule);
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("SetTextI18n")
    public void setRemoteKeyText(TextView textView, int key) {
        String description;
        switch (key) {
            case 25:
                description = "record";
                break;
            case 103:
                description = "subtitle";
                break;
            case 29:
                description = "menu";
                break;
            case 17:
                description = "info";
                break;
            case 404:
                description = "standby";
                break;
            case 1:
                description = "mute";
                break;
            case 4:
                description = "ch_up";
                break;
            case 5:
                description = "ch_down";
                break;
            case 3:
                description = "vol_up";
                break;
            case 2:
                description = "vol_down";
                break;
            case 32:
                description = "arrow left";
                break;
            case 33:
                description = "arrow right";
                break;
            case 30:
                description = "arrow up";
                break;
            case 35:
                description = "arrow down";
                break;
            case 40:
                description = "enter";
                break;
            case 38:
                description = "TV VCR";
                break;
            case 37:
                description = "quit";
                break;
            case 16:
                description = "prev chan";
                break;
            case 36:
                description = "menu ok";
                break;
            case 28:
                description = "guide";
                break;
            case 19:
                description = "play";
                break;
            case 21:
                description = "pause";
                break;
            case 20:
                description = "stop";
                break;
            case 23:
                description = "rewind";
                break;
            case 22:
                description = "fast forward";
                break;
            case 244:
                description = "toggle";
                break;
            case 241:
                description = "pip";
                break;
            case 285:
                description = "sleep";
                break;
            case 39:
                description = "power";
                break;
            case 6:
                description = "0";
                break;
            case 7:
                description = "1";
                break;
            case 8:
                description = "2";
                break;
            case 9:
                description = "3";
                break;
            case 10:
                description = "4";
                break;
            case 11:
                description = "5";
                break;
            case 12:
                description = "6";
                break;
            case 13:
                description = "7";
                break;
            case 14:
                description = "8";
                break;
            case 15:
                description = "9";
                break;
            case 283:
                description = "chap up";
                break;
            case 284:
                description = "chap down";
                break;
            case 407:
                description = "HDMI1";
                break;
            case 408:
                description = "HDMI2";
                break;
            case 409:
                description = "HDMI3";
                break;
            case 410:
                description = "HDMI4";
                break;
            default:
                description = "Not Used";
                break;
        }
        textView.setText(description);
    }

    /**
     * Expects "<number> <unit>", with the unit equal to one of the localized hour, minute or
     * second strings: "5 <minute>" gives 300 seconds and "2 <hour>" gives 7200. An unknown unit
     * leaves macro.duration unchanged. A string without a space, or with no number, is only
     * logged. The text is shown as given in every case.
     */
    public void parseDuration(String str) {
        try {
            String numberString = str.split(" ")[0];
            String unitString = str.split(" ")[1];
            if (unitString.equals(getResources().getString(R.string.string_UI_hour))) {
                macro.duration = Integer.parseInt(numberString) * 3600;
            } else if (unitString.equals(getResources().getString(R.string.string_UI_minute))) {
                macro.duration = Integer.parseInt(numberString) * 60;
            } else if (unitString.equals(getResources().getString(R.string.string_UI_sec))) {
                macro.duration = Integer.parseInt(numberString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (durationView != null) {
            durationView.setText(str);
        }
    }

    public void saveMacro() {
        try {
            // This local shadows the macro field. The put helpers still read the fields, and the
            // title is the original macro's, which names the gateway's record until the rename.
            JSONObject macro = new JSONObject();
            // Both helpers run before the test, so putNewSceneComps refreshes filteredComps and
            // siren on every save, even when only triggers changed.
            Boolean trg = putTriggerChanges(macro);
            Boolean scn = putNewSceneComps(macro);
            if (trg || scn) {
                // Nothing is sent when neither helper added anything. The old title is used
                // because the rename is issued last.
                macro.put("title", editedMacro.title);
                JSONArray macros = new JSONArray();
                macros.put(macro);
                JSONObject sendMacro = new JSONObject();
                sendMacro.put("macros", macros);
                DeviceCommands.send(getActivity(), sendMacro);
                Thread.sleep(500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any status other than 0, 100 and 107 leaves the text as it was.
     */
    public void setStatusText(TextView textView, int status) {
        switch (status) {
            case 0:
                textView.setText(R.string.sensor_status_off);
                break;
            case 100:
                textView.setText(R.string.sensor_status_on);
                break;
            case 107:
                textView.setText(R.string.sensor_status_smart_button_blink);
                break;
        }
    }

    /**
     * Puts every non-siren component of the edited macro with its value, plus the built-in siren
     * if there is one, under "scene", and raises changed. An empty component list puts nothing,
     * even when a siren is set.
     */
    public void putSceneComps(JSONObject changes) {
        // The loop runs over a copy of the list, but its entries are the same SensorComps objects,
        // so target ids assigned here stay on the macro.
        List<SensorComps> sensorComps = new ArrayList<SensorComps>(macro.sceneInfo.sensorComps);
        if (sensorComps.size() > 0) {
            JSONArray comps = new JSONArray();
            try {
                for (int i = 0; i < sensorComps.size(); i++) {
                    if (sensorComps.get(i).sensor.getChannel().functype != 1) {
                        JSONObject target = new JSONObject();
                        target.put("dev", sensorComps.get(i).sensor.getDevice().uid);
                        target.put("ch", sensorComps.get(i).sensor.getChannel().chid);
                        if (Global_Value.GatewayVersionInt < 2) {
                            target.put("if", sensorComps.get(i).sensor.getInterface().uid);
                        }
                        target.put("home_id", sensorComps.get(i).sensor.getInterface().home_id);
                        assignTargetId(sensorComps.get(i));
                        target.put("target_id", sensorComps.get(i).sensor.target_id);
                        JSONObject comp = new JSONObject();
                        comp.put("target", target);
                        if (sensorComps.get(i).sensor.getChannel().functype == 41) {
                            comp.put("value", SensorComps.calculateZigBeeColorDimmerValue(sensorComps.get(i)));
                        } else {
                            comp.put("value", sensorComps.get(i).getValue());
                        }
                        comps.put(comp);
                    }
                }
                JSONObject scene = new JSONObject();
                Boolean hasScene = false;
                if (putSirenChanges(scene)) {
                    hasScene = true;
                }
                if (comps.length() > 0) {
                    scene.put("comps", comps);
                    hasScene = true;
                }
                if (hasScene) {
                    changes.put("scene", scene);
                    changed = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the edited macro's built-in siren type to scene and reports whether it did.
     */
    public Boolean putSirenChanges(JSONObject scene) {
        try {
            if (macro.sceneInfo.buildinSiren != null) {
                JSONObject buildinSiren = new JSONObject();
                buildinSiren.put("siren_type", macro.sceneInfo.buildinSiren.siren_type);
                scene.put("buildinSiren", buildinSiren);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressLint("InflateParams")
    public void showIconPicker() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View content = layoutInflater.inflate(R.layout.dialog_icon_choose, null);
        GridView gridView = (GridView) content.findViewById(R.id.icon_grid);
        ArrayList<String> icons = new ArrayList<String>();
        for (int i = 33; i < 100; i++) {
            int icon = i;
            icons.add("ic_room_" + String.valueOf(icon));
        }
        RoomIconAdapter iconAdapter = new RoomIconAdapter(getActivity(), icons);
        gridView.setAdapter(iconAdapter);
        alert.setView(content);
        iconDialog = alert.show();
    }

    /**
     * The value counts tenths of a second: 25 shows "2.5 <sec>".
     */
    public void setSecondsText(TextView textView, int seconds) {
        float sec = seconds / 10.0F;
        textView.setText(sec + " " + getString(R.string.string_UI_sec));
    }

    /**
     * Applies the current orientation: landscape uses two columns and the landscape bar, portrait
     * one column and the normal bar.
     */
    public void updateLayoutMode() {
        if (Global_Value.landScapeMode) {
            columnCount = 2;
            barLayout.setVisibility(View.GONE);
            barLandLayout.setVisibility(View.VISIBLE);
        } else {
            columnCount = 1;
            barLayout.setVisibility(View.VISIBLE);
            barLandLayout.setVisibility(View.GONE);
        }
        // Calls refresher.notifyDataSetChanged() once, about 100 ms after the layout change;
        // onTick does nothing.
        new CountDownTimer(100, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                refresher.notifyDataSetChanged();
            }
        }.start();
    }

    /**
     * Puts duration_type and raises changed only when it differs from the original.
     */
    public void putDurationTypeChange(JSONObject sendMacro) {
        int dt = macro.duration_type;
        if (dt != editedMacro.duration_type) {
            try {
                sendMacro.put("duration_type", macro.duration_type);
                changed = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the -3 placeholder component that MacroAdapter inserts, so it is never sent; the break
     * ends the loop right after the removal.
     */
    public void removeFunctionSensor() {
        for (SensorComps comp : macro.sceneInfo.sensorComps) {
            if (comp.sensor.getChannel().functype == -3) {
                macro.sceneInfo.sensorComps.remove(comp);
                break;
            }
        }
    }

    /**
     * Sends enabled_notifications only when the edited macro holds exactly one entry and it
     * differs from the original, or when the original does not hold exactly one. Any entry other
     * than "pns" is sent as "". For example, original ["pns"] and edited [""] gives [""].
     */
    public void putNotificationChanges(JSONObject sendMacro) {
        try {
            JSONArray pn = new JSONArray();
            if (macro.enabled_notifications.size() == 1) {
                if (editedMacro.enabled_notifications.size() == 1) {
                    if (!macro.enabled_notifications.get(0).equals(editedMacro.enabled_notifications.get(0))) {
                        if (!macro.enabled_notifications.get(0).equals("pns")) {
                            pn.put("");
                        } else {
                            pn.put("pns");
                        }
                    }
                } else {
                    if (!macro.enabled_notifications.get(0).equals("pns")) {
                        pn.put("");
                    } else {
                        pn.put("pns");
                    }
                }
            }
            if (pn.length() > 0) {
                sendMacro.put("enabled_notifications", pn);
                changed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the title is unchanged. Otherwise, 500 ms later, it renames the macro and
     * each linked schedule on the gateway, old title first. Another 500 ms later it links the
     * renamed mix schedule to the new macro title. save calls it last so that all earlier commands
     * still address the old titles.
     */
    public void renameMacro() {
        String title = titleEdit.getText().toString();
        if (!title.equals(editedMacro.title)) {
            new CountDownTimer(500, 500) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    // The rename key array is ["macros", old title, new title]; the schedule
                    // renames below use the same shape under "schedules".
                    JSONArray keys = new JSONArray();
                    keys.put("macros");
                    keys.put(editedMacro.title);
                    keys.put(title);
                    // macro is the same object save put into Global_Value.macroInfos, so the list
                    // shows the new title from here on.
                    macro.title = title;
                    DeviceCommands.renameItem(getActivity(), keys);
                    if (ifSchedule != null) {
                        JSONArray schedulesKey = new JSONArray();
                        schedulesKey.put("schedules");
                        schedulesKey.put("!@_mix_" + editedMacro.title);
                        schedulesKey.put("!@_mix_" + title);
                        ifSchedule.title = "!@_mix_" + title;
                        DeviceCommands.renameItem(getActivity(), schedulesKey);
                    }
                    if (dateSchedule != null) {
                        JSONArray schedulesKey = new JSONArray();
                        schedulesKey.put("schedules");
                        schedulesKey.put("!@_date_" + editedMacro.title);
                        schedulesKey.put("!@_date_" + title);
                        dateSchedule.title = "!@_date_" + title;
                        DeviceCommands.renameItem(getActivity(), schedulesKey);
                    }
                    // Runs after the rename commands have been issued, so the mix schedule update
                    // names the macro by its new title.
                    new CountDownTimer(500, 500) {
                        @Override
                        public void onTick(long l) {

                        }

                        @Override
                        public void onFinish() {
                            if (ifSchedule != null) {
                                try {
                                    JSONObject schedule = new JSONObject();
                                    schedule.put("macro", title);
                                    schedule.put("title", "!@_mix_" + title);
                                    JSONArray schedules = new JSONArray();
                                    schedules.put(schedule);
                                    JSONObject latestSchedule = new JSONObject();
                                    latestSchedule.put("schedules", schedules);
                                    DeviceCommands.setItems(getActivity(), latestSchedule);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }.start();
                    // Asks target to refresh once the renames have been issued.
                    ViewUtil.sendMessage(getActivity(), 100, ResourceIds.target);
                }
            }.start();
        }
    }


    /**
     * Compares the icon name in iconView's tag with the original's. On a difference it stores the
     * name in macro and puts "icon_name" into the given object.
     */
    public void updateIcon(JSONObject removals) {
        String currentIcon = (String) iconView.getTag();
        if (!currentIcon.equals(editedMacro.iconName)) {
            try {
                macro.iconName = currentIcon;
                removals.put("icon_name", macro.iconName);
                changed = true;
            } catch (Exception ex) {
                Log.e("SetIcon", "Error: " + ex.getMessage());
            }
        }
    }

    /**
     * Saves the macro and its schedules. The three preparation steps run first, so duplicates,
     * interface indexes (below gateway 2) and the -3 placeholder are settled before any JSON is
     * built.
     */
    public void save() {
        removeDuplicateComps();
        assignInterfaces();
        removeFunctionSensor();
        // A new macro is sent as one complete object followed by complete schedules; an existing
        // one is sent as differences in the else branch.
        if (pendingMode == -1) {
            macro.title = titleEdit.getText().toString();
            macro.iconName = (String) iconView.getTag();
            try {
                List<SensorComps> currentSensorComps = macro.sceneInfo.sensorComps;
                JSONArray compsArray = new JSONArray();
                for (int i = 0; i < currentSensorComps.size(); i++) {
                    if (currentSensorComps.get(i).sensor.getChannel().functype == 1) {
                        continue;
                    }

                    JSONObject target = new JSONObject();
                    target.put("dev", currentSensorComps.get(i).sensor.getDevice().uid);
                    target.put("ch", currentSensorComps.get(i).sensor.getChannel().chid);
                    if (Global_Value.GatewayVersionInt < 2)
                        target.put("if", currentSensorComps.get(i).sensor.getInterface().uid);
                    target.put("home_id", currentSensorComps.get(i).sensor.getInterface().home_id);
                    assignTargetId(currentSensorComps.get(i));
                    target.put("target_id", currentSensorComps.get(i).sensor.target_id);
                    JSONObject sensorComp = new JSONObject();
                    sensorComp.put("target", target);
                    if (currentSensorComps.get(i).sensor.getChannel().functype == 41) {
                        sensorComp.put("value", SensorComps.calculateZigBeeColorDimmerValue(currentSensorComps.get(i)));
                    } else {
                        sensorComp.put("value", currentSensorComps.get(i).getValue());
                    }
                    compsArray.put(sensorComp);
                }
                JSONObject macroObject = new JSONObject();
                JSONObject sceneObject = new JSONObject();
                if (macro.sceneInfo.buildinSiren != null) {
                    JSONObject buildinSiren = new JSONObject();
                    buildinSiren.put("siren_type", macro.sceneInfo.buildinSiren.siren_type);
                    sceneObject.put("buildinSiren", buildinSiren);
                }
                sceneObject.put("comps", compsArray);
                macroObject.put("scene", sceneObject);
                // A macro with any schedule is stored disabled, otherwise with its own enabled
                // value.
                macroObject.put("enabled", (ifSchedule != null || dateSchedule != null) ? 0 : macro.enabled);
                macroObject.put("title", macro.title);
                macroObject.put("duration", macro.duration);
                macroObject.put("invisible", macro.invisible);
                macroObject.put("duration_type", macro.duration_type);
                if (Global_Value.GatewayVersionInt >= 2)
                    macroObject.put("trigger_timeout", macro.trigger_timeout);
                macroObject.put("icon_name", macro.iconName);
                JSONArray enabledNotifications = new JSONArray();
                // enabled_notifications is included only when the list has exactly one entry, sent
                // as "pns" or "".
                if (macro.enabled_notifications.size() == 1) {
                    enabledNotifications.put(macro.enabled_notifications.get(0).equals("pns") ? "pns" : "");
                    macroObject.put("enabled_notifications", enabledNotifications);
                }
                JSONArray triggers = new JSONArray();
                for (Trigger trigger :
                        macro.triggers) {
                    JSONObject triggerObject = new JSONObject();
                    JSONObject targetObject = new JSONObject();
                    // Triggers without a sensor are skipped, and the key "triggers" is left out
                    // when none remain.
                    if (trigger.getSensor() != null) {
                        targetObject.put("ch", trigger.getSensor().getChannel().chid);
                        targetObject.put("dev", trigger.getSensor().getDevice().uid);
                        if (Global_Value.GatewayVersionInt < 2)
                            targetObject.put("if", trigger.getSensor().getInterface().uid);
                        else {
                            targetObject.put("home_id", trigger.getSensor().getInterface().home_id);
                        }
                        triggerObject.put("target", targetObject);
                        triggerObject.put("dataunit", trigger.dataunit);
                        triggerObject.put("duration", trigger.duration);
                        triggerObject.put("field", trigger.field);
                        triggerObject.put("op", trigger.op);
                        triggerObject.put("threshold", trigger.threshold);
                        triggers.put(triggerObject);
                    }
                }
                if (triggers.length() > 0)
                    macroObject.put("triggers", triggers);
                JSONArray macros = new JSONArray();
                macros.put(macroObject);
                JSONObject macroMainObject = new JSONObject();
                macroMainObject.put("macros", macros);
                // New items go through DeviceCommands.setItems with the full object.
                DeviceCommands.setItems(getActivity(), macroMainObject);
                // The macro is added to the global list right after its command is issued, before
                // its schedules.
                Global_Value.macroInfos.add(macro);
                Thread.sleep(500);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The mix schedule names its macro only by title. It is sent disabled when the macro
            // has no triggers, while the date schedule below is sent disabled when it has
            // triggers. When both exist, exactly one of the two is therefore sent without enabled
            // 0.
            if (ifSchedule != null) {
                ifSchedule.title = "!@_mix_" + macro.title;
                ifSchedule.macroInfo.title = macro.title;
                try {
                    JSONObject scheduleObject = new JSONObject();
                    scheduleObject.put("start_month", ifSchedule.start_month);
                    scheduleObject.put("start_day", ifSchedule.start_day);
                    scheduleObject.put("start_hour", ifSchedule.start_hour);
                    scheduleObject.put("start_minute", ifSchedule.start_minute);
                    scheduleObject.put("end_month", ifSchedule.end_month);
                    scheduleObject.put("end_day", ifSchedule.end_day);
                    scheduleObject.put("end_hour", ifSchedule.end_hour);
                    scheduleObject.put("end_minute", ifSchedule.end_minute);
                    scheduleObject.put("repeat_type", 2);
                    scheduleObject.put("weekdays", ifSchedule.weekdays);
                    scheduleObject.put("macro", macro.title);
                    scheduleObject.put("title", ifSchedule.title);
                    if (macro.triggers.size() == 0) {
                        scheduleObject.put("enabled", 0);
                    }
                    JSONArray schedules = new JSONArray();
                    schedules.put(scheduleObject);
                    JSONObject latestSchedule = new JSONObject();
                    latestSchedule.put("schedules", schedules);
                    DeviceCommands.setItems(getActivity(), latestSchedule);
                    Global_Value.scheduleInfos.add(ifSchedule);
                    Thread.sleep(500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (dateSchedule != null) {
                dateSchedule.title = "!@_date_" + macro.title;
                // setMacroInfo links the edited macro, and the title is then put back to what the
                // schedule held before.
                String oldTitle = dateSchedule.macroInfo.title;
                dateSchedule.setMacroInfo(macro);
                dateSchedule.macroInfo.title = oldTitle;
                try {
                    JSONObject scheduleObject = new JSONObject();
                    scheduleObject.put("start_month", dateSchedule.start_month);
                    scheduleObject.put("start_day", dateSchedule.start_day);
                    scheduleObject.put("start_hour", dateSchedule.start_hour);
                    scheduleObject.put("start_minute", dateSchedule.start_minute);
                    scheduleObject.put("end_month", dateSchedule.end_month);
                    scheduleObject.put("end_day", dateSchedule.end_day);
                    scheduleObject.put("end_hour", dateSchedule.end_hour);
                    scheduleObject.put("end_minute", dateSchedule.end_minute);
                    scheduleObject.put("repeat_type", 2);
                    scheduleObject.put("weekdays", dateSchedule.weekdays);
                    if (macro.triggers.size() > 0) {
                        scheduleObject.put("enabled", 0);
                    }
                    // The same component list as for the macro; target ids were already assigned
                    // above, so assignTargetId keeps them.
                    List<SensorComps> currentSensorComps = macro.sceneInfo.sensorComps;
                    JSONArray compsArray = new JSONArray();
                    for (int i = 0; i < currentSensorComps.size(); i++) {
                        if (currentSensorComps.get(i).sensor.getChannel().functype == 1) {
                            continue;
                        }

                        JSONObject target = new JSONObject();
                        target.put("dev", currentSensorComps.get(i).sensor.getDevice().uid);
                        target.put("ch", currentSensorComps.get(i).sensor.getChannel().chid);
                        if (Global_Value.GatewayVersionInt < 2)
                            target.put("if", currentSensorComps.get(i).sensor.getInterface().uid);
                        target.put("home_id", currentSensorComps.get(i).sensor.getInterface().home_id);
                        assignTargetId(currentSensorComps.get(i));
                        target.put("target_id", currentSensorComps.get(i).sensor.target_id);
                        JSONObject sensorComp = new JSONObject();
                        sensorComp.put("target", target);
                        if (currentSensorComps.get(i).sensor.getChannel().functype == 41) {
                            sensorComp.put("value", SensorComps.calculateZigBeeColorDimmerValue(currentSensorComps.get(i)));
                        } else {
                            sensorComp.put("value", currentSensorComps.get(i).getValue());
                        }
                        compsArray.put(sensorComp);
                    }
                    JSONObject macroObject = new JSONObject();
                    JSONObject sceneObject = new JSONObject();
                    sceneObject.put("comps", compsArray);
                    macroObject.put("scene", sceneObject);
                    if (macro.sceneInfo.buildinSiren != null) {
                        JSONObject buildinSiren = new JSONObject();
                        buildinSiren.put("siren_type", macro.sceneInfo.buildinSiren.siren_type);
                        sceneObject.put("buildinSiren", buildinSiren);
                    }
                    macroObject.put("title", macro.title);
                    if (Global_Value.GatewayVersionInt >= 2)
                        macroObject.put("trigger_timeout", macro.trigger_timeout);
                    // Unlike the mix schedule, the date schedule embeds a full macro object with
                    // scene and title.
                    scheduleObject.put("macro", macroObject);
                    scheduleObject.put("title", dateSchedule.title);
                    JSONArray schedules = new JSONArray();
                    schedules.put(scheduleObject);
                    JSONObject latestSchedule = new JSONObject();
                    latestSchedule.put("schedules", schedules);
                    DeviceCommands.setItems(getActivity(), latestSchedule);
                    Global_Value.scheduleInfos.add(dateSchedule);
                    Thread.sleep(500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        } else {
            try {
                // Removals go first: saveMacro sends the original's triggers and scene targets
                // that are gone, under the old title.
                saveMacro();
                JSONObject newMacro = new JSONObject();
                // saveInvisible, putDurationTypeChange, updateIcon, putTriggers,
                // putNotificationChanges and putChangedFields add only differences from
                // editedMacro. putSceneComps puts the whole component list whenever it is not
                // empty. Each helper raises changed when it adds something, so one object collects
                // everything.
                saveInvisible(newMacro);
                putDurationTypeChange(newMacro);
                updateIcon(newMacro);
                putTriggers(newMacro);
                putSceneComps(newMacro);
                putNotificationChanges(newMacro);
                putChangedFields(newMacro);
                if (changed) {
                    // changed is reset here because the date schedule section below reuses the
                    // same flag.
                    changed = false;
                    // The stored macro is still addressed by its old title; renameMacro changes it
                    // at the end.
                    newMacro.put("title", editedMacro.title);
                    JSONArray macros = new JSONArray();
                    macros.put(newMacro);
                    JSONObject macroMainObject = new JSONObject();
                    macroMainObject.put("macros", macros);
                    DeviceCommands.setItems(getActivity(), macroMainObject);
                    Thread.sleep(500);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Boolean hasNewMa = false;
            // Every entry with the old title is replaced by the edited macro; if none matched, the
            // macro is appended.
            for (int i = 0; i < Global_Value.macroInfos.size(); i++) {
                MacroInfo macroInfo = Global_Value.macroInfos.get(i);
                if (macroInfo.title.equals(editedMacro.title)) {
                    Global_Value.macroInfos.set(i, macro);
                    hasNewMa = true;
                }
            }
            if (!hasNewMa) {
                Global_Value.macroInfos.add(macro);
            }

            //ifSchedule
            if (ifSchedule != null) {
                ifSchedule.title = "!@_mix_" + editedMacro.title;
                ifSchedule.macroInfo.title = editedMacro.title;
                try {
                    JSONObject scheduleObject = new JSONObject();
                    putScheduleChanges(scheduleObject, ifSchedule, originalMixSchedule);
                    if (macro.triggers.size() == 0 && ifSchedule.enabled != 0) {
                        scheduleObject.put("enabled", 0);
                    }
                    if (scheduleObject.length() > 0) {
                        scheduleObject.put("macro", macro.title);
                        scheduleObject.put("title", ifSchedule.title);
                        JSONArray schedules = new JSONArray();
                        schedules.put(scheduleObject);
                        JSONObject latestSchedule = new JSONObject();
                        latestSchedule.put("schedules", schedules);
                        DeviceCommands.setItems(getActivity(), latestSchedule);
                        Thread.sleep(500);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The global list entry with the same title is replaced, or the schedule is
                // appended when none exists.
                boolean hasSchedule = false;
                for (int i = 0; i < Global_Value.scheduleInfos.size(); i++) {
                    if (Global_Value.scheduleInfos.get(i).title.equals(ifSchedule.title)) {
                        Global_Value.scheduleInfos.set(i, ifSchedule);
                        hasSchedule = true;
                        break;
                    }
                }
                if (!hasSchedule) {
                    Global_Value.scheduleInfos.add(ifSchedule);
                }
            } else {
                // There is no mix schedule any more (for example after the date row was deleted),
                // so the stored one is deleted on the gateway and removed from the list.
                for (ScheduleInfo sche : Global_Value.scheduleInfos) {
                    if (sche.title.equals("!@_mix_" + editedMacro.title)) {
                        try {
                            JSONObject parse = new JSONObject();
                            parse.put("title", sche.title);
                            JSONArray schedules = new JSONArray();
                            schedules.put(parse);
                            JSONObject scheduleObj = new JSONObject();
                            scheduleObj.put("schedules", schedules);
                            DeviceCommands.deleteItems(getActivity(), scheduleObj);
                            Thread.sleep(500);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        Global_Value.scheduleInfos.remove(sche);
                        break;
                    }
                }
            }

            if (dateSchedule != null) {
                dateSchedule.title = "!@_date_" + editedMacro.title;
                String oldTitle = dateSchedule.macroInfo.title;
                dateSchedule.setMacroInfo(macro);
                dateSchedule.macroInfo.title = oldTitle;
                try {
                    // The original's scene targets are sent to the date schedule first, the same
                    // order saveMacro keeps for the macro.
                    sendSchedule();
                    JSONObject scheduleObject = new JSONObject();
                    putScheduleChanges(scheduleObject, dateSchedule, originalDateSchedule);
                    JSONObject macroObject = new JSONObject();
                    // A date schedule created during this edit has no original, so its macro gets
                    // the full component list from putMacroComps. That call already nests
                    // macroObject into scheduleObject, and changed is raised so the title is added
                    // to that same object below.
                    if (originalDateSchedule == null) {
                        changed = true;
                        putMacroComps(scheduleObject, macroObject);
                    } else {
                        // For an existing date schedule only the components and, on gateway 2 or
                        // above, a changed trigger_timeout are added.
                        putSceneComps(macroObject);
                        if (Global_Value.GatewayVersionInt >= 2) {
                            if (macro.trigger_timeout != editedMacro.trigger_timeout) {
                                changed = true;
                                macroObject.put("trigger_timeout", macro.trigger_timeout);
                            }
                        }
                    }
                    if (changed) {
                        changed = false;
                        // The embedded macro is named by the title the schedule held before this
                        // save.
                        macroObject.put("title", dateSchedule.macroInfo.title);
                        scheduleObject.put("macro", macroObject);
                    }
                    // The date schedule is disabled when the macro has triggers and the schedule
                    // is still enabled.
                    if (macro.triggers.size() > 0 && dateSchedule.enabled != 0) {
                        scheduleObject.put("enabled", 0);
                    }
                    if (scheduleObject.length() > 0) {
                        scheduleObject.put("title", dateSchedule.title);
                        JSONArray schedules = new JSONArray();
                        schedules.put(scheduleObject);
                        JSONObject latestSchedule = new JSONObject();
                        latestSchedule.put("schedules", schedules);
                        DeviceCommands.setItems(getActivity(), latestSchedule);
                        Thread.sleep(500);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                boolean hasSchedule = false;
                for (int i = 0; i < Global_Value.scheduleInfos.size(); i++) {
                    if (Global_Value.scheduleInfos.get(i).title.equals(dateSchedule.title)) {
                        Global_Value.scheduleInfos.set(i, dateSchedule);
                        hasSchedule = true;
                        break;
                    }
                }
                if (!hasSchedule) {
                    Global_Value.scheduleInfos.add(dateSchedule);
                }
            } else {
                // There is no date schedule any more, so the stored one is deleted the same way as
                // the mix schedule above.
                for (ScheduleInfo sche : Global_Value.scheduleInfos) {
                    if (sche.title.equals("!@_date_" + editedMacro.title)) {
                        try {
                            JSONObject parse = new JSONObject();
                            parse.put("title", sche.title);
                            JSONArray schedules = new JSONArray();
                            schedules.put(parse);
                            JSONObject scheduleObj = new JSONObject();
                            scheduleObj.put("schedules", schedules);
                            DeviceCommands.deleteItems(getActivity(), scheduleObj);
                            Thread.sleep(500);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        Global_Value.scheduleInfos.remove(sche);
                        break;
                    }
                }
            }
            // Renaming comes last, after every command above has used the old titles.
            renameMacro();
        }
        // Refresh request to target after the save commands, for new and existing macros alike.
        ViewUtil.sendMessage(getActivity(), 100, ResourceIds.target);
    }

    /**
     * Puts the remaining differences: enabled 0 while a mix schedule exists and the macro is
     * enabled, trigger_timeout on gateway 2 or above when it changed, and duration when it
     * changed. Each raises changed.
     */
    public void putChangedFields(JSONObject newMacro) {
        try {
            if (ifSchedule != null && macro.enabled != 0) {
                newMacro.put("enabled", 0);
                changed = true;
            }
            if (Global_Value.GatewayVersionInt >= 2) {
                if (macro.trigger_timeout != editedMacro.trigger_timeout) {
                    newMacro.put("trigger_timeout", macro.trigger_timeout);
                    changed = true;
                }
            }
            if (macro.duration != editedMacro.duration) {
                newMacro.put("duration", macro.duration);
                changed = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs only below gateway version 2. Every component except functype 35 gets a new Interface
     * built from its home_id, its protocol and its position i in the list. save calls it after
     * removeDuplicateComps, so the positions are those of the deduplicated list.
     */
    public void assignInterfaces() {
        if (Global_Value.GatewayVersionInt >= 2)
            return;
        for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
            Sensor sensor = macro.sceneInfo.sensorComps.get(i).getSensor();
            if (macro.sceneInfo.sensorComps.get(i).getSensor().getChannel().functype != 35) {
                macro.sceneInfo.sensorComps.get(i).getSensor().setInterface(new Interface(sensor.getInterface().home_id, sensor.getInterface().protocol, i));
            }
        }
    }

    /**
     * Sends every trigger of the edited macro that has no exact twin in the original, comparing
     * sensor, duration, threshold, op, dataunit and field, and sends all of those fields.
     * Unchanged triggers are not sent; removed ones are handled by putTriggerChanges.
     */
    public void putTriggers(JSONObject newMacro) {
        ArrayList<Trigger> changedTriggers = new ArrayList<>();
        for (Trigger trigger : macro.triggers) {
            Boolean exists = false;
            for (Trigger trig : editedMacro.triggers) {
                if (trigger.getSensor().isTheSameSensor(trig.getSensor()) &&
                        trigger.duration == trig.duration &&
                        trigger.threshold == trig.threshold &&
                        trigger.op.equals(trig.op) &&
                        trigger.dataunit == trig.dataunit &&
                        trigger.field.equals(trig.field)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                changedTriggers.add(trigger);
            }
        }
        if (changedTriggers.size() > 0) {
            try {
                JSONArray triggers = new JSONArray();
                for (Trigger trigger : changedTriggers) {
                    JSONObject triggerObject = new JSONObject();
                    JSONObject targetObject = new JSONObject();
                    if (trigger.getSensor() != null) {
                        targetObject.put("ch", trigger.getSensor().getChannel().chid);
                        targetObject.put("dev", trigger.getSensor().getDevice().uid);
                        if (Global_Value.GatewayVersionInt < 2)
                            targetObject.put("if", trigger.getSensor().getInterface().uid);
                        else {
                            targetObject.put("home_id", trigger.getSensor().getInterface().home_id);
                        }
                        triggerObject.put("target", targetObject);
                        triggerObject.put("duration", trigger.duration);
                        triggerObject.put("op", trigger.op);
                        triggerObject.put("threshold", trigger.threshold);
                        triggerObject.put("dataunit", trigger.dataunit);
                        triggerObject.put("field", trigger.field);
                        triggers.put(triggerObject);
                    }
                }
                if (triggers.length() > 0) {
                    newMacro.put("triggers", triggers);
                    changed = true;
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
	
	/**
	 * Returns the lowest channel id that no sensor of function type 46 uses
	 * in the macro or, when pendingMode is not -1, in the original, editedMacro.
	 */
	public int nextChannelId() {
		// Unlike findFreeChid this ignores the device uid: any functype 46 component with the same
		// chid blocks that id.
		int chid = 0;
		boolean isSame = true;
		while (isSame) {
			isSame = false;
			for (int i = 0; i < macro.sceneInfo.sensorComps.size(); i++) {
				try {
					Sensor sensor = (Sensor) macro.sceneInfo.sensorComps.get(i).sensor
							.clone();
					if (sensor.getChannel().functype == 46) {
						if (sensor.getChannel().chid == chid) {
							isSame = true;
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!isSame) {
				// The original, editedMacro, is checked only while pendingMode is not -1. Otherwise only the
				// macro's own sensors block an id.
				if (pendingMode != -1) {
					for (int i = 0; i < editedMacro.sceneInfo.sensorComps.size(); i++) {
						try {
							Sensor sensor = (Sensor) editedMacro.sceneInfo.sensorComps
									.get(i).sensor.clone();
							if (sensor.getChannel().functype == 46) {
								if (sensor.getChannel().chid == chid) {
									isSame = true;
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			if (!isSame) {
				break;
			}
			// With functype 46 channels 0 and 1 in use, the loop tries 0 and 1 and stops at 2.
			chid++;
		}

		return chid;
	}

	/**
	 * Puts invisible and raises changed only when it differs from the original.
	 */
	public void saveInvisible(JSONObject p) {
		if (macro.invisible != editedMacro.invisible) {
			try {
				p.put("invisible", macro.invisible);
				changed = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any failure opening the dialog is only logged, and the delayed save still runs.
	 */
	public void showSavingDialog() {
		try {
			loadingDialog = ProgressDialog.show(getActivity(), "",
					getString(R.string.string_UI_saving));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		applyLandscapeLayout();
		applyThemeToViews();
		loadArguments();
		setupContent();
		setListeners();
		applyBluguardStyle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		// Binds the fixed views that later steps style and fill; the pager pages bind their own
		// views when they are created.
		View layout = inflater.inflate(
				R.layout.fragment_macro_detail, container, false);
		alarmRow = (LinearLayout) layout.findViewById(R.id.background);
		barLayout = (LinearLayout) layout.findViewById(R.id.bar);
		barLandLayout = (LinearLayout) layout.findViewById(R.id.bar_land);
		detailLayout = (LinearLayout) layout.findViewById(R.id.detail_layout);
		headerLayout = (LinearLayout) layout.findViewById(R.id.bottom_previous);
		bottomPreviousLandLayout = (LinearLayout) layout.findViewById(R.id.bottom_previous_land);
		addLayout = (LinearLayout) layout.findViewById(R.id.bottom_delete);
		bottomDeleteLandLayout = (LinearLayout) layout.findViewById(R.id.bottom_delete_land);
		securityHidden = (LinearLayout) layout.findViewById(R.id.title_bar_layout);
		optionLayout = (LinearLayout) layout.findViewById(R.id.title_layout);
		durationValueRow = (LinearLayout) layout.findViewById(R.id.icon_layout1);

		sceneContainer = (LinearLayout) layout.findViewById(R.id.top_layout);
		previousText = (TextView) layout.findViewById(R.id.text_previous);
		alphaLabel = (TextView) layout.findViewById(R.id.text_delete);
		titleEdit = (EditText) layout.findViewById(com.zenvivio.libm2m.R.id.title);
		iconView = (ImageView) layout.findViewById(com.zenvivio.libm2m.R.id.icon);

		prevIcon = (ImageView) layout.findViewById(R.id.img_previous_land);
		deleteLandImage = (ImageView) layout.findViewById(R.id.img_delete_land);

		deleteImage = (ImageView) layout.findViewById(R.id.img_delete);
		macroPager = (ViewPager) layout.findViewById(R.id.viewpager);

		return layout;
	}

	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// The receiver is registered in onResume and unregistered here, so broadcasts to TAG are
		// handled only while the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
		Global_Value.sSensorObservable.reFreshObserver();
		if (loadingDialog != null)
			loadingDialog.cancel();
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();

		// Local broadcasts with action TAG reach updateReceiver.
		IntentFilter item = new IntentFilter(TAG);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				updateReceiver, item);
	}

	/**
	 * Grid of the room icons offered by showIconPicker. A tap closes the picker, shows the icon
	 * and stores its name in iconView's tag for save.
	 */
	class RoomIconAdapter extends BaseAdapter {
		private ArrayList<String> iconNames;
		private Context context;

		public RoomIconAdapter(Context _context, ArrayList<String> names) {
			context = _context;
			iconNames = names;
		}

		@Override
		public int getCount() {
			return iconNames.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			IconHolder holder;
			if (convertView == null) {
				holder = new IconHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_room_icon, parent, false);
				holder.icon = (ImageView) convertView.findViewById(R.id.Image);
				if (holder.icon.getLayoutParams() != null) {
					ViewUtil.scaleView(context, (View) holder.icon);
				}
				convertView.setTag(holder);
			} else {
				holder = (IconHolder) convertView.getTag();
			}

			// The picker image is looked up with type "scene", while the chosen icon for iconView
			// is looked up with type "room".
			Bitmap bmp = ViewUtil.decodeBitmap(
					getActivity(),
					ViewUtil.getResourceId(getActivity(),
							iconNames.get(position), "scene"));
			holder.icon.setImageBitmap(bmp);
			holder.icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					iconDialog.dismiss();
					iconView.setImageResource(ViewUtil.getResourceId(context,
							iconNames.get(position), "room"));
					iconView.setTag(iconNames.get(position));
				}
			});

			return convertView;
		}

		private class IconHolder {
			public ImageView icon;
		}
	}

	/**
	 * Two pages inside addPanel: page 0 shows the sensors in the given list and page 1 the stored
	 * scenes. getItemPosition returns POSITION_NONE, so a data change rebuilds both pages.
	 */
	private class ScenePagerAdapter extends PagerAdapter {
		private Context context;
		private List<Sensor> sensors;

		ScenePagerAdapter(Context context, List<Sensor> sensors) {
			this.context = context;
			this.sensors = sensors;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = createPage(position);
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View) object);
		}

		@SuppressLint("InflateParams")
		View createPage(final int position) {
			View view = null;
			if (position == 0) {
				view = LayoutInflater.from(context).inflate(
						R.layout.view_info_then_device, null);
			} else if (position == 1) {
				view = LayoutInflater.from(context).inflate(
						R.layout.view_info_then_scene, null);
			}
			if (view != null) {
				// The listener returns false, so touches are not consumed and still reach the
				// page's children and the pager.
				view.setOnTouchListener(new View.OnTouchListener() {

					@SuppressLint("ClickableViewAccessibility")
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
			}

			bindPage(view, position);
			return view;
		}

		// Page 0 shows the device grid, page 1 the scene grid; the other tab text switches pages.
		private void bindPage(View view, int position) {
			if (position == 0) {
				GridView gridView = (GridView) view
						.findViewById(R.id.grid);
				FrameLayout layout = (FrameLayout) view
						.findViewById(R.id.then_device_frame);

				TextView deviceText = (TextView) view
						.findViewById(R.id.text_device);
				TextView sceneText = (TextView) view.findViewById(R.id.text_scene);
				ImageView imageMask = (ImageView) view.findViewById(com.zenvivio.libm2m.R.id.image);

				ViewUtil.scaleView(context, gridView);
				ViewUtil.resizeImage(context, imageMask);
				ViewUtil.scaleView(context, imageMask);
				ViewUtil.scaleView(context, deviceText);
				ViewUtil.scaleView(context, sceneText);

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) deviceText
						.getLayoutParams();
				// The margins are multiplied by the integer part of the screen rate, then scaled
				// by scaleSize.
				int rate = (int) ViewUtil.getScreenRate(getActivity());
				params.setMargins(
						ViewUtil.scaleSize(getActivity(), params.leftMargin * rate),
						ViewUtil.scaleSize(getActivity(), params.topMargin * rate),
						ViewUtil.scaleSize(getActivity(), params.rightMargin * rate),
						ViewUtil.scaleSize(getActivity(), params.bottomMargin * rate));
				setPageClick(sceneText, 1);

				// sensorAdapter is replaced each time page 0 is built; the delete and scene-add
				// handlers call setData on whichever one is current.
				sensorAdapter = new SensorAdapter2(
						context, sensors);
				// One column more than the macro grids: 2 in portrait, 3 in landscape.
				gridView.setNumColumns(columnCount + 1);
				gridView.setAdapter(sensorAdapter);
				// The frame takes layout weight 3 in landscape and 5 in portrait.
				layout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT,
						Global_Value.landScapeMode ? 3 : 5));

			} else if (position == 1) {

				GridView gridView = (GridView) view
						.findViewById(R.id.grid);

				FrameLayout layout = (FrameLayout) view
						.findViewById(R.id.then_scene_frame);

				TextView sceneText = (TextView) view.findViewById(R.id.text_scene);
				TextView deviceText = (TextView) view
						.findViewById(R.id.text_device);
				ImageView imageMask = (ImageView) view.findViewById(com.zenvivio.libm2m.R.id.image);

				ViewUtil.scaleView(context, gridView);
				ViewUtil.resizeImage(context, imageMask);
				ViewUtil.scaleView(context, imageMask);
				ViewUtil.scaleView(context, sceneText);
				ViewUtil.scaleView(context, deviceText);

				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sceneText
						.getLayoutParams();
				int rate = (int) ViewUtil.getScreenRate(getActivity());
				params.setMargins(
						ViewUtil.scaleSize(getActivity(), params.leftMargin * rate),
						ViewUtil.scaleSize(getActivity(), params.topMargin * rate),
						ViewUtil.scaleSize(getActivity(), params.rightMargin * rate),
						ViewUtil.scaleSize(getActivity(), params.bottomMargin * rate));
				setPageClick(deviceText, 0);

				// Stored scenes from Global_Value.sceneInfos; tapping one copies its components
				// into the macro.
				SceneAdapter sceneAdapter = new SceneAdapter(
						context, Global_Value.sceneInfos);
				gridView.setNumColumns(columnCount + 1);
				gridView.setAdapter(sceneAdapter);

				layout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT,
						Global_Value.landScapeMode ? 3 : 5));
			}
		}

		private void setPageClick(final View view, final int position) {
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Switches addPanel between its device page and its scene page.
					addPanel.setCurrentItem(position);
				}
			});
		}
	}

    /**
     * 三個頁面: IF、THEN、選項
     */
    private class MacroPagerAdapter extends PagerAdapter {
        private Context context;
        /**
         * setupContent passes the macro field, so edits made through macroInfo here change the
         * same object save sends.
         */
        private MacroInfo macroInfo;

        MacroPagerAdapter(Context context, MacroInfo macroInfo) {
            this.context = context;

            this.macroInfo = macroInfo;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View v = createPageView(position);

            container.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        /**
         * 依據頁面序號建立各個 tab 頁面相對應的畫面
         * @param position 頁面序號
         * @return 頁面 view
         */
        @SuppressLint("InflateParams")
        View createPageView(int position) {
            View v = null;

            if (position == 0) {
                v = LayoutInflater.from(context).inflate(R.layout.view_info_macro_if, null);
            } else if (position == 1) {
                v = LayoutInflater.from(context).inflate(R.layout.view_info_macro_then, null);
            } else if (position == 2) {
                v = LayoutInflater.from(context).inflate(R.layout.view_info_macro_option, null);
            }

            if (v != null) {
                // 不攔截 touch 事件
                v.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
            }

            // setupPage also stores the page's grids and views in fragment fields, which the
            // handlers elsewhere use.
            setupPage(v, position);

            return v;
        }

        /**
         * 設定頁面的畫面元件
         * @param v 頁面 view
         * @param position 頁面序號
         */
        @SuppressLint("SetTextI18n")
        private void setupPage(View v, int position) {

            if (position == 0) {
                // ifGrid and extraGrid are fields and are reassigned whenever this page is
                // rebuilt.
                ifGrid = (GridView) v.findViewById(R.id.grid);
                extraGrid = (GridView) v.findViewById(R.id.grid1);

                TextView ifTitle = (TextView) v.findViewById(R.id.text_if);
                TextView thenTextView = (TextView) v.findViewById(R.id.text_then);
                ImageView titleIcon = (ImageView) v.findViewById(com.zenvivio.libm2m.R.id.image);

                LinearLayout center = (LinearLayout) v.findViewById(R.id.layout_center_background);

                if (Global_Value.landScapeMode) {
                    // Text size and header height depend on orientation: 29 and 35 units in
                    // landscape, 40 and 46 in portrait.
                    ifTitle.setTextSize(29/ViewUtil.getScaleFactor(getActivity()));
                    center.getLayoutParams().height =(int) (35 * ViewUtil.getUnitSize
                            (getActivity()));
                } else {
                    ifTitle.setTextSize(40/ViewUtil.getScaleFactor(getActivity()));
                    center.getLayoutParams().height =(int) (46 * ViewUtil.getUnitSize
                            (getActivity()));
                }

                ViewUtil.applyStyle(context, ifTitle);
                ViewUtil.applyStyle(context, thenTextView);
                ViewUtil.applyStyle(context, ifGrid);
                ViewUtil.applyStyle(context, extraGrid);

                ViewUtil.applyImageStyle(context, titleIcon);
                ViewUtil.applyStyle(context, titleIcon);

                bindTabSwitch(thenTextView, 1);
                ViewUtil.applyStyle(context, (View) center);

                ifAdapter = new TriggerAdapter(context, macroInfo);
                ifGrid.setAdapter(ifAdapter);

                // The enabled map must be filled before the SensorAdapter constructor, which hides
                // channels by it.
                initSensorStates(availableSensors2);
                extraAdapter = new SensorAdapter(context, availableSensors2);
                extraGrid.setAdapter(extraAdapter);
                extraGrid.setVisibility(ifVisible ? View.VISIBLE : View.GONE);

                // A one-element array so the click listener can change it; 1 means expanded.
                final int[] isContainerLayoutExpanded = {0};
                final Animation animationExpansion = AnimationUtils.loadAnimation(getActivity(), R.anim.scale2);
                final Animation animationContraction = AnimationUtils.loadAnimation(getActivity(), R.anim.scale);

                dateLayout = (LinearLayout) v.findViewById(R.id.layout_date);
                final LinearLayout background = (LinearLayout) v.findViewById(R.id.background);
                LinearLayout background2 = (LinearLayout) v.findViewById(R.id.background2);
                LinearLayout deleteImgLayout = (LinearLayout) v.findViewById(R.id.delete_img_layout);
                containerLayout = (LinearLayout) v.findViewById(R.id.layout_date_detail);
                ImageView dateIcon = (ImageView) v.findViewById(R.id.date_icon);
                final ImageView btn1 = (ImageView) v.findViewById(R.id.btn1);
                ImageView deleteImg = (ImageView) v.findViewById(R.id.delete_img);
                TextView dateText = (TextView) v.findViewById(R.id.date_text);

                ViewUtil.setSpacing(background2, ViewUtil.spacing);
                ViewUtil.setSpacing(containerLayout, ViewUtil.spacing*3);
                ViewUtil.applyDateStyle(context, dateLayout);

                ViewUtil.applyStyle(context, dateIcon);
                ViewUtil.applyStyle(context, btn1);
                ViewUtil.applyImageStyle(getActivity(), deleteImg);
                ViewUtil.applyStyle(context, dateText);

                // The schedule editor is created here only when a schedule exists; otherwise the
                // date row in SensorAdapter creates it later.
                if (ifSchedule != null || dateSchedule!= null) {
                    dateLayout.setVisibility(View.VISIBLE);

                    View contentView = createDateDetailView();
                    containerLayout.addView(contentView);

                }

                deleteImgLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setMessage(getActivity().getString(R.string.string_builder_title_confirm_delete));

                        builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dateLayout.setVisibility(View.GONE);

                                // Both schedules are dropped together. For an existing macro, save
                                // then deletes the stored ones, and updateTriggerRow shows the
                                // THEN row again.
                                ifSchedule = null;
                                dateSchedule = null;

                                updateTriggerRow();

                                dialog.dismiss();
                            }
                        });

                        builder.setNegativeButton(R.string.string_button_cancel, null);

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });

                btn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isContainerLayoutExpanded[0] == 1) {
                            isContainerLayoutExpanded[0] = 0; /*0 is collapsed*/
                            containerLayout.startAnimation(animationContraction);
                            background.setBackgroundResource(R.drawable.bg_none);
                            animationContraction.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    containerLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }
                        else {
                            isContainerLayoutExpanded[0] = 1;
                            // Kept INVISIBLE while the expand animation runs and made VISIBLE when
                            // it ends.
                            containerLayout.setVisibility(View.INVISIBLE);
                            containerLayout.startAnimation(animationExpansion);
                            animationExpansion.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    containerLayout.setVisibility(View.VISIBLE);
                                    background.setBackgroundResource(R.drawable.bg_item_w);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                        }

                        //refreshing the image
                        btn1.setImageResource((isContainerLayoutExpanded[0] == 0) ? R.drawable.g_listr : R.drawable.g_listd);

                        // Opening or closing the schedule editor also closes the trigger
                        // candidates.
                        extraGrid.setVisibility(View.GONE);
                        ifVisible = false;
                    }
                });
            } else if (position == 1) {
                // sceneGrid, addPanel and buttonLayout are bound here, so the handlers that use
                // them only work once page 1 exists.
                sceneGrid = v.findViewById(R.id.grid);
                addPanel = (ViewPager) v.findViewById(R.id.add_then_viewpager);

                TextView addTitle = (TextView) v.findViewById(R.id.text_then);
                TextView ifTitle = (TextView) v.findViewById(R.id.text_if);
                TextView optionTitle = (TextView) v.findViewById(R.id.text_option);

                ImageView addIcon = (ImageView) v.findViewById(com.zenvivio.libm2m.R.id.image);
                ImageView addOpIcon = (ImageView) v.findViewById(R.id.image1);

                LinearLayout center = (LinearLayout) v.findViewById(R.id.layout_center_background);
                buttonLayout =  (LinearLayout) v.findViewById(R.id.then_layout);

                if (Global_Value.landScapeMode) {
                    addTitle.setTextSize(29/ViewUtil.getScaleFactor(getActivity()));
                    center.getLayoutParams().height =(int) (35 * ViewUtil.getUnitSize
                            (getActivity()));
                } else {
                    addTitle.setTextSize(40/ViewUtil.getScaleFactor(getActivity()));
                    center.getLayoutParams().height =(int) (46 * ViewUtil.getUnitSize
                            (getActivity()));
                }

                sceneGrid.setNumColumns(columnCount);

                // Called again here because buttonLayout has just been bound; earlier calls found
                // it null and did nothing.
                updateTriggerRow();

                ViewUtil.applyStyle(context, sceneGrid);

                ViewUtil.applyImageStyle(context, addIcon);
                ViewUtil.applyImageStyle(context, addOpIcon);
                ViewUtil.applyStyle(context, addIcon);
                ViewUtil.applyStyle(context, addOpIcon);

                ViewUtil.applyStyle(context, addTitle);
                ViewUtil.applyStyle(context, ifTitle);
                ViewUtil.applyStyle(context, optionTitle);

                bindTabSwitch(ifTitle, 0);
                bindTabSwitch(optionTitle, 2);

                ViewUtil.applyStyle(context, (View) center);

                adapter = new MacroAdapter(context, macroInfo);
                sceneGrid.setAdapter(adapter);

                // addThenAdapter being non-null is what buildSensorList checks to know that page 1
                // already exists.
                addThenAdapter = new ScenePagerAdapter(context, availableSensors);

                addPanel.setAdapter(addThenAdapter);
                addPanel.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // The position reported while scrolling is stored, so a rebuilt page opens
                        // addPanel on the same inner page.
                        currentPage = position;
                    }

                    @Override
                    public void onPageSelected(int position) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });

                try {
                    addPanel.setCurrentItem(currentPage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The add panel keeps its open or closed state across page rebuilds through
                // editMode.
                addPanel.setVisibility(!editMode ? View.GONE : View.VISIBLE);


            } else if (position == 2) {
                LinearLayout optionBackground = (LinearLayout) v.findViewById(R.id.detail_layout);

                LinearLayout layout1 = (LinearLayout) v.findViewById(R.id.layout1);
                LinearLayout layout2 = (LinearLayout) v.findViewById(R.id.layout2);
                LinearLayout layout3 = (LinearLayout) v.findViewById(R.id.layout3);
                LinearLayout layout4 = (LinearLayout) v.findViewById(R.id.layout4);

                TextView optionText = (TextView) v.findViewById(R.id.text_then);
                TextView optionText2 = (TextView) v.findViewById(R.id.text_option);
                TextView optionText3 = (TextView) v.findViewById(R.id.text_duration);
                TextView optionText4 = (TextView) v.findViewById(R.id.text_notification);
                TextView optionText5 = (TextView) v.findViewById(R.id.text_hide);
                TextView optionText6 = (TextView) v.findViewById(R.id.text_off_mode);

                durationView = (TextView) v.findViewById(R.id.text_status);

                ImageView optionIcon = (ImageView) v.findViewById(com.zenvivio.libm2m.R.id.image);

                notifySwitch = (ImageView) v.findViewById(R.id.switch1);
                invisibleSwitch = (ImageView) v.findViewById(R.id.switch2);
                durationSwitch =(ImageView) v.findViewById(R.id.switch3);

                LinearLayout center = (LinearLayout) v.findViewById(R.id.layout_center_background);
                if (Global_Value.landScapeMode) {
                    optionText2.setTextSize(29/ViewUtil.getScaleFactor(getActivity()));
                    center.getLayoutParams().height =(int) (35 * ViewUtil.getUnitSize
                            (getActivity()));
                } else {
                    optionText2.setTextSize(40/ViewUtil.getScaleFactor(getActivity()));
                    center.getLayoutParams().height =(int) (46 * ViewUtil.getUnitSize
                            (getActivity()));
                }

                // Shown as on only when the list is exactly ["pns"].
                notifySwitch.setImageResource(macroInfo.enabled_notifications != null && (macroInfo.enabled_notifications.size() == 1 && macroInfo.enabled_notifications.get(0).equals("pns")) ? R.drawable.g_enable01 : R.drawable.g_disable01);
                invisibleSwitch.setImageResource(macroInfo.invisible == 1 ? R.drawable.g_enable01 : R.drawable.g_disable01);
                durationSwitch.setImageResource(macroInfo.duration_type == 1 ? R.drawable.g_enable01 : R.drawable.g_disable01);

                // Seconds are shown in the largest unit whose limit they pass, with integer
                // division: 45 gives "45 <sec>", 90 gives "1 <minute>", 3600 gives "60 <minute>"
                // and 7200 gives "2 <hour>".
                int durationValue = macroInfo.duration;
                if (durationValue <= 60) {
                    durationView.setText(durationValue + " " + getString(R.string.string_UI_sec));
                }
                else if (durationValue <= 3600) {
                    durationView.setText(durationValue/60 + " " + getString(R.string.string_UI_minute));
                }
                else {
                    durationView.setText(durationValue/3600 + " " + getString(R.string.string_UI_hour));
                }

                ViewUtil.applyStyle(getActivity(), optionBackground);
                ViewUtil.applyBackground(getActivity(), layout1);
                ViewUtil.applyBackground(getActivity(), layout2);
                ViewUtil.applyBackground(getActivity(), layout3);
                ViewUtil.applyBackground(getActivity(), layout4);
                ViewUtil.setSpacing(layout1, ViewUtil.spacing);
                ViewUtil.setSpacing(layout2, ViewUtil.spacing);
                ViewUtil.setSpacing(layout3, ViewUtil.spacing);
                ViewUtil.setSpacing(layout4, ViewUtil.spacing);

                ViewUtil.applyImageStyle(context, optionIcon);
                ViewUtil.applyStyle(context, optionIcon);
                ViewUtil.applyStyle(context, notifySwitch);
                ViewUtil.applyStyle(context, invisibleSwitch);
                ViewUtil.applyStyle(context, durationSwitch);


                ViewUtil.applyStyle(context, optionText);
                ViewUtil.applyStyle(context, optionText2);
                ViewUtil.applyStyle(context, optionText3);
                ViewUtil.applyStyle(context, optionText4);
                ViewUtil.applyStyle(context, optionText5);
                ViewUtil.applyStyle(context, optionText6);
                ViewUtil.applyStyle(context, durationView);

                bindTabSwitch(optionText, 1);
                ViewUtil.applyStyle(context, (View) center);

                durationView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The read-only macro's duration cannot be changed here.
                        if (readOnly) {
                            return;
                        }
                        DialogHelper.showDurationDialog(context, durationView);
                    }
                });

                notifySwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String target;
                        // Each tap leaves exactly one entry, "pns" or "", which is the
                        // single-entry shape save and putNotificationChanges check for.
                        if(macroInfo.enabled_notifications != null && (macroInfo.enabled_notifications.size() == 1 && macroInfo.enabled_notifications.get(0).equals("pns"))){
                            notifySwitch.setImageResource(R.drawable.g_disable01);
                            macroInfo.enabled_notifications.clear();
                            target = "";
                        }
                        else {
                            notifySwitch.setImageResource(R.drawable.g_enable01);
                            macroInfo.enabled_notifications.clear();
                            target = "pns";
                        }
                        macroInfo.enabled_notifications.add(target);
                    }
                });

                invisibleSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 0 becomes 1, and any other value becomes 0.
                        macroInfo.invisible = (macroInfo.invisible == 0) ? 1:0;
                        invisibleSwitch.setImageResource(macroInfo.invisible == 1 ? R.drawable.g_enable01 : R.drawable.g_disable01);
                    }
                });

                durationSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        macroInfo.duration_type = (macroInfo.duration_type == 0) ? 1:0;
                        durationSwitch.setImageResource(macroInfo.duration_type== 1 ? R.drawable.g_enable01 : R.drawable.g_disable01);
                    }
                });
            }
        }

        /**
         * 各個 tab 文字內容的 touch 事件要切換到相對應的 tab
         * @param v tab 文字介面
         * @param position tab 序號
         */
        private void bindTabSwitch(View v, final int position) {
            // Switching tabs also closes the trigger candidates and the add panel and resets their
            // flags.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    macroPager.setCurrentItem(position);
                    extraGrid.setVisibility(View.GONE);
                    addPanel.setVisibility(View.GONE);
                    ifVisible = false;
                    editMode = false;
                }
            });
        }

    }

    /**
     * Grid of the macro's scene components plus a trailing add row. Each row's views depend on the
     * component's functype, and their handlers write values straight into the SensorComps objects
     * of the macro.
     */
    class MacroAdapter extends BaseAdapter {

        private Context context;
        private MacroInfo macroInfo;

        MacroAdapter(Context c, MacroInfo m) {
            context = c;
            // With pan26_all set and a PAN26 channel 0 in the scene, a -3 placeholder is put first
            // unless one is already there; otherwise any placeholder is removed. The constructor
            // changes the component list of the macro passed in, which is why callers build a new
            // adapter after adding or deleting components.
            if (Global_Value.pan26_all && containsPan26Sensor(m.sceneInfo)) {
                Boolean panExists = false;
                for (SensorComps comps : m.sceneInfo.sensorComps) {
                    if (comps.sensor.getChannel().functype == -3) {
                        panExists = true;
                        break;
                    }
                }
                if (!panExists) {
                    // Put a placeholder pan entry in front of the scene's components
                    ArrayList<SensorComps> list2 = new ArrayList<SensorComps>();
                    Channel channel = new Channel(-3);
                    Sensor sensor = new Sensor(getActivity(), channel);
                    list2.add(new SensorComps(getActivity(), sensor, 0));
                    list2.addAll(m.sceneInfo.sensorComps);
                    m.sceneInfo.sensorComps = list2;
                }
            } else {
                for (SensorComps comps : m.sceneInfo.sensorComps) {
                    if (comps.sensor.getChannel().functype == -3) {
                        m.sceneInfo.sensorComps.remove(comps);
                        break;
                    }
                }
            }

            macroInfo = m;
        }

        @Override
        public int getCount() {
            // One extra position for the add row after the last component.
            return macroInfo.sceneInfo.sensorComps.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private Boolean containsPan26Sensor(SceneInfo info) {
            Boolean exist = false;
            for (SensorComps comps : info.sensorComps) {
                Sensor sensor_ = comps.sensor;
                if (sensor_.getDevice().isPan26 && sensor_.getChannel().chid == 0) {
                    exist = true;
                    break;
                }
            }
            return exist;
        }

        @Override
		@SuppressLint("SetTextI18n")
        public View getView(final int position, View view, ViewGroup arg2) {
            View view1;
            // Positions 0 to size - 1 are components; position size is the add row.
            if (position != macroInfo.sceneInfo.sensorComps.size()) {
                final SensorComps comps = macroInfo.sceneInfo.sensorComps.get(position);
                view1 = comps.createSensorCompsView(getActivity());
                // Use the matching sensor from the global list, else the component's own sensor
                Sensor sensor = comps.getSensor();
                Iterator<Sensor> sensorIterator = Global_Value.sensors.iterator();
                while (sensorIterator.hasNext()) {
                    Sensor globalSensor = sensorIterator.next();
                    if (globalSensor.isTheSameSensor(comps.getSensor())) {
                        sensor = globalSensor;
                        break;
                    }
                }
                SensorComps component = comps;
                // A one-element array so the listeners of this row can read and update the value
                // shown.
                final int[] valueHolder = new int[1];
                valueHolder[0] = component.getValue();

                FrameLayout backgroundLayout = (FrameLayout) view1.findViewById(R.id.background);
                backgroundLayout.getLayoutParams().height = ViewUtil.itemHeight;

                final Sensor finalLocalSensor = sensor;
                final LinearLayout deleteLayout = (LinearLayout) view1.findViewById(R.id.delete_img_layout);
                ImageView deviceIcon = (ImageView) view1.findViewById(R.id.device_icon);
                TextView titleText = (TextView) view1.findViewById(com.zenvivio.libm2m.R.id.title);
                titleText.setText(sensor.getChannel().name);
                deviceIcon.setImageResource(sensor.getIconResId());
                // The -3 placeholder gets no delete handler.
                if (sensor.getChannel().functype != -3) {
                    deleteLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getActivity().getString(R.string.string_builder_title_confirm_delete));
                            builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                                @SuppressLint("SetTextI18n")
                                public void onClick(DialogInterface ds, int i) {
                                    // Deleting a siren component (functype 1) also clears the
                                    // built-in siren, so it is not sent.
                                    macroInfo.sceneInfo.sensorComps.remove(comps);
                                    if (comps.sensor.getChannel().functype == 1)
                                        macroInfo.sceneInfo.buildinSiren = null;
                                    // The sensor returns to availableSensors unless its functype
                                    // is 46 or 0; with multiComps on, only a -5 sensor returns.
                                    if ((comps.sensor.getChannel().functype != 46) && (comps.sensor.getChannel().functype != 0) && ((!Global_Value.multiComps) || (comps.sensor.getChannel().functype == -5)))
                                        availableSensors.add(finalLocalSensor);
                                    // Deleting channel 0 of a PAN26 device rebuilds the adapter
                                    // and the sensor lists, since the placeholder and
                                    // enabledSensors may change.
                                    if ((finalLocalSensor.getDevice().isPan26) && (finalLocalSensor.getChannel().chid == 0)) {
                                        adapter = new MacroAdapter(context, macroInfo);
                                        sceneGrid.setAdapter(adapter);
                                        buildSensorList();
                                    } else
                                        adapter.notifyDataSetChanged();
                                    if (sensorAdapter != null)
                                        sensorAdapter.setData(getActivity(), availableSensors);
                                    // With no components left, the alarm summary shows tone 0.
                                    if (macroInfo.sceneInfo.sensorComps.size() == 0) {
                                        int triggerDuration = macroInfo.triggers.size() > 0 ? (macroInfo.triggers.get(0)).duration : 0;
                                        int macroDuration = macroInfo.duration;
                                        if (durationText != null)
                                            durationText.setText(getString(R.string.string_UI_home_security_trigger_duration) + triggerDuration + "S/" + getString(R.string.string_UI_home_security_siren_tone) + "0/" + getString(R.string.string_UI_home_security_duration) + macroDuration + "S");
                                        adapter.notifyDataSetChanged();
                                    }
                                    ds.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.string_button_cancel, null);
                            builder.create().show();
                        }
                    });
                }
                if (sensor.getChannel().functype == 41) {
                    TextView valueText = (TextView) view1.findViewById(R.id.value);
                    SeekBar valueBar = (SeekBar) view1.findViewById(R.id.Bar);
                    final ImageView colorFilterView = (ImageView) view1.findViewById(R.id.color_filter);
                    int[] rgb = ColorConverter.decodeToRgb(comps.getZigbee_switch_color());
                    // The colour preview uses the stored colour decoded by
                    // ColorConverter.decodeToRgb.
                    colorFilterView.setColorFilter(Color.rgb(rgb[0], rgb[1], rgb[2]));
                    colorFilterView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            DialogHelper.showColorDialog(getActivity(), comps , colorFilterView);
                        }
                    });
                    valueBar.setMax(99);
                    // Values above 99 are shown as 99 %; the stored value is not changed until the
                    // bar is moved.
                    if(valueHolder[0] > 99) {
                        valueBar.setProgress(99);
                        valueText.setText("99 %");
                    }
                    else {
                        valueBar.setProgress(valueHolder[0]);
                        valueText.setText(String.valueOf(valueHolder[0]) + " %");
                    }
                    valueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            valueText.setText(String.valueOf(seekBar.getProgress()) + " %");
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }
                        // The value is stored only when the touch ends; onProgressChanged only
                        // updates the text.
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            valueText.setText(String.valueOf(seekBar.getProgress()) + " %");
                            valueHolder[0] = seekBar.getProgress();
                            comps.setValue(getActivity(), valueHolder[0]);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else
                if (sensor.getChannel().functype == 24) {
                    final TextView valueText = (TextView) view1.findViewById(R.id.value);
                    SeekBar valueBar = (SeekBar) view1.findViewById(R.id.Bar);
                    ((TextView)view1.findViewById(R.id.status)).setText(sensor.getSensorView().getStatus());
                    valueBar.setMax(99);
                    if(valueHolder[0] > 99) {
                        valueBar.setProgress(99);
                        valueText.setText("99 %");
                    }
                    else {
                        valueBar.setProgress(valueHolder[0]);
                        valueText.setText(String.valueOf(valueHolder[0]) + " %");
                    }
                    valueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            valueText.setText(String.valueOf(seekBar.getProgress()) + " %");
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            valueText.setText(String.valueOf(seekBar.getProgress()) + " %");
                            valueHolder[0] = seekBar.getProgress();
                            comps.setValue(getActivity(), valueHolder[0]);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else
                if (sensor.getChannel().functype == 26) {
                    final TextView valueText = (TextView) view1.findViewById(R.id.value);
                    final SeekBar valueBar = (SeekBar) view1.findViewById(R.id.Bar);
                    final ImageView stopButton = (ImageView) view1.findViewById(R.id.btn_stop);
                    ((TextView) view1.findViewById(R.id.status)).setText(sensor.getSensorView().getStatus());
                    valueBar.setMax(99);
                    // Value that stands for "stop" on this curtain type
                    final int stopCode = ((sensor.getDevice().isPan26) || (sensor.getInterface().home_id.equals("PAN27")))? 255 : 103;
                    // A stored stop code shows the bar at 0 and the stop icon; for example, a
                    // PAN26 curtain holding 255 shows "0 %".
                    int shownProgress = valueHolder[0] == stopCode ? 0 : valueHolder[0];
                    valueBar.setProgress(shownProgress);
                    valueText.setText(shownProgress + " %");
                    int iconRes = valueHolder[0] == stopCode ? R.drawable.ic_curtain_stop : R.drawable.ic_curtain_play;
                    stopButton.setImageResource(iconRes);
                    stopButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The button toggles between the stop code and 0 and resets the bar to
                            // 0.
                            if (valueHolder[0] == stopCode)
                                valueHolder[0] = 0;
                            else
                                valueHolder[0] = stopCode;
                            valueBar.setProgress(0);
                            int i = valueHolder[0] == stopCode ? R.drawable.ic_curtain_stop : R.drawable.ic_curtain_play;
                            stopButton.setImageResource(i);
                            comps.setValue(getActivity(), valueHolder[0]);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    valueBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            valueText.setText(String.valueOf(seekBar.getProgress()) + " %");
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Moving the bar ends the stop state.
                            stopButton.setImageResource(R.drawable.ic_curtain_play);
                            valueText.setText(String.valueOf(seekBar.getProgress()) + " %");
                            valueHolder[0] = seekBar.getProgress();
                            comps.setValue(getActivity(), valueHolder[0]);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else
                if ((sensor.getChannel().functype != 25) && (sensor.getChannel().functype != 1)) {
                    if ((sensor.getChannel().functype != 32) && (sensor.getChannel().functype != 33) && (sensor.getChannel().functype != 34)) {
                        if ((sensor.getChannel().functype == 28) && (sensor.getChannel().chid == 0)) {
                            String modeLabel;
                            TextView statusText = (TextView) view1.findViewById(R.id.status);
                            // Values 251 to 254 have mode labels; any other value shows an empty
                            // status.
                            switch (comps.getValue()) {
                                default:
                                    modeLabel = "";
                                    break;
                                case 254:
                                    modeLabel = getString(R.string.string_UI_pan26_dimmer_off2);
                                    break;
                                case 253:
                                    modeLabel = getString(R.string.string_UI_pan26_dimmer_on2);
                                    break;
                                case 252:
                                    modeLabel = getString(R.string.string_UI_pan26_relay_off);
                                    break;
                                case 251:
                                    modeLabel = getString(R.string.string_UI_pan26_relay_on);
                            }
                            statusText.setText(modeLabel);
                            final TextView finalStatusText = statusText;
                            statusText.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    DialogHelper.showPan26ModeDialog(getActivity(), comps, finalStatusText);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else if (sensor.getChannel().functype == -3) {
                            // The placeholder's whole row opens the quick setting dialog for the
                            // PAN26 channels in the scene. It returns early, so no other handler
                            // is attached.
                            titleText.setText(getString(R.string.string_UI_pan26_quick_setting));
                            view1.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    DialogHelper.showQuickSettingDialog(getActivity(), macroInfo.sceneInfo, allSensors, false);
                                }
                            });
                            return view1;
                        } else if (sensor.getChannel().functype == 28) {
                            TextView textView = (TextView) view1.findViewById(R.id.status);
                            setStatusText(textView, valueHolder[0]);
                            textView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    DialogHelper.showStatusDialog(getActivity(), comps, textView);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else if (sensor.getChannel().functype == 46) {
                            TextView textView = (TextView) view1.findViewById(R.id.status);
                            setSecondsText(textView, valueHolder[0]);
                            textView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    DialogHelper.showSecondsDialog(getActivity(), comps);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else if (sensor.getChannel().functype == -5) {
                            TextView delayText = (TextView) view1.findViewById(R.id.status);
                            // The value counts 100 ms steps: 5 shows "500 ms".
                            delayText.setText(valueHolder[0] * 100 + " ms");
                            delayText.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    DialogHelper.showDelayDialog(getActivity(), comps);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else if (sensor.getChannel().functype == 47) {
                            // Functype 47 shows its value and offers no editor.
                            TextView statusText = (TextView) view1.findViewById(R.id.status);
                            statusText.setText(String.valueOf(valueHolder[0]));
                            return view1;
                        } else if (sensor.getChannel().functype == -4) {
                            TextView textView = (TextView) view1.findViewById(R.id.status);
                            setSwitchTimeText(textView, valueHolder[0]);
                            textView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    DialogHelper.showSwitchTimeDialog(getActivity(), comps);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else if (sensor.getChannel().functype == 35) {
                            TextView textView = (TextView) view1.findViewById(R.id.status);
                            setRemoteKeyText(textView, valueHolder[0]);
                            textView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    DialogHelper.showRemoteKeyDialog(getActivity(), comps, textView);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else if (sensor.getChannel().functype == -6) {
                            TextView infoText = (TextView) view1.findViewById(R.id.status);
                            infoText.setText("Info");
                            infoText.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    DialogHelper.showInfoDialog(getActivity(), comps);
                                }
                            });
                        } else {
                            // Default switch row: 255 shows as on, anything else as off. Layouts
                            // that contain the checkbox also store 110 when it is checked and 0
                            // when it is not.
                            ImageView switchIcon = (ImageView) view1.findViewById(R.id.switch1);
                            TextView statusText = (TextView) view1.findViewById(R.id.status);
                            CheckBox switchCheckBox = (CheckBox) view1.findViewById(R.id.get_switch_chb);
                            statusText.setText(sensor.getSensorView().getStatus());
                            switchIcon.setImageResource(valueHolder[0] == 255 ? R.drawable.g_enable01 : R.drawable.g_disable01);
                            if (switchCheckBox != null) {
                                switchCheckBox.setChecked(valueHolder[0] == 110);
                                switchCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        valueHolder[0] = (isChecked ? 110 : 0);
                                        comps.setValue(getActivity(), valueHolder[0]);
                                        switchIcon.setImageResource(R.drawable.g_disable01);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            switchIcon.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // The icon toggles between 0 and 255; any other stored value,
                                    // such as 110, becomes 255.
                                    valueHolder[0] = (valueHolder[0] == 255 ? 0 : 255);
                                    comps.setValue(getActivity(), valueHolder[0]);
                                    switchIcon.setImageResource(valueHolder[0] == 255 ? R.drawable.g_enable01 : R.drawable.g_disable01);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            return view1;
                        }
                    } else {
                        final TextView optionTextView = (TextView) view1.findViewById(R.id.status);
                        String[] options;
                        if (sensor.getChannel().functype == 32) {
                            options = new String[]{"Auto/Auto Low", "Low", "Auto High", "High"};
                            // Functype 32 and 33 values index four fixed labels directly.
                            optionTextView.setText(options[comps.getValue()]);
                        } else if (sensor.getChannel().functype != 33) {
                            // The value maps to the key at index value / 10 - 15
                            Set<String> set = optionNames.keySet();
                            options = set.toArray(new String[set.size()]);
                            // Other option types (34) store tenths of a degree: 150 gives index 0,
                            // "15℃/59°F", and 300 gives index 15, "30℃/86°F". SensorAdapter2
                            // starts functype 34 at 150, the first entry.
                            optionTextView.setText(options[comps.getValue() / 10 - 15]);
                        } else {
                            options = new String[]{"OFF", "Heat", "Cool", "Auto"};
                            optionTextView.setText(options[comps.getValue()]);
                        }
                        final String[] finalOptions = options;
                        optionTextView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The dialog gets the same labels, the component and the status
                                // text.
                                DialogHelper.showOptionDialog(getActivity(), finalLocalSensor.getChannel().functype, finalOptions, comps,
                                        optionTextView);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    ImageView siren1 = (ImageView) view1.findViewById(R.id.siren1);
                    ImageView siren2 = (ImageView) view1.findViewById(R.id.siren2);
                    ImageView siren3 = (ImageView) view1.findViewById(R.id.siren3);
                    ImageView siren4 = (ImageView) view1.findViewById(R.id.siren4);
                    ImageView siren5 = (ImageView) view1.findViewById(R.id.siren5);
                    ImageView siren6 = (ImageView) view1.findViewById(R.id.siren6);
                    ImageView sirenMute = (ImageView) view1.findViewById(R.id.siren_mute);
                    // The read-only macro hides the mute icon, and its icons get no tap handlers
                    // below.
                    if (readOnly) {
                        sirenMute.setVisibility(View.GONE);
                    }
                    // Index 0 is mute, then tones 1 to 6
                    final ArrayList<ImageView> sirenViews = new ArrayList<>();
                    sirenViews.add(sirenMute);
                    sirenViews.add(siren1);
                    sirenViews.add(siren2);
                    sirenViews.add(siren3);
                    sirenViews.add(siren4);
                    sirenViews.add(siren5);
                    sirenViews.add(siren6);
                    final ArrayList<String> whiteIcons = new ArrayList<>();
                    whiteIcons.add("ic_siren_mute_white");
                    whiteIcons.add("ic_siren_1_white");
                    whiteIcons.add("ic_siren_2_white");
                    whiteIcons.add("ic_siren_3_white");
                    whiteIcons.add("ic_siren_4_white");
                    whiteIcons.add("ic_siren_5_white");
                    whiteIcons.add("ic_siren_6_white");
                    final ArrayList<String> redIcons = new ArrayList<>();
                    redIcons.add("ic_siren_mute_red");
                    redIcons.add("ic_siren_1_red");
                    redIcons.add("ic_siren_2_red");
                    redIcons.add("ic_siren_3_red");
                    redIcons.add("ic_siren_4_red");
                    redIcons.add("ic_siren_5_red");
                    redIcons.add("ic_siren_6_red");
                    for (int i = 0; i < sirenViews.size(); i++) {
                        sirenViews.get(i).setImageResource(ViewUtil.getDrawableId(getActivity(), whiteIcons.get(i), "siren"));
                    }
                    // The stored value is the index of the highlighted icon: 0 is mute, 1 to 6 are
                    // the tones.
                    sirenViews.get(valueHolder[0]).setImageResource(ViewUtil.getDrawableId(getActivity(), redIcons.get(valueHolder[0]), "siren"));
                    if (!readOnly) {
                        for (int i = 0; i < sirenViews.size(); i++) {
                            final ImageView sirenView = sirenViews.get(i);
                            final int index = i;
                            sirenView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    for (int j = 0; j < sirenViews.size(); j++) {
                                        sirenViews.get(j).setImageResource(ViewUtil.getDrawableId(getActivity(), whiteIcons.get(j), "siren"));
                                    }
                                    sirenView.setImageResource(ViewUtil.getDrawableId(getActivity(), redIcons.get(index), "siren"));
                                    valueHolder[0] = index;
                                    comps.setValue(getActivity(), valueHolder[0]);
                                    // For the built-in siren the tone is mirrored into
                                    // buildinSiren.siren_type, which the save payloads send.
                                    if (finalLocalSensor.getChannel().functype == 1) {
                                        macroInfo.sceneInfo.buildinSiren.siren_type = valueHolder[0];
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
                return view1;
            } else {

                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                View view2 = layoutInflater.inflate(R.layout.item_sensor_add, arg2, false);

                TextView pulusuTextView = (TextView) view2.findViewById(R.id.plus);
                ViewUtil.applyTextStyle(getActivity(), pulusuTextView);

                ViewUtil.setViewHeight(view2, ViewUtil.itemHeight);
                view2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (addPanel != null) {
                            // 8 and 0 are View.GONE and View.VISIBLE: the tap closes the panel
                            // when editMode is true and opens it otherwise, then flips editMode.
                            addPanel.setVisibility(editMode ? 8 : 0);
                            if (editMode == true) {
                                Global_Value.sSensorObservable.reFreshObserver();
                            }
                            // Scrolls the grid to its end, where new components appear.
                            sceneGrid.setSelection(macroInfo.sceneInfo.sensorComps.size());
                            editMode = !editMode;
                        }
                    }
                });
                view1 = view2;
            }
            return view1;
        }
    }

    /**
     * Grid of stored scenes on page 1 of addPanel; a tap copies the scene's components into the
     * macro.
     */
    class SceneAdapter extends BaseAdapter {

        private Context context;
        private List<SceneInfo> sceneList;

        SceneAdapter(Context c, List<SceneInfo> recommendedScenes) {
            context = c;
            this.sceneList = recommendedScenes;
        }

        @Override
        public int getCount() {
            return sceneList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int c, View view, ViewGroup arg2) {
            try {
                // Each row works on a clone of the stored scene, and the click adds that clone's
                // components.
                final SceneInfo scene = (SceneInfo) sceneList.get(c).clone();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_scene, arg2, false);
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.background);
                ImageView imageView = (ImageView) view.findViewById(R.id.scene_icon);
                TextView textView = (TextView) view.findViewById(R.id.scene_name);
                TextView count = (TextView) view.findViewById(R.id.num);
                count.setVisibility(View.INVISIBLE);
                ViewUtil.applyIconTint(getActivity(), imageView);
                textView.setTextSize(ViewUtil.scaleTextSize(context, (int) textView.getTextSize()) / ViewUtil.screenScale(getActivity()));
                ViewUtil.setCardHeight(layout, ViewUtil.cardHeight);
                imageView.setImageResource(ViewUtil.getIconResource(context, scene.iconName, "scene"));
                textView.setText(scene.title);
                layout.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View view) {
                        // A component is added only when the macro has no component with the same
                        // sensor.
                        for (SensorComps comps : scene.sensorComps) {
                            Boolean exist = false;
                            for (SensorComps comps2 : macro.sceneInfo.sensorComps) {
                                if (comps.sensor.isTheSameSensor(comps2.sensor)) {
                                    exist = true;
                                    break;
                                }
                            }
                            if (!exist) {
                                // The read-only macro takes only switches (25) and sirens (1).
                                // They get the value of the first existing component so that all
                                // share one tone; when the macro is empty, the summary text is
                                // updated with the scene's value instead.
                                if (readOnly) {
                                    // Only switches and sirens can be added in this mode
                                    if (comps.sensor.getChannel().functype != 25 && comps.sensor.getChannel().functype != 1) {
                                        continue;
                                    }
                                    if (macro.sceneInfo.sensorComps.size() > 0) {
                                        comps.setValue(getActivity(), macro.sceneInfo.sensorComps.get(0).getValue());
                                    } else {
                                        int sirenDuration = comps.getValue();
                                        int loop = 0;
                                        if (macro.triggers.size() > 0) {
                                            loop = macro.triggers.get(0).duration;
                                        }
                                        int duration = macro.duration;
                                        if (durationText != null)
                                            durationText.setText(getString(R.string.string_UI_home_security_trigger_duration) + loop + "S/" + getString(R.string.string_UI_home_security_siren_tone) + sirenDuration + "/" + getString(R.string.string_UI_home_security_duration) + duration + "S");
                                    }
                                    if (comps.sensor.getChannel().functype == 1) {

                                        // A siren is replaced by a component of
                                        // Global_Value.GatewaySiren and becomes the macro's
                                        // built-in siren with the same tone.
                                        comps = new SensorComps(context, Global_Value.GatewaySiren, comps.getValue());
                                        BuildinSiren buildinSiren = new BuildinSiren();
                                        buildinSiren.siren_type = comps.getValue();
                                        macro.sceneInfo.buildinSiren = buildinSiren;
                                    }
                                }
                                macro.sceneInfo.sensorComps.add(comps);
                            }
                        }

                        // A new adapter re-evaluates the -3 placeholder; the grid then scrolls to
                        // the end.
                        adapter = new MacroAdapter(context, macro);
                        sceneGrid.setAdapter(adapter);
                        if (sensorAdapter != null) {
                            sensorAdapter.setData(getActivity(), availableSensors);
                        }
                        sceneGrid.setSelection(macro.sceneInfo.sensorComps.size());
                    }
                });
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return view;
        }

    }

    /**
     * Grid of sensors on page 0 of addPanel. A tap creates a SensorComps whose initial value
     * depends on the functype, adds it to the macro and, for most types, removes the sensor from
     * availableSensors.
     */
    class SensorAdapter2 extends BaseAdapter {

        private Context context;
        private List<Sensor> sensors;

        SensorAdapter2(Context c, List<Sensor> sensors) {
            context = c;
            this.sensors = sensors;
        }

        /**
         * Replaces the list and redraws; called after availableSensors changes or is replaced.
         */
        public void setData(Context context, List<Sensor> sensors) {
            this.context = context;
            this.sensors = sensors;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return sensors.size();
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
        public View getView(final int c, View arg1, ViewGroup arg2) {
            // Both the row and the added component use a new Sensor built from the listed one.
            final Sensor b = new Sensor(context, sensors.get(c));
            View view = new Sensor(context, b).getSensorView();
            LinearLayout layout = (LinearLayout) view.findViewById(R.id.background);
            layout.getLayoutParams().height = ViewUtil.cardHeight;
            layout.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(View view) {
                    // A macro holds at most 40 components
                    if (macro.sceneInfo.sensorComps.size() >= 40) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                DialogHelper.showMessage(getActivity(), R.string.string_message_limited, "", -1, R.string.string_button_ok);
                            }
                        });
                        return;
                    }
                    SensorComps comps = new SensorComps(context, b, 0);
                    // Initial values: -5, 25 and the cloned 46 and 47 start at 1, 34 starts at
                    // 150, and the rest start at 0. Functypes 46 and 47 clone the sensor and take
                    // a free channel id from nextChannelId or findFreeChid, so repeated adds get
                    // ids 0, 1, 2 and so on. -3 only opens the PAN26 dialog.
                    switch (b.getChannel().functype) {
                        case -5: {
                            comps = new SensorComps(context, b, 1);
                            break;
                        }
                        case 47: {
                            Sensor b_ = null;
                            try {
                                b_ = new Sensor(context, (Sensor) b.clone(), false);
                                b_.getChannel().name = b.getChannel().name;
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                            b_.getChannel().chid = findFreeChid(b_.getDevice().uid);
                            comps = new SensorComps(context, b_, 1);
                            break;
                        }
                        case 46: {
                            Sensor b_;
                            try {
                                b_ = new Sensor(context, (Sensor) b.clone(), false);
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                                b_ = null;
                            }
                            b_.getChannel().chid = nextChannelId();
                            comps = new SensorComps(context, b_, 1);
                            break;
                        }
                        case -3: {
                            DialogHelper.showSensorDialog(getActivity(), macro.sceneInfo, enabledSensors, true);
                            break;
                        }
                        case 41: {
                            // Functype 41 uses the four-argument constructor with a fixed colour
                            // value.
                            comps = new SensorComps(context, b, 0, 1713797908L);
                            break;
                        }
                        case 1: {
                            // The built-in siren is always added through Global_Value.GatewaySiren
                            // with tone 1, which also becomes buildinSiren.siren_type.
                            comps = new SensorComps(context, Global_Value.GatewaySiren, 1);
                            BuildinSiren buildinSiren = new BuildinSiren();
                            buildinSiren.siren_type = 1;
                            macro.sceneInfo.buildinSiren = buildinSiren;
                            break;
                        }
                        case 35: {
                            Sensor sensor = b;
                            try {
                                sensor = (Sensor) sensor.clone();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            comps = new SensorComps(context, sensor, 0);
                            break;
                        }
                        case 34: {
                            comps = new SensorComps(context, b, 150);
                            break;
                        }
                        case 25: {
                            comps = new SensorComps(context, b, 1);
                            break;
                        }
                        default: {
                            comps = new SensorComps(context, b, 0);
                        }

                    }
                    // For the read-only macro, a switch or siren takes the first component's
                    // value, or 1 when the macro is empty, so all its components share one tone.
                    if (readOnly && (b.getChannel().functype == 25 || b.getChannel().functype == 1)) {
                        if (macro.sceneInfo.sensorComps.size() > 0) {
                            comps.setValue(getActivity(), macro.sceneInfo.sensorComps.get(0).getValue());
                        } else {
                            comps.setValue(getActivity(), 1);
                            int sirenDuration = 1;
                            int loop = 0;
                            if (macro.triggers.size() > 0) {
                                loop = macro.triggers.get(0).duration;
                            }
                            int duration = macro.duration;
                            if (durationText != null)
                                durationText.setText(getString(R.string.string_UI_home_security_trigger_duration) + loop + "S/" + getString(R.string.string_UI_home_security_siren_tone) + sirenDuration + "/" + getString(R.string.string_UI_home_security_duration) + duration + "S");
                        }
                    }
                    // The -3 entry only opens the dialog, so nothing is added for it.
                    if (b.getChannel().functype != -3) {
                        if (b.getChannel().functype == -5) {
                            // Groups go in front of the other components
                            List<SensorComps> list = new ArrayList<SensorComps>();
                            list.add(comps);
                            list.addAll(macro.sceneInfo.sensorComps);
                            macro.sceneInfo.sensorComps = list;
                        } else {
                            macro.sceneInfo.sensorComps.add(comps);
                        }
                        // The sensor stays offered for functype 35, 46 and 47; with multiComps on,
                        // it is removed only for -5 and 1.
                        if ((b.getChannel().functype != 35) && (sensors.get(c).getChannel().functype != 46) && (sensors.get(c).getChannel().functype != 47) && (!Global_Value.multiComps || (sensors.get(c).getChannel().functype == -5) || (sensors.get(c).getChannel().functype == 1))) {
                            availableSensors.remove(b);
                        }
                        adapter = new MacroAdapter(context, macro);
                        sceneGrid.setAdapter(adapter);
                        if (sensorAdapter != null) {
                            sensorAdapter.setData(getActivity(), availableSensors);
                        }
                        sceneGrid.setSelection(macro.sceneInfo.sensorComps.size());

                    }
                }
            });
            return view;
        }
    }

    // Macro editing screen: adapters for the macro's trigger list and for the sensors that can be
    // added as triggers, with the click handlers of the trigger rows, the date row and the
    // add-trigger row.
    abstract class ItemAdapter extends BaseAdapter {
    }

    /**
     * Grid of the macro's triggers plus a trailing add row. Its macro field shadows the
     * fragment's, but setupPage and updateReceiver both pass the fragment's macro.
     */
    class TriggerAdapter extends BaseAdapter {
        private Context context;
        private MacroInfo macro;

        TriggerAdapter(Context context, MacroInfo macro) {
            this.context = context;
            this.macro = macro;
        }

        @Override
        public int getCount() {
            // On gateway 2 or above, without a mix schedule, or with multiTriggerV1, every trigger
            // is shown plus the add row. Otherwise only one row is shown: the add row when there
            // is no trigger, else the first trigger.
            if (Global_Value.GatewayVersionInt >= 2 || ifSchedule == null || Global_Value.multiTriggerV1) {
                return macro.triggers.size() + 1;
            } else {
                return 1;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            final View view;

            // The add row toggles extraGrid; opening it scrolls to the add row, and closing it
            // refreshes the sensor observers.
            if (position == macro.triggers.size()) {
                view = LayoutInflater.from(context).inflate(R.layout.item_sensor_add, parent, false);
                TextView plus = (TextView) view.findViewById(R.id.plus);
                ViewUtil.applyTextSize(context, plus);
                ViewUtil.setHeight(view, ViewUtil.itemHeight);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The candidates are refiltered before they are shown, so sensorEnabledMap
                        // changes are picked up.
                        if (extraAdapter != null) {
                            extraAdapter.refresh(getActivity(), availableSensors2);
                        }
                        extraGrid.setVisibility(ifVisible ? View.GONE : View.VISIBLE);
                        if (!ifVisible) {
                            ifGrid.setSelection(macro.triggers.size());
                        } else {
                            Global_Value.sSensorObservable.reFreshObserver();
                        }
                        ifVisible = !ifVisible;
                    }
                });
            } else {
                final Trigger trigger = macro.triggers.get(position);
                view = trigger.getTriggerView();
                LinearLayout background = ((LinearLayout) view.findViewById(R.id.background));
                final LinearLayout layoutAndOr = ((LinearLayout) view.findViewById(R.id.layout_and_or));
                LinearLayout layoutOr = (LinearLayout) view.findViewById(R.id.layout_or);
                LinearLayout deleteLayout = (LinearLayout) view.findViewById(R.id.delete_img_layout);
                final TextView status = ((TextView) view.findViewById(R.id.status));
                final TextView title = ((TextView) view.findViewById(com.zenvivio.libm2m.R.id.title));
                final ImageView deviceIcon = ((ImageView) view.findViewById(R.id.device_icon));
                final ImageView durationImg = ((ImageView) view.findViewById(R.id.duration_img));
                TextView and = ((TextView) view.findViewById(R.id.and));
                TextView or = (TextView) view.findViewById(R.id.or);
                TextView or2 = (TextView) view.findViewById(R.id.or2);
                final ImageView image = (ImageView) view.findViewById(com.zenvivio.libm2m.R.id.image);

                ImageView interfaceImg = (ImageView) view.findViewById(R.id.interface_img);
                trigger.setInterfaceIcon(trigger.getSensor(), interfaceImg);

                background.getLayoutParams().height = ViewUtil.itemHeight;
                layoutAndOr.getLayoutParams().height = ViewUtil.itemHeight / 2;
                or2.setTextColor(Color.WHITE);
                // trigger_timeout 0 highlights "or", and any other value highlights "and".
                if (macro.trigger_timeout == 0) {
                    or.setTextColor(Color.WHITE);
                    and.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_grey));
                    image.setImageResource(R.drawable.g_macro_renext);
                } else {
                    and.setTextColor(Color.WHITE);
                    or.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_grey));
                    image.setImageResource(R.drawable.g_macro_next);
                }
                // The and/or choice is hidden below gateway 2; layoutOr shows only with
                // multiTriggerV1 below 2.
                if (Global_Value.GatewayVersionInt < 2) {
                    layoutAndOr.setVisibility(View.GONE);
                }
                layoutOr.setVisibility(Global_Value.multiTriggerV1 && Global_Value.GatewayVersionInt < 2 ? View.VISIBLE : View.GONE);
                durationImg.setVisibility(trigger.duration > 0 ? View.VISIBLE : View.INVISIBLE);
                deviceIcon.setImageResource(trigger.getSensor().getSensorView().getIconResource());
                // With forSiSolar below gateway 2, a trigger on an isPac01 device takes the
                // matching sensor from Global_Value.sensors, matched by interface uid, device uid
                // and chid, and shows a meter icon.
                if (Global_Value.forSiSolar && Global_Value.GatewayVersionInt < 2 && trigger.getSensor().getDevice().isPac01) {
                    Sensor tmpSensor = trigger.getSensor();
                    for (Sensor it : Global_Value.sensors) {
                        if (it.getInterface().uid == tmpSensor.getInterface().uid &&
                                it.getDevice().uid == tmpSensor.getDevice().uid &&
                                it.getChannel().chid == tmpSensor.getChannel().chid) {
                            trigger.setSensor(it);
                            break;
                        }
                    }
                    deviceIcon.setImageResource(trigger.getSensor().getSensorView().getCustomIcon("on", "icon_meter"));
                }
                title.setText(trigger.getSensor().getSensorView().getTitle());
                // Sun triggers on gateway 2 or above show the current sunrise or sunset time after
                // the title.
                if ((trigger.getSensor().getChannel().functype == 420 || trigger.getSensor().getChannel().functype == 430) && Global_Value.GatewayVersionInt >= 2) {
                    title.setText(trigger.getSensor().getSensorView().getTitle() + " " + (trigger.getSensor().getChannel().functype == 420 ? Global_Value.sunriseTime : Global_Value.sunsetTime));
                }
                status.setText(trigger.getCurrentValue(context, trigger.getSensor(), trigger));
                status.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (readOnly) {
                            return;
                        }
                        // The trigger and its status view go to the dialog; the grid is redrawn as
                        // soon as the call returns.
                        trigger.showChooseDialog(getActivity(), trigger.getSensor().getChannel().functype, status, trigger, durationImg, readOnly, macro);
                        ifAdapter.notifyDataSetChanged();
                    }
                });
                deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(getActivity().getString(R.string.string_builder_title_confirm_delete));
                        builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // After the trigger is removed, the candidates are rebuilt, the
                                // grid is recreated and the THEN-row rule is applied again, since
                                // the macro may now be schedule-only.
                                macro.triggers.remove(trigger);


                                fillTriggerSensors();
                                ifAdapter = new TriggerAdapter(context, macro);
                                ifGrid.setAdapter(ifAdapter);
                                updateTriggerRow();


                                if (extraAdapter != null) {
                                    extraAdapter.refresh(getActivity(), availableSensors2);
                                }
                                // When no trigger is left, the alarm summary shows a trigger
                                // duration of 0.
                                if (macro.triggers.size() == 0) {
                                    int siren = 0;
                                    if (macro.sceneInfo.sensorComps.size() > 0) {
                                        siren = macro.sceneInfo.sensorComps.get(0).getValue();
                                    }
                                    int duration = macro.duration;
                                    if (durationText != null) {
                                        durationText.setText(getString(R.string.string_UI_home_security_trigger_duration) + "0S/" +
                                                getString(R.string.string_UI_home_security_siren_tone) + siren + "/" +
                                                getString(R.string.string_UI_home_security_duration) + duration + "S");
                                    }
                                    ifAdapter.notifyDataSetChanged();
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.string_button_cancel, null);
                        builder.create().show();

                    }
                });
                and.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The and-dialog receives the macro; updateReceiver case 104 is where an
                        // "AndDuration" value is written to trigger_timeout. Tapping "or" sets it
                        // to 0 directly.
                        DialogHelper.show(getActivity(), macro);
                        ifAdapter.notifyDataSetChanged();
                    }
                });
                or.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        macro.trigger_timeout = 0;
                        ifAdapter.notifyDataSetChanged();
                    }
                });
            }
            return view;

        }
    }

    /**
     * Trigger candidate grid under the trigger list. Without a mix schedule and outside readOnly,
     * its first row is the date row that creates both schedules; the other rows add a trigger with
     * defaults for the sensor's functype.
     */
    class SensorAdapter extends BaseAdapter {
        private Context context;
        private List<Sensor> sensors = new ArrayList<>();


        SensorAdapter(Context context, List<Sensor> availableSensors1) {
            this.context = context;
            sensors.clear();
            for (Sensor tmp : availableSensors1) {
                // PAN26 channels of functype 28 other than channel 0 are hidden while their
                // device's channel 0 entry in sensorEnabledMap is true or missing, and shown once
                // it is toggled to false.
                if (tmp.getDevice().isPan26 && tmp.getChannel().functype == 28 && tmp.getChannel().chid != 0) {
                    String key = "";
                    key = tmp.getInterface().home_id + "." + String.valueOf(tmp.getDevice().uid) +
                            "." + (0);
                    Boolean enable = sensorEnabledMap.get(key);
                    if (enable == null) {
                        enable = true;
                    }
                    if (enable) {
                        continue;
                    }
                }
                sensors.add(tmp);
            }
        }

        /**
         * The same filtering as the constructor, then a redraw; called after the candidates or the
         * enabled map change.
         */
        public void refresh(Context context, List<Sensor> availableSensors1) {
            this.context = context;
            sensors.clear();

            for (Sensor tmp : availableSensors1) {
                if (tmp.getDevice().isPan26 && tmp.getChannel().functype == 28 && tmp.getChannel().chid != 0) {
                    String key = "";
                    key = tmp.getInterface().home_id + "." + String.valueOf(tmp.getDevice().uid) +
                            "." + (0);
                    Boolean enable = sensorEnabledMap.get(key);
                    if (enable == null) {
                        enable = true;
                    }
                    if (enable) {
                        continue;
                    }
                }
                sensors.add(tmp);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // readOnly always shows every candidate. With a mix schedule, the candidates are
            // shown, or none below gateway 2 when a trigger exists and multiTriggerV1 is off.
            // Without one, the date row is added in front, or only the date row is left in that
            // restricted case.
            int count = sensors.size();
            if (ifSchedule != null) {
                if (Global_Value.GatewayVersionInt >= 2 || macro.triggers.size() <= 0 || Global_Value.multiTriggerV1) {
                } else count = 0;
                return readOnly ? sensors.size() : count;
            } else {
                if (Global_Value.GatewayVersionInt >= 2 || macro.triggers.size() <= 0 || Global_Value.multiTriggerV1) {
                    count++;
                } else count = 1;
                return readOnly ? sensors.size() : count;
            }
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
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view;
            // The date row appears only at position 0, without a mix schedule and outside
            // readOnly; every other position is a sensor row.
            if (ifSchedule != null ||
                    position != 0 ||
                    readOnly
                    ) {
                // without a schedule the first row is the date row, so sensors start at position 1
                final Sensor sensor = sensors.get((ifSchedule != null || readOnly) ? position : position - 1);
                view = new Sensor(context, sensor).getSensorView();
                final LinearLayout background = (LinearLayout) view.findViewById(R.id.background);
                FrameLayout right_layout = ((FrameLayout) view.findViewById(R.id.right_layout));
                ImageView interface_img = ((ImageView) view.findViewById(R.id.interface_img));

                background.getLayoutParams().height = ViewUtil.itemHeight;
                ImageView deviceIcon = (ImageView) view.findViewById(R.id.device_icon);
                // Channel 0 of a PAN26 device of functype 28 shows whether its other channels are
                // hidden; tapping right_layout flips its map entry and refreshes the candidates.
                if (sensor.getDevice().isPan26 && sensor.getChannel().functype == 28 && sensor.getChannel().chid == 0) {
                    String key = "";

                    key = sensor.getInterface().home_id + "." + String.valueOf(sensor.getDevice().uid) +
                            "." + (0);
                    Boolean enable = sensorEnabledMap.get(key);
                    if (enable == null) {
                        enable = true;
                    }
                    background.setBackgroundResource(enable ? R.drawable.bg_stack_test : R.drawable.bg_item);
                    interface_img.setVisibility(enable ? View.INVISIBLE : View.VISIBLE);
                    right_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String key = "";

                            key = sensor.getInterface().home_id + "." + String.valueOf(sensor.getDevice().uid) +
                                    "." + (0);
                            Boolean enable = sensorEnabledMap.get(key);
                            if (enable == null) {
                                enable = true;
                            }
                            sensorEnabledMap.put(key, !enable);
                            if (extraAdapter != null) {
                                extraAdapter.refresh(getActivity(), availableSensors2);
                            }
                        }
                    });
                }
                deviceIcon.setOnClickListener(null);

                background.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Trigger trigger = new Trigger();
                        // Functypes not listed keep the defaults of a new Trigger.
                        switch (sensor.getChannel().functype) {
                            case 11:
                                trigger.dataunit = 1;
                                break;
                            case 13:
                            case 14:
                                trigger.op = "!=";
                                break;
                            case 16:
                            case 17:
                            case 18:
                                trigger.op = "!=";
                                break;
                            case 420:
                            case 430:
                                if (Global_Value.GatewayVersionInt >= 2) {
                                    // On gateway 2 or above, sun triggers use "sunrise+" or
                                    // "sunset+" with threshold 0; below 2 they use "=" with
                                    // threshold 1.
                                    trigger.op = sensor.getChannel().functype == 420 ? "sunrise+" : "sunset+";
                                    trigger.threshold = 0;
                                } else {
                                    trigger.op = "=";
                                    trigger.threshold = 1;
                                }
                                break;
                            case 19:
                                trigger.threshold = 200;
                                break;
                            case 20:
                            case 21:
                                trigger.op = "!=";
                                break;
                            case 27:
                                trigger.op = "=";
                                if (Global_Value.GatewayVersionInt >= 2) {
                                    trigger.threshold = 1;
                                }
                                break;
                            case 31:
                                trigger.op = "=";
                                trigger.threshold = 0;
                                break;
                            case 36:
                                trigger.threshold = -10;
                                break;
                            case 44:
                                trigger.op = "=";
                                trigger.threshold = 11;
                                break;
                            case 45:
                                trigger.op = "=";
                                trigger.threshold = 0;
                                break;
                            case 48:
                                trigger.op = "!=";
                                break;
                        }
                        // The trigger is added to the macro, and fillTriggerSensors then rebuilds
                        // the candidates, which also applies the sun and device exclusions.
                        trigger.setSensor(sensor);
                        macro.triggers.add(trigger);
                        availableSensors2.remove(sensor);
                        updateTriggerRow();
                        ifAdapter = new TriggerAdapter(context, macro);
                        ifGrid.setAdapter(ifAdapter);
                        fillTriggerSensors();

                        if (extraAdapter != null) {
                            extraAdapter.refresh(getActivity(), availableSensors2);
                        }
                        // Below gateway 2, with a mix schedule and without multiTriggerV1, only
                        // one trigger is allowed, so the candidates close.
                        if (Global_Value.GatewayVersionInt < 2 && ifSchedule != null && !Global_Value.multiTriggerV1) {
                            extraGrid.setVisibility(View.GONE);
                            ifVisible = false;
                        }
                        // Scrolls the trigger grid to the add row after the new trigger.
                        ifGrid.setSelection(macro.triggers.size());
                    }
                });

            } else {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.item_sensor, parent, false);
                final LinearLayout background = (LinearLayout) view.findViewById(R.id.background);
                final ImageView deviceIcon = (ImageView) view.findViewById(R.id.device_icon);
                final ImageView interface_img = (ImageView) view.findViewById(R.id.interface_img);
                final TextView title = (TextView) view.findViewById(R.id.device_name);
                final TextView status = ((TextView) view.findViewById(R.id.device_status));
                interface_img.setVisibility(View.GONE);
                deviceIcon.setImageResource(R.drawable.g_macro_date);
                status.setVisibility(View.GONE);
                title.setText(R.string.string_UI_date);
                background.getLayoutParams().height = (int) (ViewUtil.itemHeight);
                ViewUtil.applyTextSize(getActivity(), title);
                ViewUtil.applyIconSize(getActivity(), deviceIcon);
                background.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both schedules start empty, and the editor is rebuilt for them. When the
                        // macro had no stored schedules, no originals exist, and the next save
                        // sends every field.
                        ifSchedule = new ScheduleInfo();
                        dateSchedule = new ScheduleInfo();
                        dateLayout.setVisibility(View.VISIBLE);
                        View view = createDateDetailView();
                        containerLayout.removeAllViews();
                        containerLayout.addView(view);
                        updateTriggerRow();
                        if (extraAdapter != null) {
                            extraAdapter.refresh(getActivity(), availableSensors2);
                        }
                        // Below gateway 2, an existing trigger closes the candidates once the
                        // schedule is added.
                        if (Global_Value.GatewayVersionInt < 2 && macro.triggers.size() > 0) {
                            extraGrid.setVisibility(View.GONE);
                            ifVisible = false;
                        }

                    }
                });
            }

            return view;
        }
    }
}

package app.macro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.ScheduleInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.Trigger;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// Macro editing screen: adapters for the macro's trigger list and for the sensors that can be
// added as triggers, with the click handlers of the trigger rows, the date row and the
// add-trigger row.
@SuppressLint("DefaultLocale")
public class MacroDetailFragment extends BaseFragment {

    private LinearLayout filterLayout;
    private GridView ifGrid;
    private TriggerAdapter ifAdapter;
    private GridView extraGrid;
    private SensorAdapter extraAdapter;
    public ScheduleInfo ifSchedule;
    public ScheduleInfo originalMixSchedule;
    public LinearLayout dateLayout;
    public LinearLayout containerLayout;
    private LinearLayout toggleTriggerLayout;

    private LinearLayout headerLayout;
    private LinearLayout addLayout;
    private LinearLayout optionLayout;
    private TextView durationText;
    private MacroInfo macro;

    /**
     * Sensors offered for new triggers. A sensor is removed from it when it becomes a trigger.
     */
    private List<Sensor> availableSensors2 = new ArrayList<>();
    private Boolean ifVisible;
    private Boolean readOnly;
    /**
     * Keyed "home_id.uid.0" per PAN26 device. A missing entry counts as enabled.
     */
    public Map<String, Boolean> sensorEnabledMap;

    abstract class ItemAdapter extends BaseAdapter {
    }

    /**
     * Rows of the macro's triggers, each with its status, delete and AND/OR controls, followed by
     * the add row.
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
            // One row per trigger plus a trailing add row. On a gateway below version 2 with a
            // schedule set and multiTriggerV1 off, only one row is shown: the add row while no
            // trigger exists, otherwise the first trigger and no add row, so a second trigger
            // cannot be added.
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

            // The add row is always the last position, right after the triggers, so the trigger
            // index equals the position for every other row.
            if (position == macro.triggers.size()) {
                view = LayoutInflater.from(context).inflate(R.layout.item_sensor_add, parent, false);
                TextView plus = (TextView) view.findViewById(R.id.plus);
                ViewUtil.applyTextSize(context, plus);
                ViewUtil.setHeight(view, ViewUtil.itemHeight);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (extraAdapter != null) {
                            extraAdapter.refresh(getActivity(), availableSensors2);
                        }
                        // ifVisible still holds the state before this tap here and is flipped only
                        // at the end. Both branches depend on that order.
                        extraGrid.setVisibility(ifVisible ? View.GONE : View.VISIBLE);
                        if (!ifVisible) {
                            // On opening, scroll to the add row so the sensor list below stays in
                            // view.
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
                // trigger_timeout 0 means OR mode: "or" is drawn white and "and" grey. Any nonzero
                // timeout is AND mode, with the colours swapped.
                if (macro.trigger_timeout == 0) {
                    or.setTextColor(Color.WHITE);
                    and.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_grey));
                    image.setImageResource(R.drawable.g_macro_renext);
                } else {
                    and.setTextColor(Color.WHITE);
                    or.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_grey));
                    image.setImageResource(R.drawable.g_macro_next);
                }
                if (Global_Value.GatewayVersionInt < 2) {
                    layoutAndOr.setVisibility(View.GONE);
                }
                // The OR-only strip is shown just for multiTriggerV1 on a gateway below version 2.
                // There the AND/OR strip is already hidden.
                layoutOr.setVisibility(Global_Value.multiTriggerV1 && Global_Value.GatewayVersionInt < 2 ? View.VISIBLE : View.GONE);
                // INVISIBLE rather than GONE keeps the row layout the same whether or not a
                // duration is set.
                durationImg.setVisibility(trigger.duration > 0 ? View.VISIBLE : View.INVISIBLE);
                deviceIcon.setImageResource(trigger.getSensor().getSensorView().getIconResource());
                // For forSiSolar on a gateway below version 2, a PAC01 trigger is rebound to the
                // global sensor with the same interface uid, device uid and channel chid. The
                // first match wins, and with no match the trigger keeps its sensor. Only then is
                // the meter icon chosen.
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
                // On gateway 2 or later, functype 420 shows the sunrise time and 430 the sunset
                // time after the title.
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
                                macro.triggers.remove(trigger);


                                // A new adapter is set instead of notifying the old one, so the
                                // grid takes the changed row count from getCount.
                                fillTriggerSensors();
                                ifAdapter = new TriggerAdapter(context, macro);
                                ifGrid.setAdapter(ifAdapter);
                                updateTriggerRow();


                                if (extraAdapter != null) {
                                    extraAdapter.refresh(getActivity(), availableSensors2);
                                }
                                // Once the last trigger is gone, the summary shows a 0S trigger
                                // duration, the first scene sensor's value as siren (0 if there is
                                // none) and the macro duration. With siren 2 and duration 30 it
                                // ends in "...0S/...2/...30S".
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
                        DialogHelper.show(getActivity(), macro);
                        ifAdapter.notifyDataSetChanged();
                    }
                });
                or.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping "or" switches to OR mode by clearing the timeout. "and" opens a
                        // dialog instead.
                        macro.trigger_timeout = 0;
                        ifAdapter.notifyDataSetChanged();
                    }
                });
            }
            return view;

        }
    }

    /**
     * Sensors that can be added as triggers, after the PAN26 channel filter, with a leading date
     * row when no schedule is set.
     */
    class SensorAdapter extends BaseAdapter {
        private Context context;
        private List<Sensor> sensors = new ArrayList<>();


        SensorAdapter(Context context, List<Sensor> availableSensors1) {
            this.context = context;
            sensors.clear();
            for (Sensor tmp : availableSensors1) {
                // A PAN26 channel of functype 28 with a nonzero chid is hidden while its device's
                // chid-0 entry is enabled, and a missing map entry counts as enabled. The key
                // joins home_id, device uid and a fixed 0, e.g. home_id 3 and uid 17 give
                // "3.17.0", so all channels of one device share one switch. sensorEnabledMap must
                // be set before this adapter is built.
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

        public void refresh(Context context, List<Sensor> availableSensors1) {
            this.context = context;
            sensors.clear();

            for (Sensor tmp : availableSensors1) {
                // Same filter as the constructor. Both must change together or the list will
                // differ between first build and refresh.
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

        /**
         * With a schedule, the whole sensor list is offered when more triggers are allowed
         * (gateway 2 or later, no trigger yet, or multiTriggerV1), otherwise nothing. Without a
         * schedule, one extra row is counted for the date row at position 0, or only the date row
         * when more triggers are not allowed. Read-only always returns the plain sensor count with
         * no date row, matching the position mapping in getView.
         */
        @Override
        public int getCount() {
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
            // Position 0 is the date row only when no schedule is set and the list is editable. In
            // every other case positions map straight onto the sensor list.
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
                // The chid-0 row of such a device acts as the group switch: enabled draws the
                // stacked background and hides the interface icon.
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
                            // The map is read again at click time instead of reusing the value
                            // captured when the row was built, because other taps may have flipped
                            // it since. The refresh then shows or hides the sibling channels.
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
                // Only the row background and, for group rows, the right area respond to taps.
                deviceIcon.setOnClickListener(null);

                background.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Defaults for the new trigger by functype. Types not listed keep the
                        // Trigger defaults. For 420/430, gateway 2 or later uses a
                        // sunrise+/sunset+ offset of 0, and older gateways use "= 1".
                        Trigger trigger = new Trigger();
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
                        trigger.setSensor(sensor);
                        macro.triggers.add(trigger);
                        // The sensor leaves the offered list so the same sensor cannot be added
                        // twice.
                        availableSensors2.remove(sensor);
                        updateTriggerRow();
                        ifAdapter = new TriggerAdapter(context, macro);
                        ifGrid.setAdapter(ifAdapter);
                        fillTriggerSensors();

                        if (extraAdapter != null) {
                            extraAdapter.refresh(getActivity(), availableSensors2);
                        }
                        // In single-trigger mode (gateway below 2, schedule set, multiTriggerV1
                        // off), the sensor list is closed after the one allowed trigger is added.
                        if (Global_Value.GatewayVersionInt < 2 && ifSchedule != null && !Global_Value.multiTriggerV1) {
                            extraGrid.setVisibility(View.GONE);
                            ifVisible = false;
                        }
                        // Scrolls to the add row, which is the last position.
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
                        // Fresh schedules replace any previous ones. The refresh below sends the
                        // sensor list to its schedule branch, which drops this date row, so the
                        // detail view is added only once per list state.
                        ifSchedule = new ScheduleInfo();
                        originalMixSchedule = new ScheduleInfo();
                        dateLayout.setVisibility(View.VISIBLE);
                        View view = createDateDetailView();
                        containerLayout.addView(view);
                        updateTriggerRow();
                        if (extraAdapter != null) {
                            extraAdapter.refresh(getActivity(), availableSensors2);
                        }
                        // On a gateway below 2, a schedule plus an existing trigger leaves no room
                        // for more triggers, so the sensor list is closed.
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

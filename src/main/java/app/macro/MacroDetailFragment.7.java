package app.macro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.BuildinSiren;
import alnenix.com.Main.Defined.Channel;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.SceneInfo;
import alnenix.com.Main.Defined.ScheduleInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.SensorComps;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("DefaultLocale")
public class MacroDetailFragment extends BaseFragment {

    public ScheduleInfo scheduleInfo;
    private MacroInfo macro;
    private LinearLayout detailLayout;
    private LinearLayout headerLayout, bottomPreviousLandLayout;
    private GridView sceneGrid;
    private List<Sensor> availableSensors = new ArrayList<Sensor>();
    public ArrayList<Sensor> enabledSensors;
    private MacroAdapter adapter;
    private SensorAdapter2 sensorAdapter;
    /**
     * This is a boxed Boolean that the click handlers unbox, so it must be set before any tile is
     * clicked.
     */
    private Boolean readOnly;
    private TextView durationText;

    class MacroAdapter extends BaseAdapter {

        private Context context;
        private MacroInfo macroInfo;

        MacroAdapter(Context c, MacroInfo m) {
            context = c;
            // The constructor edits m.sceneInfo.sensorComps directly, so the macro itself changes.
            // When pan26_all is set and a pan26 device's chid 0 is present, one -3 entry is kept
            // at the front. Otherwise the first -3 entry is removed.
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
                    // Building a new list is how the entry gets placed first. The macro then holds
                    // this new list instead of its old one.
                    Channel channel = new Channel(-3);
                    Sensor sensor = new Sensor(getActivity(), channel);
                    list2.add(new SensorComps(getActivity(), sensor, 0));
                    list2.addAll(m.sceneInfo.sensorComps);
                    m.sceneInfo.sensorComps = list2;
                }
            } else {
                for (SensorComps comps : m.sceneInfo.sensorComps) {
                    if (comps.sensor.getChannel().functype == -3) {
                        // The break right after remove ends the for-each loop before it would step
                        // over the changed list.
                        m.sceneInfo.sensorComps.remove(comps);
                        break;
                    }
                }
            }

            macroInfo = m;
        }

        @Override
        public int getCount() {
            // There is one cell more than there are components.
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
    }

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
                // The tile works on a clone of the listed scene. If cloning fails, the trace is
                // printed and the view passed in is returned as it was.
                final SceneInfo scene = (SceneInfo) sceneList.get(c).clone();
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_scene, arg2, false);
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.background);
                ImageView imageView = (ImageView) view.findViewById(R.id.scene_icon);
                TextView textView = (TextView) view.findViewById(R.id.scene_name);
                TextView count = (TextView) view.findViewById(R.id.num);
                // The count badge stays in the layout but is never shown for scene tiles.
                count.setVisibility(View.INVISIBLE);
                ViewUtil.applyIconTint(getActivity(), imageView);
                // The scaled size is divided by the screen scale before it is applied.
                textView.setTextSize(ViewUtil.scaleTextSize(context, (int) textView.getTextSize()) / ViewUtil.screenScale(getActivity()));
                ViewUtil.setCardHeight(layout, ViewUtil.cardHeight);
                imageView.setImageResource(ViewUtil.getIconResource(context, scene.iconName, "scene"));
                textView.setText(scene.title);
                layout.setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(View view) {
                        // A scene component is added only when no macro component has the same
                        // sensor by isTheSameSensor. Duplicates are skipped without notice.
                        for (SensorComps comps : scene.sensorComps) {
                            Boolean exist = false;
                            for (SensorComps comps2 : macro.sceneInfo.sensorComps) {
                                if (comps.sensor.isTheSameSensor(comps2.sensor)) {
                                    exist = true;
                                    break;
                                }
                            }
                            if (!exist) {
                                // In read-only mode each kept component copies the first macro
                                // component's value. If there is none yet, only the summary line
                                // is refreshed, using this component's own value as the tone.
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
                                        // When there are no triggers the trigger duration shown is
                                        // 0.
                                        if (macro.triggers.size() > 0) {
                                            loop = macro.triggers.get(0).duration;
                                        }
                                        int duration = macro.duration;
                                        if (durationText != null)
                                            durationText.setText(getString(R.string.string_UI_home_security_trigger_duration) + loop + "S/" + getString(R.string.string_UI_home_security_siren_tone) + sirenDuration + "/" + getString(R.string.string_UI_home_security_duration) + duration + "S");
                                    }
                                    if (comps.sensor.getChannel().functype == 1) {

                                        // A siren from the scene is swapped for the gateway siren
                                        // with the same value, and the value is recorded as the
                                        // siren type.
                                        comps = new SensorComps(context, Global_Value.GatewaySiren, comps.getValue());
                                        BuildinSiren buildinSiren = new BuildinSiren();
                                        buildinSiren.siren_type = comps.getValue();
                                        macro.sceneInfo.buildinSiren = buildinSiren;
                                    }
                                }
                                macro.sceneInfo.sensorComps.add(comps);
                            }
                        }

                        // After a scene is merged the grid and the sensor list are rebuilt, the
                        // same way as for a single pick.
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

    class SensorAdapter2 extends BaseAdapter {

        private Context context;
        private List<Sensor> sensors;

        SensorAdapter2(Context c, List<Sensor> sensors) {
            context = c;
            this.sensors = sensors;
        }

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
                    // The start value is 0. The switch below changes it per functype: -5, 47, 46,
                    // 25 and 1 start at 1, and 34 starts at 150.
                    SensorComps comps = new SensorComps(context, b, 0);
                    switch (b.getChannel().functype) {
                        case -5: {
                            comps = new SensorComps(context, b, 1);
                            break;
                        }
                        case 47: {
                            Sensor b_ = null;
                            try {
                                // The clone is built with the false flag, and the channel name is
                                // copied over afterwards by hand.
                                b_ = new Sensor(context, (Sensor) b.clone(), false);
                                b_.getChannel().name = b.getChannel().name;
                            } catch (CloneNotSupportedException e) {
                                e.printStackTrace();
                            }
                            // Each copy of a functype 47 sensor gets a chid from findFreeChid for
                            // its device uid. Because of this, several picks of the same sensor
                            // become separate components.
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
                            // A functype 46 copy takes its chid from nextChannelId instead of from
                            // the device.
                            b_.getChannel().chid = nextChannelId();
                            comps = new SensorComps(context, b_, 1);
                            break;
                        }
                        case -3: {
                            DialogHelper.showSensorDialog(getActivity(), macro.sceneInfo, enabledSensors, true);
                            break;
                        }
                        case 41: {
                            comps = new SensorComps(context, b, 0, 1713797908L);
                            break;
                        }
                        case 1: {
                            // A siren pick is stored as the gateway siren. Its type is also
                            // recorded in buildinSiren.
                            comps = new SensorComps(context, Global_Value.GatewaySiren, 1);
                            BuildinSiren buildinSiren = new BuildinSiren();
                            buildinSiren.siren_type = 1;
                            macro.sceneInfo.buildinSiren = buildinSiren;
                            break;
                        }
                        case 35: {
                            Sensor sensor = b;
                            try {
                                // Each functype 35 pick gets its own cloned Sensor. If cloning
                                // fails, the shared one is used.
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
                    // In read-only mode a switch or siren takes the value of the first component
                    // already in the macro, so they all share one value. If the macro is still
                    // empty, the value is 1 and the summary line is rebuilt. For example, a first
                    // trigger duration of 5, tone 1 and a macro duration of 30 give "…5S/…1/…30S".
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
                    // Functype -3 only opens the sensor dialog. Nothing is added and the grid is
                    // not rebuilt.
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
                        // The picked sensor is kept in the list only if it is functype 35, 46 or
                        // 47, or if multiComps is on and it is neither -5 nor 1. Sensors kept this
                        // way can be added again.
                        if ((b.getChannel().functype != 35) && (sensors.get(c).getChannel().functype != 46) && (sensors.get(c).getChannel().functype != 47) && (!Global_Value.multiComps || (sensors.get(c).getChannel().functype == -5) || (sensors.get(c).getChannel().functype == 1))) {
                            availableSensors.remove(b);
                        }
                        // A fresh MacroAdapter is built on each change. Its constructor applies
                        // the pan placeholder rule again to the macro's list.
                        adapter = new MacroAdapter(context, macro);
                        sceneGrid.setAdapter(adapter);
                        if (sensorAdapter != null) {
                            sensorAdapter.setData(getActivity(), availableSensors);
                        }
                        // getCount is size + 1, so this selects the extra last cell. With 3
                        // components there are 4 cells and position 3 is selected.
                        sceneGrid.setSelection(macro.sceneInfo.sensorComps.size());

                    }
                }
            });
            return view;
        }
    }
}

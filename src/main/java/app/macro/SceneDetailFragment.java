/*
 * Edits one scene, which is a titled, iconed list of device components each carrying a value, and
 * pushes the result to the gateway through DeviceCommands. loadScene either clones an entry of
 * Global_Value.sceneInfos into the working copy `scene`, with a second clone kept in
 * `originalScene` for later diffs, or starts a fresh SceneInfo when the position argument is -1.
 * SceneAdapter draws each component with a control chosen by its channel functype, followed by a
 * trailing "add" cell. SensorAdapter lists what can still be added, and adding or deleting moves
 * sensors between the scene and sensorList. saveScene tidies the component list, sends either a
 * full new scene or a resend-plus-diff-plus-rename sequence spaced by pendingSends × delayMs, and
 * broadcasts on the TAG action refresh the grids while the fragment is resumed.
 */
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
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.BuildinSiren;
import alnenix.com.Main.Defined.Channel;
import alnenix.com.Main.Defined.Device;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.Interface;
import alnenix.com.Main.Defined.SceneInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.SensorComps;
import alnenix.com.Main.Util.ColorConverter;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;

import app.gateway.DeviceCommands;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state below lives on the UI thread. Adapters, listeners and delayed Handler runnables read
 * and replace the fragment fields `scene`, `sensorList`, `compsAdapter` and `addDeviceAdapter`
 * directly, so replacing one of them affects every closure created afterwards.
 */
@SuppressLint({"DefaultLocale", "SetTextI18n", "InflateParams"})
public class SceneDetailFragment extends BaseFragment {
    // TAG is also the action string that onResume registers updateReceiver for, and it is handed
    // to DialogHelper.showTextInput, so other code reaches this fragment by broadcasting to this
    // exact value.
    public static String TAG = "SceneDetailFragment";

    // Returns the lowest ID from 1 to 99 that no scene in Global_Value.sceneInfos already holds;
    // with IDs 1, 2 and 4 taken the outer loop stops at 3. If all 99 are taken the loop ends and 1
    // is returned. saveScene calls it before adding the new scene to the list, so the scene never
    // collides with itself.
    public int nextSceneId() {
        boolean canUse;
        int testID;
        for (testID = 1; testID < 100; testID++) {
            canUse = false;
            for (SceneInfo sceneInfo : Global_Value.sceneInfos) {
                if (testID == sceneInfo.ID)
                    canUse = true;
            }

            if (!canUse)
                return testID;
        }

        return 1;
    }

    // Finds the lowest chid, counting up from 0, that no functype 46 component uses in the working
    // scene or, when an existing scene is edited, in originalScene as well. With chids 0 and 1
    // already used, the first two passes find a match and increment, and the third returns 2.
    public int nextTimerChannel() {
        boolean searching = true;
        int chid = 0;
        Sensor originalSensor;
        while (searching) {
            boolean exist = false;
            for (int idxSc = 0; idxSc < scene.sensorComps.size(); idxSc++) {
                try {
                    // Each sensor is cloned before it is inspected. If the clone throws, the
                    // exception is only printed and that component does not count as using the
                    // chid.
                    originalSensor = (Sensor) scene.sensorComps.get(idxSc).sensor.clone();
                    if (originalSensor.getChannel().functype == 46 &&
                            originalSensor.getChannel().chid == chid) {
                        exist = true;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // originalScene is only loaded when position is not -1, so a new scene checks its
            // working copy alone. An edited scene also reserves the channels it held when loaded,
            // even if they have since been deleted from the working copy.
            if (!exist && position != -1) {
                for (int idxOSc = 0; idxOSc < originalScene.sensorComps.size(); idxOSc++) {
                    try {
                        originalSensor = (Sensor) originalScene.sensorComps.get(idxOSc).sensor.clone();
                        if (originalSensor.getChannel().functype == 46 &&
                                originalSensor.getChannel().chid == chid) {
                            exist = true;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The loop ends on the first chid found in neither list. The search has no upper
            // bound; it stops once it passes the highest chid in use.
            if (!exist) {
                searching = false;
            } else {
                chid++;
            }
        }

        return chid;
    }

    // Same search as nextTimerChannel, but for functype 47, and only components whose device uid
    // equals `uid` occupy a chid. Two devices can therefore both receive chid 0; for one device
    // already holding chids 0 and 2, the result is 1.
    public int nextFunc47Channel(int uid) {
        boolean searching = true;
        int chid = 0;
        Sensor originalSensor;
        while (searching) {
            boolean exist = false;
            for (int idxSc = 0; idxSc < scene.sensorComps.size(); idxSc++) {
                try {
                    originalSensor = (Sensor) scene.sensorComps.get(idxSc).sensor.clone();
                    if (originalSensor.getChannel().functype == 47 &&
                            originalSensor.getDevice().uid == uid &&
                            originalSensor.getChannel().chid == chid) {
                        exist = true;
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (!exist && position != -1) {
                for (int idxOSc = 0; idxOSc < originalScene.sensorComps.size(); idxOSc++) {
                    try {
                        originalSensor = (Sensor) originalScene.sensorComps.get(idxOSc).sensor.clone();
                        if (originalSensor.getChannel().functype == 47 &&
                                originalSensor.getDevice().uid == uid &&
                                originalSensor.getChannel().chid == chid) {
                            exist = true;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (!exist) {
                searching = false;
            } else {
                chid++;
            }
        }

        return chid;
    }

    // Checks the proposed title against every stored scene except those whose title equals the
    // working scene's current title, so re-saving under an unchanged name passes. Each match
    // broadcasts a "same title" message to MainActivity and the method returns true. A duplicate
    // title present in two other scenes sends two broadcasts.
    public Boolean isTitleTaken(String title) {
        boolean result = false;
        for (SceneInfo sceneInfo : Global_Value.sceneInfos) {
            if (!sceneInfo.title.equals(scene.title)) {
                if (sceneInfo.title.equals(title)) {
                    Bundle bundle = new Bundle();
                    // The bundle layout (cmd 27, msg, length 0) is what the "MainActivity"
                    // receiver reads; the message text comes from string resources rather than
                    // being built here.
                    bundle.putInt("cmd", 27);
                    bundle.putString("msg", getActivity().getResources().getString(R.string.string_message_same_title));
                    bundle.putInt("length", 0);
                    Intent intent = new Intent("MainActivity");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    result = true;
                }
            }
        }

        return result;
    }

    // Feeds the icon chooser grid built in showIconDialog. Each cell shows one named drawable, and
    // tapping it closes iconDialog and copies the choice into iconImage.
    class IconAdapter extends BaseAdapter {
        private ArrayList<String> iconNames;

        public IconAdapter(ArrayList<String> iconNamesIn) {
            iconNames = iconNamesIn;
        }

        @Override
        public int getCount() {
            return iconNames.size();
        }

        @Override
        public Object getItem(int i) {
            // Nothing in this file asks for items; the views work from `position` and the
            // iconNames list captured at construction.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            IconHolder holder;
            // Standard view recycling: a new cell is inflated and its ImageView cached in an
            // IconHolder tag only when the grid has no view to reuse. Otherwise the cached holder
            // is pulled back out of the tag.
            if (view == null) {
                holder = new IconHolder();
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                view = inflater.inflate(R.layout.item_room_icon, parent, false);
                holder.icon = (ImageView) view.findViewById(R.id.Image);
                if (holder.icon.getLayoutParams() != null) {
                    ViewUtil.applyViewStyle(getActivity(), holder.icon);
                }

                view.setTag(holder);
            } else {
                holder = (IconHolder) view.getTag();
            }

            // The bitmap is reloaded on every bind, including recycled views, so a reused cell
            // always shows the icon for its current position.
            final Bitmap bitmap = ViewUtil.loadBitmap(getActivity(), ViewUtil.getDrawableId(getActivity(), iconNames.get(position), "scene"));
            holder.icon.setImageBitmap(bitmap);
            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // iconDialog is the field set by showIconDialog, so this listener only works
                    // while that dialog exists; the choice applies immediately and no confirm step
                    // follows.
                    iconDialog.dismiss();
                    iconImage.setImageResource(ViewUtil.getDrawableId(getActivity(), iconNames.get(position), "scene"));
                    // The icon name, not the drawable, is stored as the view tag because
                    // putIconName and saveScene read the tag back as the scene's iconName when
                    // saving.
                    iconImage.setTag(iconNames.get(position));
                }
            });

            return view;
        }

        private class IconHolder {
            public ImageView icon;
        }
    }

    // Backs the "add device" grid. Each cell wraps one available sensor, and tapping it turns that
    // sensor into a SensorComps appended to the working scene, after which both grids are
    // refreshed.
    private class SensorAdapter extends BaseAdapter {
        private Context context;
        private List<Sensor> sensors;

        SensorAdapter(Context context, List<Sensor> sensors) {
            this.context = context;
            this.sensors = sensors;
        }

        /**
         * Swaps in a new list reference rather than copying it. Callers pass the fragment's
         * sensorList, so later edits to that list show up in this adapter on the next notify. The
         * observer refresh runs before the grid redraws.
         */
        public void update(Context context, List<Sensor> sensors) {
            this.context = context;
            this.sensors = sensors;
            Global_Value.sSensorObservable.reFreshObserver();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return sensors.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh Sensor wrapper and view are built for every call and convertView is ignored,
            // so no state carries over between cells; `sensor` here is that wrapper, while
            // `sensors.get(position)` is the original entry.
            final Sensor sensor = new Sensor(context, sensors.get(position));
            View v = sensor.getSensorView();
            LinearLayout background = (LinearLayout) v.findViewById(R.id.background);
            // Forces every cell to the shared item height from ViewUtil so the grid rows line up
            // with the components grid.
            background.getLayoutParams().height = ViewUtil.itemHeight;
            background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A scene holds at most 40 components. Past that, the tap adds nothing and a
                    // "limited" message is shown instead.
                    if (scene.sensorComps.size() < 40) {
                        // Default component value 0. The switch below replaces it for the types
                        // that need a different start value, and the functype 41 check after the
                        // switch replaces it again.
                        SensorComps sensorComps = new SensorComps(context, sensor, 0);
                        // The third SensorComps argument is the component's starting value: -5 and
                        // 25 start at 1, 34 at 150, and everything unlisted at 0.
                        switch (sensor.getChannel().functype) {
                            case -5:
                            case 25:
                                sensorComps = new SensorComps(context, sensor, 1);
                                break;
                            // Functype 47 entries are cloned so the source sensor in the list
                            // keeps its channel. The copy takes the lowest chid still free for its
                            // device, so adding the same entry twice gives chid 0 and then chid 1.
                            case 47:
                                Sensor tempSensor = null;
                                try {
                                    tempSensor = new Sensor(context, (Sensor) sensor.clone(), false);
                                    tempSensor.getChannel().name = sensor.getChannel().name;
                                } catch (CloneNotSupportedException e) {
                                    e.printStackTrace();
                                }

                                // If the clone threw, tempSensor is still null at this point; the
                                // channel name was copied across only because the three-argument
                                // Sensor constructor does not do it here.
                                tempSensor.getChannel().chid = nextFunc47Channel(tempSensor.getDevice().uid);
                                sensorComps = new SensorComps(context, tempSensor, 1);
                                break;
                            // Functype 46 entries are cloned too, and each copy takes the lowest
                            // scene-wide free chid from nextTimerChannel instead of a per-device
                            // one.
                            case 46:
                                Sensor timerSensor;
                                try {
                                    timerSensor = new Sensor(context, (Sensor) sensor.clone(), false);
                                } catch (CloneNotSupportedException e) {
                                    e.printStackTrace();
                                    timerSensor = null;
                                }

                                timerSensor.getChannel().chid = nextTimerChannel();
                                sensorComps = new SensorComps(context, timerSensor, 1);
                                break;
                            // Functype 35 entries are cloned so each added component owns its
                            // sensor. removeDuplicateComps later writes into that sensor's
                            // interface uid, and the clone keeps that write from reaching the
                            // listed sensor. If cloning fails, the original sensor is used.
                            case 35:
                                Sensor remoteSensor = sensor;
                                try {
                                    remoteSensor = (Sensor) remoteSensor.clone();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                sensorComps = new SensorComps(context, remoteSensor, 0);
                                break;
                            case 34:
                                sensorComps = new SensorComps(context, sensor, 150);
                                break;
                            // Functype -3 adds no component itself. It opens a picker over
                            // pan26Sensors, and the `!= -3` guard below skips all the list updates
                            // for this case.
                            case -3:
                                DialogHelper.showSensorPicker(getActivity(), scene, pan26Sensors, true);
                                break;
                            // Functype 1 adds a component built from the gateway's siren rather
                            // than from the tapped sensor, and it also sets scene.buildinSiren
                            // with siren_type 1. The siren row and the save methods later read
                            // that object.
                            case 1:
                                sensorComps = new SensorComps(context, Global_Value.GatewaySiren, 1);
                                BuildinSiren siren = new BuildinSiren();
                                siren.siren_type = 1;

                                scene.buildinSiren = siren;
                                break;

                            default:
                                sensorComps = new SensorComps(context, sensor, 0);
                                break;
                        }

                        // Functype 41 falls through to the default case above, and only this
                        // four-argument constructor with its extra long argument applies to it.
                        if (sensor.getChannel().functype == 41) {
                            sensorComps = new SensorComps(context, sensor, 0, 1713797908L);
                        }

                        // Functype -5 components go in front of everything else. A new list is
                        // built rather than inserting at index 0, so any other holder of the old
                        // list reference keeps the old order.
                        if (sensor.getChannel().functype != -3) {
                            if (sensor.getChannel().functype == -5) {
                                // the repeat component is placed first in the scene
                                List<SensorComps> tempSensorComps = new ArrayList<>();
                                tempSensorComps.add(sensorComps);
                                tempSensorComps.addAll(scene.sensorComps);
                                scene.sensorComps = tempSensorComps;
                            } else {
                                scene.sensorComps.add(sensorComps);
                            }

                            // Functypes 35, 46 and 47 stay in the add list so they can be added
                            // again. Every other entry is removed once it is used, unless
                            // multiComps allows repeats; -5 and 1 are removed even then.
                            if (sensors.get(position).getChannel().functype != 35
                                    && sensors.get(position).getChannel().functype != 46
                                    && sensors.get(position).getChannel().functype != 47) {
                                if (!Global_Value.multiComps || sensors.get(position).getChannel().functype == -5 || sensors.get(position).getChannel().functype == 1) {
                                    sensorList.remove(sensors.get(position));
                                }
                            }

                            // A new SceneAdapter is built instead of notifying the old one,
                            // because its constructor inserts or removes the -3 quick-setting
                            // entry depending on whether the scene now holds a chid 0 pan26
                            // component.
                            compsAdapter = new SceneAdapter(scene);
                            compsGrid.setAdapter(compsAdapter);

                            if (addDeviceAdapter != null) {
                                addDeviceAdapter.update(getActivity(), sensorList);
                            }

                            // Selecting index size() scrolls to the trailing "add" cell, which
                            // SceneAdapter places after the last component.
                            compsGrid.setSelection(scene.sensorComps.size());
                        }
                    } else {
                        // The limit message is posted through runOnUiThread even though the click
                        // already runs on the UI thread, so it shows after this handler returns.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                DialogHelper.showMessageDialog(getActivity(), R.string.string_message_limited, "", -1, R.string.string_button_ok);
                            }
                        });
                    }
                }
            });

            return v;
        }
    }

    // Draws the components of one SceneInfo. Each row gets a control chosen by the channel
    // functype, and one extra row at the end opens or closes the add-device panel. Value changes
    // are written into the SensorComps immediately, so saving needs no extra collect step.
    class SceneAdapter extends BaseAdapter {
        /**
         * A single savedProgress is shared by all seek bars in this adapter. It is overwritten
         * when any bar starts a drag and read back if the grid scrolled during that drag.
         */
        int savedProgress = 0;
        private SceneInfo sceneInfo;

        /**
         * The constructor edits the scene it is given. When pan26_all is on and the scene has a
         * chid 0 pan26 component, a -3 quick-setting entry is put first if none exists yet;
         * otherwise the first -3 entry is removed. Building a new adapter is therefore how callers
         * resync that entry.
         */
        SceneAdapter(SceneInfo sceneInfo) {
            boolean hasSPanel = false;
            if (Global_Value.pan26_all && hasPan26Comp(sceneInfo)) {
                for (SensorComps sensorComps : sceneInfo.sensorComps) {
                    if (sensorComps.sensor.getChannel().functype == -3) {
                        hasSPanel = true;
                        break;
                    }
                }

                // As with the -5 insert, a new list is assigned instead of inserting in place, so
                // the -3 entry always sits at index 0.
                if (!hasSPanel) {
                    List<SensorComps> tempSensorComps = new ArrayList<>();
                    tempSensorComps.add(new SensorComps(getActivity(), new Sensor(getActivity(), new Channel(-3)), 0));
                    tempSensorComps.addAll(sceneInfo.sensorComps);
                    sceneInfo.sensorComps = tempSensorComps;
                }
            } else {
                // Only the first -3 entry is removed, and the loop breaks at once. This is also
                // what keeps the removal inside a for-each loop from going on to the next element.
                for (SensorComps sensorComps : sceneInfo.sensorComps) {
                    if (sensorComps.sensor.getChannel().functype == -3) {
                        sceneInfo.sensorComps.remove(sensorComps);
                        break;
                    }
                }
            }

            this.sceneInfo = sceneInfo;
        }

        /**
         * True when at least one component's device is a pan26 and sits on channel 0. This is the
         * only condition besides pan26_all that decides whether the quick-setting entry is shown.
         */
        private Boolean hasPan26Comp(SceneInfo sceneInfo) {
            boolean hasComp = false;
            for (SensorComps sensorComps : sceneInfo.sensorComps) {
                if (sensorComps.sensor.getDevice().isPan26 &&
                        (sensorComps.sensor.getChannel().chid == 0)) {
                    hasComp = true;
                    break;
                }
            }

            return hasComp;
        }

        @Override
        public int getCount() {
            // One more than the component count; the last position is the "add" cell handled in
            // the else branch of getView.
            return sceneInfo.sensorComps.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Any position below the component count is a real component. Position size() falls to
            // the add cell.
            if (position != sceneInfo.sensorComps.size()) {
                final SensorComps item = sceneInfo.sensorComps.get(position);
                view = item.createSensorCompsView(getActivity());
                final Sensor sensor = item.getSensor();
                Log.e("devlog", "sensor0: " + sensor.getInterface().uid);
                Sensor targetSensor = sensor;
                Sensor[] finalSensor = new Sensor[1];
                // The component's sensor may be a clone or a stale copy, so the live entry in
                // Global_Value.sensors that isTheSameSensor matches supplies the current name,
                // icon and status. If none matches, the component's own sensor is used.
                for (final Sensor sensor1 : Global_Value.sensors) {
                    if (sensor1.isTheSameSensor(item.getSensor())) {
                        targetSensor = sensor1;
                        break;
                    }
                }

                final Sensor finalSensor1 = targetSensor;
                finalSensor[0] = finalSensor1;
                Log.e("devlog", "sensor1: " + finalSensor1.getInterface().uid);
                // values[0] holds the component's value in a one-element array so the anonymous
                // listeners below can both read and change it. Each listener also writes the new
                // value back through item.setValue.
                final int values[] = {0};
                values[0] = item.getValue();

                FrameLayout background = (FrameLayout) view.findViewById(R.id.background);
                background.getLayoutParams().height = ViewUtil.itemHeight;

                LinearLayout btnDelete = (LinearLayout) view.findViewById(R.id.delete_img_layout);
                ImageView icon = (ImageView) view.findViewById(R.id.device_icon);
                TextView title = (TextView) view.findViewById(com.zenvivio.libm2m.R.id.title);
                title.setText(finalSensor[0].getChannel().name);
                icon.setImageResource(finalSensor[0].getIconResId());
                // The -3 quick-setting entry gets no delete listener. It is added and removed only
                // through SceneAdapter's constructor and removePan26Comp.
                if (finalSensor[0].getChannel().functype != -3) {
                    btnDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("devlog", "finalSensor2: " + finalSensor[0].getInterface().uid);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getActivity().getString(R.string.string_builder_title_confirm_delete));
                            builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The component is removed from the adapter's sceneInfo, which
                                    // is the fragment's `scene` whenever this adapter was built by
                                    // this fragment.
                                    sceneInfo.sensorComps.remove(item);

                                    // Deleting a siren component clears scene.buildinSiren, so
                                    // saveScene and putSiren send no siren, and the siren sensor
                                    // goes back into the add list.
                                    if (item.sensor.getChannel().functype == 1) {
                                        sceneInfo.buildinSiren = null;
                                        sensorList.add(item.sensor);
                                    }

                                    // Functypes 46 and 0 never return to the add list. The others
                                    // do when multiComps is off, or always for -5, mirroring the
                                    // removal rules in SensorAdapter.
                                    if (item.sensor.getChannel().functype != 46 &&
                                            item.sensor.getChannel().functype != 0) {
                                        if (!Global_Value.multiComps || item.sensor.getChannel().functype == -5) {
                                            sensorList.add(item.sensor);
                                        }
                                    }

                                    // Deleting a chid 0 pan26 component may remove the last reason
                                    // for the -3 entry, so the adapter is rebuilt through the
                                    // constructor and the pan26 lists are recomputed. Other
                                    // deletions only need a redraw.
                                    if (finalSensor[0].getDevice().isPan26 && finalSensor[0].getChannel().chid == 0) {
                                        compsAdapter = new SceneAdapter(sceneInfo);
                                        compsGrid.setAdapter(compsAdapter);

                                        //For pan26 refreshing purposes, only update when there is actually a pan26 scene that is deleted.
                                        refreshPan26List();
                                    } else {
                                        compsAdapter.notifyDataSetChanged();
                                    }

                                    if (addDeviceAdapter != null) {
                                        addDeviceAdapter.update(getActivity(), sensorList);
                                    }

                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.string_button_cancel, null);
                            builder.create().show();
                        }
                    });
                }

                // Functype 41 rows get a 0–99 seek bar plus a tappable color swatch. The swatch
                // tint comes from the component's stored switch color decoded to RGB.
                if (finalSensor[0].getChannel().functype == 41) {
                    TextView setValue = (TextView) view.findViewById(R.id.value);
                    final SeekBar bar = (SeekBar) view.findViewById(R.id.Bar);
                    final ImageView colorFilter = (ImageView) view.findViewById(R.id.color_filter);
                    int[] color = ColorConverter.decodeToRgb(item.getZigbee_switch_color());
                    colorFilter.setColorFilter(Color.rgb(color[0],color[1],color[2]));
                    colorFilter.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogHelper.showValuePicker(getActivity(), item, colorFilter);
                        }
                    });

                    // The bar's range is 0–99. A stored value above 99 shows as 99 % while leaving
                    // the stored value alone until the user moves the bar.
                    bar.setMax(99);
                    if (values[0] > 99) {
                        bar.setProgress(99);
                        setValue.setText("99 %");
                    } else {
                        bar.setProgress(values[0]);
                        setValue.setText(String.valueOf(values[0]) + " %");
                    }

                    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            setValue.setText(String.valueOf(seekBar.getProgress()) + " %");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            // `scrolled` is cleared as a drag starts and set by compsGrid's scroll
                            // listener. If the grid scrolled before the finger lifted, the change
                            // is treated as accidental and the bar snaps back to the progress
                            // saved here.
                            scrolled = false;
                            savedProgress = seekBar.getProgress();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // Only a drag with no grid scroll commits the new progress. The else
                            // branch still writes savedProgress into the component, so the stored
                            // value ends up equal to the value before the drag.
                            if (!scrolled) {
                                setValue.setText(String.valueOf(seekBar.getProgress()) + " %");
                                values[0] = bar.getProgress();
                                item.setValue(getActivity(), values[0]);
                            } else {
                                seekBar.setProgress(savedProgress);
                                setValue.setText(String.valueOf(savedProgress) + " %");
                                values[0] = savedProgress;
                                item.setValue(getActivity(), values[0]);
                            }

                            compsAdapter.notifyDataSetChanged();
                        }
                    });
                } else if (finalSensor[0].getChannel().functype == -3) {
                    // The -3 entry replaces its title with the quick-setting label, and tapping
                    // anywhere on the row opens the sensor picker over pan26Added, the pan26
                    // sensors already in the scene.
                    title.setText(getString(R.string.string_UI_pan26_quick_setting));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogHelper.showSensorPicker(getActivity(), sceneInfo, pan26Added, false);
                        }
                    });
                } else if (finalSensor[0].getChannel().functype == 25 ||
                        finalSensor[0].getChannel().functype == 1) {
                    // Functypes 25 and 1 share a row of seven siren choices: mute plus six tones.
                    // The stored value is the index of the chosen icon in these lists, so it must
                    // stay within 0–6.
                    ImageView sirenMute = (ImageView) view.findViewById(R.id.siren_mute);
                    ImageView siren1 = (ImageView) view.findViewById(R.id.siren1);
                    ImageView siren2 = (ImageView) view.findViewById(R.id.siren2);
                    ImageView siren3 = (ImageView) view.findViewById(R.id.siren3);
                    ImageView siren4 = (ImageView) view.findViewById(R.id.siren4);
                    ImageView siren5 = (ImageView) view.findViewById(R.id.siren5);
                    ImageView siren6 = (ImageView) view.findViewById(R.id.siren6);

                    final Sensor finalSensor2 = finalSensor[0];
                    final ArrayList<ImageView> sirenViews = new ArrayList<>();
                    sirenViews.add(sirenMute);
                    sirenViews.add(siren1);
                    sirenViews.add(siren2);
                    sirenViews.add(siren3);
                    sirenViews.add(siren4);
                    sirenViews.add(siren5);
                    sirenViews.add(siren6);

                    final ArrayList<String> whiteIconNames = new ArrayList<>();
                    whiteIconNames.add("ic_siren_mute_white");
                    whiteIconNames.add("ic_siren_1_white");
                    whiteIconNames.add("ic_siren_2_white");
                    whiteIconNames.add("ic_siren_3_white");
                    whiteIconNames.add("ic_siren_4_white");
                    whiteIconNames.add("ic_siren_5_white");
                    whiteIconNames.add("ic_siren_6_white");

                    final ArrayList<String> redIconNames = new ArrayList<>();
                    redIconNames.add("ic_siren_mute_red");
                    redIconNames.add("ic_siren_1_red");
                    redIconNames.add("ic_siren_2_red");
                    redIconNames.add("ic_siren_3_red");
                    redIconNames.add("ic_siren_4_red");
                    redIconNames.add("ic_siren_5_red");
                    redIconNames.add("ic_siren_6_red");

                    // Every icon is first reset to white, then the one at the stored value index
                    // is turned red. The click handler below repeats this so exactly one icon is
                    // red at a time.
                    for (int i = 0; i < sirenViews.size(); i++) {
                        sirenViews.get(i).setImageResource(ViewUtil.getDrawableId(getActivity(), whiteIconNames.get(i), "siren"));
                    }

                    sirenViews.get(values[0]).setImageResource(ViewUtil.getDrawableId(getActivity(), redIconNames.get(values[0]), "siren"));
                    for (int i = 0; i < sirenViews.size(); i++) {
                        final int sirenId = i;
                        final ImageView sirenView = sirenViews.get(i);
                        sirenView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                for (int i = 0; i < sirenViews.size(); i++) {
                                    sirenViews.get(i).setImageResource(ViewUtil.getDrawableId(getActivity(), whiteIconNames.get(i), "siren"));
                                }

                                sirenView.setImageResource(ViewUtil.getDrawableId(getActivity(), redIconNames.get(sirenId), "siren"));
                                values[0] = sirenId;
                                item.setValue(getActivity(), values[0]);

                                // For the built-in siren (functype 1), the choice is also copied
                                // into scene.buildinSiren, because the save paths send siren_type
                                // from that object rather than from the component value.
                                if (finalSensor2.getChannel().functype == 1) {
                                    sceneInfo.buildinSiren.siren_type = values[0];
                                }

                                compsAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else if (finalSensor[0].getChannel().functype == 26) {
                    TextView setValue = (TextView) view.findViewById(R.id.value);
                    final ImageView play = (ImageView) view.findViewById(R.id.btn_stop);
                    TextView status = (TextView) view.findViewById(R.id.status);

                    final SeekBar bar = (SeekBar) view.findViewById(R.id.Bar);

                    String setStatus = finalSensor[0].getSensorView().getStatus();
                    status.setText(setStatus);

                    bar.setMax(99);
                    // defValue is the value that means "stop" for this row: 0xff for pan26 devices
                    // or interfaces whose home_id is PAN27, and 103 otherwise. It is never shown
                    // as a percentage.
                    int defValue = finalSensor[0].getDevice().isPan26 || finalSensor[0].getInterface().home_id.equals("PAN27") ?
                            0xff : 103;
                    // A stopped row shows 0 % and the stop icon. Any other value is shown as its
                    // percentage with the play icon.
                    bar.setProgress(values[0] == defValue ? 0 : values[0]);

                    setValue.setText(values[0] == defValue ? "0 %" : String.valueOf(values[0]) + " %");
                    play.setImageResource(values[0] == defValue ? R.drawable.ic_curtain_stop : R.drawable.ic_curtain_play);

                    play.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The play button toggles between defValue and 0. The bar is reset to
                            // 0 either way, so after toggling out of stop the row reads 0 % with
                            // the play icon.
                            values[0] = values[0] == defValue ? 0 : defValue;
                            bar.setProgress(0);
                            play.setImageResource(values[0] == defValue ? R.drawable.ic_curtain_stop : R.drawable.ic_curtain_play);
                            item.setValue(getActivity(), values[0]);
                            compsAdapter.notifyDataSetChanged();
                        }
                    });

                    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                            setValue.setText(String.valueOf(seekBar.getProgress()) + " %");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            scrolled = false;
                            savedProgress = seekBar.getProgress();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            if (!scrolled) {
                                setValue.setText(String.valueOf(seekBar.getProgress()) + " %");
                                values[0] = bar.getProgress();
                                item.setValue(getActivity(), values[0]);
                                // Committing a drag always leaves the stop state, so the icon
                                // switches to play. A drag undone because the grid scrolled leaves
                                // the icon as it was.
                                play.setImageResource(R.drawable.ic_curtain_play);
                            } else {
                                seekBar.setProgress(savedProgress);
                                setValue.setText(String.valueOf(savedProgress) + " %");
                                values[0] = savedProgress;
                                item.setValue(getActivity(), values[0]);
                            }

                            compsAdapter.notifyDataSetChanged();
                        }
                    });
                } else if (finalSensor[0].getChannel().functype == 24) {
                    TextView setValue = (TextView) view.findViewById(R.id.value);
                    final SeekBar bar = (SeekBar) view.findViewById(R.id.Bar);
                    TextView status = (TextView) view.findViewById(R.id.status);

                    String setStatus = finalSensor[0].getSensorView().getStatus();
                    status.setText(setStatus);

                    // Functype 24 uses the same 0–99 bar and scroll-cancel logic as functype 41,
                    // with a status line instead of a color swatch.
                    bar.setMax(99);
                    if (values[0] > 99) {
                        bar.setProgress(99);
                        setValue.setText("99 %");
                    } else {
                        bar.setProgress(values[0]);
                        setValue.setText(String.valueOf(values[0]) + " %");
                    }

                    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            setValue.setText(String.valueOf(seekBar.getProgress()) + " %");
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            scrolled = false;
                            savedProgress = seekBar.getProgress();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            if (!scrolled) {
                                setValue.setText(String.valueOf(seekBar.getProgress()) + " %");
                                values[0] = bar.getProgress();
                                item.setValue(getActivity(), values[0]);
                            } else {
                                seekBar.setProgress(savedProgress);
                                setValue.setText(String.valueOf(savedProgress) + " %");
                                values[0] = savedProgress;
                                item.setValue(getActivity(), values[0]);
                            }

                            compsAdapter.notifyDataSetChanged();
                        }
                    });
                } else if (finalSensor[0].getChannel().functype == 32 ||
                        finalSensor[0].getChannel().functype == 33 ||
                        finalSensor[0].getChannel().functype == 34) {
                    final TextView status = (TextView) view.findViewById(R.id.status);
                    status.setText(String.valueOf(finalSensor[0].getSensorView().getStatus()));
                    String[] mAuto = new String[0];

                    // The stored value is used directly as an index into the label array for 32
                    // and 33, so only values 0 to 3 have a label.
                    if (finalSensor[0].getChannel().functype == 32) {
                        mAuto = new String[]{"Auto/Auto Low", "Low", "Auto High", "High"};
                        status.setText(mAuto[values[0]]);
                    } else if (finalSensor[0].getChannel().functype == 33) {
                        mAuto = new String[]{"OFF", "Heat", "Cool", "Auto"};
                        status.setText(mAuto[values[0]]);
                    } else {
                        // Functype 34 labels come from tempChoices keys in insertion order. Index
                        // value/10 - 15 means a value of 200 gives 20 - 15 = 5, the sixth key
                        // "20℃/68°F"; the 150 start value from SensorAdapter gives index 0,
                        // "15℃/59°F".
                        Set<String> key = tempChoices.keySet();
                        mAuto = key.toArray(new String[key.size()]);
                        status.setText(mAuto[(values[0]) / 10 - 15]);
                    }

                    final String[] finalMAuto = mAuto;
                    status.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogHelper.showChoicePicker(getActivity(), finalSensor[0].getChannel().functype, finalMAuto, item, status);
                            compsAdapter.notifyDataSetChanged();
                        }
                    });
                } else if (finalSensor[0].getChannel().functype == 28 && finalSensor[0].getChannel().chid == 0) {
                    final TextView status = (TextView) view.findViewById(R.id.status);
                    String modeText;
                    // Channel 0 of a functype 28 device shows one of four mode labels for values
                    // 251–254. Any other value leaves the status empty until a mode is picked.
                    switch (item.getValue()) {
                        case 251:
                            modeText = getString(R.string.string_UI_pan26_relay_on);
                            break;
                        case 252:
                            modeText = getString(R.string.string_UI_pan26_relay_off);
                            break;
                        case 253:
                            modeText = getString(R.string.string_UI_pan26_dimmer_on2);
                            break;
                        case 254:
                            modeText = getString(R.string.string_UI_pan26_dimmer_off2);
                            break;
                        default:
                            modeText = "";
                            break;
                    }

                    status.setText(modeText);
                    status.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogHelper.showPan26ModePicker(getActivity(), item, status);
                            compsAdapter.notifyDataSetChanged();
                        }
                    });
                } else if (finalSensor[0].getChannel().functype == 28) {
                    final TextView status = (TextView) view.findViewById(R.id.status);
                    // Other functype 28 channels show on, off or blink text for 0, 100 and 107
                    // through setSwitchStatus; other values leave the layout's default text.
                    setSwitchStatus(status, values[0]);
                    status.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogHelper.showSwitchPicker(getActivity(), item, status);
                            compsAdapter.notifyDataSetChanged();
                        }
                    });
                } else if (finalSensor[0].getChannel().functype == 35) {
                    final TextView status = (TextView) view.findViewById(R.id.status);
                    // Functype 35 shows the remote key name for the stored key code, and tapping
                    // opens the mode picker that changes it.
                    setRemoteKeyName(status, values[0]);
                    status.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogHelper.showModePicker(getActivity(), item, status);
                            compsAdapter.notifyDataSetChanged();
                        }
                    });
                } else if (finalSensor[0].getChannel().functype == -5) {
                    TextView value = (TextView) view.findViewById(R.id.status);
                    // The repeat value is stored in tenths of a second and shown in milliseconds,
                    // so a value of 5 reads "500 ms".
                    value.setText(values[0] * 100 + " ms");
                    value.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogHelper.showRepeatPicker(getActivity(), item);
                            compsAdapter.notifyDataSetChanged();
                        }
                    });
                } else if (finalSensor[0].getChannel().functype == 46) {
                    TextView delay = (TextView) view.findViewById(R.id.status);
                    // Delay components show their value divided by ten as seconds; see
                    // setDelayText.
                    setDelayText(delay, values[0]);
                    delay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogHelper.showDelayPicker(getActivity(), item);
                            compsAdapter.notifyDataSetChanged();
                        }
                    });
                } else if (finalSensor[0].getChannel().functype == 47) {
                    TextView value = (TextView) view.findViewById(R.id.status);
                    // Functype 47 rows only show the raw value, and their click listener is empty.
                    value.setText(String.valueOf(values[0]));
                    value.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
                } else if (finalSensor[0].getChannel().functype == -4) {
                    TextView setLevel = (TextView) view.findViewById(R.id.status);
                    // Functype -4 values pack a duration and an on/off state into one byte;
                    // showTimerText unpacks them.
                    showTimerText(setLevel, values[0]);
                    setLevel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogHelper.showLevelPicker(getActivity(), item);
                            compsAdapter.notifyDataSetChanged();
                        }
                    });
                } else if (finalSensor[0].getChannel().functype == -6) {
                    TextView status = (TextView) view.findViewById(R.id.status);
                    // Functype -6 rows show a fixed "Info" label, and tapping opens an info dialog
                    // for the component rather than a value picker.
                    status.setText("Info");
                    status.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogHelper.showInfoDialog(getActivity(), item);
                        }
                    });
                } else {
                    final ImageView switch1 = (ImageView) view.findViewById(R.id.switch1);
                    TextView status = (TextView) view.findViewById(R.id.status);

                    String setStatus = finalSensor[0].getSensorView().getStatus();
                    status.setText(setStatus);

                    // Every other functype is a plain on/off toggle: 255 means on, and anything
                    // else shows as off.
                    switch1.setImageResource(values[0] == 255 ? R.drawable.g_enable01 : R.drawable.g_disable01);
                    switch1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Any value other than 255 toggles to 255, so a stored value like 100
                            // becomes on with the first tap.
                            values[0] = values[0] == 255 ? 0 : 255;
                            item.setValue(getActivity(), values[0]);
                            switch1.setImageResource(values[0] == 255 ? R.drawable.g_enable01 : R.drawable.g_disable01);
                            compsAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } else {
                // The add cell toggles the add-device panel. Closing it refreshes the sensor
                // observable, the same refresh SensorAdapter.update and onPause perform.
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_sensor_add, parent, false);
                TextView plus = (TextView) view.findViewById(R.id.plus);
                ViewUtil.applyTextStyle(getActivity(), plus);
                ViewUtil.setViewHeight(view, ViewUtil.itemHeight);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!addPanelOpen) {
                            addPanelOpen = true;
                            addDeviceLayout.setVisibility(View.VISIBLE);
                        } else {
                            addPanelOpen = false;
                            addDeviceLayout.setVisibility(View.GONE);
                            Global_Value.sSensorObservable.reFreshObserver();
                        }
                    }
                });
            }
            return view;
        }

    }

    // Static map from display label to Celsius value for functype 34, shared by all instances.
    // LinkedHashMap keeps the insertion order, so key index n is the label for 15 + n °C.
    private static Map<String, Integer> tempChoices = new LinkedHashMap<>();

    static {
        int c = 15;
        int keyF = 0;
        int valueF = 0;
        while (c <= 30) {
            // Integer arithmetic truncates the Fahrenheit figure: for 15, 135 / 5 + 32 = 59; for
            // 16, 144 / 5 = 28 (not 28.8), giving 60. The loop runs for 15 to 30 inclusive, so the
            // map has 16 entries.
            keyF = (int) (c * 9 / 5 + 32);
            valueF = c;
            tempChoices.put(String.format("%d\u2103/%d\u00B0F", c, keyF), valueF);
            c++;
        }
    }

    private LinearLayout backgroundLayout;
    private LinearLayout barLayout;
    private LinearLayout barLandLayout;
    private LinearLayout previousLayout;
    private LinearLayout previousLandLayout;
    private LinearLayout deleteLayout;
    private LinearLayout deleteLandLayout;
    private LinearLayout titleBarLayout;
    private LinearLayout titleLayout;
    private LinearLayout iconLayout;
    private LinearLayout detailLayout;
    private LinearLayout addDeviceLayout;
    private GridView compsGrid;
    private GridView addDeviceGrid;
    private ImageView imgPreviousLand;
    private ImageView imgDeleteLand;
    private ImageView imgDelete;
    private TextView textPrevious;
    private TextView textDelete;
    private EditText titleEdit;
    private ImageView iconImage;
    // The working copy every edit changes. It may be a new SceneInfo or a clone of a stored one,
    // and saveScene puts this object itself into Global_Value.sceneInfos.
    private SceneInfo scene;
    // Snapshot taken at load time and used to detect changes, resend the old components and
    // address the scene by its old title. It stays null for a new scene, so code that reads it
    // checks `position` first.
    private SceneInfo originalScene;
    private SceneAdapter compsAdapter;
    private SensorAdapter addDeviceAdapter;
    private List<Sensor> sensorList = new ArrayList<Sensor>();
    // Index of the edited scene in Global_Value.sceneInfos, or -1 for a new scene; it is read from
    // the fragment arguments in loadScene.
    private int position;
    // Set by the put* methods when they add something to the diff payload. saveScene sends the
    // diff only if it is true, then resets it.
    private boolean changed = false;
    private Boolean addPanelOpen = false;
    // Set by any compsGrid scroll-state change and cleared when a seek bar drag starts; see the
    // seek bar listeners.
    private Boolean scrolled = false;
    private LinearLayout idLayout;
    private LinearLayout invisibleLayout;
    private ImageView btnInvisible;
    private TextView idText;
    // Column count for the components grid. The add-device grid always uses one more.
    private int columns = 1;
    // True for the PAN27 "Button 1" to "Button 4" scenes found by checkFixedButtons. Their title
    // cannot be edited and they cannot be deleted.
    private Boolean fixedButtons = false;
    // pan26Sensors holds candidate pan26 sensors not yet in the scene, and pan26Added those
    // already in it. refreshPan26List rebuilds both as new lists each time, so pickers hold the
    // references they were given.
    public ArrayList<Sensor> pan26Sensors = new ArrayList<>();
    public ArrayList<Sensor> pan26Added = new ArrayList<>();
    public ProgressDialog progressDialog;
    // Kept so IconAdapter's click listener can dismiss the dialog; it is replaced each time
    // showIconDialog runs.
    private AlertDialog iconDialog;
    // Spacing in milliseconds between successive gateway sends. Each delay in saveScene and in the
    // save buttons is pendingSends × delayMs, so with two pending sends the next one fires after
    // 1000 ms.
    private Long delayMs = Long.valueOf(500);
    // Counts sends already queued in this save. sendScene, the diff save and renameScene each
    // increment it, and later delays scale with it.
    private int pendingSends = 0;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: the landscape layout sets `columns` before populateViews reads it,
        // and loadScene must set `scene` before checkFixedButtons and populateViews read its title
        // and components.
        super.onActivityCreated(savedInstanceState);
        applyLandscapeLayout();
        applyTheme();
        loadScene();

        checkFixedButtons();

        populateViews();
        setListeners();
        applyBluguardStyle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up and stores view references. The content is filled in onActivityCreated,
        // once arguments and the scene are available.
        View view = inflater.inflate(R.layout.fragment_scene_detail, container, false);
        backgroundLayout = (LinearLayout) view.findViewById(R.id.background);
        barLayout = (LinearLayout) view.findViewById(R.id.bar);
        barLandLayout = (LinearLayout) view.findViewById(R.id.bar_land);
        idLayout = (LinearLayout) view.findViewById(R.id.id_layout);
        invisibleLayout = (LinearLayout) view.findViewById(R.id.invisible_layout);
        detailLayout = (LinearLayout) view.findViewById(R.id.detail_layout);
        previousLayout = (LinearLayout) view.findViewById(R.id.bottom_previous);
        previousLandLayout = (LinearLayout) view.findViewById(R.id.bottom_previous_land);
        deleteLayout = (LinearLayout) view.findViewById(R.id.bottom_delete);
        deleteLandLayout = (LinearLayout) view.findViewById(R.id.bottom_delete_land);
        titleBarLayout = (LinearLayout) view.findViewById(R.id.title_bar_layout);
        titleLayout = (LinearLayout) view.findViewById(R.id.title_layout);
        iconLayout = (LinearLayout) view.findViewById(R.id.icon_layout);
        addDeviceLayout = (LinearLayout) view.findViewById(R.id.add_device_layout);
        imgPreviousLand = (ImageView) view.findViewById(R.id.img_previous_land);
        imgDeleteLand = (ImageView) view.findViewById(R.id.img_delete_land);
        imgDelete = (ImageView) view.findViewById(R.id.img_delete);
        btnInvisible = (ImageView) view.findViewById(R.id.btn_invisible);
        textPrevious = (TextView) view.findViewById(R.id.text_previous);
        textDelete = (TextView) view.findViewById(R.id.text_delete);
        idText = (TextView) view.findViewById(R.id.id_text);
        titleEdit = (EditText) view.findViewById(com.zenvivio.libm2m.R.id.title);
        iconImage = (ImageView) view.findViewById(com.zenvivio.libm2m.R.id.icon);
        compsGrid = (GridView) view.findViewById(R.id.grid);
        addDeviceGrid = (GridView) view.findViewById(R.id.add_device_grid);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.detail_view);
        return view;
    }

    // When forBluguard is set, the title and icon get the blue item background, and the invisible
    // toggle and ID row are hidden. This runs last so it overrides earlier styling.
    private void applyBluguardStyle() {
        if (!Global_Value.forBluguard)
            return;

        iconImage.setBackgroundResource(R.drawable.bg_item_blue);
        titleEdit.setBackgroundResource(R.drawable.bg_item_blue);
        titleEdit.setTextColor(getActivity().getResources().getColor(R.color.colorWhite));
        invisibleLayout.setVisibility(View.GONE);
        idLayout.setVisibility(View.GONE);
    }

    // The fixed-button check only applies when some interface has home_id "PAN27" and the scene
    // title is exactly one of the four button names. The loop stops at the first such interface.
    private void checkFixedButtons() {
        for (Interface inf :
                Global_Value.interfaces) {
            if (inf.home_id.equals("PAN27")) {
                if (scene.title.equals("Button 1") ||
                        scene.title.equals("Button 2") ||
                        scene.title.equals("Button 3") ||
                        scene.title.equals("Button 4")) {
                    fixedButtons = true;
                    break;
                }
            }
        }

        // Fixed scenes get the dimmed delete controls, the same alpha values loadScene uses for a
        // new scene, matching the click handlers that ignore delete for them.
        if (fixedButtons) {
            titleEdit.setBackgroundResource(R.drawable.bg_item_w);
            imgDelete.setImageAlpha(100);
            imgDeleteLand.setImageAlpha(100);
            textDelete.setAlpha((float) 0.39);
        }
    }

    // In landscape mode the components grid uses two columns and the side bar replaces the bottom
    // bar; updateLayoutForOrientation applies the same switch later at runtime.
    private void applyLandscapeLayout() {
        if (!Global_Value.landScapeMode)
            return;

        columns = 2;
        barLayout.setVisibility(View.GONE);
        barLandLayout.setVisibility(View.VISIBLE);
    }

    // Applies shared text, panel and image styles and the common item height from ViewUtil. It
    // does not depend on the scene, so it can run before loadScene.
    private void applyTheme() {
        ViewUtil.applyTextStyle(getActivity(), textPrevious);
        ViewUtil.applyTextStyle(getActivity(), textDelete);
        ViewUtil.applyTextStyle(getActivity(), idText);
        ViewUtil.setViewHeight(titleBarLayout, ViewUtil.itemHeight);
        ViewUtil.setViewHeight(idLayout, ViewUtil.itemHeight);
        ViewUtil.applyPanelStyle(getActivity(), titleBarLayout);
        ViewUtil.applyPanelStyle(getActivity(), detailLayout);
        ViewUtil.applyPanelStyle(getActivity(), idLayout);
        ViewUtil.applyViewStyle(getActivity(), titleLayout);
        ViewUtil.applyViewStyle(getActivity(), iconLayout);
        compsGrid.setHorizontalSpacing(ViewUtil.gridSpacing);
        compsGrid.setVerticalSpacing(ViewUtil.gridSpacing);
        ViewUtil.applyTextStyle(getActivity(), titleEdit);
        ViewUtil.applyImageStyle(getActivity(), imgPreviousLand);
        ViewUtil.applyImageStyle(getActivity(), imgDeleteLand);
        ViewUtil.applyIconStyle(getActivity(), btnInvisible);
    }

    // Copies the loaded scene into the views and attaches both adapters. The add-device panel
    // starts hidden until the add cell is tapped.
    private void populateViews() {
        ViewUtil.applyBackgroundStyle(getActivity(), backgroundLayout);
        // A scene with ID 0, such as a new scene before it is saved, has its ID label hidden but
        // still filled in.
        if (scene.ID == 0)
            idText.setVisibility(View.INVISIBLE);
        idText.setText("ID:" + scene.ID);
        titleEdit.setText(scene.title);
        iconImage.setImageResource(ViewUtil.getDrawableId(getActivity(), scene.iconName, "scene"));
        iconImage.setTag(scene.iconName);
        titleEdit.clearFocus();
        // The title field is never typed into directly. Focus and the cursor are off, and its
        // click listener opens a separate text input dialog instead.
        titleEdit.setFocusable(false);
        titleEdit.setCursorVisible(false);
        btnInvisible.setImageResource(scene.invisible == 1 ? R.drawable.g_enable01 : R.drawable.g_disable01);

        // The adapter is built through the constructor so the -3 quick-setting entry is synced
        // with the scene before the first draw.
        compsAdapter = new SceneAdapter(scene);
        compsGrid.setNumColumns(columns);
        compsGrid.setAdapter(compsAdapter);

        addDeviceAdapter = new SensorAdapter(getActivity(), sensorList);
        // The add-device grid always has one more column than the components grid.
        // refreshPan26List and updateLayoutForOrientation keep that rule.
        addDeviceGrid.setNumColumns(columns + 1);
        addDeviceGrid.setAdapter(addDeviceAdapter);
        addDeviceLayout.setVisibility(View.GONE);
    }

    private void setListeners() {
        titleEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fixed button scenes keep their title, so the input dialog is never opened for
                // them.
                if (fixedButtons)
                    return;

                titleEdit.setCursorVisible(true);
                //show prompt if click
                DialogHelper.showTextInput(getActivity(), titleEdit, TAG);
            }
        });

        btnInvisible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the working copy changes here. putInvisible or the new-scene payload sends
                // the flag when the scene is saved.
                scene.invisible = scene.invisible == 1 ? 0 : 1;
                btnInvisible.setImageResource(scene.invisible == 1 ? R.drawable.g_enable01 : R.drawable.g_disable01);
            }
        });

        previousLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Save is refused for an empty title, a title held by another scene, or while the
                // global lock is on. isTitleTaken shows its own message, so that branch just
                // returns.
                if (titleEdit.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.string_message_title_empty), Toast.LENGTH_SHORT).show();

                    return;
                } else if (isTitleTaken(titleEdit.getText().toString()))
                    return;
                else if (Global_Value.gEnableLock == 1) {
                    DialogHelper.showLockedMessage(getActivity());
                    return;
                }

                // The progress dialog stays up until the delayed dismiss below closes the
                // fragment, or until onPause cancels it.
                showSavingDialog();
                saveScene();

                // Dismissal waits pendingSends × delayMs as it stands once saveScene returns. For
                // an edited scene with old components and changes, that is 2 × 500 = 1000 ms; a
                // new scene queues nothing, so the delay is 0.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dismiss();
                    }
                }, pendingSends * delayMs);
            }
        });

        // The landscape save button runs the same checks and save sequence as the portrait one.
        previousLandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (titleEdit.getText().toString().equals("")) {
                    Toast.makeText(getActivity(), getString(R.string.string_message_title_empty), Toast.LENGTH_SHORT).show();

                    return;
                } else if (isTitleTaken(titleEdit.getText().toString()))
                    return;
                else if (Global_Value.gEnableLock == 1) {
                    DialogHelper.showLockedMessage(getActivity());
                    return;
                }

                showSavingDialog();
                saveScene();

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dismiss();
                    }
                }, pendingSends * delayMs);
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting is ignored for fixed button scenes and for a scene not yet saved
                // (position -1), and while locked it only shows the lock message.
                if (fixedButtons)
                    return;

                if (position == -1) {
                    return;
                } else if (Global_Value.gEnableLock == 1) {
                    DialogHelper.showLockedMessage(getActivity());
                    return;
                }

                try {
                    // The gateway payload is {"scenes":[{"title": <current title>}]} and names the
                    // scene by its working title. The local variable `scene` shadows the field,
                    // hence the explicit SceneDetailFragment.this.scene.
                    JSONObject scene = new JSONObject();
                    scene.put("title", SceneDetailFragment.this.scene.title);
                    JSONArray scenes = new JSONArray();
                    scenes.put(scene);
                    JSONObject rename = new JSONObject();
                    rename.put("scenes", scenes);
                    DeviceCommands.sendScenes(getActivity(), rename);

                    // Only the first stored scene with the same title is removed from the global
                    // list, and the loop stops there.
                    Iterator<SceneInfo> sceneInfoItr = Global_Value.sceneInfos.iterator();
                    while (sceneInfoItr.hasNext()) {
                        SceneInfo sceneInfo = sceneInfoItr.next();
                        if (sceneInfo.title.equals(SceneDetailFragment.this.scene.title)) {
                            sceneInfoItr.remove();
                            break;
                        }
                    }

                    // Result code 100 is broadcast to SceneListFragment here, while the landscape
                    // delete button sends 1.
                    ViewUtil.broadcastResult(getActivity(), 100, SceneListFragment.TAG);
                } catch (Exception e) {
                    // On any failure, such as a JSON error, the error is logged and shown, and the
                    // fragment is still dismissed below.
                    e.printStackTrace();
                    Log.e("deleteImg", "Error: " + e.getMessage());
                    DeviceCommands.showError(getActivity());
                }

                dismiss();
            }
        });

        deleteLandLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fixedButtons)
                    return;

                if (position == -1) {
                    return;
                } else if (Global_Value.gEnableLock == 1) {
                    DialogHelper.showLockedMessage(getActivity());
                    return;
                }

                try {
                    JSONObject scene = new JSONObject();
                    scene.put("title", SceneDetailFragment.this.scene.title);
                    JSONArray scenes = new JSONArray();
                    scenes.put(scene);
                    JSONObject rename = new JSONObject();
                    rename.put("scenes", scenes);
                    DeviceCommands.sendScenes(getActivity(), rename);

                    Iterator<SceneInfo> sceneInfoItr = Global_Value.sceneInfos.iterator();
                    while (sceneInfoItr.hasNext()) {
                        SceneInfo sceneInfo = sceneInfoItr.next();
                        if (sceneInfo.title.equals(SceneDetailFragment.this.scene.title)) {
                            sceneInfoItr.remove();
                            break;
                        }
                    }

                    // Same delete as the portrait button, except that the result code broadcast to
                    // the scene list is 1 rather than 100.
                    ViewUtil.broadcastResult(getActivity(), 1, SceneListFragment.TAG);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("deleteImg", "Error: " + e.getMessage());
                    DeviceCommands.showError(getActivity());
                }

                dismiss();
            }
        });

        iconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIconDialog();
            }
        });

        compsGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll-state change, including the start of a fling, marks the grid as
                // scrolled, so a seek bar drag that overlaps a scroll is rolled back on release.
                scrolled = true;
            }
        });
    }

    // Reads the position argument and prepares `scene` and, for an existing scene,
    // `originalScene`, then builds the add list from the result.
    private void loadScene() {
        position = getArguments().getInt("position");

        // A new scene starts empty, with the delete controls dimmed because there is nothing
        // stored to delete yet.
        if (position == -1) {
            scene = new SceneInfo();

            imgDelete.setImageAlpha(100);
            imgDeleteLand.setImageAlpha(100);
            textDelete.setAlpha((float) 0.39);
        } else {
            List<SceneInfo> sceneInfos = Global_Value.sceneInfos;
            try {
                // Two clones are taken: edits go to `scene` while `originalScene` keeps the loaded
                // state, and the stored entry in Global_Value.sceneInfos is not touched until
                // saveScene replaces it.
                scene = (SceneInfo) sceneInfos.get(position).clone();
                originalScene = (SceneInfo) scene.clone();
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        //列出Sensor在可被選則的Adpter
        buildSensorList();
    }

    // Builds the add list in a fixed order: delay (46), repeat (-5), tcp (-6), addable sensors,
    // then switch-all entries. Each optional group depends on a global flag, and unique entries
    // already in the scene are dropped right after being added.
    private void buildSensorList() {
        if (Global_Value.showTimer) {
            // The delay entry is added with no check against the scene, because SensorAdapter
            // gives each added copy its own channel.
            sensorList.add(new Sensor(getActivity(), 46));
        }

        if (Global_Value.interval) {
            // Only one repeat component is allowed. The entry is added and immediately removed
            // again if the scene already has a matching component.
            Sensor sensor = new Sensor(getActivity(), -5, new Device(505));
            sensorList.add(sensor);

            for (int idxSc = 0; idxSc < scene.sensorComps.size(); idxSc++) {
                if (scene.sensorComps.get(idxSc).sensor.isTheSameSensor(sensor)) {
                    sensorList.remove(sensor);
                    break;
                }
            }
        }

        if (Global_Value.tcp) {
            Sensor sensor = new Sensor(getActivity(), -6, new Device(507));
            sensorList.add(sensor);
        }

        // Without multiComps, a sensor already in the scene is taken out again unless it is
        // functype 35 or 47, which may appear several times. With multiComps every sensor stays.
        for (Sensor sensor :
                Global_Value.sensors_can_add_to_scene) {
            sensorList.add(sensor);

            if (!Global_Value.multiComps) {// without multiComps each component is unique
                for (int idxSc = 0; idxSc < scene.sensorComps.size(); idxSc++) {
                    if (scene.sensorComps.get(idxSc).sensor.isTheSameSensor(sensor)) {
                        if (sensor.getChannel().functype != 35 &&
                                sensor.getChannel().functype != 47) {
                            sensorList.remove(sensor);
                            break;
                        }
                    }
                }
            }
        }

        // On gateway version 2 or higher, every protocol 1 interface gets one switch-all entry
        // (functype 23, device 505's neighbour uid 510 as constructed) unless the scene already
        // holds it.
        if (Global_Value.switchallV2) {//switchall V2
            if (Global_Value.GatewayVersionInt >= 2) {
                for (Interface inf :
                        Global_Value.interfaces) {
                    if (inf.protocol == 1) {
                        Sensor sensor = new Sensor(getActivity(), 23, new Device(510), new Interface(inf.home_id, inf.protocol));
                        sensorList.add(sensor);

                        for (int idxSc = 0; idxSc < scene.sensorComps.size(); idxSc++) {
                            if (scene.sensorComps.get(idxSc).sensor.isTheSameSensor(sensor)) {
                                sensorList.remove(sensor);
                                break;
                            }
                        }
                    }


                }
            }
        }

        //For pan26 refreshing purposes, only update when there is actually a pan26.
        refreshPan26List();
    }

    // Only does anything when pan26_all is on. It then rebuilds pan26Sensors, pan26Added and the
    // whole add list from scratch, and attaches a new SensorAdapter, replacing whatever
    // buildSensorList or earlier adds and deletes produced.
    private void refreshPan26List() {
        if (Global_Value.pan26_all) {
            pan26Sensors = new ArrayList<>();
            pan26Added = new ArrayList<>();
            for (Sensor sensor :
                    Global_Value.sensors) {
                // Candidates are chid 0 pan26 channels with security 0, excluding functypes 44,
                // 420 and 430 and device uid 510.
                if (sensor.getDevice().isPan26 &&
                        sensor.getChannel().chid == 0 &&
                        sensor.getChannel().functype != 44 &&
                        sensor.getDevice().uid != 510 &&
                        sensor.getChannel().functype != 420 &&
                        sensor.getChannel().functype != 430 &&
                        sensor.getDevice().security == 0) {
                    pan26Sensors.add(sensor);
                    // A candidate counts as added when some component has the same device uid and
                    // chid; it then moves from pan26Sensors to pan26Added. The match is by uid and
                    // chid only, not by isTheSameSensor.
                    for (int idxSc = 0; idxSc < scene.sensorComps.size(); idxSc++) {
                        if (scene.sensorComps.get(idxSc).sensor.getDevice().uid == sensor.getDevice().uid &&
                                scene.sensorComps.get(idxSc).sensor.getChannel().chid == sensor.getChannel().chid) {
                            pan26Sensors.remove(sensor);
                            pan26Added.add(sensor);
                            break;
                        }
                    }
                }
            }

            // The rebuilt list repeats buildSensorList's order, with one difference: a -3
            // quick-setting entry is inserted after the tcp entry whenever at least one pan26
            // candidate is not yet in the scene.
            List<Sensor> tempSensor = new ArrayList<>();
            if (Global_Value.showTimer) {
                tempSensor.add(new Sensor(getActivity(), 46));
            }

            if (Global_Value.interval) {
                Sensor sensor = new Sensor(getActivity(), -5, new Device(505));
                tempSensor.add(sensor);

                for (int idxSc = 0; idxSc < scene.sensorComps.size(); idxSc++) {
                    if (scene.sensorComps.get(idxSc).sensor.isTheSameSensor(sensor)) {
                        tempSensor.remove(sensor);
                        break;
                    }
                }
            }

            if (Global_Value.tcp) {
                Sensor sensor = new Sensor(getActivity(), -6, new Device(507));
                tempSensor.add(sensor);
            }

            if (pan26Sensors.size() > 0) {
                Sensor sensor = new Sensor(getActivity(), new Channel(-3));
                tempSensor.add(sensor);
            }

            for (Sensor sensor :
                    Global_Value.sensors_can_add_to_scene) {
                tempSensor.add(sensor);

                if (!Global_Value.multiComps) {// without multiComps each component is unique
                    for (int idxSc = 0; idxSc < scene.sensorComps.size(); idxSc++) {
                        if (scene.sensorComps.get(idxSc).sensor.isTheSameSensor(sensor)) {
                            if (sensor.getChannel().functype != 35 &&
                                    sensor.getChannel().functype != 47) {
                                tempSensor.remove(sensor);
                                break;
                            }
                        }
                    }
                }
            }

            if (Global_Value.switchallV2) {//switchall V2
                if (Global_Value.GatewayVersionInt >= 2) {
                    for (Interface inf :
                            Global_Value.interfaces) {
                        if (inf.protocol == 1) {
                            Sensor sensor = new Sensor(getActivity(), 23, new Device(510), new Interface(inf.home_id, inf.protocol));
                            tempSensor.add(sensor);

                            for (int idxSc = 0; idxSc < scene.sensorComps.size(); idxSc++) {
                                if (scene.sensorComps.get(idxSc).sensor.isTheSameSensor(sensor)) {
                                    tempSensor.remove(sensor);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // sensorList is replaced, not cleared, so any adapter still holding the old list keeps
            // it. That is why a new adapter is attached right after.
            sensorList = tempSensor;

            addDeviceAdapter = new SensorAdapter(getActivity(), sensorList);
            addDeviceGrid.setNumColumns(columns + 1);
            addDeviceGrid.setAdapter(addDeviceAdapter);
        }
    }

    // Splits an 8-bit value into two 4-bit halves. The high half counts ten-minute steps and the
    // low half is off when 0 and on otherwise; 49 pads to 00110001, giving high 3 and low 1, so
    // the text reads "30 <minute> / <on>".
    private void showTimerText(TextView setLevel, int progress) {
        // Left-padding with zeros to 8 digits lets the fixed substring ranges below work for
        // values from 0 to 255.
        StringBuilder progressStr = new StringBuilder(Integer.toBinaryString(progress));
        while (progressStr.length() < 8) {
            progressStr.insert(0, "0");
        }

        //Seperate first high part 4 bits and low part 4 bits
        String h = progressStr.substring(0, 4);
        String l = progressStr.substring(4, 8);

        //Get int value of high part and low part
        int high = Integer.parseInt(h, 2);
        int low = Integer.parseInt(l, 2);

        String secondStr = "";
        String statusStr = "";

        String timer_minute_string = getString(R.string.string_UI_minute);
        String on = getString(R.string.sensor_status_on);
        String off = getString(R.string.sensor_status_off);

        // With a high half of 0 the minute part is left out, so the value 1 shows only the on
        // text.
        secondStr = high > 0 ? (high * 10) + " " + timer_minute_string + " / " : "";
        statusStr = low == 0 ? off : on;

        setLevel.setText(secondStr + statusStr);
    }

    // Only runs with multiComps on. The -6 component is exempt unless its interface home_id is
    // "system". It then gives the first matching component whose target_id is still negative the
    // lowest non-negative target_id no component uses.
    public void assignTargetId(SensorComps sensorComps) {
        if (!Global_Value.multiComps) {
            return;
        }

        if (sensorComps.getSensor().getChannel().functype == -6 &&
                !sensorComps.getSensor().getInterface().home_id.equals("system")) {
            return;
        }

        // With target ids 0, 1 and 4 already in use, the result is 2.
        int target_id = 0;

        List<Integer> usedUid = new ArrayList<>();
        for (SensorComps comps :
                scene.sensorComps) {
            Log.e("devlog", "sensorComps.getSensor().target_id: " + comps.getSensor().target_id);
            // Negative target_ids mean "not yet assigned" and are not collected, so they never
            // block a number.
            if (comps.getSensor().target_id >= 0) {
                usedUid.add(comps.getSensor().target_id);
            }
        }

        // the new target id is the lowest one not in use
        while (usedUid.contains(target_id)) {
            target_id++;
        }

        // The id goes to the first component that isTheSameSensorComps matches and that still
        // lacks one. Its sensor is replaced by a new Sensor carrying the id, and the loop stops,
        // so at most one component changes per call.
        for (SensorComps comps :
                scene.sensorComps) {
            if (comps.isTheSameSensorComps(sensorComps) &&
                    comps.getSensor().target_id < 0) {
                Sensor sensor = new Sensor(getActivity(), comps.getSensor().getInterface(),
                        comps.getSensor().getChannel(), comps.getSensor().getDevice(), false, false, target_id);
                comps.setSensor(sensor);

                break;
            }
        }
    }

    // The value is in tenths of a second: 25 shows as "2.5 <sec>", and 0 as "0.0 <sec>".
    public void setDelayText(TextView timer, int progress) {
        timer.setText(progress / 10f + " " + getString(R.string.string_UI_sec));
    }

    // Adds the built-in siren block to the diff payload whenever the scene has one, whether or not
    // it changed, and marks the save as changed.
    public void putSiren(JSONObject jsScene) {
        try {
            if (scene.buildinSiren != null) {
                JSONObject siren = new JSONObject();
                siren.put("siren_type", scene.buildinSiren.siren_type);
                jsScene.put("buildinSiren", siren);
                changed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Writes every non-siren component into the diff payload, not just changed ones, and marks the
    // save as changed whenever at least one exists. Siren components (functype 1) travel in the
    // buildinSiren block instead.
    public void putComps(JSONObject jsScene) {
        List<SensorComps> compsList = new ArrayList<>();
        for (SensorComps comps :
                scene.sensorComps) {
            if (comps.sensor.getChannel().functype != 1) {
                compsList.add(comps);
            }
        }

        // With no non-siren components nothing is written and `changed` is left as the other put
        // methods set it.
        if (compsList.size() > 0) {
            changed = true;
            try {
                JSONArray comps = new JSONArray();
                for (int idx = 0; idx < compsList.size(); idx++) {
                    JSONObject target = new JSONObject();
                    target.put("dev", compsList.get(idx).sensor.getDevice().uid);
                    target.put("ch", compsList.get(idx).sensor.getChannel().chid);
                    // The "if" field is only sent to gateways below version 2; "home_id" is always
                    // included here.
                    if (Global_Value.GatewayVersionInt < 2)
                        target.put("if", compsList.get(idx).sensor.getInterface().uid);
                    target.put("home_id", compsList.get(idx).sensor.getInterface().home_id);
                    // target_id is assigned during serialization so every component gets one
                    // before its target_id is read on the next line.
                    assignTargetId(compsList.get(idx));
                    target.put("target_id", compsList.get(idx).sensor.target_id);
                    JSONObject c = new JSONObject();
                    c.put("target", target);
                    // Functype 41 sends a value computed from the component by
                    // SensorComps.calculateZigBeeColorDimmerValue instead of the raw stored value.
                    if (compsList.get(idx).sensor.getChannel().functype == 41) {
                        c.put("value", SensorComps.calculateZigBeeColorDimmerValue(compsList.get(idx)));
                    } else
                        c.put("value", compsList.get(idx).getValue());

                    comps.put(c);
                }

                if (comps.length() > 0) {
                    jsScene.put("comps", comps);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // The chosen icon is read from iconImage's tag, which populateViews and IconAdapter set. It is
    // sent, and copied into the working scene, only when it differs from the icon loaded with the
    // scene.
    public void putIconName(JSONObject jsScene) {
        String iconName = (String) iconImage.getTag();
        if (!iconName.equals(originalScene.iconName)) {
            changed = true;

            try {
                scene.iconName = iconName;
                jsScene.put("icon_name", scene.iconName);
            } catch (Exception e) {
                Log.e("SetIcon", "Error: " + e.getMessage());
            }
        }
    }

    // The invisible flag is only sent when it differs from the loaded scene's value.
    public void putInvisible(JSONObject jsScene) {
        int invisible = scene.invisible;
        if (invisible != originalScene.invisible) {
            changed = true;

            try {
                jsScene.put("invisible", invisible);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // The -3 quick-setting entry lives only in the UI list, so saveScene removes the first one
    // before serializing. The break ends the for-each right after the removal.
    public void removePan26Comp() {
        for (SensorComps comps :
                scene.sensorComps) {
            if (comps.sensor.getChannel().functype == -3) {
                scene.sensorComps.remove(comps);
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    // Unregistering here pairs with the register in onResume, so broadcasts are handled only while
    // the fragment is resumed. An open saving dialog is cancelled so it does not outlive the
    // screen.
    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
        Global_Value.sSensorObservable.reFreshObserver();
        if (progressDialog != null)
            progressDialog.cancel();
        super.onPause();
    }

    // Listens on the TAG action; see updateReceiver for the update codes it handles.
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(TAG);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, filter);
    }

    // Only for gateways below version 2. Every component except functype 35 gets a new Interface
    // built from its home_id, its protocol and its position in the list, so the third component is
    // given 2.
    public void fixInterfaces() {
        if (Global_Value.GatewayVersionInt >= 2)
            return;

        for (int i = 0; i < scene.sensorComps.size(); i++) {
            Sensor sensor = scene.sensorComps.get(i).getSensor();

            if (scene.sensorComps.get(i).getSensor().getChannel().functype != 35) {
                // Functype 35 is skipped because removeDuplicateComps has already stored the
                // remote's value into its interface uid, and rebuilding the interface would
                // replace it.
                scene.sensorComps.get(i).getSensor().setInterface(new Interface(sensor.getInterface().home_id, sensor.getInterface().protocol, i));
            }
        }
    }

    // Saves the working scene to the gateway and to Global_Value.sceneInfos, then tells
    // SceneListFragment to refresh. A new scene goes out as one full saveScenes call; an edited
    // one is resent, diffed and renamed as separate, delayed sends.
    public void saveScene() {
        // These three steps run before serialization in this order: duplicates are dropped first,
        // then pre-version-2 interfaces are renumbered, then the UI-only -3 entry is removed.
        removeDuplicateComps();

        fixInterfaces();

        removePan26Comp();

        // A new scene takes its title and icon from the views and is sent complete, with every
        // component, the siren block, icon, title, invisible flag and a freshly picked ID.
        if (position == -1) {
            scene.title = titleEdit.getText().toString();
            scene.iconName = (String) iconImage.getTag();

            try {
                List<SensorComps> sensorComps = scene.sensorComps;
                JSONArray comps = new JSONArray();

                for (int idx = 0; idx < sensorComps.size(); idx++) {
                    // Siren components are left out of comps. The siren goes as the separate
                    // buildinSiren block when scene.buildinSiren is set.
                    if (sensorComps.get(idx).sensor.getChannel().functype != 1) {
                        JSONObject target = new JSONObject();
                        target.put("dev", sensorComps.get(idx).sensor.getDevice().uid);
                        target.put("ch", sensorComps.get(idx).sensor.getChannel().chid);
                        if (Global_Value.GatewayVersionInt < 2)
                            target.put("if", sensorComps.get(idx).sensor.getInterface().uid);
                        target.put("home_id", sensorComps.get(idx).sensor.getInterface().home_id);
                        assignTargetId(sensorComps.get(idx));
                        target.put("target_id", sensorComps.get(idx).sensor.target_id);
                        JSONObject c = new JSONObject();
                        c.put("target", target);
                        if (sensorComps.get(idx).sensor.getChannel().functype == 41) {
                            c.put("value", SensorComps.calculateZigBeeColorDimmerValue(sensorComps.get(idx)));
                        } else
                            c.put("value", sensorComps.get(idx).getValue());

                        comps.put(c);
                    }
                }

                JSONObject scene = new JSONObject();
                if (comps.length() > 0) {
                    scene.put("comps", comps);
                }

                if (this.scene.buildinSiren != null) {
                    JSONObject siren = new JSONObject();
                    siren.put("siren_type", this.scene.buildinSiren.siren_type);
                    scene.put("buildinSiren", siren);
                }

                scene.put("icon_name", this.scene.iconName);
                scene.put("title", this.scene.title);
                scene.put("invisible", this.scene.invisible);

                // The ID is chosen before the scene joins Global_Value.sceneInfos, so nextSceneId
                // never sees the new scene itself.
                this.scene.ID = nextSceneId();
                scene.put("ID", this.scene.ID);

                JSONArray scenes = new JSONArray();
                scenes.put(scene);
                JSONObject js = new JSONObject();
                js.put("scenes", scenes);
                DeviceCommands.saveScenes(getActivity(), js);
                // The scene is added to the global list after the send call is issued. An
                // exception earlier in the try skips both the send and the add.
                Global_Value.sceneInfos.add(this.scene);
            } catch (Exception e) {
                Log.e("AddNewSceneInfo", "Error: " + e.getMessage());
            }
        } else {
            //send command
            try {
                // sendScene goes first, resending the loaded state, and counts as one pending send
                // when it sends anything, which pushes the diff save below back by delayMs.
                sendScene();
                JSONObject jsScene = new JSONObject();
                putIconName(jsScene);
                putComps(jsScene);
                putSiren(jsScene);
                putInvisible(jsScene);
                // The diff is keyed by the loaded title, because renameScene is scheduled to apply
                // any new title only after this save.
                jsScene.put("title", originalScene.title);
                JSONArray scenes = new JSONArray();
                scenes.put(jsScene);
                JSONObject js = new JSONObject();
                js.put("scenes", scenes);
                // The diff save is posted after pendingSends × delayMs, then the counter is
                // incremented so the rename and the fragment's dismiss come later still.
                if (changed) {
                    changed = false;

                    final JSONObject finaljs = js;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DeviceCommands.saveScenes(getActivity(), finaljs);
                        }
                    }, pendingSends * delayMs);

                    // Counted only when a diff is actually queued. An unchanged scene adds no
                    // delay here.
                    pendingSends++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("SaveAndSendNewInfo", "Error: " + e.getMessage());
            }

            //update SceneIno Core Data
            boolean contains = false;
            // The global list entry is found by the loaded title and replaced with the working
            // copy. If no entry matches, the working copy is appended instead.
            for (int i = 0; i < Global_Value.sceneInfos.size(); i++) {
                if (Global_Value.sceneInfos.get(i).title.equals(originalScene.title)) {
                    contains = true;
                    Global_Value.sceneInfos.set(i, scene);
                }
            }

            if (!contains) {
                Global_Value.sceneInfos.add(scene);
            }

            // Renaming is delayed behind all sends queued so far. renameScene compares the title
            // field with the loaded title itself, so an unchanged title sends nothing.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    renameScene();
                }
            }, pendingSends * delayMs);
        }

        // Both branches end by telling the scene list to refresh, with result code 100, as the
        // portrait delete does.
        ViewUtil.broadcastResult(getActivity(), 100, SceneListFragment.TAG);
    }

    // Rebuilds the component list in its original order, keeping the first of each group that
    // isTheSameSensorComps treats as equal: all types without multiComps, only functype 35 with
    // it. For [A, B, A'] with A' matching A, the result is [A, B].
    public void removeDuplicateComps() {
        ArrayList<SensorComps> compsUnique = new ArrayList<>();
        for (SensorComps sensorComps :
                scene.sensorComps) {
            // Before comparing, a remote component with a non-zero value copies that value into
            // its interface uid. Remote components with different values therefore have different
            // interface uids when compared below.
            if (sensorComps.sensor.getChannel().functype == 35) {
                if (sensorComps.getValue() != 0) {
                    sensorComps.sensor.getInterface().uid = sensorComps.getValue();
                }
            }

            if (!Global_Value.multiComps) {// without multiComps each component is unique
                boolean isUnique = true;
                for (SensorComps unique :
                        compsUnique) {
                    if (sensorComps.isTheSameSensorComps(unique)) {
                        isUnique = false;
                        break;
                    }
                }

                if (isUnique) {
                    compsUnique.add(sensorComps);
                }
            }
            // with multiComps only remote components are deduplicated
            else {
                boolean isUnique = true;
                if (sensorComps.sensor.getChannel().functype == 35) {
                    for (SensorComps unique :
                            compsUnique) {
                        if (sensorComps.isTheSameSensorComps(unique)) {
                            isUnique = false;
                            break;
                        }
                    }
                }

                if (isUnique) {
                    compsUnique.add(sensorComps);
                }
            }
        }

        // The list is replaced rather than edited, so adapters built earlier from the old list no
        // longer share it.
        scene.sensorComps = compsUnique;
    }

    // Sends the component targets of the scene as loaded, with no values, plus its siren block,
    // through DeviceCommands.sendScenes under the loaded title. This is the same call the delete
    // buttons make with a bare title. Nothing is sent, and pendingSends is unchanged, when the
    // loaded scene had neither components nor a siren.
    public void sendScene() {
        List<SensorComps> compsList = new ArrayList<>();
        for (SensorComps comps : originalScene.sensorComps) {
            if (comps.sensor.getChannel().functype != 1) {
                compsList.add(comps);
            }
        }

        // Both branches of the ternary yield originalScene.buildinSiren, so `siren` is simply that
        // object or null.
        BuildinSiren siren = originalScene.buildinSiren != null ? originalScene.buildinSiren : null;

        if (compsList.size() > 0 || siren != null) {
            try {
                JSONArray comps = new JSONArray();
                for (int idx = 0; idx < compsList.size(); idx++) {
                    JSONObject target = new JSONObject();
                    target.put("dev", compsList.get(idx).sensor.getDevice().uid);
                    target.put("ch", compsList.get(idx).sensor.getChannel().chid);
                    // Here "if" and "home_id" are exclusive: gateways below version 2 get the
                    // interface uid, and newer ones get home_id.
                    if (Global_Value.GatewayVersionInt < 2)
                        target.put("if", compsList.get(idx).sensor.getInterface().uid);
                    else
                        target.put("home_id", compsList.get(idx).sensor.getInterface().home_id);
                    target.put("target_id", compsList.get(idx).sensor.target_id);
                    JSONObject c = new JSONObject();
                    c.put("target", target);

                    comps.put(c);
                }

                JSONObject scene = new JSONObject();
                scene.put("comps", comps);

                if (siren != null) {
                    JSONObject jSiren = new JSONObject();
                    jSiren.put("siren_type", originalScene.buildinSiren.siren_type);
                    scene.put("buildinSiren", jSiren);
                }

                scene.put("title", originalScene.title);
                JSONArray scenes = new JSONArray();
                scenes.put(scene);
                JSONObject js = new JSONObject();
                js.put("scenes", scenes);

                // The counter goes up before the send call, so the diff save queued next waits one
                // delayMs step.
                pendingSends++;
                DeviceCommands.sendScenes(getActivity(), js);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Maps the three known switch values to status strings: 0 off, 100 on, 107 blink. Any other
    // value leaves the TextView's text unchanged.
    public void setSwitchStatus(TextView status, int value) {
        switch (value) {
            case 0:
                status.setText(R.string.sensor_status_off);
                break;
            case 100:
                status.setText(R.string.sensor_status_on);
                break;
            case 107:
                status.setText(R.string.sensor_status_smart_button_blink);
                break;
        }
    }

    // Maps a remote key code to a display name; codes missing from the table, including 18, 24 and
    // 31, show "Not Used".
    public void setRemoteKeyName(TextView status, int value) {
        String keyName;
        switch (value) {
            case 1:
                keyName = "mute";
                break;
            case 2:
                keyName = "vol_down";
                break;
            case 3:
                keyName = "vol_up";
                break;
            case 4:
                keyName = "ch_up";
                break;
            case 5:
                keyName = "ch_down";
                break;
            case 6:
                keyName = "0";
                break;
            case 7:
                keyName = "1";
                break;
            case 8:
                keyName = "2";
                break;
            case 9:
                keyName = "3";
                break;
            case 10:
                keyName = "4";
                break;
            case 11:
                keyName = "5";
                break;
            case 12:
                keyName = "6";
                break;
            case 13:
                keyName = "7";
                break;
            case 14:
                keyName = "8";
                break;
            case 15:
                keyName = "9";
                break;
            case 16:
                keyName = "prev chan";
                break;
            case 17:
                keyName = "info";
                break;
            case 19:
                keyName = "play";
                break;
            case 20:
                keyName = "stop";
                break;
            case 21:
                keyName = "pause";
                break;
            case 22:
                keyName = "fast forward";
                break;
            case 23:
                keyName = "rewind";
                break;
            case 25:
                keyName = "record";
                break;
            case 28:
                keyName = "guide";
                break;
            case 29:
                keyName = "menu";
                break;
            case 30:
                keyName = "arrow up";
                break;
            case 32:
                keyName = "arrow left";
                break;
            case 33:
                keyName = "arrow right";
                break;
            case 35:
                keyName = "arrow down";
                break;
            case 36:
                keyName = "menu ok";
                break;
            case 37:
                keyName = "quit";
                break;
            case 38:
                keyName = "TV VCR";
                break;
            case 39:
                keyName = "power";
                break;
            case 40:
                keyName = "enter";
                break;
            case 103:
                keyName = "subtitle";
                break;
            case 241:
                keyName = "pip";
                break;
            case 244:
                keyName = "toggle";
                break;
            case 283:
                keyName = "chap up";
                break;
            case 284:
                keyName = "chap down";
                break;
            case 285:
                keyName = "sleep";
                break;
            case 404:
                keyName = "standby";
                break;
            case 407:
                keyName = "HDMI1";
                break;
            case 408:
                keyName = "HDMI2";
                break;
            case 409:
                keyName = "HDMI3";
                break;
            case 410:
                keyName = "HDMI4";
                break;
            default:
                keyName = "Not Used";
                break;
        }

        status.setText(keyName);
    }

    // Kept in the progressDialog field so onPause can cancel it. A failure to show it is only
    // logged, and the save goes ahead.
    public void showSavingDialog() {
        try {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.string_UI_saving));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds a new chooser each time with icons ic_room_33 to ic_room_99 (67 names), and stores
    // the dialog in iconDialog for IconAdapter to dismiss.
    public void showIconDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_icon_choose, null);
        GridView iconGrid = (GridView) view.findViewById(R.id.icon_grid);
        ArrayList<String> iconNames = new ArrayList<>();
        for (int i = 33; i < 100; i++) {
            iconNames.add("ic_room_" + String.valueOf(i));
        }

        IconAdapter adapter = new IconAdapter(iconNames);
        iconGrid.setAdapter(adapter);
        builder.setView(view);
        iconDialog = builder.create();
        iconDialog.show();
    }

    // Runs after the queued saves. If the title field differs from the loaded title, it sends a
    // rename, updates the working copy's title, tells the scene list to refresh with code 1, and
    // counts one more pending send.
    public void renameScene() {
        try {
            String title = titleEdit.getText().toString();
            if (!title.equals(originalScene.title)) {
                JSONArray oldNames = new JSONArray();
                // The rename payload is a flat array in a fixed order: the literal "scenes", then
                // the old title, then the new one.
                oldNames.put("scenes");
                oldNames.put(originalScene.title);
                oldNames.put(title);

                // Since saveScene put this same object into Global_Value.sceneInfos, setting the
                // title here also updates the stored entry.
                scene.title = title;

                DeviceCommands.renameScene(getActivity(), oldNames);
                ViewUtil.broadcastResult(getActivity(), 1, SceneListFragment.TAG);
                pendingSends++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the "update" int from the extras. Codes not listed below are ignored.
            int update = intent.getExtras().getInt("update");
            switch (update) {
                // 100 only redraws the existing adapter, then rebuilds the pan26 lists and add
                // list. Components added or removed elsewhere show, but the -3 entry is not
                // resynced.
                case 100:
                    compsAdapter.notifyDataSetChanged();
                    refreshPan26List();
                    break;
                // 101 rebuilds the adapter through its constructor, which resyncs the -3 entry,
                // and then refreshes the pan26 lists.
                case 101:
                    compsAdapter = new SceneAdapter(scene);
                    compsGrid.setAdapter(compsAdapter);
                    refreshPan26List();
                    break;
                // 78 reapplies the layout for the current orientation flag.
                case 78:
                    updateLayoutForOrientation();
                    break;
                // 59 hides the soft keyboard, but only while the fragment still has a view to take
                // the window token from.
                case 59:
                    if (getView() != null)
                        ViewUtil.hideKeyboard(getActivity(), getView().getWindowToken());
                    break;
            }
        }
    };

    // Runtime counterpart of applyLandscapeLayout that also handles switching back to portrait. It
    // resets `columns`, both grids' column counts and which button bar is visible, then redraws
    // the components.
    public void updateLayoutForOrientation() {
        if (Global_Value.landScapeMode) {
            columns = 2;
            compsGrid.setNumColumns(2);
            barLayout.setVisibility(View.GONE);
            barLandLayout.setVisibility(View.VISIBLE);
        } else {
            columns = 1;
            compsGrid.setNumColumns(1);
            barLayout.setVisibility(View.VISIBLE);
            barLandLayout.setVisibility(View.GONE);
        }

        if (addDeviceGrid != null) {
            addDeviceGrid.setNumColumns(columns + 1);
        }

        compsAdapter.notifyDataSetChanged();
    }
}

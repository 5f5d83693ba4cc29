package app.macro;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.IN.me.home.automation2015.R;
import alnenix.com.Main.Defined.Global_Value;
import alnenix.com.Main.Defined.MacroInfo;
import alnenix.com.Main.Defined.ScheduleInfo;
import alnenix.com.Main.Defined.Sensor;
import alnenix.com.Main.Defined.SensorComps;
import alnenix.com.Main.Util.ColorConverter;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("DefaultLocale")
public class MacroDetailFragment extends BaseFragment {
    /**
     * Shared by all instances. Its key order matters, because the functype 34 row picks a key by
     * position, and a LinkedHashMap keeps keys in insertion order.
     */
    private static Map<String, Integer> optionNames = new LinkedHashMap<>();
    private LinearLayout headerLayout;

    private LinearLayout optionLayout;

    private List<Sensor> availableSensors = new ArrayList<>();
    public ArrayList<Sensor> allSensors;
    private SensorAdapter2 sensorAdapter;
    private LinearLayout addLayout;

    private a.b.g.i.v addPanel;

    private LinearLayout bottomPreviousLandLayout;
    private MacroAdapter adapter;
    private Boolean editMode;
    private TextView durationText;
    private Boolean readOnly;
    private GridView sceneGrid;
    private int pendingMode;
    private LinearLayout alarmRow;
    public ScheduleInfo scheduleInfo;

    /**
     * Grid adapter for a macro's scene, with one cell per sensor component and a trailing add
     * cell. Edits in a cell are written straight into its component through setValue.
     */
    class MacroAdapter extends BaseAdapter {
        private MacroInfo macroInfo;
        private Context context;

        /**
         * A fresh cell is built on every call and the recycled view is never reused. Listeners and
         * the value array are therefore always bound to the current component.
         */
        @Override
		@SuppressLint("SetTextI18n")
        public View getView(final int position, View view, ViewGroup arg2) {
            View view1;
            // The position one past the last component is the add cell; every other position is a
            // component.
            if (position != macroInfo.sceneInfo.sensorComps.size()) {
                final SensorComps comps = macroInfo.sceneInfo.sensorComps.get(position);
                view1 = comps.createSensorCompsView(getActivity());
                // Use the matching sensor from the global list, else the component's own sensor
                Sensor localSensor = comps.getSensor();
                Iterator<Sensor> localIterator = Global_Value.sensors.iterator();
                while (localIterator.hasNext()) {
                    Sensor localSensor2 = localIterator.next();
                    // The first global sensor that matches wins.
                    if (localSensor2.isTheSameSensor(comps.getSensor())) {
                        localSensor = localSensor2;
                        break;
                    }
                }
                SensorComps localObject1 = comps;
                // The value is held in a one-element array so the anonymous listeners below can
                // both read and overwrite it; a plain local would have to be effectively final.
                // Each cell gets its own array.
                final int[] arrayOfInt = new int[1];
                arrayOfInt[0] = localObject1.getValue();

                FrameLayout localFrameLayout = (FrameLayout) view1.findViewById(R.id.background);
                // Component cells get the same fixed height as the add cell, which also uses
                // ViewUtil.itemHeight.
                localFrameLayout.getLayoutParams().height = ViewUtil.itemHeight;

                final Sensor finalLocalSensor = localSensor;
                final LinearLayout localLinearLayout = (LinearLayout) view1.findViewById(R.id.delete_img_layout);
                ImageView localImageView = (ImageView) view1.findViewById(R.id.device_icon);
                TextView localTextView = (TextView) view1.findViewById(com.zenvivio.libm2m.R.id.title);
                localTextView.setText(localSensor.getChannel().name);
                localImageView.setImageResource(localSensor.getIconResId());
                // The quick-setting entry (functype -3) has no delete action.
                if (localSensor.getChannel().functype != -3) {
                    localLinearLayout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View paramView) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getActivity().getString(R.string.string_builder_title_confirm_delete));
                            builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                                @SuppressLint("SetTextI18n")
                                public void onClick(DialogInterface ds, int i) {
                                    macroInfo.sceneInfo.sensorComps.remove(comps);
                                    // Removing a functype 1 component also drops the scene's
                                    // built-in siren, which the tone picker writes to for that
                                    // type.
                                    if (comps.sensor.getChannel().functype == 1)
                                        macroInfo.sceneInfo.buildinSiren = null;
                                    // The sensor goes back to the picker unless its functype is 46
                                    // or 0. When multiComps is set, only functype -5 is returned,
                                    // and every other sensor is left as it was.
                                    if ((comps.sensor.getChannel().functype != 46) && (comps.sensor.getChannel().functype != 0) && ((!Global_Value.multiComps) || (comps.sensor.getChannel().functype == -5)))
                                        availableSensors.add(finalLocalSensor);
                                    // Removing the PAN26 channel 0 component rebuilds the adapter
                                    // and the sensor list, instead of only refreshing the grid.
                                    if ((finalLocalSensor.getDevice().isPan26) && (finalLocalSensor.getChannel().chid == 0)) {
                                        adapter = new MacroAdapter(context, macroInfo);
                                        sceneGrid.setAdapter(adapter);
                                        buildSensorList();
                                    } else
                                        adapter.notifyDataSetChanged();
                                    // The sensor picker may not have been created yet;
                                    // availableSensors is still updated either way.
                                    if (sensorAdapter != null)
                                        sensorAdapter.updateSensors(getActivity(), availableSensors);
                                    // With no components left, the summary shows the first
                                    // trigger's duration (0 if there are no triggers), tone 0 and
                                    // the macro duration. For example, a trigger duration of 5 and
                                    // a macro duration of 30 give "…5S/…0/…30S".
                                    if (macroInfo.sceneInfo.sensorComps.size() == 0) {
                                        int i1 = macroInfo.triggers.size() > 0 ? (macroInfo.triggers.get(0)).duration : 0;
                                        int i2 = macroInfo.duration;
                                        if (durationText != null)
                                            durationText.setText(getString(R.string.string_UI_home_security_trigger_duration) + i1 + "S/" + getString(R.string.string_UI_home_security_siren_tone) + "0/" + getString(R.string.string_UI_home_security_duration) + i2 + "S");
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
                if (localSensor.getChannel().functype == 41) {
                    TextView localObject2 = (TextView) view1.findViewById(R.id.value);
                    SeekBar localSeekBar = (SeekBar) view1.findViewById(R.id.Bar);
                    final ImageView valueTextView = (ImageView) view1.findViewById(R.id.color_filter);
                    int[] rgb = ColorConverter.decodeToRgb(comps.getZigbee_switch_color());
                    valueTextView.setColorFilter(Color.rgb(rgb[0], rgb[1], rgb[2]));
                    valueTextView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View paramView) {
                            DialogHelper.showColorDialog(getActivity(), comps , valueTextView);
                        }
                    });
                    // Stored values above 99 are shown as 99 %; for example, 255 displays as 99 %.
                    // The stored value stays as it is until the bar is released.
                    localSeekBar.setMax(99);
                    if(arrayOfInt[0] > 99) {
                        localSeekBar.setProgress(99);
                        localObject2.setText("99 %");
                    }
                    else {
                        localSeekBar.setProgress(arrayOfInt[0]);
                        localObject2.setText(String.valueOf(arrayOfInt[0]) + " %");
                    }
                    final TextView finalLocalObject = localObject2;
                    localSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean) {
                            // Only the label follows the drag; the value is written when the bar
                            // is released.
                            finalLocalObject.setText(String.valueOf(paramSeekBar.getProgress()) + " %");
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar paramSeekBar) {

                        }
                        public void onStopTrackingTouch(SeekBar paramSeekBar) {
                            finalLocalObject.setText(String.valueOf(paramSeekBar.getProgress()) + " %");
                            arrayOfInt[0] = paramSeekBar.getProgress();
                            comps.setValue(getActivity(), arrayOfInt[0]);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else
                if (localSensor.getChannel().functype == 24) {
                    final TextView localObject3 = (TextView) view1.findViewById(R.id.value);
                    SeekBar localObject2 = (SeekBar) view1.findViewById(R.id.Bar);
                    ((TextView)view1.findViewById(R.id.status)).setText(localSensor.getSensorView().getStatus());
                    // Same 0 to 99 clamp as the color row: anything above 99 is shown as 99 %.
                    localObject2.setMax(99);
                    if(arrayOfInt[0] > 99) {
                        localObject2.setProgress(99);
                        localObject3.setText("99 %");
                    }
                    else {
                        localObject2.setProgress(arrayOfInt[0]);
                        localObject3.setText(String.valueOf(arrayOfInt[0]) + " %");
                    }
                    localObject2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar paramSeekBar, int paramInt, boolean paramBoolean) {
                            localObject3.setText(String.valueOf(paramSeekBar.getProgress()) + " %");
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar paramSeekBar) {

                        }
                        public void onStopTrackingTouch(SeekBar paramSeekBar) {
                            localObject3.setText(String.valueOf(paramSeekBar.getProgress()) + " %");
                            arrayOfInt[0] = paramSeekBar.getProgress();
                            comps.setValue(getActivity(), arrayOfInt[0]);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else
                if (localSensor.getChannel().functype == 26) {
                    final TextView localObject4 = (TextView) view1.findViewById(R.id.value);
                    final SeekBar localObject3 = (SeekBar) view1.findViewById(R.id.Bar);
                    final ImageView localObject2 = (ImageView) view1.findViewById(R.id.btn_stop);
                    ((TextView) view1.findViewById(R.id.status)).setText(localSensor.getSensorView().getStatus());
                    localObject3.setMax(99);
                    // Value that stands for "stop" on this curtain type
                    final int stopCode = ((localSensor.getDevice().isPan26) || (localSensor.getInterface().home_id.equals("PAN27")))? 255 : 103;
                    // The stop code lies above the bar's 0 to 99 range, so it is shown as 0 %. For
                    // example, a PAN26 value of 255 gives a bar at 0 with the stop icon, while a
                    // value of 40 gives 40 % with the play icon.
                    int i4 = arrayOfInt[0] == stopCode ? 0 : arrayOfInt[0];
                    localObject3.setProgress(i4);
                    localObject4.setText(i4 + " %");
                    int i3 = arrayOfInt[0] == stopCode ? R.drawable.ic_curtain_stop : R.drawable.ic_curtain_play;
                    localObject2.setImageResource(i3);
                    localObject2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View paramView) {
                            // Toggles between stop and a plain 0. The bar is reset to 0 in both
                            // cases, so afterwards it matches either value.
                            if (arrayOfInt[0] == stopCode)
                                arrayOfInt[0] = 0;
                            else
                                arrayOfInt[0] = stopCode;
                            localObject3.setProgress(0);
                            int i = arrayOfInt[0] == stopCode ? R.drawable.ic_curtain_stop : R.drawable.ic_curtain_play;
                            localObject2.setImageResource(i);
                            comps.setValue(getActivity(), arrayOfInt[0]);
                            adapter.notifyDataSetChanged();
                        }
                    });
                    localObject3.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int paramInt, boolean paramBoolean) {
                            localObject4.setText(String.valueOf(seekBar.getProgress()) + " %");
                        }
                        @Override
                        public void onStartTrackingTouch(SeekBar paramSeekBar) {

                        }
                        public void onStopTrackingTouch(SeekBar paramSeekBar) {
                            // A dragged position is 0 to 99, so it never equals the stop code of
                            // 255 or 103. The icon therefore always switches back to play on
                            // release.
                            localObject2.setImageResource(R.drawable.ic_curtain_play);
                            localObject4.setText(String.valueOf(paramSeekBar.getProgress()) + " %");
                            arrayOfInt[0] = paramSeekBar.getProgress();
                            comps.setValue(getActivity(), arrayOfInt[0]);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else
                if ((localSensor.getChannel().functype != 25) && (localSensor.getChannel().functype != 1)) {
                    if ((localSensor.getChannel().functype != 32) && (localSensor.getChannel().functype != 33) && (localSensor.getChannel().functype != 34)) {
                        // Only channel 0 of functype 28 on this path shows mode labels. Values
                        // other than 251 to 254 show empty text.
                        if ((localSensor.getChannel().functype == 28) && (localSensor.getChannel().chid == 0)) {
                            String str5;
                            TextView localTextView6 = (TextView) view1.findViewById(R.id.status);
                            switch (comps.getValue()) {
                                default:
                                    str5 = "";
                                    break;
                                case 254:
                                    str5 = getString(R.string.string_UI_pan26_dimmer_off2);
                                    break;
                                case 253:
                                    str5 = getString(R.string.string_UI_pan26_dimmer_on2);
                                    break;
                                case 252:
                                    str5 = getString(R.string.string_UI_pan26_relay_off);
                                    break;
                                case 251:
                                    str5 = getString(R.string.string_UI_pan26_relay_on);
                            }
                            localTextView6.setText(str5);
                            final TextView localTextView7 = localTextView6;
                            localTextView6.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View paramView) {
                                    DialogHelper.showPan26ModeDialog(getActivity(), comps, localTextView7);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else if (localSensor.getChannel().functype == -3) {
                            localTextView.setText(getString(R.string.string_UI_pan26_quick_setting));
                            view1.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View paramView) {
                                    DialogHelper.showQuickSettingDialog(getActivity(), macroInfo.sceneInfo, allSensors, false);
                                }
                            });
                            return view1;
                        } else if (localSensor.getChannel().functype == 28) {
                            TextView textView = (TextView) view1.findViewById(R.id.status);
                            setStatusText(textView, arrayOfInt[0]);
                            final TextView finalObject2 = textView;
                            textView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View paramView) {
                                    DialogHelper.showStatusDialog(getActivity(), comps, finalObject2);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else if (localSensor.getChannel().functype == 46) {
                            TextView textView = (TextView) view1.findViewById(R.id.status);
                            setSecondsText(textView, arrayOfInt[0]);
                            textView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View paramView) {
                                    DialogHelper.showSecondsDialog(getActivity(), comps);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else if (localSensor.getChannel().functype == -5) {
                            TextView localThen = (TextView) view1.findViewById(R.id.status);
                            // The delay is stored in units of 100 ms, so a value of 15 shows as
                            // 1500 ms.
                            localThen.setText(arrayOfInt[0] * 100 + " ms");
                            localThen.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View paramView) {
                                    DialogHelper.showDelayDialog(getActivity(), comps);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else if (localSensor.getChannel().functype == 47) {
                            TextView localThen = (TextView) view1.findViewById(R.id.status);
                            localThen.setText(String.valueOf(arrayOfInt[0]));
                            return view1;
                        } else if (localSensor.getChannel().functype == -4) {
                            TextView textView = (TextView) view1.findViewById(R.id.status);
                            setSwitchTimeText(textView, arrayOfInt[0]);
                            textView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View paramView) {
                                    DialogHelper.showSwitchTimeDialog(getActivity(), comps);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else if (localSensor.getChannel().functype == 35) {
                            TextView textView = (TextView) view1.findViewById(R.id.status);
                            setRemoteKeyText(textView, arrayOfInt[0]);
                            final TextView finalObject2 = textView;
                            textView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View paramView) {
                                    DialogHelper.showRemoteKeyDialog(getActivity(), comps, finalObject2);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else if (localSensor.getChannel().functype == -6) {
                            TextView localTextView4 = (TextView) view1.findViewById(R.id.status);
                            localTextView4.setText("Info");
                            localTextView4.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View paramView) {
                                    DialogHelper.showInfoDialog(getActivity(), comps);
                                }
                            });
                        } else {
                            ImageView localImageView2 = (ImageView) view1.findViewById(R.id.switch1);
                            TextView localTextView3 = (TextView) view1.findViewById(R.id.status);
                            CheckBox localCheckBox = (CheckBox) view1.findViewById(R.id.get_switch_chb);
                            localTextView3.setText(localSensor.getSensorView().getStatus());
                            // 255 means on; any other value shows the disabled icon.
                            localImageView2.setImageResource(arrayOfInt[0] == 255 ? R.drawable.g_enable01 : R.drawable.g_disable01);
                            final ImageView finalO2 = localImageView2;
                            if (localCheckBox != null) {
                                // The check box exists only in some layouts, and 110 means
                                // checked.
                                localCheckBox.setChecked(arrayOfInt[0] == 110);
                                localCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean) {
                                        // Checking writes 110 or 0, and neither is 255, so the
                                        // switch icon always shows disabled after this.
                                        arrayOfInt[0] = (paramBoolean ? 110 : 0);
                                        comps.setValue(getActivity(), arrayOfInt[0]);
                                        finalO2.setImageResource(R.drawable.g_disable01);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            localImageView2.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View paramView) {
                                    // Tapping the icon toggles between 255 and 0, which replaces
                                    // any 110 set by the check box.
                                    arrayOfInt[0] = (arrayOfInt[0] == 255 ? 0 : 255);
                                    comps.setValue(getActivity(), arrayOfInt[0]);
                                    finalO2.setImageResource(arrayOfInt[0] == 255 ? R.drawable.g_enable01 : R.drawable.g_disable01);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            return view1;
                        }
                    } else {
                        final TextView optionTextView = (TextView) view1.findViewById(R.id.status);
                        String[] options;
                        // For functypes 32 and 33 the stored value is used directly as an index,
                        // so it must be 0 to 3 or the lookup throws.
                        if (localSensor.getChannel().functype == 32) {
                            options = new String[]{"Auto/Auto Low", "Low", "Auto High", "High"};
                            optionTextView.setText(options[comps.getValue()]);
                        } else if (localSensor.getChannel().functype != 33) {
                            // The value maps to the key at index value / 10 - 15
                            Set<String> set = optionNames.keySet();
                            options = set.toArray(new String[set.size()]);
                            // For example, 150 selects index 0 and 170 selects index 2. A value
                            // below 150, or one past the last key, throws. The index depends on
                            // the insertion order of optionNames.
                            optionTextView.setText(options[comps.getValue() / 10 - 15]);
                        } else {
                            options = new String[]{"OFF", "Heat", "Cool", "Auto"};
                            optionTextView.setText(options[comps.getValue()]);
                        }
                        final String[] finalOptions = options;
                        optionTextView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View paramView) {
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
                    // 8 is View.GONE. readOnly must be non-null, or unboxing throws.
                    if (readOnly) {
                        sirenMute.setVisibility(8);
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
                    for (int i2 = 0; i2 < sirenViews.size(); i2++) {
                        sirenViews.get(i2).setImageResource(ViewUtil.getDrawableId(getActivity(), whiteIcons.get(i2), "siren"));
                    }
                    // The value indexes the lists directly: 0 highlights mute and 1 to 6 highlight
                    // a tone. A value outside 0 to 6 throws here.
                    sirenViews.get(arrayOfInt[0]).setImageResource(ViewUtil.getDrawableId(getActivity(), redIcons.get(arrayOfInt[0]), "siren"));
                    if (!readOnly) {
                        for (int i2 = 0; i2 < sirenViews.size(); i2++) {
                            final ImageView sirenView = sirenViews.get(i2);
                            final int index = i2;
                            sirenView.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View paramView) {
                                    // All icons are reset to white before the tapped one turns
                                    // red, so only one tone is ever highlighted.
                                    for (int i3 = 0; i3 < sirenViews.size(); i3++) {
                                        sirenViews.get(i3).setImageResource(ViewUtil.getDrawableId(getActivity(), whiteIcons.get(i3), "siren"));
                                    }
                                    sirenView.setImageResource(ViewUtil.getDrawableId(getActivity(), redIcons.get(index), "siren"));
                                    arrayOfInt[0] = index;
                                    comps.setValue(getActivity(), arrayOfInt[0]);
                                    // For functype 1, the scene's built-in siren is kept on the
                                    // same tone as the component.
                                    if (finalLocalSensor.getChannel().functype == 1) {
                                        macroInfo.sceneInfo.buildinSiren.siren_type = arrayOfInt[0];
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
                    public void onClick(View paramView) {
                        if (addPanel != null) {
                            // 8 is View.GONE and 0 is View.VISIBLE. Tapping opens the panel when
                            // not editing; when editing, it closes the panel and refreshes
                            // observers. editMode must be non-null.
                            addPanel.setVisibility(editMode ? 8 : 0);
                            if (editMode == true) {
                                Global_Value.sSensorObservable.reFreshObserver();
                            }
                            // Scrolls to the add cell, which is the last position.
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
}

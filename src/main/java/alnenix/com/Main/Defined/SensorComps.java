/*
 * Pairs a Sensor with an integer value and an optional ZigBee colour, and builds an Android row
 * view, the inner SensorCompsView, that displays that sensor. The outer object keeps the sensor it
 * constructs and a cached view. getSensorCompsView creates that view on first use, while
 * createSensorCompsView always replaces it. The view picks a layout from the channel's functype,
 * styles the widgets through ViewUtil, then sets an interface icon from the protocol and a signal
 * icon from the response time. Static helpers pack a colour and a dimmer byte into one
 * 10-hex-digit long and split such a long back apart.
 */
package alnenix.com.Main.Defined;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Util.ColorConverter;
import alnenix.com.Main.Util.ViewUtil;

/**
 * Cloneable so that clone can give the copy its own Sensor and its own view instead of sharing the
 * original's.
 */
public class SensorComps implements Cloneable {
    public Sensor sensor;
    /**
     * Level handed to the view when it is built; for colour dimmers it is the byte that
     * calculateZigBeeColorDimmerValue appends after the colour.
     */
    int value;
    /**
     * Cached view, null until getSensorCompsView, createSensorCompsView or setValue builds it.
     */
    SensorCompsView sensorCompsView;
    /**
     * Stays 0 unless the four-argument constructor or setZigbee_switch_color sets it.
     */
    long zigbee_switch_color = 0;

    public SensorComps(Context context, Sensor sensor, int value) {
        // A null sensor is replaced by a fresh Sensor(context, 0), so this.sensor is never null
        // after this constructor.
        if (sensor == null) {
            this.sensor = new Sensor(context, 0);
        } else {
            // Every branch builds a new Sensor from the given one and its target_id. Only functype
            // 47 then forces the new sensor's interface protocol to 11, which setInterfaceIcon
            // shows as the ic_onvif drawable.
            if (sensor.getChannel().functype == 41) {
                this.sensor = new Sensor(context, sensor, false, sensor.target_id);
            } else if (sensor.getChannel().functype == 47) {
                this.sensor = new Sensor(context, sensor, false, sensor.target_id);
                this.sensor.getInterface().protocol = 11;
            } else {
                this.sensor = new Sensor(context, sensor, false, sensor.target_id);
            }
        }
        this.value = value;
    }
    
    /**
     * Unlike the three-argument constructor, this one dereferences sensor directly, so it must not
     * be null, and it applies no functype 47 protocol override.
     */
    public SensorComps(Context context, Sensor sensor, int value, long zigbee_switch_color) {
        this.sensor = new Sensor(context, sensor, false, sensor.target_id);
        this.value = value;
        this.zigbee_switch_color = zigbee_switch_color;
    }

    /**
     * Left-pads the colour to 8 hex digits and the value to 2, then parses the 10-digit
     * concatenation. For example, colour 0xFF0000 and value 100 give "00ff0000" + "64", which is
     * 0x00ff000064 = 4278190180. getColorValueFromSceneCompsVal and getDimValueFromSceneCompsVal
     * reverse this.
     */
    public static long calculateZigBeeColorDimmerValue(SensorComps sensorComps) {
        String colorHex = Long.toHexString(sensorComps.getZigbee_switch_color());
        while (colorHex.length() < 8) {
            colorHex = "0" + colorHex;
        }
        String dimmerHex = Integer.toHexString(sensorComps.getValue());
        // The layout holds only while the value is 0..255, so that it takes exactly two hex
        // digits; a three-digit value would shift the colour digits left.
        while (dimmerHex.length() < 2) {
            dimmerHex = "0" + dimmerHex;
        }
        colorHex += dimmerHex;
        // At most 10 hex digits, which is 40 bits, so the result fits in a signed long.
        long to_hex = Long.parseLong(colorHex, 16);
        return to_hex;
    }

    /**
     * Left-pads to 10 hex digits and keeps the first 8. For example, 4278190180 is "ff000064",
     * padded to "00ff000064", which gives "00ff0000" = 0xFF0000.
     */
    public static long getColorValueFromSceneCompsVal(long sceneCompsVal) {
        String hex = Long.toHexString(sceneCompsVal);
        while (hex.length() < 10) {
            hex = "0" + hex;
        }
        String colorHex = hex.substring(0, 8);
        return Long.parseLong(colorHex,16);
    }

    /**
     * Uses the same padding as the colour helper but keeps the last two digits. With 4278190180
     * that is "64" = 100.
     */
    public static int getDimValueFromSceneCompsVal(long sceneCompsVal) {
        String hex = Long.toHexString(sceneCompsVal);
        while (hex.length() < 10) {
            hex = "0" + hex;
        }
        String dimHex = hex.substring(8, 10);
        return Integer.parseInt(dimHex,16);
    }

    /**
     * super.clone copies value, zigbee_switch_color and both references. The sensor and any
     * existing view are then replaced by their own clone() results, so the copy does not share
     * them with the original.
     */
    public Object clone() throws CloneNotSupportedException {
        SensorComps sensorComps = (SensorComps) super.clone();
        sensorComps.sensor = (Sensor) this.sensor.clone();
        if (sensorCompsView != null)
            sensorComps.sensorCompsView = (SensorCompsView) this.sensorCompsView.clone();
        return sensorComps;
    }

    /**
     * Always builds a new view and overwrites the cached one, even if a view already exists.
     */
    public SensorCompsView createSensorCompsView(Context context) {
        sensorCompsView = new SensorCompsView(context, sensor, getValue());
        return sensorCompsView;
    }

    public Sensor getSensor() {
        return sensor;
    }

    /**
     * Builds the view lazily from the current sensor and value. Later calls return the same
     * instance.
     */
    public SensorCompsView getSensorCompsView(Context context) {
        if (sensorCompsView == null) {
            sensorCompsView = new SensorCompsView(context, sensor, getValue());
        }
        return sensorCompsView;
    }

    public int getValue() {
        return value;
    }

    public long getZigbee_switch_color() {
        return zigbee_switch_color;
    }

    /**
     * Treats two entries as the same channel when the device uid and channel chid match. The
     * interface is matched by uid on gateways below version 2 and by home_id from version 2 on,
     * the same split TargetData uses for its key.
     */
    public boolean isTheSameSensorComps(SensorComps sensorComps) {
        if (Global_Value.GatewayVersionInt < 2) {
            if (sensorComps.sensor.getInterface().uid == this.sensor.getInterface().uid) {
                if (sensorComps.sensor.getDevice().uid == this.sensor.getDevice().uid) {
                    return sensorComps.sensor.getChannel().chid == this.sensor.getChannel().chid;
                }
            }
            return false;
        } else {
            // home_id is read from the argument's sensor and equals is called on it, so that
            // home_id must be non-null here.
            if (sensorComps.sensor.getInterface().home_id.equals(this.sensor.getInterface().home_id)) {
                if (sensorComps.sensor.getDevice().uid == this.sensor.getDevice().uid) {
                    return sensorComps.sensor.getChannel().chid == this.sensor.getChannel().chid;
                }
            }
            return false;
        }
    }

    /**
     * Only replaces the reference. A view that was already built keeps the sensor it was created
     * with.
     */
    public void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    /**
     * Both calls go through getSensorCompsView, so setting a value also builds the view if it does
     * not exist yet.
     */
    public void setValue(Context context, int value) {
        this.value = value;
        if (getSensorCompsView(context) != null) {
            getSensorCompsView(context).setValue(value);
        }
    }

    public void setZigbee_switch_color(long zigbee_switch_color) {
        this.zigbee_switch_color = zigbee_switch_color;
    }

    /**
     * A non-static inner class, so each view holds a reference to the SensorComps that created it.
     * Which widget fields are bound depends on the layout branch taken in initView.
     */
    public class SensorCompsView extends FrameLayout implements Cloneable {
        /**
         * Bound only by the functype 26, 41 and 24 layouts; null otherwise.
         */
        SeekBar Bar;
        /**
         * value_switch is bound only in the functype 0 and default layouts. icon_center is bound
         * only in the 26, 41 and 24 layouts.
         */
        ImageView icon, icon_center, value_switch, interface_img;
        /**
         * Bound only in the default layout branch.
         */
        CheckBox get_switch_chb;
        Sensor sensor;
        TextView title;
        /**
         * status is bound only for functypes 26, 24, -3, the listed thermostat-style types, 0 and
         * the default branch. value_text is bound only for 26, 41 and 24.
         */
        TextView status, value_text;
        int value;
        ImageView signal_img;

        public SensorCompsView(Context context, Sensor sensor, int value) {
            super(context);
            Bar = null;
            this.value = 0;
            this.sensor = sensor;
            this.value = value;
            // initView reads sensor, so sensor must be assigned before this call.
            initView(context);
        }

        /**
         * Inflates one layout with attachToRoot false, binds and styles its widgets, and finally
         * adds it as the only child of this FrameLayout.
         */
        private void initView(Context context) {
            View view;
            // functype 26 uses the curtain bar layout, which has an extra stop button that is
            // styled but given no listener here.
            if (sensor.getChannel().functype == 26) {
                view = LayoutInflater.from(context).inflate(R.layout.item_sensorcomps_bar_curtain, this, false);
                icon = (ImageView) view.findViewById(R.id.device_icon);
                icon_center = (ImageView) view.findViewById(R.id.icon_center);
                title = (TextView) view.findViewById(R.id.title);
                status = (TextView) view.findViewById(R.id.status);
                value_text = (TextView) view.findViewById(R.id.value);
                Bar = (SeekBar) view.findViewById(R.id.Bar);
                ImageView delete = (ImageView) view.findViewById(R.id.delete_img);
                ImageView btn_stop = (ImageView) view.findViewById(R.id.btn_stop);
                ViewUtil.applyIconScale(context, delete);
                ViewUtil.applyStyle(context, icon);
                ViewUtil.applyStyle(context, icon_center);
                ViewUtil.applyStyle(context, btn_stop);
                ViewUtil.applyStyle(context, title);
                ViewUtil.applyStyle(context, status);
                ViewUtil.applyStyle(context, value_text);
            } else if (sensor.getChannel().functype == 41) {
                view = LayoutInflater.from(context).inflate(R.layout.item_sensorcomps_zigbee_colordimmer, this, false);
                icon = (ImageView) view.findViewById(R.id.device_icon);
                icon_center = (ImageView) view.findViewById(R.id.icon_center);
                title = (TextView) view.findViewById(R.id.title);
                ImageView color_filter = (ImageView) view.findViewById(R.id.color_filter);
                value_text = (TextView) view.findViewById(R.id.value);
                Bar = (SeekBar) view.findViewById(R.id.Bar);
                ViewUtil.applyIconScale(context, (ImageView) view.findViewById(R.id.delete_img));
                ViewUtil.applyColorFilterStyle(context, color_filter);
                ViewUtil.applyStyle(context, icon);
                ViewUtil.applyStyle(context, icon_center);
                ViewUtil.applyStyle(context, title);
                ViewUtil.applyStyle(context, value_text);
                icon_center.setVisibility(VISIBLE);
                int[] color_rgb = ColorConverter.decodeToRgb(sensor.getChannel().zigbee_switch_color);
                int color_argb = Color.rgb(color_rgb[0], color_rgb[1], color_rgb[2]);
                // This tint is applied first so that the grey filter below can replace it when
                // basicvalue is 0; the later setColorFilter call wins.
                icon_center.setColorFilter(color_argb);
                // basicvalue 0 means the light is off
                if (sensor.getChannel().basicvalue == 0) {
                    icon_center.setColorFilter(Color.parseColor("#b8baba"));
                }
            } else if (sensor.getChannel().functype == 24) {
                view = LayoutInflater.from(context).inflate(R.layout.item_sensorcomps_bar, this, false);
                icon = (ImageView) view.findViewById(R.id.device_icon);
                icon_center = (ImageView) view.findViewById(R.id.icon_center);
                title = (TextView) view.findViewById(R.id.title);
                status = (TextView) view.findViewById(R.id.status);
                value_text = (TextView) view.findViewById(R.id.value);
                Bar = (SeekBar) view.findViewById(R.id.Bar);
                ImageView delete = (ImageView) view.findViewById(R.id.delete_img);
                ViewUtil.applyIconScale(context, delete);
                ViewUtil.applyStyle(context, icon);
                ViewUtil.applyStyle(context, icon_center);
                ViewUtil.applyStyle(context, title);
                ViewUtil.applyStyle(context, status);
                ViewUtil.applyStyle(context, value_text);

                if (sensor.getChannel().functype == 41) {
                    icon_center.setVisibility(VISIBLE);
                    int color_rgb,r,g,b,w1,w2;
                    r=g=b=w1=w2=0;
                    for (int i=0; i < sensor.getChannel().switchColor.comp_values.size(); i++) {
                        if (sensor.getChannel().switchColor.comp_values.get(i).comp_id == 0) {
                            w1 = sensor.getChannel().switchColor.comp_values.get(i).value;
                        }
                        if (sensor.getChannel().switchColor.comp_values.get(i).comp_id == 1) {
                            w2 = sensor.getChannel().switchColor.comp_values.get(i).value;
                        }
                        if (sensor.getChannel().switchColor.comp_values.get(i).comp_id == 2) {
                            r = sensor.getChannel().switchColor.comp_values.get(i).value;
                        }
                        if (sensor.getChannel().switchColor.comp_values.get(i).comp_id == 3) {
                            g = sensor.getChannel().switchColor.comp_values.get(i).value;
                        }
                        if (sensor.getChannel().switchColor.comp_values.get(i).comp_id == 4) {
                            b = sensor.getChannel().switchColor.comp_values.get(i).value;
                        }
                    }
                    color_rgb = Color.rgb(r, g, b);
                    if (w1 != 0 || w2 != 0) {
                        color_rgb = 0xffffffff;
                    }
                    icon_center.setColorFilter(color_rgb);

                    //如果basicvalue為0則代程燈是熄滅狀態
                    if (sensor.getChannel().basicvalue == 0) {
                        icon_center.setColorFilter(Color.parseColor("#b8baba"));
                    }
                }
            } else if (sensor.getChannel().functype == 25 ||
                    sensor.getChannel().functype == 1) {
                view = LayoutInflater.from(context).inflate(R.layout.item_sensorcomps_siren, this, false);
                icon = (ImageView) view.findViewById(R.id.device_icon);
                title = (TextView) view.findViewById(R.id.title);
                ImageView delete = (ImageView) view.findViewById(R.id.delete_img);
                ImageView siren1 = (ImageView) view.findViewById(R.id.siren1);
                ImageView siren2 = (ImageView) view.findViewById(R.id.siren2);
                ImageView siren3 = (ImageView) view.findViewById(R.id.siren3);
                ImageView siren4 = (ImageView) view.findViewById(R.id.siren4);
                ImageView siren5 = (ImageView) view.findViewById(R.id.siren5);
                ImageView siren6 = (ImageView) view.findViewById(R.id.siren6);
                ImageView siren_mute = (ImageView) view.findViewById(R.id.siren_mute);
                ViewUtil.applyStyle(context, icon);
                ViewUtil.applyIconScale(context, delete);
                ViewUtil.applyStyle(context, siren1);
                ViewUtil.applyStyle(context, siren2);
                ViewUtil.applyStyle(context, siren3);
                ViewUtil.applyStyle(context, siren4);
                ViewUtil.applyStyle(context, siren5);
                ViewUtil.applyStyle(context, siren6);
                ViewUtil.applyStyle(context, siren_mute);
                ViewUtil.applyStyle(context, title);
            } else if (sensor.getChannel().functype == -3) {
                view = LayoutInflater.from(context).inflate(R.layout.item_sensorcomps_thermostat, this, false);
                icon = (ImageView) view.findViewById(R.id.device_icon);
                title = (TextView) view.findViewById(R.id.title);
                status = (TextView) view.findViewById(R.id.status);
                ImageView delete = (ImageView) view.findViewById(R.id.delete_img);
                LinearLayout bg1 = (LinearLayout) view.findViewById(R.id.bg0);
                bg1.setBackgroundResource(R.drawable.default_item);

                title.setGravity(Gravity.CENTER);
                // The delete icon and the status text are hidden for this type, yet the delete
                // icon is still scaled so it matches if it is shown later.
                delete.setVisibility(GONE);
                status.setVisibility(GONE);
                ViewUtil.applyIconScale(context, delete);
                ViewUtil.applyStyle(context, icon);
                ViewUtil.applyStyle(context, title);
            } else if (sensor.getChannel().functype == 35 ||
                    sensor.getChannel().functype == 32 ||
                    sensor.getChannel().functype == 33 ||
                    sensor.getChannel().functype == 34 ||
                    sensor.getChannel().functype == 28 ||
                    sensor.getChannel().functype == 46 ||
                    sensor.getChannel().functype == -5 ||
                    sensor.getChannel().functype == -4 ||
                    sensor.getChannel().functype == 47 ||
                    sensor.getChannel().functype == -6) {
            view = LayoutInflater.from(context).inflate(R.layout.item_sensorcomps_thermostat, this, false);
            icon = (ImageView) view.findViewById(R.id.device_icon);
            title = (TextView) view.findViewById(R.id.title);
            status = (TextView) view.findViewById(R.id.status);
            ImageView delete = (ImageView) view.findViewById(R.id.delete_img);
            LinearLayout bg1 = (LinearLayout) view.findViewById(R.id.bg0);
            bg1.setBackgroundResource(R.drawable.bg_item);
            ViewUtil.applyIconScale(context, delete);
            ViewUtil.applyStyle(context, icon);
            ViewUtil.applyStyle(context, title);
            ViewUtil.applyStyle(context, status);

            } else if (sensor.getChannel().functype == 0) {
                view = LayoutInflater.from(context).inflate(R.layout.item_sensorcomps, this, false);
                value_switch = (ImageView) view.findViewById(R.id.switch1);
                icon = (ImageView) view.findViewById(R.id.device_icon);
                title = (TextView) view.findViewById(R.id.title);
                status = (TextView) view.findViewById(R.id.status);
                ImageView delete = (ImageView) view.findViewById(R.id.delete_img);
                value_switch.setVisibility(INVISIBLE);
                ViewUtil.applyIconScale(context, delete);
                ViewUtil.applyStyle(context, icon);
                ViewUtil.applyStyle(context, value_switch);
                ViewUtil.applyStyle(context, title);
                ViewUtil.applyStyle(context, status);
            } else  {
                view = LayoutInflater.from(context).inflate(R.layout.item_sensorcomps, this, false);
                value_switch = (ImageView) view.findViewById(R.id.switch1);
                icon = (ImageView) view.findViewById(R.id.device_icon);
                get_switch_chb = view.findViewById(R.id.get_switch_chb);
                title = (TextView) view.findViewById(R.id.title);
                status = (TextView) view.findViewById(R.id.status);
                ImageView delete = (ImageView) view.findViewById(R.id.delete_img);
                if (Global_Value.getSwitchFunc) {
                    get_switch_chb.setVisibility(VISIBLE);
                }
                ViewUtil.applyIconScale(context, delete);
                ViewUtil.applyStyle(context, icon);
                ViewUtil.applyStyle(context, value_switch);
                ViewUtil.applyStyle(context, title);
                ViewUtil.applyStyle(context, status);
            }
            // Shared by every branch, so each inflated layout must contain interface_img and
            // signal_img.
            interface_img = (ImageView) view.findViewById(R.id.interface_img);
            signal_img = (ImageView) view.findViewById(R.id.signal_img);
            ViewUtil.applyIconScale(context, interface_img);
            ViewUtil.applyIconScale(context, signal_img);
            // An alpha of 150 out of 255 draws the interface icon at about 59% opacity.
            interface_img.setImageAlpha(150);
            // The icons are set before addView, so the row appears with them already chosen.
            setInterfaceIcon(sensor);
            setSignalIcon(sensor);
            addView(view);
        }

        /**
         * Builds a new view from a clone of the sensor and the current value, so the copy has its
         * own view hierarchy.
         */
        public Object clone() throws CloneNotSupportedException {
            SensorCompsView sensorCompsView = new SensorCompsView(getContext(), (Sensor) this.sensor.clone(), value);
            return sensorCompsView;
        }

        public Sensor getSensor() {
            return sensor;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps the interface protocol to a drawable (1 to ic_zwave, 3 to ic_zigbee, 4 to ic_pan27,
         * 11 to ic_onvif, and any value other than 2 to ic_ule). Protocol 2 leaves the layout's
         * own image.
         */
        public void setInterfaceIcon(Sensor sensor) {
            int protocol = sensor.getInterface().protocol;
            if (protocol == 1) {
                interface_img.setImageResource(R.drawable.ic_zwave);
            } else if (protocol == 3) {
                interface_img.setImageResource(R.drawable.ic_zigbee);
            } else if (protocol == 4) {
                interface_img.setImageResource(R.drawable.ic_pan27);
            } else if (protocol == 11) {
                interface_img.setImageResource(R.drawable.ic_onvif);
            } else if (protocol != 2) {
                interface_img.setImageResource(R.drawable.ic_ule);
            }

            // Hide the interface icon for these function types and devices
            if (sensor.getChannel().functype == 1 ||
                    sensor.getChannel().functype == 430 ||
                    sensor.getChannel().functype == 420 ||
                    sensor.getDevice().uid == 510 ||
                    sensor.getChannel().functype == 44 ||
                    sensor.getChannel().functype == 46 ||
                    sensor.getChannel().functype == -3 ||
                    sensor.getChannel().functype == -5 ||
                    sensor.getChannel().functype == 0 ||
                    sensor.getChannel().functype == -6) {
                // Only ever sets GONE here, so calling this again for a different sensor does not
                // bring the icon back.
                interface_img.setVisibility(GONE);
            }

            // Runs after the hide list so that, on gateway version 2 or later, device uid 510
            // shows the icon even though the list above hid it.
            if (Global_Value.GatewayVersionInt >= 2 && sensor.getDevice().uid == 510) {
                interface_img.setVisibility(VISIBLE);
            }
        }

        /**
         * Hides the signal icon on gateway version 2 and later, or for the listed functypes and
         * device uid 510. It still picks a drawable from the channel's response_time in every
         * case.
         */
        public void setSignalIcon(Sensor sensor) {
            boolean hide_signal = false;
            // 先判斷哪些 functype 不需要顯示 signal
            if (Global_Value.GatewayVersionInt >= 2 ||
                    sensor.getChannel().functype == 47 ||
                    sensor.getChannel().functype == -3 ||
                    sensor.getChannel().functype == -5 ||
                    sensor.getChannel().functype == 0 ||
                    sensor.getChannel().functype == 28 ||
                    sensor.getDevice().uid == 510 ||
                    sensor.getChannel().functype == 1 ||
                    sensor.getChannel().functype == 46) {
                hide_signal = true;
            }
            if (hide_signal) {
                signal_img.setVisibility(GONE);
            }
            // A value of 0 or above 3000 gives ic_signal_l. Up to 1000 gives ic_signal_sf, up to
            // 2000 ic_signal_f, and up to 3000 ic_signal_m; for example, 1500 gives ic_signal_f.
            Long signal = sensor.getChannel().response_time;
            if (signal != 0) {
                if (signal <= 1000) {
                    signal_img.setImageResource(R.drawable.ic_signal_sf);
                } else if (signal <= 2000) {
                    signal_img.setImageResource(R.drawable.ic_signal_f);
                } else if (signal <= 3000) {
                    signal_img.setImageResource(R.drawable.ic_signal_m);
                } else {
                    signal_img.setImageResource(R.drawable.ic_signal_l);
                }
            } else {
                signal_img.setImageResource(R.drawable.ic_signal_l);
            }
        }

        /**
         * Only valid for layouts that bind status (see the status field). For functypes 41, 25 and
         * 1, status is null.
         */
        public void setStatusText(String str) {
            status.setText(str);
        }

        /**
         * title is bound in every layout branch, so this can be called for any functype.
         */
        public void setTitle(String str) {
            title.setText(str);
        }
        /**
         * Only stores the number; no widget such as Bar or value_text is updated here.
         */
        public void setValue(int value) {
            this.value = value;
        }
    }
}

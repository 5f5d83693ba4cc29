package alnenix.com.Main.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.RemoteKey;
import alnenix.com.Main.Defined.Sensor;
import app.gateway.DeviceCommands;

/**
 * The TV remote's main keys on the IR air-con screen's TV panel: power, volume, channel, the
 * digits, the arrows and the menu keys. A key press sends its RemoteKey code through the
 * sensor's device and channel (DeviceCommands.sendKey). The rows share the panel's height.
 */
public class MainControlView extends LinearLayout {

    public MainControlView(Context context, Sensor sensor) {
        super(context);
        setOrientation(VERTICAL);
        addRow(this, sensor, new int[] {R.string.ir_key_power, R.string.ir_key_mute}, new int[] {RemoteKey.POWER, RemoteKey.MUTE});
        addRow(this, sensor, new int[] {R.string.ir_key_vol_down, R.string.ir_key_vol_up}, new int[] {RemoteKey.VOL_DOWN, RemoteKey.VOL_UP});
        addRow(this, sensor, new int[] {R.string.ir_key_ch_down, R.string.ir_key_ch_up}, new int[] {RemoteKey.CH_DOWN, RemoteKey.CH_UP});
        for (int first = 1; first <= 7; first += 3) {
            addRow(this, sensor, new int[] {0, 0, 0}, new int[] {RemoteKey.DIGIT_ZERO + first, RemoteKey.DIGIT_ZERO + first + 1,
                    RemoteKey.DIGIT_ZERO + first + 2});
        }
        addRow(this, sensor, new int[] {R.string.ir_key_prev_chan, 0, R.string.ir_key_enter},
                new int[] {RemoteKey.PREV_CHAN, RemoteKey.DIGIT_ZERO, RemoteKey.ENTER});
        addRow(this, sensor, new int[] {R.string.ir_key_menu, R.string.ir_key_up, R.string.ir_key_quit},
                new int[] {RemoteKey.MENU, RemoteKey.ARROW_UP, RemoteKey.QUIT});
        addRow(this, sensor, new int[] {R.string.ir_key_left, R.string.ir_key_ok, R.string.ir_key_right},
                new int[] {RemoteKey.ARROW_LEFT, RemoteKey.MENU_OK, RemoteKey.ARROW_RIGHT});
        addRow(this, sensor, new int[] {R.string.ir_key_info, R.string.ir_key_down, R.string.ir_key_guide},
                new int[] {RemoteKey.INFO, RemoteKey.ARROW_DOWN, RemoteKey.GUIDE});
        addRow(this, sensor, new int[] {R.string.ir_key_tv_vcr}, new int[] {RemoteKey.TV_VCR});
    }

    /**
     * Adds a row of key buttons for sensor's device to panel: labels[i] names keys[i] (0: the
     * key's digit, digit keys being DIGIT_ZERO + n).
     */
    static void addRow(final LinearLayout panel, final Sensor sensor, int[] labels, int[] keys) {
        LinearLayout row = new LinearLayout(panel.getContext());
        for (int i = 0; i < keys.length; i++) {
            final int key = keys[i];
            Button button = new Button(panel.getContext());
            if (labels[i] != 0) {
                button.setText(labels[i]);
            } else {
                button.setText(String.valueOf(key - RemoteKey.DIGIT_ZERO));
            }
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceCommands.sendKey(panel.getContext(), sensor.getDevice().uid, key, sensor.getChannel().chid);
                }
            });
            row.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        panel.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }
}

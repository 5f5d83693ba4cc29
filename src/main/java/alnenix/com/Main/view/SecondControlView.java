package alnenix.com.Main.view;

import android.content.Context;
import android.widget.LinearLayout;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.RemoteKey;
import alnenix.com.Main.Defined.Sensor;

/**
 * The TV remote's second panel on the IR air-con screen: the player keys and the four HDMI
 * inputs, sent as MainControlView sends its keys.
 */
public class SecondControlView extends LinearLayout {

    public SecondControlView(Context context, Sensor sensor) {
        super(context);
        setOrientation(VERTICAL);
        MainControlView.addRow(this, sensor, new int[] {R.string.ir_key_play, R.string.ir_key_pause, R.string.ir_key_stop},
                new int[] {RemoteKey.PLAY, RemoteKey.PAUSE, RemoteKey.STOP});
        MainControlView.addRow(this, sensor, new int[] {R.string.ir_key_rew, R.string.ir_key_ff, R.string.ir_key_rec},
                new int[] {RemoteKey.REW, RemoteKey.FF, RemoteKey.REC});
        MainControlView.addRow(this, sensor, new int[] {R.string.ir_key_hdmi1, R.string.ir_key_hdmi2},
                new int[] {RemoteKey.HDMI1, RemoteKey.HDMI2});
        MainControlView.addRow(this, sensor, new int[] {R.string.ir_key_hdmi3, R.string.ir_key_hdmi4},
                new int[] {RemoteKey.HDMI3, RemoteKey.HDMI4});
    }
}

/*
 * Reuses MeterSensorFragment for a door lock and adds a receiver that is active only between
 * onResume and onPause. Each broadcast stores basicvalue in stateValue and refreshes the state
 * icon, the watt value and the log list.
 */
package app.sensor.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class DoorLockSensorFragment
        extends MeterSensorFragment {

    /**
     * Action the receiver filters on. It is public and not final.
     */
    public static String eventAction = "DoorLockSensorFragment";

    private BroadcastReceiver statusReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Missing extras read as 0. No uid or chid is checked, so any broadcast on this action
            // updates the current sensor.
            int basicValue = intent.getIntExtra("basicvalue", 0);
            int value = intent.getIntExtra("watt", 0);
            stateValue = basicValue;
            updateStateIcon(basicValue, getCurrentSensor().getChannel().functype, true);
            showValue(value);
            loggerList.setLogger(getCurrentSensor().getLogger());


        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(statusReceiver2);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(statusReceiver2, new IntentFilter(eventAction));
    }
}

/*
 * Delayed second half of a legacy heat setpoint click: ModeButtonListener sends the heat mode and
 * starts this timer, and the timer's finish sends the setpoint.
 */
package app.sensor.detail;

import android.os.CountDownTimer;

import app.gateway.DeviceCommands;

class HeatSetpointTimer extends CountDownTimer {

    final ModeButtonListener listener;

    HeatSetpointTimer(ModeButtonListener listener, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // Heat buttons have indexes 14..27, so 3 + index gives 17..30. For example, index 16 sends
        // 19, matching heat button 3's label.
        DeviceCommands.sendThermostatCommand(listener.fragment.getActivity(), "thermostattemp", 3 + listener.index, listener.fragment.getCurrentSensor().getDevice(), 0x22);
    }
}

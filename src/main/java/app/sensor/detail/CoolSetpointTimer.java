/*
 * Delayed second half of a legacy cool setpoint click: ModeButtonListener sends the cool mode and
 * starts this timer, and the timer's finish sends the setpoint.
 */
package app.sensor.detail;

import android.os.CountDownTimer;

import app.gateway.DeviceCommands;

class CoolSetpointTimer extends CountDownTimer {

    final ModeButtonListener listener;

    CoolSetpointTimer(ModeButtonListener listener, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // Cool buttons have indexes 0..13, so 17 + index sends 17..30. For example, index 5 sends
        // 22.
        DeviceCommands.sendThermostatCommand(listener.fragment.getActivity(), "thermostattemp", 17 + listener.index, listener.fragment.getCurrentSensor().getDevice(), 0x22);
    }
}

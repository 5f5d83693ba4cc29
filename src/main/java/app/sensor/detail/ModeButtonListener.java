/*
 * Handles a click on one of the 28 setpoint buttons when the gateway version is below 2; index is
 * the button's position in the fragment's modeButtons. If the fragment's learn flag is armed, it
 * sends one learn-config value and disarms the flag. Otherwise it sends a mode and leaves the
 * setpoint to a timer, which reads this listener's index and fragment when it finishes.
 */
package app.sensor.detail;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.View;

import app.gateway.DeviceCommands;

class ModeButtonListener implements View.OnClickListener {
    final ThermostatFragment5 fragment;
    final int index;

    ModeButtonListener(ThermostatFragment5 fragment, int index) {
        this.fragment = fragment;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        if (fragment.learnMode) {
            fragment.learnButton.setTextColor(Color.WHITE);
            // 0x02 + index gives learn values 2..29 for indexes 0..27. These sit between off (0),
            // on (1), dry (0x1E) and auto (0x1F), with no overlap.
            DeviceCommands.sendLearnConfig(fragment.getActivity(), fragment.getCurrentSensor().getDevice(), fragment.getCurrentSensor().getChannel(),
                    0x02 + index, "Learn mode", "setconfig", "25");

            fragment.learnMode = false;
        } else {
            CountDownTimer countDownTimer;

            // Switch the mode first, the setpoint is sent once the timer finishes
            if (index < 14) {
                DeviceCommands.sendThermostatCommand(fragment.getActivity(), "thermostatmode", 2, fragment.getCurrentSensor().getDevice(), 0x21);
                countDownTimer = new CoolSetpointTimer(this, 2000, 500);
            } else {
                DeviceCommands.sendThermostatCommand(fragment.getActivity(), "thermostatmode", 1, fragment.getCurrentSensor().getDevice(), 0x21);
                countDownTimer = new HeatSetpointTimer(this, 2000, 500);
            }

            countDownTimer.start();

            fragment.flashButton(fragment.modeButtons.get(index));
        }
    }
}

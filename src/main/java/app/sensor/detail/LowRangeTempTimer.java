/*
 * Fires once when its countdown ends and sends the legacy thermostat temperature command for a
 * cool-range button. Its ticks are ignored.
 */
package app.sensor.detail;

import android.os.CountDownTimer;

import app.gateway.DeviceCommands;

class LowRangeTempTimer extends CountDownTimer
{
    final ThermostatButtonClickListener clickListener;
    
    LowRangeTempTimer(ThermostatButtonClickListener listener, long millisInFuture, long countDownInterval)
    {
        super(millisInFuture, countDownInterval);
        
        clickListener = listener;
    }

    @Override public void onTick(long arg0) {}
    
    @Override
    public void onFinish()
    {
        // Cool-range positions run 0 to 9, so index + 19 sends 19 to 28; for example, position 3
        // sends 22.
        DeviceCommands.sendLegacyCommand(clickListener.owner.getActivity(),"thermostattemp", 
                clickListener.index + 19, clickListener.owner.getCurrentSensor().getDevice(), 34);
        
    }
}

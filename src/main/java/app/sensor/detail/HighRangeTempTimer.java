/*
 * Fires once when its countdown ends and sends the legacy thermostat temperature command for a
 * heat-range button. Its tick handler does nothing.
 */
package app.sensor.detail;

import android.os.CountDownTimer;

import app.gateway.DeviceCommands;

class HighRangeTempTimer extends CountDownTimer
{
    final ThermostatButtonClickListener clickListener;
    
    HighRangeTempTimer(ThermostatButtonClickListener listener, long millisInFuture, long countDownInterval)
    {
        super(millisInFuture, countDownInterval);
        
        clickListener = listener;
    }

    @Override public void onTick(long arg0) {}
    
    @Override
    public void onFinish()
    {
        // Heat-range positions run 10 to 19, so index + 9 sends 19 to 28; for example, position 14
        // sends 23.
        DeviceCommands.sendLegacyCommand(clickListener.owner.getActivity(),"thermostattemp", 
                clickListener.index + 9, clickListener.owner.getCurrentSensor().getDevice(), 34);
        
    }
}

/*
 * Handles a press of one temperature button on legacy gateways; the button is identified by its
 * position in the fragment's modeButtons list. In learn mode it sends that position's learn value.
 * Otherwise it sends the cool or heat mode command at once and starts a timer that sends the
 * temperature two seconds later.
 */
package app.sensor.detail;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.View;

import app.gateway.DeviceCommands;

class ThermostatButtonClickListener implements View.OnClickListener
{
    final int index;
    final ThermostatFragment4 owner;
    
    ThermostatButtonClickListener(ThermostatFragment4 fragment, int i)
    {
        owner = fragment;
        index = i;
    }
    
    @Override
    public void onClick(View v)
    {
        if (owner.learnMode) {
            owner.learnButton.setTextColor(Color.WHITE);
            
            // Learn values for temperature buttons are position + 2, so they run from 2 to 21.
            // learnMode is then cleared, so only this one press is captured.
            DeviceCommands.sendLearnConfig(owner.getActivity(), owner.getCurrentSensor().getDevice(), owner.getCurrentSensor().getChannel(), 
                    index + 2, "Learn mode", "setconfig", "25");
            
            owner.learnMode = false;
        } else {
            CountDownTimer timer; 

            if (index < 10) { //low range (cool)                        
                
                DeviceCommands.sendLegacyCommand(owner.getActivity(),"thermostatmode", 2, owner.getCurrentSensor().getDevice(), 33);
                // The timer delays the temperature command by 2000 ms after the mode command. A
                // 500 ms tick interval is passed, but ticks do nothing.
                timer = new LowRangeTempTimer(this, 2000, 500);

            } else { //high range (heat)
                
                DeviceCommands.sendLegacyCommand(owner.getActivity(),"thermostatmode", 1, owner.getCurrentSensor().getDevice(), 33);
                timer = new HighRangeTempTimer(this, 2000, 500);

            }
            
            // Started after the mode command has been sent. The button flashes at once; it does
            // not wait for the delayed temperature command.
            timer.start();
            owner.flashButton(owner.modeButtons.get(index));
        }
    }
}

/*
 * Hosts the device setup wizard. It starts at the model list, clears the selected model, and sets
 * up the IOTC and AV libraries before any step runs. The back key shows a leave message for the
 * chosen model instead of leaving.
 */
package alnenix.com.Main.Wizard;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.IN.me.home.automation2015.R;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;

import alnenix.com.Main.view.DialogHelper;

public class WizardActivity extends Activity {

    // 1 = PSC05, 2 = PAW01
    public static int selectedModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // a new wizard starts with no model chosen (the field is static and outlives a wizard)
        selectedModel = 0;

        getFragmentManager().beginTransaction().addToBackStack(null).replace(android.R.id.content, new ModelListFragment(), "TAG").commit();

        // Deinitializing first lets initialization run again on a new wizard launch. The value
        // passed to IOTC_Initialize2 lies between 10000 and 19999; for example, a clock ending in
        // 12345 ms gives 2345 + 10000 = 12345.
        IOTCAPIs.IOTC_DeInitialize();
        AVAPIs.avInitialize(64);
        IOTCAPIs.IOTC_Initialize2((int) (System.currentTimeMillis() % 10000 + 10000));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            int messageRes = 0;
            switch (selectedModel) {
                case 1: messageRes = R.string.wizard_psc05_leave_message; break;
                case 2: messageRes = R.string.wizard_paw01_leave_message; break;
            }
            // When no model has been chosen, the back key is swallowed and nothing is shown.
            if(messageRes == 0)
                return true;
            DialogHelper.showMessageDialog(this, messageRes, "wizard", R.string.string_builder_information, R.string.string_button_ok);
            return true;
        } else {
            // Any key other than back ends the wizard.
            finish();
            return false;
        }
    }

}

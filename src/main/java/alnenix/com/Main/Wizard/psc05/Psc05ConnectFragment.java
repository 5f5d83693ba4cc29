/*
 * Third PSC05 step. Tapping next logs in to the device at a fixed local address and waits up to 15
 * seconds for a success broadcast. DeviceCommands.connect is followed by a local broadcast with
 * action "Wizard"; a cmd extra of 254 closes the progress dialog, cancels the timer and moves on
 * to the Wi-Fi step. If the timer runs out first, a failure confirm dialog appears. The receiver
 * is registered only between onResume and onPause, so results that arrive while the fragment is
 * paused are not seen.
 */
package alnenix.com.Main.Wizard.psc05;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import app.gateway.DeviceCommands;
import alnenix.com.Main.view.DialogHelper;

public class Psc05ConnectFragment extends Fragment {

    ProgressDialog progressDialog;
    /**
     * Started on each tap of next, and cancelled on success so that its failure dialog does not
     * appear after the wizard moves on.
     */
    CountDownTimer timeoutTimer;

    ImageView prevButton;
    TextView nextButton;
    TextView settingsButton;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_fragment_psc05_3, container, false);

        prevButton = v.findViewById(R.id.btn_pre);
        nextButton = v.findViewById(R.id.btn_next);
        settingsButton = v.findViewById(R.id.btn_setting);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupListeners();

    }

    //Listener
    private void setupListeners() {
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces without adding to the back stack, like the other step transitions here.
                getFragmentManager().beginTransaction().replace(android.R.id.content, new Psc05Step2Fragment(), "TAG").commit();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system Wi-Fi settings screen through its action string.
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.string_builder_loading));

                // The login and address are set on DeviceCommands before connect is called.
                DeviceCommands.userName = "admin";
                DeviceCommands.password = "888888";
                DeviceCommands.setIpAddress("10.10.10.254");

                DeviceCommands.connect(getActivity());

                // Runs for 15000 ms with 1000 ms ticks; the ticks do nothing, and only onFinish
                // acts.
                timeoutTimer = new CountDownTimer(15000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        DialogHelper.showConfirmDialog(getActivity(), R.string.wizard_connect_fail, "", R.string.string_builder_information, R.string.string_button_ok ,R.string.string_button_cancel);
                    }
                };
                timeoutTimer.start();
            }
        });
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            // Missing extras leave cmd at 0, which is ignored.
            int tutkCommand = 0;

            if(data != null) {
                tutkCommand = data.getInt("cmd");
            }

            // Any other cmd value on the same action is ignored, and the timer keeps running.
            if(tutkCommand == 254) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }

                getFragmentManager().beginTransaction().replace(android.R.id.content, new Psc05WifiFragment(), "TAG").commit();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("Wizard");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(resultReceiver, filter);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, matching the registration in onResume.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(resultReceiver);
        super.onPause();
    }

}

package alnenix.com.Main.Wizard.psc05;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import app.gateway.DeviceCommands;

/**
 * Last PSC05 page, shown once the station settings are committed: the gateway joins the chosen
 * Wi-Fi network. Finish ends the wizard and leaves the gateway for the login form, which
 * LoginFragment.onResume fills in (the UID that connect kept in pendingUid, else pendingIp).
 */
public class Psc05Step5Fragment extends Fragment {

    TextView finishButton;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_fragment_psc05_5, container, false);

        finishButton = v.findViewById(R.id.btn_next);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupListeners();

    }

    //Listener
    private void setupListeners() {
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address the wizard reached the gateway at; the login form prefers the UID.
                DeviceCommands.pendingIp = DeviceCommands.ipAddress;
                getActivity().finish();
            }
        });
    }
}

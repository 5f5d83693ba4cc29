package alnenix.com.Main.Wizard.paw01;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

/**
 * The PAW01's set-up page, its only step: how to join it to the Wi-Fi network. Done ends the
 * wizard; Back shows the PAW01 leave message (WizardActivity).
 */
public class Paw01Step1Fragment extends Fragment {

    TextView doneButton;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_fragment_paw01_1, container, false);

        doneButton = v.findViewById(R.id.btn_next);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupListeners();

    }

    //Listener
    private void setupListeners() {
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }
}

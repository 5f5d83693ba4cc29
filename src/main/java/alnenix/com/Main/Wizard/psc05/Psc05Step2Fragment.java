/*
 * Second PSC05 step: next moves on to the connect step and previous returns to step one, each by
 * replacing the content fragment without adding to the back stack. Views are looked up in
 * onCreateView, and listeners are attached in onActivityCreated.
 */
package alnenix.com.Main.Wizard.psc05;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.IN.me.home.automation2015.R;

public class Psc05Step2Fragment extends Fragment {

    ImageView nextButton;
    ImageView prevButton;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_fragment_psc05_2, container, false);

        nextButton = v.findViewById(R.id.btn_next);
        prevButton = v.findViewById(R.id.btn_pre);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupListeners();

    }

    //Listener
    private void setupListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().beginTransaction().replace(android.R.id.content, new Psc05ConnectFragment(), "TAG").commit();
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new step-one fragment is created instead of reusing the earlier instance, so
                // it starts with a fresh view.
                getFragmentManager().beginTransaction().replace(android.R.id.content, new Psc05Step1Fragment(), "TAG").commit();
            }
        });
    }
}

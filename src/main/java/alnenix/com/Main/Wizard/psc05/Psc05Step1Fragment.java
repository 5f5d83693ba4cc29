/*
 * First PSC05 step: shows the first instruction layout, and its next button replaces it with step
 * two. The button is found in onCreateView and wired in onActivityCreated, which runs afterwards.
 */
package alnenix.com.Main.Wizard.psc05;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.IN.me.home.automation2015.R;

public class Psc05Step1Fragment extends Fragment {

    ImageView nextButton;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_fragment_psc05_1, container, false);

        nextButton = v.findViewById(R.id.btn_next);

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
                // Not added to the back stack; the activity handles the back key itself.
                getFragmentManager().beginTransaction().replace(android.R.id.content, new Psc05Step2Fragment(), "TAG").commit();
            }
        });
    }
}

/*
 * Shows the wizard's device models in a grid and opens the first setup step of the model that is
 * tapped. loadModels fills the adapter with display names taken from string resources, and each
 * cell's click handler compares its name with those same strings to pick the PSC05 or PAW01 flow.
 * The choice is recorded in WizardActivity.selectedModel. onCreateView runs before
 * onActivityCreated, so the grid already exists when the adapter is attached.
 */
package alnenix.com.Main.Wizard;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.Wizard.paw01.Paw01Step1Fragment;
import alnenix.com.Main.Wizard.psc05.Psc05Step1Fragment;

import java.util.ArrayList;

public class ModelListFragment extends Fragment {

    private GridView modelGrid;
    private ModelAdapter adapter;

    private void loadModels() {
        // The order of adds sets the grid order. The names are resource strings, and
        // openModelSetup must compare against the same strings for a tap to match.
        ArrayList<String> models = new ArrayList<>();
        models.add(getString(R.string.wizard_model_psc05));
        models.add(getString(R.string.wizard_model_paw01));

        adapter = new ModelAdapter(getActivity(), models);
        modelGrid.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadModels();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_fragment_main, container, false);
        modelGrid = v.findViewById(R.id.grid);
        return v;
    }

    private class ModelAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<String> models;

        public ModelAdapter(Context context, ArrayList<String> models) {
            this.context = context;
            this.models = models;
        }

        /**
         * Picks the flow by comparing display names; a name that matches neither string does
         * nothing and leaves selectedModel unchanged.
         */
        public void openModelSetup(String modelName) {
            if(modelName.equals(getString(R.string.wizard_model_psc05))) {

                getFragmentManager().beginTransaction().addToBackStack(null).replace(android.R.id.content, new Psc05Step1Fragment(), "TAG").commit();
                // Set right after the commit so that the activity's back-key handling shows the
                // leave message for this model.
                WizardActivity.selectedModel = 1;

            } else if(modelName.equals(getString(R.string.wizard_model_paw01))) {

                getFragmentManager().beginTransaction().addToBackStack(null).replace(android.R.id.content, new Paw01Step1Fragment(), "TAG").commit();
                WizardActivity.selectedModel = 2;

            }
        }

        @Override
        public int getCount() {
            return models.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call and convertView is never reused, which the
            // ViewHolder lint suppression covers.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.wizard_item, parent, false);

            LinearLayout background = view.findViewById(R.id.background);

            ImageView icon = view.findViewById(R.id.img);
            TextView txt = view.findViewById(R.id.name);

            ViewUtil.applyBackground(getActivity(), background);
            ViewUtil.applyTextStyle(getActivity(), txt);

            final String modelName = models.get(position);

            // The icon resource name is built from the model name in lower case; for example, the
            // name "Abc" looks up "ic_abc", with "wizard" passed alongside.
            icon.setImageResource(ViewUtil.getResourceId(context, "ic_" + modelName.toLowerCase(), "wizard"));
            txt.setText(modelName);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openModelSetup(modelName);
                }
            });

            return view;
        }

    }

}

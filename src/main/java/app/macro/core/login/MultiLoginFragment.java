package app.macro.core.login;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.GatewayInfo;
import alnenix.com.Main.MainProgram.MainActivity;
import alnenix.com.Main.Util.AppPreferences;
import app.macro.LoginFragment;

import java.util.ArrayList;

/**
 * The login screen of the build that logs in to several gateways (Global_Value.MultiLogin; the
 * launcher shows it instead of the login form): one row per saved gateway (GatewayInfo), by name
 * and UID. A tap logs in to that gateway as the form's Login button does: it becomes the
 * remembered login and the current gateway, and the main screen opens and makes the link. The last
 * row opens the login form, for a gateway not saved yet.
 */
public class MultiLoginFragment extends ListFragment {

    private ArrayList<GatewayInfo> gateways;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        gateways = GatewayInfo.getGatewayInfos(getActivity());
        ArrayList<String> rows = new ArrayList<String>();
        for (GatewayInfo gateway : gateways) {
            rows.add(gateway.gatewayName + "\n" + gateway.uid);
        }
        rows.add(getString(R.string.string_button_other_gateway));
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
    }

    @Override
    public void onListItemClick(ListView list, View row, int position, long id) {
        if (position == gateways.size()) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new LoginFragment()).commit();
            return;
        }
        GatewayInfo gateway = gateways.get(position);
        AppPreferences.setUid(getActivity(), gateway.uid);
        AppPreferences.setGatewayName(getActivity(), gateway.gatewayName);
        AppPreferences.setAccount(getActivity(), gateway.userName);
        AppPreferences.setPassword(getActivity(), gateway.password);
        GatewayInfo.setCurrentGatewayInfo(getActivity(), gateway.uid, gateway.gatewayName, gateway.userName, gateway.password);
        Intent main = new Intent(getActivity(), MainActivity.class);
        main.putExtra("uid", gateway.uid).putExtra("password", gateway.password).putExtra("username", gateway.userName);
        startActivity(main);
        getActivity().finish();
    }
}

/*
 * Fourth PSC05 step: asks the device for nearby networks, lets the user pick one and enter its
 * password, then sends the network settings to the device and moves to step five. The next button
 * calls DeviceCommands.scanSsids, whose reply arrives as a local broadcast with action "Wizard"
 * and cmd 64; the receiver parses the list and shows a chooser. Picking an entry opens the
 * password dialog, which checks the input and reopens on error, and SaveWifiTask sends the
 * settings in order. The receiver is registered only while the fragment is resumed.
 */
package alnenix.com.Main.Wizard.psc05;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.IN.me.home.automation2015.R;

import app.gateway.DeviceCommands;
import alnenix.com.Main.Util.ViewUtil;
import alnenix.com.Main.view.DialogHelper;

import java.util.ArrayList;

public class Psc05WifiFragment extends Fragment {

    /**
     * Loading dialog for the scan; SaveWifiTask keeps its own field of the same name.
     */
    ProgressDialog progressDialog;

    TextView nextButton;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wizard_fragment_psc05_4, container, false);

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
                // The loading dialog stays up until a command 64 broadcast arrives or the user
                // cancels it; there is no timeout here.
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.string_builder_loading), true, true);
                // The result comes back through scanResultReceiver, not as a return value.
                DeviceCommands.scanSsids(getActivity());
            }
        });
    }

    /**
     * Builds a new dialog on every call, so reopening it after an error keeps the typed network
     * name but clears both password fields.
     */
    private void showPasswordDialog(String ssid) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.dialog_modify_stmmode, null);

        final EditText txtInputId = view.findViewById(R.id.editText_login);
        final EditText txtInputPassword = view.findViewById(R.id.editText_password);
        final EditText txtInputConfirmPassword = view.findViewById(R.id.editText_pwd_confirm);
        final ImageView eye = view.findViewById(R.id.eye);

        // Filled in with the chosen network name, which the user can still edit.
        txtInputId.setText(ssid);

        ViewUtil.applyIconStyle(getActivity(), eye);

        // A one-element array lets the click listener flip the flag, because captured locals must
        // be final. It starts false, so the first tap shows the passwords as plain text.
        final Boolean[] boolShowPassword = {false};
        eye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (boolShowPassword[0]) {
                    txtInputPassword.setTransformationMethod(new PasswordTransformationMethod());
                    txtInputConfirmPassword.setTransformationMethod(new PasswordTransformationMethod());
                    eye.setImageResource(R.drawable.ic_eye_slash);
                } else {
                    txtInputPassword.setTransformationMethod(null);
                    txtInputConfirmPassword.setTransformationMethod(null);
                    eye.setImageResource(R.drawable.ic_eye);
                }

                //切換後游標移到最後
                txtInputPassword.setSelection(txtInputPassword.getText().toString().length());
                txtInputConfirmPassword.setSelection(txtInputConfirmPassword.getText().toString().length());
                boolShowPassword[0] = !boolShowPassword[0];
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String id = txtInputId.getText().toString();
                String pwd = txtInputPassword.getText().toString();
                String pwdConfirm = txtInputConfirmPassword.getText().toString();

                // Checks run in order: empty name, then a name over 32 characters, then password
                // match. For example, a 33-character name fails before the passwords are compared.
                // Any failure shows a toast and reopens the dialog with the typed name.
                if(id.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.string_message_please_input_ssid, Toast.LENGTH_SHORT).show();
                    showPasswordDialog(id);
                } else if(id.length() > 32) {
                    Toast.makeText(getActivity(), R.string.string_message_device_lenth, Toast.LENGTH_SHORT).show();
                    showPasswordDialog(id);
                } else if (pwd.equals(pwdConfirm)) {
                    // The password is only compared with its confirmation, so an empty password
                    // with an empty confirmation is accepted.
                    new SaveWifiTask().execute(id, pwd);
                } else {
                    Toast.makeText(getActivity(), R.string.string_message_password_not_correct, Toast.LENGTH_SHORT).show();
                    showPasswordDialog(id);
                }
                // Runs after every outcome, including when the dialog is reopened.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });
        builder.setNegativeButton(R.string.string_button_cancel, null);
        builder.create().show();
        // Focus goes to the password field because the name is already filled in.
        txtInputPassword.requestFocus();
    }

    private void showSsidChooser(final String[] ssids) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.string_builder_choose_ssid);
        builder.setItems(ssids, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getActivity(), ssids[which], Toast.LENGTH_SHORT).show();
                        showPasswordDialog(ssids[which]);
                    }
                });
        builder.create().show();
    }

    private BroadcastReceiver scanResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();

            int tutkCommand = 0;

            if(data != null) {
                tutkCommand = data.getInt("cmd");
            }

            // cmd can only be non-zero when the extras exist, so data is non-null in this branch.
            // The response is one string with entries separated by "<br>".
            if(tutkCommand == 64) {
                String response = data.getString("response");
                String[] responseArray = response.split("<br>");

                ArrayList<String> ssidList = new ArrayList<>();
                for(String item : responseArray) {
                    // Drops empty pieces and the "getssidlist done" marker; for example,
                    // "A<br>B<br>getssidlist done<br>" yields A and B.
                    if(!item.equals("") && !item.equals("getssidlist done")) {
                        ssidList.add(item);
                    }
                }

                String[] ssids = ssidList.toArray(new String[ssidList.size()]);

                // An empty list shows a message dialog instead of an empty chooser.
                if (ssids.length == 0) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    DialogHelper.showMessageDialog(getActivity(), R.string.wizard_no_ssid_list, "", R.string.string_builder_information, R.string.string_button_ok);
                } else {
                    showSsidChooser(ssids);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("Wizard");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(scanResultReceiver, filter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(scanResultReceiver);
        super.onPause();
    }

    /**
     * Sends the chosen name and password to the device. The first three commands are sent from a
     * background thread and the commit from onPostExecute, after doInBackground returns; then the
     * wizard moves to step five.
     */
    class SaveWifiTask extends AsyncTask<String, Void, String> {

        ProgressDialog progressDialog;

        String ssid;
        String password;

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.string_builder_loading));
        }
        @Override
        protected String doInBackground(String... params) {
            // Expects exactly two parameters, the name and then the password, as passed by the
            // password dialog.
            ssid = params[0];
            password = params[1];
            String commandURL = "http://" + DeviceCommands.ipAddress + "/network.cgi" + "?setstassid=" +
                    Uri.encode(ssid);
            // The value is percent-encoded; for example, "My Net" becomes setstassid=My%20Net.
            commandURL = commandURL.replace(" ", "%20");
            DeviceCommands.sendCommand(getActivity(), commandURL, 100, -1);

            commandURL = "http://" + DeviceCommands.ipAddress + "/network.cgi" + "?setstapwd=" +
                    Uri.encode(password);
            commandURL = commandURL.replace(" ", "%20");
            DeviceCommands.sendCommand(getActivity(), commandURL, 100, -1);

            // The name, password and station mode are sent in this order, before the commit in
            // onPostExecute.
            commandURL = "http://" + DeviceCommands.ipAddress + "/network.cgi" + "?setwifimode=STA";
            commandURL = commandURL.replace(" ", "%20");
            DeviceCommands.sendCommand(getActivity(), commandURL, 100, -1);

            return null;
        }
        @Override
        public void onPostExecute(String result) {
            // The commit is sent on the main thread after the three settings; then the loading
            // dialog closes and step five replaces this fragment.
            String commandURL = "http://" + DeviceCommands.ipAddress + "/network.cgi" + "?wificommit";
            commandURL = commandURL.replace(" ", "%20");
            DeviceCommands.sendCommand(getActivity(), commandURL, 100, -1);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            getFragmentManager().beginTransaction().replace(android.R.id.content, new Psc05Step5Fragment(), "TAG").commit();
        }
    }

}

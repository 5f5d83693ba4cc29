/*
 * Click handler for one gateway chooser tile: it shows a loading dialog on the owning fragment,
 * records the tile's position as selectedGatewayIndex, and hands the actual connect to a
 * ConnectRunnable that runs later.
 */
package app.macro;

import android.app.ProgressDialog;
import android.os.Handler;
import android.view.View;

import com.IN.me.home.automation2015.R;

import alnenix.com.Main.Defined.GatewayInfo;

class GatewayConnectListener implements View.OnClickListener {
    final LoginFragment.GatewayAdapter adapter;
    final int position;
    final GatewayInfo info;

    GatewayConnectListener(LoginFragment.GatewayAdapter adapter, int position, GatewayInfo info) {
        this.adapter = adapter;
        this.position = position;
        this.info = info;
    }

    @Override
    public void onClick(View view) {
        // 觸發 GridView 上的按鈕時，顯示連接進度框；並延遲執行
        LoginFragment f = adapter.fragment;
        f.connectProgressDialog = ProgressDialog.show(f.getActivity(), "", f.getString(R.string.string_builder_loading));
        f.selectedGatewayIndex = position;
        // The Handler posts to the current thread's looper, so connectGateway runs 500 ms later,
        // after the progress dialog is already up.
        new Handler().postDelayed(new ConnectRunnable(this), 500);
    }
}

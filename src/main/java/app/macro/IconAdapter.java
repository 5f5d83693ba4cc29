package app.macro;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.gateway.AppConfig;

/**
 * The in-app web page dialog (shown with the tag "web"): a WebView that loads the "url"
 * argument, passed through AppConfig.route so the fixed addresses the code names reach the place
 * a setting gives. When the page asks for an HTTP login (the gateway's own web page does), the
 * "account" and "password" arguments answer it; without them the login is cancelled. Links open
 * in the same view.
 */
public class IconAdapter extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                if (args.getString("account") != null) {
                    handler.proceed(args.getString("account"), args.getString("password", ""));
                } else {
                    handler.cancel();
                }
            }
        });
        webView.loadUrl(AppConfig.route(args.getString("url")));
        return webView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}

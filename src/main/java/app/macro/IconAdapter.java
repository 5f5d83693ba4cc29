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
 * The app's web dialog (despite its name): shows the page at argument "url" (routed through
 * AppConfig.route) in a WebView, answering the page's HTTP login with arguments "account" and
 * "password" when given (the gateway's own web pages).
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
                    handler.proceed(args.getString("account"), args.getString("password"));
                } else {
                    handler.cancel();
                }
            }
        });
        webView.loadUrl(AppConfig.route(args.getString("url")));
        return webView;
    }
}

package com.lanmelio.mizudroid.sipstack;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

/**
 * The WebRTC video call page: the webphone at "webrtcserveraddress" in a WebView. Once the page is
 * loaded it gets the account and the Video settings (webphone_api.setparameter) and calls the
 * number (webphone_api.call); SipStackManager routes the call controls to the page through
 * callWebphoneFunction.
 */
public final class VideoCallFragment extends Fragment {
    WebView webView = null;
    SipStackManager owner = null;

    /** The page at url calling callTo as user/password on server. */
    public static VideoCallFragment create(String url, String callTo, String server, String user, String password) {
        Bundle args = new Bundle();
        args.putString("url", url.indexOf("://") < 0 ? "http://" + url : url);
        args.putString("callto", callTo);
        args.putString("serveraddress", server);
        args.putString("username", user);
        args.putString("password", password);
        VideoCallFragment page = new VideoCallFragment();
        page.setArguments(args);
        return page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle args = getArguments();
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        // the page's camera and microphone (the app holds the permissions)
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                request.grant(request.getResources());
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                StringBuilder js = new StringBuilder();
                for (String name : args.keySet())
                    if (!name.equals("url") && !name.equals("callto")) js.append("webphone_api.setparameter(").append(JSONObject.quote(name)).append(',').append(JSONObject.quote(args.getString(name))).append(");");
                callWebphoneFunction(js + "webphone_api.call(" + JSONObject.quote(args.getString("callto")) + ");");
            }
        });
        webView.loadUrl(args.getString("url"));
        return webView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (owner != null) owner.clearVideoCall(this);
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
    }

    /** Runs a webphone_api function on the page; false when the page is not there. */
    public final boolean callWebphoneFunction(String js) {
        if (webView == null) return false;
        webView.evaluateJavascript(js, null);
        return true;
    }
}

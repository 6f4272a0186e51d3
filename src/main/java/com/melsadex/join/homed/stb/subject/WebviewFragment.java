/*
 * Shows one web page in a WebView built in onCreateView: it loads the "url" argument once the
 * activity exists, lets BACK walk the page history before the host sees the key, and destroys the
 * view with the fragment.
 */
package com.melsadex.join.homed.stb.subject;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.melsadex.android.fragment.BaseFragment;

/**
 * Client "webview": shows the "url" argument in a web view; back goes back in its history first.
 */
public class WebviewFragment extends BaseFragment {
    WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(inflater.getContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With a client set, links open inside this view instead of being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        return webView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String url = getArguments() == null ? null : getArguments().getString("url");
        // A missing or empty url leaves nothing to show, so the host activity is finished instead.
        if (TextUtils.isEmpty(url)) {
            getActivity().finish();
            return;
        }
        webView.loadUrl(url);
        webView.requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            // True consumes BACK; with no history left the key falls through to the fragment's
            // default handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}

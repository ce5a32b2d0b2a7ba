/*
 * Shows a single page in a WebView. The caller passes the page address through setUrl before the
 * view exists. onViewCreated then loads mUrl, using the value saved in the instance state bundle
 * when there is one.
 */
package com.telvilix.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telvilix.R;

public class WebViewFragment extends Fragment {

    private String mUrl;

    public WebViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("url", mUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // A saved "url" takes precedence over any value set through setUrl.
        if (savedInstanceState != null && savedInstanceState.containsKey("url")) {
            mUrl = savedInstanceState.getString("url");
        }
        WebView webView = view.findViewById(R.id.webview);
        webView.loadUrl(mUrl);
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}

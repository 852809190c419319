/*
 * Shows a web page in a fragment, with JavaScript enabled, loading the address passed in the
 * fragment's arguments.
 */
package com.app.terminal;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public class WebViewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        // The fragment's arguments must be set, with a "Url" entry, before its view is created.
        WebView content = view.findViewById(R.id.content);
        content.getSettings().setJavaScriptEnabled( true );
        content.setBackgroundColor(Color.TRANSPARENT);
        // Loads the address stored under "Url". The transparent background lets the theme show
        // behind the page.
        content.loadUrl(getArguments().getString("Url"));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

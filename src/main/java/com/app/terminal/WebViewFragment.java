package com.app.terminal;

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
        WebView content = view.findViewById(R.id.content);
        content.getSettings().setJavaScriptEnabled( true );
        content.setBackgroundColor(0);
        // Loads the address stored under "Url". A background colour of 0 is fully transparent, so
        // the theme shows behind the page.
        content.loadUrl(getArguments().getString("Url"));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

package com.braroto.cellspycatcher;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the FAQ page shipped in the app's assets.
 */
public class HelpHtml extends Activity {
	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);
		// Links stay inside this WebView, as in Webpage.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl("file:///android_asset/help.html");
	}
}

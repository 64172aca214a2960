/*
 * Screen that shows the OpenCellID website in an in-app WebView, with zoom controls and JavaScript
 * turned on, above an ad banner. On opening it shows a help dialog unless the user earlier chose
 * DNSTA. That button saves a skip flag in Prefs, and FAQs opens the HelpHtml screen. The Back key
 * steps back through the page history before it leaves the screen.
 */
package com.braroto.cellspycatcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Webpage extends Activity {
	WebView webView;
	private AlertDialog dialog;
	
	private void showHelpDialog(final String title, final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setCancelable(true);
		builder.setPositiveButton("FAQs", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent viewHelp = new Intent(getApplicationContext(), HelpHtml.class);
				startActivity(viewHelp);
			}
		});
		
		builder.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		
		// Choosing DNSTA saves the skip flag, so later openings of this screen skip the help
		// dialog; the dialog itself just closes.
		builder.setNeutralButton("DNSTA", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Prefs.setFaqRequestSkipped(getApplicationContext(), true);
			}
		});
		
		
		builder.create();
		
		dialog = builder.show();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webpage);
		
		webView = (WebView) findViewById(R.id.webpage_view);
		// Setting a plain WebViewClient keeps links that are followed inside this WebView instead
		// of passing them to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl("https://www.opencellid.org");

		//Customize and enable settings for WebView to enable zooming
		WebSettings webSettings = webView.getSettings();
		webView.getSettings().setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);
		// The flag is read on every create, so choosing DNSTA affects only later openings.
		if (!Prefs.isFaqRequestSkipped(getApplicationContext()))
		{
			String help0 = "WANT TO GET THE MOST OUT OF THIS PAGE?";
			String help1 = "If you want to learn more on how to get the most out of this page,\n\n";
			String help2 = "- Click on the FAQs button.\n- Then scroll down to - and click on -\n  \"See Cell Towers on OpenCellid Map\".\n\n";
			String help3 = "(DNSTA: Do Not Show This Again)";
			showHelpDialog(help0, help1 + help2 + help3);
		}

		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up
		// to the default system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		// The banner is destroyed before the activity itself is torn down.
		AdView adView = (AdView) this.findViewById(R.id.adView);
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		AdView adView = (AdView) this.findViewById(R.id.adView);
		adView.pause();
		
		// dialog is null when the help dialog was skipped; the catch absorbs that case along with
		// any failure from cancel.
		try {
			dialog.cancel();
		}
		catch (Exception ignore) {
		}
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The banner resumes after super.onResume, the reverse of the order used in onPause.
		AdView adView = (AdView) this.findViewById(R.id.adView);
		adView.resume();
	}


}

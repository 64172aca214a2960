/*
 * Screen that lists the logged lines held by RecentStrings, newest first, above an ad banner. It
 * also has a button that asks for confirmation before clearing them. onCreate builds the text
 * once. The Yes handler clears the list and replaces the text, and the lifecycle methods pause,
 * resume and destroy the banner and close any open dialog on pause.
 */
package com.braroto.cellspycatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ShowLog extends Activity implements View.OnClickListener {

	private Button clearButton;
	TextView logText;
	private RecentStrings recentStrings;
	private AlertDialog dialog;

	private void showConfirmDialog(final String title, final String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(title);
		builder.setCancelable(true);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				recentStrings.clear();
				
				// After clear the count should read 0; a nonzero count brings up a long error
				// toast in place of the cleared text.
				if (recentStrings.getSize() == 0)
				{
					logText.setText("\nLog Cleared.\nLog Empty.");
				}
				else
				{
					showToast("OOPS!\n\nThere was an Internal Error.\n\nPlease report to support@mail.example");
				}
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		builder.create();
		dialog = builder.show();
	}	

	public void showToast(CharSequence text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	public void onClick(View view) {
		// Only the clear button is handled; clicks on other views do nothing.
		switch (view.getId()) {
		case R.id.clear_log:
			String title = "Clear Log?";
			String message = "Are You Sure?";
			showConfirmDialog(title, message);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_log);

		clearButton = (Button) findViewById(R.id.clear_log);
		clearButton.setOnClickListener(this);

		logText = (TextView) findViewById(R.id.log_text);
		recentStrings = new RecentStrings(this);

		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		String textToShow;
		if (recentStrings.getSize() == 0)
		{
			textToShow = "\nThere are no Log Entries.";
		}
		else
		{
			textToShow = "The Last Ten (or less) of the\nLogged Events:\n(The Newest ones at Top)\n\n";
			// Walking from count minus one down to 0 puts the newest slot first; entries are
			// joined with nothing between them.
			for (int i = recentStrings.getSize() - 1; i >= 0; i--)
			{
				textToShow = textToShow + recentStrings.getStringAt(i);
			}
		}
		logText.setText(textToShow);
	}

	@Override
	public void onDestroy() {
		AdView adView = (AdView) this.findViewById(R.id.adView);
		adView.destroy();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// dialog stays null until the confirm dialog has been shown once; the catch absorbs that
		// case and any failure from cancel.
		try {
			dialog.cancel();
		}
		catch (Exception ignore) {
		}

		AdView adView = (AdView) this.findViewById(R.id.adView);
		adView.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		AdView adView = (AdView) this.findViewById(R.id.adView);
		adView.resume();
	}


}

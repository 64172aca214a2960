/*
 * Binds to CellSpyCatcherService in onCreate and, once the binder arrives, reads its running, self
 * learning and pending warning state into the status text and button labels. Clicks change the
 * enabled flag in Prefs and then either start the service with a mode or call the bound service
 * directly, and each click redraws the status. onResume restarts detection when enabled and tries
 * the pending warning. onServiceConnected tries it again, because the service may still be unbound
 * at onResume. The shown dialog is kept so onPause can cancel it, and onDestroy drops the binding.
 */
package com.braroto.cellspycatcher;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

/**
 * The start screen: shows the detection and self learning state, switches detection and self
 * learning, opens the other screens, and asks about a network that raised a warning.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Indexed directly by getWarningLevel, so the service's levels must stay within 0 to 4; level
	 * 0 reads "N.A.".
	 */
	private static final String[] WARNING_LEVELS = {"N.A.", "LOW", "MEDIUM", "HIGH", "VERY HIGH"};

	/**
	 * Null until the binding connects and again after a disconnect; showStatus, showPendingWarning
	 * and the learning button check it before use.
	 */
	private CellSpyCatcherService service;
	private TextView statusText;
	private Button enableButton;
	private Button learningButton;
	private AlertDialog dialog;

	/**
	 * One shared instance, posted again by each startDetection call.
	 */
	private Runnable statusRunnable = new Runnable() {
		public void run() {
			showStatus();
		}
	};

	private ServiceConnection connection = new ServiceConnection() {
		// The first full status can only be drawn here, since onCreate's showStatus runs before
		// the binding completes.
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((CellSpyCatcherService.LocalBinder) binder).getService();
			showStatus();
			showPendingWarning();
		}

		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	/**
	 * With no bound service, only the enabled line is drawn and the learning button keeps its old
	 * label. Example: enabled, running, state 1, remaining "2 hours" gives "Detection: Enabled
	 * (Running)\nSelf Learning: Running, 2 hours left".
	 */
	private void showStatus() {
		boolean enabled = Prefs.isEnabled(this);
		String text = "Detection: " + (enabled ? "Enabled" : "Disabled");
		enableButton.setText(enabled ? "Disable" : "Enable");
		if (service == null) {
			statusText.setText(text);
			return;
		}
		text += service.isRunning() ? " (Running)" : " (Not Running)";
		int state = service.getLearningState();
		text += "\nSelf Learning: ";
		if (state == 1) {
			String remaining = service.getLearningStatus();
			// A null or empty remaining time leaves out the ", ... left" part.
			text += "Running" + (remaining == null || remaining.equals("") ? "" : ", " + remaining + " left");
		} else if (state == 2 || state == 3) {
			text += "Completed";
		} else if (state == 4) {
			text += "Stopped";
		} else {
			text += "Not Started";
		}
		statusText.setText(text);
		learningButton.setText(state == 1 ? "Stop Self Learning" : "Start Self Learning");
	}

	/**
	 * Asks about the network that opened the app with a warning: accepting stores it among the
	 * known networks, rejecting puts its report on the blacklist and forgets it.
	 */
	private void showPendingWarning() {
		// All three conditions must hold: a bound service, the warning screen setting and a
		// pending entry.
		if (service == null || !Prefs.isWarningScreenShown(this) || service.getPendingInfo() == null) {
			return;
		}
		// The pending flag is cleared before the dialog appears, so pressing a button or
		// cancelling leaves it the same.
		Prefs.setWarningPending(this, false);
		AlertDialog.Builder warningDialog = new AlertDialog.Builder(this);
		warningDialog.setTitle("Warning Level: " + WARNING_LEVELS[service.getWarningLevel()]);
		warningDialog.setMessage(service.getPendingInfo());
		warningDialog.setCancelable(true);
		warningDialog.setPositiveButton("Accept", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				service.commitPendingEntry();
			}
		});
		warningDialog.setNegativeButton("Reject", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				service.savePendingInfo();
				service.removePendingEntry();
			}
		});
		// Kept so onPause can cancel it; a later warning replaces the reference.
		dialog = warningDialog.show();
	}

	/**
	 * Sends only the mode, with no "CallNumber" extra, and works whether or not the service is
	 * bound.
	 */
	private void startDetection(int mode) {
		Intent intent = new Intent(this, CellSpyCatcherService.class);
		intent.putExtra("StartedByActivity", mode);
		startService(intent);
		// The status again once the service has acted on the request.
		statusText.postDelayed(statusRunnable, 1000);
	}

	/**
	 * Every branch falls through to showStatus, even those that only open another screen.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.enable_button:
			// Disabling stores the flag first and stops detection only when bound; enabling stores
			// it and starts the service in mode 1.
			if (Prefs.isEnabled(this)) {
				Prefs.setCheckEnabled(this, false);
				if (service != null) {
					service.stopDetection();
				}
			} else {
				Prefs.setCheckEnabled(this, true);
				startDetection(1);
			}
			break;
		case R.id.learning_button:
			// Unbound, the learning button does nothing; state 1 stops learning and any other
			// state starts it again.
			if (service != null) {
				if (service.getLearningState() == 1) {
					service.stopLearning();
				} else {
					service.startLearning();
				}
			}
			break;
		case R.id.settings_button:
			startActivity(new Intent(this, Prefs.class));
			break;
		case R.id.log_button:
			startActivity(new Intent(this, ShowLog.class));
			break;
		case R.id.map_button:
			startActivity(new Intent(this, Webpage.class));
			break;
		case R.id.help_button:
			startActivity(new Intent(this, HelpHtml.class));
			break;
		}
		showStatus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		statusText = (TextView) findViewById(R.id.status_text);
		enableButton = (Button) findViewById(R.id.enable_button);
		learningButton = (Button) findViewById(R.id.learning_button);
		enableButton.setOnClickListener(this);
		learningButton.setOnClickListener(this);
		findViewById(R.id.settings_button).setOnClickListener(this);
		findViewById(R.id.log_button).setOnClickListener(this);
		findViewById(R.id.map_button).setOnClickListener(this);
		findViewById(R.id.help_button).setOnClickListener(this);

		// The service stops itself without fine location; the others serve the call and SMS checks.
		ActivityCompat.requestPermissions(this, new String[]{
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.READ_CALL_LOG,
				Manifest.permission.PROCESS_OUTGOING_CALLS,
				Manifest.permission.RECEIVE_SMS}, 1);

		// BIND_AUTO_CREATE creates the service if needed, so its state can be read even before
		// detection is started.
		bindService(new Intent(this, CellSpyCatcherService.class), connection, Context.BIND_AUTO_CREATE);
		showStatus();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts detection if it was lost, with the screen marked on.
		if (Prefs.isEnabled(this)) {
			// Runs on every resume while enabled, including the first one after onCreate.
			startDetection(4);
		}
		showStatus();
		showPendingWarning();
	}

	@Override
	public void onPause() {
		try {
			// dialog is null until a warning was shown, and the catch absorbs that case.
			dialog.cancel();
		}
		catch (Exception ignore) {
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Pairs with the bindService call in onCreate.
		unbindService(connection);
		super.onDestroy();
	}
}

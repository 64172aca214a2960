/*
 * Turns each broadcast it receives into one start of CellSpyCatcherService, carrying a numbered
 * mode and an optional phone number. Boot gives mode 3, but only when Prefs says detection is
 * enabled. An outgoing call gives 6 with the dialled number, and the ringing, offhook and idle
 * phone states give 7, 8 and 9. Each message part with TP-PID 0x40 gives 10 with its sender.
 * Nothing is kept between broadcasts.
 */
package com.braroto.cellspycatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

/**
 * Hands boot, call and stealth SMS events to CellSpyCatcherService as "StartedByActivity" modes,
 * with the number in "CallNumber"; the service does the rest.
 */
public class EventReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// With detection disabled a boot broadcast starts nothing, so the service is not created
		// at boot.
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			if (Prefs.isEnabled(context)) {
				startService(context, 3, null);
			}
		} else if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
			startService(context, 6, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			// Any other phone state, or a missing one, is ignored.
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
				startService(context, 7, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
			} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
				startService(context, 8, null);
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				startService(context, 9, null);
			}
		} else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
			// TP-PID 0x40 is "Short Message Type 0", which the phone acknowledges without showing.
			for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
				// A broadcast can hold several parts, and each matching part starts the service
				// again with the same sender.
				if (message.getProtocolIdentifier() == 0x40) {
					startService(context, 10, message.getOriginatingAddress());
				}
			}
		}
	}

	/**
	 * The number is null for boot, offhook and idle, and the service gets it as a null
	 * "CallNumber" extra.
	 */
	private void startService(Context context, int mode, String number) {
		Intent service = new Intent(context, CellSpyCatcherService.class);
		service.putExtra("StartedByActivity", mode);
		service.putExtra("CallNumber", number);
		context.startService(service);
	}
}

/*
 * Keeps a countdown whose expiry moment and state number are both saved in Prefs, so a new
 * instance resumes where the last one left off. startTimer stores now plus a number of hours and
 * sets state 1. checkExpiry, which isExpired also runs, moves a running timer to state 2 once that
 * moment has passed, and cancelTimer moves a running timer to 4. A stored expiry of 0 means no
 * countdown is pending, and getRemainingText turns the time left into words.
 */
package com.braroto.cellspycatcher;

import android.content.Context;

import java.util.Calendar;

/**
 * States:
 * 0 - Timer not started
 * 1 - Timer Running
 * 2 - Timer Expired
 * 4 - Timer cancelled
 */
public class ExpiryTimer {

	/**
	 * Holds -1 only until the constructor picks a real state.
	 */
	private int state = -1;
	private Context context;

	public ExpiryTimer(Context contextFromService) {
		context = contextFromService;
		// With no pending expiry the saved state is restored, and -1 becomes 0. Any nonzero stored
		// time means running, even if it has already passed; the next checkExpiry then marks it
		// expired.
		if (Prefs.getCurrentTimeInMs(context) == 0)
		{
			state = Prefs.getSelfLearningState(context);
			if (state == -1) {
				state = 0;
			}
		}
		else
		{
			state = 1;
		}
		Prefs.setSelfLearningState(context, state);
	}

	public String getRemainingText() {
		String promptText = null;
		// Returns null unless the timer is running with time left; with under a minute left it
		// returns an empty string.
		if (state == 1) {
			Calendar calendar = Calendar.getInstance();
			long currentTime = calendar.getTimeInMillis();
			long remainingMs = (Prefs.getCurrentTimeInMs(context) - currentTime);

			if (remainingMs > 0) {
				promptText = "";
				// Example: 90,060,000 ms is 90,060 s, giving 1 day, (90,060 - 86,400) / 3,600 = 1
				// hour and (90,060 % 3,600) / 60 = 1 minute.
				int seconds = (int) (remainingMs / 1000);
				int remainingMin = (seconds % 3600) / 60;
				int remainingDay = seconds / (24 * 60 * 60);
				int remainingHrs = (seconds - remainingDay * 24 * 60 * 60) / (60 * 60);

				if (remainingDay > 0)
				{
					promptText += String.valueOf(remainingDay);
					if (remainingDay == 1)
					{
						promptText += " day";
					}
					else
					{
						promptText += " days";
					}
					if (remainingMin > 0)
					{
						promptText += ", ";
					}
					else
					{
						promptText += " and ";
					}
				}

				if (remainingHrs > 0)
				{
					promptText += String.valueOf(remainingHrs);
					if (remainingHrs == 1)
					{
						promptText += " hour ";
					}
					else
					{
						promptText += " hours ";
					}
					if (remainingMin > 0)
					{
						promptText += " and ";
					}
				}

				if (remainingMin > 0)
				{
					promptText += String.valueOf(remainingMin);
					if (remainingMin == 1)
					{
						promptText += " minute";
					}
					else
					{
						promptText += " minutes";
					}
				}
			}
		}

		return promptText;

	}

	public void setState(int newState) {
		state = newState;
		Prefs.setSelfLearningState(context, state);
	}

	public int getState() {
		return state;
	}


	public void startTimer(int hours) {
		//Set current time to NOW plus the specified number of hours.
		Calendar calendar = Calendar.getInstance();
		// The 1000L operand makes the millisecond product a long.
		long expiryTimeInMs = calendar.getTimeInMillis() + hours * 60 * 60 * 1000L;
		//Now set expiry time as tick time into preferences
		Prefs.setCurrentTimeInMs(context, expiryTimeInMs);
		//Set state to 1
		state = 1;
		Prefs.setSelfLearningState(context, state);
	}

	public boolean isExpired() {
		checkExpiry();
		boolean result = false;
		if (state == 2) {
			result = true;
		}
		return result;
	}

	public void cancelTimer() {
		// Cancelling acts only on a running timer; other states are left as they are.
		if (state == 1) {
			Prefs.setCurrentTimeInMs(context, 0);
			state = 4;
			Prefs.setSelfLearningState(context, state);
		}
	}


	public void checkExpiry() {
		if (state == 1) {
			Calendar calendar = Calendar.getInstance();
			long currentTime = calendar.getTimeInMillis();
			if (currentTime >= Prefs.getCurrentTimeInMs(context)) {
				//Timer is expired. So, set the ticktime value to 0.
				Prefs.setCurrentTimeInMs(context, 0);
				state = 2;
				Prefs.setSelfLearningState(context, state);
			}
		}
	}



}

/*
 * Keeps up to ten recent strings in the app's default SharedPreferences, using slot keys 0 to 9
 * plus a stored count and a next-slot index. addString writes into the next free slot. Once all
 * ten slots are used it shifts slots 1 to 9 down by one and writes the newest string into slot 9.
 * The oldest string therefore sits at slot 0 and the newest at count minus one. Every public
 * method is synchronized on the instance, and all writes go through one shared editor.
 */
package com.braroto.cellspycatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class RecentStrings {
	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	
	public RecentStrings(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		editor = prefs.edit();
	}
	
	/**
	 * Returns false for a position outside 0 to 9 or when the commit fails.
	 */
	private synchronized boolean storeAt(String stringToStore, int position) {
		//Store string at specific position
		boolean success = true;
		switch (position) {
		case 0: editor.putString("string_in_index_0" , stringToStore); break;
		case 1: editor.putString("string_in_index_1" , stringToStore); break;
		case 2: editor.putString("string_in_index_2" , stringToStore); break;
		case 3: editor.putString("string_in_index_3" , stringToStore); break;
		case 4: editor.putString("string_in_index_4" , stringToStore); break;
		case 5: editor.putString("string_in_index_5" , stringToStore); break;
		case 6: editor.putString("string_in_index_6" , stringToStore); break;
		case 7: editor.putString("string_in_index_7" , stringToStore); break;
		case 8: editor.putString("string_in_index_8" , stringToStore); break;
		case 9: editor.putString("string_in_index_9" , stringToStore); break;
		default:
			success = false;
			break;
		}
		if (success) {
			if (!editor.commit()) {
				Log.e("SharedListOfTenStrings -->", "Internal error 5");
				success = false;
			}
		}
		
		return success;
	}
	
	private synchronized String readStringAt(int position) {
		// "unknown" is returned for a slot never written and for a position outside 0 to 9.
		String result = "unknown";
		switch (position) {
		case 0: result = prefs.getString("string_in_index_0" , "unknown"); break;
		case 1: result = prefs.getString("string_in_index_1" , "unknown"); break;
		case 2: result = prefs.getString("string_in_index_2" , "unknown"); break;
		case 3: result = prefs.getString("string_in_index_3" , "unknown"); break;
		case 4: result = prefs.getString("string_in_index_4" , "unknown"); break;
		case 5: result = prefs.getString("string_in_index_5" , "unknown"); break;
		case 6: result = prefs.getString("string_in_index_6" , "unknown"); break;
		case 7: result = prefs.getString("string_in_index_7" , "unknown"); break;
		case 8: result = prefs.getString("string_in_index_8" , "unknown"); break;
		case 9: result = prefs.getString("string_in_index_9" , "unknown"); break;
		}
		return result;
	}

	/**
	 * Returns null for a position outside 0 to 9 or when the count is 0. A position inside that
	 * range but past the count still reads its stored slot.
	 */
	public synchronized String getStringAt(int position) {
		String result = null;

		if ((position <= 9) && (position >= 0)) {
			int count = getCount();
			if (count == 0) {
				result = null;
			}
			else {
				result = readStringAt(position);
			}
		}

		return result;
	}
	
	/**
	 * Only the count and the next index are reset; slot strings stay stored until later adds
	 * overwrite them.
	 */
	public synchronized void clear() {
		editor.putInt("no_of_stored_strings" , 0);
		editor.commit();
		editor.putInt("next_string_index_key" , 0);
		editor.commit();
	}
	
	public synchronized void addString(String stringToStore) {
		//Store the string at the defined location in the string SharedPreferencesMap
		
		int currentCount = prefs.getInt("no_of_stored_strings" , 0);
		int nextStringIndex = prefs.getInt("next_string_index_key" , 0);
		
		// An index of 10 means the list is full. With A to J stored, adding K copies B to J into
		// slots 0 to 8 and puts K in slot 9; the index is then written back as 10.
		if (nextStringIndex > 9) {
			//Array is full; so remove first element and shift others one position down.
			if (currentCount != 10) {
				Log.e("SharedListOfTenStrings -->", "Internal error 1");
				// Forcing the count to 10 stops it from being incremented past ten below.
				currentCount = 10;
			}
			String strRead;
			for (int index = 0; index <= 8; index++) {
				strRead = readStringAt(index + 1);
				if (!storeAt(strRead, index)) {
					Log.e("SharedListOfTenStrings -->", "Internal error 2");
					// A failed shift ends the add before the new string or the counters are
					// written.
					return;
				}
			}
			nextStringIndex = 9;
		}
		
		if (storeAt(stringToStore, nextStringIndex)) {
			if (currentCount < 10) {
				editor.putInt("no_of_stored_strings" , (currentCount + 1));
				editor.commit();
			}
			
			// The index here is at most 9, so after slot 9 is written the stored index becomes 10.
			if (nextStringIndex <= 9) {
				editor.putInt("next_string_index_key" , (nextStringIndex + 1));
				editor.commit();
			}
			
		}
	}

	public synchronized int getCount() {
		//returns the number of stored strings
		
		return prefs.getInt("no_of_stored_strings", 0);
	}
	
	public synchronized int getSize() {
		return getCount();
	}
	
}

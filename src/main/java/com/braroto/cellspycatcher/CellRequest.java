/*
 * Builds a request URL of one of two kinds from fields filled by setters, downloads the reply over
 * HTTP as text and marks it valid or not. Type 2 asks the server about one cell using its
 * identifiers and radio; type 1 sends a measurement with position, rating and action. Callers fill
 * the fields, call fetch and then read isValid. fetch builds the URL itself, so every setter has
 * to run before it.
 */
package com.braroto.cellspycatcher;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CellRequest {

	/**
	 * Reply text from the last fetch, or null before any fetch; valid is recomputed from it after
	 * each completed fetch.
	 */
	String response;
	String url;
	Boolean valid = false;

	/**
	 * Chooses the URL form in buildUrl: 2 for a cell lookup, 1 for a measurement; any other value
	 * leaves url unset.
	 */
	private int requestType = 0;
	private String apiKey;

	String mcc;
	String mnc;
	String cellId;
	String lac;

	private String latitude = null;
	private String longitude = null;
	private String rating = null;
	private String action = null;
	private String radio = null;


	public CellRequest(String key, int type) {
		response = null;
		apiKey = key;
		requestType = type;
	}

	/**
	 * A reply counts only if it exists and has no "Err" in it; a type 2 reply must also contain
	 * both "lat=" and "lon=", so "lat=1.5,lon=2.5" passes while "Err: no cell" fails.
	 */
	private void evaluateResponse()  {
		valid = false;
		if (response != null) {
			if (!response.contains("Err")) {
				valid = true;
				if (requestType == 2) {
					if (response.contains("lat=") && response.contains("lon=")) {
						valid = true;
					}
					else {
						valid = false;
					}
				}
			}
		}
	}


	public void fetch() throws IOException {
		//Gets the response as a String from the calling URL.
		HttpURLConnection connection = null;
		buildUrl();
		URL callingUrl;
		StringBuilder stringBuilder = new StringBuilder(2000);

		callingUrl = new URL(url);

		connection = (HttpURLConnection) callingUrl.openConnection();
		// Read char by char
		try {
			// No charset is given, so the bytes are decoded with the platform default charset.
			InputStreamReader reader = new InputStreamReader(connection.getInputStream());
			int ch = reader.read();

			// Reading goes on to the end of the stream, but only the first 1998 characters are
			// kept; the rest are read and dropped.
			while (ch != -1) {
				char chToAppend = (char) ch;
				ch = reader.read();
				if (stringBuilder.length() < 1998) {
					stringBuilder.append(chToAppend);
				}
			}
			response = stringBuilder.toString();

		}
		finally {
			// The connection is closed even when reading throws; the exception then skips
			// evaluateResponse, so valid keeps its earlier value.
			if (connection != null) {
				connection.disconnect();
			}
		}
		evaluateResponse();
	}



	public void setRating(double newRating) {
		// The cast truncates toward zero, so 3.7 is sent as "3".
		this.rating = String.valueOf((int) newRating);
	}

	public void setCellId(int cellid) {
		this.cellId = String.valueOf(cellid);
	}

	public void setRadio(String newRadio) {
		this.radio = newRadio;
	}

	public String getUrl() {
		return this.url;
	}

	public void setLatitude(double newLatitude) {
		this.latitude = String.valueOf(newLatitude);
	}

	public void setLac(int lacValue) {
		this.lac = String.valueOf(lacValue);
	}

	public void setMcc(String mccValue) {
		this.mcc = mccValue;
	}

	/**
	 * The server address is the system property opencellid.url, by default OpenCellID's own.
	 * fetch calls this itself, so all setters must run before fetch; unset fields are concatenated
	 * as they stand.
	 */
	public void buildUrl() {
		if (requestType == 2) {
			this.url = System.getProperty("opencellid.url", "https://www.opencellid.org") + "/cell/get?key=" + this.apiKey
					+ "&mcc=" + this.mcc
					+ "&mnc=" + this.mnc
					+ "&cellid=" + this.cellId
					+ "&lac=" + this.lac
					+ "&radio=" + this.radio
					+ "&fmt=txt";
		}
		else if (requestType == 1) {
			this.url = System.getProperty("opencellid.url", "https://www.opencellid.org") + "/measure/add?key="  + this. apiKey
					+ "&lat=" + this.latitude
					+ "&lon=" + this.longitude
					+ "&mcc=" + this.mcc
					+ "&mnc=" + this.mnc
					+ "&lac=" + this.lac
					+ "&cellid=" + this.cellId
					+ "&rating=" + this.rating
					+ "&act=" + this.action;
		}
	}

	public void setLongitude(double newLongitude) {
		this.longitude = String.valueOf(newLongitude);
	}

	public void setMnc(String mncValue) {
		this.mnc = mncValue;
	}


	public Boolean isValid() {
		return this.valid;
	}




	public void setAction(String newAction) {
		this.action = newAction;
	}






}

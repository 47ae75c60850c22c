/*
 * Sends an XML body by HTTP POST and returns the whole reply body as one string, or null for an
 * HTML page. As a network call, it must run off the main thread, as AcknowledgeRoActivity does
 * with a worker thread.
 */
package com.vallanor.pos.fertilizersale;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class CallWebServices {
	String TAG = "WebServices";

	public static String hitHttpUrlConnection(String url, String dataXML) throws Exception {
		URL urlToRequest = null;
		HttpURLConnection urlConnection = null;
		int status = 0;
		String response = "";
		try {

			Log.e("CallWebService", "url....." + url);
			urlToRequest = new URL(url);

			urlConnection = (HttpURLConnection) urlToRequest.openConnection();
			urlConnection.setRequestMethod("POST");
			// Connecting and reading can each wait up to 120000 ms, two minutes.
			urlConnection.setConnectTimeout(120000);
			urlConnection.setReadTimeout(120000);
			urlConnection.setRequestProperty("Connection", "close");
			urlConnection.setDoOutput(true);
			urlConnection.addRequestProperty("Content-Type", "application/xml");
			Log.d("URL", urlToRequest.toString());

			urlConnection.connect();
			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
			// The body is encoded with the platform default charset.
			out.write(dataXML.getBytes());
			out.flush();

			status = urlConnection.getResponseCode();
			Log.e("status.......", "" + status);
			InputStream in = null;
			// Non-200 replies are read from the error stream, so an error body comes back like a
			// normal reply, and the caller never sees the status code.
			if (status != HttpURLConnection.HTTP_OK)
				in = new BufferedInputStream(urlConnection.getErrorStream());
			else
				in = new BufferedInputStream(urlConnection.getInputStream());

			if (in != null) {
				BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String strline = null;
				// Lines are joined with no separator, so newlines in the reply are dropped.
				while ((strline = rd.readLine()) != null) {
					response += strline;
				}
				in.close();
			} else {
				response = null;
			}
			// A reply containing "<!DOCTYPE " is treated as an HTML page and turned into null,
			// which callers handle like no reply.
			if (response.contains("<!DOCTYPE ")) {
				response = null;
			}
			Log.e("CallWebService", "response.....received");

		} catch (Exception e) {
			Log.e("CallWebService", "exc.. response....." + e.toString());
			// Stores the exception text as the shared fail message before rethrowing.
			GlobalVariables.setFailMsg(e.toString());
			throw e;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return response;
	}
}

/*
 * Sends HTTP GET and form-encoded POST requests through one shared Apache client and returns each
 * response body as a string. Both methods read the response entity line by line and rebuild the
 * text with the platform line separator. They store the entity in a shared field and then consume
 * it. Failures are logged or silently caught, and the caller gets an empty string.
 */
package com.obderia.communicator;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Communicator {

	/**
	 * Both request methods use this single client instance for every call.
	 */
	public DefaultHttpClient httpclient;
	/**
	 * Holds the entity of the most recent response and is overwritten by each call.
	 */
	HttpEntity entity;

	public Communicator() {
		httpclient = new DefaultHttpClient();
	}

	public String executeHTTPGet(String url) {
		// Stays empty unless the whole body is read, so a failure or a missing entity yields "".
		String page = "";
		BufferedReader br = null;

		try {
			HttpGet get = new HttpGet(url);
			Log.i("CEL", get.getURI().toString());
			HttpResponse response = httpclient.execute(get);

			entity = response.getEntity();
			// If the response does not enclose an entity, there is no need
			// to worry about connection release
			if (entity != null) {
				br = new BufferedReader(new InputStreamReader(
						entity.getContent()));

				StringBuffer stringBuffer = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				while ((line = br.readLine()) != null) {
					// Each line gets a separator appended, so "a" and "b" become "a" NL "b" NL,
					// ending with a trailing separator.
					stringBuffer.append(line + NL);
				}
				br.close();

				page = stringBuffer.toString();
				// Consuming the entity releases the underlying connection for the shared client.
				entity.consumeContent();

			}

		} catch (Exception ex) {
			Log.e("BCare", "executeHTTPGet Exception: " + ex.getMessage());
		} finally {
			try {
				if (br != null) {
					br.close();
					if (entity != null) {
						entity.consumeContent();
					}
				}
			} catch (Exception e) {
			}
		}
		return page;

	}

	public String executeHTTPPost(String url, List<NameValuePair> nameValuePairs) {

		HttpPost httppost = new HttpPost(url);
		BufferedReader br = null;
		String page = "";

		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Asks the server to answer with 100-continue before the form body is sent.
			httppost.expectContinue();
			HttpResponse response = httpclient.execute(httppost);

			entity = response.getEntity();
			br = new BufferedReader(new InputStreamReader(entity.getContent()));

			StringBuffer stringBuffer = new StringBuffer("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = br.readLine()) != null) {
				stringBuffer.append(line + NL);
			}
			br.close();

			page = stringBuffer.toString();

			entity.consumeContent();
		} catch (ClientProtocolException e) {

		} catch (IOException e) {
			Log.e("CEL", e.getMessage());
		} catch (Exception e) {

		} finally {
			// Closes the reader if an exception interrupted the read before the earlier close.
			if (null != br) {
				try {
					br.close();
				} catch (Exception e) {

				}
			}
		}
		return page;
	}

}

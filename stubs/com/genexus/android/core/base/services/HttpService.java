// Stand-in for the host framework's HTTP service, over java.net.
package com.genexus.android.core.base.services;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpService {
	public static class ServiceResponse {
		public boolean responseOk;
		public JSONObject Data;
	}

	public JSONArray getJSONArrayFromUrl(String url, Map<String, String> headers) {
		try {
			return new JSONArray(getText(url, headers));
		} catch (IOException | JSONException e) {
			Services.Log.error("HttpService", "GET " + url + " failed", e);
			return null;
		}
	}

	public JSONObject getJSONFromUrl(String url) {
		try {
			return new JSONObject(getText(url, null));
		} catch (IOException | JSONException e) {
			Services.Log.error("HttpService", "GET " + url + " failed", e);
			return null;
		}
	}

	/** The "version" the server gives for the metadata, or the current one when it cannot be read. */
	public long getRemoteMetadataVersion(long currentVersion, String url) {
		if (url == null)
			return currentVersion;
		JSONObject data = getJSONFromUrl(url);
		return data != null ? data.optLong("version", currentVersion) : currentVersion;
	}

	public ServiceResponse postJson(String url, JSONObject data, Map<String, String> headers) throws IOException {
		HttpURLConnection connection = open(url, headers);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(data.toString().getBytes(StandardCharsets.UTF_8));
		}
		ServiceResponse response = new ServiceResponse();
		response.responseOk = connection.getResponseCode() / 100 == 2;
		if (response.responseOk) {
			try (InputStream in = connection.getInputStream()) {
				response.Data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		return response;
	}

	/** Saves what the URL answers into file; false on any failure. */
	public boolean download(String url, File file) {
		try {
			HttpURLConnection connection = open(url, null);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			file.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				out.write(readAll(in));
			}
			return true;
		} catch (IOException | IllegalArgumentException e) {
			Services.Log.error("HttpService", "Download of " + url + " failed", e);
			return false;
		}
	}

	private String getText(String url, Map<String, String> headers) throws IOException {
		HttpURLConnection connection = open(url, headers);
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return new String(readAll(in), StandardCharsets.UTF_8);
		}
	}

	private static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		if (headers != null)
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		return connection;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}

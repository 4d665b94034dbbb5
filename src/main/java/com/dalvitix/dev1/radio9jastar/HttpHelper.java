/*
 * Blocking HTTP helpers for a download. openConnection sends the GET and checks the status,
 * hasContentType checks what came back, and download streams the body to a file and disconnects.
 * On Android these must run off the main thread.
 */
package com.dalvitix.dev1.radio9jastar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

public final class HttpHelper {
	private HttpHelper() {
	}

	/**
	 * Opens a GET request with the given Accept header and extra headers (may be null), following
	 * redirects. An answer of 400 or above throws FileNotFoundException.
	 */
	public static HttpURLConnection openConnection(String address, String accept, Map<String, String> headers,
			int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setConnectTimeout(connectTimeoutMillis);
		connection.setReadTimeout(readTimeoutMillis);
		connection.setInstanceFollowRedirects(true);
		if (accept != null)
			connection.setRequestProperty("Accept", accept);
		if (headers != null)
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());
		// getResponseCode sends the request, so timeouts and headers are set before it. An error
		// status disconnects before throwing, e.g. a 404 gives FileNotFoundException "address:
		// HTTP 404".
		int code = connection.getResponseCode();
		if (code >= 400) {
			connection.disconnect();
			throw new FileNotFoundException(address + ": HTTP " + code);
		}
		return connection;
	}

	// True when the answer's content type (without parameters) is one of the given types.
	public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
		String contentType = connection.getContentType();
		if (contentType == null)
			return false;
		// Parameters and case are dropped, so "Audio/MPEG; charset=x" matches audio/mpeg.
		contentType = contentType.split(";")[0].trim().toLowerCase();
		for (String type : types)
			if (contentType.equals(type.toLowerCase()))
				return true;
		return false;
	}

	/**
	 * Writes the answer's body to the file, reporting the bytes so far to the listener. When the
	 * listener's cancelRequested is set, the download stops and the partial file is deleted.
	 */
	public static void download(HttpURLConnection connection, File file, DownloadProgressListener listener) throws IOException {
		// getContentLength is -1 when the length is unknown, and the listener then gets a total of
		// -1.
		long total = connection.getContentLength();
		long done = 0;
		InputStream in = connection.getInputStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[65536];
			for (int count; (count = in.read(buffer)) != -1; ) {
				// The flag is checked after each read, so the chunk just read is not written once
				// a cancel arrives.
				if (listener.cancelRequested)
					break;
				out.write(buffer, 0, count);
				done += count;
				listener.onProgress(done, total);
			}
		} finally {
			out.close();
			in.close();
			connection.disconnect();
		}
		// Only a cancelled download deletes its file. The method still returns normally, so
		// callers tell a cancel from a success by the flag.
		if (listener.cancelRequested)
			file.delete();
	}
}

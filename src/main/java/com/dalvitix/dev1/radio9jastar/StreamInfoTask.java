/*
 * Opens the first uri with the Icy-MetaData header and builds a TrackInfo from the reply headers
 * plus, when the server sends icy-metaint, the first metadata block; the connection is
 * disconnected on every path. The TrackInfo gets title and artist, two nulls, then the station
 * name and description, with blank values turned into null by nonEmpty. Any IOException or runtime
 * error gives null.
 */
package com.dalvitix.dev1.radio9jastar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream for its metadata (Icy-MetaData: 1). The station name (icy-name) and
 * description (icy-description) come from the headers; the first StreamTitle of the metadata
 * gives the artist and title ("Artist - Title"). Null when the stream cannot be reached.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

	public StreamInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		try {
			HttpURLConnection connection = HttpHelper.openConnection(uris[0], null,
					Collections.singletonMap("Icy-MetaData", "1"), 15000, 15000);
			String streamTitle = null;
			try {
				// 0 when the header is absent or not a number, and then no audio is read.
				int metaInterval = connection.getHeaderFieldInt("icy-metaint", 0);
				if (metaInterval > 0)
					streamTitle = readStreamTitle(connection.getInputStream(), metaInterval);
				String title = nonEmpty(streamTitle);
				String artist = null;
				// Splits on the first " - ": "Band - Song - Live" gives artist "Band" and title
				// "Song - Live".
				int dash = title != null ? title.indexOf(" - ") : -1;
				if (dash != -1) {
					artist = nonEmpty(title.substring(0, dash));
					title = nonEmpty(title.substring(dash + 3));
				}
				return new TrackInfo(title, artist, null, null, nonEmpty(connection.getHeaderField("icy-name")),
						nonEmpty(connection.getHeaderField("icy-description")));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static String nonEmpty(String value) {
		return value == null || value.trim().length() == 0 ? null : value.trim();
	}

	// Skips the first block of audio and reads the metadata block after it.
	private static String readStreamTitle(InputStream in, int metaInterval) throws IOException {
		long skipped = 0;
		// skip may stop short or return 0; a 0 falls back to reading one byte, and end of stream
		// gives no title.
		while (skipped < metaInterval) {
			long count = in.skip(metaInterval - skipped);
			if (count <= 0) {
				if (in.read() == -1)
					return null;
				count = 1;
			}
			skipped += count;
		}
		// The length byte counts 16-byte units, so 2 means 32 bytes; at end of stream read gives
		// -1, the length turns negative and nothing is read.
		int length = in.read() * 16;
		ByteArrayOutputStream metadata = new ByteArrayOutputStream();
		// Stops early at end of stream and keeps what was read.
		for (int b; metadata.size() < length && (b = in.read()) != -1; )
			metadata.write(b);
		// The lazy group ends the title at the first "';".
		Matcher matcher = STREAM_TITLE.matcher(metadata.toString("UTF-8"));
		return matcher.find() ? matcher.group(1) : null;
	}
}

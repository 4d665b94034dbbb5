/*
 * Copies one stream into another through a single reused buffer, then closes both streams, whether
 * or not the copy failed.
 */
package com.dalvitix.dev1.radio9jastar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class Streams {
	private Streams() {
	}

	// Copies all of the input to the output, then closes both.
	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// read returns -1 only at the end of input, so every chunk read before that is written
			// in full.
			for (int count; (count = in.read(buffer)) != -1; )
				out.write(buffer, 0, count);
		} finally {
			out.close();
			in.close();
		}
	}
}

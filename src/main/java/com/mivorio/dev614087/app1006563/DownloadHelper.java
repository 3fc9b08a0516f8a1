/*
 * Streams an HTTP response body into a file after rejecting non-2xx codes and listed MIME types,
 * both checked before the file is opened. download() reports the expected length, then fills whole
 * buffers, writes each one and asks the listener after every write whether to stop. The file is
 * deleted unless the whole body arrived and the listener never asked to stop.
 */
package com.mivorio.dev614087.app1006563;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP(S) GET. The body is read in buffers of the listener's
 * size; after each buffer is written the listener hears the bytes so far, and a true answer stops
 * the download. A stopped or failed download leaves no file behind.
 */
public final class DownloadHelper {

	public interface ProgressListener {
		int getBufferSize();

		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}

	private DownloadHelper() {
	}

	static void download(final String fromUri, final File toFile, final String acceptHeader,
						 final Collection<String> unacceptableMimeTypes, final ProgressListener listener) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (null != acceptHeader) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			final int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			final String contentType = connection.getContentType();
			if (null != contentType && null != unacceptableMimeTypes) {
				// Only the media type before any parameters counts, lower-cased: "Audio/MPEG;
				// charset=x" is compared as "audio/mpeg", so the collection must hold lower-case
				// types.
				final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}
			// An unknown length (-1) becomes 0, which both tells the listener there is no total
			// and turns off the short-body check below.
			final long total = Math.max(connection.getContentLength(), 0);
			listener.setTotalBytes(total);
			final byte[] buffer = new byte[listener.getBufferSize()];
			long progress = 0;
			final InputStream in = connection.getInputStream();
			final OutputStream out = new FileOutputStream(toFile);
			boolean complete = false;
			try {
				boolean stopped = false;
				int count = 0;
				while (!stopped && count != -1) {
					int filled = 0;
					// Reads until the buffer is full or the stream ends, so every callback but the
					// last reports a multiple of the buffer size: with a 4096-byte buffer and a
					// 10000-byte body the listener sees 4096, 8192, then 10000.
					while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) != -1) {
						filled += count;
					}
					out.write(buffer, 0, filled);
					progress += filled;
					stopped = listener.onProgress(progress);
				}
				// A body shorter than the announced length counts as a failure, so the finally
				// block deletes the partial file.
				if (!stopped && total > 0 && progress < total) {
					throw new IOException("Connection closed after " + progress + " of " + total + " bytes: " + fromUri);
				}
				complete = !stopped;
			} finally {
				out.close();
				in.close();
				if (!complete) {
					toFile.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}

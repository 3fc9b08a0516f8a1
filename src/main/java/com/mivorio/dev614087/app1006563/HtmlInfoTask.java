/*
 * Fetches /7.html from the stream URL's scheme, host and port on a worker thread, splits its text
 * into seven comma-separated fields and fills a StreamStats from them. A failure records a code in
 * the error field. onPostExecute passes that code to onError before calling onResult, so the
 * callback always receives a StreamStats, which is empty after a failure.
 */
package com.mivorio.dev614087.app1006563;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from the 7.html page of the SHOUTcast server that sends it. The
 * page holds one line: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
 * bitrate,songtitle.
 */
class HtmlInfoTask extends InfoTask<String, StreamStats> {
    private final AudioLookupCallback callback;
    private String url;
    /**
     * 0 on success; -1 for a short or non-numeric page, -2 for an I/O failure, -3 for a non-OK
     * reply.
     */
    private int error;

    HtmlInfoTask(AudioLookupCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamStats doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            // The stream's path and query are dropped. getPort() gives -1 when the URL names no
            // port, and URL then uses the scheme's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // The server sends its HTML pages to browsers only; other clients get the stream
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = -3;
                return StreamStats.empty();
            }
            StringBuilder page = new StringBuilder();
            // ISO-8859-1 maps every byte to a character, so decoding cannot fail on any input.
            Reader reader = new InputStreamReader(connection.getInputStream(), "ISO-8859-1");
            char[] buffer = new char[1024];
            for (int n; (n = reader.read(buffer)) != -1; ) {
                page.append(buffer, 0, n);
            }
            reader.close();
            // fromHtml strips the page's tags. The limit of 7 keeps commas inside the song title,
            // so "5,1,9,100,7,128,A, B" gives the title "A, B".
            String[] fields = Html.fromHtml(page.toString()).toString().trim().split(",", 7);
            if (fields.length < 7) {
                error = -1;
                return StreamStats.empty();
            }
            StreamStats info = new StreamStats();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            error = -1;
        } catch (IOException e) {
            error = -2;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return StreamStats.empty();
    }

    @Override
    protected void onPostExecute(StreamStats info) {
        if (error != 0) {
            callback.onError(url, error);
        }
        callback.onResult(info);
    }
}

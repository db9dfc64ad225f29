/*
 * Makes two requests to the station's host: one whose response headers give the station name, and
 * one for the status page. The status page's first line is stripped of tags and split on commas
 * into the listener counts and the bitrate. Any failure in either step gives
 * StreamMetadata.none(), dropping a name already found.
 */
package com.alromex.songandlrics.wahyudev;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a SHOUTcast station for its name (the stream's icy-name header) and its status page
 * (/7.html: current listeners, status, peak, max, unique listeners, bitrate, song). A station
 * that can't be read gives StreamMetadata.none().
 */
class MetadataFetchTask extends TrackInfoTask<String> {

    MetadataFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            StreamMetadata metadata = new StreamMetadata();
            HttpURLConnection connection = open(stream);
            // The header is set before getHeaderField, which opens the connection; the response
            // body is never read.
            connection.setRequestProperty("Icy-MetaData", "1");
            String name = connection.getHeaderField("icy-name");
            connection.disconnect();
            if (name != null)
                metadata.stationName = name;

            connection = open(new URL(stream, "/7.html"));
            String page;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                page = reader.readLine();
            } finally {
                connection.disconnect();
            }
            // "<body>12,1,40,100,9,128,Song</body>" becomes the fields 12, 1, 40, 100, 9, 128 and
            // the song, which is not read. A missing line, a missing field or a non-number throws
            // a RuntimeException, which is caught below.
            String[] fields = page.replaceAll("<[^>]*>", "").split(",");
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.totalListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (IOException | RuntimeException e) {
            return StreamMetadata.none();
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // SHOUTcast servers answer their status page only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }
}

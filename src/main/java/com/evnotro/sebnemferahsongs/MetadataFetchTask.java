/*
 * doInBackground derives the status page from the stream URL and fetches it with short timeouts
 * and a browser User-Agent. parse then pulls the seven comma-separated fields out of the HTML body
 * into a TrackInfo. Any failure along the way, from the connection to a non-numeric field, gives
 * TrackInfo.empty().
 */
package com.evnotro.sebnemferahsongs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a SHOUTcast v1 style status page, scheme://host:port/7.html, whose body is
 * "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE".
 * No answer or an unparsable answer gives TrackInfo.empty().
 */
public class MetadataFetchTask extends TrackInfoTask<String> {
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public MetadataFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(urls[0]);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Servers of this kind answer 7.html only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Mobile");
            // Any final status other than 200 is treated as no answer.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackInfo.empty();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return parse(out.toString("UTF-8"));
        } catch (Exception e) {
            return TrackInfo.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static TrackInfo parse(String html) {
        // DOTALL lets the body span lines, and the greedy group takes everything from the first
        // <body> to the last </body>.
        Matcher matcher = BODY.matcher(html);
        if (!matcher.find()) {
            return TrackInfo.empty();
        }
        // The song title is the last field and may itself hold commas.
        String[] fields = matcher.group(1).split(",", 7);
        if (fields.length < 7) {
            return TrackInfo.empty();
        }
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            // online is true only for a status value of 1.
            info.online = Integer.parseInt(fields[1].trim()) == 1;
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            // Taken as sent, with no scaling, unlike fromTags, which divides by 1000.
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.description = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return TrackInfo.empty();
        }
    }
}

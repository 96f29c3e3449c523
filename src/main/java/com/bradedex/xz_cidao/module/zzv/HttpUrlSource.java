/*
 * Reads a remote file for the proxy cache over HttpURLConnection. open connects at a byte offset,
 * read pulls from the response stream, available reports the length of the whole source and close
 * drops the connection. open records the length, and available makes a HEAD request only while no
 * connection is open. Calling open first therefore saves that request.
 */
package com.bradedex.xz_cidao.module.zzv;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * {@link Source} that reads an http(s) url, asking for the range from the opened offset on.
 */
public class HttpUrlSource implements Source {

    private final String url;
    private HttpURLConnection connection;
    private InputStream inputStream;
    /**
     * Total length of the source in bytes, or -1 while unknown. It is set by open or by the HEAD
     * request in available.
     */
    private int length = -1;

    public HttpUrlSource(String url) {
        this.url = Preconditions.checkNotNull(url);
    }

    @Override
    public void open(int offset) throws ProxyCacheException {
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // With offset 0 no Range header is sent, so the server answers with the whole file and
            // a 200.
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new ProxyCacheException("Error opening " + url + ": HTTP " + code);
            }
            int contentLength = connection.getContentLength();
            // A 200 reply to a ranged request means the body starts at byte 0, so the first offset
            // bytes are skipped. The loop stops early if skip makes no progress, for example at
            // the end of the stream.
            if (code == HttpURLConnection.HTTP_OK && offset > 0) {
                // The server ignored the range: skip to the offset.
                inputStream = connection.getInputStream();
                long skipped = 0;
                while (skipped < offset) {
                    long n = inputStream.skip(offset - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
                // With a 200, Content-Length already covers the whole file, so it is the total
                // length.
                length = contentLength;
            } else {
                inputStream = connection.getInputStream();
                // A 206 body holds only the rest of the file, so the total is offset plus the body
                // length: offset 1000 with Content-Length 4000 gives 5000. An unknown length stays
                // -1.
                length = contentLength < 0 ? -1 : (code == HttpURLConnection.HTTP_PARTIAL ? offset + contentLength : contentLength);
            }
        } catch (IOException e) {
            throw new ProxyCacheException("Error opening connection for " + url + " with offset " + offset, e);
        }
    }

    @Override
    public int read(byte[] buffer) throws ProxyCacheException {
        if (inputStream == null) {
            throw new ProxyCacheException("Error reading data from " + url + ": connection is absent!");
        }
        try {
            return inputStream.read(buffer, 0, buffer.length);
        } catch (IOException e) {
            throw new ProxyCacheException("Error reading data from " + url, e);
        }
    }

    /**
     * The length is known once the source was opened; before that the url is asked with HEAD.
     */
    @Override
    public int available() throws ProxyCacheException {
        if (length < 0 && connection == null) {
            try {
                HttpURLConnection head = (HttpURLConnection) new URL(url).openConnection();
                head.setRequestMethod("HEAD");
                head.setConnectTimeout(15000);
                length = head.getContentLength();
                head.disconnect();
            } catch (IOException e) {
                throw new ProxyCacheException("Error fetching length of " + url, e);
            }
        }
        return length;
    }

    @Override
    public void close() throws ProxyCacheException {
        if (connection != null) {
            connection.disconnect();
            connection = null;
            inputStream = null;
        }
    }
}

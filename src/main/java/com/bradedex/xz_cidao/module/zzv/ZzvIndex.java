/*
 * Runs a loopback HTTP server on a free port, and its accept thread starts one thread per client.
 * Each request names a source by its decoded path and gets the shared CacheEntry for that key. The
 * request also starts one background download for the key if none is running, then streams the
 * cached bytes. Download and client threads coordinate through each entry's monitor: the download
 * sets cache and sourceLength, notifies after every appended block and clears downloading when it
 * ends, while respond waits with a one-second timeout. Listeners sit in a copy-on-write list, so
 * they can be added or removed while a notification loops over them.
 */
package com.bradedex.xz_cidao.module.zzv;

import android.os.Handler;
import android.os.Looper;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.tool.ServerApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local caching proxy for videos and images. A player or image loader asks the url that
 * getPlayablePath gives (http://127.0.0.1:port/...); the index downloads the source once into the
 * vcache folder (name.download, then name.zz when complete, see FileProxyCache) and serves the
 * payload from there, decrypting the first chunk of a ZZV file. Cache listeners hear the share of
 * the source that is cached, on the main thread.
 */
public class ZzvIndex {

    /**
     * Size of each network read and of each block sent to a client. For an encrypted payload,
     * respond also waits for this many cached bytes before sending the first chunk.
     */
    private static final int BUFFER_SIZE = 8192;
    /**
     * Payload positions below this are sent from one whole-buffer read at offset 0 rather than
     * from their own offset.
     */
    private static final int ZZV_CHUNK_SIZE = 1024;

    private final ZzvMapper mapper;
    private final List<CacheListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * One entry per source key, shared by every client and by the download of that key. It is
     * guarded by synchronizing on the map itself.
     */
    private final Map<String, CacheEntry> entries = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ServerSocket serverSocket;

    public ZzvIndex(ZzvMapper mapper) {
        this.mapper = mapper;
        try {
            // Port 0 lets the system pick a free port. The socket has a backlog of 8 and is bound
            // to the loopback address.
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            Thread acceptThread = new Thread(this::acceptConnections, "zzv-proxy");
            acceptThread.setDaemon(true);
            acceptThread.start();
        } catch (IOException e) {
            e.printStackTrace();
            // A null socket makes getPlayablePath hand out the source url instead of a proxy url.
            serverSocket = null;
        }
    }

    /**
     * Registers the listener; with a url, caching of that source also starts at once.
     */
    public void prepareCache(CacheListener listener, String url) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (url != null && url.length() > 0) {
            startDownload(getEntry(url));
        }
    }

    public void unregisterListener(CacheListener listener) {
        listeners.remove(listener);
    }

    /**
     * The url to load for a source url or resource name: the local proxy's url, or the source
     * itself when the proxy could not start.
     */
    public String getPlayablePath(String url) {
        if (serverSocket == null) {
            return sourceUrl(url);
        }
        try {
            // The whole key is URL-encoded into one path segment, and serve decodes it after
            // dropping the leading slash: the key a b.mp4 becomes /a+b.mp4.
            return String.format(Locale.US, "http://127.0.0.1:%d/%s", serverSocket.getLocalPort(),
                    URLEncoder.encode(url, "UTF-8"));
        } catch (IOException e) {
            return sourceUrl(url);
        }
    }

    /**
     * A full http(s) url is the source itself; a bare resource name lies under the download root.
     */
    static String sourceUrl(String key) {
        String url = key.matches("(?i)https?://.*") ? key : ServerApi.DOWNLOAD_ROOT_URL + key;
        return AppConfig.url(url);
    }

    private static class CacheEntry {
        final String key;
        FileProxyCache cache;
        int sourceLength = -1;
        /**
         * Set and checked under the entry's lock in startDownload, so only one thread downloads a
         * given key at a time.
         */
        boolean downloading;
        boolean failed;

        CacheEntry(String key) {
            this.key = key;
        }
    }

    private CacheEntry getEntry(String key) {
        synchronized (entries) {
            CacheEntry entry = entries.get(key);
            if (entry == null) {
                entry = new CacheEntry(key);
                // The plain mapped file is tried before the one with ZZ_SUFFIX. If neither exists,
                // or opening fails, cache stays null until a download creates it.
                File base = mapper.getFile(key);
                File zzFile = new File(base.getParentFile(), base.getName() + FileProxyCache.ZZ_SUFFIX);
                try {
                    if (base.exists()) {
                        entry.cache = new FileProxyCache(base);
                    } else if (zzFile.exists()) {
                        entry.cache = new FileProxyCache(zzFile);
                    }
                } catch (ProxyCacheException e) {
                    e.printStackTrace();
                }
                entries.put(key, entry);
            }
            return entry;
        }
    }

    /**
     * Downloads the rest of the source in the background, from what the .download file holds.
     */
    private void startDownload(final CacheEntry entry) {
        synchronized (entry) {
            if (entry.downloading || (entry.cache != null && entry.cache.isCompleted())) {
                return;
            }
            entry.downloading = true;
            entry.failed = false;
        }
        Thread thread = new Thread(() -> download(entry), "zzv-download");
        thread.setDaemon(true);
        thread.start();
    }

    private void download(CacheEntry entry) {
        HttpUrlSource source = new HttpUrlSource(sourceUrl(entry.key));
        try {
            File base = mapper.getFile(entry.key);
            File tempFile = new File(base.getParentFile(), base.getName() + FileProxyCache.DOWNLOAD_SUFFIX);
            // The length of the partial DOWNLOAD_SUFFIX file is the offset asked of the server, so
            // an interrupted download resumes where it stopped.
            int offset = tempFile.exists() ? (int) tempFile.length() : 0;
            source.open(offset);
            FileProxyCache cache = new FileProxyCache(base, source);
            // cache and sourceLength are published under the entry's lock, and notifyAll wakes
            // respond, which waits for the cache to exist.
            synchronized (entry) {
                entry.cache = cache;
                entry.sourceLength = source.available();
                entry.notifyAll();
            }
            byte[] buffer = new byte[BUFFER_SIZE];
            int lastPercent = -1;
            int read;
            while ((read = source.read(buffer)) != -1) {
                cache.append(buffer, read);
                synchronized (entry) {
                    entry.notifyAll();
                }
                // Listeners are posted only when the whole-number percentage changes. With an
                // unknown length percentOf gives 0, so only a first 0 and the final 100 are
                // reported.
                int percent = percentOf(cache.available(), entry.sourceLength);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    notifyListeners(cache.getFile(), entry.key, percent);
                }
            }
            cache.complete();
            notifyListeners(cache.getFile(), entry.key, 100);
        } catch (ProxyCacheException e) {
            e.printStackTrace();
            synchronized (entry) {
                entry.failed = true;
            }
        } finally {
            // downloading is always cleared and waiters are woken here. After a failure, respond
            // then sends 502 or ends its body instead of waiting again.
            try {
                source.close();
            } catch (ProxyCacheException ignored) {
            }
            synchronized (entry) {
                entry.downloading = false;
                entry.notifyAll();
            }
        }
    }

    private static int percentOf(long available, long total) {
        // Integer percent of total, capped at 100, for example 4096 of 10000 bytes gives 40. A
        // zero or unknown total gives 0, and the long multiplication cannot overflow for int-sized
        // lengths.
        return total <= 0 ? 0 : (int) Math.min(100, available * 100 / total);
    }

    private void notifyListeners(final File file, final String url, final int percent) {
        mainHandler.post(() -> {
            for (CacheListener listener : listeners) {
                listener.onCacheAvailable(file, url, percent);
            }
        });
    }

    /*
     * The proxy server
     */

    private void acceptConnections() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> serve(socket), "zzv-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Only the start of a Range header is used. Any end value is ignored, and the payload from
     * that start onward is sent.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = reader.readLine();
            long start = 0;
            String line;
            // Headers are read up to the blank line. Only a Range header sets start, and a later
            // one overrides an earlier one.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                Matcher m = RANGE.matcher(line);
                if (line.toLowerCase(Locale.US).startsWith("range:") && m.find()) {
                    start = Long.parseLong(m.group(1));
                }
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            OutputStream out = socket.getOutputStream();
            // A request line without a path, or with a bare slash, gets a 400. Otherwise the path
            // without its leading slash is the key.
            if (parts.length < 2 || parts[1].length() < 2) {
                out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            String key = URLDecoder.decode(parts[1].substring(1), "UTF-8");
            CacheEntry entry = getEntry(key);
            // Serving a key also starts its download, so a client can ask for a url that
            // prepareCache never saw.
            startDownload(entry);
            respond(entry, start, out);
        } catch (IOException | ProxyCacheException e) {
            // The client went away or the source failed: the connection just ends.
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Waits until the cache holds the header (or is complete), then sends the payload from start
     * on, waiting for each part the download has not reached yet.
     */
    private void respond(CacheEntry entry, long start, OutputStream out)
            throws IOException, ProxyCacheException, InterruptedException {
        FileProxyCache cache;
        synchronized (entry) {
            // If the entry is not ready and no download is running, no more data can arrive, so
            // the client gets a 502.
            while (!ready(entry)) {
                if (!entry.downloading) {
                    out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                entry.wait(1000);
            }
            cache = entry.cache;
        }
        // A zero-length read detects the format once the header bytes are there.
        cache.read(new byte[0], 0, 0);
        // A positive header length counts as encrypted. Positions are then payload bytes after the
        // header, which is why the header is subtracted from the source length.
        int header = cache.getHeaderLength();
        // A complete cache gives its payload length. Otherwise the total is the source length
        // minus the header, or -1 when unknown: a 10000-byte source with a 64-byte header gives
        // 9936.
        long total = cache.isCompleted() ? cache.getDataLength()
                : (entry.sourceLength > 0 ? entry.sourceLength - header : -1);
        boolean encrypted = header > 0;

        StringBuilder head = new StringBuilder();
        // A nonzero start gets a 206 with Content-Range start-(total-1)/total, so start 1000 of
        // 9936 sends Content-Length 8936. With an unknown total no length header is sent, and the
        // body ends when the connection closes.
        head.append(start > 0 ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        head.append("Accept-Ranges: bytes\r\nConnection: close\r\n");
        if (total >= 0) {
            head.append("Content-Length: ").append(Math.max(0, total - start)).append("\r\n");
            if (start > 0) {
                head.append("Content-Range: bytes ").append(start).append('-').append(total - 1)
                        .append('/').append(total).append("\r\n");
            }
        }
        head.append("\r\n");
        out.write(head.toString().getBytes(StandardCharsets.US_ASCII));

        byte[] buffer = new byte[BUFFER_SIZE];
        long position = start;
        while (total < 0 || position < total) {
            int cached;
            synchronized (entry) {
                while (true) {
                    cached = cache.getDataLength();
                    boolean complete = cache.isCompleted();
                    // For an encrypted position inside the first chunk it waits for a full buffer
                    // or completion, because that part comes from one offset-0 read. Otherwise any
                    // cached byte past position is enough.
                    boolean enough = encrypted && position < ZZV_CHUNK_SIZE
                            ? cached >= BUFFER_SIZE || complete
                            : cached > position || complete;
                    if (enough) {
                        break;
                    }
                    if (!entry.downloading) {
                        return;
                    }
                    entry.wait(1000);
                }
            }
            // Reached when the cache is complete but holds nothing past position.
            if (cached <= position) {
                return;
            }
            if (encrypted && position < ZZV_CHUNK_SIZE) {
                // The first chunk is decrypted only when read from payload offset 0.
                int length = (int) Math.min(BUFFER_SIZE, cached);
                int read = cache.read(buffer, 0, length);
                if (read <= position) {
                    return;
                }
                // The buffer holds payload bytes 0 to length-1, and the client gets them from
                // position on. Position 500 with length 8192 writes 7692 bytes, and position moves
                // to 8192.
                out.write(buffer, (int) position, length - (int) position);
                position = length;
            } else {
                int length = (int) Math.min(BUFFER_SIZE, cached - position);
                int read = cache.read(buffer, position, length);
                if (read <= 0) {
                    return;
                }
                out.write(buffer, 0, read);
                position += read;
            }
        }
        out.flush();
    }

    private static boolean ready(CacheEntry entry) throws ProxyCacheException {
        if (entry.cache == null) {
            return false;
        }
        // respond waits for this before asking the cache for its header length. A complete cache
        // counts as ready even when it is shorter than three bytes.
        return entry.cache.isCompleted() || entry.cache.available() >= 3;
    }
}

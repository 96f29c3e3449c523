/*
 * Sends URL-encoded form posts over HTTP and hashes local files. Both post methods build the same
 * request: a form body, plus a query string holding only the cmd entry. They then open the
 * connection through NetworkUtils, set scaled timeouts and headers, write the body, capture a
 * session cookie, and read the reply into one string. The cookie lives in a one-element array that
 * the caller passes to every call, so the first reply's cookie is sent on later calls that share
 * the array. Both post methods check Downloader.isCancelled at several points and return null when
 * it is set. I/O failures are retried up to four attempts, and other failures return null. The
 * digest helpers read a file in chunks and return lowercase hex, or null on any failure.
 */
package app.data;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.NetworkUtils;
import com.bradedex.xz_cidao.tool.UserPrefs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;

public class SyncClient {
    /**
     * Base address used by postFormToServer; it goes through AppConfig.url before the cmd query
     * string is appended.
     */
    private static final String LEGACY_SYNC_ENDPOINT = "http://127.0.0.1/zzsync/";

    /**
     * Each byte becomes two hex digits. Adding 0x100 to the unsigned value forces a three-digit
     * result, and its leading 1 is dropped. So 0x0a gives 266, then "10a", then "0a"; and -1 gives
     * 511, then "1ff", then "ff".
     */
    private static String toHex(byte[] bytes) {
        String digest = "";
        for (int index = 0; index < bytes.length; index++) {
            digest += Integer.toString((bytes[index] & 0xff) + 0x100, 16).substring(1);
        }
        return digest.toLowerCase();
    }

    /**
     * Streams the file through an MD5 digest in 1024-byte chunks and returns 32 hex characters. It
     * returns null if the file can't be opened or read, or if any other exception occurs.
     */
    private static String computeMd5(String path) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            byte[] buffer = new byte[1024];
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            int read = 0;
            // read starts at 0 so the loop body runs at least once. The loop ends when read
            // returns -1, and a zero-length read adds nothing to the digest.
            while (read != -1) {
                read = inputStream.read(buffer);
                if (read > 0) {
                    messageDigest.update(buffer, 0, read);
                }
            }
            return toHex(messageDigest.digest());
        } catch (Exception e) {
            return null;
        } finally {
            // Any error while closing is swallowed, so it cannot replace the digest or the null
            // already chosen.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Uses the same chunked loop as computeMd5 but with SHA-1, giving 40 hex characters, or null
     * on any failure.
     */
    private static String computeSha1(String path) {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(path);
            byte[] buffer = new byte[1024];
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            int read = 0;
            while (read != -1) {
                read = inputStream.read(buffer);
                if (read > 0) {
                    messageDigest.update(buffer, 0, read);
                }
            }
            return toHex(messageDigest.digest());
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Public entry to computeMd5; callers must handle a null result.
     */
    public static String getMd5(String path) {
        return computeMd5(path);
    }

    /**
     * Posts params as a form to targetUrl and returns the reply body. It returns null on
     * cancellation, on interruption, on an exception that is not retried, or when the fourth I/O
     * attempt fails. cookieHolder must be a non-null array of at least one element. Slot 0 is sent
     * as the Cookie header when set, and is filled from the reply when null.
     */
    public static String postFormToUrl(Map<String, String> params, String[] cookieHolder, String targetUrl) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpURLConnection connection = null;
        boolean shouldRetry = false;

        // The loop has no bound of its own. Each pass through the body either returns or continues
        // after an IOException, and the IOException handler stops after attempt 3.
        for (int attempt = 0; ; attempt++) {
            // Only retries pause, for 2500 ms before attempts 1 to 3. An interrupt during the
            // pause ends the call with null.
            if (shouldRetry) {
                try {
                    Thread.sleep(2500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            // These are reset on each attempt so the finally block closes only what this attempt
            // opened.
            outputStream = null;
            inputStream = null;
            connection = null;

            try {
                StringBuilder formData = new StringBuilder();
                StringBuilder queryString = new StringBuilder();
                // Keys are appended as they are, and only values are URL-encoded. Each pair gets a
                // trailing '&', and the last one is removed after the loop. So {cmd=a b, id=7}
                // gives cmd=a+b&id=7, in the map's iteration order.
                if (params != null && !params.isEmpty()) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        formData.append(entry.getKey()).append('=');
                        formData.append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
                        // A cmd entry is also copied into the URL. A map holds at most one such
                        // key, so at most one '?' is added.
                        if ("cmd".equals(entry.getKey())) {
                            queryString.append('?').append(entry.getKey()).append('=');
                            queryString.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        }
                    }
                    formData.deleteCharAt(formData.length() - 1);
                }

                // With null or empty params, the body is empty, Content-Length is 0 and no query
                // string is added.
                byte[] requestBody = formData.toString().getBytes();
                connection = NetworkUtils.openConnection2(AppConfig.url(targetUrl) + queryString.toString());

                // Attempts 0 to 3 give 1, 1, 2, 2. Here it multiplies, so the connect timeouts are
                // 4000, 4000, 8000 and 8000 ms.
                int timeoutIncrement = (int) (attempt * 0.5 + 1.0);
                connection.setConnectTimeout(4000 * timeoutIncrement);
                // Read timeouts use the same factor: 5000, 5000, 10000 and 10000 ms.
                connection.setReadTimeout(5000 * timeoutIncrement);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", String.valueOf(requestBody.length));
                connection.setRequestProperty("User-agent", UserPrefs.getUserAgent());

                if (cookieHolder[0] != null) {
                    connection.setRequestProperty("Cookie", cookieHolder[0]);
                }

                // When cancelled, this returns before the body is written.
                if (Downloader.isCancelled()) {
                    return null;
                }

                outputStream = connection.getOutputStream();
                outputStream.write(requestBody);

                // Without a session cookie yet, take it from the first Set-Cookie header
                if (cookieHolder[0] == null) {
                    if (Downloader.isCancelled()) {
                        return null;
                    }
                    // getHeaderFields makes the connection deliver the response headers. Its map
                    // holds a null key for the status line, which is why headerName is checked for
                    // null.
                    Map<String, List<String>> headers = connection.getHeaderFields();
                    for (String headerName : headers.keySet()) {
                        if (headerName != null && headerName.equalsIgnoreCase("Set-Cookie")) {
                            List<String> cookies = headers.get(headerName);
                            StringBuilder cookieHeader = new StringBuilder();
                            // All values of the header are joined with "; ", so cookies a=1 and
                            // b=2 become "a=1; b=2". Any attributes sent with each cookie are
                            // kept.
                            for (String cookie : cookies) {
                                if (cookieHeader.length() > 0) {
                                    cookieHeader.append("; ");
                                }
                                cookieHeader.append(cookie);
                            }
                            cookieHolder[0] = cookieHeader.toString();
                            break;
                        }
                    }
                }

                // For an HTTP error status, getInputStream throws an IOException, which reaches
                // the retry handler below.
                inputStream = connection.getInputStream();
                InputStreamReader streamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(streamReader);
                String line;
                String responseBody = "";
                // Lines are joined with no separator, so "a\nb" comes back as "ab". Cancellation
                // is checked on every line.
                while ((line = reader.readLine()) != null) {
                    if (Downloader.isCancelled()) {
                        return null;
                    }
                    responseBody += line;
                }
                reader.close();
                return responseBody;
            } catch (UnsupportedEncodingException | MalformedURLException | ProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                // Other I/O failures are retried, up to four attempts in all
                ErrorState.setStatusText(e.getLocalizedMessage());
                e.printStackTrace();
                // Attempts 0, 1 and 2 retry and attempt 3 gives up, so at most four requests are
                // made. setStatusText is left holding the last failure's message.
                if (attempt + 1 < 4) {
                    shouldRetry = true;
                    // The finally block still runs on continue, so this attempt's streams and
                    // connection are closed before the pause.
                    continue;
                }
                return null;
            } finally {
                // disconnect runs even if closing a stream throws.
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Uses the same request flow, retries, cancellation checks and cookie handling as
     * postFormToUrl. It always posts to LEGACY_SYNC_ENDPOINT and also logs each failed attempt
     * number.
     */
    public static String postFormToServer(Map<String, String> params, String[] cookieHolder) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpURLConnection connection = null;
        boolean shouldRetry = false;

        for (int attempt = 0; ; attempt++) {
            if (shouldRetry) {
                try {
                    Thread.sleep(2500L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            outputStream = null;
            inputStream = null;
            connection = null;

            try {
                StringBuilder formData = new StringBuilder();
                StringBuilder queryString = new StringBuilder();
                if (params != null && !params.isEmpty()) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        formData.append(entry.getKey()).append('=');
                        formData.append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
                        if ("cmd".equals(entry.getKey())) {
                            queryString.append('?').append(entry.getKey()).append('=');
                            queryString.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        }
                    }
                    formData.deleteCharAt(formData.length() - 1);
                }

                byte[] requestBody = formData.toString().getBytes();
                // Only the cmd query string varies between calls, and the base is the fixed
                // endpoint.
                connection = NetworkUtils.openConnection2(AppConfig.url(LEGACY_SYNC_ENDPOINT) + queryString.toString());

                // The factor is 1, 1, 2, 2 for attempts 0 to 3. That gives connect timeouts of
                // 4000 or 8000 ms and read timeouts of 5000 or 10000 ms.
                int timeoutIncrement = (int) (attempt * 0.5 + 1.0);
                connection.setConnectTimeout(4000 * timeoutIncrement);
                connection.setReadTimeout(5000 * timeoutIncrement);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", String.valueOf(requestBody.length));
                connection.setRequestProperty("User-agent", UserPrefs.getUserAgent());

                if (cookieHolder[0] != null) {
                    connection.setRequestProperty("Cookie", cookieHolder[0]);
                }

                if (Downloader.isCancelled()) {
                    return null;
                }

                outputStream = connection.getOutputStream();
                outputStream.write(requestBody);

                // Without a session cookie yet, take it from the first Set-Cookie header
                if (cookieHolder[0] == null) {
                    if (Downloader.isCancelled()) {
                        return null;
                    }
                    Map<String, List<String>> headers = connection.getHeaderFields();
                    for (String headerName : headers.keySet()) {
                        if (headerName != null && headerName.equalsIgnoreCase("Set-Cookie")) {
                            List<String> cookies = headers.get(headerName);
                            StringBuilder cookieHeader = new StringBuilder();
                            for (String cookie : cookies) {
                                if (cookieHeader.length() > 0) {
                                    cookieHeader.append("; ");
                                }
                                cookieHeader.append(cookie);
                            }
                            cookieHolder[0] = cookieHeader.toString();
                            break;
                        }
                    }
                }

                inputStream = connection.getInputStream();
                InputStreamReader streamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(streamReader);
                String line;
                String responseBody = "";
                while ((line = reader.readLine()) != null) {
                    if (Downloader.isCancelled()) {
                        return null;
                    }
                    responseBody += line;
                }
                reader.close();
                return responseBody;
            } catch (UnsupportedEncodingException | MalformedURLException | ProtocolException e) {
                e.printStackTrace();
                return null;
            } catch (URISyntaxException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                // Other I/O failures are retried, up to four attempts in all
                ErrorState.setStatusText(e.getLocalizedMessage());
                e.printStackTrace();
                // This is logged before the retry decision, so the final failure logs "Retry 3"
                // even though no retry follows.
                AppUtils.logDebug(String.format("Retry %d", attempt));
                if (attempt + 1 < 4) {
                    shouldRetry = true;
                    continue;
                }
                return null;
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Public entry to computeSha1; null means the file could not be hashed.
     */
    public static String getSha1(String path) {
        return computeSha1(path);
    }

    /**
     * Returns whatever Downloader.downloadFile returns for this path and checksum.
     */
    public static boolean isValid(String path, String checksum) {
        return Downloader.downloadFile(path, checksum);
    }

    /**
     * Returns whatever Downloader.uploadFile returns for this path and checksum.
     */
    public static boolean isAllowed(String path, String checksum) {
        return Downloader.uploadFile(path, checksum);
    }
}

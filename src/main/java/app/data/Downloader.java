/*
 * Moves files between local storage and HTTP endpoints. Three download variants stream a GET
 * response to disk, and one upload sends a file with PUT. Failures return false and usually record
 * a status text and numeric code in ErrorState. A shared volatile cancelled flag is set by
 * cancel(), cleared only by resetCancel(), and checked before connecting and on every 4096-byte
 * block. Once cancel() has been called, every later transfer fails at once until resetCancel()
 * runs. downloadVerified also stages the body in a temporary file and checks a Content-MD5 header.
 */
package app.data;

import android.util.Base64;
import android.util.Log;

import com.bradedex.xz_cidao.AppConfig;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.NetworkUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class Downloader {
	/**
	 * Volatile so a cancel() from one thread is seen by a transfer loop running on another. It
	 * stays true until resetCancel(), so it must be cleared before the next transfer can succeed.
	 */
	protected static volatile boolean cancelled = false;
	public static void cancel() {
		cancelled = true;
	}
	public static boolean isCancelled() {
		return cancelled;
	}
	public static void resetCancel() {
		cancelled = false;
	}
	
	/**
	 * Encodes the UTF-8 bytes of str as Base64 with NO_WRAP, so the result has no line breaks;
	 * e.g. "ab" gives "YWI=". An empty string comes back only if UTF-8 encoding were unavailable.
	 */
	public static String encodeBase64(String str) {
        try {
			return Base64.encodeToString(str.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return "";
	}

    /**
     * Connection and read timeouts in milliseconds, applied to each connection before connect():
     * 4000 ms to connect and 5000 ms of silence allowed between reads.
     */
    public static final int connectTimeout = 4 * 1000;
    public static final int readTimeout = 5 * 1000;
    public static final int retryCount = 4;
    /**
     * 2.5 seconds in milliseconds; the cast truncates the double 2500.0 to 2500.
     */
    public static final int retryDelay = (int)(2.5 * 1000);
    
    /**
     * Streams sourceFile straight into targetFile, overwriting it, and returns true only when the
     * server answered 200 and the body was read in full. A 404 response records code 404; any
     * other status or any exception records code 23.
     */
    public static boolean downloadFile(String sourceFile, String targetFile) {
    	
    	// Checked before any network work, so a pending cancel fails immediately with code 84.
    	if (cancelled) { ErrorState.setError("", 84); return false; }
    	
    	URL myURL = null;
        URI uri = null;
    	HttpURLConnection httpConn = null;
		try {
			// Parsing into a URI and then a URL makes a malformed sourceFile throw here, reporting
			// code 23 before anything is sent; the connection itself is opened from
			// AppConfig.url(sourceFile).
			uri = new URI(sourceFile);
			myURL = new URL(uri.toASCIIString());
			httpConn = NetworkUtils.openConnection2(AppConfig.url(sourceFile));
		} catch (Exception e) {
			e.printStackTrace();
			// Uses the exception message for the status text and falls back to toString() when the
			// message is null, so a readable text is always set.
			if (e.getMessage()!=null)
				ErrorState.setStatusText(e.getLocalizedMessage());
			else
				ErrorState.setStatusText(e.toString());
			ErrorState.setError("Internet Error", 23);
			return false;
		}

        int completeFileSize = 0;
        InputStream is = null;
        FileOutputStream fos = null;
        
        int responseCode = 0;

        try {

        	/*******
        	 * Sends the request to the server asking for the file bytes information.
        	 * ****/

        	httpConn.setConnectTimeout(connectTimeout);
            httpConn.setReadTimeout(readTimeout);
        	httpConn.connect();

        	responseCode = httpConn.getResponseCode();

        	/******
        	 * Will only proceed if the server has returned the 200 ok code.
        	 * ***/
        	if (responseCode == HttpURLConnection.HTTP_OK) {

        		/*******
        		 * Opens up file streams, one for writing to the destination file, and one for reading the source file
        		 * ******/
        		completeFileSize = httpConn.getContentLength();

        		is = httpConn.getInputStream();

        		fos = new FileOutputStream(targetFile);

        		// Fixed 4096-byte buffer; each read may fill only part of it, so only count bytes
        		// are written per pass.
        		byte[] dataBlock = new byte[4096];

        		int count = 0;
        		int accumulatedBytes = 0;

        		// reads the response in blocks into the target file until the stream ends
        		while ((count = is.read(dataBlock)) != -1) {
        		    // Checked on every block; returning here still runs the finally block, which
        		    // closes both streams and disconnects.
        		    if (cancelled) { ErrorState.setError("", 84); return false; }
        			fos.write(dataBlock, 0, count);
        			accumulatedBytes += count;
        		}
        		// The streams are closed explicitly before the length check; the finally block
        		// repeats the close for the paths that leave early.
        		fos.flush();
        		
        		fos.close();
        		
                is.close();
                // Treats a short body as failure with code 85: e.g. Content-Length 10000 but the
                // stream ends after 8192 bytes. The check is skipped when the length is unknown,
                // because getContentLength() then gives -1. It is also skipped for a
                // GZIPInputStream, because decompressed byte counts need not match the header
                // length.
                if (!(is instanceof GZIPInputStream) &&
                        (completeFileSize > 0) &&
                        (accumulatedBytes < completeFileSize)) {
                	ErrorState.setError("", 85);
                	return false;
                }
        	} else {
        		
            	// The error carries the full status line, while the status text gets only the
            	// server's reason phrase.
            	String msg= "Server returned HTTP " + httpConn.getResponseCode()
                        + " " + httpConn.getResponseMessage();
            	ErrorState.setStatusText(httpConn.getResponseMessage());
            	if (httpConn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            		ErrorState.setError(msg, 404);
            	} else {
            		ErrorState.setError(msg, 23);
            	}
        		return false;
        	}

        } catch (Exception e) {
        	// any exception makes the download fail
        	e.printStackTrace();
        	if (e.getMessage()!=null)
        		ErrorState.setStatusText(e.getLocalizedMessage());
        	else
        		ErrorState.setStatusText(e.toString());
        	ErrorState.setError("Internet Error", 23);
        	return false;
        } finally {
            
        	// close all opened connections or streams to avoid memory leaks on device
            try {
                // Close errors are ignored because the result is already decided; disconnect sits
                // outside that try, so it runs even if a close throws.
                if (fos != null)
                	fos.close();
                if (is != null)
                	is.close();
            } catch (IOException ioe) {
                // ignore
            }
            if (httpConn!=null)
            	httpConn.disconnect();
        }
        
        return true;
    }

    /**
     * Like downloadFile, but it writes to targetFile plus ".downloading" and renames that onto
     * targetFile only after the length check passes. When a Content-MD5 header is present, it then
     * compares the file's MD5 with it.
     */
    public static boolean downloadVerified(String sourceFile, String targetFile) {
    	
    	if (cancelled) { ErrorState.setError("", 84); return false; }
    	
    	// Resets ErrorState to code 0 first, so a successful call does not leave an earlier error
    	// behind.
    	ErrorState.setError("", 0);
    	
    	// Example: "notes.zip" is downloaded into "notes.zip.downloading".
    	String tmpPath = targetFile+".downloading";
    	
    	URL myURL = null;
    	URI uri = null;
    	HttpURLConnection httpConn = null;
		try {
			uri = new URI(sourceFile);
			myURL = new URL(uri.toASCIIString());
			httpConn = NetworkUtils.openConnection2(AppConfig.url(sourceFile));
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage()!=null)
				ErrorState.setStatusText(e.getLocalizedMessage());
			else
				ErrorState.setStatusText(e.toString());
			ErrorState.setError("Internet Error", 23);
			return false;
		}
        int completeFileSize = 0;
        InputStream is = null;
        FileOutputStream fos = null;
        
        try {

        	/*******
        	 * Sends the request to the server asking for the file bytes information.
        	 * ****/
            httpConn.setConnectTimeout(connectTimeout);
            httpConn.setReadTimeout(readTimeout);
        	httpConn.connect();

        	int responseCode = httpConn.getResponseCode();
            
        	/******
        	 * Will only proceed if the server has returned the 200 ok code.
        	 * ***/
        	if (responseCode == HttpURLConnection.HTTP_OK) {

        		/*******
        		 * Opens up file streams, one for writing to the destination file, and one for reading the source file
        		 * ******/
        		completeFileSize = httpConn.getContentLength();

        		is = httpConn.getInputStream();

        		fos = new FileOutputStream(tmpPath);

        		byte[] dataBlock = new byte[4096];

        		int count = 0;
        		int accumulatedBytes = 0;

        		// reads the response in blocks into the temporary file until the stream ends
        		while ((count = is.read(dataBlock)) != -1) {
        		    // A cancel here returns with code 84; the finally block still closes the
        		    // streams and the connection.
        		    if (cancelled) { ErrorState.setError("", 84); return false; }
        			fos.write(dataBlock, 0, count);
        			accumulatedBytes += count;
        		}
        		fos.flush();
        		
        		fos.close();
        		
                is.close();
                
                // A short body deletes the partial temporary file, so it is never renamed onto
                // targetFile.
                if (!(is instanceof GZIPInputStream) && 
                		(completeFileSize > 0) &&
                        (accumulatedBytes < completeFileSize)) {
                	ErrorState.setError("", 85);
                	FileHelper.deleteFile(tmpPath);
                	return false;
                } else {
                	
    		        File file = new File(tmpPath);
    		        // The rename comes before the MD5 check, so the digest is computed on
    		        // targetFile, and a mismatch deletes targetFile itself with code 85.
    		        file.renameTo(new File(targetFile));
    		        
                	// Content-MD5 carries the Base64 form of the digest, so it is converted to hex
                	// before a case-insensitive comparison with SyncClient.getMd5. A missing or
                	// empty header, or a null conversion result, skips verification and the
                	// download counts as good.
                	String serverMD5 = httpConn.getHeaderField("Content-MD5");
                	if (serverMD5!=null && serverMD5.length()>0) {
                        serverMD5 = AppUtils.base64ToHex(serverMD5);
                        String fileMD5 = SyncClient.getMd5(targetFile);
                        if (serverMD5!=null && !serverMD5.equalsIgnoreCase(fileMD5)) {
                        	ErrorState.setError("", 85);
                        	FileHelper.deleteFile(targetFile);
                        	return false;
                        }
                	}
                }
        	} else {
        		
            	String msg= "Server returned HTTP " + httpConn.getResponseCode()
                        + " " + httpConn.getResponseMessage();
            	ErrorState.setStatusText(httpConn.getResponseMessage());
            	// Only a 404 gets its own code; every other non-200 status records code 23.
            	if (httpConn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            		ErrorState.setError(msg, 404);
            	} else {
            		ErrorState.setError(msg, 23);
            	}
        		return false;
        	}

        } catch (Exception e) {
        	// any exception makes the download fail
        	e.printStackTrace();
        	if (e.getMessage()!=null)
        		ErrorState.setStatusText(e.getLocalizedMessage());
        	else
        		ErrorState.setStatusText(e.toString());
        	ErrorState.setError("Internet Error", 23);
        	return false;
        } finally {
            
        	// close all opened connections or streams to avoid memory leaks on device
            try {
                if (fos != null)
                	fos.close();
                if (is != null)
                	is.close();
            } catch (IOException ioe) {
                // ignore
            }
            if (httpConn!=null)
            	httpConn.disconnect();
        }
        
        return true;
    }
    
    // like downloadFile, but only checks the URI and reports every HTTP error the same way
    public static boolean downloadFileSimple(String sourceFile, String targetFile) {
    	
    	if (cancelled) { ErrorState.setError("", 84); return false; }
    	
    	URI uri = null;
    	HttpURLConnection httpConn = null;
		try {
			uri = new URI(sourceFile);
			httpConn = NetworkUtils.openConnection2(AppConfig.url(sourceFile));
		} catch (Exception e) {
			e.printStackTrace();
			if (e.getMessage()!=null)
				ErrorState.setStatusText(e.getLocalizedMessage());
			else
				ErrorState.setStatusText(e.toString());
			ErrorState.setError("Internet Error", 23);
			return false;
		}

        int completeFileSize = 0;
        InputStream is = null;
        FileOutputStream fos = null;
        
        int responseCode = 0;

        try {

        	/*******
        	 * Sends the request to the server asking for the file bytes information.
        	 * ****/

        	httpConn.setConnectTimeout(connectTimeout);
            httpConn.setReadTimeout(readTimeout);
        	httpConn.connect();

        	responseCode = httpConn.getResponseCode();

        	/******
        	 * Will only proceed if the server has returned the 200 ok code.
        	 * ***/
        	if (responseCode == HttpURLConnection.HTTP_OK) {

        		/*******
        		 * Opens up file streams, one for writing to the destination file, and one for reading the source file
        		 * ******/
        		completeFileSize = httpConn.getContentLength();

        		is = httpConn.getInputStream();

        		fos = new FileOutputStream(targetFile);

        		byte[] dataBlock = new byte[4096];

        		int count = 0;
        		int accumulatedBytes = 0;

        		// reads the response in blocks into the target file until the stream ends
        		while ((count = is.read(dataBlock)) != -1) {
        		    // A cancel mid-body returns code 84; the finally block below still releases
        		    // the streams and the connection.
        		    if (cancelled) { ErrorState.setError("", 84); return false; }
        			fos.write(dataBlock, 0, count);
        			accumulatedBytes += count;
        		}
        		fos.flush();
        		
        		fos.close();
        		
                is.close();
                if (!(is instanceof GZIPInputStream) &&
                        (completeFileSize > 0) &&
                        (accumulatedBytes < completeFileSize)) {
                	ErrorState.setError("", 85);
                	return false;
                }
        	} else {
        		
            	String msg= "Server returned HTTP " + httpConn.getResponseCode()
                        + " " + httpConn.getResponseMessage();
            	ErrorState.setStatusText(httpConn.getResponseMessage());
            	// Unlike downloadFile, a 404 is not singled out here and records code 23 like any
            	// other non-200 status.
            	ErrorState.setError(msg, 23);
        		return false;
        	}

        } catch (Exception e) {
        	// any exception makes the download fail
        	e.printStackTrace();
        	if (e.getMessage()!=null)
        		ErrorState.setStatusText(e.getLocalizedMessage());
        	else
        		ErrorState.setStatusText(e.toString());
        	ErrorState.setError("Internet Error", 23);
        	return false;
        } finally {
            
        	// close all opened connections or streams to avoid memory leaks on device
            try {
                if (fos != null)
                	fos.close();
                if (is != null)
                	is.close();

                
            } catch (IOException ioe) {
                // ignore
            }
            if (httpConn!=null)
            	httpConn.disconnect();
        }
        
        return true;
    }    
    
    /**
     * Sends the bytes of the local file sourceFile as the body of an HTTP PUT to targetFile. The
     * destination comes first in the argument list. Returns true only on a 200 response.
     */
    public static boolean uploadFile(String targetFile, String sourceFile) {
    	
    	if (cancelled) { ErrorState.setError("", 84); return false; }
    	
    	File file = new File(sourceFile);
    	// A missing source file returns false after only a log line, without setting any
    	// ErrorState code.
    	if (!file.exists()) {
    		Log.e("BradeDex", "File not exist.");
    		return false;
		}

    	URI uri = null;
        HttpURLConnection httpConn = null;
    	try {
			uri = new URI(targetFile);
	    	httpConn = NetworkUtils.openConnection2(AppConfig.url(targetFile));
		} catch (IOException | URISyntaxException e) {
			if (e.getMessage()!=null)
				ErrorState.setStatusText(e.getLocalizedMessage());
			else
				ErrorState.setStatusText(e.toString());
			e.printStackTrace();
			ErrorState.setError("Internet Error", 23);
			return false;
		}
    	
        DataOutputStream request = null;
        
		FileInputStream fileInputStream = null;

        try {
            /*******
             * Sends the request to the server asking for the file bytes information.
             * ****/
        	httpConn.setConnectTimeout(connectTimeout);
            httpConn.setReadTimeout(readTimeout);
        	// setDoOutput(true) and the PUT method must be set before connect() and
        	// getOutputStream() for the request to carry a body.
        	httpConn.setDoOutput(true);
        	httpConn.setRequestMethod("PUT");  
        	httpConn.setRequestProperty("Content-Type", "");
            httpConn.connect();

            // The body is streamed in 4096-byte blocks; a cancel during the loop returns false
            // with code 84, and the finally block then closes the streams and disconnects.
            request = new DataOutputStream(httpConn.getOutputStream());  

			int bytesRead;
			byte[] buffer = new byte[4096];
			fileInputStream = new FileInputStream(sourceFile);
			while((bytesRead = fileInputStream.read(buffer)) != -1) {
			    if (cancelled) { ErrorState.setError("", 84); return false; }
				request.write(buffer, 0, bytesRead);
			}

            request.flush();
            // Closing the request stream ends the body; getResponseCode() then waits for and reads
            // the server's answer.
            request.close();
            
        	if (httpConn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            	String msg= "Server returned HTTP " + httpConn.getResponseCode()
                        + " " + httpConn.getResponseMessage();
            	ErrorState.setStatusText(httpConn.getResponseMessage());
            	// A 403 records code 403; every other non-200 status records code 23, and the full
            	// status line is also logged.
            	if (httpConn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
            		ErrorState.setError(msg, 403);
            	} else {
                	ErrorState.setError(msg, 23);
            	}
            	Log.e("BradeDex", msg);
        		return false;
        	} else {
        		return true;
        	}

        } catch (IOException e) {
        	// Only IOException is handled here; any other exception propagates to the caller after
        	// the finally block has released the resources.
        	e.printStackTrace();
        	if (e.getMessage()!=null)
        		ErrorState.setStatusText(e.getLocalizedMessage());
        	else
        		ErrorState.setStatusText(e.toString());
        	ErrorState.setError("Internet Error", 23);
        	return false;
        } finally {
            try {
                if (request != null) {
					request.close();
				}
                if (fileInputStream != null) {
                	fileInputStream.close();
				}
            } catch (IOException ioe) {
                // ignore
            }
            if (httpConn != null) {
				httpConn.disconnect();
			}
        }
        
    }
}

/*
 * Static network helpers: a connectivity check for mobile data or Wi-Fi, opening an
 * HttpURLConnection for a URL routed through AppConfig.url and ASCII-encoded by toUrl, detecting a
 * configured HTTP proxy, and writing a hostname-to-IP entry into InetAddress's private DNS cache
 * by reflection. No instance state exists; the only shared data is a fixed host list.
 */
package com.bradedex.xz_cidao.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;

import com.bradedex.xz_cidao.AppConfig;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class NetworkUtils {

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private NetworkUtils() {
    }

    public static void initNetwork(Context context) {
        prepareNetwork (context);
    }

    private static final ArrayList<String> trustedHosts = new ArrayList<>(
            Arrays.asList("download.host.example", "voice.host.example", "storage.host.example")
    );

    public static void reset() {
    }

    /**
     * Puts hostName into the private static addressCache of InetAddress so later lookups in this
     * process return ip; any reflective failure is printed and the cache is left unchanged.
     */
    private static void overrideDnsCache(String hostName, String ip) {
        try {
            Class<InetAddress> inetAddressClass = InetAddress.class;
            Field addressCacheField = inetAddressClass.getDeclaredField("addressCache");
            addressCacheField.setAccessible(true);
            Object addressCache = addressCacheField.get(inetAddressClass);
            Method puMethod;
            Class cacheClass = addressCache.getClass();
            // From Lollipop on, the cache's put takes an extra int argument, passed as 0 below;
            // earlier versions take only the host and the addresses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                puMethod = cacheClass.getDeclaredMethod("put", String.class, int.class, InetAddress[].class);
            } else {
                puMethod = cacheClass.getDeclaredMethod("put", String.class, InetAddress[].class);
            }

            puMethod.setAccessible(true);
            String[] ipString = ip.split("\\.");
            byte[] ipBytes = new byte[4];
            for (int i = 0; i < 4; i++) {
                ipBytes[i] = (byte) (Integer.parseInt(ipString[i]) & 0xff);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                puMethod.invoke(addressCache, hostName, 0, new InetAddress[]{InetAddress.getByAddress(ipBytes)});
            } else {
                puMethod.invoke(addressCache, hostName, new InetAddress[]{InetAddress.getByAddress(ipBytes)});
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * On Ice Cream Sandwich and later it reads the JVM proxy properties, and a missing port counts
     * as -1; a non-numeric port throws NumberFormatException. A proxy counts as set only when both
     * host and port are present.
     */
    private static boolean isProxySet(Context context) {
        String host;
        int port;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            host = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            port = Integer.parseInt(portStr != null ? portStr : "-1");
        } else {
            host = Proxy.getHost(context);
            port = Proxy.getPort(context);
        }
        return (host != null && port != -1);
    }

    public static void prepareNetwork(Context context) {
    }

    /**
     * True when the active network is connected over mobile data or Wi-Fi.
     */
    public static boolean isMobileOrWifiConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network gives false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * openConnection only creates the connection object; nothing is sent until the caller connects
     * or reads.
     */
    public static HttpURLConnection openConnection2(String url) throws IOException, URISyntaxException {
        URL resource = toUrl(AppConfig.url(url));
        HttpURLConnection connection;
        connection = (HttpURLConnection) resource.openConnection();
        return connection;
    }

    public static java.net.URL toUrl(String url) throws URISyntaxException, MalformedURLException {
        // Parsing through URI and toASCIIString percent-encodes non-ASCII characters as UTF-8
        // before the URL is built; bad syntax throws URISyntaxException.
        URI uri = new URI(url);
        return new java.net.URL(uri.toASCIIString());
    }

}

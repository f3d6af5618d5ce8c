/*
 * Reads network facts through Android system services: a MAC address, whether an active network
 * exists, is connected or is Wi-Fi, and a readable name for its type. It also guesses a MIME type
 * from an image file's extension. The connectivity checks share getActiveNetworkInfoSafely, which
 * turns any failure into null, so the callers report false. The MAC source depends on the API
 * level: the Wi-Fi service below Android M, and otherwise the hardware address of the interface
 * named wlan0.
 */
package com.util.display;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtil {

    public static byte networkFlag = 0;
    private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

    public static String getMacAddress(Context context){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return getWifiMacAddress(context);
        }else {
            return getLocalMacAddress();
        }
    }

    /**
     * Fetches the Wi-Fi service from the application context. Returns an empty string when the
     * service or its connection info is unavailable, including when getConnectionInfo throws.
     */
    private static String getWifiMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo wifiInfo = null;
        try {
            wifiInfo = wifiManager.getConnectionInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (wifiInfo == null) {
            return "";
        }
        return wifiInfo.getMacAddress();
    }

    private static String getLocalMacAddress() {
        // Stays null unless an interface named wlan0 is found, so the method returns null in that
        // case but an empty string when enumeration itself fails.
        String macSerial = null;
        Enumeration<NetworkInterface> nis = null;
        try {
            nis = NetworkInterface.getNetworkInterfaces(); //SocketException
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (nis == null) {
            return "";
        }
        while (nis.hasMoreElements()) {
            NetworkInterface ni = nis.nextElement();
            if (ni == null) {
                continue;
            }
            byte[] macArray = new byte[0];
            try {
                macArray = ni.getHardwareAddress();
            } catch (SocketException e) {
                e.printStackTrace();
            }
            // Interfaces without a hardware address, such as loopback, are skipped.
            if (macArray == null || macArray.length == 0) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : macArray) {
                // Each byte becomes two uppercase hex digits plus a colon, and the last colon is
                // removed below, so six bytes give a 17-character string of colon-separated pairs.
                sb.append(String.format("%02X:", b));
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            String macStr = sb.toString();

            // Only wlan0 is kept; addresses built for other interfaces are discarded.
            if ("wlan0".equals(ni.getName())) {
                macSerial = macStr;
            }
        }
        return macSerial;
    }
    
    public static String getImageMimeType(File file) {
        String fileFormat = "";
        // The extension runs from the last dot, so "photo.tar.png" gives ".png". The match is
        // case-sensitive, so ".PNG" and ".JPG" fall through to "image/unknown", as does a name
        // with no dot.
        if (file.getName().lastIndexOf(".") < 0) return "image/unknown";
        Log.i("NetworkUtil", "getImageMimeType: " + file.getName().substring(file.getName().lastIndexOf(".")));
        fileFormat = file.getName().substring(file.getName().lastIndexOf("."));
        switch (fileFormat) {
            case ".jpg" :
                return "image/jpg";
            case ".jpeg" :
                return "image/jpeg";
            case ".png" :
                return "image/png";
        }
        return "image/unknown";
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfoSafely(context);
        if (info != null) {
            // isAvailable reports that the network could be used, whereas isNetworkConnected below
            // asks whether a connection is actually established.
            return info.isAvailable();
        } else {
            return false;
        }
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfoSafely(context);
        if (info != null) {
            return info.isConnected();
        } else {
            return false;
        }
    }
    
    private static NetworkInfo getActiveNetworkInfoSafely(Context context) {
        try {
            // A null context or a missing service throws inside the try and yields null here,
            // which the callers treat as no network.
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return conn.getActiveNetworkInfo();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isWifi(Context context) {
        try {
            ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = conn.getActiveNetworkInfo();
            if (info == null) {
                return false;
            }
            // Any non-Wi-Fi type, a missing active network or an exception all end at the false
            // below.
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
    
    public static String getNetworkTypeName(Context context) {
        String statusString = "";
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null == connectivityManager) {
            return "";
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (null != activeNetworkInfo) {
            // Wi-Fi shows only its type name; other types append the subtype in brackets, as
            // "TypeName [SubtypeName]". With no active network the result stays empty.
            statusString = activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI ?
                    activeNetworkInfo.getTypeName() :
                    activeNetworkInfo.getTypeName() + " [" + activeNetworkInfo.getSubtypeName() + "]";
        }
        return statusString;
    }
}

/*
 * Reads and writes the system DNS server properties through root commands, and reports the
 * device's network type and Wi-Fi address.
 */
package com.valdaza.apps.ad.blocker.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.valdaza.apps.ad.blocker.R;
import com.valdaza.apps.root.RootCommands;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.download.util.NetworkUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DnsHelper {

    public static final String NET_DNS1_PROP = "net.dns1";
    public static final String NET_DNS2_PROP = "net.dns2";
    public static final String NET_PDP_DNS1_PROP = "net.pdp01.dns1";
    public static final String NET_PDP_DNS2_PROP = "net.pdp01.dns2";

    public static String getprop(String property) {
        return RootCommands.getprop(property, "");
    }

    /**
     * Returns the address of InetAddress.getLocalHost when it resolves to one other than loopback;
     * otherwise it reads the Wi-Fi address instead.
     */
    public static String getWifiIp(Context context) {
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            String localIp = localhost.getHostAddress();
            if (localIp != null && !localhost.isLoopbackAddress())
                return localIp;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // Reached when getLocalHost throws, returns a null address, or resolves to loopback.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        // The int holds the address with its first octet in the lowest byte, so 0x0100A8C0 becomes
        // 192.168.0.1.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "."
                + (ip >> 24 & 0xff);
    }

    public static boolean checkWifiState(Context context) {
        boolean connected = false;
        try {
            WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // Counts as connected when Wi-Fi is on and an SSID is reported; any exception, such as
            // a null Wi-Fi service, leaves the result false.
            connected = wifiManager.isWifiEnabled() && wifiInfo.getSSID() != null;
        } catch (Exception e) {
        }
        return connected;
    }

    public static String getNetworkType(Context context) {
        // Connectivity is checked first, so when there is no connection the result is not
        // connected even if checkWifiState would return true.
        if (!NetworkUtil.isConnectedToNetwork(context)) {
            return context.getString(R.string.not_connected);
        } else if (checkWifiState(context)) {
            return context.getString(R.string.wifi);
        } else {
            return context.getString(R.string.mobile);
        }
    }

    /**
     * Writes the same pair to both the generic and the pdp01 properties, each with its own command
     * through one root shell.
     */
    public static void setDns(String dns1, String dns2) {
        Shell shell = new Shell.RootShell();
        shell.run("setprop " + NET_DNS1_PROP + " " + quote(dns1));
        shell.run("setprop " + NET_DNS2_PROP + " " + quote(dns2));
        shell.run("setprop " + NET_PDP_DNS1_PROP + " " + quote(dns1));
        shell.run("setprop " + NET_PDP_DNS2_PROP + " " + quote(dns2));
    }

    // Wraps a value in single quotes so the shell treats it as one literal argument
    private static String quote(String value) {
        // A quote inside the value closes the quoted string, adds an escaped quote and reopens it,
        // so a'b becomes 'a'\''b'; a null value becomes the literal text null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }
}

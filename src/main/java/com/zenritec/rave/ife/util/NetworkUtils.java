package com.zenritec.rave.ife.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Utilities for network information
 */
public class NetworkUtils {
    /**
     * Gets the IP address of the Wi-Fi connection.
     *
     * @param context
     * @return address or "0.0.0.0"
     */
    public static String getIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        // On little-endian devices, the bytes are reversed so the first octet becomes the highest
        // byte for BigInteger.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            ip = Integer.reverseBytes(ip);
        }

        byte[] ipByteArray = BigInteger.valueOf(ip).toByteArray();
        String ipAddress = "0.0.0.0";
        try {
            ipAddress = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException e) {
            Timber.i(e, "Unable to get host address.");
        }
        return ipAddress;
    }

    /**
     * Gets the MAC address of the named interface, or of the first interface if no name is given.
     *
     * @param interfaceName or null
     * @return valid MAC or "undefined"
     */
    public static String getMacAddress(String interfaceName) {

        try {
            // The first matching interface decides the result. If it has no hardware address,
            // "undefined" is returned without checking later ones.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "undefined";
                StringBuilder buf = new StringBuilder();
                // Produces upper-case pairs joined by colons. The bytes 0x0A and 0xFF give
                // "0A:FF".
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
            Timber.i(ex, "exception: " + ex.getMessage());
        }
        return "undefined";
    }
}

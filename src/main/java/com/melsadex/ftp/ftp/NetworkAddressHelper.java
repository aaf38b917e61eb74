package com.melsadex.ftp.ftp;

import android.os.Build;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * FTP 在模拟器里跑时，PC 经 adb forward 连 127.0.0.1，不是虚拟机 IP。
 * 模拟器数据口为 控制口+1；手机上则用局域网 IP。
 */
public final class NetworkAddressHelper {

    private static final String TAG = "NetworkAddressHelper";

    private NetworkAddressHelper() {
    }

    /** 模拟器 PASV 数据口：控制口+1 */
    public static int getEmulatorPasvPort(int controlPort) {
        return controlPort + 1;
    }

    /**
     * Prefix match only: an address counts as emulator network when it begins with one of the four
     * listed prefixes, and null gives false.
     */
    public static boolean isEmulatorNetworkIp(String ip) {
        if (ip == null) {
            return false;
        }
        return ip.startsWith("10.0.2.")
                || ip.startsWith("172.16.")
                || ip.startsWith("192.168.232.")
                || ip.startsWith("192.168.49.");
    }

    public static boolean isEmulator() {
        if (isEmulatorBuild()) {
            return true;
        }
        // All addresses must be emulator-like. One address under 10.0.2. alone gives true, but
        // adding one under 192.168.1. gives false. No addresses at all gives false.
        List<String> ips = collectIpv4Addresses();
        if (ips.isEmpty()) {
            return false;
        }
        for (String ip : ips) {
            if (!isEmulatorNetworkIp(ip)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isEmulatorBuild() {
        // Null build fields become empty strings so each check can run; a single matching test
        // among the many marks the build as an emulator.
        String fp = Build.FINGERPRINT != null ? Build.FINGERPRINT : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String brand = Build.BRAND != null ? Build.BRAND : "";
        String device = Build.DEVICE != null ? Build.DEVICE : "";
        String product = Build.PRODUCT != null ? Build.PRODUCT : "";
        return fp.startsWith("generic")
                || fp.contains("emulator")
                || fp.contains("sdk_gphone")
                || model.contains("Emulator")
                || model.contains("Android SDK built for")
                || manufacturer.contains("Genymotion")
                || brand.startsWith("generic")
                || device.contains("generic")
                || product.contains("sdk")
                || product.contains("emulator")
                || product.contains("simulator")
                || containsIgnoreCase(model, "leidian")
                || containsIgnoreCase(brand, "leidian")
                || containsIgnoreCase(device, "leidian")
                || containsIgnoreCase(product, "leidian")
                || containsIgnoreCase(manufacturer, "leidian")
                || containsIgnoreCase(model, "LDPlayer")
                || containsIgnoreCase(product, "LDPlayer");
    }

    private static boolean containsIgnoreCase(String haystack, String needle) {
        if (haystack == null || needle == null) {
            return false;
        }
        return haystack.toLowerCase().contains(needle.toLowerCase());
    }

    /**
     * PC 填这里：模拟器为 127.0.0.1；手机为局域网 IP（找不到时 127.0.0.1）。
     */
    public static String getDisplayIp() {
        if (isEmulator()) {
            return "127.0.0.1";
        }
        String lan = findLanIp();
        return lan != null ? lan : "127.0.0.1";
    }

    /**
     * PASV 应答里宣告的 IP，与显示 IP 相同。
     */
    public static String getPasvAdvertiseIp() {
        return getDisplayIp();
    }

    public static String getEmulatorForwardHint(int controlPort) {
        int dataPort = getEmulatorPasvPort(controlPort);
        return "电脑 FTP 请连 127.0.0.1:" + controlPort
                + "（勿填电脑局域网 IP）。先执行 adb:\n"
                + "adb forward tcp:" + controlPort + " tcp:" + controlPort + "\n"
                + "adb forward tcp:" + dataPort + " tcp:" + dataPort;
    }

    /** 显示用：模拟器=127.0.0.1；手机=局域网 IP */
    public static String getPcConnectHost() {
        return getDisplayIp();
    }

    /**
     * Picks one of two messages from the caller's flag; it does no detection itself.
     */
    public static String getPcConnectNote(boolean emulator, int controlPort) {
        if (emulator) {
            return "FTP 跑在模拟器里，电脑请连 127.0.0.1:" + controlPort
                    + "，不是 H5 用的 192.168.x.x";
        }
        return "FTP 跑在手机上，电脑请连下方 IP:" + controlPort + "（与手机同一 WiFi）";
    }

    /**
     * The first pass prefers non-emulator addresses under 192.168. or 10., and the second takes
     * any non-emulator address. It returns null when none qualify, for example when every address
     * is emulator-like.
     */
    private static String findLanIp() {
        List<String> ips = collectIpv4Addresses();
        for (String ip : ips) {
            if (!isEmulatorNetworkIp(ip) && (ip.startsWith("192.168.") || ip.startsWith("10."))) {
                return ip;
            }
        }
        for (String ip : ips) {
            if (!isEmulatorNetworkIp(ip)) {
                return ip;
            }
        }
        return null;
    }

    /**
     * Skips interfaces that are down or loopback and keeps only non-loopback IPv4 addresses, in
     * enumeration order. On an exception it logs and returns whatever was gathered so far,
     * possibly an empty list.
     */
    private static List<String> collectIpv4Addresses() {
        List<String> result = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                Enumeration<InetAddress> addrs = ni.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress addr = addrs.nextElement();
                    if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
                        result.add(addr.getHostAddress());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "collectIpv4Addresses: " + e.getMessage());
        }
        return result;
    }
}

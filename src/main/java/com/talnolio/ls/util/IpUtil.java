package com.talnolio.ls.util;

public class IpUtil {

    /**
     * The client's own address: the first entry of an X-Forwarded-For list.
     */
    public static String clientIpFromXff(String xff) {
        if (xff == null) return null;
        int comma = xff.indexOf(',');
        return (comma < 0 ? xff : xff.substring(0, comma)).trim();
    }
}

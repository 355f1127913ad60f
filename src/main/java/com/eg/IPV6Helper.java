/*
 * Regex tests for IPv4 and IPv6 literals; null fails both.
 */
package com.eg;

import java.util.regex.Pattern;

/**
 * Tells IPv4 and IPv6 address literals apart from host names.
 */
public class IPV6Helper {

    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:]*:[0-9a-fA-F:]*(:" + IPV4.pattern() + ")?(%\\w+)?");

    public static boolean validateIPV4(String s) {
        return s != null && IPV4.matcher(s).matches();
    }

    public static boolean validateIPV6(String s) {
        // Hex digits and colons with an optional IPv4 tail or %zone pass, such as "fe80::1%eth0";
        // "::::" is rejected.
        return s != null && s.indexOf("::::") < 0 && IPV6.matcher(s).matches();
    }
}

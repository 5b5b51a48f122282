package com.tortenex.server.security.trust;

import org.bouncycastle.util.IPAddress;

public final class IPv6Util {

    private IPv6Util() {
    }

    /**
     * Normalize an IPv6 literal.
     *
     * <ul>
     * <li>Leading zeros are suppressed
     * <li>A :: replaces the longest string of successive all-zero fields; if there are multiple strings at the same length, the first one is replaced
     * <li>A single all-zero field is not replaced with ::
     * </ul>
     */
    public static String normalizeIPv6(String addr) {
        // Input that is not a valid IPv6 literal is returned as given, without lowercasing or
        // trimming.
        if (!IPAddress.isValidIPv6(addr)) {
            return addr;
        }

        // The scope is never copied back, so the result never carries a '%' suffix.
        int scopeIndex = addr.indexOf('%');
        char[] addrChars = null;
        if (scopeIndex != -1) {
            // drop the scope so that only the address itself is handled
            addrChars = addr.substring(0, scopeIndex).toLowerCase().toCharArray();
        } else {
            addrChars = addr.toLowerCase().toCharArray();
        }

        // Sized to the input; the unused tail stays '\0', which trim() below strips.
        char[] trimmedAddrChars = new char[addrChars.length];

        // Only zeros at the start of a field are skipped, and an all-zero field keeps its last
        // one, e.g. "0db8" gives "db8" and "0000" gives "0".
        int i = 0, j = 0;
        // Remove leading zeros from each chunk
        while (i < addrChars.length) {
            // skip all leading 0s
            //
            // if all field zeros for leading e.g. 0000:.. or :0000: then leave last one
            while (i != addrChars.length - 1 && addrChars[i] == '0' && addrChars[i + 1] != ':' && addrChars[i + 1] != '.') {
                i++;
            }
            // copy rest of the field including ':'
            do {
                trimmedAddrChars[j++] = addrChars[i++];
            } while (i < addrChars.length && addrChars[i - 1] != ':');
        }

        String trimmedAddr = new String(trimmedAddrChars).trim();

        // if the address had :: then write its zero fields out, so the longest run is chosen below
        if (addr.indexOf("::") > -1) {
            trimmedAddr = expandDoubleColon(trimmedAddr);
        }

        // Find longest run of zero fields
        int start = -1;
        int end = -1;
        int curStart;
        int curEnd;

        String[] addrChunks = trimmedAddr.split(":");
        // A run counts only with two or more zero fields, since l must exceed the initial width 0;
        // the strict '>' keeps the first of equal runs. Example: 2001:db8:0:0:1:0:0:0 picks fields
        // 5..7 and gives 2001:db8:0:0:1::.
        for (i = 0; i < addrChunks.length; i++) {
            if ("0".equals(addrChunks[i])) {
                if (i > start) { // got a '0', not in run
                    curStart = i;
                    curEnd = i;

                    // Loop until not zero
                    int l = 0;
                    while (i + l + 1 < addrChunks.length && "0".equals(addrChunks[i + l + 1])) {
                        l++;
                    }
                    if (l > (end - start)) {
                        start = curStart;
                        end = curEnd + l;
                        i = curEnd + l;
                    }
                }
            }
        }

        if (start > -1) {
            // all fields are zero
            if (start == 0 && end == addrChunks.length - 1) {
                return "::";
            }

            StringBuilder sb = new StringBuilder();

            // before start
            for (i = 0; i < start; i++) {
                sb.append(addrChunks[i]).append(':');
            }
            // a zero run at the beginning or at the end needs an extra ':' to form '::'
            if (start == 0 || end == addrChunks.length - 1) {
                sb.append(':');
            }

            // after end
            for (i = end + 1; i < addrChunks.length; i++) {
                sb.append(':').append(addrChunks[i]);
            }

            trimmedAddr = sb.toString();
        }
        return trimmedAddr;
    }

    private static String expandDoubleColon(String a) {
        int idx = a.indexOf("::");
        String head = a.substring(0, idx);
        String tail = a.substring(idx + 2);
        int fields = 0;
        for (String s : (head + ":" + tail).split(":")) {
            if (s.length() > 0) {
                fields += s.indexOf('.') > -1 ? 2 : 1;
            }
        }
        StringBuilder sb = new StringBuilder(head);
        for (int k = fields; k < 8; k++) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append('0');
        }
        if (tail.length() > 0) {
            sb.append(':').append(tail);
        }
        return sb.toString();
    }

}

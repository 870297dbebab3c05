/*
 * Static helpers for the admin client. They convert between dotted IPv4 text and a long, and parse
 * numbers leniently with a caller default. They split comma-separated id lists, round values, and
 * make random passwords from the browser crypto API. They also format service state, byte sizes
 * and timestamps for display. Most parsers swallow exceptions and fall back instead of throwing.
 * The list helpers rely on safeParseInt, and getServiceBlockingState relies on longDateToText.
 */
package com.pelvora.pelvora4.wa.types;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.NumberFormat;
import com.pelvora.pelvora4.types.obj4_service;

import java.util.Date;

/**
 * This is utility helper class.
 *  
 */
public class WAUtils
{
    public final static long KILOBYTE = 1024;
    public final static long MEGABYTE = KILOBYTE * 1024;
    public final static long GIGABYTE = MEGABYTE * 1024;
    public final static long TERABYTE = GIGABYTE * 1024;

    public static void init(boolean is_passwords_lowercase)
    {
        passwords_lowercase = is_passwords_lowercase;
    }

    public static String longToString(long i)
    {
        return "" + ((i >> 24) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + (i & 0xFF);
    }

    /**
     * Place values of the four dotted parts, most significant first.
     */
    public static long[] powers = { 0x1000000, 0x10000, 0x100, 0x1 };

    public static long stringToLong(String addr)
    {
        long num = 0;
        try
        {
            String[] addrArray = addr.split("\\.");

            for (int i = 0; i < addrArray.length; i++)
            {
                num += ((Integer.parseInt(addrArray[i]) % 256 * powers[i]));
            }
        }
        catch (Exception e)
        {
        }
        return num;
    }

    public static int safeParseInt(String value, int r)
    {
        int m = r;
        try
        {
            int k = value.indexOf(':');
            // Only the text before the first ':' is parsed, so "8080:tcp" gives 8080. Surrounding
            // spaces make parsing fail, which returns the default.
            if (k != -1) value = value.substring(0, k);

            m = Integer.parseInt(value);
        }
        catch (Exception e)
        {
        }
        return m;
    }

    public static double safeParseDouble(String value, double r)
    {
        double m = r;
        try
        {
            m = Double.parseDouble(value);
        }
        catch (Exception e)
        {
        }
        return m;
    }

    public static long safeParseLong(String value, long r)
    {
        long m = r;
        try
        {
            m = Long.parseLong(value);
        }
        catch (Exception e)
        {
        }
        return m;
    }

    public static boolean isInList(String current_list, int match)
    {
        if (current_list == null) return false;
        String[] ids = current_list.split(",");
        if (ids == null) return false;
        for (int i = 0; i < ids.length; i++)
        {
            // Entries that fail to parse count as 0, so "1,5,7" with 5 gives true.
            if (safeParseInt(ids[i], 0) == match) return true;
        }
        return false;
    }

    public static int[] splitList(String current_list)
    {
        if (current_list == null) return new int[0];
        String[] ids = current_list.split(",");
        if (ids == null) return new int[0];

        int[] ret = new int[ids.length];
        for (int i = 0; i < ids.length; i++)
        {
            ret[i] = safeParseInt(ids[i], 0);
        }
        return ret;
    }

    public static double round(double value, int decimal)
    {
        long d = 1;
        int c = decimal < 0 ? -decimal : decimal;
        for (int i = 0; i < c; i++)
            d = d * 10;
        // With decimal 2, 3.14159 becomes round(314.159) / 100 = 3.14. With decimal -2, 1234
        // becomes round(12.34) * 100 = 1200.
        if (decimal >= 0) return ((double) Math.round(value * d)) / (double) d;
        else
            return Math.round(value / d) * d;
    }

    public static int DECIMAL = 2;

    public static double round(double value)
    {
        // Subtracting 0.001 first makes halves round down, so 2.005 becomes 2.004 and rounds to
        // 2.0.
        return round(value - 0.001, DECIMAL);
    }

    public static boolean passwords_lowercase = false;

    /**
     * Generates password with len chars.
     * 
     * @return password
     */
    public static char[] genPassword(int len)
    {
        char[] buf = new char[len];
        char c;
        for (int i = 0; i < buf.length; i++)
        {
            do
            {
                // Draws from 0 to 121 and retries until the character is a digit or a lowercase
                // letter.
                c = (char) nextCryptoInt(122);
            }
            while ((c < '0' || c > '9') && (c < 'a' || c > 'z'));
            buf[i] = c;

        }
        return buf;
    }

    /**
     * JSNI code that runs in the browser and uses window.crypto, or msCrypto where only that
     * exists. Values at or above the largest multiple of upperBound below 2^32 are redrawn so the
     * modulo has no bias. For 122, that limit is 4294967296 - 118 = 4294967178.
     */
    private static native int nextCryptoInt(int upperBound) /*-{
        var c = $wnd.crypto || $wnd.msCrypto;
        var buf = new Uint32Array(1);
        var limit = 4294967296 - (4294967296 % upperBound);
        do {
            c.getRandomValues(buf);
        } while (buf[0] >= limit);
        return buf[0] % upperBound;
    }-*/;

    public static String getServiceBlockingState(obj4_service se)
    {
        String out = "";

        // Deletion is checked first, then expiry; either one returns at once without listing
        // blocks. Expiry is skipped when valid_until is 0 or 1.
        if (se.getWhen_deleted() > 0) return "DELETED";

        if (se.getValid_until() > 1 && se.getValid_until() < System.currentTimeMillis()) return "INACTIVE";

        if (se.getBlocked_by_admin() > 0)
        {
            out += "ADM_BLK [" + longDateToText(se.getBlocked_by_admin()) + "]";
        }

        if (se.getBlocked_by_user() > 0)
        {
            out += (out.length() > 0 ? "\n" : "") + "USR_BLK [" + longDateToText(se.getBlocked_by_user()) + "]";
        }

        if (se.getBlocked_by_billing() > 0)
        {
            out += (out.length() > 0 ? "\n" : "") + "BILL_BLK [" + longDateToText(se.getBlocked_by_billing()) + "]";
        }

        // Each set block adds one line with its time. Only a service with no blocks reads ACTIVE.
        if (out.length() == 0) out = "ACTIVE";

        return out;
    }

    public static String bytesToString(long bytes)
    {
        NumberFormat f = NumberFormat.getFormat("###,###,###,###,###.##");

        // Below 10 KB the plain number is returned without a unit, so 5000 gives "5,000" and 15360
        // gives "15 Kb".
        if (bytes < 10 * KILOBYTE)
        {
            return f.format(bytes);
        }
        else if (bytes >= 10 * KILOBYTE && bytes < MEGABYTE)
        {
            return f.format(((double) bytes / (double) KILOBYTE)) + " Kb";
        }
        else if (bytes >= MEGABYTE && bytes < GIGABYTE)
        {
            return f.format(((double) bytes / (double) MEGABYTE)) + " Mb";
        }
        else if (bytes >= GIGABYTE && bytes < TERABYTE)
        {
            return f.format(((double) bytes / (double) GIGABYTE)) + " Gb";
        }
        else if (bytes >= TERABYTE)
        {
            return f.format(((double) bytes / (double) TERABYTE)) + " Tb";
        }
        return "too much!";
    }

    public static String longDateToText(long date)
    {
        // 0 and 1 are special values, shown as "past" and as the infinity sign.
        if (date == 0) return "past";
        if (date == 1) return "\u221e";
        DateTimeFormat fmt = DateTimeFormat.getFormat("dd.MM.yyyy HH:mm:ss");
        return fmt.format(new Date(date));
    }

    public static String trimString(String str, int i)
    {
        // A string exactly i long still gets "..." appended, so trimString("abc", 3) gives
        // "abc...".
        if (str.length() < i)
        {
            return str;
        }
        return str.substring(0, i) + "...";
    }

    public static double parseDouble(String s)
    {
        if (s == null) return 0;
        try
        {
            return Double.parseDouble(s);
        }
        catch (NumberFormatException e)
        {
            // On a first failure, commas become dots when any comma is present, so "1,5" gives
            // 1.5. Otherwise dots become commas. The second parse can still throw.
            char ds = (s.indexOf(',') >= 0 ? '.' : ',');
            char oldChar = (ds == ',' ? '.' : ',');
            s = s.replace(oldChar, ds);
            return Double.parseDouble(s);
        }
    }
}

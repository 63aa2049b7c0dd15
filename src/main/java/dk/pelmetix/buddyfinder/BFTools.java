/*
 * Static helpers for the app's display and data code: a SHA-256 hex digest, unboxing an Integer
 * collection into an int array, Danish relative-time and distance texts, and turning a Location
 * into a LatLng. The methods share only the constants below and keep no state between calls.
 */
package dk.pelmetix.buddyfinder;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Locale;

public class BFTools {
    /**
     * Formatting with this locale writes a decimal comma, which gives "1,2 km" rather than "1.2
     * km".
     */
    private static final Locale LOCALE_DANISH = new Locale("da", "DK");

    /**
     * Thresholds for getTimeText; each bucket uses integer division, so 119 seconds still reads as
     * 1 minute.
     */
    private static final long MILLIS_PER_MINUTE = 60 * 1000;
    private static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
    private static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

    /**
     * Lower-case hex of the SHA-256 of the string's UTF-8 bytes, 64 characters long.
     */
    public static String sha256(String text) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking turns the signed byte into 0..255, so each byte gives exactly two digits,
            // e.g. -1 becomes "ff" and 10 becomes "0a".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Unboxes in the collection's iteration order; an empty collection gives an empty array, and a
     * null element throws NullPointerException when unboxed.
     */
    public static int[] collectionToIntArray(Collection<Integer> collection) {
        int[] result = new int[collection.size()];
        int i = 0;
        for (Integer value : collection) {
            result[i++] = value;
        }
        return result;
    }

    /**
     * Danish text for how long ago a timestamp (ms) was, e.g. "for 5 minutter siden". Less than a
     * minute ago, or a time in the future, gives "lige nu".
     */
    public static String getTimeText(Context context, long timestamp) {
        long millisAgo = System.currentTimeMillis() - timestamp;

        // A future timestamp makes millisAgo negative, which lands here too.
        if (millisAgo < MILLIS_PER_MINUTE) {
            return "lige nu";
        } else if (millisAgo < MILLIS_PER_HOUR) {
            long minutes = millisAgo / MILLIS_PER_MINUTE;
            return String.format("for %d %s siden", minutes, minutes == 1 ? "minut" : "minutter");
        } else if (millisAgo < MILLIS_PER_DAY) {
            // Example: 90 minutes ago is 5,400,000 ms, and dividing by 3,600,000 gives 1, so "for
            // 1 time siden".
            long hours = millisAgo / MILLIS_PER_HOUR;
            return String.format("for %d %s siden", hours, hours == 1 ? "time" : "timer");
        } else {
            long days = millisAgo / MILLIS_PER_DAY;
            return String.format("for %d %s siden", days, days == 1 ? "dag" : "dage");
        }
    }

    /**
     * Distance between two points, in whole metres below 1 km ("350 m"), else in kilometres with
     * one decimal ("1,2 km"). Gives an empty string when either point is null (no fix yet).
     */
    public static String getDistanceString(LatLng a, LatLng b) {
        if (a == null || b == null) {
            return "";
        }

        float[] results = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
        // Rounding happens before the 1000 m test, so 999.6 m becomes 1000 and is shown as "1,0
        // km".
        long metres = Math.round(results[0]);

        if (metres < 1000) {
            return String.format(LOCALE_DANISH, "%d m", metres);
        } else {
            // Example: 1234 m gives 1.234, printed as "1,2 km".
            return String.format(LOCALE_DANISH, "%.1f km", metres / 1000.0);
        }
    }

    /**
     * Null in gives null out.
     */
    public static LatLng locationToLatLng(Location location) {
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }
}

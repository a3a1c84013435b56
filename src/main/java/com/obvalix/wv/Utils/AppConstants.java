/*
 * Holds app-wide static helpers: the newest coordinates written by LocationService's listener, the
 * API base address, a connectivity check, simple input checks and current date and time strings.
 * lat and lng are shared mutable state; every method keeps no state of its own.
 */
package com.obvalix.wv.Utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppConstants {

    /**
     * Decimal strings of the newest fix, set together on each fix; both stay null until the first
     * fix.
     */
    public static String lat;
    public static String lng;

    /**
     * Base address of the web API; the JVM system property "api.url" points it elsewhere.
     **/
    public static String apiUrl() {
        return System.getProperty("api.url", "http://203.0.113.10:160/api/Home/");
    }

    /**
     * Returns true when any Wi-Fi or mobile network reports itself both connected and available;
     * other network types are ignored, and a null array gives false.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean wifiDataAvailable = false;
        boolean mobileDataAvailable = false;

        NetworkInfo[] networkInfoArray = connectivityManager.getAllNetworkInfo();

        if (networkInfoArray != null) {
            for (NetworkInfo networkInfos : networkInfoArray) {

                if (networkInfos.getType() == ConnectivityManager.TYPE_WIFI) {
                    if (networkInfos.isConnected())
                        if (networkInfos.isAvailable())
                            wifiDataAvailable = true;
                }
                if (networkInfos.getType() == ConnectivityManager.TYPE_MOBILE) {
                    if (networkInfos.isConnected())
                        if (networkInfos.isAvailable())
                            mobileDataAvailable = true;
                }
            }
        }
        return mobileDataAvailable || wifiDataAvailable;
    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[\\w\\.'-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Checks that the string is not null or empty; otherwise shows the message as a toast.
     **/
    public static boolean nullCheck(Activity activity, String str, String message) {
        int strLength = 0;
        if (str == null) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            strLength = str.length();
            // A string of only spaces has length above zero and passes; only null and "" show the
            // toast.
            if (strLength > 0) {
                return true;
            } else {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }


    /**
     * Today's date as yyyy-MM-dd in the default time zone.
     */
    public static String date() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
        String strDt = simpleDate.format(calendar.getTime());
        return strDt;

    }

    public static String formatTIme(String time) {
        return time;
    }

    public static String time() {
        Calendar calendar = Calendar.getInstance();
        // 12-hour clock with an AM/PM marker, e.g. 02:05:09 PM; the marker text follows the
        // default locale.
        SimpleDateFormat simpleDate = new SimpleDateFormat("hh:mm:ss a");
        String strDt = simpleDate.format(calendar.getTime());
        return strDt;

    }

    /**
     * Returns "yyyy-MM-dd HH:mm:ss" on a 24-hour clock, unlike time().
     */
    public static String getDate() {
        String date = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        String time = new SimpleDateFormat("HH:mm:ss").format(Calendar.getInstance().getTime());

        return date + " " +time;
    }
}

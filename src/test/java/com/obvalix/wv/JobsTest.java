/*
 * Robolectric tests that drive the app's screens and LocationService end to end against an
 * ApiServer on a loopback port that knows employee e1 with password pw1. setUp sets the api.url
 * property to that server's address, resets the shared static location and GPS state, turns the
 * GPS provider on and sets the device id, so every test starts from the same state; tearDown stops
 * the server. Replies come back on background threads and are posted to the main looper, so the
 * tests poll with await, which idles that looper between checks. They then read the server's log
 * to see what the app uploaded.
 */
package com.obvalix.wv;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jaredrummler.android.device.DeviceName;
import com.obvalix.wv.Beans.UserBean;
import com.obvalix.wv.Services.LocationService;
import com.obvalix.wv.Utils.AppConstants;
import com.obvalix.wv.Utils.DBHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of ../shared/JOBS.md, run through the app's own classes against the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private Application app;
    private ApiServer server;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port, and url() reports the one it picked.
        server = new ApiServer(0, "e1:pw1");
        System.setProperty("api.url", server.url());
        // These statics can outlive a single test, so they are cleared here to keep one test's fix
        // or GPS flag out of the next.
        AppConstants.lat = AppConstants.lng = null;
        MainActivity.isGpsON = false;
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // With the provider enabled, MainActivity.onResume sets isGpsON to true, as
        // mainScreenStartsTrackingOnceLocationIsAllowed checks.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // registerThisDevice later switches this id to "device-b", so the server sees a second
        // phone for the same employee.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls the condition every 20 ms for up to 10 s, idling the main looper after each sleep so
     * that callbacks posted from network threads run. It checks before the first sleep, so a
     * condition that is already true returns at once, and it fails with "timed out" once the
     * deadline passes.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Only the most recent toast counts, so a matching toast no longer matches once a later toast
     * has appeared.
     */
    private static Callable<Boolean> toast(String text) {
        return () -> text.equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Peeks without taking the intent, so it stays queued for assertForwarded to consume.
     */
    private static Callable<Boolean> opened(Activity activity) {
        return () -> shadowOf(activity).peekNextStartedActivity() != null;
    }

    /**
     * Builds a fresh Login through setup (create, start, resume), fills in both fields and clicks
     * login. The outcome is usually asynchronous, but an empty id is rejected at once with no
     * dialog, as logIn shows.
     */
    private Login login(String id, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(id);
        ((EditText) login.findViewById(R.id.pass)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    private void assertForwarded(Activity login) {
        // Takes the queued intent, so each call checks a different start.
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Uses exact equality, so the intent must carry these two flags and no others:
        // MainActivity opens as a new task with the back stack cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        // Proves that the login saved user e1 in the local database.
        assertEquals("e1", new DBHandler(app).getUser().user_id);
        assertTrue(login.isFinishing());
    }

    @Test
    public void logIn() throws Exception {
        // An empty id yields the version label, an immediate toast and no progress dialog, so no
        // request was sent.
        Login empty = login("", "pw1");
        assertEquals("V1.0", ((TextView) empty.findViewById(R.id.versionname)).getText().toString());
        assertEquals("Please enter User Id", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // The server answers Flag 0 for a wrong password, and the app only shows a toast.
        login("e1", "wrong");
        await(toast("User not found please check your credential"));

        Login good = login("e1", "pw1");
        await(opened(good));
        assertForwarded(good);
    }

    @Test
    public void registerThisDevice() throws Exception {
        // The first login binds e1 to device-a on the server.
        Login first = login("e1", "pw1");
        await(opened(first));
        // Takes the first login's MainActivity intent so it cannot be mistaken for the second
        // login's.
        shadowOf(first).getNextStartedActivity();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-b");
        // Clearing the local user means the user check in assertForwarded proves that the second
        // login saved e1 again.
        new DBHandler(app).deleteUser();

        Login login = login("e1", "pw1");
        // The second login comes from device-b while e1 is bound to device-a, so ApiServer answers
        // Flag 1 and the app asks in an AlertDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted before the button states are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(login.findViewById(R.id.login).isEnabled());
        assertEquals(View.VISIBLE, login.findViewById(R.id.register).getVisibility());

        // Clicking register is what completes the login from the new device.
        login.findViewById(R.id.register).performClick();
        await(opened(login));
        assertForwarded(login);
    }

    @Test
    public void uploadVisit() throws Exception {
        // Puts the fix straight into AppConstants, so this test needs neither GPS nor the service.
        storeUser();
        AppConstants.lat = "12.5";
        AppConstants.lng = "77.25";
        ActivityController<UploadEmployeeLocation> screen = Robolectric.buildActivity(UploadEmployeeLocation.class).setup();
        UploadEmployeeLocation upload = screen.get();
        upload.findViewById(R.id.submit).performClick();
        // Submitting with no option chosen is refused locally, with a toast and no upload.
        assertEquals("Please select any one option", ShadowToast.getTextOfLatestToast());

        upload.findViewById(R.id.dealer).performClick();
        upload.findViewById(R.id.submit).performClick();
        await(() -> upload.isFinishing());
        assertEquals("Location Updated Successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.log.size());
        Map<String, String> row = server.log.get(0);
        assertEquals("e1", row.get("EmployeeID"));
        assertEquals("12.5", row.get("Lat"));
        assertEquals("77.25", row.get("Long"));
        // Choosing dealer sets only Dealer to 1, so the four flags, joined in the order Retailer,
        // Mechanic, Dealer, Other, read "0 0 1 0".
        assertEquals("0 0 1 0", row.get("Retailer") + " " + row.get("Mechanic") + " " + row.get("Dealer") + " " + row.get("Other"));
        assertEquals("1.0", row.get("Additional3"));

        // After the screen is destroyed, a "latlong" broadcast must leave pointsBean null, which
        // holds only if the screen stopped listening when it closed.
        screen.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("latlong").putExtra("lat", "13.0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("a closed screen still takes fixes", upload.pointsBean);
    }

    private void storeUser() {
        UserBean user = new UserBean();
        user.user_id = "e1";
        user.password = "pw1";
        new DBHandler(app).addUser(user);
    }

    @Test
    public void mainScreenStartsTrackingOnceLocationIsAllowed() {
        storeUser();
        // Permission was never granted here, so onCreate only requests it and no service starts
        // yet.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainActivity.isGpsON);
        assertNull(shadowOf(app).getNextStartedService());

        // Calls the permission callback by hand with a grant, standing in for the user's answer to
        // the system prompt.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        assertEquals("e1", service.getStringExtra("id"));

        main.findViewById(R.id.upload).performClick();
        assertEquals(UploadEmployeeLocation.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.check).performClick();
        assertEquals(LocationCheck.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * These are set by startTracking and read by the tracking tests that call it.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<LocationCheck> check;
    private ListView list;

    /** Opens the main screen and Location check as the user does, and runs the service MainActivity starts. */
    private ServiceController<LocationService> startTracking() {
        storeUser();
        // Granted before setup, so onCreate takes the direct path and starts the service itself.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.check).performClick();
        // Built from the intent that the check button started, so LocationCheck receives exactly
        // what the app sends it.
        check = Robolectric.buildActivity(LocationCheck.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        list = check.get().findViewById(R.id.latlonglist);
        // Built from the intent MainActivity passed to startService, so the service gets the "id"
        // extra; startCommand receives flags 0 and start id 1.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, shadowOf(app).getNextStartedService());
        service.create().startCommand(0, 1);
        // Runs callbacks posted during start, such as GoogleApiClient's onConnected, so location
        // updates are registered before any fix is fed in.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Feeds one GPS fix through the shadow LocationManager. Both wall-clock time and elapsed time
     * are filled in so the fix is complete, then the looper is idled so listeners on the main
     * looper receive it.
     */
    private void fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Renders the row at index through the list's adapter, with no recycled view, and reads the
     * text of one field.
     */
    private String row(int index, int field) {
        View row = list.getAdapter().getView(index, null, list);
        return ((TextView) row.findViewById(field)).getText().toString();
    }

    /**
     * Moves the main looper's clock on by a minute to fire the periodic upload, then waits until
     * the server holds rows entries in total, a running count rather than the number of new
     * entries.
     */
    private void minute(int rows) throws Exception {
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        await(() -> server.log.size() == rows);
    }

    @Test
    public void trackingUploadsEachMinuteAndLocationCheckListsTheFixes() throws Exception {
        // The flow is two fixes 0.005° of latitude apart with one upload after each; the first
        // upload reports distance "0.00", the second reports the distance moved.
        startTracking();
        fix(12.5, 77.25, 5f);
        assertEquals("12.5", AppConstants.lat);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first fix puts up notification 0 with this text, on channel "10001" at default
        // importance.
        assertEquals("Location set by GPS", shadowOf(notifications).getNotification(0).extras.getString("android.text"));
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("10001").getImportance());
        minute(1);
        await(toast("New location uploaded..."));
        fix(12.505, 77.25, 7f);
        minute(2);

        Map<String, String> first = server.log.get(0), second = server.log.get(1);
        assertEquals("e1", first.get("EmployeeID"));
        assertEquals("0.00", first.get("Additional1"));
        assertEquals("e1 12.505 77.25", second.get("EmployeeID") + " " + second.get("Lat") + " " + second.get("Long"));
        // 0.005° is 8.727e-5 rad, and on a sphere of radius 6371009 m that is about 556 m; the
        // uploaded Additional1 must be within 1 m of it.
        double metres = Math.toRadians(0.005) * 6371009;
        assertEquals(metres, Double.parseDouble(second.get("Additional1")), 1);
        // Additional2 is the fix's accuracy of 7f written as "7.0", and Additional3 is the device
        // name.
        assertEquals("7.0", second.get("Additional2"));
        assertEquals(DeviceName.getDeviceName(), second.get("Additional3"));

        assertEquals(2, list.getAdapter().getCount());
        // The newest fix comes first: row 0 is the second fix with GPS status "on", and row 1 is
        // the first fix.
        assertEquals("12.505 on", row(0, R.id.latitude) + " " + row(0, R.id.gpstatus));
        assertEquals("12.5 77.25", row(1, R.id.latitude) + " " + row(1, R.id.longitude));

        // The third upload happens after LocationCheck is destroyed, and the list it left behind
        // must stay at two rows.
        check.pause().stop().destroy();
        minute(3);
        assertEquals("a closed screen still lists fixes", 2, list.getAdapter().getCount());
    }

    @Test
    public void gpsOffSendsNothing() throws Exception {
        startTracking();
        fix(12.5, 77.25, 5f);
        // Pausing and resuming the main screen makes onResume read the now-disabled provider and
        // set isGpsON to false.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.pause().resume();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // The next minute's tick then finds no usable fix: it shows a toast, lists a row with
        // status "off" and sends nothing.
        assertEquals("Location not found", ShadowToast.getTextOfLatestToast());
        assertEquals("off", row(0, R.id.gpstatus));
        // Gives any stray network thread time to reach the server before the log is checked to be
        // empty.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.log.isEmpty());
    }

    @Test
    public void stopControlStopsTracking() {
        LocationService service = startTracking().get();
        // Tracking holds exactly one GPS listener, and the stop button's broadcast must remove it
        // and end both the foreground state and the service.
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        main.get().findViewById(R.id.stop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

/*
 * Runs a background service that tracks the device through the fused location provider and reports
 * the newest position to the server once a minute. onCreate posts a status notification, builds
 * and connects the Google API client and, on Android O and later, moves itself to the foreground.
 * onConnected then requests a fix every three seconds and arms the upload runnable. The location
 * listener only records each fix. The runnable broadcasts the latest fix locally every 60 seconds
 * and uploads it with the user id taken from onStartCommand. An accepted upload moves previous to
 * that point, so the next upload reports the distance travelled since. A local "stopservice"
 * broadcast or removal from recents cancels the timer, stops updates and ends the service.
 */
package com.obvalix.wv.Services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.jaredrummler.android.device.DeviceName;
import com.obvalix.wv.MainActivity;
import com.obvalix.wv.R;
import com.obvalix.wv.Utils.AppConstants;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{

    /**
     * Built and connected in initGoogleAPIClient during onCreate, used by every fused-location
     * call, and disconnected in stopLocationUpdate.
     */
    private GoogleApiClient mGoogleApiClient;
    private boolean isFirstLocation = true;
    /**
     * latestLocation is overwritten by every listener callback and is what the upload timer sends;
     * it stays null until the first fix arrives.
     */
    Location mLocation, latestLocation;
    /**
     * current is the newest fix as a LatLng; previous changes only when the server accepts an
     * upload, so the reported distance is measured from the last accepted point, not from the last
     * fix.
     */
    LatLng current, previous;
    String url = "http://portal.example:120/dsr/Home.aspx";
    /**
     * Employee id sent with every upload; it stays empty until a start intent carries an "id"
     * extra.
     */
    String userid = "";
    /**
     * Set on the first fix so the "Location set by GPS" notification is posted once per service
     * instance.
     */
    public boolean islocationset = false;
    /**
     * Incremented on every timer tick, whether or not an upload happens; sent as "id" in the
     * "latlong" broadcast and echoed as "check" in "latlongcheck" when the server accepts that
     * tick's upload, e.g. the third tick sends "3" and its confirmation carries "3".
     */
    int uploadcounter = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Toast.makeText(this, "Location service started", Toast.LENGTH_SHORT).show();
        // Both this and the later "Location set by GPS" message go through createNotification with
        // id 0, so the second replaces the first.
        createNotification("FieldTrack", "Searching for location ");

        //Initilazing location services
        initGoogleAPIClient();

        //For android oreo allow us to run service in background
        startServiceOreoCondition();

        // Registered once here and unregistered in both onTaskRemoved and onDestroy; it listens on
        // the app-local broadcast bus only.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(receiver, new IntentFilter("stopservice"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand can run many times; each start carrying an "id" extra replaces the user
        // id, while a start without it, or with a null intent, keeps the current value.
        if(intent != null && intent.hasExtra("id")){
            userid = intent.getStringExtra("id");
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Toast.makeText(this, "Swiped from recent...", Toast.LENGTH_SHORT).show();
        // The runnable re-posts itself every minute, so it is removed first to stop further
        // uploads before the client is disconnected.
        handler.removeCallbacks(runnable);
        stopLocationUpdate();

        // On O and later the service was put in the foreground, so the notification is removed as
        // it stops; older versions never called startForeground and need only stopSelf.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForegroundService();
        } else {
            stopSelf();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * On Android O and later, creates a silent channel (IMPORTANCE_NONE) and calls startForeground
     * with a notification on it so the system keeps the service running in the background; below O
     * it does nothing.
     */
    private void startServiceOreoCondition() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String CHANNEL_ID = "my_service";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "My Background Service",
                    NotificationManager.IMPORTANCE_NONE);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build();

            startForeground(101, notification);

        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }


    @Override
    public void onDestroy() {

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        startLocationUpdates();

    }


    /**
     * Requests high-accuracy fixes every 3000 ms, no faster than 3000 ms, and arms the first
     * upload 60000 ms later. Each call posts another runnable chain, so it is meant to run once
     * per connection.
     */
    protected void startLocationUpdates() {

        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(3000);
        locationRequest.setFastestInterval(3000);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Toast.makeText(getApplicationContext(),"Enable Permissions",Toast.LENGTH_LONG).show();
        }
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, locationListener);

        // Starts the self-repeating upload loop; after this the runnable schedules itself.
        handler.postDelayed(runnable, 60000); //upload every 1 minute

    }

    /**
     * Receives a fix roughly every three seconds and only records it in latestLocation, current
     * and the shared AppConstants.lat and lng strings; nothing is uploaded here, because the
     * minute timer picks up whichever fix is newest.
     */
    LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location) {

            latestLocation = location;
            Log.e("acccc",""+location.getAccuracy());
            current = new LatLng(location.getLatitude(), location.getLongitude());
            AppConstants.lat = "" + location.getLatitude();
            AppConstants.lng = "" + location.getLongitude();

            Log.e("latlong-new",location.getLatitude()+"--"+location.getLongitude());

            if (!islocationset)
            {
                islocationset = true;
                createNotification("FieldTrack", "Location set by GPS");
            }
        }
    };

    /**
     * Bound to the looper of the thread that constructs the service, the main thread, so the
     * runnable and its toasts run there.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        // Each run bumps the counter, broadcasts the newest fix as "latlong" with lat, long and
        // the counter, and then uploads only when a fix exists, the network is up and
        // MainActivity.isGpsON is true.
        public void run() {

            uploadcounter++;

            if(latestLocation != null){
                Intent in = new Intent("latlong");
                in.putExtra("lat",""+latestLocation.getLatitude());
                in.putExtra("long",""+latestLocation.getLongitude());
                in.putExtra("id",""+uploadcounter);
                LocalBroadcastManager.getInstance(LocationService.this).sendBroadcast(in);

                Log.e("latlong",""+latestLocation.getLatitude() +" -- "+latestLocation.getLongitude());
            }

            // The "Location not found" toast also appears when a fix exists but the network check
            // or the GPS flag fails.
            if (latestLocation != null && AppConstants.isNetworkAvailable(LocationService.this) && MainActivity.isGpsON)
            {
                UploadUserLocation(latestLocation, uploadcounter);
            }
            else
            {
                Log.e("location_data","location not found");
                Toast.makeText(LocationService.this, "Location not found", Toast.LENGTH_SHORT).show();
            }

            // Re-posting at the end keeps the loop alive even when the upload is skipped; only
            // handler.removeCallbacks(runnable) ends it.
            handler.postDelayed(this, 60000);

        }
    };

    /**
     * Metres between current and previous, kept across calls; it stays 0 until an upload has been
     * accepted and keeps its old value whenever either point is missing.
     */
    double distance = 0;
    String accuracy = "";
    /**
     * Sends one asynchronous GET to SaveLocationLog with the user id, coordinates, ANDROID_ID,
     * four empty party fields, the distance to two decimals, the fix accuracy and the device name;
     * the reply is handled in the listener below.
     */
    private void UploadUserLocation(final Location location, final int counter)
    {

        // Example: if the device moved 150 m since the last accepted upload, Additional1 is sent
        // as "150.00".
        if(current != null && previous != null){
            distance = SphericalUtil.computeDistanceBetween(
                    current, previous);
        }

        // Reset on every call so a fix without accuracy sends an empty string rather than the
        // previous value.
        accuracy = "";
        if (location.hasAccuracy())
            accuracy = String.valueOf(location.getAccuracy());

        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        /////ANNETWORK CALL
        AndroidNetworking.get(AppConstants.apiUrl() + "SaveLocationLog")
                .addQueryParameter("EmployeeID", userid)
                .addQueryParameter("Lat", ""+location.getLatitude())
                .addQueryParameter("Long", ""+location.getLongitude())
                .addQueryParameter("DeviceID", android_id)
                .addQueryParameter("Retailer", "")
                .addQueryParameter("Mechanic", "")
                .addQueryParameter("Dealer", "")
                .addQueryParameter("Other", "")
                .addQueryParameter("Additional1", String.format(Locale.US, "%.2f",distance)) //distance between lastlatlng
                .addQueryParameter("Additional2", accuracy)
                .addQueryParameter("Additional3", DeviceName.getDeviceName()) //model,device,
                .setTag("test")
                .setPriority(Priority.MEDIUM)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // Expects a JSON array whose first object has a "Flag" string, and any
                            // Flag other than "0" counts as accepted. Malformed JSON, an empty
                            // array or a missing Flag throws JSONException, which is only printed,
                            // so previous stays unchanged.
                            JSONArray array = new JSONArray(response);
                            JSONObject jsonObject = array.getJSONObject(0);
                            if (!jsonObject.getString("Flag").equals("0"))
                            {
                                // Advancing previous only on acceptance means a rejected or failed
                                // upload does not move the distance base.
                                previous = new LatLng(location.getLatitude(), location.getLongitude());
                                Intent in = new Intent("latlongcheck");
                                // The counter captured when the upload was sent lets a receiver
                                // match this confirmation to the "latlong" broadcast of the same
                                // tick.
                                in.putExtra("check",""+counter);
                                LocalBroadcastManager.getInstance(LocationService.this).sendBroadcast(in);

                                Log.e("location_data",location.getLatitude()+"--"+location.getLongitude());
                                Toast.makeText(LocationService.this, "New location uploaded...", Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Toast.makeText(LocationService.this, "User not found please check your credential", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(ANError anError) {

                        // Errors are only logged, with no retry; the next tick sends a fresh fix
                        // instead.
                        Log.e("serviceError",""+anError.getErrorBody() + "----"+anError.toString());

                    }

                });
    }

    /**
     * Registers this service for both connection callbacks; connect() returns at once, and the
     * outcome arrives later in onConnected or onConnectionFailed.
     */
    private void initGoogleAPIClient()
    {

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();
    }

    private void stopForegroundService() {

        // Stop foreground service and remove the notification.
        Log.d("logfromservice", "Stop foreground service.");
        // Removes the foreground notification before stopSelf ends the service.
        stopForeground(true);
        // Stop the foreground service.
        stopSelf();
    }

    /**
     * Removes the listener before disconnecting, and relies on mGoogleApiClient having been built
     * in onCreate.
     */
    protected void stopLocationUpdate() {

        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
        mGoogleApiClient.disconnect();

    }

    /**
     * Posts or replaces the status notification; on O and later it first creates channel "10001"
     * with lights, red colour and vibration, and attaches the notification to it.
     */
    public void createNotification(String title, String message)
    {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        int icon = R.mipmap.ic_launcher;
        mBuilder.setSmallIcon(icon);
        mBuilder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(android.provider.Settings.System.DEFAULT_NOTIFICATION_URI);
        NotificationManager mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelId = "10001";
            NotificationChannel mChannel = new NotificationChannel(channelId,
                    "NOTIFICATION_CHANNEL_NAME", importance);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(
                    new long[]{
                            100,
                            200,
                            300,
                            400,
                            500,
                            400,
                            300,
                            200,
                            400});
            mBuilder.setChannelId(channelId);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // Reusing id 0 every time replaces the earlier status text instead of stacking
        // notifications.
        mNotificationManager.notify(0, mBuilder.build());
    }

    /*Stops the service when a "stopservice" broadcast arrives*/
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs the same teardown as onTaskRemoved except unregistering, which onDestroy
            // handles once stopSelf ends the service.
            if (intent.getAction().equals("stopservice")) {
                Toast.makeText(LocationService.this, "Stop location service", Toast.LENGTH_SHORT).show();
                handler.removeCallbacks(runnable);
                stopLocationUpdate();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopForegroundService();
                } else {
                    stopSelf();
                }
            }
        }
    };
}

/*
 * Main menu screen whose buttons open the visit-upload screen, open the location-check list, or
 * broadcast a local "stopservice" intent to stop tracking. On creation it starts LocationService
 * once fine-location permission is held, either at once or later from the permission callback, and
 * passes the stored user's id as the "id" extra. Each resume refreshes the static isGpsON flag
 * from whether the GPS provider is enabled, so other classes can read it without a
 * LocationManager.
 */
package com.obvalix.wv;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.obvalix.wv.Services.LocationService;
import com.obvalix.wv.Utils.DBHandler;

public class MainActivity extends AppCompatActivity {

    /**
     * A static shared across the app: it stays false until the first onResume, and this class
     * writes it only there, so it can lag if GPS is toggled while the screen stays in front.
     */
    public static boolean isGpsON = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, UploadEmployeeLocation.class));
            }
        });
        findViewById(R.id.check).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, LocationCheck.class));
            }
        });
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // LocalBroadcastManager delivers only inside this process, to receivers registered
                // for the "stopservice" action; if none is registered, the intent is simply
                // dropped.
                LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("stopservice"));
            }
        });

        // When permission is already granted, tracking starts now; otherwise the start waits for
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationService();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isGpsON = ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked, so any result whose first entry is granted starts the
        // service; an empty result array, as from a cancelled request, starts nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationService();
        }
    }

    private void startLocationService() {
        Intent intent = new Intent(this, LocationService.class);
        // Assumes a user is already stored, as after login: if getUser() returns null, this line
        // throws NullPointerException.
        intent.putExtra("id", new DBHandler(this).getUser().user_id);
        startService(intent);
    }
}

/*
 * Lets the employee tag the current position as a retailer, mechanic, dealer or other visit and
 * send it to SaveLocationLog. The radio group listener keeps exactly one of four 0/1 flags set and
 * sets isSelected. Submit checks the network, then the selection, then that AppConstants.lat and
 * lng are non-empty, and only then calls UploadUserLocation. The request takes its coordinates
 * from AppConstants and the employee ID from the user DBHandler stored at login. A Flag other than
 * "0" closes the screen, while "0" or a network error leave it open for another try.
 */
package com.obvalix.wv;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.obvalix.wv.Beans.PointsBean;
import com.obvalix.wv.Utils.AppConstants;
import com.obvalix.wv.Utils.DBHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadEmployeeLocation extends AppCompatActivity {

    RadioGroup option;
    RadioButton retailer, mechanic, dealer, other;
    TextView submit;
    /**
     * All four flags stay 0 until the first choice; after any recognised choice exactly one of
     * them is 1. Each is sent as the text "0" or "1".
     */
    int retailerFlag = 0, mechanicFlag = 0, dealerFlag = 0, otherFlag = 0;
    /**
     * Only ever set to true, never back to false, so it records whether a choice has been made at
     * least once.
     */
    boolean isSelected = false;
    String versionName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_employee_location);
        option = findViewById(R.id.option);
        retailer = findViewById(R.id.retailer);
        mechanic = findViewById(R.id.mechanic);
        dealer = findViewById(R.id.dealer);
        other = findViewById(R.id.other);
        submit = findViewById(R.id.submit);
        option.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Every branch writes all four flags: picking dealer after retailer leaves
                // retailerFlag 0 and dealerFlag 1.
                if (i == R.id.retailer) {
                    isSelected = true;
                    retailerFlag = 1;
                    mechanicFlag = 0;
                    dealerFlag = 0;
                    otherFlag = 0;
                } else if (i == R.id.mechanic) {
                    retailerFlag = 0;
                    mechanicFlag = 1;
                    dealerFlag = 0;
                    otherFlag = 0;
                    isSelected = true;
                } else if (i == R.id.dealer) {
                    retailerFlag = 0;
                    mechanicFlag = 0;
                    dealerFlag = 1;
                    otherFlag = 0;
                    isSelected = true;
                } else if (i == R.id.other) {
                    retailerFlag = 0;
                    mechanicFlag = 0;
                    dealerFlag = 0;
                    otherFlag = 1;
                    isSelected = true;
                }
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order of these checks decides which toast is shown: no network first, then
                // no selection, then no location fix.
                if (AppConstants.isNetworkAvailable(UploadEmployeeLocation.this)) {
                    if (isSelected) {
                        // Both static coordinates must be non-null and non-empty; until something
                        // fills them, submit only shows the searching message and sends nothing.
                        if (AppConstants.lat != null && AppConstants.lat.length() > 0 && AppConstants.lng != null && AppConstants.lng.length() > 0) {
                            UploadUserLocation();
                        } else {
                            Toast.makeText(UploadEmployeeLocation.this, "Searching for location...", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(UploadEmployeeLocation.this, "Please select any one option", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(UploadEmployeeLocation.this, "Please check your internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //registering local broadcast receiver to get the latest latitude and longitude.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("latlong")
        );
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Holds only the most recent "latlong" broadcast, since each one replaces the previous bean.
     */
    PointsBean pointsBean;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("latlong")) {
                pointsBean = new PointsBean(); //keep the latest received location
                pointsBean.lat = intent.getStringExtra("lat");
                pointsBean.lng = intent.getStringExtra("long");
                pointsBean.id = intent.getStringExtra("id");
                // The time is stamped on receipt, not taken from the intent.
                pointsBean.time = AppConstants.time();
            }
        }
    };

    //call service to send location data to server
    private void UploadUserLocation() {
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.e("emp_log", "service_call");
        // Dismissed in both callbacks after an isShowing check, so every completed request closes
        // it.
        final ProgressDialog progressDialog = new ProgressDialog(UploadEmployeeLocation.this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        try {
            //taking application version name to send with the location data.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AndroidNetworking.get(AppConstants.apiUrl() + "SaveLocationLog")
                .addQueryParameter("EmployeeID", new DBHandler(UploadEmployeeLocation.this).getUser().user_id)
                .addQueryParameter("Lat", "" + AppConstants.lat)
                .addQueryParameter("Long", "" + AppConstants.lng)
                .addQueryParameter("DeviceID", deviceId)
                .addQueryParameter("Retailer", "" + retailerFlag)
                .addQueryParameter("Mechanic", "" + mechanicFlag)
                .addQueryParameter("Dealer", "" + dealerFlag)
                .addQueryParameter("Other", "" + otherFlag)
                .addQueryParameter("Additional1", "")
                .addQueryParameter("Additional2", "")
                .addQueryParameter("Additional3", versionName)
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("emp_log", "service_response");
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // The raw reply text is shown before parsing, so the user sees it even
                        // when the parsing below fails.
                        Toast.makeText(UploadEmployeeLocation.this, response, Toast.LENGTH_SHORT).show();

                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            JSONObject jobj = jsonArray.getJSONObject(0);
                            // Same reply shape as GetLogin: the Flag of the first array element.
                            // An empty array or a missing key only prints a stack trace, with no
                            // further toast.
                            String flag = jobj.getString("Flag");
                            if (!flag.equals("0")) {

                                Toast.makeText(UploadEmployeeLocation.this, "Location Updated Successfully", Toast.LENGTH_SHORT).show();
                                // On success the screen closes and returns to the previous
                                // activity; a "0" flag keeps it open with the selection intact.
                                finish();
                            } else {
                                Toast.makeText(UploadEmployeeLocation.this, "User not found please check your credential", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Logs the server's error body together with the error itself, since the
                        // toast shows only a generic message.
                        Log.e("serviceError", anError.getErrorBody() + "----" + anError.toString());
                        Toast.makeText(UploadEmployeeLocation.this, "Location not updated, please try again", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}

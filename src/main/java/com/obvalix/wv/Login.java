/*
 * Signs an employee in, or registers this device, through a GET to GetLogin that sends the ID, the
 * password and the device's ANDROID_ID. Both buttons run validate first, which also copies the
 * field text into email_s and pass_s for the later steps to read. The Flag of the first object in
 * the JSON reply decides the outcome: "0" rejects the user, and "1" on a login asks the user to
 * register this device. Any other flag, or "1" on a register, saves the credentials locally and
 * opens MainActivity as a fresh task. Network errors and parse errors both end with the same retry
 * message.
 */
package com.obvalix.wv;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.obvalix.wv.Beans.UserBean;
import com.obvalix.wv.Utils.AppConstants;
import com.obvalix.wv.Utils.CustomProgressDialog;
import com.obvalix.wv.Utils.DBHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {
    EditText email, pass;
    TextView login, register;
    String email_s, pass_s;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        try {
            // Reads the installed version for the label; if the lookup fails, the label is left as
            // the layout set it.
            PackageInfo packageInfo= getPackageManager().getPackageInfo(getPackageName(),0);
            String verName= packageInfo.versionName;
            TextView versionname=findViewById(R.id.versionname);
            versionname.setText("V"+verName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        email = findViewById(R.id.email);
        pass = findViewById(R.id.pass);
        login = findViewById(R.id.login);
        register = findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate()) {
                    // Register calls the same endpoint as login; the type only changes how a Flag
                    // of "1" is handled.
                    Login("register");
                }
            }
        });
        login.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onClick(View view) {
                if (validate()) {
                    Login("login");
                }
            }
        });

    }

    private boolean validate() {
        // These fields are read later by Login and forwardUser, so validate must run before either
        // of them.
        email_s = email.getText().toString();
        pass_s = pass.getText().toString();

        // The user ID is checked before the password, so only one toast appears even when both
        // fields are empty.
        if (email_s == null || email_s.length() <= 0) {
            Toast.makeText(this, "Please enter User Id", Toast.LENGTH_SHORT).show();
            return false;
        } else if (pass_s == null || pass_s.length() <= 0) {
            Toast.makeText(this, "Please enter password", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void Login(final String type) {
        // The dialog is dismissed in both onResponse and onError, so every completed request
        // closes it.
        final CustomProgressDialog dialog = new CustomProgressDialog(this, "");
        dialog.show();
        // ANDROID_ID is sent as DeviceID; the server's Flag "1" reply is how a device mismatch
        // comes back.
        String deviceid = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        AndroidNetworking.get(AppConstants.apiUrl() + "GetLogin")
                .addQueryParameter("EmployeeID", email_s)
                .addQueryParameter("Password", pass_s)
                .addQueryParameter("DeviceID", deviceid)
                .setTag("test")
                .setPriority(Priority.HIGH)
                .build()
                .getAsString(new StringRequestListener() {
                    @Override
                    public void onResponse(String response) {
                        dialog.dismiss();
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            // Only the first element is read; an empty array or a missing "Flag"
                            // throws JSONException and ends in the catch below.
                            JSONObject jobj = jsonArray.getJSONObject(0);
                            String flag = jobj.getString("Flag");
                            if (!flag.equals("0")) {
                                if (flag.equals("1")) { // Flag 1: this device is not the one registered for the user.
                                    if (type.equals("login")) {
                                        new AlertDialog.Builder(Login.this).setTitle(getResources().getString(R.string.app_name))
                                                .setMessage("You have login with different device. please register this device to continue. ")
                                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                        // After this dialog the only way forward is the
                                                        // register button, which resends the same
                                                        // credentials as "register" so that a Flag of "1"
                                                        // then forwards the user.
                                                        login.setAlpha(.5f);
                                                        login.setEnabled(false);
                                                        register.setVisibility(View.VISIBLE);
                                                    }
                                                }).show();
                                    } else { // register scenario.
                                        forwardUser();
                                    }
                                } else { // any other non-zero flag
                                    // For example, a Flag of "2" forwards the user whether the
                                    // type is login or register.
                                    forwardUser();
                                }
                            } else {
                                Toast.makeText(Login.this, "User not found please check your credential", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply that cannot be parsed shows the same message as a network
                            // failure.
                            Toast.makeText(Login.this, "Login failed, please try again", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(Login.this, "Login failed, please try again", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void forwardUser() {
        UserBean bean = new UserBean();
        bean.user_id = email_s;
        bean.password = pass_s;
        DBHandler db = new DBHandler(Login.this);
        // The stored user is deleted before the new one is added, so the previous record does not
        // remain alongside the new one.
        db.deleteUser();
        db.addUser(bean);
        Intent intent = new Intent(Login.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack, so pressing back in MainActivity cannot
        // return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("login", "login");
        startActivity(intent);
        finish();

    }
}

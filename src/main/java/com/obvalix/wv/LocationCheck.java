/*
 * Shows a live list of location fixes that arrive over a local broadcast, with the newest first.
 * onCreate attaches the adapter to the list and registers the receiver for "latlong". Each
 * broadcast becomes a PointsBean built from the intent extras, stamped with the receive time and
 * the current GPS state. The bean is inserted at the front of the shared points list and the
 * adapter is told to redraw. onDestroy undoes the registration made in onCreate.
 */
package com.obvalix.wv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.wv.Beans.PointsBean;
import com.obvalix.wv.Utils.AppConstants;

import java.util.ArrayList;
import java.util.List;

public class LocationCheck extends AppCompatActivity {

    ListView latlonglist;
    /**
     * Backing list shared by the receiver and the adapter; entries are only ever inserted at index
     * 0, so index 0 is always the latest broadcast.
     */
    List<PointsBean> points = new ArrayList<>();
    pointsAdapter pointsAdapter;
    StringBuilder stringBuilder = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_check);
        latlonglist = findViewById(R.id.latlonglist);
        // The adapter is created before the receiver is registered, so the first broadcast's
        // notifyDataSetChanged never runs on a null adapter.
        pointsAdapter = new pointsAdapter();
        latlonglist.setAdapter(pointsAdapter);

        //registering local broadcast receiver to get the latest latitude and longitude.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("latlong")
        );
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super stops broadcasts from adding rows once the activity is being
        // torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("latlong")) {
                PointsBean bean = new PointsBean(); //create new bean to add in list of location data
                bean.lat = intent.getStringExtra("lat");
                bean.lng = intent.getStringExtra("long");
                bean.id = intent.getStringExtra("id");
                // The time comes from the moment of receipt, not from the intent.
                bean.time = AppConstants.time();
                // The static MainActivity flag is read at receipt, so each row records the GPS
                // state when it arrived, stored as the display text "on" or "off".
                if (MainActivity.isGpsON) {
                    bean.gps = "on";
                } else {
                    bean.gps = "off";
                }
                // Front insertion reverses arrival order: after fixes A then B, the list reads B,
                // A.
                points.add(0, bean);
                pointsAdapter.notifyDataSetChanged();
            } else if (action.equals("latlongcheck")) {

            }
        }
    };

    //location data adapter
    class pointsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return points.size();
        }


        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = getLayoutInflater().inflate(R.layout.list_item, viewGroup, false);
            TextView latitude = view.findViewById(R.id.latitude);
            TextView longitude = view.findViewById(R.id.longitude);
            TextView time = view.findViewById(R.id.time);
            TextView GpsStatus = view.findViewById(R.id.gpstatus);
            // Row i shows the four strings of points.get(i) exactly as stored, with no formatting.
            latitude.setText(points.get(i).lat);
            longitude.setText(points.get(i).lng);
            time.setText(points.get(i).time);
            GpsStatus.setText(points.get(i).gps);
            return view;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }
}

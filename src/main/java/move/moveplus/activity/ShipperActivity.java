/*
 * Runs the shipper's home screen. It loads the stored user JSON, wires up the drawer and the map,
 * and starts two one-second timers: one posts the device's GPS position, and the other asks the
 * server for nearby orders. Nearby orders are drawn as cards in lvOrder, and each later response
 * is diffed by order id against the previous one, so only the changed cards are removed or added.
 * The poll sends a request only when checkRequestAllOrders (first tick) or the static
 * checkRequestOrder flag is set; push broadcasts and onCreate set that flag. A toggle swaps the
 * cards for a ListView of taken, unfinished orders backed by GetOrderAdapter. Drawer actions (type
 * switch, logout, feedback, other screens) cancel or leave the timers as each case needs.
 */
package move.moveplus.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import move.moveplus.R;
import move.moveplus.adapters.GetOrderAdapter;
import move.moveplus.app.AppController;
import move.moveplus.gps.GPSTracker;
import move.moveplus.service.GcmIntentService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that doubles as drawer-item listener and map-ready callback. Its fields are shared by
 * the timer tasks, the Volley listeners and the click handlers defined below.
 */
public class ShipperActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback {
    // GCM
    BroadcastReceiver mRegistrationBroadcastReceiver;

    DrawerLayout drawer;
    NavigationView navigationView;
    /**
     * timer drives the location upload and getOrderTimer drives the nearby-order poll. Both are
     * created in initialize and scheduled every 1000 ms. A cancelled java.util.Timer cannot take
     * new tasks, so the code replaces each one with a fresh Timer after cancelling it.
     */
    Timer timer, getOrderTimer;
    /**
     * Location source read on every tick of both timers for the longitude and latitude sent to the
     * server.
     */
    GPSTracker gps;
    /**
     * Vertical container holding one card per displayed nearby order; cards are added and removed
     * individually during the diff in showAllOrder.
     */
    LinearLayout lvOrder;
    /**
     * Parsed copy of the "user" entry from the USER preferences; stays null when nothing is stored
     * or the stored text fails to parse.
     */
    JSONObject user;
    String token, jsonStringUser;
    /**
     * Maps an order id to the card view shown for it, so a removed order's card can be found and
     * taken out of lvOrder.
     */
    HashMap<String, View> views = new HashMap<>();
    /**
     * True while the taken-order list is shown in place of the nearby cards; the toggle button,
     * the background tap and the back key all read it to decide what to do.
     */
    boolean isClick = false;
    /**
     * Static flag that the push receiver and onCreate set to true. The next poll tick sends a find
     * request and resets it, so each set leads to at most one request.
     */
    public static Boolean checkRequestOrder = false;
    /**
     * Starts true so the very first poll tick fetches orders even if checkRequestOrder is false;
     * the first tick clears it for good.
     */
    boolean checkRequestAllOrders = true;
    Animation slideOut;
    ListView lvOrdersNotDone;
    ImageButton btShowList;
    /**
     * Set only when the account-type switch succeeds, so onDestroy leaves the APP_RUNNING flag
     * true while NavigationActivity takes over.
     */
    boolean isChange = false;
    /**
     * orders is the last nearby-order array the cards were built from, null until the first
     * accepted response; newOrders holds the latest response while it is compared with orders.
     */
    JSONArray orders, newOrders;
    /**
     * Backing list for GetOrderAdapter. Every reload clears and refills this same instance in
     * place, so an adapter built on it sees the new rows after notifyDataSetChanged.
     */
    ArrayList<JSONObject> list = new ArrayList<>();
    GetOrderAdapter adapter;
    Locale locale = new Locale("vi", "VN");
    /**
     * Currency formatter for the vi-VN locale, used for every money amount shown on cards and in
     * the salary dialog.
     */
    NumberFormat format = NumberFormat.getCurrencyInstance(locale);
    Toolbar toolbar;
    /**
     * Overlay shown behind the taken-order list; tapping it closes the list the same way the
     * toggle's second tap does.
     */
    LinearLayout background;

    /**
     * Set once from getMap in onCreate and again in onMapReady, which also configures it.
     */
    GoogleMap mMap;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the current role as shipper in shared static state; logout and the type switch set
        // it back to false.
        SplashScreen.isShipper = true;
        setContentView(R.layout.activity_shipper);
        // Makes the first poll tick request orders; checkRequestAllOrders would also cause this on
        // its own.
        checkRequestOrder = true;

        // GCM
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are ignored unless SplashScreen.status is 2. This class sets status
                // to 3 before opening ContainActivity and to 0 or 1 when leaving, and any of those
                // values mutes the receiver.
                if (SplashScreen.status == 2) {
                    if (intent.getAction().equals("registrationComplete")) {
                        // The token extra is read but its value is not kept.
                        intent.getStringExtra("token");
                    } else if (intent.getAction().equals("sentTokenToServer")) {
                        Toast.makeText(getApplicationContext(), "GCM registration token is stored in server!", Toast.LENGTH_LONG).show();
                    } else if (intent.getAction().equals("pushComplete")) {
                        // A push sets the poll flag so the next one-second tick refetches nearby
                        // orders, then shows the pushed message text in a dialog.
                        checkRequestOrder = true;

                        String message = intent.getStringExtra("message");
                        final Dialog dialog1 = new Dialog(ShipperActivity.this);
                        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog1.setContentView(R.layout.layout_dialog_connect);
                        TextView status = (TextView) dialog1.findViewById(R.id.tv_status_dialog);
                        Button btClose = (Button) dialog1.findViewById(R.id.bt_close_dialog_connect);
                        status.setText(message);
                        btClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog1.dismiss();
                            }
                        });
                        dialog1.show();
                    }
                }
            }
        };
        // Starts registration in the background service; its outcome returns as local broadcasts
        // to the receiver above.
        registerGcm();

        // An empty string is the default when no user is stored; in that case user stays null and
        // the later guarded reads skip it.
        jsonStringUser = getApplicationContext().getSharedPreferences("USER", Context.MODE_PRIVATE).getString("user", "");
        if (!jsonStringUser.equals("")) {
            try {
                user = new JSONObject(jsonStringUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Must run before the lines below, which use navigationView, drawer, toolbar, btShowList,
        // background and the two timers that initialize creates.
        initialize();

        // The header name comes from the nested user.user.name path; a missing key only logs the
        // exception and leaves the default text.
        TextView tvName = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_name_header);
        try {
            if (user != null)
                tvName.setText(user.getJSONObject("user").getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The toggle links the toolbar's menu icon to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // Registers this activity so onMapReady runs once the map is available.
        mapFragment.getMapAsync(this);

        mMap = mapFragment.getMap();

        // Starts the nearby-order poll on getOrderTimer; the flags set above make its first tick
        // send a request.
        showAllOrder();

        btShowList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First tap loads the taken orders from the server and shows that list with the
                // overlay behind it. A second tap hides both and brings back the nearby cards.
                if (!isClick) {
                    getOrdersNotDone();
                    lvOrdersNotDone.setVisibility(View.VISIBLE);
                    lvOrder.setVisibility(View.GONE);
                    isClick = true;

                    background.setVisibility(View.VISIBLE);
                    background.setEnabled(true);
                    background.setClickable(true);
                } else {
                    lvOrdersNotDone.setVisibility(View.GONE);
                    lvOrder.setVisibility(View.VISIBLE);
                    isClick = false;

                    background.setEnabled(false);
                    background.setClickable(false);
                    background.setVisibility(View.GONE);
                }
            }
        });

        // Starts the one-second location upload on timer.
        sendCoordinateShipper();

        // Tapping the overlay always closes the taken-order list, whichever way it was opened.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lvOrdersNotDone.setVisibility(View.GONE);
                lvOrder.setVisibility(View.VISIBLE);
                isClick = false;

                background.setEnabled(false);
                background.setClickable(false);
                background.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Asks GcmIntentService to register by passing the "register" value under the "key" extra; no
     * result is returned here.
     */
    private void registerGcm() {

        Intent intent = new Intent(this, GcmIntentService.class);
        intent.putExtra("key", "register");
        startService(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only a hint to the JVM; the framework callback is still run first through super.
        System.gc();
    }

    /**
     * Records in APP_RUNNING that the app is running; commit writes synchronously so the flag is
     * on disk before onStart returns.
     */
    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences sp = getApplicationContext().getSharedPreferences("APP_RUNNING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isRunning", true);
        editor.commit();
        Log.d("runnnnn1", "Start");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering again after onPause is harmless with LocalBroadcastManager. Both timers
        // are stopped so no task keeps posting after the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        if (getOrderTimer != null) {
            getOrderTimer.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
        // When the type switch succeeded, NavigationActivity is already running, so the running
        // flag is left true in that case only.
        if (!isChange) {
            SharedPreferences sp = getApplicationContext().getSharedPreferences("APP_RUNNING", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isRunning", false);
            editor.commit();
        }
        Log.d("runnnnn2", "Destroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered for two actions. Paired with the unregister in onPause,
        // broadcasts are handled only while this screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushComplete"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    // Timer gửi tọa độ của shipper
    private void sendCoordinateShipper() {
        // First run is immediate (delay 0), then one run every 1000 ms on the timer's own thread.
        // Each run posts api_token, longitude and latitude, and only logs the reply.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("api_token", SplashScreen.apiToken);
                    // Position is read fresh on every tick, so the server receives whatever
                    // GPSTracker reports at that moment.
                    obj.put("longitude", gps.getLongitude());
                    obj.put("latitude", gps.getLatitude());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Making request to update the shipper location
                String url_shipper = "http://api.courier.example/api/v1/shipper/update/location?";
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url_shipper, obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("shipper", response.toString());
                    }
                }, null);

                // No error listener is given to this request, so a failed upload is dropped and
                // the next tick sends a new one.
                AppController.getInstance().addToRequestQueue(request);
            }
        }, 0, 1000);
    }

    /**
     * Shows a loading dialog that cannot be cancelled, then GETs the shipper's taken orders. It
     * keeps those whose status passes checkStatus and binds them to lvOrdersNotDone through a
     * GetOrderAdapter with four click listeners. The adapter and its listeners are attached only
     * when at least one order survives the filter.
     */
    private void getOrdersNotDone() {
        final Dialog dialog = new Dialog(ShipperActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

        String url_get = "http://api.courier.example/api/v1/shipper/getTakenOrders/?api_token=" + SplashScreen.apiToken;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url_get, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // accept equal to 1 is the success marker; any other value dismisses the
                    // loading dialog and shows a message dialog.
                    if (response.getInt("accept") == 1) {
                        try {
                            JSONArray array = response.getJSONArray("orders");

                            // Clearing first means a repeat open of the list replaces rows instead
                            // of appending duplicates.
                            list.clear();
                            Log.d("array", array.toString());
                            for (int i = 0; i < array.length(); i++) {
                                // Example: an order with status "3" makes checkStatus return false
                                // and is added, while one with status "5" returns true and is
                                // skipped.
                                if (!checkStatus(array.getJSONObject(i).getString("status"))) {
                                    list.add(array.getJSONObject(i));
                                    adapter = new GetOrderAdapter(ShipperActivity.this, list);

                                    adapter.setFindWayButtonListner(new GetOrderAdapter.findWayButtonListener() {
                                        @Override
                                        public void onButtonClickListner(int position) {
                                            // Sends the whole order as JSON text to
                                            // ContainActivity with frag MAP. Status 3 is set
                                            // first, which makes the push receiver ignore
                                            // broadcasts meanwhile.
                                            final String order = list.get(position).toString();
                                            Log.d("orderrrrrinnnng", order);
                                            SplashScreen.status = 3;
                                            Intent intent1 = new Intent(ShipperActivity.this, ContainActivity.class);
                                            intent1.putExtra("frag", "MAP");
                                            intent1.putExtra("map", order);
                                            startActivity(intent1);
                                        }
                                    });

                                    adapter.setShowListener(new GetOrderAdapter.showListener() {
                                        @Override
                                        public void onButtonClickListner(int position, int minus, int plus, int main, int second) {
                                            try {
                                                int salary = Integer.parseInt(list.get(position).getString("main_freight"));
                                                final Dialog dialog = new Dialog(ShipperActivity.this);
                                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                dialog.setContentView(R.layout.layout_count_salary);

                                                TextView tvSalary = (TextView) dialog.findViewById(R.id.tv_salary);
                                                TextView tvPhi = (TextView) dialog.findViewById(R.id.tv_phi);
                                                TextView tvDiscount = (TextView) dialog.findViewById(R.id.tv_discount);
                                                TextView tvTotal = (TextView) dialog.findViewById(R.id.tv_earn);
                                                TextView tvMain = (TextView) dialog.findViewById(R.id.tv_main);
                                                TextView tvSecond = (TextView) dialog.findViewById(R.id.tv_second);

                                                // Each int goes through String.valueOf and
                                                // Float.parseFloat only to become a float for the
                                                // currency formatter.
                                                tvSalary.setText(format.format(Float.parseFloat(String.valueOf(salary))));
                                                tvPhi.setText(format.format(Float.parseFloat(String.valueOf(minus))));
                                                tvDiscount.setText(format.format(Float.parseFloat(String.valueOf(plus))));
                                                // Example: main_freight "30000", minus 5000 and plus
                                                // 2000 give 30000 - 5000 + 2000 = 27000, shown as a
                                                // vi-VN currency string.
                                                tvTotal.setText(format.format(Float.parseFloat(String.valueOf(salary - minus + plus))));
                                                tvMain.setText(format.format(Float.parseFloat(String.valueOf(main))));
                                                tvSecond.setText(format.format(Float.parseFloat(String.valueOf(second))));

                                                Log.i("HAOAAAAAAA", "XXXXXXXX");
                                                dialog.show();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                    // Reloads the taken orders without a loading dialog, filters
                                    // them with checkStatus again, refills list in place and
                                    // notifies the adapter. No accept check is made here.
                                    adapter.setCustomListener(new GetOrderAdapter.customListener() {
                                        @Override
                                        public void onButtonClickListner(int position) {

                                            // Reload list
                                            String url_get = "http://api.courier.example/api/v1/shipper/getTakenOrders/?api_token=" + SplashScreen.apiToken;
                                            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url_get, null, new Response.Listener<JSONObject>() {
                                                @Override
                                                public void onResponse(JSONObject response) {
                                                    try {
                                                        list.clear();
                                                        JSONArray array = response.getJSONArray("orders");
                                                        for (int i = 0; i < array.length(); i++) {
                                                            if (!checkStatus(array.getJSONObject(i).getString("status"))) {
                                                                list.add(array.getJSONObject(i));
                                                            }
                                                        }

                                                        adapter.notifyDataSetChanged();
                                                        lvOrdersNotDone.setAdapter(adapter);
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }, null);
                                            AppController.getInstance().addToRequestQueue(request);
                                        }
                                    });

                                    adapter.setShowOrderDetailListener(new GetOrderAdapter.showOrderDetailListener() {
                                        @Override
                                        public void onButtonClickListner(int position) {
                                            // The JSON at the clicked position goes as text under
                                            // order_string to ContainActivity with frag
                                            // ORDER_DETAIL; status is set to 3 first.
                                            final JSONObject order = list.get(position);

                                            SplashScreen.status = 3;
                                            Intent intent1 = new Intent(ShipperActivity.this, ContainActivity.class);
                                            intent1.putExtra("frag", "ORDER_DETAIL");
                                            intent1.putExtra("order_string", order.toString());
                                            startActivity(intent1);
                                        }

                                    });

                                    // Runs inside the loop, so the list view ends up bound to the
                                    // adapter built for the last kept order, whose backing list
                                    // holds every kept order.
                                    lvOrdersNotDone.setAdapter(adapter);
                                }
                            }
                            // Dismissed once after the whole response is processed, so the
                            // blocking dialog covers the entire rebuild.
                            dialog.dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        dialog.dismiss();
                        showDialog("Không thể tải danh sách đơn hàng!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP failure the loading dialog is closed and the same message
                // dialog as the non-accepted case is shown.
                Log.d("error", error.toString());
                dialog.dismiss();
                showDialog("Không thể tải danh sách đơn hàng!");
            }
        });
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Shows a confirm dialog with fixed text whose close button only dismisses it.
     */
    private void showDialogFailed() {
        final Dialog dialog = new Dialog(ShipperActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_confirm);
        Button btClose = (Button) dialog.findViewById(R.id.bt_close_dialog);
        TextView tvStatus = (TextView) dialog.findViewById(R.id.tv_status_dialog);
        tvStatus.setText("Sai mã xác nhận giao hàng!");
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Re-fetches taken orders with a loading dialog and refills list in place with the same status
     * filter. It needs adapter to have been created by getOrdersNotDone earlier, since it only
     * notifies and rebinds it.
     */
    private void updateList() {
        final Dialog dialog = new Dialog(ShipperActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_loading);
        // The dialog ignores outside touches but, unlike getOrdersNotDone, stays cancellable with
        // the back key.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        String url_get = "http://api.courier.example/api/v1/shipper/getTakenOrders/?api_token=" + SplashScreen.apiToken;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url_get, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    list.clear();
                    JSONArray array = response.getJSONArray("orders");
                    for (int i = 0; i < array.length(); i++) {
                        if (!checkStatus(array.getJSONObject(i).getString("status"))) {
                            list.add(array.getJSONObject(i));
                        }
                    }

                    adapter.notifyDataSetChanged();
                    lvOrdersNotDone.setAdapter(adapter);
                    dialog.dismiss();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, null);
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Returns true for statuses "4", "5", "6", "7" and "9"; every caller drops orders for which it
     * returns true. Status is compared as text, so an order whose status is 5 but arrives as "05"
     * is not matched.
     */
    private boolean checkStatus(String status) {
        return status.equals("5") || status.equals("6") || status.equals("7") || status.equals("9") || status.equals("4");
    }

    private void showAllOrder() {
        // Runs every 1000 ms from time 0 on getOrderTimer's thread. Only ticks that find a flag
        // set send a request; the rest do nothing.
        getOrderTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (checkRequestOrder || checkRequestAllOrders) {
                    // Both flags are cleared before the request is built, so one push produces one
                    // request even if the reply takes several ticks.
                    checkRequestAllOrders = false;
                    checkRequestOrder = false;

                    // Parameters url
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("api_token", SplashScreen.apiToken);
                        obj.put("longitude", gps.getLongitude());
                        obj.put("latitude", gps.getLatitude());
                        // Posts the token, current longitude and latitude, and the distance value
                        // "5" as a string.
                        obj.put("distance", "5");

                        // Making request to find nearby orders
                        String url_info = "http://api.courier.example/api/v1/shipper/find?";
                        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url_info, obj, new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.d("get_order", response.toString());
                                try {
                                    if (response.getInt("accept") == 1) {
                                        // First accepted reply: every order becomes a card except
                                        // those whose user_id matches the user_id inside the
                                        // stored shop, so the shipper's own shop orders are not
                                        // shown. orders still keeps all of them.
                                        if (orders == null) {
                                            try {
                                                orders = response.getJSONArray("orders");
                                                for (int i = 0; i < orders.length(); i++) {

                                                    // Check order by Shop
                                                    JSONObject object = new JSONObject(user.getJSONObject("user").getString("shop"));
                                                    if (!orders.getJSONObject(i).getString("user_id")
                                                            .equals(object.getString("user_id"))) {
                                                        View v = makeView(orders.getJSONObject(i));

                                                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                                                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                                        // Margins are 25 above and 15 below each card, in
                                                        // pixels.
                                                        lp.setMargins(0, 25, 0, 15);
                                                        lvOrder.addView(v, lp);
                                                        views.put(orders.getJSONObject(i).getString("id"), v);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // Diff by id. Example: with old ids {1, 2, 3} and new
                                            // ids {2, 3, 4}, id 1 goes to removeArray and id 4
                                            // goes to addArray unless its user_id matches the
                                            // shop's user_id.
                                            JSONArray removeArray = new JSONArray();
                                            JSONArray addArray = new JSONArray();
                                            try {
                                                newOrders = response.getJSONArray("orders");
                                                // Nested scan costs old size times new size
                                                // comparisons each tick, which stays small for short
                                                // lists.
                                                for (int i = 0; i < orders.length(); i++) {
                                                    boolean isExist = false;
                                                    for (int j = 0; j < newOrders.length(); j++) {
                                                        if (orders.getJSONObject(i).getString("id").equals(newOrders.getJSONObject(j).getString("id"))) {
                                                            isExist = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!isExist) {
                                                        removeArray.put(orders.getJSONObject(i));
                                                    }
                                                }

                                                for (int i = 0; i < newOrders.length(); i++) {
                                                    boolean isExist = false;
                                                    for (int j = 0; j < orders.length(); j++) {
                                                        if (newOrders.getJSONObject(i).getString("id").equals(orders.getJSONObject(j).getString("id"))) {
                                                            isExist = true;
                                                            break;
                                                        }
                                                    }
                                                    // Check order by Shop
                                                    if (!isExist && !newOrders.getJSONObject(i).getString("user_id").equals(
                                                            new JSONObject(user.getJSONObject("user").getString("shop")).getString("user_id"))) {
                                                        addArray.put(newOrders.getJSONObject(i));
                                                    }
                                                }
                                                Log.d("remove", removeArray.toString());
                                                for (int i = 0; i < removeArray.length(); i++) {
                                                    // The card is looked up through views and removed
                                                    // from the container, and the id entry is dropped so
                                                    // views matches what is on screen.
                                                    lvOrder.removeView(views.get(removeArray.getJSONObject(i).getString("id")));
                                                    views.remove(removeArray.getJSONObject(i).getString("id"));
                                                }
                                                Log.d("removeAdd", addArray.toString());
                                                for (int i = 0; i < addArray.length(); i++) {
                                                    View v = makeView(addArray.getJSONObject(i));
                                                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                                    lp.setMargins(0, 25, 0, 15);
                                                    lvOrder.addView(v, lp);
                                                    views.put(addArray.getJSONObject(i).getString("id"), v);
                                                }
                                                // Rebuilding from the text gives orders its own copy
                                                // of the new array, which becomes the baseline for
                                                // the next diff.
                                                orders = new JSONArray(newOrders.toString());
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else if (response.getInt("accept") == -1) {
                                        getOrderTimer.cancel();
                                        getOrderTimer = new Timer();
                                        timer.cancel();
                                        timer = new Timer();
                                        final Dialog dialog1 = new Dialog(ShipperActivity.this);
                                        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog1.setContentView(R.layout.layout_dialog_confirm);
                                        TextView status = (TextView) dialog1.findViewById(R.id.tv_status_dialog);
                                        Button btClose = (Button) dialog1.findViewById(R.id.bt_close_dialog);
                                        status.setText("Tài khoản đã được đăng nhập trên thiết bị khác, vui lòng đăng nhập lại!");
                                        btClose.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Clear login session
                                                SharedPreferences.Editor editor = getApplicationContext()
                                                        .getSharedPreferences("LOG_IN", Context.MODE_PRIVATE).edit();
                                                // Clears the stored login flag, resets status to 0
                                                // and replaces this screen with FirstActivity.
                                                editor.putBoolean("log_in", false);
                                                editor.commit();

                                                Log.i("Hao Navi", "Shipper 3");
                                                SplashScreen.status = 0;
                                                Intent intent = new Intent(ShipperActivity.this, FirstActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                        dialog1.show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Failures are only logged; the flags were already cleared, so no
                                // request is sent again until a push sets checkRequestOrder.
                                Log.d("error", error.toString());
                            }
                        }) {

                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError {
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("Accept", "application/json");
                                return params;
                            }
                        };
                        AppController.getInstance().addToRequestQueue(request);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 0, 1000);
    }

    // Khởi tạo view
    private View makeView(final JSONObject obj) {
        // Inflates one order card and fills the from address, to address, formatted order value
        // and formatted main_freight. It also wires the take button to sendRequest with that
        // order's id.
        LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.order_shipper_layout, null);
        TextView tvOrigin = (TextView) v.findViewById(R.id.tv_origin);
        TextView tvDestination = (TextView) v.findViewById(R.id.tv_destination);
        TextView tvValue = (TextView) v.findViewById(R.id.tv_value);
        TextView tvSalary = (TextView) v.findViewById(R.id.tv_salary);
        ImageButton btTake = (ImageButton) v.findViewById(R.id.bt_take);
        try {
            tvOrigin.setText(obj.getString("full_address_from"));
            tvDestination.setText(obj.getString("full_address_to"));
            // Both amounts are parsed as floats before formatting. If any getString throws, the
            // remaining fields and the take listener are skipped and the card is returned partly
            // filled.
            tvValue.setText(format.format(Float.parseFloat(obj.getString("order_values"))));
            tvSalary.setText(format.format(Float.parseFloat(obj.getString("main_freight"))));

            btTake.setClickable(true);
            btTake.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The order id goes in the path and the token in the query. The log line
                        // below cuts the URL at '?', so only the part without the token is logged.
                        String url_taken = "http://api.courier.example/api/v1/shipper/take/" + obj.getString("id") + "?api_token=" + SplashScreen.apiToken;
                        // Log the URL without the token
                        Log.d("urlll", url_taken.substring(0, url_taken.indexOf('?')));
                        sendRequest(url_taken);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Turns the literal text "null" into an empty string and returns any other value as is, so
     * "null" gives "" and "08:30" gives "08:30".
     */
    private String getTime(String startTime) {
        return startTime.equals("null") ? "" : startTime;
    }

    /**
     * Shows a loading dialog and GETs the take URL. On accept 1 it shows a fixed confirmation;
     * otherwise it shows the server's message field. Network errors are only logged.
     */
    private void sendRequest(String url_take_order) {
        final Dialog dialog = new Dialog(ShipperActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_loading);
        dialog.show();
        // Making request to take the order
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url_take_order, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("request", response.toString());
                try {
                    if (response.getInt("accept") == 1) {
                        dialog.dismiss();
                        final Dialog dialog1 = new Dialog(ShipperActivity.this);
                        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog1.setContentView(R.layout.layout_dialog_confirm);
                        TextView tvStatus = (TextView) dialog1.findViewById(R.id.tv_status_dialog);
                        Button btClose = (Button) dialog1.findViewById(R.id.bt_close_dialog);
                        tvStatus.setText("Nhận hàng thành công");
                        btClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog1.dismiss();
                            }
                        });
                        dialog1.show();
                    } else {
                        dialog.dismiss();
                        final Dialog dialog1 = new Dialog(ShipperActivity.this);
                        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog1.setContentView(R.layout.layout_dialog_confirm);
                        TextView tvStatus = (TextView) dialog1.findViewById(R.id.tv_status_dialog);
                        Button btClose = (Button) dialog1.findViewById(R.id.bt_close_dialog);
                        // The server's own message explains why the take was refused; a missing
                        // message field throws and is only logged.
                        tvStatus.setText(response.getString("message"));
                        btClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog1.dismiss();
                            }
                        });
                        dialog1.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error", error.toString());
            }
        });

        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Looks up the views, installs the toolbar as action bar without a title, and creates both
     * timers, the GPS tracker and the slide-out animation. It has to run before any method that
     * schedules on the timers or reads the views.
     */
    private void initialize() {
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getOrderTimer = new Timer();
        gps = new GPSTracker(ShipperActivity.this);
        timer = new Timer();
        lvOrder = (LinearLayout) findViewById(R.id.container_list);
        slideOut = AnimationUtils.loadAnimation(ShipperActivity.this, R.anim.slide_out);
        lvOrdersNotDone = (ListView) findViewById(R.id.lv_order_not_done);
        btShowList = (ImageButton) findViewById(R.id.bt_show_list_order);
        background = (LinearLayout) findViewById(R.id.lo_background);
    }

    @Override
    public void onBackPressed() {
        // The drawer is looked up again here rather than read from the field; it is the same view
        // id.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // With the nearby cards showing, Back stops both timers and finishes. With the taken
            // list showing, Back only closes the list and its overlay.
            if (!isClick) {
                if (getOrderTimer != null) {
                    getOrderTimer.cancel();
                }
                if (timer != null) {
                    timer.cancel();
                }
                finish();
            } else {
                lvOrdersNotDone.setVisibility(View.GONE);
                lvOrder.setVisibility(View.VISIBLE);
                isClick = false;

                background.setVisibility(View.GONE);
                background.setClickable(false);
                background.setEnabled(false);
            }
        }
    }

    /**
     * Handles drawer items by id. Most items open another screen, while the type switch and logout
     * go through a server call first. The drawer is closed afterwards for every item, and true is
     * returned to mark the item as handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id == R.id.nav_chuyendoi) {
            // The loading indicator stays up until changeUserType either leaves the screen or
            // calls cancelLoading.
            showLoading(this);
            changeUserType();
        } else if (id == R.id.nav_shipper_rate) {
            String url = "http://courier.example/";
            // Opens the web page in whatever app handles ACTION_VIEW for that URI.
            Intent viewIntent = new Intent("android.intent.action.VIEW",
                    Uri.parse(url));
            startActivity(viewIntent);
        } else if (id == R.id.nav_income_statistics) {
            Intent viewIntent = new Intent(this, IncomeStatisticsActivity.class);
            startActivity(viewIntent);
        } else if (id == R.id.nav_shipper_information) {
            String url = "http://courier.example/";
            Intent viewIntent = new Intent("android.intent.action.VIEW",
                    Uri.parse(url));
            startActivity(viewIntent);
        } else if (id == R.id.nav_lichsudonhang) {
            // Each ContainActivity entry sets status 3 first and picks the fragment through the
            // frag extra.
            SplashScreen.status = 3;
            Intent intent = new Intent(ShipperActivity.this, ContainActivity.class);
            intent.putExtra("frag", "LICH_SU_DON_HANG_SHIPPER");
            startActivity(intent);
        } else if (id == R.id.nav_taikhoancuatoi) {
            SplashScreen.status = 3;
            Intent intent = new Intent(ShipperActivity.this, ContainActivity.class);
            intent.putExtra("frag", "TAI_KHOAN_SHIPPER");
            startActivity(intent);
        } else if (id == R.id.nav_ship_feed_back) {
            feedback();
        } else if (id == R.id.nav_account) {
            SplashScreen.status = 3;
            Intent intent = new Intent(ShipperActivity.this, ContainActivity.class);
            intent.putExtra("frag", "ACCOUNT_SHIPPER");
            startActivity(intent);
        } else if (id == R.id.nav_dang_xuat) {
            // On accept 1 it clears the static login state and the LOG_IN flag, replaces both
            // timers with fresh unscheduled ones, resets role and status, and moves to
            // FirstActivity. Other accept values and network errors change nothing.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                    "http://api.courier.example/api/v1/logout", null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (response.getInt("accept") == 1) {
                                    SplashScreen.checkLogin = false;
                                    SplashScreen.apiToken = "";
                                    // Clear login session
                                    SharedPreferences.Editor editor = getApplicationContext()
                                            .getSharedPreferences("LOG_IN", Context.MODE_PRIVATE).edit();

                                    editor.putBoolean("log_in", false);
                                    editor.commit();

                                    getOrderTimer.cancel();
                                    getOrderTimer = new Timer();
                                    timer.cancel();
                                    timer = new Timer();

                                    Log.i("Hao Navi", "Shipper 1");
                                    SplashScreen.isShipper = false;
                                    SplashScreen.status = 0;
                                    Intent intent = new Intent(ShipperActivity.this, FirstActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            AppController.getInstance().addToRequestQueue(request);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    // Phản hồi
    private void feedback() {
        // Shows a dialog with a text box. Send posts the stored user's api_token and the typed
        // text, and on a reply closes the dialog and shows a result message.
        final Dialog dialog1 = new Dialog(ShipperActivity.this);
        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog1.setContentView(R.layout.dialog_feedback);
        Button btSend = (Button) dialog1.findViewById(R.id.bt_send_feedback);
        final EditText etFeedback = (EditText) dialog1.findViewById(R.id.feedback_message);
        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JSONObject object = new JSONObject();
                try {
                    // The token here comes from the stored user object, not from
                    // SplashScreen.apiToken as in the other requests.
                    object.put("api_token", user.getJSONObject("user").getString("api_token"));
                    object.put("feedback", etFeedback.getText());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String url_feedback = "http://api.courier.example/api/v1/shop/feedback?api_token=";
                JsonObjectRequest request1 = new JsonObjectRequest(Request.Method.POST, url_feedback, object, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // accept 1 and any other value both close the input dialog but show
                            // different message dialogs. With no error listener, a network failure
                            // leaves the dialog open.
                            if (response.getInt("accept") == 1) {
                                dialog1.dismiss();
                                showDialog("Cảm ơn bạn đã gửi phản hồi cho chúng tôi!");
                            } else {
                                dialog1.dismiss();
                                showDialog("Phản hồi thất bại!\n Vui lòng gửi lại phản hồi");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
                AppController.getInstance().addToRequestQueue(request1);
            }
        });
        dialog1.show();
    }

    // Change type user
    private void changeUserType() {

        // Parameters url
        try {
            // Posts the token with user_type "1". On accept 1 it stops the polling, marks isChange
            // and opens NavigationActivity; otherwise it closes the loading indicator and shows a
            // message.
            String url_change_user_type = "http://api.courier.example/api/v1/user/changeType?";
            JSONObject obj = new JSONObject();
            obj.put("api_token", SplashScreen.apiToken);
            obj.put("user_type", "1");

            // Making request to attempt change user type
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url_change_user_type, obj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("changed", response.toString());
                    try {
                        if (response.getInt("accept") == 1) {
                            // isChange must be set before finish so onDestroy leaves APP_RUNNING
                            // true. Only getOrderTimer is replaced, because this activity ends
                            // right after.
                            isChange = true;
                            getOrderTimer.cancel();
                            getOrderTimer = new Timer();
                            timer.cancel();
                            SplashScreen.isShipper = false;
                            // Status 1 makes the push receiver here ignore broadcasts while the
                            // screen is closing.
                            SplashScreen.status = 1;
                            Intent i = new Intent(ShipperActivity.this, NavigationActivity.class);
                            startActivity(i);
                            finish();
                        } else {
                            cancelLoading();
                            showDialog("Vui lòng giao hết các đơn hàng!");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures close the loading indicator started by the drawer handler
                    // and show a message dialog.
                    Log.d("error", error.toString());
                    cancelLoading();
                    showDialog("Không thể chuyển đổi tài khoản!");
                }
            });
            AppController.getInstance().addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Generic one-button message dialog used by every failure and result message in this class;
     * the close button only dismisses it.
     */
    public void showDialog(String status) {
        final Dialog dialog = new Dialog(ShipperActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_confirm);
        Button btClose = (Button) dialog.findViewById(R.id.bt_close_dialog);
        TextView tvStatus = (TextView) dialog.findViewById(R.id.tv_status_dialog);
        tvStatus.setText(status);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The map is display-only: gestures are off and the my-location button is hidden, though
        // the location layer is turned on.
        mMap.getUiSettings().setAllGesturesEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        try {
            // Without location permission this throws SecurityException, which is caught and
            // ignored, so the map still opens without the location dot.
            mMap.setMyLocationEnabled(true);

        } catch (SecurityException securityException) {
            // in case of security exception.
        }

        // A fresh tracker local to this method hides the field of the same name; its position
        // centres the camera at zoom level 13.
        GPSTracker gps = new GPSTracker(this);

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(gps.getLatitude(), gps.getLongitude()), 13f));
    }

}

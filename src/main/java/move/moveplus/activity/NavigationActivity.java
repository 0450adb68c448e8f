/*
 * Runs the customer map screen for booking a delivery. The pickup follows the map center or a
 * chosen Places suggestion, and the drop-off comes from a suggestion; once both exist, a driving
 * route is drawn and a freight price is fetched. Confirming the order dialog posts the order and
 * starts a search state, which ends on a pushComplete broadcast, a back press or a 10 second
 * timeout; each of these restores the form and recenters the map. Meanwhile a Timer polls nearby
 * shipper positions every 10 seconds and keeps one marker per shipper id in sync. The pieces share
 * origin, destination, distance and several flags that gate the camera listeners and the shared
 * autocomplete watcher.
 */
package move.moveplus.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.googledirection.DirectionCallback;
import com.akexorcist.googledirection.GoogleDirection;
import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.util.DirectionConverter;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import move.moveplus.R;
import move.moveplus.app.AppController;
import move.moveplus.entity.Order;
import move.moveplus.entity.Place;
import move.moveplus.gps.GPSTracker;
import move.moveplus.service.GcmIntentService;
import move.moveplus.utils.Const;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives drawer item selections through setNavigationItemSelectedListener(this). It also
 * receives Play Services connection failures, because the client built in onCreate registers this
 * activity both as its failure listener and as its auto-manage target.
 */
public class NavigationActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Built in onCreate with the Places geo-data and place-detection APIs. Every autocomplete
     * query and getPlaceById lookup goes through it, so Places calls made before onCreate finishes
     * would have no client.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * The route's start and end markers. Each new route removes the previous pair before adding a
     * new one, and both delete buttons and a blank text field remove them too.
     */
    Marker markerFrom;
    Marker markerTo;
    ImageButton ibdathang;
    /**
     * Reverse-geocoded address strings for the two ends of the route. The order request sends them
     * as full_address_to and full_address_from.
     */
    String destinationText;
    String originText;
    /**
     * origin tracks the map center until a From suggestion is picked. destination stays null until
     * a To suggestion resolves and goes back to null on ibDelete2 or on a back press during a
     * search. The order button checks both for null.
     */
    LatLng origin, destination;
    ArrayAdapter mAdapter;
    Button btDetails;
    EditText etValue;
    /**
     * A single watcher shared by both location fields, so a result from either field fills the
     * same lvLocation and places list.
     */
    TextWatcher watcher;
    ListView lvLocation;
    Toolbar toolbar;
    DrawerLayout drawer;
    ImageButton ibDelete1;
    ImageButton ibDelete2;
    /**
     * Route length in meters, kept as the directions library's string value. It is set only when a
     * route succeeds and reset to null on route failure, so a null value blocks the order dialog.
     */
    String distance;
    ImageButton ibGPS;
    LinearLayout distanceAndPrice;
    Geocoder geocoder;
    JSONObject user;
    String jsonStringUser;
    TextView tvDistance;
    TextView tvPrice;
    RelativeLayout layoutContainer1;
    NavigationView navigationView;
    SupportMapFragment mapFragment;
    EditText etLocationFrom;
    EditText etLocationTo;
    Button btConfirm;
    EditText etNote;
    EditText etMKM;
    /**
     * Read from the "content" intent extra, with 0 as the default. Only the activity's own
     * onMapReady checks it, and it does its setup only when the value is 0.
     */
    int isBooked;
    Dialog dialogOrder;
    Dialog dialogRecipient;
    EditText etName;
    EditText etPhone;
    Button btConfirmRecive;
    TextView tvSearch;
    ImageView ivCenterMarker;
    ImageView ivZoomIn;
    Animation zoomIn;
    BroadcastReceiver mRegistrationBroadcastReceiver;
    String orderId;
    GPSTracker gps;
    Polyline polyline;
    /**
     * Set in dispatchTouchEvent: true only when the most recent touch event was ACTION_UP. Every
     * camera listener ignores changes while it is false, so dragging the map updates the pickup
     * only after the finger is lifted, not on each move.
     */
    static boolean checkOnTouchMap = false;
    Order order = new Order();
    /**
     * Maps a shipper id to its marker on the map. showShipper adds and removes entries so the map
     * stays equal to the set of ids in the latest poll.
     */
    HashMap<String, Marker> markers = new HashMap<>();
    /**
     * Gates the watcher. Handlers set it to false just before writing text into a field, so that
     * filling a field with a chosen address does not start a new autocomplete query. It goes back
     * to true when a field gains or loses focus.
     */
    boolean isEnable = false;
    private GoogleMap mMap;
    /**
     * When either of these flags is true, the camera listeners stop overwriting origin and the
     * pickup text. A suggestion pick sets them; the delete buttons and a blanked field clear both.
     */
    boolean isFromClicked = false;
    boolean isToClicked = false;
    /**
     * Set when a pushComplete broadcast arrives during a search. The timeout and back-press paths
     * check it to skip the not-taken dialog.
     */
    boolean isTaken = false;
    /**
     * Parallel to the list shown in lvLocation: entry i is the prediction behind row i. Item
     * clicks therefore read places.get(position) to get the place id. It is cleared on each new
     * result and after each pick.
     */
    ArrayList<Place> places = new ArrayList<>();
    /**
     * Bias rectangle passed to every autocomplete query, given as south-west and north-east
     * corners.
     */
    final LatLngBounds mBounds = new LatLngBounds(
            new LatLng(8.562035, 102.143297), new LatLng(23.391185, 109.4616339));
    /**
     * Holds the text of the last To suggestion picked.
     */
    static String location = "";
    boolean isLogIn = false;
    /**
     * Arms a second back press as an exit for 3000 ms after the first one.
     */
    boolean isExit = false;
    /**
     * The GPS position read in onCreate. The map setup and the search-timeout reset use it as the
     * starting pickup.
     */
    LatLng first;
    /**
     * A type filter of NONE, so predictions of every place type are returned.
     */
    AutocompleteFilter mFilterLocation =
            new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_NONE)
                    .build();

    /**
     * Created in initialize() and scheduled by showShipper. A java.util.Timer cannot be
     * rescheduled once cancelled, so the logout and role-switch paths replace it with a new
     * instance after cancelling.
     */
    Timer timer;
    boolean isSearching = false;
    /**
     * Set only when the switch to shipper succeeds, so that onDestroy leaves the APP_RUNNING flag
     * true.
     */
    boolean isChange = false;
    JSONArray newShippers;
    /**
     * The shipper list from the previous successful poll. While it is null, the next response is
     * treated as the first one and every shipper gets a new marker.
     */
    JSONArray shippers;

    Locale locale = new Locale("vi", "VN");
    /**
     * Vietnamese-locale currency formatter. takePrice uses it to show the freight.
     */
    NumberFormat format = NumberFormat.getCurrencyInstance(locale);

    /**
     * Connects the Places client and records in APP_RUNNING that the app is running. commit()
     * writes synchronously, so the flag is stored before onStart returns.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        SharedPreferences sp = getApplicationContext().getSharedPreferences("APP_RUNNING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isRunning", true);
        editor.commit();

    }

    @Override
    protected void onStop() {
        // Disconnects only if the client exists and is connected.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();

    }

    /**
     * Stops receiving broadcasts and cancels the polling timer so no request is sent after the
     * activity is gone. The running flag is cleared unless the activity is being left for the
     * shipper screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        if (timer != null)
            timer.cancel();
        if (!isChange) {
            SharedPreferences sp = getApplicationContext().getSharedPreferences("APP_RUNNING", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isRunning", false);
            editor.commit();
        }

        Log.d("runnnnn2", "Destroy");
    }

    /**
     * The order of calls matters here. initialize() must run before the header lookup, the
     * listener setup and showShipper, because it finds the views and creates the timer. The map
     * callback clears the loading indicator shown just before getMapAsync.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        SplashScreen.isShipper = false;
        // isBooked is taken from the launching intent.
        isBooked = getIntent().getIntExtra("content", 0);
        isLogIn = SplashScreen.checkLogin;

        geocoder = new Geocoder(this, Locale.getDefault());
        gps = new GPSTracker(this);
        // This fix is kept in `first` and reused as the reset point for the pickup later.
        first = new LatLng(gps.getLatitude(), gps.getLongitude());

        // Handles GCM broadcasts only while SplashScreen.status is 1. A pushComplete broadcast
        // carries the shipper id and a message, which are shown in a dialog that cannot be
        // cancelled.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (SplashScreen.status == 1) {
                    if (intent.getAction().equals("registrationComplete")) {
                        String token = intent.getStringExtra("token");
                    } else if (intent.getAction()
                            .equals("sentTokenToServer")) {
                        Toast.makeText(getApplicationContext(), "GCM registration token is stored in server!", Toast.LENGTH_LONG).show();
                    } else if (intent.getAction().equals("pushComplete")) {
                        String message = intent.getStringExtra("message");
                        String shipperId = intent.getStringExtra("shipper_id");
                        // Outside a search the broadcast only shows the dialog. During a search it
                        // also ends the waiting state: isSearching goes false, so the pending 10
                        // second timeout does nothing, and isTaken goes true.
                        if (!isSearching) {
                            showDialogSuccess(shipperId, message);

                        } else {
                            showDialogSuccess(shipperId, message);
                            isEnable = true;
                            isSearching = false;
                            isTaken = true;
                            layoutContainer1.setVisibility(View.VISIBLE);
                            tvSearch.setVisibility(View.GONE);
                            etLocationTo.setText("");
                            setViewAndChildrenEnabled(layoutContainer1, true);
                            mMap.getUiSettings().setAllGesturesEnabled(true);
                            // Fetches the map again, recenters at zoom 13 on a fresh GPS reading
                            // that becomes the pickup, and installs the camera listener again so
                            // the map center drives the pickup once more.
                            mapFragment.getMapAsync(new OnMapReadyCallback() {
                                @Override
                                public void onMapReady(GoogleMap googleMap) {
                                    mMap = googleMap;
                                    mMap.getUiSettings().setCompassEnabled(false);
                                    gps = new GPSTracker(NavigationActivity.this);
                                    LatLng first = new LatLng(gps.getLatitude(), gps.getLongitude());
                                    origin = first;
                                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(first, 13));
                                    if (isConnect()) {
                                        originText = getAddressLocation(first);
                                        etLocationFrom.setText(originText);
                                    }
                                    // Once the finger is up, the network is available and no
                                    // suggestion is locked in, each camera change makes the camera
                                    // target the pickup and shows its reverse-geocoded address.
                                    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                                        @Override
                                        public void onCameraChange(CameraPosition cameraPosition) {

                                            if (checkOnTouchMap) {
                                                LatLng latLng = mMap.getCameraPosition().target;
                                                if (isConnect()) {
                                                    if (!isFromClicked && !isToClicked) {
                                                        origin = latLng;
                                                        originText = getAddressLocation(latLng);
                                                        etLocationFrom.setText(originText);
                                                    }

                                                }

                                            }


                                        }
                                    });

                                }
                            });

                        }


                    }
                }


            }
        };
        // Starts GCM registration before the user data is read. Results come back through the
        // broadcasts handled above.
        registerGcm();
        // The stored user JSON. An empty string means no stored user, and user then stays null;
        // feedback and the logout paths read the api_token from it.
        jsonStringUser = getApplicationContext().getSharedPreferences("USER", Context.MODE_PRIVATE).getString("user", "");
        if (!jsonStringUser.equals("")) {
            try {
                user = new JSONObject(jsonStringUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        initialize();
        // Fills the drawer header with user.user.name when a stored user exists.
        TextView tvName = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tv_name_header);
        try {
            if (user != null) {
                tvName.setText(user.getJSONObject("user").getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapNavi);
        // Blocks the screen until the map is ready. The callback below calls cancelLoading right
        // after the first camera move.
        showLoading(this);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                mMap = map;
                mMap.getUiSettings().setCompassEnabled(false);
                // Starts the pickup at the position read in onCreate and shows its address when a
                // connection exists.
                origin = first;
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(first, 13));
                cancelLoading();
                if (isConnect()) {
                    originText = getAddressLocation(first);
                    etLocationFrom.setText(originText);
                }

                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {

                        if (checkOnTouchMap) {
                            LatLng latLng = mMap.getCameraPosition().target;
                            if (isConnect()) {
                                if (!isFromClicked && !isToClicked) {
                                    origin = latLng;
                                    originText = getAddressLocation(latLng);
                                    etLocationFrom.setText(originText);
                                }

                            }

                        }


                    }
                });


            }
        });

        // Each of these wires listeners or builds a dialog once; later calls reuse the same
        // dialogs and views.
        setUpListViewWithFromLocation();

        setUpListViewWithToLocation();
        setUpOrderDialog();
        setUpDetailsDialog();


        // Clears the pickup field and makes the current map center the pickup again. It unlocks
        // both flags so camera moves drive the pickup, hides the distance and price panel, and
        // removes the route overlays. The destination is kept.
        ibDelete1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                distanceAndPrice.setVisibility(View.GONE);
                etLocationFrom.setText("");
                isToClicked = false;
                origin = mMap.getCameraPosition().target;
                isFromClicked = false;
                ivCenterMarker.setVisibility(View.VISIBLE);

                if (polyline != null)
                    polyline.remove();
                if (markerTo != null) {
                    markerTo.remove();
                }
                if (markerFrom != null) {
                    markerFrom.remove();
                }


            }
        });

        // Clears the drop-off, setting destination to null, and removes the route and its markers.
        // The replacement camera listener differs from the others because it also animates back to
        // the new target at zoom 13.
        ibDelete2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                distanceAndPrice.setVisibility(View.GONE);
                etLocationTo.setText("");
                destination = null;
                isToClicked = false;
                isFromClicked = false;
                ivCenterMarker.setVisibility(View.VISIBLE);

                if (polyline != null)
                    polyline.remove();
                if (markerTo != null) {
                    markerTo.remove();
                }
                if (markerFrom != null) {
                    markerFrom.remove();
                }
                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {

                        if (checkOnTouchMap) {
                            LatLng latLng = mMap.getCameraPosition().target;
                            if (isConnect()) {
                                if (!isFromClicked && !isToClicked) {
                                    origin = latLng;
                                    moveCamera(origin);
                                    originText = getAddressLocation(latLng);
                                    etLocationFrom.setText(originText);
                                }

                            }

                        }


                    }
                });


            }
        });

        // Starting UI state: the input form is shown and enabled, and the search banner is hidden.
        layoutContainer1.setVisibility(View.VISIBLE);
        tvSearch.setVisibility(View.GONE);
        setViewAndChildrenEnabled(layoutContainer1, true);
        gps = new GPSTracker(this);
        // A fresh GPS reading becomes the pickup until the map callback sets it from `first`.
        origin = new LatLng(gps.getLatitude(), gps.getLongitude());
        ibGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMyLocation();
            }
        });


        // Opens the order dialog only when the pickup, the drop-off and a route distance all
        // exist. After a failed route, distance is null, so the incomplete-information dialog is
        // shown instead.
        ibdathang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (origin != null && destination != null && distance != null) {

                    dialogOrder.show();
                } else {

                    showDialogFailed();
                }

            }
        });


        // enableAutoManage ties the client's connection to this activity's lifecycle, and
        // connection failures reach onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addOnConnectionFailedListener(this)
                .enableAutoManage(this, this)
                .build();
        mGoogleApiClient.connect();


        // Links the toolbar's drawer button to the drawer and syncs its icon with the drawer's
        // current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        drawer.setDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);


        // This thread only schedules the polling task. The task itself runs on the timer's own
        // thread, and Volley delivers responses on the main thread.
        new Thread() {
            public void run() {
                showShipper();
            }
        }.start();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the same receiver for two actions. Together with the unregister in onPause,
        // push results are handled only while the screen is in front.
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

    /**
     * Runs for every touch in the window before the views see it. Example: a drag sends DOWN and
     * MOVE (flag false) and then UP (flag true), so only the camera changes reported after the
     * release update the pickup.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP)
            checkOnTouchMap = true;
        else
            checkOnTouchMap = false;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Asks GcmIntentService to register by passing "register" under "key".
     */
    private void registerGcm() {
        Intent intent = new Intent(this, GcmIntentService.class);
        intent.putExtra("key", "register");
        startService(intent);
    }

    /**
     * Posts the typed feedback with the stored user's api_token, then closes the dialog and shows
     * a thank-you or a failure message depending on whether accept is 1. The error listener is
     * null, so a network failure leaves the dialog open without notice.
     */
    private void feedback() {
        final Dialog dialog1 = new Dialog(this);
        dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog1.setContentView(R.layout.dialog_feedback);

        Button btSend = (Button) dialog1.findViewById(R.id.bt_send_feedback);
        final EditText etFeedback = (EditText) dialog1.findViewById(R.id.feedback_message);


        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject object = new JSONObject();

                try {
                    object.put("api_token", user.getJSONObject("user").getString("api_token"));
                    object.put("feedback", etFeedback.getText());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String url_feedback = "http://api.courier.example/api/v1/shop/feedback?api_token=";
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url_feedback, object, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("accept") == 1) {
                                dialog1.dismiss();
                                showDialog("Cảm ơn bạn đã phản hồi cho chúng tôi!");


                            } else {
                                dialog1.dismiss();
                                showDialog("Phản hồi thất bại!\n Vui lòng gửi lại phản hồi");

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);
                AppController.getInstance().addToRequestQueue(request);
            }
        });
        dialog1.show();

    }

    /**
     * Login prompt. Its confirm button resets SplashScreen.status to 0, opens FirstActivity, stops
     * the shipper polling and finishes this screen.
     */
    private void showDialogLogIn() {
        final Dialog dialog = new Dialog(NavigationActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_gps);
        Button btClose = (Button) dialog.findViewById(R.id.bt_close_dialog_gps);
        Button btLogIn = (Button) dialog.findViewById(R.id.bt_gps_dialog);
        TextView tvStatus = (TextView) dialog.findViewById(R.id.tv_status_dialog);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SplashScreen.status = 0;
                Intent intent = new Intent(NavigationActivity.this, FirstActivity.class);
                startActivity(intent);
                timer.cancel();
                finish();

            }
        });
        tvStatus.setText("Vui lòng đăng nhập để sử dụng ứng dụng");
        btLogIn.setText("Đăng nhập");

        dialog.show();
    }

    /**
     * Shows the given message in a one-button dialog that closes on tap.
     */
    public void showDialog(String status) {
        final Dialog dialog = new Dialog(this);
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


    /**
     * Collects the recipient's name and phone into the shared order object and clears the fields
     * for the next use. The order request reads them back through the order getters.
     */
    private void setUpDetailsDialog() {
        dialogRecipient = new Dialog(this);
        dialogRecipient.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRecipient.setContentView(R.layout.layout_details);

        btConfirmRecive = (Button) dialogRecipient.findViewById(R.id.bt_confirm);
        etName = (EditText) dialogRecipient.findViewById(R.id.et_recipient_name);
        etPhone = (EditText) dialogRecipient.findViewById(R.id.et_recipient_phone);
        etName.requestFocus();

        btConfirmRecive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recipient data is stored only when confirm is tapped, so if the dialog is
                // dismissed another way, the previous values remain in order.
                order.setRecipient(etName.getText().toString(), etPhone.getText().toString());
                etName.setText("");
                etPhone.setText("");
                dialogRecipient.dismiss();

            }
        });
    }

    /**
     * Builds the booking dialog once. Confirm rejects a blank value and asks for login when logged
     * out. Otherwise it stores value, note and discount code in order and asks for a second
     * confirmation before posting.
     */
    private void setUpOrderDialog() {
        dialogOrder = new Dialog(this);
        dialogOrder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogOrder.setContentView(R.layout.layout_book);

        btDetails = (Button) dialogOrder.findViewById(R.id.bt_details);
        btConfirm = (Button) dialogOrder.findViewById(R.id.bt_confirm);
        etValue = (EditText) dialogOrder.findViewById(R.id.et_value);
        etValue.requestFocus();
        etValue.setText("");
        etMKM = (EditText) dialogOrder.findViewById(R.id.etMKM);
        etNote = (EditText) dialogOrder.findViewById(R.id.et_note);


        btDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialogRecipient.show();
            }
        });
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Spaces are removed before the emptiness check, so a value made only of spaces
                // counts as missing.
                if (etValue.getText().toString().replace(" ", "").equals("")) {
                    showDialogFailed();
                } else if (SplashScreen.checkLogin) {
                    order.setInformation(etValue.getText().toString(), etNote.getText().toString(), etMKM.getText().toString());

                    final Dialog dialog = new Dialog(NavigationActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.layout_dialog_gps);
                    TextView status = (TextView) dialog.findViewById(R.id.tv_status_dialog);
                    Button btConfirm = (Button) dialog.findViewById(R.id.bt_gps_dialog);
                    Button btClose = (Button) dialog.findViewById(R.id.bt_close_dialog_gps);

                    status.setText("Bạn có chắc chắn muốn đặt đơn hàng này không?");
                    btConfirm.setText("Chắc chắn");
                    btClose.setText("Đóng");
                    btClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    btConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Assembles the order from the shared state. Both type ids are fixed
                            // at "1", coordinates come from origin and destination, and addresses
                            // come from the geocoded texts.
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("order_type_id", "1");
                                obj.put("vehicle_type_id", "1");
                                obj.put("recipient_phone", order.getRecipientPhone());
                                obj.put("recipient_name", order.getRecipientName());
                                obj.put("full_address_to", destinationText);
                                obj.put("full_address_from", originText);
                                obj.put("order_values", order.getValue());
                                obj.put("longitude", origin.longitude);
                                obj.put("latitude", origin.latitude);
                                obj.put("api_token", SplashScreen.apiToken);
                                obj.put("description", order.getNote());
                                obj.put("start_time", "");
                                obj.put("end_time", "");
                                obj.put("discount_code", order.getMKM());
                                obj.put("added_service", "");
                                // Meters become kilometres: a distance of "5230" is sent as 5.23.
                                obj.put("distance", Double.parseDouble(distance) / 1000);
                                obj.put("longitude_dest", destination.longitude);
                                obj.put("latitude_dest", destination.latitude);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // On accept 1 the server's message id becomes orderId and the search
                            // starts. Any other value shows the server's "messages" string in a
                            // dialog. The value field is cleared before accept is checked.
                            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://api.courier.example/api/v1/order", obj, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {

                                    Log.d("order", response.toString());
                                    try {
                                        etValue.setText("");
                                        if (response.getInt("accept") == 1) {
                                            orderId = response.getJSONObject("messages").getString("id");
                                            dialogOrder.dismiss();
                                            searchShipper();
                                        } else {
                                            final Dialog dialog = new Dialog(NavigationActivity.this);
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog.setContentView(R.layout.layout_dialog_confirm);
                                            TextView status = (TextView) dialog.findViewById(R.id.tv_status_dialog);
                                            status.setText(response.getString("messages"));
                                            Button close = (Button) dialog.findViewById(R.id.bt_close_dialog);
                                            close.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog.show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }, null);
                            AppController.getInstance().addToRequestQueue(request);
                            // The confirmation dialog closes as soon as the request is queued,
                            // before any response arrives.
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    showDialogLogIn();
                }

            }
        });
    }

    /**
     * Enters the waiting state: the form is hidden and disabled, the search banner is shown, and
     * the map is centered on the pickup with gestures locked so the pickup cannot change during
     * the wait.
     */
    private void searchShipper() {
        isSearching = true;
        isTaken = false;
        layoutContainer1.setVisibility(View.GONE);
        setViewAndChildrenEnabled(layoutContainer1, false);
        tvSearch.setVisibility(View.VISIBLE);
        setUpZoom();

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(origin, 13));
                mMap.getUiSettings().setAllGesturesEnabled(false);
            }
        });
        // Give up searching after 10 seconds if no shipper took the order
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Acts only if nothing else ended the search first; the push receiver and a back
                // press both clear isSearching. Unlike those paths, the pickup is reset to
                // `first`, the fix from onCreate, rather than a fresh GPS reading.
                if (isSearching) {
                    isSearching = false;
                    if (!isTaken)
                        showDialogFindFailed();
                    isEnable = true;
                    etLocationTo.setText("");
                    layoutContainer1.setVisibility(View.VISIBLE);
                    tvSearch.setVisibility(View.GONE);
                    setViewAndChildrenEnabled(layoutContainer1, true);
                    cancelLoading();
                    mMap.getUiSettings().setAllGesturesEnabled(true);
                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            mMap = googleMap;
                            mMap.getUiSettings().setCompassEnabled(false);
                            origin = first;
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(first, 13));
                            if (isConnect()) {
                                originText = getAddressLocation(first);
                                etLocationFrom.setText(originText);
                            }
                            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                                @Override
                                public void onCameraChange(CameraPosition cameraPosition) {

                                    if (checkOnTouchMap) {
                                        LatLng latLng = mMap.getCameraPosition().target;
                                        if (isConnect()) {
                                            if (!isFromClicked && !isToClicked) {
                                                origin = latLng;
                                                originText = getAddressLocation(latLng);
                                                etLocationFrom.setText(originText);
                                            }

                                        }

                                    }


                                }
                            });

                        }
                    });
                }
            }
        }, 60000 / 6);

    }


    /**
     * Tells the user no shipper took the order.
     */
    private void showDialogFindFailed() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_confirm);
        Button btClose = (Button) dialog.findViewById(R.id.bt_close_dialog);
        TextView status = (TextView) dialog.findViewById(R.id.tv_status_dialog);


        status.setText("Đơn hàng chưa được nhận \nVui lòng kiểm tra tại lịch sử đơn hàng");


        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * The dialog cannot be dismissed by a back press or an outside tap, only by its close button.
     * The second button is kept visible but blank and disabled.
     */
    private void showDialogSuccess(String shipperId, String message) {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_gps);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        Button btClose = (Button) dialog.findViewById(R.id.bt_close_dialog_gps);
        Button btShow = (Button) dialog.findViewById(R.id.bt_gps_dialog);
        btShow.setText("");
        btShow.setEnabled(false);
        btShow.setVisibility(View.VISIBLE);
        TextView tvStatus = (TextView) dialog.findViewById(R.id.tv_status_dialog);
        tvStatus.setText(message);

        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Shown when the booking data is incomplete or when the directions request returns a non-OK
     * status.
     */
    private void showDialogFailed() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_confirm);
        Button btClose = (Button) dialog.findViewById(R.id.bt_close_dialog);
        TextView tvStatus = (TextView) dialog.findViewById(R.id.tv_status_dialog);
        tvStatus.setText("Yêu cầu hoàn thành thông tin");

        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        dialog.show();
    }


    /**
     * Polls every 10000 ms, with the first run after 10000 ms. The body is filled only when a user
     * is loaded, and the request is queued only while logged in. An accept of 1 syncs the markers;
     * -1 triggers a forced logout.
     */
    private void showShipper() {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    if (user != null) {
                        obj.put("api_token", SplashScreen.apiToken);
                        obj.put("longitude", origin.longitude);
                        obj.put("latitude", origin.latitude);
                        // Sent as "5" with the pickup coordinates.
                        obj.put("distance", "5");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://api.courier.example/api/v1/shop/getShipperLocations?", obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            if (response.getInt("accept") == 1) {
                                // First successful poll: every shipper gets a motorbike marker
                                // keyed by its id.
                                if (shippers == null) {
                                    shippers = response.getJSONArray("shippers");

                                    for (int i = 0; i < shippers.length(); i++) {
                                        MarkerOptions options = new MarkerOptions().position(new LatLng(shippers.getJSONObject(i).getDouble("latitude"), shippers.getJSONObject(i).getDouble("longitude"))).icon(BitmapDescriptorFactory.fromResource(R.drawable.motorr));
                                        Marker marker = mMap.addMarker(options);
                                        markers.put(shippers.getJSONObject(i).getString("id"), marker);


                                    }
                                } else {
                                    // Compare the new shipper list with the previous one to update the markers
                                    JSONArray removeArray = new JSONArray();
                                    JSONArray addArray = new JSONArray();

                                    // Example: with stored ids {A, B} and new ids {B, C}, A goes
                                    // to removeArray and C to addArray. A's marker is removed, C's
                                    // is added, and B keeps its marker.
                                    newShippers = response.getJSONArray("shippers");
                                    boolean isExist;
                                    for (int i = 0; i < shippers.length(); i++) {
                                        isExist = false;
                                        for (int j = 0; j < newShippers.length(); j++) {
                                            if (shippers.getJSONObject(i).getString("id").equals(newShippers.getJSONObject(j).getString("id"))) {
                                                isExist = true;
                                                break;
                                            }
                                        }
                                        if (!isExist) {
                                            removeArray.put(shippers.getJSONObject(i));
                                        }
                                    }
                                    for (int i = 0; i < newShippers.length(); i++) {
                                        isExist = false;
                                        for (int j = 0; j < shippers.length(); j++) {
                                            if (newShippers.getJSONObject(i).getString("id").equals(shippers.getJSONObject(j).getString("id"))) {
                                                isExist = true;
                                                break;
                                            }
                                        }
                                        if (!isExist) {
                                            addArray.put(newShippers.getJSONObject(i));
                                        }
                                    }
                                    for (int i = 0; i < removeArray.length(); i++) {
                                        markers.get(removeArray.getJSONObject(i).getString("id")).remove();
                                        markers.remove(removeArray.getJSONObject(i).getString("id"));
                                    }
                                    for (int i = 0; i < addArray.length(); i++) {
                                        MarkerOptions options = new MarkerOptions().position(new LatLng(addArray.getJSONObject(i).getDouble("latitude"), addArray.getJSONObject(i).getDouble("longitude"))).icon(BitmapDescriptorFactory.fromResource(R.drawable.motorr));
                                        Marker marker = mMap.addMarker(options);
                                        markers.put(addArray.getJSONObject(i).getString("id"), marker);


                                    }
                                    // After the removals and additions, the map holds exactly the
                                    // ids in newShippers (given distinct ids), so markers.size()
                                    // equals its length and every new entry gets its position
                                    // updated.
                                    for (int i = 0; i < markers.size(); i++) {
                                        markers.get(newShippers.getJSONObject(i).getString("id")).setPosition(new LatLng(newShippers.getJSONObject(i).getDouble("latitude"), newShippers.getJSONObject(i).getDouble("longitude")));

                                    }
                                    // Stores a copy made through a string round trip, so the next
                                    // poll compares against this response's data.
                                    shippers = new JSONArray(newShippers.toString());


                                }


                            } else if (response.getInt("accept") == -1) {
                                Log.d("responsaaaa accept xx", "" + response.getInt("accept"));

                                timer.cancel();
                                timer = new Timer();
                                final Dialog dialog = new Dialog(NavigationActivity.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.layout_dialog_confirm);
                                TextView status = (TextView) dialog.findViewById(R.id.tv_status_dialog);
                                Button btClose = (Button) dialog.findViewById(R.id.bt_close_dialog);
                                status.setText("Tài khoản đã được đăng nhập trên thiết bị khác, vui lòng đăng nhập lại!");

                                btClose.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                dialog.show();

                                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "http://api.courier.example/api/v1/logout", null, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            // A confirmed logout clears the token and the login
                                            // flag, sends the GCM id update, writes log_in false,
                                            // and returns to FirstActivity. If the logout request
                                            // fails, the error listener does nothing and the user
                                            // stays here with polling stopped.
                                            if (response.getInt("accept") == 1) {

                                                SplashScreen.checkLogin = false;
                                                SplashScreen.apiToken = "";
                                                Log.i("Tuan Navi", response.toString());
                                                String url_update = "http://api.courier.example/api/v1/user/updateGcmId";
                                                JSONObject obj = new JSONObject();
                                                try {
                                                    if (user != null) {
                                                        obj.put("api_token", user.getJSONObject("user").getString("api_token"));
                                                    }
                                                    obj.put("gcm_id", null);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url_update, obj, new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        Log.d("update_gcm_id", response.toString());
                                                    }
                                                }, null);
                                                AppController.getInstance().addToRequestQueue(req);

                                                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("LOG_IN", Context.MODE_PRIVATE).edit();
                                                editor.putBoolean("log_in", false);
                                                editor.commit();
                                                Log.i("Tuan Navi", "Navi 3");
                                                SplashScreen.status = 0;
                                                Intent intent = new Intent(NavigationActivity.this, FirstActivity.class);
                                                timer.cancel();
                                                timer = new Timer();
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
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("errorrr", error.toString());
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Asks the server for a JSON response.
                        Map<String, String> params = new HashMap<>();
                        params.put("Accept", "application/json");
                        return params;
                    }
                };
                if (SplashScreen.checkLogin)
                    AppController.getInstance().addToRequestQueue(request);


            }
        }, 10000, 10000);


    }

    /**
     * Each focus change on the To field, whether gained or lost, turns the watcher on and points
     * the shared list's click handler at the drop-off logic. Clicks therefore act on whichever
     * field changed focus most recently.
     */
    private void setUpListViewWithToLocation() {
        etLocationTo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                isEnable = true;
                etLocationTo.addTextChangedListener(watcher);

                lvLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Hides the keyboard and locks the camera out of the pickup via
                        // isToClicked. isEnable is set false before the field's text is written,
                        // so the watcher does not search again.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        isToClicked = true;
                        ivCenterMarker.setVisibility(View.GONE);
                        location = lvLocation.getItemAtPosition(position).toString();
                        Log.i("TUANNN", location.toString());
                        etLocationTo.clearFocus();
                        ibdathang.requestFocus();
                        setGoneListView(lvLocation);

                        isEnable = false;
                        if (origin != null)
                            showLoading(NavigationActivity.this);
                        etLocationTo.setText(location);
                        // places.get(position) is read at the moment of this call, so clearing the
                        // list right after the call (below) does not affect the lookup.
                        Places.GeoDataApi.getPlaceById(mGoogleApiClient,
                                places.get(position).getId()).setResultCallback(new ResultCallback<PlaceBuffer>() {
                            @Override
                            public void onResult(PlaceBuffer places) {
                                // The first place in the buffer becomes the destination, and its
                                // address is geocoded again for the display and the order body.
                                destination = places.get(0).getLatLng();
                                Log.i("TUANNN", destination.toString());
                                Log.i("TUANNN", places.get(0).toString());
                                destinationText = getAddressLocation(places.get(0).getLatLng());

                                if (origin != null) {
                                    // Requests a metric driving route. On success the first leg of
                                    // the first route supplies the polyline points, the distance
                                    // in meters and the distance label.
                                    GoogleDirection.withServerKey(Const.google_direction)
                                            .from(origin)
                                            .to(destination)
                                            .transportMode("driving").unit("metric")
                                            .execute(new DirectionCallback() {
                                                @Override
                                                public void onDirectionSuccess(Direction direction, String rawBody) {
                                                    if (direction.isOK()) {

                                                        Leg leg = direction.getRouteList().get(0).getLegList().get(0);
                                                        ArrayList<LatLng> list = leg.getDirectionPoint();
                                                        // The markers sit on the first and last polyline
                                                        // points, which can differ slightly from the chosen
                                                        // places.
                                                        MarkerOptions markerOptionsFrom = new MarkerOptions().position(list.get(0)).icon(BitmapDescriptorFactory.fromResource(R.drawable.from));
                                                        MarkerOptions markerOptionsTo = new MarkerOptions().position(list.get(list.size() - 1)).icon(BitmapDescriptorFactory.fromResource(R.drawable.to));

                                                        PolylineOptions polylineOptions = DirectionConverter.createPolyline(NavigationActivity.this, list, 5, getResources().getColor(R.color.mslColor));
                                                        if (polyline != null)
                                                            polyline.remove();

                                                        if (markerFrom != null) {
                                                            markerFrom.remove();
                                                        }
                                                        if (markerTo != null) {
                                                            markerTo.remove();
                                                        }
                                                        markerFrom = mMap.addMarker(markerOptionsFrom);
                                                        markerTo = mMap.addMarker(markerOptionsTo);
                                                        polyline = mMap.addPolyline(polylineOptions);
                                                        distance = leg.getDistance().getValue();
                                                        // The price request clears the loading indicator
                                                        // shown above, but only when it returns accept 1.
                                                        takePrice(leg.getDistance().getValue());

                                                        tvDistance.setText(leg.getDistance().getText());

                                                        distanceAndPrice.setVisibility(View.VISIBLE);
                                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                                        for (int i = 0; i < list.size(); i++) {
                                                            builder.include(list.get(i));
                                                        }
                                                        // Fits the whole route on screen with 100 px of
                                                        // padding.
                                                        LatLngBounds bounds = builder.build();
                                                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                                                        etLocationTo.setText(destinationText);
                                                        etLocationFrom.setText(originText);

                                                    } else {
                                                        // A non-OK status or a failed request clears the
                                                        // distance, which keeps the order button from
                                                        // opening the dialog.
                                                        distance = null;
                                                        cancelLoading();
                                                        showDialogFailed();
                                                    }
                                                }

                                                @Override
                                                public void onDirectionFailure(Throwable t) {
                                                    distance = null;
                                                    cancelLoading();
                                                    Toast.makeText(getApplicationContext(), "Connection Failed", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                }
                                // This places is the PlaceBuffer parameter, not the field, and it
                                // is released once it has been read.
                                places.release();

                            }


                        });
                        places.clear();


                    }
                });

            }
        });
    }

    /**
     * Posts the route length in kilometres for vehicle type 1. On accept 1 the freight string is
     * parsed as a float and shown in the locale's currency format.
     */
    private void takePrice(String distance) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("vehicle_type_id", "1");
            obj.put("distance", Double.parseDouble(distance) / 1000);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://api.courier.example/api/v1/shop/findFreight", obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    Log.i("HANOI_PRICE", response.getString("freight"));
                    if (response.getInt("accept") == 1) {
                        tvPrice.setText(format.format(Float.parseFloat(response.getString("freight"))));
                        cancelLoading();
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
     * Mirrors the To handler, but the result sets origin and animates the camera to it. The
     * loading indicator and the route request happen only when a destination already exists.
     */
    private void setUpListViewWithFromLocation() {
        etLocationFrom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                isEnable = true;
                etLocationFrom.addTextChangedListener(watcher);

                lvLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        isFromClicked = true;
                        // This local shadows the static location field, which keeps holding the
                        // last To text.
                        final String location = lvLocation.getItemAtPosition(position).toString();
                        etLocationFrom.clearFocus();
                        ibdathang.requestFocus();
                        Log.i("HANOI", location);
                        isEnable = false;
                        if (destination != null)
                            showLoading(NavigationActivity.this);
                        setGoneListView(lvLocation);

                        etLocationFrom.setText(location);
                        Places.GeoDataApi.getPlaceById(mGoogleApiClient,
                                places.get(position).getId()).setResultCallback(new ResultCallback<PlaceBuffer>() {
                            @Override
                            public void onResult(@NonNull PlaceBuffer places) {

                                origin = places.get(0).getLatLng();
                                originText = getAddressLocation(origin);
                                // Runs while isFromClicked is true, so the camera listener does
                                // not replace the chosen pickup with the animated camera target.
                                moveCamera(origin);
                                if (destination != null) {
                                    ivCenterMarker.setVisibility(View.GONE);
                                    GoogleDirection.withServerKey(Const.google_direction)
                                            .from(origin)
                                            .to(destination)
                                            .transportMode("driving").unit("metric")
                                            .execute(new DirectionCallback() {
                                                @Override
                                                public void onDirectionSuccess(Direction direction, String rawBody) {
                                                    if (direction.isOK()) {

                                                        Leg leg = direction.getRouteList().get(0).getLegList().get(0);
                                                        ArrayList<LatLng> list = leg.getDirectionPoint();
                                                        MarkerOptions markerOptionsFrom = new MarkerOptions().position(list.get(0)).icon(BitmapDescriptorFactory.fromResource(R.drawable.from));
                                                        MarkerOptions markerOptionsTo = new MarkerOptions().position(list.get(list.size() - 1)).icon(BitmapDescriptorFactory.fromResource(R.drawable.to));

                                                        PolylineOptions polylineOptions = DirectionConverter.createPolyline(NavigationActivity.this, list, 5, getResources().getColor(R.color.mslColor));
                                                        if (polyline != null)
                                                            polyline.remove();

                                                        if (markerFrom != null) {
                                                            markerFrom.remove();
                                                        }
                                                        if (markerTo != null) {
                                                            markerTo.remove();
                                                        }
                                                        markerFrom = mMap.addMarker(markerOptionsFrom);
                                                        markerTo = mMap.addMarker(markerOptionsTo);
                                                        polyline = mMap.addPolyline(polylineOptions);
                                                        distance = leg.getDistance().getValue();
                                                        takePrice(leg.getDistance().getValue());

                                                        tvDistance.setText(leg.getDistance().getText());

                                                        distanceAndPrice.setVisibility(View.VISIBLE);
                                                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                                        for (int i = 0; i < list.size(); i++) {
                                                            builder.include(list.get(i));
                                                        }
                                                        LatLngBounds bounds = builder.build();
                                                        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                                                        etLocationTo.setText(destinationText);
                                                        etLocationFrom.setText(originText);
                                                    } else {
                                                        distance = null;
                                                        cancelLoading();
                                                        showDialogFailed();
                                                    }
                                                }

                                                @Override
                                                public void onDirectionFailure(Throwable t) {
                                                    distance = null;
                                                    cancelLoading();
                                                    Toast.makeText(getApplicationContext(), "Connection Failed", Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                }
                                places.release();


                            }
                        });
                        places.clear();


                    }
                });


            }
        });
    }

    /**
     * Fills both labels and shows the panel.
     */
    private void showDistanceAndPrice(String distance, String price) {
        tvDistance.setText(distance);
        tvPrice.setText(price);

        distanceAndPrice.setVisibility(View.VISIBLE);
    }

    private void hideDistanceAndPrice() {

        distanceAndPrice.setVisibility(View.GONE);
    }

    /**
     * Loads the scale_out animation into zoomIn and makes it repeat without end.
     */
    private void setUpZoom() {
        zoomIn = AnimationUtils.loadAnimation(this, R.anim.scale_out);
        zoomIn.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Walks the view tree depth-first and sets every descendant to the same enabled state, so no
     * child of the form stays tappable while it is hidden.
     */
    private static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                setViewAndChildrenEnabled(child, enabled);
            }
        }
    }

    /**
     * Animates to the point at zoom 13.
     */
    private void moveCamera(LatLng latLng) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 13);
        mMap.animateCamera(cameraUpdate);
    }

    /**
     * Reads a fresh GPS fix and animates the camera there. The tap's last event was ACTION_UP, so
     * checkOnTouchMap is still true during the animation and the camera listener can move the
     * pickup to the new center.
     */
    private void getMyLocation() {
        gps = new GPSTracker(NavigationActivity.this);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(gps.getLatitude(), gps.getLongitude()), 13);
        mMap.animateCamera(cameraUpdate);
    }

    /**
     * Finds the views, sets the toolbar as action bar without a title, creates the polling Timer
     * and defines the shared watcher. It must run before anything that uses these fields.
     */
    private void initialize() {
        ivCenterMarker = (ImageView) findViewById(R.id.iv_center_marker);
        tvSearch = (TextView) findViewById(R.id.tv_search);
        ibGPS = (ImageButton) findViewById(R.id.gps_button);
        ibdathang = (ImageButton) findViewById(R.id.datHang);
        etLocationTo = (EditText) findViewById(R.id.dia_diem_den);
        etLocationFrom = (EditText) findViewById(R.id.dia_diem_di);
        layoutContainer1 = (RelativeLayout) findViewById(R.id.container_layout_1);
        ivZoomIn = (ImageView) findViewById(R.id.icon_zoom);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ibDelete1 = (ImageButton) findViewById(R.id.ib_delete1);
        ibDelete2 = (ImageButton) findViewById(R.id.ib_delete2);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        lvLocation = (ListView) findViewById(R.id.lv_location);
        distanceAndPrice = (LinearLayout) findViewById(R.id.linearLayoutx);
        tvDistance = (TextView) findViewById(R.id.tv_distance);
        tvPrice = (TextView) findViewById(R.id.tv_price);
        timer = new Timer();
        watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Edits count only while isEnable is true. Each one hides the distance and price
                // panel, because the old route no longer matches the text.
                if (isEnable) {
                    hideDistanceAndPrice();
                    // Blank text, even if it is all spaces, unlocks both flags, shows the center
                    // marker, removes the route overlays and lets the map center drive the pickup
                    // again.
                    if (s.toString().replace(" ", "").equals("")) {
                        distanceAndPrice.setVisibility(View.GONE);
                        isToClicked = false;
                        isFromClicked = false;
                        ivCenterMarker.setVisibility(View.VISIBLE);

                        if (polyline != null)
                            polyline.remove();
                        if (markerTo != null) {
                            markerTo.remove();
                        }
                        if (markerFrom != null) {
                            markerFrom.remove();
                        }


                        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                            @Override
                            public void onCameraChange(CameraPosition cameraPosition) {

                                if (checkOnTouchMap) {
                                    LatLng latLng = mMap.getCameraPosition().target;
                                    if (isConnect()) {
                                        if (!isFromClicked && !isToClicked) {
                                            origin = latLng;
                                            moveCamera(origin);
                                            originText = getAddressLocation(latLng);
                                            etLocationFrom.setText(originText);
                                        }

                                    }

                                }


                            }
                        });

                    }

                    lvLocation.setVisibility(View.VISIBLE);
                    // The query still runs after the blank case, with the raw text, the bounds
                    // bias and the no-type filter.
                    PendingResult<AutocompletePredictionBuffer> results =
                            Places.GeoDataApi
                                    .getAutocompletePredictions(mGoogleApiClient, s.toString(),
                                            mBounds, mFilterLocation);
                    results.setResultCallback(new ResultCallback<AutocompletePredictionBuffer>() {
                        @Override
                        public void onResult(@NonNull AutocompletePredictionBuffer buffer) {

                            // Clears places on each result before refilling, so row positions keep
                            // matching the current list.
                            places.clear();
                            if (buffer != null) {
                                if (buffer.getStatus().isSuccess()) {
                                    ArrayList<String> list = new ArrayList<String>();
                                    try {
                                        for (int i = 0; i < buffer.getCount(); i++) {
                                            // Only keep predictions located in Vietnam
                                            if (buffer.get(i).getFullText(null).toString().contains("Việt Nam") || buffer.get(i).getFullText(null).toString().toLowerCase().replace(" ", "").contains("vietnam")) {
                                                // places and list grow together, so list row i
                                                // always names places.get(i).
                                                places.add(new Place(buffer.get(i).getFullText(null).toString(), buffer.get(i).getPlaceId()));
                                                list.add(places.get(places.size() - 1).getName());
                                            }

                                        }
                                    } catch (Exception e) {

                                    }
                                    // Shows the list when at least one prediction passed the
                                    // filter, otherwise hides it.
                                    if (!list.isEmpty()) {
                                        mAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.list_item, R.id.list_item_text, list);
                                        setVisibleListView(lvLocation);
                                        lvLocation.setAdapter(mAdapter);
                                    } else {
                                        setGoneListView(lvLocation);
                                    }


                                } else {
                                    Log.d("place", "fuckkkkkkkkkkkkkkkkkkkkkkkkk");

                                }
                                // Releases the prediction buffer once its data has been copied.
                                buffer.release();
                            }

                        }

                    });


                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };


    }


    /**
     * Reads an "address" string from the message bundle when what is 1; any other code gives null.
     */
    private class GeocoderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            String address;
            switch (message.what) {
                case 1:

                    Bundle bundle = message.getData();
                    address = bundle.getString("address");
                    break;
                default:
                    address = null;
            }
        }
    }

    /**
     * Dismisses the loading indicator whatever the request or result code, including on return
     * from the shipper screen started for result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        cancelLoading();

    }

    /**
     * Priorities in order: close an open drawer; cancel a running search; exit if armed; otherwise
     * arm. Example: two presses within 3000 ms with no drawer or search active finish the
     * activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (isSearching) {
            // Cancelling a search here is local to the app: it clears destination, shows the
            // not-taken dialog unless a shipper already accepted, and restores the form and map
            // with a fresh GPS fix as pickup.
            showLoading(this);
            isSearching = false;
            destination = null;
            if (!isTaken)
                showDialogFindFailed();
            isEnable = true;
            etLocationTo.setText("");
            layoutContainer1.setVisibility(View.VISIBLE);
            tvSearch.setVisibility(View.GONE);
            setViewAndChildrenEnabled(layoutContainer1, true);
            mMap.getUiSettings().setAllGesturesEnabled(true);
            cancelLoading();
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    mMap.getUiSettings().setCompassEnabled(false);
                    gps = new GPSTracker(NavigationActivity.this);
                    LatLng first = new LatLng(gps.getLatitude(), gps.getLongitude());
                    origin = first;
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(first, 13));
                    if (isConnect()) {
                        etLocationFrom.setText(getAddressLocation(first));
                        originText = getAddressLocation(first);
                    }
                    mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {

                            if (checkOnTouchMap) {
                                LatLng latLng = mMap.getCameraPosition().target;
                                if (isConnect()) {
                                    if (!isFromClicked && !isToClicked) {
                                        origin = latLng;
                                        originText = getAddressLocation(latLng);
                                        etLocationFrom.setText(originText);
                                    }

                                }

                            }


                        }
                    });

                }
            });
        } else if (isExit) {

            // Stops the shipper polling before finishing.
            if (timer != null)
                timer.cancel();
            finish();
        } else {
            Toast.makeText(getApplicationContext(), "Bấm trở lại lần nữa để thoát!", Toast.LENGTH_SHORT).show();
            isExit = true;


            // Disarms the exit 3000 ms after the first press.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isExit = false;
                }
            }, 3000);

        }
    }

    public String getAddressLocation(LatLng latLng) {

        List<Address> listAddress = null;
        Geocoder geocoder = new Geocoder(context);
        try {
            listAddress = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String addressString = "";

        if (listAddress != null && listAddress.size() > 0) {

            Address address = listAddress.get(0);
            addressString = address.getAddressLine(0);
            for (int i = 1; i <= 4; i++) {
                if (address.getAddressLine(i) != null)
                    addressString += ", " + address.getAddressLine(i);
                Log.d("local", address.toString());
            }

        }
        return addressString;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Switching to shipper first checks, with the token in the query string, whether the
        // account is a shipper. A result of 1 stops polling and requests the type change;
        // otherwise the registration dialog is shown. A failed request clears the loading
        // indicator and shows a toast.
        if (id == R.id.nav_chuyendoi_shop) {
            if (SplashScreen.checkLogin) {
                showLoading(this);

                String url_check = "http://api.courier.example/api/v1/check/isShipper?api_token=" + SplashScreen.apiToken;
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url_check, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("isShipper") == 1) {


                                timer.cancel();
                                changeUserType();

                            } else {


                                showDialogFailedShipper();

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("error", error.toString());
                        cancelLoading();
                        Toast.makeText(getApplicationContext(), "Connection Failed", Toast.LENGTH_SHORT).show();
                    }
                });
                AppController.getInstance().addToRequestQueue(request);


            } else {
                showDialogLogIn();
            }

        } else if (id == R.id.nav_rate) {
            // Both of these items open the same web page in a browser.
            Intent viewIntent =
                    new Intent("android.intent.action.VIEW",
                            Uri.parse("http://courier.example/"));
            startActivity(viewIntent);


        } else if (id == R.id.nav_information) {
            Intent viewIntent =
                    new Intent("android.intent.action.VIEW",
                            Uri.parse("http://courier.example/"));
            startActivity(viewIntent);

        } else if (id == R.id.nav_lichsudonhang) {
            // Opens the order history inside ContainActivity, chosen by the "frag" extra, after
            // setting SplashScreen.status to 3.
            if (SplashScreen.checkLogin) {
                SplashScreen.status = 3;
                Intent intent = new Intent(NavigationActivity.this, ContainActivity.class);
                intent.putExtra("frag", "LICH_SU_DON_HANG");
                startActivity(intent);
            } else {
                showDialogLogIn();
            }


        } else if (id == R.id.nav_feed_back) {

            if (SplashScreen.checkLogin) {
                feedback();

            } else {
                showDialogLogIn();
            }

        } else if (id == R.id.nav_taikhoancuatoi) {
            // This item has no logged-out branch, so when logged out it only closes the drawer.
            if (SplashScreen.checkLogin) {
                SplashScreen.status = 3;
                Intent intent = new Intent(NavigationActivity.this, ContainActivity.class);
                intent.putExtra("frag", "TAI_KHOAN_CUA_TOI");
                startActivity(intent);

            }


        } else if (id == R.id.nav_dang_xuat) {
            // Same logout sequence as the forced logout in showShipper. The screen changes only
            // when the server answers with accept 1.
            if (SplashScreen.checkLogin) {
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "http://api.courier.example/api/v1/logout", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("accept") == 1) {
                                SplashScreen.apiToken = "";
                                SplashScreen.checkLogin = false;
                                String url_update = "http://api.courier.example/api/v1/user/updateGcmId";
                                JSONObject obj = new JSONObject();
                                try {
                                    if (user != null) {
                                        obj.put("api_token", user.getJSONObject("user").getString("api_token"));
                                    }
                                    obj.put("gcm_id", null);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url_update, obj, new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        Log.d("update_gcm_id", response.toString());
                                    }
                                }, null);
                                AppController.getInstance().addToRequestQueue(req);

                                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("LOG_IN", Context.MODE_PRIVATE).edit();
                                editor.putBoolean("log_in", false);
                                editor.commit();
                                SplashScreen.status = 0;
                                Intent intent = new Intent(NavigationActivity.this, FirstActivity.class);
                                timer.cancel();
                                timer = new Timer();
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

            } else {
                showDialogLogIn();
            }
        }

        // Every branch ends here: the drawer closes, and returning true marks the item as
        // selected.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Clears the loading indicator from the shipper check. The register button opens a browser and
     * leaves the dialog open.
     */
    private void showDialogFailedShipper() {
        cancelLoading();
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_gps);
        TextView status = (TextView) dialog.findViewById(R.id.tv_status_dialog);
        Button btConfirm = (Button) dialog.findViewById(R.id.bt_gps_dialog);
        Button btClose = (Button) dialog.findViewById(R.id.bt_close_dialog_gps);

        status.setText("Vui lòng đăng ký để trở thành tài xế của Courier+");
        btConfirm.setText("Đăng ký");
        btClose.setText("Đóng");
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                cancelLoading();
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewIntent =
                        new Intent("android.intent.action.VIEW",
                                Uri.parse("http://courier.example/dang-ky-tai-xe/"));
                startActivity(viewIntent);
            }
        });


        dialog.show();
    }

    /**
     * Requests user_type "2". On accept 1, isChange keeps the running flag set through onDestroy,
     * the timer is replaced, and ShipperActivity starts for result 1. This activity stays alive,
     * so onActivityResult clears the loading indicator when the user comes back.
     */
    private void changeUserType() {
        try {
            String url_change_user_type = "http://api.courier.example/api/v1/user/changeType?";
            JSONObject obj = new JSONObject();
            obj.put("api_token", SplashScreen.apiToken);
            obj.put("user_type", "2");

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url_change_user_type, obj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("changed", response.toString());
                    try {
                        if (response.getInt("accept") == 1) {

                            isChange = true;
                            SplashScreen.status = 2;
                            Intent i = new Intent(NavigationActivity.this, ShipperActivity.class);
                            timer.cancel();
                            timer = new Timer();
                            startActivityForResult(i, 1);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("error", error.toString());
                    cancelLoading();
                    Toast.makeText(getApplicationContext(), "Connection Failed", Toast.LENGTH_SHORT).show();
                }
            });
            AppController.getInstance().addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Does the same first-time map setup as the anonymous callback in onCreate, but only when
     * isBooked is 0.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (isBooked == 0) {

            mMap = googleMap;
            mMap.getUiSettings().setCompassEnabled(false);
            origin = first;
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(first, 13));

            if (isConnect()) {
                originText = getAddressLocation(first);
                etLocationFrom.setText(originText);
            }

            mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {

                    if (checkOnTouchMap) {
                        LatLng latLng = mMap.getCameraPosition().target;
                        if (isConnect()) {
                            if (!isFromClicked && !isToClicked) {
                                origin = latLng;
                                originText = getAddressLocation(latLng);
                                etLocationFrom.setText(originText);
                            }

                        }

                    }


                }
            });
        }


    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Logs the failure and shows a short toast.
        Log.d("Connection results", connectionResult.toString());
        Toast.makeText(getApplicationContext(), "Connection Failed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Gets predictions off the main thread by blocking on await(), then fills lvLocation on the
     * main thread with the same filtering and list pairing as the watcher.
     */
    private class AutocompleteTask extends AsyncTask<String, Void, AutocompletePredictionBuffer> {
        @Override
        protected AutocompletePredictionBuffer doInBackground(String... params) {


            PendingResult<AutocompletePredictionBuffer> results =
                    Places.GeoDataApi
                            .getAutocompletePredictions(mGoogleApiClient, params[0],
                                    mBounds, mFilterLocation);
            AutocompletePredictionBuffer buffer = results.await();
            Log.d("background", buffer.toString());
            return buffer;

        }

        @Override
        protected void onPostExecute(AutocompletePredictionBuffer buffer) {
            places.clear();
            if (buffer != null) {
                ArrayList<String> list = new ArrayList<String>();
                try {
                    for (int i = 0; i < buffer.getCount(); i++) {
                        if (buffer.get(i).getFullText(null).toString().contains("Việt Nam") || buffer.get(i).getFullText(null).toString().toLowerCase().replace(" ", "").contains("vietnam")) {
                            places.add(new Place(buffer.get(i).getFullText(null).toString(), buffer.get(i).getPlaceId()));
                            list.add(places.get(places.size() - 1).getName());
                        }

                    }
                } catch (Exception e) {

                }
                if (!list.isEmpty()) {
                    // This local adapter shadows the mAdapter field.
                    ArrayAdapter mAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.list_item, R.id.list_item_text, list);
                    setVisibleListView(lvLocation);
                    lvLocation.setAdapter(mAdapter);

                } else {
                    setGoneListView(lvLocation);

                }
            } else {
                Log.d("place", "fuckkkkkkkkkkkkkkkkkkkkkkkkk");

            }


        }

    }

    /**
     * Making the list unclickable together with hiding it keeps a hidden list from taking a stale
     * row click.
     */
    private void setGoneListView(ListView lvLocation) {
        lvLocation.setVisibility(View.GONE);
        lvLocation.setClickable(false);
    }

    /**
     * Restores clickability before showing the list.
     */
    private void setVisibleListView(ListView lvLocation) {
        lvLocation.setClickable(true);
        lvLocation.setVisibility(View.VISIBLE);
    }
}

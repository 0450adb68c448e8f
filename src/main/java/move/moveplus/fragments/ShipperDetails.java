/*
 * Shows one shipper's name, phone number and licence plate, centres a map on the shipper's
 * reported position every 30 seconds, and offers call and SMS buttons for that number. onCreate
 * takes the shipper and order ids from the fragment arguments; onCreateView reads the stored
 * session token, requests the shipper's details once and starts a Timer that polls the location
 * endpoint. Both requests carry the token in the query string and go through AppController's
 * Volley queue. phoneNumber is set by the details response and read later by the button handlers,
 * and onDestroyView cancels the Timer.
 */
package move.moveplus.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

import move.moveplus.R;
import move.moveplus.app.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class ShipperDetails extends BaseFragment {

    TextView tvName, tvPhone, tvBks;
    /**
     * Created anew by initialize for each view, because a cancelled Timer cannot be scheduled
     * again.
     */
    Timer timer;
    GoogleMap mMap;
    Button btCall, btSms;
    SupportMapFragment mapFragment;
    /**
     * Taken from the "id" and "order_id" arguments; both stay null when no arguments bundle was
     * supplied.
     */
    String shipperId, orderId;
    private JSONObject user;
    private String jsonStringUser;
    String phoneNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.shipperId = getArguments().getString("id");
            this.orderId = getArguments().getString("order_id");
            Log.d("id", this.shipperId);
        }
        mActivity.setIsFrag(4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_shipper_details, container, false);
        // Must come before the schedule call below, because initialize is where timer is created.
        initialize(v);

        jsonStringUser = getActivity().getApplicationContext().getSharedPreferences("USER", Context.MODE_PRIVATE).getString("user", "");
        if (!jsonStringUser.equals("")) {
            try {
                user = new JSONObject(jsonStringUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map2);

        // The map arrives asynchronously; until onMapReady runs, mMap stays null and location
        // responses are dropped.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                ShipperDetails.this.mMap = googleMap;
            }
        });

        //load shipper location every 30 seconds
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs at once (delay 0) and then every 30 000 ms on the Timer's own thread; it
                // only queues the request, and Volley delivers the response on the main thread,
                // where the map is touched.
                try {
                    // Substitutes the id, then appends the token, e.g. id "7" gives
                    // .../shop/shipperLocation/7?api_token= followed by the token.
                    String url_get_location = "http://api.delivery-service.example/api/v1/shop/shipperLocation/{id}?api_token=".replace("{id}", shipperId) +  user.getJSONObject("user").getString("api_token");
                    JsonObjectRequest request1 = new JsonObjectRequest(Request.Method.GET, url_get_location, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Coordinates arrive as strings and are parsed with
                                // Double.valueOf.
                                Double longitude = Double.valueOf(response.getString("longitude"));
                                Double latitude = Double.valueOf(response.getString("latitude"));
                                LatLng latLng = new LatLng(latitude, longitude);
                                Log.d("latlng", latLng.toString());
                                // map may not be ready yet
                                if (mMap == null) {
                                    return;
                                }
                                // Gestures are disabled on every tick so the view cannot be panned
                                // away, and moveCamera jumps without animation to zoom level 13
                                // around the new position.
                                mMap.getUiSettings().setAllGesturesEnabled(false);
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, null);
                    AppController.getInstance().addToRequestQueue(request1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 0, 30 * 1000);

        try {

            // Same id substitution and token suffix as the location URL, fetched once per view.
            String url_get_info = "http://api.delivery-service.example/api/v1/user/getUserInfo/{id}?api_token=".replace("{id}", String.valueOf(shipperId)) + user.getJSONObject("user").getString("api_token");
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url_get_info, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.i("HHHHHAAAA", response.toString());
                        tvName.setText("Tài xế: " + response.getJSONObject("user").getString("name"));
                        tvPhone.setText("Số điện thoại " + response.getJSONObject("user").getString("phone_number"));
                        // The plate sits one level deeper, in user.shipper.licence_plate.
                        tvBks.setText("Biển kiểm soát: " + response.getJSONObject("user").getJSONObject("shipper").getString("licence_plate"));
                        // Stored unprefixed so the call and SMS handlers can build tel: and sms:
                        // URIs from it.
                        phoneNumber = response.getJSONObject("user").getString("phone_number");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, null);
            AppController.getInstance().addToRequestQueue(request);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        btCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly instead of opening the dialer, which
                // Android allows only with the CALL_PHONE permission.
                Intent in=new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                startActivity(in);
            }
        });

        btSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog sms = new Dialog(getActivity());
                sms.requestWindowFeature(Window.FEATURE_NO_TITLE);
                sms.setContentView(R.layout.sms_send_layout);

                final EditText content = (EditText) sms.findViewById(R.id.tv_sms_content);
                Button send = (Button) sms.findViewById(R.id.bt_send_sms);
                // The close button uses the id bt_close_dialog_gps from sms_send_layout.
                Button close = (Button) sms.findViewById(R.id.bt_close_dialog_gps);

                send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens a messaging app with the number and the typed text prefilled; the
                        // app itself does not send the message, and the dialog stays open
                        // afterwards.
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + phoneNumber));
                        in.putExtra("sms_body", content.getText().toString());
                        startActivity(in);

                    }
                });

                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sms.dismiss();
                    }
                });

                sms.show();

            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        timer.cancel(); // the view that onCreateView scheduled it for is gone
    }

    /**
     * Called at the start of each onCreateView, so each new view gets its own Timer and fresh view
     * references.
     */
    private void initialize(View v) {
        this.timer = new Timer();

        this.tvName = (TextView) v.findViewById(R.id.tv_name);
        this.tvPhone = (TextView) v.findViewById(R.id.tv_phone);
        this.tvBks = (TextView) v.findViewById(R.id.tv_bks);
        this.btCall = (Button) v.findViewById(R.id.bt_phone);
        this.btSms = (Button) v.findViewById(R.id.bt_sms);
    }
}

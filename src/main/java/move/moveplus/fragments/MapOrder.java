/*
 * Shows a map for one order, passed as a JSON string in the map argument, draws driving routes
 * fetched through GoogleDirection, and lets the user call or text the order's account. onCreate
 * parses origin from latitude/longitude and destination from latitude_dest/longitude_dest.
 * onCreateView then chooses routes by the order's status string: for "2" it draws the device
 * position to origin and then chains origin to destination, for "3" the device position to
 * destination, and for "8" the device position back to origin. Each route's points go into one
 * shared LatLngBounds builder, and the camera is fitted to it after the last route is drawn. The
 * call and SMS buttons first fetch a phone number by the order's user_id and then hand it to the
 * dialer or the messaging app.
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

import com.akexorcist.googledirection.DirectionCallback;
import com.akexorcist.googledirection.GoogleDirection;
import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.util.DirectionConverter;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import move.moveplus.R;
import move.moveplus.app.AppController;
import move.moveplus.gps.GPSTracker;
import move.moveplus.utils.Const;

import org.json.JSONException;
import org.json.JSONObject;

public class MapOrder extends BaseFragment {

    SupportMapFragment mapFragment;
    GoogleMap mMap;
    /**
     * Raw order JSON from the arguments; orderObj is its parsed form, read again in onCreateView
     * and in both button handlers.
     */
    String order;
    JSONObject orderObj;
    Button btCall, btSms;
    /**
     * Both points stay null if a coordinate key is missing, because the JSONException is only
     * logged.
     */
    LatLng origin, destination;
    String jsonStringUser;
    JSONObject user;
    GPSTracker gps;

    /**
     * Shared by both route callbacks in status "2", so the final camera fit covers both polylines;
     * build() throws IllegalStateException if no point was ever included.
     */
    LatLngBounds.Builder builder = new LatLngBounds.Builder();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            order = getArguments().getString("map");
            Log.d("get_map", order);
            try {
                orderObj = new JSONObject(order);
                // Coordinates arrive as strings and go through Double.parseDouble; a non-numeric
                // value throws NumberFormatException, which is not a JSONException and is not
                // caught here.
                origin = new LatLng(Double.parseDouble(orderObj.getString("latitude")), Double.parseDouble(orderObj.getString("longitude")));
                destination = new LatLng(Double.parseDouble(orderObj.getString("latitude_dest")), Double.parseDouble(orderObj.getString("longitude_dest")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map_order, container, false);
        initialize(v);
        // map2 is a child fragment of this layout, so it is looked up through
        // getChildFragmentManager after inflation.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map2);
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                mMap = googleMap;
            }
        });
        mMap = mapFragment.getMap(); // a route may come before onMapReady
        jsonStringUser = getActivity().getApplicationContext()
                .getSharedPreferences("USER", Context.MODE_PRIVATE)
                .getString("user", "");
        // Same stored login response as in the other screens; its user.api_token is appended to
        // the phone-lookup URLs below.
        if(!jsonStringUser.equals("")){
            try {
                user = new JSONObject(jsonStringUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // Status is compared as a string; any value other than "2", "3" or "8" draws no route,
            // and the buttons still work.
            if(orderObj.getString("status").equals("2")){
                // The device position from GPSTracker is the start of the first route.
                gps = new GPSTracker(getActivity());
                GoogleDirection.withServerKey(Const.google_direction)
                        .from(new LatLng(gps.getLatitude(), gps.getLongitude()))
                        .to(origin)
                        .transportMode("driving")
                        .unit("metric")
                        .execute(new DirectionCallback() {
                            @Override
                            public void onDirectionSuccess(Direction direction, String rawBody) {
                                // Only an OK response is drawn; otherwise nothing is added and the
                                // second leg is never requested.
                                if(direction.isOK()) {
                                    // Only the first route's first leg is used; its last point
                                    // lies at origin and gets the marker_from icon.
                                    Leg leg = direction.getRouteList().get(0).getLegList().get(0);
                                    ArrayList<LatLng> directionPositionList = leg.getDirectionPoint();
                                    MarkerOptions markerOptCur = new MarkerOptions().position(directionPositionList.get(0));
                                    MarkerOptions markerOrigin = new MarkerOptions().position(directionPositionList.get(directionPositionList.size()-1)).
                                            icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_from));
                                    // 5 is the line width; this leg uses colorPrimaryDark and
                                    // later legs use mslColor, so the two segments differ in
                                    // colour.
                                    PolylineOptions polylineOptions = DirectionConverter.createPolyline(mActivity, directionPositionList, 5, mActivity.getResources().getColor(R.color.colorPrimaryDark));
                                    try {
                                        // Enabling the location layer needs location permission;
                                        // without it a SecurityException is thrown and ignored,
                                        // and the route is still drawn.
                                        mMap.setMyLocationEnabled(true);
                                    } catch (SecurityException ex) {
                                    }
                                    mMap.addMarker(markerOrigin);
                                    mMap.addPolyline(polylineOptions);
                                    for (int i = 0; i < directionPositionList.size(); i++) {
                                        builder.include(directionPositionList.get(i));
                                    }

                                    // The second request starts only inside the first success, so
                                    // both legs are in the builder before the camera moves.
                                    GoogleDirection.withServerKey(Const.google_direction)
                                            .from(origin)
                                            .to(destination)
                                            .transportMode("driving")
                                            .execute(new DirectionCallback() {
                                                @Override
                                                public void onDirectionSuccess(Direction direction, String rawBody) {
                                                    if (!direction.isOK()) return;
                                                    Leg leg = direction.getRouteList().get(0).getLegList().get(0);
                                                    ArrayList<LatLng> directionPositionListt = leg.getDirectionPoint();
                                                    // The last point of the origin-to-destination leg
                                                    // carries the marker_to icon.
                                                    MarkerOptions markerDest = new MarkerOptions().position(directionPositionListt.get(directionPositionListt.size()-1)).
                                                            icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_to));
                                                    PolylineOptions polylineOptions = DirectionConverter.createPolyline(mActivity, directionPositionListt, 5, mActivity.getResources().getColor(R.color.mslColor));
                                                    mMap.addMarker(markerDest);
                                                    mMap.addPolyline(polylineOptions);
                                                    for (int i = 0; i < directionPositionListt.size(); i++) {
                                                        builder.include(directionPositionListt.get(i));
                                                    }
                                                    LatLngBounds bounds = builder.build();
                                                    // 100 is the padding in pixels kept between the
                                                    // bounds and the map edges.
                                                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                                                }

                                                @Override
                                                public void onDirectionFailure(Throwable t) {

                                                }
                                            });
                                }
                            }
                            @Override
                            public void onDirectionFailure(Throwable t) {

                            }
                        });
            }else if(orderObj.getString("status").equals("3") || orderObj.getString("status").equals("8")){
                // a returning order (8) goes back to the pick-up point
                final boolean isReturning = orderObj.getString("status").equals("8");
                // Status "3" ends at destination with marker_to; status "8" ends at origin with
                // marker_from, the same icon as origin gets in status "2".
                gps = new GPSTracker(getActivity());
                GoogleDirection.withServerKey(Const.google_direction)
                        .from(new LatLng(gps.getLatitude(), gps.getLongitude()))
                        .to(isReturning ? origin : destination)
                        .transportMode("driving")
                        .execute(new DirectionCallback() {
                            @Override
                            public void onDirectionSuccess(Direction direction, String rawBody) {
                                if (!direction.isOK()) return;
                                Leg leg = direction.getRouteList().get(0).getLegList().get(0);
                                ArrayList<LatLng> directionPositionListt = leg.getDirectionPoint();
                                MarkerOptions markerDest = new MarkerOptions().position(directionPositionListt.get(directionPositionListt.size()-1)).
                                        icon(BitmapDescriptorFactory.fromResource(isReturning ? R.drawable.marker_from : R.drawable.marker_to));
                                PolylineOptions polylineOptions = DirectionConverter.createPolyline(mActivity, directionPositionListt, 5, mActivity.getResources().getColor(R.color.mslColor));
                                mMap.addMarker(markerDest);
                                mMap.addPolyline(polylineOptions);
                                for (int i = 0; i < directionPositionListt.size(); i++) {
                                    builder.include(directionPositionListt.get(i));
                                }
                                // Here the bounds hold only this single leg.
                                LatLngBounds bounds = builder.build();
                                try {
                                    mMap.setMyLocationEnabled(true);
                                } catch (SecurityException ex) {
                                }
                                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                            }
                            @Override
                            public void onDirectionFailure(Throwable t) {

                            }
                        });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        btCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The order's user_id replaces {id} before the token is appended, e.g. user_id
                    // "42" gives .../getUserInfo/42?api_token= followed by the token.
                    String shopId = orderObj.getString("user_id");
                    String url_get_info = "http://api.shipper-app.example/api/v1/user/getUserInfo/{id}?api_token=".replace("{id}", shopId) +
                            user.getJSONObject("user").getString("api_token");
                    // The error listener is null, so a failed lookup produces no visible response.
                    JsonObjectRequest request1 = new JsonObjectRequest(Request.Method.GET,
                            url_get_info,
                            null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            try {
                                String phoneNumber = response.getJSONObject("user").getString("phone_number");
                                Log.d("phone_calll", phoneNumber);
                                // ACTION_CALL places the call at once instead of opening the
                                // dialer, and Android requires the CALL_PHONE permission for it.
                                Intent in = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                                mActivity.startActivity(in);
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
        });

        btSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press builds a new dialog holding an editable message and send and close
                // buttons.
                final Dialog sms = new Dialog(getActivity());
                sms.requestWindowFeature(Window.FEATURE_NO_TITLE);
                sms.setContentView(R.layout.sms_send_layout);

                final EditText content = (EditText) sms.findViewById(R.id.tv_sms_content);
                Button send = (Button) sms.findViewById(R.id.bt_send_sms);
                Button close = (Button) sms.findViewById(R.id.bt_close_dialog_gps);

                send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            // The phone number is looked up again on every send, in the same way
                            // as for the call button.
                            String shopId = orderObj.getString("user_id");
                            String url_get_info = "http://api.shipper-app.example/api/v1/user/getUserInfo/{id}?api_token=".replace("{id}", shopId) +
                                    user.getJSONObject("user").getString("api_token");
                            JsonObjectRequest request1 = new JsonObjectRequest(Request.Method.GET,
                                    url_get_info,
                                    null, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {

                                    try {
                                        String phoneNumber = response.getJSONObject("user").getString("phone_number");
                                        Log.d("phone_calll", phoneNumber);
                                        // An sms: URI with ACTION_VIEW opens a messaging app
                                        // addressed to the number, and the sms_body extra fills in
                                        // the typed text.
                                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" +phoneNumber));
                                        in.putExtra("sms_body", content.getText().toString());
                                        mActivity.startActivity(in);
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

    /**
     * Binds the two buttons; their listeners are attached in onCreateView right after this call.
     */
    private void initialize(View v) {
        btCall = (Button) v.findViewById(R.id.bt_phone);
        btSms = (Button) v.findViewById(R.id.bt_sms);
    }


}

/*
 * Shows the details of one delivery order and lets the user cancel it, delete it from history,
 * open the assigned shipper's profile, or rate a finished delivery. onCreateView reads the saved
 * login JSON and the fragment arguments, picks a details endpoint from the check argument, binds
 * the views in initialize and calls getOrderDetails. getOrderDetails sends a Volley GET. Its
 * response fills the text views, uses the order status to decide which buttons and code views to
 * hide, and may open a rating dialog. getOrderDetails also wires the cancel and delete buttons to
 * their own requests. Every request authenticates with the api_token stored under the nested
 * "user" object of the saved login JSON.
 */
package move.moveplus.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import io.techery.properratingbar.ProperRatingBar;

import java.text.NumberFormat;
import java.util.Locale;

import move.moveplus.R;
import move.moveplus.app.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailsFragment extends BaseFragment {
    LinearLayout ll_display_code;
    ImageView imgDisplayCode;
    TextView tv_code, tvTextCode;
    TextView tvSalary, tvName, tvPhone, tvValue;
    TextView tvShopBarcode, tvNote, tvOrigin, tvDestination;
    TextView tvStart, tvEnd, tvStatus;
    /**
     * user holds the parsed login JSON from SharedPreferences; every request reads
     * user.getJSONObject("user").getString("api_token"), so it must be set before getOrderDetails
     * or a button click runs.
     */
    JSONObject user, shipper;

    String jsonStringUser;
    Dialog dialog;
    Button btCancel, btDelete, btDetailsShipper;
    /**
     * shopOrderId is used only by the delete request, while orderId feeds the details, cancel and
     * shipper-details calls.
     */
    private String shopOrderId;
    private String orderId;
    /**
     * Endpoint template with an "{id}" placeholder and a trailing "api_token=", completed in place
     * by getOrderDetails.
     */
    String url_get_details;
    int status;
    /**
     * Holds the order's shipper_id as text; a JSON null arrives from getString as the literal
     * "null", which means no shipper is assigned.
     */
    String shipperId = "";
    /**
     * Only 1 and 2 select a details endpoint in onCreateView; the default 0 and any other value
     * leave url_get_details unset.
     */
    int checkShopShip = 0;
    Locale locale = new Locale("vi","VN");
    /**
     * Money fields are shown with the Vietnamese currency pattern, e.g. a main_freight of "25000"
     * is parsed to 25000.0 and then formatted by this instance.
     */
    NumberFormat format = NumberFormat.getCurrencyInstance(locale);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the fields, including the already completed url_get_details,
        // across configuration changes instead of rebuilding them.
        setRetainInstance(true);
        mActivity.setIsFrag(3);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("USER", Context.MODE_PRIVATE);
        jsonStringUser = pref.getString("user", "");
        // An empty string means no login was saved, and user stays null in that case.
        if (!jsonStringUser.equals("")) {
            try {
                user = new JSONObject(jsonStringUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The loading dialog cannot be cancelled by touch or back, so it blocks the screen until
        // the response or error listener dismisses it.
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Arguments carry order_id, shop_order_id and the int "check"; getInt returns 0 when
        // "check" is absent.
        if (getArguments() != null) {
            orderId = getArguments().getString("order_id");
            shopOrderId = getArguments().getString("shop_order_id");
            checkShopShip = getArguments().getInt("check");
        }
        if (checkShopShip == 1) {
            url_get_details = "http://api.shipapp.example/api/v1/shipper/getTakenOrder/{id}?api_token=";
        } else if (checkShopShip == 2) {
            url_get_details = "http://api.shipapp.example/api/v1/order/taken/{id}?api_token=";
        }
        // initialize must run before getOrderDetails, because both the response handler and the
        // button wiring dereference the view fields.
        View v = inflater.inflate(R.layout.fragment_details, container, false);
        initialize(v);
        getOrderDetails();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getOrderDetails();
    }

    public void getOrderDetails(){
        if (dialog.isShowing()) return; // onCreateView and onActivityCreated both call this: load once per view
        dialog.show();
        try {
            // The "{id}" placeholder becomes the order id and the token is appended after
            // "api_token=", e.g. order id 42 yields ".../taken/42?api_token=" followed by the
            // token.
            url_get_details = url_get_details.replace("{id}", orderId);
            url_get_details += user.getJSONObject("user").getString("api_token");

            // Volley delivers onResponse on the main thread, so the view updates below can touch
            // widgets directly.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url_get_details, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // All details are read from the "order" object; a missing key throws
                        // JSONException, which skips every remaining UI step but still reaches the
                        // dismiss at the end.
                        JSONObject obj = response.getJSONObject("order");
                        shipperId = obj.getString("shipper_id");
                        // A rating prompt appears only for status 5 or 9 when rate_score is JSON
                        // null, i.e. the finished order has not been rated yet.
                        if(obj.getString("status").equals("5") || obj.getString("status").equals("9")) {
                            if(obj.getString("rate_score").equals("null")){
                                final String id = obj.getString("id");
                                // This local dialog shadows the loading-dialog field, so the
                                // dismiss calls inside the send handler close the rating dialog,
                                // not the loader.
                                final Dialog dialog = new Dialog(getActivity());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.rating_layout);
                                final ProperRatingBar bar = (ProperRatingBar) dialog.findViewById(R.id.rating_bar);
                                Button btSend = (Button) dialog.findViewById(R.id.bt_send);
                                final EditText etRateMess = (EditText) dialog.findViewById(R.id.rateMessage);
                                btSend.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The rating call puts the id in the path and sends the
                                        // token in the JSON body rather than the query string.
                                        String url_send_rate = "http://api.shipapp.example/api/v1/shop/rateShipper/{id}?".replace("{id}", id);
                                        JSONObject object = new JSONObject();
                                        try {
                                            object.put("api_token", user.getJSONObject("user").getString("api_token"));
                                            // score is whatever the rating bar currently holds
                                            // when Send is pressed.
                                            object.put("score", bar.getRating());
                                            object.put("rate_message", etRateMess.getText());
                                            Log.d("score", String.valueOf(bar.getRating()));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // No error listener is given, so a network failure leaves
                                        // the rating dialog open for another attempt.
                                        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url_send_rate, object, new Response.Listener<JSONObject>() {
                                            @Override
                                            public void onResponse(JSONObject response) {
                                                try {
                                                    // Both branches dismiss, so the dialog closes
                                                    // whenever "accept" is present, whatever its value;
                                                    // only a missing "accept" keeps it open.
                                                    if (response.getInt("accept") == 1) {
                                                        dialog.dismiss();
                                                    } else {
                                                        dialog.dismiss();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, null);
                                        AppController.getInstance().addToRequestQueue(jsonObjectRequest);
                                    }
                                });
                                dialog.show();
                            }
                        }

                        // Without an assigned shipper the shipper-details button is hidden and
                        // disabled, so it cannot be clicked.
                        if (shipperId.equals("null")) {
                            btDetailsShipper.setVisibility(View.GONE);
                            btDetailsShipper.setEnabled(false);
                        }

                        btDetailsShipper.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ShipperDetails frag = new ShipperDetails();
                                // The bundle is attached only for a real shipper id, so
                                // ShipperDetails receives no arguments when shipper_id is "null".
                                if (!shipperId.equals("null")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("id", shipperId);
                                    bundle.putString("order_id", orderId);
                                    frag.setArguments(bundle);
                                }
                                // Replaces the content of container_layout_33 and adds the
                                // transaction to the back stack, so pressing back returns to these
                                // details.
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.container_layout_33, frag)
                                        .addToBackStack(null)
                                        .commit();

                            }
                        });
                        tvShopBarcode.setText(obj.getString("code"));

                        // Each optional field is written only when it is not JSON null; otherwise
                        // the view keeps its layout text.
                        if(!obj.getString("recipient_name").equals("null"))
                            tvName.setText(obj.getString("recipient_name"));

                        if(!obj.getString("description").equals("null"))
                            tvNote.setText(obj.getString("description"));

                        if(!obj.getString("full_address_from").equals("null"))
                            tvOrigin.setText(obj.getString("full_address_from"));

                        if(!obj.getString("full_address_to").equals("null"))
                            tvDestination.setText(obj.getString("full_address_to"));


                        if(!obj.getString("ship_success_at").equals("null"))
                            tvEnd.setText(obj.getString("ship_success_at"));

                        if(!obj.getString("taken_items_at").equals("null"))
                            tvStart.setText(obj.getString("taken_items_at"));

                        // parseDouble throws NumberFormatException on non-numeric text, which the
                        // JSONException catch does not handle.
                        if (!obj.getString("main_freight").equals("null"))
                            tvSalary.setText(format.format(Double.parseDouble(obj.getString("main_freight"))));

                        if (!obj.getString("order_values").equals("null")) {
                            tvValue.setText(format.format(Double.parseDouble((obj.getString("order_values")))));
                        }

                        if (!obj.getString("recipient_phone").equals("null"))
                            tvPhone.setText(obj.getString("recipient_phone"));

                        // The label comes from makeStatus; the switch below parses the same status
                        // again to choose which controls to hide.
                        if(!obj.getString("status").equals("null"))
                            tvStatus.setText(makeStatus(Integer.parseInt(obj.getString("status"))));
                        Log.i("HAOOOOO", obj.getString("status") + "");
                        // This local shadows the status field, which stays unused here.
                        int status = Integer.parseInt(obj.getString("status"));
                        // Statuses not listed (4, 6 and any other) leave all buttons and code
                        // views as the layout defines them.
                        switch (status) {
                            // Status 1 hides the receive-code views, the shipper button and the
                            // delete button; cancel stays available.
                            case 1:
                                imgDisplayCode.setEnabled(false);
                                imgDisplayCode.setVisibility(View.GONE);
                                tv_code.setEnabled(false);
                                tv_code.setVisibility(View.GONE);
                                tvTextCode.setEnabled(false);
                                tvTextCode.setVisibility(View.GONE);
                                btDetailsShipper.setEnabled(false);
                                btDetailsShipper.setVisibility(View.GONE);
                                btDelete.setEnabled(false);
                                btDelete.setVisibility(View.GONE);
                                ll_display_code.setEnabled(false);
                                ll_display_code.setVisibility(View.GONE);
                                break;
                            // Status 2 hides delete and the code views but keeps the shipper
                            // button and cancel.
                            case 2:
                                btDelete.setEnabled(false);
                                btDelete.setVisibility(View.GONE);
                                imgDisplayCode.setEnabled(false);
                                imgDisplayCode.setVisibility(View.GONE);
                                tv_code.setEnabled(false);
                                tv_code.setVisibility(View.GONE);
                                tvTextCode.setEnabled(false);
                                tvTextCode.setVisibility(View.GONE);
                                ll_display_code.setEnabled(false);
                                ll_display_code.setVisibility(View.GONE);
                                break;
                            // Statuses 5, 7 and 9 hide the shipper and cancel buttons and the code
                            // views; only delete remains.
                            case 5:
                            case 7:
                            case 9:
                                btDetailsShipper.setEnabled(false);
                                btDetailsShipper.setVisibility(View.GONE);
                                btCancel.setEnabled(false);
                                btCancel.setVisibility(View.GONE);
                                imgDisplayCode.setEnabled(false);
                                imgDisplayCode.setVisibility(View.GONE);
                                tv_code.setEnabled(false);
                                tv_code.setVisibility(View.GONE);
                                tvTextCode.setEnabled(false);
                                tvTextCode.setVisibility(View.GONE);
                                ll_display_code.setEnabled(false);
                                ll_display_code.setVisibility(View.GONE);
                                break;
                            // Statuses 3 and 8 keep the code views and fill tv_code with
                            // receive_code, while delete and cancel are hidden.
                            case 8:
                            case 3:
                                if(!obj.getString("receive_code").equals("null"))
                                    tv_code.setText(obj.getString("receive_code"));
                                btDelete.setEnabled(false);
                                btDelete.setVisibility(View.GONE);
                                btCancel.setEnabled(false);
                                btCancel.setVisibility(View.GONE);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("details", response.toString());
                    // Outside the rating block, dialog refers to the loading-dialog field again,
                    // so the loader closes after the response is handled, even after a
                    // JSONException.
                    dialog.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On any network or HTTP error the loader is dismissed first, so the message
                    // dialog is not shown behind it.
                    dialog.dismiss();
                    showDialog("Không thể tải thông tin đơn hàng!");
                }
            });
            AppController.getInstance().addToRequestQueue(jsonObjectRequest);
        }catch (JSONException e){
            e.printStackTrace();
        }

        // The button listeners are set after the request is queued, so they exist even if the
        // details load fails.
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String url_cancel = "http://api.shipapp.example/api/v1/shop/cancelOrder/{id}?api_token=";
                    url_cancel = url_cancel.replace("{id}", orderId);
                    url_cancel += user.getJSONObject("user").getString("api_token");
                    // Cancel is a GET keyed by orderId; only accept == 1 counts as success, and
                    // any other value reports failure.
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url_cancel, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("cancel", response.toString());
                            try {
                                // With a null error listener, a failed cancel request shows no
                                // message at all.
                                if (response.getInt("accept") == 1) {
                                    showDialog("Hủy đơn hàng thành công");
                                } else {
                                    showDialog("Hủy đơn hàng thất bại");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, null);
                    AppController.getInstance().addToRequestQueue(jsonObjectRequest);
                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
        });

        btDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String url_delete = "http://api.shipapp.example/api/v1/shop/deleteOrderHistory/{id}?api_token=";
                    // Delete uses shopOrderId from the arguments rather than orderId, so both ids
                    // must be passed when this fragment is opened.
                    url_delete = url_delete.replace("{id}", shopOrderId);
                    url_delete += user.getJSONObject("user").getString("api_token");
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url_delete, null, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("cancel", response.toString());
                            try {
                                if (response.getInt("accept") == 1) {
                                    showDialog("Xóa đơn hàng thành công!");
                                } else {
                                    showDialog("Xóa đơn hàng thất bại");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, null);
                    AppController.getInstance().addToRequestQueue(jsonObjectRequest);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Maps status codes 1 to 8 to their own labels; every other value, including 9, 0 and negative
     * numbers, falls through to the final label.
     */
    private String makeStatus(int type){
        return type == 1 ? "\u0110ang t\u00ecm t\u00e0i x\u1ebf" :
                type == 2 ? "\u0110ang ch\u1edd t\u00e0i x\u1ebf t\u1edbi l\u1ea5y" :
                        type == 3 ? "T\u00e0i x\u1ebf \u0111\u00e3 nh\u1eadn h\u00e0ng" : //lay tu shop
                                type == 4 ? "T\u00e0i x\u1ebf \u0111ang tr\u00ean \u0111\u01b0\u1eddng giao h\u00e0ng" : //dang giao Customer
                                        type == 5 ? "T\u00e0i x\u1ebf \u0111\u00e3 chuy\u1ec3n th\u00e0nh c\u00f4ng \u0111\u01a1n h\u00e0ng" : //da giao Customer
                                                type == 6 ? "\u0110\u01a1n h\u00e0ng \u0111\u00e3 \u0111\u01b0\u1ee3c thanh to\u00e1n COD" :
                                                        type == 7 ? "\u0110\u01a1n h\u00e0ng \u0111\u00e3 \u0111\u01b0\u1ee3c hu\u1ef7" :
                                                                type == 8 ? "\u0110\u01a1n h\u00e0ng n\u00e0y \u0111ang \u0111\u01b0\u1ee3c ho\u00e0n l\u1ea1i" :
                                                                        "\u0110\u01a1n h\u00e0ng \u0111\u00e3 \u0111\u01b0\u1ee3c ho\u00e0n l\u1ea1i";
    }

    /**
     * Looks up every widget from the inflated view; the ids must exist in fragment_details or the
     * fields stay null.
     */
    private void initialize(View v){
        tvShopBarcode = (TextView)v.findViewById(R.id.tv_shop_barcode);
        tvName = (TextView) v.findViewById(R.id.tv_name);
        tvPhone = (TextView) v.findViewById(R.id.tv_phone);
        tvValue = (TextView) v.findViewById(R.id.tv_value);
        tvSalary = (TextView) v.findViewById(R.id.tv_salary);
        tvStart = (TextView) v.findViewById(R.id.tv_start_time);
        tvDestination = (TextView) v.findViewById(R.id.tv_destination);
        tvOrigin = (TextView) v.findViewById(R.id.tv_origin);
        tvNote = (TextView) v.findViewById(R.id.tv_note);
        tvStatus = (TextView) v.findViewById(R.id.tv_status);
        tvEnd = (TextView) v.findViewById(R.id.tv_end_time);

        tvTextCode = (TextView) v.findViewById(R.id.tv_text_code);
        tv_code = (TextView) v.findViewById(R.id.tv_code);

        btCancel = (Button) v.findViewById(R.id.bt_cancel);
        btDelete = (Button) v.findViewById(R.id.bt_delete);
        btDetailsShipper = (Button) v.findViewById(R.id.shipper_details);

        imgDisplayCode = (ImageView) v.findViewById(R.id.img_display_code);
        ll_display_code = (LinearLayout) v.findViewById(R.id.ll_display_code);
    }
}

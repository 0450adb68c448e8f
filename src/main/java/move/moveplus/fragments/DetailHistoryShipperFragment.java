/*
 * Lists the shipper's taken orders, narrowed to one of three groups chosen by the "status"
 * argument (0, 1 or 2, default 0). onCreateView reads the saved user JSON, binds the list view and
 * calls getHistoryOrder. That method shows a loading dialog and sends one GET with the user's
 * api_token through the Volley queue. On an accepted response it copies the matching orders into
 * list and attaches an OrderAdapterShipper. Tapping a row replaces container_layout_33 with a
 * DetailsOrderFragment for that order and adds the transaction to the back stack.
 */
package move.moveplus.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import move.moveplus.R;
import move.moveplus.adapters.OrderAdapterShipper;
import move.moveplus.app.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailHistoryShipperFragment extends Fragment {
    /**
     * orderShipper is reused as the loop variable while filtering, so after a response it holds
     * the last order read, not the last order kept.
     */
    JSONObject user, orderShipper;
    String jsonStringUser;
    ListView lvHistoryOrder;
    OrderAdapterShipper adapter;

    /**
     * Selects the filter group, and any value other than 0, 1 or 2 adds no orders, so the list
     * shows empty.
     */
    int status = 0;
    /**
     * Shared by the adapter and the click handler, so a tapped row's position indexes the same
     * order that row displays.
     */
    ArrayList<JSONObject> list = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_detail_history_shipper_order, container, false);

        if (getArguments()!= null) {
            status = getArguments().getInt("status");
        }

        jsonStringUser = getActivity().getApplicationContext().getSharedPreferences("USER", Context.MODE_PRIVATE).getString("user", "");
        if (!jsonStringUser.equals("")) {
            try {
                user = new JSONObject(jsonStringUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        initialize(v);

        getHistoryOrder();
        return v;
    }

    private void getHistoryOrder() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        String url_get = null;
        try {
            // The token is read from the nested "user" object inside the saved JSON.
            url_get = "http://api.delivery-service.example/api/v1/shipper/getTakenOrders/?api_token=" + user.getJSONObject("user").getString("api_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url_get, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("accept") == 1) {
                        try {
                            JSONArray array = response.getJSONArray("orders");
                            // Each branch keeps an order only when its numeric "status" equals one
                            // of that group's codes: group 0 takes 7, group 1 takes 2, 3 or 8, and
                            // group 2 takes 5 or 9. For example, with status 1 and orders whose
                            // statuses are 2, 7 and 8, two orders are kept, in the order the
                            // server sent them.
                            if (status == 0){
                                for (int i = 0; i < array.length(); i++) {
                                    orderShipper = array.getJSONObject(i);
                                    if (orderShipper.getInt("status") == 7) {
                                        list.add(orderShipper);
                                    }
                                }
                            } else if (status == 1) {
                                for (int i = 0; i < array.length(); i++) {
                                    orderShipper = array.getJSONObject(i);
                                    if (orderShipper.getInt("status") == 2
                                            || orderShipper.getInt("status") == 3
                                            || orderShipper.getInt("status") == 8) {
                                        list.add(orderShipper);
                                    }
                                }
                            } else if (status == 2) {
                                for (int i = 0; i < array.length(); i++) {
                                    orderShipper = array.getJSONObject(i);
                                    if (orderShipper.getInt("status") == 5
                                            || orderShipper.getInt("status") == 9) {
                                        list.add(orderShipper);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The adapter takes its context from the list view, the same context the
                        // view was inflated with.
                        adapter = new OrderAdapterShipper(lvHistoryOrder.getContext(), R.layout.order_adapter_layout, list);
                        lvHistoryOrder.setAdapter(adapter);
                        lvHistoryOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                JSONObject obj = list.get(position);
                                Bundle bundle = new Bundle();
                                // The order is handed over as JSON text, with check set to 1 for
                                // DetailsOrderFragment to read.
                                bundle.putString("order_string", obj.toString());
                                bundle.putInt("check", 1);
                                DetailsOrderFragment frag = new DetailsOrderFragment();
                                frag.setArguments(bundle);
                                // addToBackStack lets the back button return to this list.
                                getFragmentManager().beginTransaction().replace(R.id.container_layout_33, frag).addToBackStack(null).commit();
                            }
                        });
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error", error.toString());
                dialog.dismiss();
                Toast.makeText(lvHistoryOrder.getContext(), "Không thể tải lịch sử đơn hàng!", Toast.LENGTH_SHORT).show();
            }
        });
        AppController.getInstance().addToRequestQueue(request);
    }

    private void initialize(View v) {
        lvHistoryOrder = (ListView) v.findViewById(R.id.lv_lich_su_don_hang);
        orderShipper = new JSONObject();
    }


}

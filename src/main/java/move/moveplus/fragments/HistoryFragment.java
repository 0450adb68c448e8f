/*
 * Loads and lists the orders the signed-in account has taken. onCreateView reads the login
 * response JSON that was saved under key user in the USER preferences, binds the list view, then
 * queues a Volley GET that carries that account's api_token. The response callback refills the
 * shared list, attaches a new OrderAdapter, and sets a click handler that opens DetailsFragment
 * for the tapped order. A loading dialog covers the screen from the moment the request starts
 * until a response or error callback closes it.
 */
package move.moveplus.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import move.moveplus.R;
import move.moveplus.adapters.OrderAdapter;
import move.moveplus.app.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFragment extends BaseFragment{

    ListView lvHistoryOrder;
    /**
     * Holds one JSONObject per order from the last successful response; the click handler looks
     * entries up by list position, so it must stay in step with the adapter's data.
     */
    ArrayList<JSONObject> list = new ArrayList<>();
    OrderAdapter adapter;
    /**
     * Raw login response JSON; the empty default means nothing was saved, and user then stays
     * null.
     */
    String jsonStringUser;
    JSONObject user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history, container, false);
        jsonStringUser = getActivity().getApplicationContext()
                .getSharedPreferences("USER", Context.MODE_PRIVATE)
                .getString("user", "");
        // Parsing is skipped for the empty default, which would not be valid JSON.
        if(!jsonStringUser.equals("")){
            try {
                user = new JSONObject(jsonStringUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // initialize must run before the request is queued so lvHistoryOrder is already bound when
        // the response callback calls setAdapter.
        initialize(v);
        getHistoryOrder();
        return v;
    }

    /**
     * Shows the loading dialog, builds the token URL and queues the request on the app-wide Volley
     * queue; the response and error callbacks run later on the main thread.
     */
    private void getHistoryOrder() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        String url_get = null;
        try {
            // The token sits one level down in the stored response, under user.api_token; if
            // either key is missing the exception is only logged and url_get stays null.
            url_get = "http://api.shipper-app.example/api/v1/shipper/getTakenOrders/?api_token="
                    + user.getJSONObject("user").getString("api_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                url_get,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("responsssss", response.toString());
                try {
                    // Only accept == 1 counts as success; any other value just closes the dialog
                    // and leaves the list as it was.
                    if(response.getInt("accept") == 1){
                        JSONArray array = null;
                        try {
                            array = response.getJSONArray("orders");
                            Log.d("array", array.toString());
                            // the field survives view recreation, so drop entries from an earlier load
                            list.clear();
                            // Orders are appended in the server's order, so list index i is array
                            // index i and adapter position i.
                            for (int i=0; i<array.length(); i++){
                                list.add(array.getJSONObject(i));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A new adapter is built on each success, wrapping the same list instance.
                        adapter = new OrderAdapter(getActivity(), R.layout.order_adapter_layout, list);
                        Log.d("size", String.valueOf(adapter.getCount()));
                        lvHistoryOrder.setAdapter(adapter);

                        // The tapped order is read from list rather than from the adapter.
                        lvHistoryOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                JSONObject obj = list.get(position);
                                Bundle bundle = new Bundle();
                                try {
                                    bundle.putString("order_id", obj.getString("id"));
                                    bundle.putString("shop_order_id", obj.getString("shop_order_id"));
                                    // From this screen check is always 1; DetailsFragment receives
                                    // it together with the two ids.
                                    bundle.putInt("check", 1);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                DetailsFragment frag = new DetailsFragment();
                                frag.setArguments(bundle);
                                // Swaps DetailsFragment into container_layout_33 and adds the
                                // transaction to the back stack, so Back returns to this list.
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.container_layout_33, frag).addToBackStack(null)
                                        .commit();
                                Log.d("order_id", obj.toString());
                            }
                        });
                        dialog.dismiss();
                    }else {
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
                // On a network or HTTP failure the loading dialog is closed first, then a message
                // is shown through the inherited showDialog.
                showDialog("Không thể tải lịch sử đơn hàng!");
            }
        });

        AppController.getInstance().addToRequestQueue(request);
    }

    private void initialize(View v) {
        lvHistoryOrder = (ListView) v.findViewById(R.id.lv_lich_su_don_hang);
    }


}

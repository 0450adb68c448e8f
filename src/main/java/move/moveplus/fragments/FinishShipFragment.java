/*
 * Lists the signed-in user's finished orders and opens the details screen for a tapped order.
 * onCreateView loads the saved user JSON and binds the list, then getHistoryOrder shows a loading
 * dialog and sends a GET with the api_token in the query. Orders with status 5, 6, 7 or 9 are
 * kept, shown through OrderAdapter, and a tap passes their ids to DetailsFragment with check 2. A
 * network error replaces the loading dialog with a failure dialog.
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
import android.widget.TextView;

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

public class FinishShipFragment extends Fragment
{
    ListView lvFinishShip;
    /**
     * Holds the filtered orders; the adapter and the item-click listener both index this same
     * list, so the list positions match the order objects.
     */
    ArrayList<JSONObject> list = new ArrayList<>();
    OrderAdapter adapter;
    String jsonStringUser;
    JSONObject user;
    /**
     * Scratch holder for the array element that the filter loop is checking.
     */
    JSONObject finishShip;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_finish_ship, container, false);
        // If nothing is saved under "user", this stays empty and user stays unset.
        jsonStringUser = this.getActivity().getApplicationContext().getSharedPreferences("USER", Context.MODE_PRIVATE).getString("user", "");
        if (!jsonStringUser.equals(""))
        {
            try
            {
                user = new JSONObject(jsonStringUser);
                Log.d("userrr", user.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        initialize(v);
        getHistoryOrder();
        return v;
    }

    private void getHistoryOrder()
    {
        // Touching outside cannot close it; it is dismissed once accept is read, or on a network
        // error.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        String url_get = null;

        try
        {
            // The token goes in the query string because a GET carries no body.
            url_get = "http://api.courier.example/api/v1/shop/getOrders?api_token="
                    + user.getJSONObject("user").getString("api_token");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url_get, null, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                Log.d("responsssss", response.toString());
                try
                {
                    // Any other accept value just closes the loading dialog and leaves the list as
                    // it was.
                    if (response.getInt("accept") == 1)
                    {
                        // The view may be recreated, so drop orders from an earlier load
                        list.clear();
                        try
                        {
                            // If parsing fails partway, the loop stops, but the adapter still gets
                            // the orders collected so far.
                            JSONArray array = response.getJSONArray("orders");
                            Log.d("array", array.toString());
                            for (int i = 0; i < array.length(); i++)
                            {
                                finishShip = array.getJSONObject(i);
                                // Keeps only finished statuses; for example, statuses [3, 5, 8, 9]
                                // leave two rows.
                                if (finishShip.getInt("status") == 9 || finishShip.getInt("status") == 5 ||
                                        finishShip.getInt("status") == 6 || finishShip.getInt("status") == 7)
                                {
                                    list.add(finishShip);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        // A new adapter is built on each load over the same list object.
                        adapter = new OrderAdapter(getActivity(), R.layout.order_adapter_layout, list);
                        Log.d("size", String.valueOf(adapter.getCount()));
                        lvFinishShip.setAdapter(adapter);

                        lvFinishShip.setOnItemClickListener(new AdapterView.OnItemClickListener()
                        {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                            {
                                JSONObject obj = list.get(position);
                                Bundle bundle = new Bundle();
                                try
                                {
                                    // DetailsFragment receives the order id, shop_order_id and
                                    // check 2, and the change goes on the back stack so Back
                                    // returns to the list.
                                    bundle.putString("order_id", obj.getString("id"));
                                    bundle.putString("shop_order_id", obj.getString("shop_order_id"));
                                    bundle.putInt("check", 2);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }

                                DetailsFragment frag = new DetailsFragment();
                                frag.setArguments(bundle);
                                getFragmentManager().beginTransaction().replace(R.id.container_layout_33, frag).addToBackStack(null).commit();

                                Log.d("order_id", obj.toString());
                            }
                        });
                        dialog.dismiss();
                    }
                    else
                    {
                        dialog.dismiss();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.d("error", error.toString());
                dialog.dismiss();
                // The failure dialog is built here with its own close button, after the loading
                // dialog has been dismissed.
                final Dialog failed = new Dialog(getActivity());
                failed.requestWindowFeature(Window.FEATURE_NO_TITLE);
                failed.setContentView(R.layout.layout_dialog_confirm);
                ((TextView) failed.findViewById(R.id.tv_status_dialog)).setText("Không thể tải lịch sử đơn hàng!");
                failed.findViewById(R.id.bt_close_dialog).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        failed.dismiss();
                    }
                });
                failed.show();
            }
        });
        AppController.getInstance().addToRequestQueue(request);
    }

    private void initialize(View v)
    {
        lvFinishShip = (ListView) v.findViewById(R.id.lv_finish_ship);
        // Seeds finishShip with an empty object before any load replaces it.
        finishShip = new JSONObject();
    }

}

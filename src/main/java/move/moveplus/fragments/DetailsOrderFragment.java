/*
 * Shows one delivery order, passed as JSON text in the fragment arguments, and turns its status
 * code into the actions a driver can take. onCreate reads the arguments, and onCreateView parses
 * the order and the saved user JSON, fills the text views, then calls setUpButton to bind the two
 * buttons by status. The buttons post a new status through updateStatus, open a code-confirmation
 * dialog that posts only when the typed code matches, send a history-delete request, or open
 * MapOrder. The click handlers and network callbacks read the shared fields orderObj, order and
 * user, so onCreateView must have filled them first.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.NumberFormat;
import java.util.Locale;

import move.moveplus.R;
import move.moveplus.app.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailsOrderFragment extends BaseFragment
{
    /**
     * Raw order JSON from the "order_string" argument; after a successful status-8 update it is
     * re-serialised from orderObj, so MapOrder receives the current status.
     */
    private String order;
    JSONObject orderObj;
    String jsonStringUser;
    JSONObject user;
    TextView tvBarcode, tvDestination, tvOrigin, tvSalary, tvValue, tvStart, tvEnd, tvNote, tvStatus, tvName, tvPhone;
    Button btMap, btStatus;
    Dialog dialog1, confirmDialog;
    /**
     * Defaults to 1 when the fragment gets no arguments; onCreate forwards it to
     * mActivity.setIsFrag.
     */
    int check = 1;
    EditText etOrderCode;
    Locale locale = new Locale("vi", "VN");
    /**
     * Currency formatter for the vi-VN locale, used for the freight, order value and
     * salary-breakdown amounts after they are converted to float.
     */
    NumberFormat format = NumberFormat.getCurrencyInstance(locale);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            order = this.getArguments().getString("order_string");
            check = this.getArguments().getInt("check");
        }
        // Runs even without arguments, so the activity then receives the default check value of 1.
        mActivity.setIsFrag(check);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_map_details_order, container, false);
        initialize(v);
        try
        {
            // Every later field lookup, setUpButton and the click handlers read this parsed object
            // rather than the order string.
            orderObj = new JSONObject(order);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The login is kept as JSON text under key "user" in the "USER" preferences; an empty
        // default leaves user unset, and requests take the token from user.user.api_token.
        jsonStringUser = this.getActivity().getApplicationContext().getSharedPreferences("USER", Context.MODE_PRIVATE).getString("user", "");
        if (!jsonStringUser.equals(""))
        {
            try
            {
                user = new JSONObject(jsonStringUser);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        try
        {
            // For a JSON null value, getString returns the text "null", so each check skips it and
            // keeps the layout's default text; a key that is absent throws instead and skips every
            // field after it, because they share one try.
            if (!orderObj.getString("code").equals("null"))
            {
                tvBarcode.setText(orderObj.getString("code"));
            }
            if (!orderObj.getString("recipient_name").equals("null"))
            {
                tvName.setText(orderObj.getString("recipient_name"));
            }
            if (!orderObj.getString("description").equals("null"))
            {
                tvNote.setText(orderObj.getString("description"));
            }
            if (!orderObj.getString("full_address_from").equals("null"))
            {
                tvOrigin.setText(orderObj.getString("full_address_from"));
            }
            if (!orderObj.getString("full_address_to").equals("null"))
            {
                tvDestination.setText(orderObj.getString("full_address_to"));
            }
            if (!orderObj.getString("ship_success_at").equals("null"))
            {
                tvEnd.setText(orderObj.getString("ship_success_at"));
            }
            if (!orderObj.getString("taken_items_at").equals("null"))
            {
                tvStart.setText(orderObj.getString("taken_items_at"));
            }
            if (!orderObj.getString("main_freight").equals("null"))
            {
                // The freight is parsed as a float before formatting, so text such as "25000" or
                // "25000.5" is accepted.
                tvSalary.setText(format.format(Float.parseFloat(orderObj.getString("main_freight"))));
            }
            if (!orderObj.getString("order_values").equals("null"))
            {
                tvValue.setText(format.format(Float.parseFloat(orderObj.getString("order_values"))));
            }
            if (!orderObj.getString("recipient_phone").equals("null"))
            {
                tvPhone.setText(orderObj.getString("recipient_phone"));
            }
            if (!orderObj.getString("status").equals("null"))
            {
                tvStatus.setText(makeStatus(Integer.parseInt(orderObj.getString("status"))));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        try
        {
            // This is a separate try, so a failure while filling the text views still lets the
            // buttons be bound.
            setUpButton(Integer.parseInt(orderObj.getString("status")));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Picks labels and listeners by status code: 2 is pickup, 3 is deliver or return, 5, 6, 7 and
     * 9 are finished orders that can be deleted from history, and 8 is a pending return. Any other
     * code, such as 1 or 4, leaves both buttons with whatever the layout defines. updateStatus
     * calls this again with 8 to rebind the buttons in place.
     */
    private void setUpButton(int type)
    {
        try
        {
            // Built once for every branch, with the order id put in place of {id}; the api_token
            // query is left empty because updateStatus sends the token in the POST body.
            final String url_update_order = "http://api.courier.example/api/v1/shipper/update/status/{id}?api_token=".replace("{id}", orderObj.getString("id"));
            if (type == 2)
            {
                btStatus.setText("NHẬN HÀNG");
                btStatus.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Posts status 3 and replaces the screen with the history list straight
                        // away; the replacement happens after the request is queued, not in its
                        // callback.
                        updateStatus("3", url_update_order);

                        HistoryShipperFragment frag = new HistoryShipperFragment();
                        getFragmentManager().beginTransaction().replace(R.id.container_layout_33, frag).commit();
                    }
                });
                // Passes the full order JSON to MapOrder under "map", and adds the change to the
                // back stack so Back returns to this screen.
                btMap.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("map", order);
                        MapOrder frag = new MapOrder();
                        frag.setArguments(bundle);
                        getFragmentManager().beginTransaction().replace(R.id.container_layout_33, frag).addToBackStack(null).commit();
                    }
                });
            }
            else if (type == 3)
            {
                btStatus.setText("GIAO HÀNG");
                btStatus.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // The dialog is rebuilt on each click; status 5 is posted only if the
                            // driver types the order's receive_code.
                            setUpConfirmDialog(orderObj.getString("receive_code"), url_update_order, "5");
                            confirmDialog.show();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                btMap.setText("HOÀN HÀNG");
                btMap.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Posts status 8 without confirmation; on success updateStatus rebinds
                        // both buttons to the status-8 actions without leaving the fragment.
                        updateStatus("8", url_update_order);
                    }
                });
            }
            else if (type == 6 || type == 7 || type == 9 || type == 5)
            {
                btStatus.setText("XÓA LỊCH SỬ");
                btStatus.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // The delete call uses shipper_order_id rather than id, and because it
                            // is a GET with no body, the token is appended to the query string.
                            String url_delete = "http://api.courier.example/api/v1/shipper/deleteOrderHistory/{id}?api_token="
                                    .replace("{id}", orderObj.getString("shipper_order_id"))
                                    + user.getJSONObject("user").getString("api_token");
                            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url_delete, null, new Response.Listener<JSONObject>()
                            {
                                @Override
                                public void onResponse(JSONObject response)
                                {
                                    try
                                    {
                                        // accept == 1 means the delete worked; either way a result
                                        // dialog is shown and the history list replaces this
                                        // screen, while a network error only shows the failure
                                        // dialog and stays here.
                                        if (response.getInt("accept") == 1)
                                        {
                                            showDialog("Xóa đơn hàng thành công!");
                                        }
                                        else
                                        {
                                            showDialog("Xóa đơn hàng thất bại!");
                                        }
                                        HistoryShipperFragment frag = new HistoryShipperFragment();
                                        getFragmentManager().beginTransaction().replace(R.id.container_layout_33, frag).commit();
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
                                    showDialog("Xóa đơn hàng thất bại!");
                                }
                            });
                            AppController.getInstance().addToRequestQueue(request);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                // Finished orders have no second action, so the map button is both hidden and
                // disabled.
                btMap.setVisibility(View.GONE);
                btMap.setEnabled(false);
            }
            else if (type == 8)
            {
                btStatus.setText("HOÀN HÀNG THÀNH CÔNG");
                btStatus.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            // Same confirmation as delivery, but a matching code posts status 9,
                            // which completes the return.
                            setUpConfirmDialog(orderObj.getString("receive_code"),  url_update_order, "9");
                            confirmDialog.show();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                // The label and listener are set again here because an in-place rebind from status
                // 3 would otherwise leave the button with its return action.
                btMap.setText("Gợi ý đường đi");
                btMap.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("map", order);
                        MapOrder frag = new MapOrder();
                        frag.setArguments(bundle);
                        getFragmentManager().beginTransaction().replace(R.id.container_layout_33, frag).addToBackStack(null).commit();
                    }
                });
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a new dialog on every call and overwrites confirmDialog and etOrderCode, so the
     * caller must show it after this returns; status is the value posted when the code matches.
     */
    private void setUpConfirmDialog(final String orderCode, final String url_update_order, final String status)
    {
        confirmDialog = new Dialog(getContext());
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.fragment_dialog_confirm_finish_order);
        Button btConfirm = (Button) confirmDialog.findViewById(R.id.bt_confirm);
        Button btCancel = (Button) confirmDialog.findViewById(R.id.bt_cancel);
        etOrderCode = (EditText) confirmDialog.findViewById(R.id.et_order_code);

        btCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmDialog.dismiss();
            }
        });

        btConfirm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This is an exact string comparison, so case and spaces matter: with code "A12",
                // typing "a12" fails. The dialog is dismissed in both branches.
                if (orderCode.equals(etOrderCode.getText().toString()))
                {
                    updateStatus(status, url_update_order);

                    HistoryShipperFragment frag = new HistoryShipperFragment();
                    getFragmentManager().beginTransaction().replace(R.id.container_layout_33, frag).commit();
                }
                else
                {
                    showDialog("Sai mã xác nhận giao hàng!");
                }
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Sends a JSON body of {api_token, status} to the URL built in setUpButton. Only a reply with
     * accept == 1 updates the state, and only statuses 5 and 9 open the earnings dialog.
     */
    private void updateStatus(final String status, String url)
    {
        JSONObject obj = new JSONObject();
        try
        {
            obj.put("api_token", user.getJSONObject("user").getString("api_token"));
            obj.put("status", status);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, obj, new Response.Listener<JSONObject>()
            {
                @Override
                public void onResponse(JSONObject response)
                {
                    Log.d("update_status_detail", response.toString());
                    try
                    {
                        if (response.getInt("accept") == 1)
                        {
                            if (status.equals("8"))
                            {
                                // Writes 8 into orderObj and regenerates order before rebinding,
                                // so the map button and any later rebind see the return state.
                                orderObj.put("status", 8);
                                order = orderObj.toString();
                                setUpButton(8);
                            }
                            // This is read for every accepted reply; if messages is missing, it
                            // throws, and any breakdown is skipped, although a status-8 rebind has
                            // already happened.
                            JSONObject messages = response.getJSONObject("messages");
                            if (status.equals("5") || status.equals("9"))
                            {
                                Log.i("update_status_detail", "" + messages.getInt("status"));
                                // Entry 0 must exist and entry 1 is optional. transaction_type 2
                                // counts as a fee (minus) and any other type as a bonus (plus),
                                // and a second entry of the same type overwrites the first amount
                                // rather than adding to it. With salary 30000, {2, 5000} and {1,
                                // 2000}, the total is 30000 − 5000 + 2000 = 27000.
                                JSONArray transaction = response.getJSONArray("transaction");
                                int minus = 0;
                                int plus = 0;
                                // The main and second balances come only from the first
                                // transaction entry.
                                int main = transaction.getJSONObject(0).getInt("main");
                                int second = transaction.getJSONObject(0).getInt("second");
                                if (transaction.getJSONObject(0).getInt("transaction_type") == 2)
                                {
                                    minus = transaction.getJSONObject(0).getInt("amount");
                                }
                                else
                                {
                                    plus = transaction.getJSONObject(0).getInt("amount");
                                }
                                if (transaction.length() > 1)
                                {
                                    if (transaction.getJSONObject(1).getInt("transaction_type") == 2)
                                    {
                                        minus = transaction.getJSONObject(1).getInt("amount");
                                    }
                                    else
                                    {
                                        plus = transaction.getJSONObject(1).getInt("amount");
                                    }
                                }

                                // Here the freight is parsed as an integer, unlike the float parse
                                // in onCreateView.
                                int salary = Integer.parseInt(orderObj.getString("main_freight"));

                                // The dialog is attached to mActivity. The integers go through
                                // String and float only because the currency formatter is given
                                // floats.
                                dialog1 = new Dialog(mActivity);
                                dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog1.setContentView(R.layout.layout_count_salary);
                                TextView tvSalary = (TextView) dialog1.findViewById(R.id.tv_salary);
                                TextView tvPhi = (TextView) dialog1.findViewById(R.id.tv_phi);
                                TextView tvDiscount = (TextView) dialog1.findViewById(R.id.tv_discount);
                                TextView tvTotal = (TextView) dialog1.findViewById(R.id.tv_earn);
                                TextView tvMain = (TextView) dialog1.findViewById(R.id.tv_main);
                                TextView tvSecond = (TextView) dialog1.findViewById(R.id.tv_second);

                                tvSalary.setText(format.format(Float.parseFloat(String.valueOf(salary))));
                                tvPhi.setText(format.format(Float.parseFloat(String.valueOf(minus))));
                                tvDiscount.setText(format.format(Float.parseFloat(String.valueOf(plus))));
                                tvTotal.setText(format.format(Float.parseFloat(String.valueOf(salary - minus + plus))));
                                tvMain.setText(format.format(Float.parseFloat(String.valueOf(main))));
                                tvSecond.setText(format.format(Float.parseFloat(String.valueOf(second))));

                                dialog1.show();
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            // Failures are only logged, so the screen does not change.
                            Log.d("error", error.toString());
                        }
                    });
            AppController.getInstance().addToRequestQueue(request);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Codes 1 to 8 each have their own message; any other value, including 9, 0 or a negative
     * number, falls through to the last message.
     */
    private String makeStatus(int type)
    {
        return (type == 1) ? "Đơn hàng đang chờ tài xế nhận"
                : ((type == 2) ? "Đang chờ tài xế đến nhận hàng"
                : ((type == 3) ? "Tài xế đã nhận hàng"
                : ((type == 4) ? "Tài xế đang trên đường giao hàng"
                : ((type == 5) ? "Tài xế đã chuyển thành công đơn hàng"
                : ((type == 6) ? "Đơn hàng đã được thanh toán COD"
                : ((type == 7) ? "Đơn hàng đã được huỷ"
                : ((type == 8) ? "Đơn hàng này đang được hoàn lại" : "Đơn hàng đã được hoàn lại")))))));
    }

    /**
     * Must run before onCreateView fills the fields, because every text view and both buttons are
     * looked up here from the inflated layout.
     */
    private void initialize(View v)
    {
        tvBarcode = (TextView) v.findViewById(R.id.tv_barcode);
        tvDestination = (TextView) v.findViewById(R.id.tv_destination);
        tvOrigin = (TextView) v.findViewById(R.id.tv_origin);
        tvSalary = (TextView) v.findViewById(R.id.tv_salary);
        tvValue = (TextView) v.findViewById(R.id.tv_value);
        tvStart = (TextView) v.findViewById(R.id.tv_start_time);
        tvEnd = (TextView) v.findViewById(R.id.tv_end_time);
        tvNote = (TextView) v.findViewById(R.id.tv_note);
        tvStatus = (TextView) v.findViewById(R.id.tv_status);
        tvName = (TextView) v.findViewById(R.id.tv_name);
        tvPhone = (TextView) v.findViewById(R.id.tv_phone);
        btMap = (Button) v.findViewById(R.id.bt_map);
        btStatus = (Button) v.findViewById(R.id.bt_status_change);
    }
}

/*
 * Binds order JSON objects to list rows with three action buttons whose labels and behaviour
 * depend on the order's "status" string, and posts status changes to a remote endpoint through the
 * shared Volley queue in AppController. getView reads the stored user JSON from the "USER"
 * preferences so that updateStatus can later send its api_token. A button click does one of three
 * things: it calls back to a listener set by the host, it opens a code-confirmation dialog, or it
 * posts a new status directly. After a successful post, customListener gets the row position, and
 * for new statuses "5" and "9" the transaction amounts in the response go to showListener. Network
 * failures and a wrong confirmation code both end in the message dialog built by showDialogFailed.
 */
package move.moveplus.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import move.moveplus.R;
import move.moveplus.app.AppController;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listeners are optional: each click or response handler that uses one checks it for null first,
 * so an unset listener means the host simply hears nothing.
 */
public class GetOrderAdapter extends ArrayAdapter<JSONObject> {
    customListener customListener;
    showListener showListener;
    removeListener removeListner;
    findWayButtonListener findWayListner;
    showOrderDetailListener showOrderDetailListener;
    Context context;
    ArrayList<JSONObject> list;
    /**
     * These view fields are reassigned on every getView call, so between calls they point at
     * whichever row was bound last; the click handlers capture obj and position instead of reading
     * these fields.
     */
    TextView tvOrigin;
    TextView tvDestination;
    TextView tvSalary;
    TextView tvValue;
    String jsonStringUser;
    JSONObject user;
    Button btAction1;
    Button btAction2;
    Button btAction3;
    /**
     * Replaced by a new Dialog each time setUpConfirmDialog runs; btConfirm, btCancel and
     * etOrderCode refer to the most recently built dialog.
     */
    Dialog confirmDialog;
    Button btConfirm;
    Button btCancel;
    EditText etOrderCode;
    /**
     * Currency formatter for the vi-VN locale, used for both the order value and the freight in
     * every row.
     */
    Locale locale = new Locale("vi", "VN");
    NumberFormat format = NumberFormat.getCurrencyInstance(locale);

    public GetOrderAdapter(Context context, ArrayList<JSONObject> objects) {
        super(context, R.layout.order_adapter, objects);
        list = objects;
        this.context = context;
    }

    public void setFindWayButtonListner(findWayButtonListener listener) {
        this.findWayListner = listener;
    }

    public void setShowOrderDetailListener(showOrderDetailListener listener) {
        this.showOrderDetailListener = listener;
    }

    public void setShowListener(showListener listener) {
        this.showListener = listener;
    }

    public void setCustomListener(customListener listener) {
        this.customListener = listener;
    }

    public void setRemoveListner(removeListener listener) {
        removeListner = listener;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for every position makes rows non-selectable, so a row can only be acted
        // on through its buttons.
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The user JSON is re-read on each bind. When the stored string is empty or fails to
        // parse, user keeps whatever it held before, which may still be null.
        SharedPreferences sharedPreferences = context.getSharedPreferences("USER", Activity.MODE_PRIVATE);
        jsonStringUser = sharedPreferences.getString("user", "");
        if (!jsonStringUser.equals("")) {
            try {
                user = new JSONObject(jsonStringUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A recycled row is reused as is; only a null convertView inflates a new order_adapter
        // layout.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.order_adapter, null);
        }
        tvOrigin = (TextView) convertView.findViewById(R.id.tv_origin);
        tvDestination = (TextView) convertView.findViewById(R.id.tv_destination);
        tvValue = (TextView) convertView.findViewById(R.id.tv_value);
        tvSalary = (TextView) convertView.findViewById(R.id.tv_salary);
        btAction1 = (Button) convertView.findViewById(R.id.bt_action1);
        btAction2 = (Button) convertView.findViewById(R.id.bt_action2);
        btAction3 = (Button) convertView.findViewById(R.id.bt_action3);
        final JSONObject obj = getItem(position);
        try {
            // Every key read here must exist, because getString throws JSONException on a missing
            // key. That exception skips all remaining text and button setup for this row.
            tvOrigin.setText(obj.getString("full_address_from"));
            tvDestination.setText(obj.getString("full_address_to"));
            // order_values and main_freight must be numeric strings, which are parsed to double
            // and formatted as currency. A non-numeric string makes Double.parseDouble throw
            // NumberFormatException, which the JSONException catch below does not handle.
            tvValue.setText(format.format(Double.parseDouble(obj.getString("order_values"))));
            tvSalary.setText(format.format(Double.parseDouble(obj.getString("main_freight"))));
            // Labels are set only for statuses "2", "3" and "8"; for any other status the buttons
            // keep the text from the layout or from the row the view last showed.
            if (obj.getString("status").equals("2")) {
                btAction3.setText("Chi tiết");
                btAction2.setText("Chỉ đường");
                btAction1.setText("Nhận hàng");
            } else if (obj.getString("status").equals("3")) {
                btAction3.setText("Hoàn hàng");
                btAction2.setText("Chỉ đường");
                btAction1.setText("Giao hàng");
            } else if (obj.getString("status").equals("8")) {
                btAction3.setText("Chi tiết");
                btAction2.setText("Chỉ đường");
                btAction1.setText("Hoàn thành");
            }
            // The direction button passes the row position to findWayListner without looking at
            // the status.
            btAction2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(findWayListner!=null){
                        findWayListner.onButtonClickListner(position);
                    }
                }
            });
            // Builds the update URL for this order by putting its "id" into the {id} placeholder;
            // updateStatus sends the token itself in the request body.
            final String url_update_order = "http://api.delivery.example/api/v1/shipper/update/status/{id}?api_token="
                    .replace("{id}", obj.getString("id"));
            // The main button moves the order forward. From "2" it posts "3" at once. From "3" and
            // "8" it opens a confirmation dialog, which posts "5" or "9" only if the typed code
            // matches the order's receive_code.
            btAction1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (obj.getString("status").equals("2")) {
                            updateStatus("3", url_update_order, position);
                        } else if (obj.getString("status").equals("3")) {
                            setUpConfirmDialog(obj.getString("receive_code"),url_update_order, position, "5");
                            confirmDialog.show();
                        } else if (obj.getString("status").equals("8")) {
                            setUpConfirmDialog(obj.getString("receive_code"),url_update_order, position, "9");
                            confirmDialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // For "2" and "8" this button asks the host to show order details; for any other
            // status, including "3", it posts status "8" directly without confirmation.
            btAction3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (obj.getString("status").equals("2") || obj.getString("status").equals("8")) {
                            if(showOrderDetailListener!=null){
                                showOrderDetailListener.onButtonClickListner(position);
                            }
                        } else {
                            updateStatus("8", url_update_order, position);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Builds a fresh confirmation dialog and wires its buttons but does not show it; callers call
     * confirmDialog.show() afterwards. The target status is a parameter so that one dialog serves
     * both the "5" and the "9" transition.
     */
    private void setUpConfirmDialog(final String orderCode, final String url_update_order, final int position, final String status) {
        confirmDialog = new Dialog(getContext());
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.fragment_dialog_confirm_finish_order);
        btConfirm = (Button) confirmDialog.findViewById(R.id.bt_confirm);
        btCancel = (Button) confirmDialog.findViewById(R.id.bt_cancel);
        etOrderCode = (EditText) confirmDialog.findViewById(R.id.et_order_code);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text must equal orderCode exactly, with no trimming or case folding;
                // for example, "AB12" matches only "AB12". The dialog closes after either outcome,
                // so after a wrong code the user has to press the action button again.
                if (orderCode.equals(etOrderCode.getText().toString())) {
                    updateStatus(status, url_update_order, position);
                } else {
                    showDialogFailed("Sai mã xác nhận giao hàng!");
                }
                confirmDialog.dismiss();
            }
        });
    }

    private void showDialogFailed(String message) {
        // Each call creates and shows its own Dialog, so two failures in a row stack two dialogs.
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_confirm);
        Button btClose = (Button) dialog.findViewById(R.id.bt_close_dialog);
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

    private void updateStatus(final String status, String url, final int position) {
        // Shows a loading dialog that outside touches cannot close, then posts {api_token, status}
        // as JSON to url. Both the success handler and the error handler dismiss the loading
        // dialog.
        final Dialog loading = new Dialog(context);
        loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loading.setContentView(R.layout.layout_dialog_loading);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        JSONObject obj = new JSONObject();
        try {
            // The token comes from the nested "user" object inside the stored user JSON; a
            // JSONException here means the request is never sent.
            obj.put("api_token", user.getJSONObject("user").getString("api_token"));
            obj.put("status", status);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, obj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("update_status_get_order", response.toString());
                    // customListener is told about every successful response, before any
                    // transaction parsing, and receives only the row position.
                    if (customListener != null) {
                        customListener.onButtonClickListner(position);
                    }
                    // Only the transitions to "5" and "9" carry transaction data that is forwarded
                    // to showListener.
                    if (status.equals("5") || status.equals("9")) {
                        Log.d("update_status_get_order", status);
                        try {
                            // Debit (type 2) and credit amounts come from the first one or two transactions
                            JSONArray transaction = response.getJSONArray("transaction");
                            int minus = 0, plus = 0;
                            // main and second come from the first entry only. Example: [{type 2,
                            // amount 30000}, {type 1, amount 12000}] gives minus 30000 and plus
                            // 12000. Two type-2 entries of 30000 and 5000 leave minus 5000 and
                            // plus 0, because the second entry overwrites the first. An empty
                            // array throws at getJSONObject(0), so showListener is not called.
                            int main = transaction.getJSONObject(0).getInt("main");
                            int second = transaction.getJSONObject(0).getInt("second");
                            if (transaction.getJSONObject(0).getInt("transaction_type") == 2) {
                                minus = transaction.getJSONObject(0).getInt("amount");
                            } else {
                                plus = transaction.getJSONObject(0).getInt("amount");
                            }
                            // Entries after the second are never read.
                            if (transaction.length() > 1) {
                                if (transaction.getJSONObject(1).getInt("transaction_type") == 2) {
                                    minus = transaction.getJSONObject(1).getInt("amount");
                                } else {
                                    plus = transaction.getJSONObject(1).getInt("amount");
                                }
                            }
                            Log.i("update_status_listener", String.valueOf(showListener));
                            if (showListener != null) {
                                Log.i("update_status_listener","1");
                                showListener.onButtonClickListner(position, minus, plus, main, second);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Placed after the try so the loading dialog closes even when the transaction
                    // block throws.
                    loading.dismiss();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Every Volley failure, whether a network error or an HTTP error status, ends
                    // in the same failure dialog, and no listener is notified.
                    Log.d("error", error.toString());
                    loading.dismiss();
                    showDialogFailed("Cập nhật thất bại");
                }
            });
            AppController.getInstance().addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback types for the host to implement; all of them except showListener receive only the
     * row position.
     */
    public interface findWayButtonListener{
        void onButtonClickListner(int position);
    }

    public interface showOrderDetailListener{
        void onButtonClickListner(int position);
    }

    public interface removeListener {
        void onButtonClickListner(int position);
    }

    public interface customListener {
        void onButtonClickListner(int position);
    }

    /**
     * Gets the row position, the debit and credit amounts parsed from the response, and the main
     * and second values of its first transaction. minus or plus is 0 when the response has no
     * entry of that kind.
     */
    public interface showListener {
        void onButtonClickListner(int position, int minus, int plus, int main, int second);
    }
}

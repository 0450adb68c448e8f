/*
 * Renders order JSON objects into the same order_adapter_layout rows as OrderAdapter but uses its
 * own set of status messages. The flow is the same: read the order by position, fill in the text
 * fields, format value and freight as vi-VN currency, and map the status through takeStatus.
 * Unlike OrderAdapter, it shows the delivery code for any status, as long as receive_code is not
 * "null" and SplashScreen.isShipper is false.
 */
package move.moveplus.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import move.moveplus.R;
import move.moveplus.activity.SplashScreen;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderAdapterShipper extends ArrayAdapter<JSONObject> {
    ArrayList<JSONObject> list;
    Locale locale = new Locale("vi", "VN");
    NumberFormat format = NumberFormat.getCurrencyInstance(locale);
    public OrderAdapterShipper(Context context, int textViewResourceId,
                        ArrayList<JSONObject> objects) {
        super(context, textViewResourceId, objects);
        // Holds the caller's list, which getView reads by position.
        list = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Reuses a recycled row when given one; otherwise it inflates order_adapter_layout,
        // ignoring the resource id passed to the constructor.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.order_adapter_layout, null);

        }

        JSONObject obj  = list.get(position);
        // For a null entry the row is returned without changes and keeps whatever content the
        // recycled view had.
        if(obj != null){
            TextView  tvNameOrder = (TextView) v.findViewById(R.id.tv_name_order);
            TextView tvStatus = (TextView) v.findViewById(R.id.tv_status);
            TextView tvValue = (TextView) v.findViewById(R.id.tv_value);
            TextView tvSalary = (TextView) v.findViewById(R.id.tv_salary);
            TextView tvOrigin = (TextView) v.findViewById(R.id.tv_origin);
            TextView tvDestination = (TextView) v.findViewById(R.id.tv_destination);
            TextView tvCode = (TextView) v.findViewById(R.id.tv_code);
            ImageView codeDisplay = (ImageView) v.findViewById(R.id.code_display);
            try {
                // A non-integer status string throws NumberFormatException from parseInt, which is
                // not caught here. A missing key throws JSONException, which skips the remaining
                // fields.
                tvStatus.setText(takeStatus(Integer.parseInt(obj.getString("status"))));
                tvValue.setText(format.format(Double.parseDouble(obj.getString("order_values"))));
                tvSalary.setText(format.format(Double.parseDouble(obj.getString("main_freight"))));
                tvOrigin.setText(obj.getString("full_address_from"));
                tvDestination.setText(obj.getString("full_address_to"));
                tvNameOrder.setText("Mã đơn hàng: "+obj.getString("code"));
                // There is no status check, so the code shows at every stage while receive_code is
                // set and the app is not in shipper mode. The else branch clears the text and
                // hides the image so that recycled rows do not keep an earlier code.
                if(!obj.getString("receive_code").equals("null")&&!SplashScreen.isShipper){
                    tvCode.setText("Mã giao hàng: "+obj.getString("receive_code"));
                    codeDisplay.setEnabled(true);
                    codeDisplay.setVisibility(View.VISIBLE);
                }else {
                    tvCode.setText("");
                    codeDisplay.setEnabled(false);
                    codeDisplay.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return v;
    }

    /**
     * Statuses 1 through 8 map to distinct messages, and any other integer, such as 0 or 9, gets
     * the last one.
     */
    private String takeStatus(int type){
        String stt;
        if(type == 1){
            stt = "Đơn hàng đang chờ bạn nhận";
        }else if(type == 2){
            stt = "Đang chờ bạn đến nhận hàng";
        }else if(type == 3){
            stt = "Bạn đã nhận hàng";
        }else if(type == 4){
            stt = "Bạn đang trên đường giao hàng";
        }else if(type == 5){
            stt = "Bạn đã giao thành công đơn hàng";
        }else if(type == 6){
            stt = "Đơn hàng đã được thanh toán COD";
        }else if(type == 7){
            stt = "Đơn hàng đã được huỷ";
        }else if(type == 8){
            stt = "Đơn hàng này đang được hoàn lại";
        }else {
            stt = "Đơn hàng đã được hoàn lại";
        }
        return stt;
    }
}

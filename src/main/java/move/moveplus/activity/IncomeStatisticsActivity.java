/*
 * Shows a shipper's income summary. On creation it shows the loading dialog, fetches the orders
 * taken by the logged-in shipper, and fills two text views with the number of counted orders and
 * the sum of their freight. Only orders in status 5 or 9 count. The API token comes from
 * SplashScreen.apiToken, so a login must have set it first.
 */
package move.moveplus.activity;

import android.os.Bundle;
import android.util.Log;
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

public class IncomeStatisticsActivity extends BaseActivity {
    TextView tvCount, tvTotal;
    /**
     * The Vietnamese locale makes the total print as a dong currency amount.
     */
    Locale locale = new Locale("vi", "VN");
    NumberFormat format = NumberFormat.getCurrencyInstance(locale);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_income_statistics);
        tvCount = (TextView) findViewById(R.id.tv_count);
        tvTotal = (TextView) findViewById(R.id.tv_total);
        getIncome();
    }

    private void getIncome() {
        showLoading(this);
        String url_get = "http://api.courier.example/api/v1/shipper/getTakenOrders/?api_token=" + SplashScreen.apiToken;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url_get, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("accept") == 1) {
                        JSONArray array = response.getJSONArray("orders");
                        int count = 0;
                        double total = 0;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            // Example: orders with status 5 and main_freight "20000", status 9 and
                            // "15000", and status 3 give a count of 2 and a total of 35000.
                            if (obj.getInt("status") == 5 || obj.getInt("status") == 9) {
                                count++;
                                // main_freight arrives as a string and is parsed to double before
                                // it is added.
                                total += Double.parseDouble(obj.getString("main_freight"));
                            }
                        }
                        tvCount.setText(String.valueOf(count));
                        tvTotal.setText(format.format(total));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This line runs after success, after an accept other than 1 (views left
                // unchanged) and after a JSON error, so the blocking dialog closes in each of
                // those cases.
                cancelLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error", error.toString());
                cancelLoading();
            }
        });
        AppController.getInstance().addToRequestQueue(request);
    }
}

/*
 * Shows the logged-in user's two account balances. onCreateView reads the saved user JSON from the
 * "USER" shared preferences, binds the two text views and sends one GET request with the user's
 * api_token through the app-wide Volley queue. The BaseFragment loading dialog stays up until a
 * response or an error arrives. Each balance arrives as a string, is parsed to a double and is
 * shown in Vietnamese currency format.
 */
package move.moveplus.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.NumberFormat;
import java.util.Locale;

import move.moveplus.R;
import move.moveplus.app.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends BaseFragment {
    JSONObject user;
    TextView tvMain, tvSecond;
    String jsonStringUser;
    /**
     * The vi-VN locale fixes the grouping separators and currency symbol, so balances look the
     * same whatever the device locale is.
     */
    Locale locale = new Locale("vi", "VN");
    NumberFormat format = NumberFormat.getCurrencyInstance(locale);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_account, container, false);
        // An absent entry returns the empty-string default, which skips parsing and leaves user
        // null.
        jsonStringUser = getActivity().getApplicationContext().getSharedPreferences("USER", Context.MODE_PRIVATE).getString("user", "");
        if (!jsonStringUser.equals("")) {
            try {
                user = new JSONObject(jsonStringUser);
                Log.d("userrr", user.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Views must be bound before the request is sent, because the response handler writes into
        // tvMain and tvSecond.
        initialize(v);

        getAccountInfo();

        return v;
    }

    private void getAccountInfo() {
        try {
            showLoading();
            String url = "http://api.delivery-service.example/api/v1/user/getAccountInfo?api_token=" + user.getJSONObject("user").getString("api_token");
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // Only an accept value of 1 fills in both balances; any other value closes
                        // the loading dialog and shows the error dialog instead.
                        if (response.getInt("accept") == 1) {
                            tvMain.setText(format.format(Double.parseDouble(response.getJSONObject("account").getString("main"))));
                            tvSecond.setText(format.format(Double.parseDouble(response.getJSONObject("account").getString("second"))));
                            cancelLoading();
                        } else {
                            cancelLoading();
                            showDialog("Không thể tải thông tin tài khoản!");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    cancelLoading();
                    showDialog("Không thể tải thông tin tài khoản!");
                }
            });
            AppController.getInstance().addToRequestQueue(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initialize(View v) {
        tvMain = (TextView) v.findViewById(R.id.tv_main);
        tvSecond = (TextView) v.findViewById(R.id.tv_second);
    }
}

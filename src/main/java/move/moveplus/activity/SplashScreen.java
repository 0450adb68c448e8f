/*
 * Launcher that restores a remembered login. If the LOG_IN preferences hold log_in true, it posts
 * the saved email and password to the login API. On acceptance it stores the API token and login
 * flags in static fields that other screens read, saves the whole response JSON under USER, and
 * opens the shop or shipper side according to the user type. A refusal, a network error, a
 * malformed response or no remembered login all lead to FirstActivity instead, and the splash
 * screen finishes in each of these outcomes.
 */
package move.moveplus.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import move.moveplus.R;
import move.moveplus.app.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends BaseActivity {
    /**
     * Shared login state: isShipper picks the side, status is 1 for a shop and 2 for a shipper
     * after login (ContainActivity restores it on back), and apiToken goes into later API calls.
     */
    public static boolean isShipper = false;
    public static boolean checkLogin = false;
    public static int status = 0;
    public static String apiToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        SharedPreferences sp = getApplicationContext().getSharedPreferences("LOG_IN", Context.MODE_PRIVATE);
        if (sp.getBoolean("log_in", false)) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("email", sp.getString("email", ""));
                obj.put("password", sp.getString("password", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    "http://api.shipper-app.example/api/v1/login",
                    obj, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (response.getInt("accept") == 1) {
                            checkLogin = true;
                            // The token is kept in memory here and, inside the saved response, in
                            // the USER preferences, where GcmIntentService reads it back.
                            apiToken = response.getJSONObject("user").getString("api_token");

                            SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("USER", Context.MODE_PRIVATE)
                                    .edit();
                            editor.putString("user", response.toString());
                            // commit writes synchronously, so the USER entry exists before the
                            // next activity starts.
                            editor.commit();

                            Intent intent;
                            // Only user_type "1" means shop; any other value, for example "2",
                            // opens the shipper side.
                            if (response.getJSONObject("user").getString("user_type").equals("1")) {
                                isShipper = false;
                                status = 1;
                                intent = new Intent(SplashScreen.this, NavigationActivity.class);
                            } else {
                                isShipper = true;
                                status = 2;
                                intent = new Intent(SplashScreen.this, ShipperActivity.class);
                            }
                            startActivity(intent);
                            finish();
                        } else {
                            openFirst();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        openFirst();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    openFirst();
                }
            });
            AppController.getInstance().addToRequestQueue(request);
        } else {
            openFirst();
        }
    }

    /**
     * Used for every failed or absent login; finishing means back from the login screen doesn't
     * return here.
     */
    private void openFirst() {
        Intent intent = new Intent(SplashScreen.this, FirstActivity.class);
        startActivity(intent);
        finish();
    }
}

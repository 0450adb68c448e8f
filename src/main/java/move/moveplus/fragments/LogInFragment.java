/*
 * Signs a user in by posting the typed email and password as JSON to the login endpoint. When
 * accept is 1, it saves the credentials and a log_in flag in the LOG_IN preferences and the full
 * response in the USER preferences, which the other screens read. It then sets static fields on
 * SplashScreen and opens NavigationActivity when user_type is "1", or ShipperActivity for any
 * other type. The response travels as the user extra, and the hosting activity is finished. A
 * rejected login or a request error shows a dialog asking the user to check the credentials, and
 * the two image buttons only clear their fields.
 */
package move.moveplus.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import move.moveplus.R;
import move.moveplus.activity.NavigationActivity;
import move.moveplus.activity.ShipperActivity;
import move.moveplus.activity.SplashScreen;
import move.moveplus.app.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class LogInFragment extends Fragment {

    Button btLogIn;
    EditText etEmail;
    EditText etPass;
    ImageButton ibDelete1, ibDelete2;
    /**
     * Loading dialog prepared in initialize with the loading layout; the rejection branch
     * dismisses it.
     */
    Dialog dialog;
    /**
     * email and password capture the field text when the button is pressed, and the response
     * callback saves these captured values, not whatever the fields hold by the time the reply
     * arrives.
     */
    String email;
    String password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_log_in, container, false);
        initialize(v);

        ibDelete1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etEmail.setText("");
            }
        });

        ibDelete2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etPass.setText("");
            }
        });

        btLogIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request body has the form {"email": ..., "password": ...}, sent as the POST body
                // of the JsonObjectRequest.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("email", etEmail.getText().toString());
                    obj.put("password", etPass.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                email = etEmail.getText().toString();
                password = etPass.getText().toString();
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                        "http://api.shipper-app.example/api/v1/login",
                        obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.d("accept", String.valueOf(response.getInt("accept")));
                            // Any accept value other than 1 counts as rejection; a missing accept
                            // or user key throws JSONException, which the outer catch only logs.
                            if(response.getInt("accept") == 1){
                                SplashScreen.checkLogin = true;
                                // The token is copied into a static field on SplashScreen, which
                                // outlives this fragment and its activity.
                                SplashScreen.apiToken = response.getJSONObject("user").getString("api_token");
                                // user_type is compared as a string: "1" leads to
                                // NavigationActivity with status 1, and every other value leads to
                                // ShipperActivity with status 2.
                                if(response.getJSONObject("user").getString("user_type").equals("1")){
                                    Log.d("qwert", email);
                                    SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("LOG_IN", Context.MODE_PRIVATE)
                                            .edit();
                                    editor.putString("email", email);
                                    editor.putString("password", password);
                                    editor.putBoolean("log_in", true);
                                    // commit writes synchronously, so the LOG_IN values are stored
                                    // before the activity is finished below.
                                    editor.commit();

                                    SharedPreferences.Editor editorr = getActivity().getApplicationContext().getSharedPreferences("USER", Context.MODE_PRIVATE)
                                            .edit();
                                    // The response JSON is queued on both editors under key user;
                                    // HistoryFragment and MapOrder read it back from USER.
                                    editor.putString("user", response.toString());
                                    editorr.putString("user", response.toString());
                                    editorr.commit();
                                    editor.commit();


                                    SplashScreen.isShipper = false;
                                    SplashScreen.status = 1;
                                    Intent intent = new Intent(getActivity(), NavigationActivity.class);
                                    intent.putExtra("user", response.toString());
                                    // Finishing the host after startActivity removes the login
                                    // screen, so Back from the next screen does not return here.
                                    startActivity(intent);
                                    getActivity().finish();
                                }else{
                                    Log.d("qwert", email);
                                    SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("LOG_IN", Context.MODE_PRIVATE)
                                            .edit();
                                    editor.putString("email", email);
                                    editor.putString("password", password);
                                    editor.putBoolean("log_in", true);
                                    editor.commit();

                                    SharedPreferences.Editor editorr = getActivity().getApplicationContext().getSharedPreferences("USER", Context.MODE_PRIVATE)
                                            .edit();
                                    editor.putString("user", response.toString());
                                    editorr.putString("user", response.toString());
                                    editorr.commit();

                                    editor.commit();

                                    // isShipper and status are always set as a pair: false and 1
                                    // for user_type "1", true and 2 otherwise.
                                    SplashScreen.isShipper = true;
                                    SplashScreen.status = 2;
                                    Intent intent = new Intent(getActivity(), ShipperActivity.class);
                                    intent.putExtra("user", response.toString());
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            }else{
                                dialog.dismiss();
                                showDialogFailed();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A Volley error shows the same failure dialog as a rejected login.
                        showDialogFailed();
                    }
                });
                AppController.getInstance().addToRequestQueue(request);

            }
        });
        return v;
    }

    /**
     * Builds a new confirm dialog on every call, so each failure gets its own dialog, which stays
     * open until its close button is pressed.
     */
    private void showDialogFailed() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_confirm);
        Button btClose = (Button) dialog.findViewById(R.id.bt_close_dialog);
        TextView tvStatus = (TextView) dialog.findViewById(R.id.tv_status_dialog);
        tvStatus.setText("Kiểm tra lại thông tin đăng nhập");
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Binds the views and pre-builds the loading dialog; the click listeners set in onCreateView
     * use these fields, so this must run first.
     */
    private void initialize(View v) {
        btLogIn = (Button) v.findViewById(R.id.log_in_button);
        etEmail = (EditText) v.findViewById(R.id.et_login_name);
        etPass = (EditText) v.findViewById(R.id.et_login_pass);
        ibDelete1 = (ImageButton) v.findViewById(R.id.ib_delete1);
        ibDelete2 = (ImageButton) v.findViewById(R.id.ib_delete2);
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
    }
}

/*
 * Shows the signed-in user's account details and lets them change their password, both through
 * JSON requests queued on the shared Volley queue from AppController. onCreateView parses the
 * stored session JSON from the "USER" preferences into user, then initialize binds the views, then
 * getProfileDetails sends its GET, so the token and the target views already exist when the
 * callbacks run. The password flow stacks three dialogs: an input form, a yes/no confirmation and
 * a result box. Closing the success box dismisses all three, while closing the failure box keeps
 * the form open for another try. A successful change also writes the new password into the
 * "LOG_IN" preferences.
 */
package move.moveplus.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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

import move.moveplus.R;
import move.moveplus.app.AppController;
import move.moveplus.entity.ProfileUser;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends BaseFragment {

    /**
     * Bound once in initialize; the et-prefixed views are held as TextView, so the code here only
     * reads and sets their text.
     */
    TextView etName, tvPhone, tvCMND, tvStatus, etEmail, etShopName, etAddress;
    String jsonStringUser;
    /**
     * Parsed session, read as {"user":{"api_token":...}} by every request here; it stays null when
     * nothing is stored or the stored text is not valid JSON.
     */
    JSONObject user;
    Button btPassword;
    /**
     * Replaced on each successful profile response and used only to fill the views.
     */
    ProfileUser profile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        // Defaults to "" when no session was ever saved, and the check below then skips parsing.
        jsonStringUser = getActivity().getApplicationContext().getSharedPreferences("USER", Context.MODE_PRIVATE).getString("user", "");
        if (!jsonStringUser.equals("")) {
            try {
                user = new JSONObject(jsonStringUser);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Must run before getProfileDetails and before the listener below, since both the response
        // callbacks and setOnClickListener dereference the view fields it assigns.
        initialize(v);
        // Only queues the request and returns; the view comes back at once while a non-cancelable
        // loading dialog covers it until a callback dismisses it.
        getProfileDetails();


        btPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
        return v;
    }


    /**
     * Builds the password form; nothing is sent until the user presses its button and then
     * confirms in a second dialog.
     */
    private void changePassword(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_change_password);
        Button btChange = (Button) dialog.findViewById(R.id.bt_change_password);
        // Declared final so the nested listeners can read the fields, and their text is read at
        // confirm time, not when the form opens.
        final EditText etNew = (EditText) dialog.findViewById(R.id.et_new);
        final EditText etRetype = (EditText) dialog.findViewById(R.id.et_retype);
        final EditText etOld = (EditText) dialog.findViewById(R.id.et_old);
        btChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The confirmation borrows layout_dialog_gps and overwrites its message and both
                // button labels below.
                final Dialog dialog1 = new Dialog(getActivity());
                dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog1.setContentView(R.layout.layout_dialog_gps);

                TextView status = (TextView) dialog1.findViewById(R.id.tv_status_dialog);
                Button btConfirm = (Button) dialog1.findViewById(R.id.bt_gps_dialog);
                Button btClose = (Button) dialog1.findViewById(R.id.bt_close_dialog_gps);
                status.setText("Bạn có chắc chắn muốn thay đổi mật khẩu không?");
                btConfirm.setText("Chắc chắn");
                btClose.setText("Đóng");

                btClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog1.dismiss();
                    }
                });

                btConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Built inside the confirm handler so it carries whatever the three fields
                        // hold at that moment, including empty strings.
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("old_password", etOld.getText().toString());
                            obj.put("password", etNew.getText().toString());
                            obj.put("password_confirmation", etRetype.getText().toString());
                            // Any JSONException in building the body, such as a session without a
                            // token, is caught at the outer catch and no request is queued.
                            obj.put("api_token", user.getJSONObject("user").getString("api_token"));




                            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://api.delivery-service.example/api/v1/user/changePassword?api_token=", obj, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d("change", response.toString());
                                    try {
                                        // Any value other than 1 goes to the failure branch; a
                                        // response without "accept" throws, is only logged, and
                                        // shows no dialog.
                                        if(response.getInt("accept") == 1){
                                            SharedPreferences.Editor editor = getActivity()
                                                    .getApplicationContext()
                                                    .getSharedPreferences("LOG_IN", Context.MODE_PRIVATE).edit();
                                            // commit writes synchronously, so the stored login
                                            // password matches the new one before the success box
                                            // appears.
                                            editor.putString("password", etNew.getText().toString());
                                            editor.commit();

                                            final Dialog dialog2 = new Dialog(getActivity());
                                            dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog2.setContentView(R.layout.layout_dialog_confirm);

                                            Button btClose = (Button) dialog2.findViewById(R.id.bt_close_dialog);
                                            TextView tvStatus = (TextView) dialog2.findViewById(R.id.tv_status_dialog);
                                            // The success text comes from the server's "messages"
                                            // field rather than a fixed string.
                                            tvStatus.setText(response.getString("messages"));
                                            btClose.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Closes result, confirmation and form in that
                                                    // order, returning the user to the profile screen.
                                                    dialog2.dismiss();
                                                    dialog1.dismiss();
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog2.show();
                                        }else {
                                            final Dialog dialog2 = new Dialog(getActivity());
                                            dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog2.setContentView(R.layout.layout_dialog_confirm);

                                            Button btClose = (Button) dialog2.findViewById(R.id.bt_close_dialog);
                                            TextView tvStatus = (TextView) dialog2.findViewById(R.id.tv_status_dialog);
                                            // Fixed failure text, since no server message is read
                                            // on this branch.
                                            tvStatus.setText("Đổi mật khẩu thất bại \n Vui lòng kiểm tra lại thông tin");
                                            btClose.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The form (dialog) is left open here so the user
                                                    // can correct the fields and retry.
                                                    dialog2.dismiss();
                                                    dialog1.dismiss();
                                                }
                                            });
                                            dialog2.show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Network or HTTP errors close only the confirmation and show
                                    // a separate message box, again leaving the form open.
                                    dialog1.dismiss();
                                    showDialogConfirm("Đổi mật khẩu thất bại \n Vui lòng kiểm tra lại thông tin");
                                }
                            });
                            AppController.getInstance().addToRequestQueue(request);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialog1.show();
            }
        });
        dialog.show();
    }

    private void saveProfileDetails(){

        JSONObject obj = new JSONObject();

        try {
            obj.put("api_token", user.getJSONObject("user").getString("api_token"));
            obj.put("name", etName.getText().toString());
            obj.put("shop_name", etShopName.getText().toString());
            obj.put("home_full_address", etAddress.getText().toString());
            obj.put("email", etEmail.getText().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://api.delivery-service.example/api/v1/user/updateMyInfo?", obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("updated", response.toString());
                try {
                    if(response.getString("accept").equals("1")){
                        showDialogConfirm("Cập nhật thành công");
                    }
                    else
                        showDialogConfirm("Cập nhật thất bại");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error", error.toString());
            }
        });
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Generic one-button message box; each call builds a fresh dialog and keeps no reference, so
     * only its own close button dismisses it.
     */
    private void showDialogConfirm(String status){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_confirm);

        Button btClose = (Button) dialog.findViewById(R.id.bt_close_dialog);
        TextView tvStatus = (TextView) dialog.findViewById(R.id.tv_status_dialog);
        tvStatus.setText(status);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }
    /**
     * Loads the profile with the token in the query string; the loading dialog ignores back
     * presses and outside touches, and each of the success, rejection, parse-error and
     * network-error branches dismisses it.
     */
    private void getProfileDetails() {

        //show loading dialog
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_loading);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        String url_get = null;
        try {
            url_get = "http://api.delivery-service.example/api/v1/user/getMyInfo?api_token=" + user.getJSONObject("user").getString("api_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url_get, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("profile", response.toString());
                try {
                    // accept must be 1; anything else shows the load-failure message instead of
                    // filling the views.
                    if (response.getInt("accept") == 1) {
                        JSONObject user = response.getJSONObject("user");
                        Log.d("profile_user", user.getString("shop"));
                        // org.json's getString turns a JSON null into the text "null", so a user
                        // without a shop gets "null" for shop name, address and status, and the
                        // shop object is never read.
                        if(user.getString("shop").equals("null")){
                             profile = new ProfileUser(user.getString("name"),
                                    user.getString("phone_number"),
                                    user.getString("email"),
                                    "null",
                                    "null",
                                    user.getString("identity_card"),
                                    "null");
                        }
                        else {
                            // With a shop present, shop_name, home_full_address and isActive come
                            // from the nested shop object, and isActive is shown as its raw
                            // string.
                            profile = new ProfileUser(user.getString("name"),
                                    user.getString("phone_number"),
                                    user.getString("email"),
                                    user.getJSONObject("shop").getString("shop_name"),
                                    user.getJSONObject("shop").getString("home_full_address"),
                                    user.getString("identity_card"),
                                    user.getJSONObject("shop").getString("isActive"));
                        }

                        // Views are filled only after profile is built, so a parse error partway
                        // through leaves all of them unchanged.
                        etName.setText(profile.getUsername());
                        tvPhone.setText(profile.getPhone());
                        tvCMND.setText(profile.getSoCMT());
                        etEmail.setText(profile.getEmail());
                        etShopName.setText(profile.getShopName());
                        etAddress.setText(profile.getAddress());
                        tvStatus.setText(profile.getStatus());
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                        showDialogConfirm("Không thể tải thông tin tài khoản!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    dialog.dismiss();
                    showDialogConfirm("Không thể tải thông tin tài khoản!");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error", error.toString());
                dialog.dismiss();
                showDialogConfirm("Không thể tải thông tin tài khoản!");
            }
        });
        AppController.getInstance().addToRequestQueue(request);

    }

    /**
     * Must run before any code touches these fields.
     */
    private void initialize(View v){
        etName = (TextView) v.findViewById(R.id.et_profile_name);
        tvPhone = (TextView) v.findViewById(R.id.et_profile_phone);
        tvCMND = (TextView) v.findViewById(R.id.tv_chung_minh_thu);
        tvStatus = (TextView) v.findViewById(R.id.tv_trang_thai);
        etEmail = (TextView) v.findViewById(R.id.et_profile_email);
        etShopName = (TextView) v.findViewById(R.id.et_profile_shop_name);
        etAddress = (TextView) v.findViewById(R.id.et_profile_address);
        btPassword = (Button) v.findViewById(R.id.bt_change_password);
    }

}

/*
 * Shows the signed-in shipper's account details, lets the user change their password, and can post
 * edited profile fields back to the server. onCreateView parses the stored session JSON from the
 * "USER" preferences into user and binds the views through initialize. It then calls
 * getProfileDetails, which shows a blocking loading dialog, sends a GET carrying the session's
 * api_token, and fills the views from the reply. The password flow chains three dialogs: an entry
 * form, a confirmation prompt, and a result message. Every request goes through the shared Volley
 * queue from AppController, and each request reads the token from user.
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
import move.moveplus.entity.ProfileShipper;

import org.json.JSONException;
import org.json.JSONObject;

public class ShipperProfile extends BaseFragment {


    /**
     * Bound once in initialize. Only etName, etBKS and etEmail are read back, as the body of
     * saveProfileDetails; the rest are only written from the loaded profile.
     */
    TextView etName, etEmail, etBKS, etLicenceNumber, tvStatus, tvPhone, tvCMND;
    Button btPassword;
    /**
     * Raw session JSON from preferences; holds an empty string when the "user" key is absent.
     */
    String jsonStringUser;
    /**
     * Parsed session, expected to contain a "user" object with an "api_token" string, which every
     * request in this class reads. It is assigned only when the stored string is non-empty and
     * parses.
     */
    JSONObject user;
    /**
     * Holds the profile built from the most recent successful getProfileDetails reply; it is
     * replaced on each one.
     */
    ProfileShipper profile;

    /**
     * The session must be parsed and the views bound before getProfileDetails runs, because its
     * request needs the token and its callback writes into the bound views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_shipper_profile, container, false);
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("USER", Context.MODE_PRIVATE);

        jsonStringUser = pref.getString("user","");
        // The empty default is skipped because the JSONObject constructor throws on it. A parse
        // failure is only printed, leaving user unchanged.
        if (!jsonStringUser.equals("")) {
            try {
                user = new JSONObject(jsonStringUser);
                Log.d("userrr",user.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // initialize has to run first, since btPassword and every view that getProfileDetails
        // fills are null until it does.
        initialize(v);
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
     * Opens the entry form. Its button opens a confirmation dialog, and confirming that dialog
     * posts the change. The EditTexts are final captures, so the inner listeners read whatever is
     * typed when confirm is pressed, not when the dialogs were created.
     */
    private void changePassword()
    {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_change_password);
        Button btChange = (Button) dialog.findViewById(R.id.bt_change_password);
        final EditText etOld = (EditText) dialog.findViewById(R.id.et_old);
        final EditText etNew = (EditText) dialog.findViewById(R.id.et_new);
        final EditText etRetype = (EditText)dialog.findViewById(R.id.et_retype);
        btChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog1 = new Dialog(getActivity());
                dialog1.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog1.setContentView(R.layout.layout_dialog_gps);
                TextView status = (TextView) dialog1.findViewById(R.id.tv_status_dialog);
                Button btConfirm = (Button) dialog1.findViewById(R.id.bt_gps_dialog);
                Button btClose = (Button) dialog1.findViewById(R.id.bt_close_dialog_gps);
                // Replaces the texts of the reused layout so that it acts as a yes/no prompt.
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
                        // The three entries are sent as typed, with no local comparison.
                        // Acceptance comes only from the reply's accept flag.
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("old_password",etOld.getText().toString());
                            obj.put("password",etNew.getText().toString());
                            obj.put("password_confirmation",etRetype.getText().toString());
                            // The token goes in the body. A JSONException here, or while building
                            // the request, is only printed, and no request is queued.
                            obj.put("api_token",user.getJSONObject("user").getString("api_token"));
                            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://api.courier.example/api/v1/user/changePassword?api_token="  , obj, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d("change",response.toString());
                                    try {
                                        // Read with getInt, while saveProfileDetails compares the
                                        // same field with getString. org.json coerces between
                                        // numbers and numeric strings, so a value of 1 or "1"
                                        // matches in both places.
                                        if (response.getInt("accept") == 1)
                                        {
                                            // Stores the new password under the LOG_IN
                                            // preferences. commit writes synchronously before the
                                            // result dialog is shown.
                                            SharedPreferences.Editor editor = getActivity().getApplicationContext().getSharedPreferences("LOG_IN", Context.MODE_PRIVATE).edit();
                                            editor.putString("password", etNew.getText().toString());
                                            editor.commit();
                                            final Dialog dialog2 = new Dialog(getActivity());
                                            dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog2.setContentView(R.layout.layout_dialog_confirm);
                                            Button btClose = (Button) dialog2.findViewById(R.id.bt_close_dialog);
                                            TextView tvStatus = (TextView) dialog2.findViewById(R.id.tv_status_dialog);
                                            // Shows the server's own messages text, not a fixed
                                            // string.
                                            tvStatus.setText(response.getString("messages"));
                                            btClose.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Closing the success message dismisses all three
                                                    // dialogs, which returns the user to the profile
                                                    // screen.
                                                    dialog2.dismiss();
                                                    dialog1.dismiss();
                                                    dialog.dismiss();
                                                }
                                            });
                                            dialog2.show();

                                        }
                                        else
                                        {
                                            // This local dialog shadows the entry form's variable.
                                            // Its close button dismisses only itself and the
                                            // confirmation, so the entry form stays open with the
                                            // typed values for another try.
                                            final Dialog dialog = new Dialog(getActivity());
                                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                            dialog.setContentView(R.layout.layout_dialog_confirm);
                                            Button btClose = (Button) dialog.findViewById(R.id.bt_close_dialog);
                                            TextView tvStatus = (TextView) dialog.findViewById(R.id.tv_status_dialog);
                                            tvStatus.setText("Đổi mật khẩu thất bại \n Vui lòng kiểm tra lại thông tin");
                                            btClose.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                    dialog1.dismiss();
                                                }
                                            });
                                            dialog.show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Transport and HTTP errors show the same failure text through
                                    // showDialogConfirm. That dialog closes only itself, so the
                                    // confirmation and the entry form remain open.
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

    /**
     * Posts the edited name, licence plate and email together with the token, then reports success
     * or failure through showDialogConfirm. A network error is only logged, and the user sees
     * nothing.
     */
    private void saveProfileDetails() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("api_token",user.getJSONObject("user").getString("api_token"));
            obj.put("name",etName.getText().toString());
            obj.put("licence_plate",etBKS.getText().toString());
            obj.put("email",etEmail.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "http://api.courier.example/api/v1/user/updateMyInfo?", obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("updated",response.toString());

                try {
                    // accept is compared as a string here. A numeric 1 in the reply still matches,
                    // because getString renders it as "1".
                    if (response.getString("accept").equals("1"))
                    {
                        showDialogConfirm("Cập nhật thành công");
                    }
                    else
                    {
                        showDialogConfirm("Cập nhật thất bại");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error",error.toString());
            }
        });
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * A one-button message dialog used for outcome texts. Its close button dismisses only this
     * dialog.
     */
    private void showDialogConfirm(String status)
    {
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
     * Loads the account from the server and fills every profile view. A reply with accept other
     * than 1 produces an error message instead of data.
     */
    private void getProfileDetails()
    {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_loading);
        // Neither back nor an outside touch can close the loading dialog. Each callback path below
        // dismisses it: success, a rejected reply, a parse error, and a network error.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        // The URL stays null if reading the token throws.
        String url_get = null;
        try {
            url_get = "http://api.courier.example/api/v1/user/getMyInfo?api_token="+user.getJSONObject("user").getString("api_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url_get, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("profile",response.toString());

                try {
                    if(response.getInt("accept") == 1)
                    {
                        // This local user is the server's reply object; it shadows the session
                        // field of the same name.
                        JSONObject user = response.getJSONObject("user");
                        Log.d("profile_user",user.getString("shipper"));
                        // A JSON null read with org.json getString comes back as the
                        // four-character text "null". For example, a reply with "shipper": null
                        // takes this branch and fills the plate, licence number and status with
                        // literal "null" text, which then appears in the views.
                        if (user.getString("shipper").equals("null"))
                        {
                            profile = new ProfileShipper(user.getString("name"),
                                    user.getString("phone_number"),
                                    user.getString("email"),
                                    "null",
                                    "null",
                                    user.getString("identity_card"),
                                    "null");
                        }
                        else
                        {
                            // Otherwise the nested shipper object supplies the plate, the driver
                            // licence number and isActive. getString turns a numeric isActive such
                            // as 1 into "1" for display.
                            profile = new ProfileShipper(user.getString("name"),
                                    user.getString("phone_number"),
                                    user.getString("email"),
                                    user.getJSONObject("shipper").getString("licence_plate"),
                                    user.getJSONObject("shipper").getString("licence_driver_number"),
                                    user.getString("identity_card"),
                                    user.getJSONObject("shipper").getString("isActive"));
                        }

                        // The views are written only after profile is fully built, so a missing
                        // key aborts before any view changes.
                        etName.setText(profile.getUsername());
                        tvPhone.setText(profile.getPhone());
                        tvCMND.setText(profile.getSoCMT());
                        etEmail.setText(profile.getEmail());
                        etBKS.setText(profile.getBKS());
                        etLicenceNumber.setText(profile.getLicenceNumber());
                        tvStatus.setText(profile.getStatus());
                        // The loader is dismissed last, after every view shows the new data.
                        dialog.dismiss();
                    }
                    else
                    {
                        dialog.dismiss();
                        showDialogConfirm("Không thể tải thông tin tài khoản!");
                    }
                } catch (JSONException e) {
                    // A missing or mistyped key lands here. The loader is closed, but no message
                    // appears and the views keep their layout defaults.
                    e.printStackTrace();
                    dialog.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("error",error.toString());
                // the loading dialog is not cancelable, so close it here
                dialog.dismiss();
            }
        });
        AppController.getInstance().addToRequestQueue(request);

    }

    /**
     * Looks up every view from the inflated layout. Each view is cast to TextView, which also
     * accepts EditText widgets because EditText extends TextView.
     */
    private void initialize(View v)
    {
        etName = (TextView) v.findViewById(R.id.et_profile_name);
        tvPhone = (TextView) v.findViewById(R.id.et_profile_phone);
        tvCMND = (TextView) v.findViewById(R.id.tv_chung_minh_thu);
        tvStatus = (TextView) v.findViewById(R.id.tv_trang_thai);
        etEmail = (TextView) v.findViewById(R.id.et_email);
        etBKS = (TextView) v.findViewById(R.id.et_bien_kiem_soat);
        etLicenceNumber = (TextView) v.findViewById(R.id.et_licence_number);
        btPassword = (Button) v.findViewById(R.id.bt_change_password);
    }
}

/*
 * Registers the device for push messages. For a "register" request it fetches a GCM token, posts
 * it to the server together with the API token saved in the USER preferences, and then announces
 * the token through a local "registrationComplete" broadcast. The broadcast goes out as soon as
 * the request is queued, without waiting for the server's reply.
 */
package move.moveplus.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import move.moveplus.app.AppController;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other intent, or one without the key, does nothing.
        if (!"register".equals(intent.getStringExtra("key"))) {
            return;
        }
        String token;
        try {
            token = InstanceID.getInstance(this).getToken("courier-plus", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            String jsonStringUser = getApplicationContext().getSharedPreferences("USER", Context.MODE_PRIVATE).getString("user", "");
            // With no saved user, only gcm_id is sent.
            if (!jsonStringUser.equals("")) {
                obj.put("api_token", new JSONObject(jsonStringUser).getJSONObject("user").getString("api_token"));
            }
            obj.put("gcm_id", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "http://api.courier.example/api/v1/user/updateGcmId", obj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The reply is only logged; nothing here depends on it.
                Log.d("update_gcm_id", response.toString());
            }
        }, null);
        AppController.getInstance().addToRequestQueue(request);

        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}

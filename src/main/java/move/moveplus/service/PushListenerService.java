/*
 * Relays the "message" and "shipper_id" values of each incoming push to in-app listeners as a
 * local "pushComplete" broadcast; absent keys travel as null.
 */
package move.moveplus.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;

public class PushListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Intent push = new Intent("pushComplete");
        push.putExtra("message", data.getString("message"));
        push.putExtra("shipper_id", data.getString("shipper_id"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(push);
    }
}

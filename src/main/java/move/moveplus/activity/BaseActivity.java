/*
 * Base for the app's activities: it keeps the activity as its own context and offers a modal
 * loading dialog and a network check for subclasses to use around their requests.
 */
package move.moveplus.activity;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import move.moveplus.R;

public class BaseActivity extends AppCompatActivity {
    Context context;
    Dialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    /**
     * Builds a new untitled dialog on each call and overwrites loading, so only the latest dialog
     * can be dismissed. Back and outside touches don't close it, so each caller must reach
     * cancelLoading.
     */
    public void showLoading(Context context) {
        loading = new Dialog(context);
        loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loading.setContentView(R.layout.layout_dialog_loading);
        loading.setCanceledOnTouchOutside(false);
        loading.setCancelable(false);
        loading.show();
    }

    public void cancelLoading() {
        loading.dismiss();
    }

    /**
     * True only when an active network exists and reports connected; no active network gives
     * false.
     */
    public boolean isConnect() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

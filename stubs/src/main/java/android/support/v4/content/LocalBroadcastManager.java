// Stand-in for the Android support library (android.support.v4.content.LocalBroadcastManager): in-app broadcasts,
// delivered on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocalBroadcastManager {
    private static LocalBroadcastManager sInstance;

    private final Context mAppContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<BroadcastReceiver> mReceivers = new ArrayList<BroadcastReceiver>();
    private final ArrayList<IntentFilter> mFilters = new ArrayList<IntentFilter>();

    private LocalBroadcastManager(Context appContext) {
        mAppContext = appContext;
    }

    // One per application (a new one when the application changes, as between Robolectric tests).
    public static synchronized LocalBroadcastManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mAppContext != app) {
            sInstance = new LocalBroadcastManager(app);
        }
        return sInstance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        mReceivers.add(receiver);
        mFilters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = mReceivers.size() - 1; i >= 0; i--) {
            if (mReceivers.get(i) == receiver) {
                mReceivers.remove(i);
                mFilters.remove(i);
            }
        }
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        boolean any = false;
        for (int i = 0; i < mReceivers.size(); i++) {
            // Only the action is compared; a filter's data, type and categories are ignored. The
            // support library matches the whole IntentFilter.
            if (intent.getAction() != null && mFilters.get(i).hasAction(intent.getAction())) {
                final BroadcastReceiver receiver = mReceivers.get(i);
                any = true;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isRegistered(receiver)) {
                            receiver.onReceive(mAppContext, intent);
                        }
                    }
                });
            }
        }
        return any;
    }

    private synchronized boolean isRegistered(BroadcastReceiver receiver) {
        return mReceivers.contains(receiver);
    }
}

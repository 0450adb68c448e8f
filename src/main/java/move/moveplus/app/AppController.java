/*
 * Application subclass that exposes itself as a static instance and owns one lazily built Volley
 * request queue, which the app's screens and services share through addToRequestQueue. The queue's
 * HTTP stack can redirect requests by rewriting each URL before it is sent.
 */
package move.moveplus.app;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.net.MalformedURLException;
import java.net.URL;

public class AppController extends Application {

    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set when the application is created, before any activity or service runs; getInstance
        // returns null before that.
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public synchronized RequestQueue getRequestQueue() {
        // The queue is built on first use under the method's lock, so concurrent callers share a
        // single queue.
        if (mRequestQueue == null) {
            // The API hosts in the code are placeholders (*.example): the system property moveplus.api names the real base
            HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    String base = System.getProperty("moveplus.api");
                    if (base == null || base.equals("")) {
                        return originalUrl;
                    }
                    try {
                        URL url = new URL(originalUrl);
                        if (url.getHost().endsWith(".example")) {
                            if (base.endsWith("/")) {
                                base = base.substring(0, base.length() - 1);
                            }
                            // getFile keeps both path and query. Example: with a base ending in
                            // "/", the slash is trimmed first, so .../api/v1/login?api_token=t
                            // becomes base + /api/v1/login?api_token=t. Other hosts, or an unset
                            // property, leave the URL as it is.
                            return base + url.getFile();
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    return originalUrl;
                }
            });
            mRequestQueue = Volley.newRequestQueue(this, stack);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}

// Stand-in for the Android support library (android.support.v7.app.AppCompatActivity): the Toolbar becomes the
// framework action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * Framework ActionBar here; the support library returns its own ActionBar type.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}

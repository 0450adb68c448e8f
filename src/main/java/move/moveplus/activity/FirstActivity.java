/*
 * Entry screen for users who aren't logged in: on creation it loads its layout and adds a
 * LogInFragment into container_first.
 */
package move.moveplus.activity;

import android.os.Bundle;

import move.moveplus.R;
import move.moveplus.fragments.LogInFragment;

public class FirstActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
        getSupportFragmentManager().beginTransaction().add(R.id.container_first, new LogInFragment()).commit();
    }
}

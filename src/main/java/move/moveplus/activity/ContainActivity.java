/*
 * Hosts one fragment, chosen by the intent's "frag" extra and shown in container_layout_33. The
 * order-history case also reveals a two-button tab row that swaps between the history and
 * finished-shipping lists, and showFragment keeps the buttons' selected state in step with the
 * fragment shown. The map and order-detail cases copy one string extra into the fragment's
 * arguments. Leaving the screen resets the shared SplashScreen.status, so the side that opened it
 * reacts to broadcasts again.
 */
package move.moveplus.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import move.moveplus.R;
import move.moveplus.fragments.AccountFragment;
import move.moveplus.fragments.DetailsOrderFragment;
import move.moveplus.fragments.FinishShipFragment;
import move.moveplus.fragments.HistoryFragment;
import move.moveplus.fragments.HistoryShipperFragment;
import move.moveplus.fragments.MapOrder;
import move.moveplus.fragments.ProfileFragment;
import move.moveplus.fragments.ShipperProfile;

public class ContainActivity extends BaseActivity {
    int isFrag = 0;
    Button btTabHistory, btTabFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contain);

        // A missing or unrecognised value matches no branch and leaves the container empty.
        String frag = getIntent().getStringExtra("frag");
        if ("LICH_SU_DON_HANG".equals(frag)) {
            findViewById(R.id.ll_tabs).setVisibility(View.VISIBLE);
            // The tab buttons are looked up only here. In every other case they stay null, which
            // is how showFragment knows there is no tab row.
            btTabHistory = (Button) findViewById(R.id.bt_tab_history);
            btTabFinish = (Button) findViewById(R.id.bt_tab_finish);
            btTabHistory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragment(new HistoryFragment());
                }
            });
            btTabFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragment(new FinishShipFragment());
                }
            });
            showFragment(new HistoryFragment());
        } else if ("TAI_KHOAN_CUA_TOI".equals(frag)) {
            showFragment(new ProfileFragment());
        } else if ("LICH_SU_DON_HANG_SHIPPER".equals(frag)) {
            showFragment(new HistoryShipperFragment());
        } else if ("TAI_KHOAN_SHIPPER".equals(frag)) {
            showFragment(new ShipperProfile());
        } else if ("ACCOUNT_SHIPPER".equals(frag)) {
            showFragment(new AccountFragment());
        } else if ("MAP".equals(frag)) {
            // The "map" string is passed on unchanged under the same key; a missing extra puts
            // null.
            Bundle bundle = new Bundle();
            bundle.putString("map", getIntent().getStringExtra("map"));
            MapOrder mapOrder = new MapOrder();
            mapOrder.setArguments(bundle);
            showFragment(mapOrder);
        } else if ("ORDER_DETAIL".equals(frag)) {
            Bundle bundle = new Bundle();
            bundle.putString("order_string", getIntent().getStringExtra("order_string"));
            DetailsOrderFragment details = new DetailsOrderFragment();
            details.setArguments(bundle);
            showFragment(details);
        }
    }

    private void showFragment(Fragment fragment) {
        if (btTabHistory != null) { // the chosen history tab shows as chosen
            btTabHistory.setSelected(fragment instanceof HistoryFragment);
            btTabFinish.setSelected(fragment instanceof FinishShipFragment);
        }
        // replace drops whatever fragment was there, and with no addToBackStack these swaps add no
        // back-stack entries, so back leaves the activity instead of returning to the previous
        // tab.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_layout_33, fragment).commit();
    }

    public void setIsFrag(int isFrag) {
        this.isFrag = isFrag;
    }

    @Override
    public void onBackPressed() {
        // Leaving ContainActivity: the side that opened it handles broadcasts again (its receiver checks status)
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // With SplashScreen.isShipper true the status becomes 2, otherwise 1, the same values
            // SplashScreen assigns after login.
            SplashScreen.status = SplashScreen.isShipper ? 2 : 1;
        }
        super.onBackPressed();
    }
}

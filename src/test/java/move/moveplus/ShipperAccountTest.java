/*
 * Checks the shipper's order history tabs, account balances and income statistics against the test
 * server, along with the error paths of the history and profile loads. Each test seeds orders
 * through ShipperBase.shipperOrder before logging in, because tokenOf issues a token that retires
 * the app's own. It then opens a drawer screen and polls until the view that load fills shows up.
 * Failures are forced by pointing the app's API property at an unreachable address or by retiring
 * the token.
 */
package move.moveplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import java.util.ArrayList;

import move.moveplus.activity.IncomeStatisticsActivity;
import move.moveplus.app.AppController;
import move.moveplus.fragments.AccountFragment;
import move.moveplus.fragments.DetailsOrderFragment;
import move.moveplus.fragments.HistoryShipperFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shipper's history, account balances and income statistics; the shipper's profile refused. */
public class ShipperAccountTest extends ShipperBase {

    @Test
    public void historyListsCancelledInProgressAndFinishedOrdersInTheirTabs() throws Exception {
        // Taken with no further status and then cancelled with the shop's token, so it belongs in
        // the cancel tab only.
        int cancelled = shipperOrder();
        api("GET", "/api/v1/shop/cancelOrder/" + cancelled + "?api_token=" + tokenOf("shop@courier.example"), null);
        int doing = shipperOrder("3");
        // Moved to status 3 and then to 8, and the doing tab below lists it together with the
        // order left at 3.
        int returning = shipperOrder("3", "8");
        int done = shipperOrder("3", "5");
        shipper = loginShipper();
        Activity contain = drawer(R.id.nav_lichsudonhang);
        assertTrue(shown(contain) instanceof HistoryShipperFragment);

        assertCodes(historyTab(contain, R.id.bt_tab_doing, 2), doing, returning);
        assertCodes(historyTab(contain, R.id.bt_tab_cancel, 1), cancelled);
        ListView finished = historyTab(contain, R.id.bt_tab_done, 1);
        assertCodes(finished, done);
        assertTrue(contain.findViewById(R.id.bt_tab_done).isSelected());   // the chosen tab shows as chosen
        assertFalse(contain.findViewById(R.id.bt_tab_cancel).isSelected());
        assertEquals("Bạn đã giao thành công đơn hàng", text(finished.getChildAt(0), R.id.tv_status));

        finished.performItemClick(finished.getChildAt(0), 0, 0);
        assertTrue(shown(contain) instanceof DetailsOrderFragment);
        // The detail's barcode is the id padded to five digits, e.g. id 42 gives CP00042.
        assertEquals(String.format("CP%05d", done), text(contain.findViewById(R.id.container_layout_33), R.id.tv_barcode));
    }

    @Test
    public void aTabChosenWhileTheHistoryLoadsShowsItsOwnOrders() throws Exception {
        shipperOrder("3");
        int done = shipperOrder("3", "5");
        shipper = loginShipper();
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        queue.stop(); // a slow network: the first tab's history comes after the user chose another one
        Activity contain = drawer(R.id.nav_lichsudonhang);
        // Tapped while the stopped queue still holds the doing tab's request, so both loads finish
        // after the switch and the done tab must still show only its own order.
        click(contain.findViewById(R.id.bt_tab_done));
        queue.start();
        assertCodes(historyTab(contain, R.id.bt_tab_done, 1), done);
        waitUntil("both tabs' loading dialogs closed", () -> !loading());
    }

    @Test
    public void aHistoryThatCannotBeLoadedClosesItsLoadingDialogAndSaysSo() throws Exception {
        shipper = loginShipper();
        System.setProperty("moveplus.api", "http://127.0.0.1:1"); // no network
        drawer(R.id.nav_lichsudonhang);
        // The toast is polled because the failed request answers asynchronously, and the loading
        // check follows it so the error path has already run.
        waitUntil("the message", () -> "Không thể tải lịch sử đơn hàng!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loading());
    }

    @Test
    public void aRefusedProfileClosesItsLoadingDialogAndSaysSo() throws Exception {
        shipper = loginShipper();
        tokenOf("shipper@courier.example"); // the same account logs in on another device
        drawer(R.id.nav_taikhoancuatoi);
        waitForDialog("Không thể tải thông tin tài khoản!");
        assertFalse(loading());
    }

    /** Whether a loading dialog (layout_dialog_loading) still shows. */
    static boolean loading() {
        // Gathers, from every dialog still showing, the views whose text contains the loading
        // message, so the result does not depend on which view of the layout holds it.
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).forEach(d -> d.getWindow().getDecorView()
                .findViewsWithText(found, "Vui lòng đợi...", View.FIND_VIEWS_WITH_TEXT));
        return !found.isEmpty();
    }

    static void assertCodes(ListView list, int... ids) {
        for (int i = 0; i < ids.length; i++) {
            // Each row is built from the adapter with a null convertView, so rows past the single
            // visible child are checked too; id 7 must read Mã đơn hàng: CP00007.
            assertEquals(String.format("Mã đơn hàng: CP%05d", ids[i]), text(list.getAdapter().getView(i, null, list), R.id.tv_name_order));
        }
    }

    @Test
    public void accountShowsTheBalancesFromTheServer() throws Exception {
        shipperOrder("3", "5"); // the service fee leaves the main balance
        shipper = loginShipper();
        Activity contain = drawer(R.id.nav_account);
        assertTrue(shown(contain) instanceof AccountFragment);
        TextView main = contain.findViewById(R.id.tv_main);
        waitUntil("the balances", () -> main.getText().length() > 0);
        assertEquals(vnd("198.000"), main.getText().toString());
        assertEquals(vnd("0"), text(contain.findViewById(R.id.container_layout_33), R.id.tv_second));

        System.setProperty("moveplus.api", "http://127.0.0.1:1"); // the network fails
        drawer(R.id.nav_account);
        waitForDialog("Không thể tải thông tin tài khoản!");
        // Counts every showing dialog, so only the error dialog may remain and the loading dialog
        // of this second visit must have closed.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count()); // no loading left
    }

    @Test
    public void incomeStatisticsCountsAndSumsTheFinishedOrders() throws Exception {
        shipperOrder("3", "5");
        shipperOrder("3", "8", "9");
        shipperOrder("3");
        shipper = loginShipper();
        Activity income = drawer(R.id.nav_income_statistics);
        assertTrue(income instanceof IncomeStatisticsActivity);
        TextView count = income.findViewById(R.id.tv_count);
        waitUntil("the statistics", () -> count.getText().length() > 0);
        // Orders moved through 3, 5 and through 3, 8, 9 count, while the one left at 3 does not,
        // so the count is 2 and the total of 40.000 is two freights of 20.000.
        assertEquals("2", count.getText().toString());
        assertEquals(vnd("40.000"), ((TextView) income.findViewById(R.id.tv_total)).getText().toString());
    }
}

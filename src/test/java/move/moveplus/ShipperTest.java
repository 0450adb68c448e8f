package move.moveplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import move.moveplus.activity.ContainActivity;
import move.moveplus.activity.FirstActivity;
import move.moveplus.activity.ShipperActivity;
import move.moveplus.activity.SplashScreen;

import org.json.JSONObject;
import org.junit.Test;

/** Nearby orders and taking one, location updates and the shipper's push. */
public class ShipperTest extends ShipperBase {

    @Test
    public void nearbyOrdersShowAsCardsAndTakeMakesTheOrderTheShippers() throws Exception {
        // 0.01° of latitude is about 1.1 km and 0.1° about 11 km, so only the nearer order gets a
        // card.
        int near = shopOrder("shop@courier.example", LAT + 0.01, LNG);
        shopOrder("shop@courier.example", LAT + 0.1, LNG); // 11 km away
        shipper = loginShipper();
        LinearLayout cards = shipper.findViewById(R.id.container_list);
        waitUntil("the nearby order's card", () -> cards.getChildCount() > 0);
        assertEquals(1, cards.getChildCount());
        View card = cards.getChildAt(0);
        assertEquals("Lấy " + (LAT + 0.01), text(card, R.id.tv_origin));
        assertEquals(vnd("20.000"), text(card, R.id.tv_salary));

        click(card.findViewById(R.id.bt_take));
        waitForDialog("Nhận hàng thành công");
        // Taking an order sets status 2 and shipper_id 2, the shipper's own id.
        assertEquals(2, server.order(near).getInt("status"));
        assertEquals(2, server.order(near).getInt("shipper_id"));
    }

    @Test
    public void ownShopsOrdersAreHiddenAndAnOrderTakenFirstIsRefused() throws Exception {
        // both@ is a shop and a registered shipper: on the shipper screen its own shop's orders are not offered
        api("POST", "/api/v1/user/changeType", new JSONObject().put("api_token", tokenOf("both@courier.example"))
                .put("user_type", "2"));
        shopOrder("both@courier.example", LAT, LNG + 0.01);
        int other = shopOrder("shop@courier.example", LAT + 0.01, LNG);
        shipper = (ShipperActivity) loginAs("both@courier.example", "123456");
        LinearLayout cards = shipper.findViewById(R.id.container_list);
        waitUntil("the nearby order's card", () -> cards.getChildCount() > 0);
        assertEquals(1, cards.getChildCount());

        // orders added by a refresh get the same check
        shopOrderWithToken(SplashScreen.apiToken, LAT, LNG + 0.02);
        // The order above is booked with the app's own token, because tokenOf would log both@ in
        // again and end the session under test. This one belongs to another shop.
        shopOrder("shop@courier.example", LAT + 0.02, LNG);
        push("Có đơn hàng mới gần bạn", "2");
        waitUntil("the other shop's new card", () -> cards.getChildCount() > 1);
        // Any further cards are let in before counting, so a wrongly added own-shop card would
        // show up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, cards.getChildCount());
        assertEquals("Lấy " + (LAT + 0.02), text(cards.getChildAt(1), R.id.tv_origin));

        // another shipper takes it first
        api("GET", "/api/v1/shipper/take/" + other + "?api_token=" + tokenOf("shipper@courier.example"), null);
        // Card 0 is the order shipper@ has just taken, so the tap must be refused and shipper_id
        // left as it is.
        click(cards.getChildAt(0).findViewById(R.id.bt_take));
        waitForDialog("Đơn hàng đã có người nhận");
        assertEquals(2, server.order(other).getInt("shipper_id"));
    }

    @Test
    public void aReplacedLoginEndsTheSessionAndOpensTheLoginScreen() throws Exception {
        shopOrder("shop@courier.example", LAT + 0.01, LNG);
        shipper = loginShipper();
        LinearLayout cards = shipper.findViewById(R.id.container_list);
        waitUntil("the first card", () -> cards.getChildCount() == 1);
        tokenOf("shipper@courier.example"); // the same account logs in on another device
        push("Có đơn hàng mới", "2"); // the nearby list is asked for again
        waitForDialog("Tài khoản đã được đăng nhập trên thiết bị khác, vui lòng đăng nhập lại!");
        click(latestDialog().findViewById(R.id.bt_close_dialog));
        Activity first = next(shipper);
        assertTrue(first instanceof FirstActivity);
        assertTrue(shipper.isFinishing());
        // The default is true, so the flag must be written false, not merely removed.
        assertFalse(app().getSharedPreferences("LOG_IN", Context.MODE_PRIVATE).getBoolean("log_in", true));
    }

    @Test
    public void theShipperScreenReportsTheDeviceFixEverySecond() throws Exception {
        shipper = loginShipper();
        String url = "/api/v1/shop/shipperLocation/2?api_token=" + tokenOf("shop@courier.example");
        // optDouble gives NaN until the first report arrives, so the wait keeps polling.
        waitUntil("the first report", () -> api("GET", url, null).optDouble("latitude") == LAT);
        setDeviceLocation(21.0245, 105.8412);
        waitUntil("the moved fix on the server", () -> {
            JSONObject at = api("GET", url, null);
            return at.getDouble("latitude") == 21.0245 && at.getDouble("longitude") == 105.8412;
        });

        new Instrumentation().callActivityOnDestroy(shipper); // destroyed by the system, not by Back: no more reports
        // This lets any report already under way land before the device moves.
        Thread.sleep(200);
        setDeviceLocation(LAT, LNG);
        // 2.5 s spans two report periods, and the server must still hold the old fix.
        Thread.sleep(2500);
        assertEquals(21.0245, api("GET", url, null).getDouble("latitude"), 0);
    }

    @Test
    public void theTakenOrdersListReportsARefusalOrANetworkError() throws Exception {
        shipper = loginShipper();
        tokenOf("shipper@courier.example"); // a login on another device: the server refuses the list
        // Round one is refused by the server and round two cannot connect. Both must close the
        // loading dialog and show the same message.
        for (int i = 0; i < 2; i++) {
            shipper.findViewById(R.id.bt_show_list_order).performClick();
            Dialog loading = latestDialog();
            waitForDialog("Không thể tải danh sách đơn hàng!");
            assertFalse(loading.isShowing());
            click(latestDialog().findViewById(R.id.bt_close_dialog));
            click(shipper.findViewById(R.id.lo_background));
            System.setProperty("moveplus.api", "http://127.0.0.1:1"); // then no network
        }
    }

    @Test
    public void aPushShowsItsMessageAndRefreshesTheNearbyList() throws Exception {
        shopOrder("shop@courier.example", LAT + 0.01, LNG);
        shipper = loginShipper();
        LinearLayout cards = shipper.findViewById(R.id.container_list);
        waitUntil("the first card", () -> cards.getChildCount() == 1);
        shopOrder("shop@courier.example", LAT, LNG + 0.01);
        Thread.sleep(1500); // the list is asked for again only on a push
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cards.getChildCount());

        leaveAndReturn(shipper); // back from the wallet, the history or the statistics: still one receiver
        push("Có đơn hàng mới gần bạn", "2");
        waitForDialog("Có đơn hàng mới gần bạn");
        // Exactly one dialog: a receiver registered again on return would show the message twice.
        assertEquals(1, dialogsShowing("Có đơn hàng mới gần bạn"));
        assertTrue(latestDialog().findViewById(R.id.bt_close_dialog_connect) != null);
        waitUntil("the new order's card", () -> cards.getChildCount() == 2);
        // The new order's card is appended after the existing one.
        assertEquals("Lấy " + LAT, text(cards.getChildAt(1), R.id.tv_origin));
    }
}

/** What the shipper-side tests share. */
abstract class ShipperBase extends AppTestBase {
    ShipperActivity shipper;

    /** A shop's order made on the server (another user's doing): pick-up at lat/lng, 3 km trip; returns its id. */
    int shopOrder(String email, double lat, double lng) throws Exception {
        // tokenOf logs the account in anew, which retires that account's earlier token.
        return shopOrderWithToken(tokenOf(email), lat, lng);
    }

    /** The same, booked with a token already held (a new login would retire the app's own). */
    int shopOrderWithToken(String token, double lat, double lng) throws Exception {
        // The drop-off is 0.027° north, about 3.0 km, matching distance 3.
        JSONObject body = new JSONObject().put("api_token", token)
                .put("latitude", lat).put("longitude", lng).put("latitude_dest", lat + 0.027).put("longitude_dest", lng)
                .put("full_address_from", "Lấy " + lat).put("full_address_to", "22 Láng Hạ, Đống Đa")
                .put("order_values", "500000").put("distance", 3).put("description", "Hoa tươi")
                .put("recipient_name", "Phạm Thị Dung").put("recipient_phone", "0912345678");
        return api("POST", "/api/v1/order", body).getJSONObject("messages").getInt("id");
    }

    /** An order of shop@ that shipper@ took and moved on (its own doing on another device); set up before its login. */
    int shipperOrder(String... statuses) throws Exception {
        int id = shopOrder("shop@courier.example", LAT + 0.01, LNG);
        String token = tokenOf("shipper@courier.example");
        api("GET", "/api/v1/shipper/take/" + id + "?api_token=" + token, null);
        for (String s : statuses) {
            // Statuses are applied in the order given, e.g. 3, 8, 9 for a return that was closed.
            api("POST", "/api/v1/shipper/update/status/" + id, new JSONObject().put("api_token", token).put("status", s));
        }
        return id;
    }

    void waitForStatus(int id, int status) throws Exception {
        waitUntil("status " + status, () -> server.order(id).getInt("status") == status);
    }

    static String text(Dialog d, int id) {
        return text(d.getWindow().getDecorView(), id);
    }

    /** An amount as the app shows it (vi-VN currency). */
    static String vnd(String amount) {
        // vnd("18.000") gives "18.000 ₫" with a no-break space before the sign.
        return amount + "\u00a0₫";
    }

    /** Taps a drawer item of the shipper screen and follows the screen it opens. */
    Activity drawer(int item) throws Exception {
        click(shipper.findViewById(item));
        return next(shipper);
    }

    static Fragment shown(Activity contain) {
        return ((ContainActivity) contain).getSupportFragmentManager().findFragmentById(R.id.container_layout_33);
    }

    /** Shows a history tab and waits for its list (lv_lich_su_don_hang) to hold {@code rows} orders (one row fits). */
    static ListView historyTab(Activity contain, int tab, int rows) throws Exception {
        click(contain.findViewById(tab));
        waitUntil(rows + " orders in the tab", () -> {
            ListView lv = contain.findViewById(R.id.lv_lich_su_don_hang);
            // Only one row is laid out at a time, so the child count is min(rows, 1), and zero for
            // an empty tab. Later rows are checked through the adapter.
            return lv.getAdapter() != null && lv.getAdapter().getCount() == rows && lv.getChildCount() == Math.min(rows, 1);
        });
        return contain.findViewById(R.id.lv_lich_su_don_hang);
    }

    /** Types the code into the open confirm dialog (fragment_dialog_confirm_finish_order) and confirms. */
    static void confirmCode(String code) {
        Dialog d = latestDialog();
        ((EditText) d.findViewById(R.id.et_order_code)).setText(code);
        click(d.findViewById(R.id.bt_confirm));
    }

    String code(int id) {
        return server.order(id).optString("receive_code");
    }

    static Dialog earningsDialog() throws Exception {
        // Other dialogs may come first, so the wait is until the newest one holds tv_earn.
        waitUntil("the earnings dialog", () -> latestDialog().findViewById(R.id.tv_earn) != null);
        return latestDialog();
    }
}

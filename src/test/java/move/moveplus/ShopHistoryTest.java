/*
 * Robolectric tests that drive the shop's order history screens against the test server behind the
 * inherited api and server helpers. Each test logs in as a shop and creates orders straight
 * through the API with newOrder. It then plays a shipper on another device with shipper, which
 * takes an order and steps it through status codes, before opening the history from the navigation
 * menu. tapOrder picks an order's row, checks the detail request it queued, and waits until the
 * DetailsFragment shows that order. Assertions read both the views and the order as the server
 * stored it.
 */
package move.moveplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import move.moveplus.activity.ContainActivity;
import move.moveplus.activity.NavigationActivity;
import move.moveplus.activity.SplashScreen;
import move.moveplus.app.AppController;
import move.moveplus.fragments.DetailsFragment;
import move.moveplus.fragments.ShipperDetails;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The shop's history and order detail, and the shipper details. */
public class ShopHistoryTest extends AppTestBase {
    /**
     * Set by the first shipper call and reused after that, including by tests that post status or
     * location updates as the shipper directly; JUnit makes a new instance for each test, so it
     * starts null every time.
     */
    private String shipperToken;

    // ---- history and order detail ----

    @Test
    public void historyListsTakenAndFinishedOrdersAndShowsAnOrdersDetail() throws Exception {
        NavigationActivity shop = loginShop();
        newOrder();                                  // nobody took it yet: listed with the taken ones
        // The server numbers orders in creation order, so after the untaken order 1 these get 2, 3
        // and 4, which is what the list assertion below expects.
        int taken = newOrder(), received = newOrder(), delivered = newOrder();
        shipper(taken);
        // Status "3" is where the shop starts seeing the receive code; adding "5" makes the order
        // delivered, so it also appears on the finish tab.
        shipper(received, "3");
        shipper(delivered, "3", "5");

        ContainActivity history = openHistory(shop);
        ListView list = history.findViewById(R.id.lv_lich_su_don_hang);
        assertEquals("[1, 2, 3, 4]", idsIn(list).toString());
        // Row 2 is the received order (id 3), the only one that shows its code; the taken order in
        // row 1 keeps code_display hidden.
        assertEquals("Mã giao hàng: " + server.order(received).getString("receive_code"),
                text(row(list, 2), R.id.tv_code));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.code_display).getVisibility());
        // Reusing a fresh row as convertView checks that the adapter resets the row both ways: a
        // hidden code becomes visible for position 2, and the same view, reused for position 1,
        // has its code text emptied.
        View recycled = list.getAdapter().getView(2, row(list, 1), list); // rows are reused as the list scrolls
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.code_display).getVisibility());
        assertEquals("", text(list.getAdapter().getView(1, recycled, list), R.id.tv_code));

        View detail = tapOrder(history, R.id.lv_lich_su_don_hang, taken);
        assertEquals("CP00002", text(detail, R.id.tv_shop_barcode));
        assertEquals("Đang chờ tài xế tới lấy", text(detail, R.id.tv_status));
        assertEquals("Phạm Thị Dung", text(detail, R.id.tv_name));
        assertEquals("0912345678", text(detail, R.id.tv_phone));
        assertEquals("Hàng dễ vỡ", text(detail, R.id.tv_note));
        assertEquals("12 Hàng Bài, Hoàn Kiếm, Hà Nội", text(detail, R.id.tv_origin));
        assertEquals("45 Láng Hạ, Đống Đa, Hà Nội", text(detail, R.id.tv_destination));
        assertTrue(text(detail, R.id.tv_value).startsWith("250.000"));
        assertTrue(text(detail, R.id.tv_salary).startsWith("25.000"));   // 15000 + 2 km × 5000
        // An order that is taken but not picked up can still be cancelled and its shipper looked
        // up, with no delete button and no code.
        assertTrue(detail.findViewById(R.id.bt_cancel).isShown());
        assertTrue(detail.findViewById(R.id.shipper_details).isShown());
        assertFalse(detail.findViewById(R.id.bt_delete).isShown());
        assertFalse(detail.findViewById(R.id.tv_code).isShown());

        // Goes back to the history list from the detail so the next order can be picked from it.
        click(history.findViewById(R.id.bt_tab_history));
        detail = tapOrder(history, R.id.lv_lich_su_don_hang, received); // the delivery code once he has the goods
        assertEquals(server.order(received).getString("receive_code"), text(detail, R.id.tv_code));
        assertTrue(detail.findViewById(R.id.tv_code).isShown());
        assertFalse(detail.findViewById(R.id.bt_cancel).isShown());
        assertFalse(detail.findViewById(R.id.bt_delete).isShown());

        click(history.findViewById(R.id.bt_tab_finish));
        assertEquals("[4]", idsIn((ListView) history.findViewById(R.id.lv_finish_ship)).toString());
        assertTrue(history.findViewById(R.id.bt_tab_finish).isSelected());   // the chosen tab shows as chosen
        assertFalse(history.findViewById(R.id.bt_tab_history).isSelected());
    }

    @Test
    public void cancelBeforeTheShipperHasTheGoodsButNotOnceHeHasThem() throws Exception {
        NavigationActivity shop = loginShop();
        int first = newOrder(), second = newOrder();  // nobody takes the first
        shipper(second);
        ContainActivity history = openHistory(shop);

        // The first order was never taken, so the cancel succeeds and the server stores status 7.
        click(tapOrder(history, R.id.lv_lich_su_don_hang, first).findViewById(R.id.bt_cancel));
        waitForDialog("Hủy đơn hàng thành công");
        assertEquals(7, server.order(first).getInt("status"));

        click(history.findViewById(R.id.bt_tab_history));
        View detail = tapOrder(history, R.id.lv_lich_su_don_hang, second);
        // The shipper reaches status 3 after the detail is already open, so the cancel button is
        // still there but the server refuses it and the status stays 3.
        api("POST", "/api/v1/shipper/update/status/" + second + "?api_token=",
                new JSONObject().put("api_token", shipperToken).put("status", "3"));
        click(detail.findViewById(R.id.bt_cancel));
        waitForDialog("Hủy đơn hàng thất bại");
        assertEquals(3, server.order(second).getInt("status"));
    }

    @Test
    public void deliveredOrderIsRatedOnceThenDeletedFromHistory() throws Exception {
        NavigationActivity shop = loginShop();
        int id = newOrder();
        shipper(id, "3", "5");
        ContainActivity history = openHistory(shop);
        click(history.findViewById(R.id.bt_tab_finish));

        View detail = tapOrder(history, R.id.lv_finish_ship, id);
        assertFalse(detail.findViewById(R.id.bt_cancel).isShown());
        assertFalse(detail.findViewById(R.id.shipper_details).isShown());
        // A delivered order without a score opens a rating dialog as soon as its detail is shown.
        Dialog rating = latestDialog();
        ViewGroup bar = rating.findViewById(R.id.rating_bar);
        click(bar.getChildAt(3));                                   // the fourth star
        ((EditText) rating.findViewById(R.id.rateMessage)).setText("Giao nhanh");
        click(rating.findViewById(R.id.bt_send));
        // Waits until the server holds the score and the dialog has closed, since the send goes
        // over the network.
        waitUntil("the score stored", () -> !server.order(id).isNull("rate_score") && !rating.isShowing());
        assertEquals(4, server.order(id).getInt("rate_score"));
        assertEquals("Giao nhanh", server.order(id).getString("rate_message"));

        click(history.findViewById(R.id.bt_tab_finish));
        detail = tapOrder(history, R.id.lv_finish_ship, id);
        assertNull("no rating dialog the second time", latestDialog().findViewById(R.id.rating_bar));

        click(detail.findViewById(R.id.bt_delete));
        waitForDialog("Xóa đơn hàng thành công!");
        // The deleted order is gone from the shop's own order list on the server, not only from
        // the screen.
        JSONArray left = api("GET", "/api/v1/shop/getOrders?api_token=" + SplashScreen.apiToken, null)
                .getJSONArray("orders");
        assertEquals(0, left.length());
    }

    // ---- shipper details ----

    @Test
    public void shipperDetailsShowTheShipperHisPositionAndOpenCallAndSms() throws Exception {
        NavigationActivity shop = loginShop();
        int id = newOrder();
        shipper(id);
        // The shipper reports a position before the history opens, so the details screen has a
        // point to centre the map on.
        api("POST", "/api/v1/shipper/update/location?api_token=", new JSONObject()
                .put("api_token", shipperToken).put("latitude", 21.0245).put("longitude", 105.8412));
        ContainActivity history = openHistory(shop);

        click(tapOrder(history, R.id.lv_lich_su_don_hang, id).findViewById(R.id.shipper_details));
        ShipperDetails details = (ShipperDetails) history.getSupportFragmentManager()
                .findFragmentById(R.id.container_layout_33);
        View v = details.getView();
        // Waits on the plate field and then reads the name and phone, which use the same labelled
        // format.
        waitUntil("the shipper's info", () -> text(v, R.id.tv_bks).length() > 0);
        assertEquals("Tài xế: Trần Văn Bình", text(v, R.id.tv_name));
        assertEquals("Số điện thoại 0901000002", text(v, R.id.tv_phone));
        assertEquals("Biển kiểm soát: 29A-123.45", text(v, R.id.tv_bks));
        SupportMapFragment map = (SupportMapFragment) details.getChildFragmentManager().findFragmentById(R.id.map2);
        // The camera target must become the shipper's reported position, which arrives
        // asynchronously.
        waitUntil("the map on the shipper",
                () -> map.getMap().getCameraPosition().target.equals(new LatLng(21.0245, 105.8412)));

        click(v.findViewById(R.id.bt_phone));
        // Robolectric records the started intent instead of launching anything, so the dial
        // request can be read back.
        Intent call = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0901000002", call.getDataString());

        click(v.findViewById(R.id.bt_sms));
        Dialog sms = latestDialog();
        ((EditText) sms.findViewById(R.id.tv_sms_content)).setText("Anh tới chưa?");
        click(sms.findViewById(R.id.bt_send_sms));
        Intent text = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, text.getAction());
        assertEquals("sms:0901000002", text.getDataString());
        assertEquals("Anh tới chưa?", text.getStringExtra("sms_body"));
        history.onBackPressed();
        // stopTimer answers true only if the timer was already cancelled, so leaving the screen
        // with Back must have cancelled it.
        assertTrue("leaving the shipper's details stops the polling", stopTimer(details));
    }

    @Test
    public void historyAndDetailThatCannotLoadSaySo() throws Exception {
        NavigationActivity shop = loginShop();
        newOrder();
        ContainActivity history = openHistory(shop);
        ListView list = history.findViewById(R.id.lv_lich_su_don_hang);
        // Loading the list while the network still works guarantees a row to tap once requests
        // start failing.
        idsIn(list);
        System.setProperty("moveplus.api", "http://127.0.0.1:1"); // the network fails from here on
        // The tap asks for the order's detail, which now fails; each failed call closes the
        // message before the next action.
        list.performItemClick(row(list, 0), 0, 0);
        failed("Không thể tải thông tin đơn hàng!");
        click(history.findViewById(R.id.bt_tab_history));
        failed("Không thể tải lịch sử đơn hàng!");
        click(history.findViewById(R.id.bt_tab_finish));
        failed("Không thể tải lịch sử đơn hàng!");
    }

    // ---- helpers ----

    /** The logged-in shop books an order (ShopMapTest does this through the UI); returns its id. */
    private int newOrder() throws Exception {
        // With distance 4 the shop's cost shown in the detail is 15000 for the first 2 km plus 2 ×
        // 5000, giving the 25.000 asserted earlier.
        JSONObject b = new JSONObject().put("api_token", SplashScreen.apiToken).put("order_type_id", "1")
                .put("recipient_name", "Phạm Thị Dung").put("recipient_phone", "0912345678")
                .put("full_address_from", "12 Hàng Bài, Hoàn Kiếm, Hà Nội")
                .put("full_address_to", "45 Láng Hạ, Đống Đa, Hà Nội").put("description", "Hàng dễ vỡ")
                .put("order_values", "250000").put("latitude", LAT).put("longitude", LNG)
                .put("latitude_dest", 21.0170).put("longitude_dest", 105.8150).put("distance", 4);
        // The server returns the new order inside "messages", and its id is what the tests use to
        // find rows and server records.
        return api("POST", "/api/v1/order", b).getJSONObject("messages").getInt("id");
    }

    /** The shipper (another device) takes the order and moves it through the given statuses. */
    private void shipper(int id, String... statuses) throws Exception {
        if (shipperToken == null) shipperToken = tokenOf("shipper@courier.example");
        // Taking is a GET; the statuses are then posted in the given order, so "3", "5" moves the
        // order through pickup to delivery.
        api("GET", "/api/v1/shipper/take/" + id + "?api_token=" + shipperToken, null);
        for (String s : statuses) {
            api("POST", "/api/v1/shipper/update/status/" + id + "?api_token=",
                    new JSONObject().put("api_token", shipperToken).put("status", s));
        }
    }

    private ContainActivity openHistory(NavigationActivity shop) throws Exception {
        click(shop.findViewById(R.id.nav_lichsudonhang));
        // The history menu item is expected to start a ContainActivity, which the cast checks.
        return (ContainActivity) next(shop);
    }

    private static List<Integer> idsIn(ListView list) throws Exception {
        // The adapter is set only once the history request has answered; the ids are read from the
        // JSONObject items it holds.
        waitUntil("the orders listed", () -> list.getAdapter() != null);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.add(((JSONObject) list.getAdapter().getItem(i)).getInt("id"));
        }
        return ids;
    }

    private static View row(ListView list, int position) {
        // A null convertView builds a new row each time, independent of what the ListView has laid
        // out.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the order's row and returns the DetailsFragment's view once the order is loaded. */
    private static View tapOrder(ContainActivity history, int listId, int orderId) throws Exception {
        ListView list = history.findViewById(listId);
        int position = idsIn(list).indexOf(orderId);
        list.performItemClick(row(list, position), position, position);
        List<String> asked = new ArrayList<>();   // the detail is asked for once, with the token once
        // ArrayList.add always returns true, so the filter never cancels a request; it only
        // gathers every queued URL that targets this order, so the count and the token can be
        // checked.
        AppController.getInstance().getRequestQueue().cancelAll(r -> r.getUrl().contains("/" + orderId + "?") && !asked.add(r.getUrl()));
        assertEquals(1, asked.size());
        assertTrue(asked.get(0).endsWith("?api_token=" + SplashScreen.apiToken));
        Fragment f = history.getSupportFragmentManager().findFragmentById(R.id.container_layout_33);
        assertTrue(f instanceof DetailsFragment);
        View v = f.getView();
        // The barcode is filled only after the detail response, so a "CP" prefix marks the order
        // as loaded.
        waitUntil("the order's detail", () -> text(v, R.id.tv_shop_barcode).startsWith("CP"));
        return v;
    }

    /** ShipperDetails polls the position on its own Timer: true if it was stopped already, else stops it now. */
    private static boolean stopTimer(ShipperDetails details) throws Exception {
        Field f = ShipperDetails.class.getDeclaredField("timer");
        f.setAccessible(true);
        Timer timer = (Timer) f.get(details);
        try {
            // Timer.schedule throws IllegalStateException once the timer has been cancelled, so
            // scheduling a no-op a minute ahead probes its state without running anything.
            timer.schedule(new TimerTask() { public void run() { } }, 60_000);
        } catch (IllegalStateException cancelled) {
            return true;
        }
        // The probe succeeded, so the timer was still live; cancelling it drops the probe and
        // stops the polling thread.
        timer.cancel();
        return false;
    }

    /** The failure is told, and no loading dialog is left behind it. */
    private static void failed(String text) throws Exception {
        waitForDialog(text);
        // Exactly one dialog is still showing, the failure message, which shows that any loading
        // dialog was dismissed.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
        // Closing the message keeps it from being matched by the next waitForDialog.
        click(latestDialog().findViewById(R.id.bt_close_dialog));
    }
}

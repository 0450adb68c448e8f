/*
 * Drives the shipper's taken-orders list, its row buttons, the directions map and the order detail
 * against the test server. Each step is checked through the order's status on the server and the
 * dialogs the app opens. Orders are seeded with ShipperBase.shipperOrder before login.
 * openTakenList or detailFromHistory then opens the screen, and row waits until the first row's
 * buttons match the order's current status before one is clicked. Delivering and closing a return
 * go through confirmCode with the receive_code the server stored, and waitForStatus polls until
 * the expected status lands.
 */
package move.moveplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import move.moveplus.fragments.DetailsOrderFragment;
import move.moveplus.fragments.HistoryShipperFragment;
import move.moveplus.fragments.MapOrder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Taken orders and their actions, directions and the order detail. */
public class ShipperOrdersTest extends ShipperBase {
    /**
     * Set by openTakenList and read by row and by the tests' own waits; it stays null until
     * openTakenList has run.
     */
    ListView taken;

    /** Logs the shipper in and opens the list of taken orders (bt_show_list_order). */
    void openTakenList() throws Exception {
        shipper = loginShipper();
        click(shipper.findViewById(R.id.bt_show_list_order));
        taken = shipper.findViewById(R.id.lv_order_not_done);
    }

    /** The first taken order's row once its first button reads {@code action1}. */
    View row(String action1) throws Exception {
        // The button text is awaited too, since the row can be present before it reflects a status
        // change; after receiving, row("Giao hàng") returns only once the first row no longer
        // reads Nhận hàng.
        waitUntil("a row with \"" + action1 + "\"", () -> taken.getChildCount() > 0
                && action1.equals(text(taken.getChildAt(0), R.id.bt_action1)));
        return taken.getChildAt(0);
    }

    /** Opens the detail of the order in the history's "in progress" or "finished" tab. */
    Activity detailFromHistory(int tab) throws Exception {
        shipper = loginShipper();
        Activity contain = drawer(R.id.nav_lichsudonhang);
        // Asks for exactly one row, so the chosen tab must hold a single order for the first child
        // to be the seeded one.
        ListView lv = historyTab(contain, tab, 1);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        assertTrue(shown(contain) instanceof DetailsOrderFragment);
        return contain;
    }

    LatLng at(int id, String lat, String lng) {
        // Reads the coordinates the server stored under the given keys, so route end points are
        // compared with the exact values the order was booked with.
        return new LatLng(server.order(id).optDouble(lat), server.order(id).optDouble(lng));
    }

    static GoogleMap map(Fragment mapOrder) {
        // The route map is a SupportMapFragment nested in the shown fragment's child manager under
        // map2, not in the activity's own manager.
        return ((SupportMapFragment) mapOrder.getChildFragmentManager().findFragmentById(R.id.map2)).getMap();
    }

    @Test
    public void receiveThenDeliverWithTheRecipientsCodeShowsTheEarnings() throws Exception {
        int id = shipperOrder();
        openTakenList();
        // On a new order the first button receives it, and success shows up on the server as
        // status 3.
        click(row("Nhận hàng").findViewById(R.id.bt_action1));
        waitForStatus(id, 3);

        click(row("Giao hàng").findViewById(R.id.bt_action1));
        confirmCode(code(id));
        waitForStatus(id, 5);
        Dialog earnings = earningsDialog();
        // freight, fee, bonus, freight - fee + bonus, balances: from the server's fee transaction
        assertEquals(vnd("20.000"), text(earnings, R.id.tv_salary));
        assertEquals(vnd("2.000"), text(earnings, R.id.tv_phi));
        assertEquals(vnd("0"), text(earnings, R.id.tv_discount));
        // 18.000 is 20.000 freight minus the 2.000 fee plus a bonus of 0.
        assertEquals(vnd("18.000"), text(earnings, R.id.tv_earn));
        assertEquals(vnd("198.000"), text(earnings, R.id.tv_main));
        // A delivered order drops out of the taken list, so the adapter ends empty.
        waitUntil("the delivered order leaves the list", () -> taken.getAdapter().getCount() == 0);
    }

    @Test
    public void aWrongCodeIsRefusedAndAReturnedOrderIsClosedWithTheCode() throws Exception {
        int id = shipperOrder("3");
        openTakenList();
        click(row("Giao hàng").findViewById(R.id.bt_action1));
        // A wrong code brings an error dialog and leaves the status at 3, which the next line
        // reads from the server.
        confirmCode("wrong");
        waitForDialog("Sai mã xác nhận giao hàng!");
        assertEquals(3, server.order(id).getInt("status"));

        click(row("Giao hàng").findViewById(R.id.bt_action3)); // "Hoàn hàng"
        waitForStatus(id, 8);
        // Once the order is returned (status 8) the first button reads Hoàn thành, and the same
        // code check closes the return at status 9.
        click(row("Hoàn thành").findViewById(R.id.bt_action1));
        confirmCode(code(id));
        waitForStatus(id, 9);
        // Closing a return shows the same 18.000 earnings as a delivery.
        assertEquals(vnd("18.000"), text(earningsDialog(), R.id.tv_earn));
    }

    @Test
    public void aRecycledRowShowsAndActsOnTheOrderItIsMadeFor() throws Exception {
        shipperOrder("3");
        int id = shipperOrder();
        openTakenList();
        // a scrolled list hands the first order's row back to the adapter for the second order
        View first = row("Giao hàng");
        // Passing the status-3 order's row as convertView for position 1 checks that its button
        // text and its click are rebound to the new order rather than left over from the old one.
        View row = taken.getAdapter().getView(1, first, taken);
        assertEquals("Nhận hàng", text(row, R.id.bt_action1));
        // The first order is already at 3, so only the second order reaching 3 proves that the
        // recycled row's click acts on it.
        click(row.findViewById(R.id.bt_action1));
        waitForStatus(id, 3);
    }

    @Test
    public void aStatusUpdateThatFailsClosesTheLoadingDialogAndSaysSo() throws Exception {
        shipperOrder();
        openTakenList();
        View row = row("Nhận hàng");
        System.setProperty("moveplus.api", "http://127.0.0.1:1"); // the network is gone
        // Counting the shown dialogs before the click makes index shown the dialog the click
        // opens, the loading dialog that must close once the error arrives.
        int shown = ShadowDialog.getShownDialogs().size();
        click(row.findViewById(R.id.bt_action1));
        Dialog loading = ShadowDialog.getShownDialogs().get(shown);
        waitForDialog("Cập nhật thất bại");
        assertFalse(loading.isShowing());
    }

    @Test
    public void directionsRouteFromTheDeviceToPickUpAndOnToDropOffAndReachTheShop() throws Exception {
        int id = shipperOrder();
        openTakenList();
        click(row("Nhận hàng").findViewById(R.id.bt_action2)); // "Chỉ đường"
        Activity contain = next(shipper);
        GoogleMap map = map(shown(contain));
        // Before pick-up there are two routes, from the device fix to the pick-up point and from
        // there to the drop-off, each checked by its two end points.
        waitUntil("two routes", () -> map.getPolylines().size() == 2);
        assertEquals(new LatLng(LAT, LNG), map.getPolylines().get(0).getPoints().get(0));
        assertEquals(at(id, "latitude", "longitude"), map.getPolylines().get(0).getPoints().get(1));
        assertEquals(at(id, "latitude", "longitude"), map.getPolylines().get(1).getPoints().get(0));
        assertEquals(at(id, "latitude_dest", "longitude_dest"), map.getPolylines().get(1).getPoints().get(1));
        assertEquals(2, map.getMarkers().size());

        click(contain.findViewById(R.id.bt_phone));
        waitUntil("the call", () -> shadowOf(contain).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent that peekNextStartedActivity only looked at,
        // so the SMS check below sees only its own intent.
        Intent call = shadowOf(contain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0901000001", call.getDataString());

        click(contain.findViewById(R.id.bt_sms));
        Dialog sms = latestDialog();
        ((EditText) sms.findViewById(R.id.tv_sms_content)).setText("Tôi đang đến");
        click(sms.findViewById(R.id.bt_send_sms));
        waitUntil("the SMS app", () -> shadowOf(contain).peekNextStartedActivity() != null);
        Intent text = shadowOf(contain).getNextStartedActivity();
        assertEquals("sms:0901000001", text.getDataString());
        // The typed text travels in the sms_body extra of an sms: intent for the same number as
        // the call.
        assertEquals("Tôi đang đến", text.getStringExtra("sms_body"));
    }

    @Test
    public void afterPickUpTheDirectionsGoStraightToTheDropOff() throws Exception {
        int id = shipperOrder("3");
        openTakenList();
        click(row("Giao hàng").findViewById(R.id.bt_action2));
        GoogleMap map = map(shown(next(shipper)));
        // At status 3 the pick-up leg is gone, leaving one route straight from the device fix to
        // the drop-off.
        waitUntil("the route", () -> map.getPolylines().size() == 1);
        assertEquals(new LatLng(LAT, LNG), map.getPolylines().get(0).getPoints().get(0));
        assertEquals(at(id, "latitude_dest", "longitude_dest"), map.getPolylines().get(0).getPoints().get(1));
    }

    @Test
    public void detailShowsTheOrderItsMapAndReceives() throws Exception {
        int id = shipperOrder();
        openTakenList();
        click(row("Nhận hàng").findViewById(R.id.bt_action3)); // "Chi tiết"
        Activity contain = next(shipper);
        assertTrue(shown(contain) instanceof DetailsOrderFragment);
        View v = contain.findViewById(R.id.container_layout_33);
        assertEquals(String.format("CP%05d", id), text(v, R.id.tv_barcode));
        assertEquals("Phạm Thị Dung", text(v, R.id.tv_name));
        assertEquals("0912345678", text(v, R.id.tv_phone));
        assertEquals("Hoa tươi", text(v, R.id.tv_note));
        // order_values 500000 from shopOrderWithToken shows as 500.000 with the currency suffix.
        assertEquals(vnd("500.000"), text(v, R.id.tv_value));
        assertEquals("Đang chờ tài xế đến nhận hàng", text(v, R.id.tv_status));

        click(contain.findViewById(R.id.bt_map));
        assertTrue(shown(contain) instanceof MapOrder);
        // Back pops only the map and returns to the same detail.
        contain.onBackPressed();
        assertTrue(shown(contain) instanceof DetailsOrderFragment);

        click(contain.findViewById(R.id.bt_status_change)); // "NHẬN HÀNG"
        waitForStatus(id, 3);
        // After receiving, the detail hands over to the history screen.
        assertTrue(shown(contain) instanceof HistoryShipperFragment);
    }

    @Test
    public void leavingTheDirectionsBeforeTheRouteAndTheNumberArriveKeepsTheDetailAndCalls() throws Exception {
        shipperOrder();
        Activity contain = detailFromHistory(R.id.bt_tab_doing);
        contain.findViewById(R.id.bt_map).performClick(); // the routes are on their way
        GoogleMap map = map(shown(contain));
        contain.findViewById(R.id.bt_phone).performClick();
        // Back is pressed while the route and phone requests are still pending; their late answers
        // must still draw on the held map and start the call while the detail stays shown.
        contain.onBackPressed();
        waitUntil("the late routes", () -> map.getPolylines().size() == 2);
        waitUntil("the call", () -> shadowOf(contain).peekNextStartedActivity() != null);
        assertEquals("tel:0901000001", shadowOf(contain).getNextStartedActivity().getDataString());
        assertTrue(shown(contain) instanceof DetailsOrderFragment);
    }

    @Test
    public void leavingTheReturnRouteBeforeItArrivesKeepsTheDetail() throws Exception {
        shipperOrder("3", "8");
        Activity contain = detailFromHistory(R.id.bt_tab_doing);
        contain.findViewById(R.id.bt_map).performClick(); // "Gợi ý đường đi"
        GoogleMap map = map(shown(contain));
        contain.onBackPressed();
        // The return leg is a single route, drawn even though the map was left before it arrived.
        waitUntil("the late route", () -> map.getPolylines().size() == 1);
        assertTrue(shown(contain) instanceof DetailsOrderFragment);
    }

    @Test
    public void detailDeliversWithTheCodeAndRefusesAWrongOne() throws Exception {
        int id = shipperOrder("3");
        Activity contain = detailFromHistory(R.id.bt_tab_doing);
        View status = contain.findViewById(R.id.bt_status_change);
        // At status 3 the detail's status button reads GIAO HÀNG, and the same button is clicked
        // first with a wrong code and then with the right one.
        assertEquals("GIAO HÀNG", text(contain.findViewById(R.id.container_layout_33), R.id.bt_status_change));
        click(status);
        confirmCode("wrong");
        waitForDialog("Sai mã xác nhận giao hàng!");

        click(status);
        confirmCode(code(id));
        waitForStatus(id, 5);
        assertEquals(vnd("18.000"), text(earningsDialog(), R.id.tv_earn));
        assertTrue(shown(contain) instanceof HistoryShipperFragment);
    }

    @Test
    public void detailReturnsAnOrderAndClosesTheReturnWithTheCode() throws Exception {
        int id = shipperOrder("3");
        Activity contain = detailFromHistory(R.id.bt_tab_doing);
        click(contain.findViewById(R.id.bt_map)); // "HOÀN HÀNG"
        waitForStatus(id, 8);
        View v = contain.findViewById(R.id.container_layout_33);
        // At status 3 bt_map acts as the return button; the status button's new text is polled
        // because the detail redraws only after the server answers.
        waitUntil("the return buttons", () -> "HOÀN HÀNG THÀNH CÔNG".equals(text(v, R.id.bt_status_change)));

        click(contain.findViewById(R.id.bt_map)); // "Gợi ý đường đi": from the device back to the pick-up point
        GoogleMap map = map(shown(contain));
        waitUntil("the route", () -> map.getPolylines().size() == 1);
        assertEquals(new LatLng(LAT, LNG), map.getPolylines().get(0).getPoints().get(0));
        assertEquals(at(id, "latitude", "longitude"), map.getPolylines().get(0).getPoints().get(1));
        // Back from the route must leave the detail in its status-8 form, whose status button
        // closes the return with the code.
        contain.onBackPressed();
        assertEquals("HOÀN HÀNG THÀNH CÔNG", text(contain.findViewById(R.id.container_layout_33), R.id.bt_status_change));
        click(contain.findViewById(R.id.bt_status_change));
        confirmCode(code(id));
        waitForStatus(id, 9);
        // Closing a return also ends with the earnings dialog, which earningsDialog waits for.
        earningsDialog();
    }

    @Test
    public void aFinishedOrderIsDeletedFromTheHistory() throws Exception {
        shipperOrder("3", "5");
        Activity contain = detailFromHistory(R.id.bt_tab_done);
        assertEquals("Tài xế đã chuyển thành công đơn hàng", text(contain.findViewById(R.id.container_layout_33), R.id.tv_status));
        // A finished order's detail hides bt_map, leaving deletion on bt_status_change as its only
        // action.
        assertEquals(View.GONE, contain.findViewById(R.id.bt_map).getVisibility());
        click(contain.findViewById(R.id.bt_status_change)); // "XÓA LỊCH SỬ"
        waitUntil("the history", () -> shown(contain) instanceof HistoryShipperFragment);
        // the history's loading dialog comes after it
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(R.id.tv_status_dialog) != null
                && "Xóa đơn hàng thành công!".equals(text(d, R.id.tv_status_dialog))));
        // Zero rows: the deleted order no longer appears in the finished tab.
        historyTab(contain, R.id.bt_tab_done, 0);
    }
}

/*
 * Robolectric tests for the shop's map screen in NavigationActivity, run against the test server
 * through the inherited api, server and push helpers. The package-visible static helpers script
 * the place search, the route, the order and confirmation dialogs and the marker reads, and
 * ShopHistoryTest's comment points back to this UI booking path. A typical test logs in, picks a
 * route with chooseRoute, books with order or book, and advances the main looper to reach the
 * timeouts. Results are checked both on the map and dialogs and in the order the server stored.
 */
package move.moveplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.NumberFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import move.moveplus.activity.FirstActivity;
import move.moveplus.activity.NavigationActivity;
import move.moveplus.service.GcmIntentService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The shop's map screen: route and price, booking, nearby shippers, drawer links, GPS, Back, push. */
public class ShopMapTest extends AppTestBase {
    /**
     * Full suggestion texts as the place search returns them; the geocoder's address of each
     * chosen point is expected to match them.
     */
    static final String NHA_HAT_LON = "Nhà hát Lớn Hà Nội, 1 Tràng Tiền, Phan Chu Trinh, Hoàn Kiếm, Hà Nội, Việt Nam";
    static final String BEN_XE_MY_DINH = "Bến xe Mỹ Đình, 20 Phạm Hùng, Mỹ Đình 2, Nam Từ Liêm, Hà Nội, Việt Nam";
    /**
     * The exact dialog text after a search ends untaken, space before the newline included, since
     * assertions compare it whole.
     */
    static final String NOT_TAKEN = "Đơn hàng chưa được nhận \nVui lòng kiểm tra tại lịch sử đơn hàng";

    static GoogleMap map(NavigationActivity shop) {
        // The map lives in the mapNavi fragment; its markers and polylines are what the route and
        // shipper tests read.
        return ((SupportMapFragment) shop.getSupportFragmentManager().findFragmentById(R.id.mapNavi)).getMap();
    }

    static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    static List<String> shownPlaces(ListView lv) {
        List<String> names = new ArrayList<>();
        ListAdapter a = lv.getAdapter();
        // A null adapter yields an empty list, so this can be polled before any suggestions exist.
        for (int i = 0; a != null && i < a.getCount(); i++) names.add(a.getItem(i).toString());
        return names;
    }

    /** Types into a place field (focused first, as a tap would) and picks the suggestion that starts with {@code pick}. */
    static void choosePlace(NavigationActivity shop, int field, String typed, String pick) throws Exception {
        EditText et = (EditText) shop.findViewById(field);
        // Focus is set before the text so the change arrives as it would after a user's tap and
        // typing.
        et.requestFocus();
        et.setText(typed);
        ListView lv = (ListView) shop.findViewById(R.id.lv_location);
        // Waits until the list is visible and some suggestion contains the wanted name.
        waitUntil("suggestions for " + typed, () -> lv.isShown() && shownPlaces(lv).toString().contains(pick));
        int i = 0;
        while (!shownPlaces(lv).get(i).startsWith(pick)) i++;
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        // Runs the main-thread work the click posted, such as filling the field and placing the
        // marker.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Nhà hát Lớn → Bến xe Mỹ Đình, waiting for the price. */
    static void chooseRoute(NavigationActivity shop) throws Exception {
        choosePlace(shop, R.id.dia_diem_di, "Nhà hát", "Nhà hát Lớn Hà Nội");
        choosePlace(shop, R.id.dia_diem_den, "Bến xe Mỹ", "Bến xe Mỹ Đình");
        // The price appears only once both points are set and the freight is worked out.
        waitUntil("the price", () -> text(shop, R.id.tv_price).length() > 0);
    }

    /** Taps "Đặt hàng", types the value and taps the order dialog's confirm button. */
    static void order(NavigationActivity shop, String value) {
        click(shop.findViewById(R.id.datHang));
        Dialog order = latestDialog();
        type(order, R.id.et_value, value);
        click(order.findViewById(R.id.bt_confirm));
    }

    /** Books with the value and answers "Chắc chắn". */
    static void book(NavigationActivity shop, String value) {
        order(shop, value);
        // bt_gps_dialog is the confirming button of the app's question dialog, also used for the
        // login prompt below.
        click(latestDialog().findViewById(R.id.bt_gps_dialog));
    }

    void report(String token, double lat, double lng) throws Exception {
        // The token goes in the JSON body; the shipper tests use this to place accounts on the
        // map.
        api("POST", "/api/v1/shipper/update/location?",
                new JSONObject().put("api_token", token).put("latitude", lat).put("longitude", lng));
    }

    static HashSet<LatLng> positions(GoogleMap map) {
        HashSet<LatLng> set = new HashSet<>();
        // A set ignores marker order, so comparisons below only care which positions are shown.
        for (Marker m : map.getMarkers()) set.add(m.getPosition());
        return set;
    }

    static void waitForShippersAt(GoogleMap map, LatLng... at) throws Exception {
        waitUntil("shipper markers at " + Arrays.toString(at),
                () -> positions(map).equals(new HashSet<>(Arrays.asList(at))));
    }

    static void openDrawer(NavigationActivity shop) {
        ViewGroup toolbar = (ViewGroup) shop.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // Clicks each ImageButton child of the toolbar, expected to be the drawer toggle, then
            // checks the drawer opened.
            if (toolbar.getChildAt(i) instanceof ImageButton) click(toolbar.getChildAt(i));
        }
        assertTrue(drawer(shop).isDrawerOpen(GravityCompat.START));
    }

    static DrawerLayout drawer(NavigationActivity shop) {
        return (DrawerLayout) shop.findViewById(R.id.drawer_layout);
    }

    // ---- route and price ----

    @Test
    public void choosingFromAndToDrawsTheRouteWithTheServersFreight() throws Exception {
        NavigationActivity shop = loginShop();
        GoogleMap map = map(shop);
        EditText to = (EditText) shop.findViewById(R.id.dia_diem_den);
        to.requestFocus();
        to.setText("Mỹ Đình");
        ListView lv = (ListView) shop.findViewById(R.id.lv_location);
        waitUntil("suggestions", () -> lv.isShown() && lv.getAdapter() != null);
        // Typing "Mỹ Đình" offers exactly these two places, in this order.
        assertEquals(Arrays.asList(BEN_XE_MY_DINH,
                "Sân vận động Quốc gia Mỹ Đình, Lê Đức Thọ, Mỹ Đình 1, Nam Từ Liêm, Hà Nội, Việt Nam"), shownPlaces(lv));

        chooseRoute(shop);
        LatLng from = new LatLng(21.0245, 105.8575), dest = new LatLng(21.0285, 105.7785);
        assertEquals(new HashSet<>(Arrays.asList(from, dest)), positions(map));
        assertEquals(Arrays.asList(from, dest), map.getPolylines().get(0).getPoints());
        // 8.212 km is shown rounded to one place with a comma separator; the same 8.212 km gives
        // 15000 + 6.212 × 5000 = 46060 for the price below.
        assertEquals("8,2 km", text(shop, R.id.tv_distance));
        assertEquals(NHA_HAT_LON, text(shop, R.id.dia_diem_di));   // the geocoder's address of each point
        assertEquals(BEN_XE_MY_DINH, text(shop, R.id.dia_diem_den));
        // 8.212 km: 15 000 for the first 2 km + 5 000 for each further km
        assertEquals(NumberFormat.getCurrencyInstance(new Locale("vi", "VN")).format(46060),
                text(shop, R.id.tv_price));
        assertTrue(shop.findViewById(R.id.linearLayoutx).isShown());

        // Clearing the destination removes both markers, the polyline and the price bar; clearing
        // the origin then empties its field too.
        click(shop.findViewById(R.id.ib_delete2));
        assertEquals("", to.getText().toString());
        assertTrue(map.getMarkers().isEmpty());
        assertTrue(map.getPolylines().isEmpty());
        assertFalse(shop.findViewById(R.id.linearLayoutx).isShown());
        click(shop.findViewById(R.id.ib_delete1));
        assertEquals("", text(shop, R.id.dia_diem_di));
    }

    // ---- book a delivery; the push that a shipper took it ----

    @Test
    public void bookingCreatesTheOrderAndThePushShowsTheShipperWhoTookIt() throws Exception {
        NavigationActivity shop = loginShop();
        chooseRoute(shop);
        click(shop.findViewById(R.id.datHang));
        Dialog order = latestDialog();
        // The recipient dialog opens over the order dialog, and confirming it closes only itself.
        click(order.findViewById(R.id.bt_details));
        Dialog recipient = latestDialog();
        type(recipient, R.id.et_recipient_name, "Phạm Thị Dung");
        type(recipient, R.id.et_recipient_phone, "0912345678");
        click(recipient.findViewById(R.id.bt_confirm));
        assertFalse(recipient.isShowing());
        type(order, R.id.et_value, "250000");
        type(order, R.id.et_note, "Hàng dễ vỡ");
        type(order, R.id.etMKM, "KM10");
        click(order.findViewById(R.id.bt_confirm));
        assertEquals("Bạn có chắc chắn muốn đặt đơn hàng này không?", dialogText());
        click(latestDialog().findViewById(R.id.bt_gps_dialog));

        // tv_search shows while the app waits for a shipper to take the order.
        waitUntil("the search for a shipper", () -> shop.findViewById(R.id.tv_search).isShown());
        assertFalse(order.isShowing());
        JSONObject o = server.order(1);
        assertEquals("Phạm Thị Dung", o.getString("recipient_name"));
        assertEquals("0912345678", o.getString("recipient_phone"));
        assertEquals(250000, o.getInt("order_values"));
        assertEquals("Hàng dễ vỡ", o.getString("description"));
        assertEquals("KM10", o.getString("discount_code"));
        assertEquals(21.0245, o.getDouble("latitude"), 1e-6);
        assertEquals(105.7785, o.getDouble("longitude_dest"), 1e-6);
        // The stored main freight is the same 46060 the route screen showed.
        assertEquals(46060, o.getLong("main_freight"));
        assertEquals(NHA_HAT_LON, o.getString("full_address_from"));
        assertEquals(BEN_XE_MY_DINH, o.getString("full_address_to"));

        leaveAndReturn(shop); // the screen comes back from another one: still one receiver
        // The push carries status "2" with the taken message, as sent when a shipper takes the
        // order.
        push("Tài xế Trần Văn Bình đã nhận đơn hàng của bạn", "2");
        waitForDialog("Tài xế Trần Văn Bình đã nhận đơn hàng của bạn");
        // Exactly one dialog with this text shows that returning to the screen did not add a
        // second receiver.
        assertEquals(1, dialogsShowing("Tài xế Trần Văn Bình đã nhận đơn hàng của bạn"));
        assertFalse(shop.findViewById(R.id.tv_search).isShown());
        assertTrue(shop.findViewById(R.id.container_layout_1).isShown());
        // Ten seconds of looper time pass the search timeout; the untaken message must not show,
        // since the push already ended the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotEquals(NOT_TAKEN, dialogText());

        // a second order that nobody takes: its search starts untaken and ends with the message
        book(shop, "100000");
        // server.order(2) is non-null once the second order is stored, so its search is the one
        // being timed.
        waitUntil("the second order's search", () -> server.order(2) != null && shop.findViewById(R.id.tv_search).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(NOT_TAKEN, dialogText());
    }

    @Test
    public void aBookingNeedsRouteAndValueAndTheSearchEndsAfter10sOrOnBack() throws Exception {
        NavigationActivity shop = loginShop();
        click(shop.findViewById(R.id.datHang));
        assertEquals("Yêu cầu hoàn thành thông tin", dialogText());
        click(latestDialog().findViewById(R.id.bt_close_dialog));
        chooseRoute(shop);
        // A value of only whitespace is rejected like a missing one.
        order(shop, " ");
        assertEquals("Yêu cầu hoàn thành thông tin", dialogText());

        click(latestDialog().findViewById(R.id.bt_close_dialog));
        book(shop, "100000");
        waitUntil("the search for a shipper", () -> shop.findViewById(R.id.tv_search).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(NOT_TAKEN, dialogText());
        assertFalse(shop.findViewById(R.id.tv_search).isShown());

        click(latestDialog().findViewById(R.id.bt_close_dialog));
        book(shop, "100000");
        waitUntil("the second order's search", () -> server.order(2) != null && shop.findViewById(R.id.tv_search).isShown());
        // Back during a search ends it with the untaken message instead of closing the screen.
        shop.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NOT_TAKEN, dialogText());
        assertFalse(shop.findViewById(R.id.tv_search).isShown());
        assertFalse(shop.isFinishing());
    }

    @Test
    public void bookingWhileLoggedOutAsksToLogIn() throws Exception {
        // Started without logging in, so booking must stop at the login prompt.
        NavigationActivity shop = launch(NavigationActivity.class, new Intent(app(), NavigationActivity.class));
        chooseRoute(shop);
        order(shop, "100000");
        assertEquals("Vui lòng đăng nhập để sử dụng ứng dụng", dialogText());
        click(latestDialog().findViewById(R.id.bt_gps_dialog));
        assertTrue(next(shop) instanceof FirstActivity);
        assertTrue(shop.isFinishing());
        // No order reaches the server when the user is not logged in.
        assertNull(server.order(1));
    }

    // ---- nearby shippers ----

    @Test
    public void nearbyShippersAreAddedMovedAndRemovedOnEachPoll() throws Exception {
        String shipper = tokenOf("shipper@courier.example");
        report(shipper, 21.0300, 105.8500);
        NavigationActivity shop = loginShop();
        GoogleMap map = map(shop);
        waitForShippersAt(map, new LatLng(21.0300, 105.8500));

        report(shipper, 21.0350, 105.8550);
        String both = tokenOf("both@courier.example");
        // The second account is switched with user_type "2" before reporting, so it also shows as
        // a nearby shipper.
        api("POST", "/api/v1/user/changeType?", new JSONObject().put("api_token", both).put("user_type", "2"));
        report(both, 21.0200, 105.8400);
        waitForShippersAt(map, new LatLng(21.0350, 105.8550), new LatLng(21.0200, 105.8400));

        // 21.5 is about 0.47 degrees of latitude, some 52 km, north of the shop.
        report(shipper, 21.5000, 105.8500); // more than 5 km away
        waitForShippersAt(map, new LatLng(21.0200, 105.8400));

        new Instrumentation().callActivityOnDestroy(shop); // destroyed by the system, not by Back: no more polls
        report(both, 21.0250, 105.8450);
        // Sleeps in real time past a poll interval, then runs queued main-thread work; the markers
        // must stay as they were.
        Thread.sleep(11000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(Arrays.asList(new LatLng(21.0200, 105.8400))), positions(map));
    }

    @Test
    public void aLoginOnAnotherDeviceEndsTheSession() throws Exception {
        NavigationActivity shop = loginShop();
        // Logging the same shop account in again through the API ends the session on this device.
        tokenOf("shop@courier.example");
        waitForDialog("Tài khoản đã được đăng nhập trên thiết bị khác, vui lòng đăng nhập lại!");
        assertTrue(next(shop) instanceof FirstActivity);
        // The default of true means a missing key would also fail the check.
        assertFalse(app().getSharedPreferences("LOG_IN", Context.MODE_PRIVATE).getBoolean("log_in", true));
    }

    // ---- links, GPS button, Back ----

    @Test
    public void drawerLinksOpenTheWebPages() throws Exception {
        NavigationActivity shop = loginShop();
        for (int item : new int[]{R.id.nav_rate, R.id.nav_information}) {
            openDrawer(shop);
            click(shop.findViewById(item));
            Intent view = shadowOf(shop).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // Both drawer items open the same page and close the drawer afterwards.
            assertEquals("http://courier.example/", view.getDataString());
            assertFalse(drawer(shop).isDrawerOpen(GravityCompat.START));
        }
    }

    @Test
    public void gpsButtonAndBack() throws Exception {
        NavigationActivity shop = loginShop();
        // The GPS button moves the camera to the device's current location.
        setDeviceLocation(21.0500, 105.8000);
        click(shop.findViewById(R.id.gps_button));
        assertEquals(new LatLng(21.0500, 105.8000), map(shop).getCameraPosition().target);

        openDrawer(shop);
        // First Back closes the open drawer, the second warns with a toast, and only the third
        // finishes the activity.
        shop.onBackPressed();
        assertFalse(drawer(shop).isDrawerOpen(GravityCompat.START));
        assertFalse(shop.isFinishing());
        shop.onBackPressed();
        assertEquals("Bấm trở lại lần nữa để thoát!", ShadowToast.getTextOfLatestToast());
        assertFalse(shop.isFinishing());
        shop.onBackPressed();
        assertTrue(shop.isFinishing());
    }

    // ---- GCM registration ----

    @Test
    public void gcmRegistrationSendsTheTokenToTheServer() throws Exception {
        NavigationActivity shop = loginShop();
        // Logging in starts GcmIntentService; its intent is reused to run the service under
        // Robolectric.
        Intent started = shadowOf(shop).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        List<String> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getStringExtra("token"));
            }
        }, new IntentFilter("registrationComplete"));
        // create then startCommand with flags 0 and start id 1 runs the service's registration
        // work.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        waitUntil("registrationComplete", () -> !sent.isEmpty());
        // The instance token fetched here must match both the broadcast and the id the server
        // stored for user 1.
        String token = InstanceID.getInstance(app()).getToken("courier-plus", "GCM");
        assertEquals(token, sent.get(0));
        waitUntil("the device's token on the server", () -> token.equals(server.gcmId(1)));
    }
}

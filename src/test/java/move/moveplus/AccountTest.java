/*
 * Robolectric tests that log a shop or a shipper in through the remembered-login path and drive
 * the account screens by clicks: the profile forms and password change, feedback, switching
 * between the shop and shipper sides, and logging out. Each test checks both what the screens show
 * and what the API server recorded, reading server state back through direct API calls. Helpers at
 * the end fill the recurring dialogs and read the server's and the app's stored account data.
 */
package move.moveplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Collections;

import move.moveplus.activity.ContainActivity;
import move.moveplus.activity.FirstActivity;
import move.moveplus.activity.NavigationActivity;
import move.moveplus.activity.ShipperActivity;
import move.moveplus.activity.SplashScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Profile and password, feedback, switching side and logging out. */
public class AccountTest extends AppTestBase {

    // ---- profile and password ----

    @Test
    public void shopProfileShowsTheServersFieldsAndChangesThePassword() throws Exception {
        NavigationActivity shop = loginShop();
        click(shop.findViewById(R.id.nav_taikhoancuatoi));
        ContainActivity profile = (ContainActivity) next(shop);
        // The profile loads asynchronously, so the test waits for the name field before reading
        // any field.
        waitUntil("the profile", () -> text(profile, R.id.et_profile_name).length() > 0);
        assertEquals("Nguyễn Văn An", text(profile, R.id.et_profile_name));
        assertEquals("0901000001", text(profile, R.id.et_profile_phone));
        assertEquals("shop@courier.example", text(profile, R.id.et_profile_email));
        assertEquals("001203014567", text(profile, R.id.tv_chung_minh_thu));
        assertEquals("Shop Hoa Mai", text(profile, R.id.et_profile_shop_name));
        assertEquals("12 Hàng Bài, Hoàn Kiếm, Hà Nội, Việt Nam", text(profile, R.id.et_profile_address));
        assertEquals("Đã xác nhận", text(profile, R.id.tv_trang_thai));

        click(profile.findViewById(R.id.bt_change_password));
        Dialog form = latestDialog();
        // A wrong old password must fail and leave the remembered password, which SplashScreen
        // reuses for auto login, unchanged.
        changePassword(form, "sai-mat-khau", "654321");
        waitForDialog("Đổi mật khẩu thất bại \n Vui lòng kiểm tra lại thông tin");
        assertEquals("123456", logIn().getString("password", ""));

        // Closing the failure dialog must keep the change form open so the user can retry in
        // place.
        click(latestDialog().findViewById(R.id.bt_close_dialog));
        assertTrue(form.isShowing());
        changePassword(form, "123456", "654321");
        waitForDialog("Đổi mật khẩu thành công");
        // After success the app stores the new password in LOG_IN, and the server accepts it for a
        // fresh login.
        assertEquals("654321", logIn().getString("password", ""));
        assertEquals(1, api("POST", "/api/v1/login",
                new JSONObject().put("email", "shop@courier.example").put("password", "654321")).getInt("accept"));
    }

    @Test
    public void shipperProfileShowsTheServersFieldsAndChangesThePassword() throws Exception {
        ShipperActivity shipper = loginShipper();
        click(shipper.findViewById(R.id.nav_taikhoancuatoi));
        ContainActivity profile = (ContainActivity) next(shipper);
        waitUntil("the profile", () -> text(profile, R.id.et_profile_name).length() > 0);
        assertEquals("Trần Văn Bình", text(profile, R.id.et_profile_name));
        assertEquals("0901000002", text(profile, R.id.et_profile_phone));
        // The shipper form shows a different set of fields, with the email under et_email rather
        // than the shop's ID.
        assertEquals("shipper@courier.example", text(profile, R.id.et_email));
        assertEquals("29A-123.45", text(profile, R.id.et_bien_kiem_soat));
        assertEquals("B2-0021234", text(profile, R.id.et_licence_number));
        assertEquals("Đã xác nhận", text(profile, R.id.tv_trang_thai));

        click(profile.findViewById(R.id.bt_change_password));
        changePassword(latestDialog(), "123456", "654321");
        waitForDialog("Đổi mật khẩu thành công");
        assertEquals("654321", logIn().getString("password", ""));
    }

    @Test
    public void shopProfileThatTheServerRefusesSaysSo() throws Exception {
        NavigationActivity shop = loginShop();
        tokenOf("shop@courier.example");   // a later login replaces the app's token
        click(shop.findViewById(R.id.nav_taikhoancuatoi));
        next(shop);
        // The app's token is now stale, so the profile request is refused and the error dialog
        // appears.
        waitForDialog("Không thể tải thông tin tài khoản!");
        // Exactly one dialog still shows, the error, which proves the loading dialog was dismissed
        // on the refusal path.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count()); // no loading left
    }

    // ---- feedback ----

    @Test
    public void shopFeedbackReachesTheServer() throws Exception {
        NavigationActivity shop = loginShop();
        click(shop.findViewById(R.id.nav_feed_back));
        // An empty message is rejected and must not reach the server's feedback list.
        sendFeedback("");
        waitForDialog("Phản hồi thất bại!\n Vui lòng gửi lại phản hồi");

        click(shop.findViewById(R.id.nav_feed_back));
        sendFeedback("Ứng dụng rất tiện");
        waitForDialog("Cảm ơn bạn đã phản hồi cho chúng tôi!");
        // Only the second, non-empty message was recorded.
        assertEquals(Collections.singletonList("Ứng dụng rất tiện"), server.feedback());
    }

    @Test
    public void shipperFeedbackReachesTheServer() throws Exception {
        ShipperActivity shipper = loginShipper();
        click(shipper.findViewById(R.id.nav_ship_feed_back));
        sendFeedback("Cần thêm đơn gần");
        waitForDialog("Cảm ơn bạn đã gửi phản hồi cho chúng tôi!");
        assertEquals(Arrays.asList("Cần thêm đơn gần"), server.feedback());

        push("Có đơn hàng mới gần bạn", "2"); // the screen still answers pushes
        waitForDialog("Có đơn hàng mới gần bạn");
    }

    // ---- switching side ----

    @Test
    public void shopWhoIsAShipperSwitchesToTheShipperSide() throws Exception {
        // This account can act as both, so switching opens the shipper side and the server's
        // user_type changes to 2.
        NavigationActivity shop = (NavigationActivity) loginAs("both@courier.example", "123456");
        click(shop.findViewById(R.id.nav_chuyendoi_shop));
        assertTrue(next(shop) instanceof ShipperActivity);
        assertEquals(2, myInfo().getInt("user_type"));
    }

    @Test
    public void unregisteredShopIsAskedToRegister() throws Exception {
        NavigationActivity shop = loginShop();
        click(shop.findViewById(R.id.nav_chuyendoi_shop));
        waitForDialog("Vui lòng đăng ký để trở thành tài xế của Courier+");
        // The confirm button, bt_gps_dialog, opens a browser view of the registration page, while
        // the account stays a shop with user_type 1.
        click(latestDialog().findViewById(R.id.bt_gps_dialog));
        Intent web = shadowOf(shop).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://courier.example/dang-ky-tai-xe/", web.getDataString());
        assertEquals(1, myInfo().getInt("user_type"));
    }

    @Test
    public void shipperSwitchesToTheShopSideOnlyWithNoUndeliveredOrder() throws Exception {
        ShipperActivity shipper = loginShipper();
        String shop = tokenOf("shop@courier.example");
        // Another user, the shop, creates an order through the API, and the app's shipper takes it
        // with the app's own token.
        int id = api("POST", "/api/v1/order", new JSONObject().put("api_token", shop).put("order_values", "100000")
                .put("latitude", LAT).put("longitude", LNG).put("distance", 1)).getJSONObject("messages").getInt("id");
        api("GET", "/api/v1/shipper/take/" + id + "?api_token=" + SplashScreen.apiToken, null);

        click(shipper.findViewById(R.id.nav_chuyendoi));
        // With a taken, undelivered order, the switch is refused and no activity starts.
        waitForDialog("Vui lòng giao hết các đơn hàng!");
        assertNull(shadowOf(shipper).peekNextStartedActivity());

        // Moving the order to status 3 and then 5 through the API clears it; after that the switch
        // opens the shop side and user_type returns to 1.
        for (String status : new String[] {"3", "5"}) {
            api("POST", "/api/v1/shipper/update/status/" + id + "?api_token=",
                    new JSONObject().put("api_token", SplashScreen.apiToken).put("status", status));
        }
        click(shipper.findViewById(R.id.nav_chuyendoi));
        assertTrue(next(shipper) instanceof NavigationActivity);
        assertEquals(1, myInfo().getInt("user_type"));
    }

    // ---- logging out ----

    @Test
    public void shopLogsOutAndTheNextStartShowsTheLoginScreen() throws Exception {
        NavigationActivity shop = loginShop();
        click(shop.findViewById(R.id.nav_dang_xuat));
        loggedOut(shop);
    }

    @Test
    public void shipperLogsOutAndTheNextStartShowsTheLoginScreen() throws Exception {
        ShipperActivity shipper = loginShipper();
        click(shipper.findViewById(R.id.nav_dang_xuat));
        loggedOut(shipper);
    }

    // ---- helpers ----

    private void loggedOut(Activity side) throws Exception {
        // After logout, the side finishes, opens FirstActivity and clears checkLogin.
        assertTrue(next(side) instanceof FirstActivity);
        assertTrue(side.isFinishing());
        assertFalse(SplashScreen.checkLogin);
        // A fresh launch must also land on the login screen, which shows that the remembered login
        // was cleared as well.
        Activity again = next(launch(SplashScreen.class, new Intent(app(), SplashScreen.class)));
        assertTrue(again instanceof FirstActivity);
        assertTrue(again.findViewById(R.id.log_in_button).isShown());
    }

    /** Fills the change-password dialog and confirms. */
    private static void changePassword(Dialog d, String old, String password) {
        ((EditText) d.findViewById(R.id.et_old)).setText(old);
        ((EditText) d.findViewById(R.id.et_new)).setText(password);
        ((EditText) d.findViewById(R.id.et_retype)).setText(password);
        click(d.findViewById(R.id.bt_change_password));
        // The form first asks for confirmation, and its confirm button reuses the id
        // bt_gps_dialog.
        assertEquals("Bạn có chắc chắn muốn thay đổi mật khẩu không?", dialogText());
        click(latestDialog().findViewById(R.id.bt_gps_dialog));
    }

    private static void sendFeedback(String message) {
        // Expects the feedback dialog opened by the preceding menu click to be the newest dialog.
        Dialog d = latestDialog();
        ((EditText) d.findViewById(R.id.feedback_message)).setText(message);
        click(d.findViewById(R.id.bt_send_feedback));
    }

    private JSONObject myInfo() throws Exception {
        // Reads the server's view of the current user with the app's token, so it follows side
        // switches.
        return api("GET", "/api/v1/user/getMyInfo?api_token=" + SplashScreen.apiToken, null).getJSONObject("user");
    }

    private static SharedPreferences logIn() {
        // The same preferences SplashScreen reads for the remembered email, password and log_in
        // flag.
        return app().getSharedPreferences("LOG_IN", Context.MODE_PRIVATE);
    }
}

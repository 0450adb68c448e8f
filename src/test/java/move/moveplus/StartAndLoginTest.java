/*
 * Checks start-up and login through SplashScreen and FirstActivity, using launch, next, click,
 * loginShop and waitForDialog from AppTestBase. With no login remembered, the splash screen must
 * lead to the login form. Valid credentials must open NavigationActivity for the shop account or
 * ShipperActivity for the shipper account, while a wrong password must show a dialog and leave the
 * form open.
 */
package move.moveplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import move.moveplus.activity.FirstActivity;
import move.moveplus.activity.NavigationActivity;
import move.moveplus.activity.ShipperActivity;
import move.moveplus.activity.SplashScreen;

import org.junit.Test;

public class StartAndLoginTest extends AppTestBase {

    @Test
    public void startLoggedOutShowsLoginScreen() throws Exception {
        // With no stored login, the activity that follows the splash screen must be FirstActivity,
        // with its login button visible.
        Activity first = next(launch(SplashScreen.class, new Intent(app(), SplashScreen.class)));
        assertTrue(first instanceof FirstActivity);
        assertTrue(first.findViewById(R.id.log_in_button).isShown());
    }

    @Test
    public void rememberedLoginOpensTheSideOfTheUserType() throws Exception {
        // After loginShop, the drawer header must show the shop account's name.
        NavigationActivity shop = loginShop();
        assertEquals("Nguyễn Văn An", ((TextView) shop.findViewById(R.id.tv_name_header)).getText().toString());
    }

    /**
     * Starts the app the same way as the first test; callers treat the result as the login form
     * and look up its fields.
     */
    Activity loginScreen() throws Exception {
        return next(launch(SplashScreen.class, new Intent(app(), SplashScreen.class)));
    }

    /**
     * Both fields are filled before the click, so the button's handler sees the email and the
     * password together.
     */
    static void logIn(Activity first, String email, String password) {
        ((EditText) first.findViewById(R.id.et_login_name)).setText(email);
        ((EditText) first.findViewById(R.id.et_login_pass)).setText(password);
        click(first.findViewById(R.id.log_in_button));
    }

    @Test
    public void logInOpensTheShopMapWithTheNameInTheDrawer() throws Exception {
        Activity first = loginScreen();
        // 123456 is the password these tests accept; 654321 below must be refused.
        logIn(first, "shop@courier.example", "123456");
        NavigationActivity shop = (NavigationActivity) next(first);
        assertEquals("Nguyễn Văn An", ((TextView) shop.findViewById(R.id.tv_name_header)).getText().toString());
        assertTrue(first.isFinishing());
        // The successful login must be stored in the LOG_IN preferences; the lookup gives false
        // when the log_in key is absent.
        assertTrue(app().getSharedPreferences("LOG_IN", Context.MODE_PRIVATE).getBoolean("log_in", false));
    }

    @Test
    public void logInClearButtonsWrongPasswordAndTheShipperSide() throws Exception {
        Activity first = loginScreen();
        EditText email = (EditText) first.findViewById(R.id.et_login_name);
        EditText pass = (EditText) first.findViewById(R.id.et_login_pass);
        email.setText("shipper@courier.example");
        pass.setText("123456");
        // ib_delete1 must empty the email field and ib_delete2 the password field.
        click(first.findViewById(R.id.ib_delete1));
        assertEquals("", email.getText().toString());
        click(first.findViewById(R.id.ib_delete2));
        assertEquals("", pass.getText().toString());

        logIn(first, "shipper@courier.example", "654321");
        // The wrong password must bring up the dialog with this message and keep the login screen
        // open.
        waitForDialog("Kiểm tra lại thông tin đăng nhập");
        assertFalse(first.isFinishing());

        logIn(first, "shipper@courier.example", "123456");
        // Once the shipper logs in with the right password, the app must open ShipperActivity
        // rather than the shop's NavigationActivity.
        assertTrue(next(first) instanceof ShipperActivity);
    }
}

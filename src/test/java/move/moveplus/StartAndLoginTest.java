package move.moveplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
        Activity first = next(launch(SplashScreen.class, new Intent(app(), SplashScreen.class)));
        assertTrue(first instanceof FirstActivity);
        assertTrue(first.findViewById(R.id.log_in_button).isShown());
    }

    @Test
    public void rememberedLoginOpensTheSideOfTheUserType() throws Exception {
        NavigationActivity shop = loginShop();
        assertEquals("Nguyễn Văn An", ((TextView) shop.findViewById(R.id.tv_name_header)).getText().toString());
    }
}

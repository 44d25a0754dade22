/*
 * Starts the splash screen while nothing answers on the status port and follows the Intent it
 * launches. The connection error must be handed to the main screen as the message extra and shown
 * there.
 */
package is.seldavel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import is.seldavel.data.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BusSplashActivityTest {

    @Test
    public void handsOverToTheMainScreenWithTheConnectionError() throws Exception {
        // Stopping the server leaves the port from TestServer.port() with no listener, so the
        // splash cannot load the status.
        TestServer.stop();
        BusSplashActivity splash = Robolectric.buildActivity(BusSplashActivity.class).setup().get();

        Intent intent = TestServer.awaitNextActivity(splash);
        assertEquals(BusActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(splash.getString(R.string.error_connection), intent.getStringExtra("message"));

        // The main screen is built from that same Intent, so the error can reach it only through
        // the extra.
        BusActivity main = Robolectric.buildActivity(BusActivity.class, intent).setup().get();
        TextView message = main.findViewById(R.id.message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(main.getString(R.string.error_connection), message.getText().toString());
    }
}

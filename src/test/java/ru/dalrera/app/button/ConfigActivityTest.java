/*
 * Robolectric tests of ConfigActivity against a local HTTPS ConfigServer that is started before
 * each test and stopped after it. Each test types a code, presses the request button and waits for
 * the result label to fill. It then checks the label text and whether the config file was written
 * to the app's private storage.
 */
package ru.dalrera.app.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    HttpsServer server;

    @Before
    public void startServer() throws Exception {
        // The folder "stubs" is resolved from the working directory; the server reads service.p12
        // and configs/ from it.
        server = ConfigServer.start(443, "stubs");
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees port 443 at once, so the next test's @Before can bind it
        // again.
        server.stop(0);
    }

    TextView requestConfig(ConfigActivity activity, String code) throws Exception {
        ((EditText) activity.findViewById(R.id.etConfCode)).setText(code);
        TextView tvResult = activity.findViewById(R.id.tvResult);
        ((android.view.ViewGroup) tvResult.getParent()).getChildAt(1).performClick();
        // Polls for up to about 10 s (100 rounds of 100 ms), idling the main looper each round so
        // that work posted from the request runs. On timeout the label comes back still empty and
        // the caller's assertion fails.
        for (int i = 0; i < 100 && tvResult.getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return tvResult;
    }

    @Test
    public void knownCodeSavesConfig() throws Exception {
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertEquals("конфигурация получена", requestConfig(activity, "4523").getText().toString());
        File saved = activity.getFileStreamPath(activity.getString(R.string.ConfigFileName));
        // Only the buttons arrays are compared, because the server's reply also carries the extra
        // answer and key_1 fields.
        JSONObject expected = new JSONObject(Files.readString(Path.of("stubs/configs/4523.json")));
        assertEquals(expected.getJSONArray("buttons").toString(),
                new JSONObject(Files.readString(saved.toPath())).getJSONArray("buttons").toString());
    }

    @Test
    public void wrongCodeShowsRefusalAndSavesNothing() throws Exception {
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        assertEquals("неверный код", requestConfig(activity, "1111").getText().toString());
        assertFalse(activity.getFileStreamPath(activity.getString(R.string.ConfigFileName)).exists());
    }
}

/*
 * Robolectric tests of MainActivity, which reads a JSON config from private storage and shows one
 * button per entry. Before each test a DoorController HTTP server starts on a free port with login
 * user and password secret, and each saved button points at it. Tests write the config with
 * saveConfig before building the activity, then send touch events. They wait by idling the main
 * looper, or by polling MainActivity.handler without running it. Then they check the door's
 * recorded requests, toasts, dialogs, button looks and the config written back on stop.
 */
package ru.dalrera.app.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DoorController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The single quotes are accepted by org.json's lenient parser. The placeholders are address,
     * card, dir, text, font_size and max_clicks, in that order. For example, format(BUTTON,
     * address, "1111", "1", "Ворота", 40, 5) gives a button with card 1111, dir 1, text size 40
     * and 5 clicks.
     */
    static final String BUTTON = "{'address':'%s','login':'user','password':'secret','card':'%s','dir':'%s',"
            + "'text':'%s','spacing':10,'out':'#ff2e7d32','in':'#ff1b5e20','font_color':'#ffffffff',"
            + "'border_color':'#ff000000','font_color_in':'#ffffff00','border_color_in':'#ffffff00',"
            + "'width':400,'height':150,'font_size':%d,'border_radius':20,'border':4,'max_clicks':%d}";
    DoorController door;
    String address;

    @Before
    public void startDoor() throws Exception {
        door = new DoorController(0, "user", "secret");
        // The URL is built from the actually bound port, because port 0 lets the system choose
        // one.
        address = "http://127.0.0.1:" + door.server.getAddress().getPort() + "/";
    }

    @After
    public void stopDoor() {
        door.server.stop(0);
    }

    /**
     * Writes through the application context under the same file name the activity reads,
     * overwriting any earlier file. The top-level fon colour is checked later as the layout
     * background.
     */
    static void saveConfig(String... buttons) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String json = "{'fon':'#0a202020','buttons':[" + String.join(",", buttons) + "]}";
        try (FileOutputStream fos = context.openFileOutput(context.getString(R.string.ConfigFileName), Context.MODE_PRIVATE)) {
            fos.write(json.getBytes("UTF-8"));
        }
    }

    void saveGateAndDoor() throws Exception {
        // The gate button keeps 5 clicks while the door button gets 0, so the two cover both the
        // enabled and the dimmed look.
        saveConfig(String.format(BUTTON, address, "1111", "1", "Ворота", 40, 5),
                String.format(BUTTON, address, "2222", "2", "Дверь", 30, 0));
    }

    /**
     * Buttons sit in layoutButtons in config order, so i is the index in the buttons array.
     */
    static Button button(MainActivity activity, int i) {
        return (Button) ((LinearLayout) activity.findViewById(R.id.layoutButtons)).getChildAt(i);
    }

    static void touch(Button button, int action) {
        // A single event at (10,10), inside the button, with down and event times of 0.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    /**
     * Returns early once done holds. On timeout it returns without failing, so callers assert
     * afterwards.
     */
    static void idleFor(int tries, java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Polls for up to about 10 s until a message with this what is queued. Because the looper is
     * not idled, the message stays unhandled until the test idles it.
     */
    static void awaitMessage(int what) throws Exception { // without running the main looper
        for (int i = 0; i < 100 && !MainActivity.handler.hasMessages(what); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void withoutConfigStartsConfigScreen() {
        // With no config file saved, setup alone starts ConfigActivity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void longClickOnConfigButtonStartsConfigScreen() throws Exception {
        saveGateAndDoor();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.btn_config).performLongClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void showsConfiguredButtons() throws Exception {
        saveGateAndDoor();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0x0a202020, ((ColorDrawable) activity.findViewById(R.id.layout_main).getBackground()).getColor());
        assertEquals("Ворота", button(activity, 0).getText().toString());
        assertEquals(40f, button(activity, 0).getTextSize(), 0);
        assertEquals(1f, button(activity, 0).getAlpha(), 0);
        assertEquals("Дверь", button(activity, 1).getText().toString());
        assertEquals(30f, button(activity, 1).getTextSize(), 0);
        // The door button, saved with max_clicks 0, is drawn at alpha 0.3; the gate button with 5
        // is drawn at full alpha.
        assertEquals(0.3f, button(activity, 1).getAlpha(), 0);
    }

    @Test
    public void pressOpensDoorAndCountsDown() throws Exception {
        // Here the door button gets max_clicks 1, so one successful press uses it up.
        saveConfig(String.format(BUTTON, address, "1111", "1", "Ворота", 40, 5),
                String.format(BUTTON, address, "2222", "2", "Дверь", 40, 1));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Index 1 is the Дверь button, with one click left.
        Button gate = button(controller.get(), 1);
        touch(gate, MotionEvent.ACTION_DOWN);
        // While pressed the text takes font_color_in (#ffffff00); on release it returns to
        // font_color (#ffffffff).
        assertEquals(0xffffff00, gate.getCurrentTextColor());
        touch(gate, MotionEvent.ACTION_UP);
        assertEquals(0xffffffff, gate.getCurrentTextColor());
        // Waits until the request thread has queued message 0, before the looper has handled it.
        awaitMessage(0);
        assertEquals(1f, gate.getAlpha(), 0); // dimmed on the main thread, not by the request's thread
        idleFor(100, () -> ShadowToast.getLatestToast() != null);

        // The credentials match the door's login and password, so the request passes Basic auth
        // and is recorded once with this button's dir and card.
        assertEquals(List.of("DIR=2 CARD=2222"), door.opened);
        assertEquals("открыто", ShadowToast.getTextOfLatestToast());
        // After the one allowed click succeeds, the count reaches 0 and the button is dimmed to
        // 0.3.
        assertEquals(0.3f, gate.getAlpha(), 0);
        // Stopping writes the config back. The door button's max_clicks has dropped from 1 to 0,
        // and the gate's stays at 5.
        controller.pause().stop();
        JSONArray saved = new JSONObject(Files.readString(controller.get()
                .getFileStreamPath(controller.get().getString(R.string.ConfigFileName)).toPath())).getJSONArray("buttons");
        assertEquals(5, saved.getJSONObject(0).getInt("max_clicks"));
        assertEquals(0, saved.getJSONObject(1).getInt("max_clicks"));
        // Restarting reloads the layout, and the fon background still applies.
        controller.restart().resume();
        assertEquals(0x0a202020, ((ColorDrawable) controller.get().findViewById(R.id.layout_main).getBackground()).getColor());
    }

    @Test
    public void emptyCardSendsNothing() throws Exception {
        saveConfig(String.format(BUTTON, address, "", "1", "Ворота", 40, 5),
                String.format(BUTTON, address, "2222", "2", "Дверь", 40, 5));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        touch(button(activity, 0), MotionEvent.ACTION_DOWN);
        touch(button(activity, 0), MotionEvent.ACTION_UP);
        // The always-false condition makes this run all 10 rounds (about 1 s), giving any request
        // time to arrive before asserting that none did.
        idleFor(10, () -> false);
        assertEquals(List.of(), door.opened);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void badAddressShowsNoConnection() throws Exception {
        // An address that is not a URL makes the request fail, and the failure is shown as an
        // alert dialog.
        saveConfig(String.format(BUTTON, "not a url", "1111", "1", "Ворота", 40, 5),
                String.format(BUTTON, address, "2222", "2", "Дверь", 40, 5));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        touch(button(activity, 0), MotionEvent.ACTION_DOWN);
        touch(button(activity, 0), MotionEvent.ACTION_UP);
        idleFor(100, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("нет соединения", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void failureAfterLeavingShowsNoDialog() throws Exception {
        saveConfig(String.format(BUTTON, "not a url", "1111", "1", "Ворота", 40, 5));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        touch(button(controller.get(), 0), MotionEvent.ACTION_DOWN);
        touch(button(controller.get(), 0), MotionEvent.ACTION_UP);
        // Message 1 is queued by the failing request. The activity is destroyed before the looper
        // handles it, so running it afterwards must not open a dialog.
        awaitMessage(1);
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

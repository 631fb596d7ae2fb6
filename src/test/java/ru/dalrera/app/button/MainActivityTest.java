package ru.dalrera.app.button;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String BUTTON = "{'address':'%s','login':'user','password':'secret','card':'%s','dir':'%s',"
            + "'text':'%s','spacing':10,'out':'#ff2e7d32','in':'#ff1b5e20','font_color':'#ffffffff',"
            + "'border_color':'#ff000000','font_color_in':'#ffffff00','border_color_in':'#ffffff00',"
            + "'width':400,'height':150,'font_size':%d,'border_radius':20,'border':4,'max_clicks':%d}";

    static void saveConfig(String... buttons) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String json = "{'fon':'#ff202020','buttons':[" + String.join(",", buttons) + "]}";
        try (FileOutputStream fos = context.openFileOutput(context.getString(R.string.ConfigFileName), Context.MODE_PRIVATE)) {
            fos.write(json.getBytes("UTF-8"));
        }
    }

    @Test
    public void withoutConfigStartsConfigScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void longClickOnConfigButtonStartsConfigScreen() throws Exception {
        saveConfig(String.format(BUTTON, "http://127.0.0.1:8089/", "1234", "1", "Ворота", 40, 5),
                String.format(BUTTON, "http://127.0.0.1:8089/", "1234", "2", "Дверь", 40, 5));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.btn_config).performLongClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), next.getComponent().getClassName());
    }
}

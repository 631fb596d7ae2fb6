/*
 * Shows a column of buttons described by a JSON config file, each of which sends a POST with its
 * own address, credentials, DIR and CARD values. onResume calls LoadFile to fill m_buttons, or
 * opens ConfigActivity when the file is missing or invalid, then calls setBtnAppearances to build
 * one Button per entry, keyed by a generated view id. onTouch maps a touched view back to its
 * entry by that id, redraws pressed or released colors, and on a release inside the button calls
 * onClickSend. That method runs the request on a new thread, decrements the entry's use counter on
 * status 200, and posts a status code to handler for a toast or dialog. onStop writes m_buttons
 * back through saveConfig, so the reduced counters persist.
 */
package ru.dalrera.app.button;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnTouchListener {

    Context mainContext = this;
    /**
     * Static and recreated in every onCreate; worker threads post STAT_* codes to it, and
     * handleMessage runs on the main thread that created it, so it can show UI.
     */
    static Handler handler;

    /**
     * Written by the worker thread with the last HTTP status it received.
     */
    int m_respCode = 0;
    /**
     * ARGB background color read from "fon"; 0 (transparent) if that string fails the check in
     * parseColor.
     */
    int m_iAppBackColor = 0;
    LinearLayout m_LayoutButtons;
    /**
     * Stack trace text of the last failed request, set by the worker thread.
     */
    String m_DbgMsg = "";

    /**
     * Message codes for handler; any code other than STAT_OK or STAT_NOCON shows the server-error
     * text.
     */
    private static final int STAT_OK = 0;
    private static final int STAT_NOCON = 1;
    private static final int STAT_SERV_ERROR = 2;

    /**
     * One entry of the config's "buttons" array; LoadFile and saveConfig map each field to the
     * JSON key of the same meaning, and the colors are ARGB ints.
     */
    private class ButtonCfg {
        String m_address;
        String m_login;
        String m_password;
        String m_card;
        String m_dir;
        String m_btnText;
        int m_spacing;
        int m_releaseColor;
        int m_pressColor;
        int m_fontColor;
        int m_borderColor;
        int m_fontColorIn;
        int m_borderColorIn;
        int m_borderRadius; //радиус заокуления углов
        int m_width;
        int m_height;
        int m_fontSize;
        int m_borderSize; //Размер бордера
        int m_counter; //Счетчик 0 - не работает, n - работает n раз

        /**
         * Generated by View.generateViewId on every load and never saved; links the Button view to
         * this entry in onTouch and when the counter reaches zero.
         */
        int m_id;
       }
    /**
     * Null until LoadFile succeeds; the entries follow the JSON array order, which is also the
     * top-to-bottom order of the buttons.
     */
    ButtonCfg[] m_buttons = null;
    String m_Direction;

    private static final String USER_AGENT = "Mozilla/5.0";

    int m_Counter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The no-argument Handler binds to the looper of the calling thread, here the main thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String str;

                switch (msg.what) {
                    case STAT_OK:
                        str = "открыто";
                        break;
                    case STAT_NOCON:
                        str = "нет соединения";
                        break;
                    default:
                        str = "ошибка сервера";
                        break;
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainContext);
                alertDialogBuilder.setMessage(str);
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
// показываем alert
                if (msg.what != STAT_OK) {
                    if (!isDestroyed()) alertDialog.show(); //окно уже закрыто - показать негде
                } else Toast.makeText(mainContext, str, Toast.LENGTH_LONG).show();
            }
        };
        m_LayoutButtons = findViewById(R.id.layoutButtons);
    }

    /**
     * Writes colors as 8-digit hex "#aarrggbb", for example opaque red 0xFFFF0000 becomes
     * "#ffff0000", which Color.parseColor reads back; m_id is not written, and the file is
     * replaced.
     */
    private void saveConfig() {

        if (m_buttons == null) {
            return;
        }
        JSONObject item = new JSONObject();
        try {
            item.put("fon", String.format("#%08x", m_iAppBackColor));
            JSONArray btnItems = new JSONArray();

            for (int i = 0; i < m_buttons.length; i++) {
                // A null entry ends the method without writing anything.
                if(m_buttons[i] == null) return;
                JSONObject btn = new JSONObject();
                btn.put("address", m_buttons[i].m_address);
                btn.put("login", m_buttons[i].m_login);
                btn.put("password", m_buttons[i].m_password);
                btn.put("card", m_buttons[i].m_card);
                btn.put("dir", m_buttons[i].m_dir);
                btn.put("text", m_buttons[i].m_btnText);
                btn.put("spacing", m_buttons[i].m_spacing);
                btn.put("out", String.format("#%08x", m_buttons[i].m_releaseColor));
                btn.put("in", String.format("#%08x", m_buttons[i].m_pressColor));
                btn.put("font_color", String.format("#%08x", m_buttons[i].m_fontColor));
                btn.put("border_color", String.format("#%08x", m_buttons[i].m_borderColor));
                btn.put("font_color_in", String.format("#%08x", m_buttons[i].m_fontColorIn));
                btn.put("border_color_in", String.format("#%08x", m_buttons[i].m_borderColorIn));
                btn.put("width", m_buttons[i].m_width);
                btn.put("height", m_buttons[i].m_height);
                btn.put("font_size", m_buttons[i].m_fontSize);
                btn.put("border_radius", m_buttons[i].m_borderRadius);
                btn.put("border",  m_buttons[i].m_borderSize);
                btn.put("max_clicks",  m_buttons[i].m_counter);
                btnItems.put(i, btn);
            }
            item.put("buttons", btnItems);

        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Log.i("INFO", "config saved, buttons: " + m_buttons.length);
        try (FileOutputStream fos = openFileOutput(getResources().getString(R.string.ConfigFileName), Context.MODE_PRIVATE)) {
            // Bytes are in the platform default charset, while LoadFile decodes the file as UTF-8.
            fos.write(item.toString().getBytes());
        } catch (FileNotFoundException err) {
            err.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Button btn_config = findViewById(R.id.btn_config);
        if(btn_config != null) {
            btn_config.setVisibility(View.VISIBLE);
            btn_config.setBackgroundColor(Color.TRANSPARENT);
            // The config button is transparent, so the settings screen opens only through a long
            // press on its area.
            btn_config.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    startActivity(new Intent(mainContext, ConfigActivity.class));
                    return true;
                }
            });
        }
        m_LayoutButtons.removeAllViews();
        // On a missing or unreadable file the layout stays empty and the settings screen opens.
        if(!LoadFile()) {//проверяем наличие сохраненной конфигурации
            startActivity(new Intent(mainContext, ConfigActivity.class)); //Экран настроек
            return;
        }
        RelativeLayout rl = findViewById(R.id.layout_main);
        rl.setBackgroundColor(m_iAppBackColor);
        setBtnAppearances(); //добавляем кнопки
    }

    @Override
    protected void onStop() {
        // Saving here persists counters that clicks reduced since the last load.
        saveConfig();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        int id = v.getId();
        ButtonCfg btnCfg = null;
        for(int i=0; i<m_buttons.length; i++) {
            if(m_buttons[i].m_id == id) {
                btnCfg = m_buttons[i];
            }
        }
        Button btn = (Button)v;
        Log.i("Action", String.valueOf(e.getAction()));
        boolean bInside = isInside(v, e);
        PreferenceManager.getDefaultSharedPreferences(this);
        GradientDrawable gradientDrawable;
        if (e.getAction() == MotionEvent.ACTION_UP) { //Заполним кнопку фоновым цветом
            gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(btnCfg.m_releaseColor);
            gradientDrawable.setCornerRadius(btnCfg.m_borderRadius);
            gradientDrawable.setStroke(btnCfg.m_borderSize, btnCfg.m_borderColor);
            btn.setTextColor(btnCfg.m_fontColor);
            btn.setBackground(gradientDrawable);
            // Only the final position counts, so dragging out and back in before lifting still
            // sends.
            if (bInside) onClickSend(btnCfg);
            return true;
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            if(!bInside)
            {
                gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(btnCfg.m_releaseColor);
                gradientDrawable.setCornerRadius(btnCfg.m_borderRadius);
                gradientDrawable.setStroke(btnCfg.m_borderSize, btnCfg.m_borderColor);
                btn.setTextColor(btnCfg.m_fontColor);
                btn.setBackground(gradientDrawable);
            }
            return true;
        } else if(e.getAction() == MotionEvent.ACTION_CANCEL) {
            gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(btnCfg.m_releaseColor);
            gradientDrawable.setCornerRadius(btnCfg.m_borderRadius);
            gradientDrawable.setStroke(btnCfg.m_borderSize, btnCfg.m_borderColor);
            btn.setTextColor(btnCfg.m_fontColor);
            btn.setBackground(gradientDrawable);
        }
        // Reached for ACTION_DOWN and for any action not returned from above.
        if(bInside) {
            gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(btnCfg.m_pressColor);
            gradientDrawable.setCornerRadius(btnCfg.m_borderRadius);
            gradientDrawable.setStroke(btnCfg.m_borderSize, btnCfg.m_borderColorIn);
            btn.setTextColor(btnCfg.m_fontColorIn);
            btn.setBackground(gradientDrawable);
        }
        return true;
    }
    /**
     * Sizes, spacing and font size are used as raw pixels; width and height go straight into the
     * layout params.
     */
    private void setBtnAppearances()
    {
        if(m_buttons == null)
        {
            Log.i("INFO", "no buttons");
            return;
        }
        m_LayoutButtons.removeAllViews();
        for (int i=0; i<m_buttons.length; i++)
        {
            Button btn = new Button(this);
            GradientDrawable gradientDrawable;
            btn.setText(m_buttons[i].m_btnText);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, m_buttons[i].m_fontSize);
            btn.setTextColor(m_buttons[i].m_fontColor);

            btn.setId(m_buttons[i].m_id);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.topMargin = m_buttons[i].m_spacing;
            layoutParams.width = m_buttons[i].m_width;
            layoutParams.height = m_buttons[i].m_height;
            gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(m_buttons[i].m_releaseColor);
            gradientDrawable.setCornerRadius(m_buttons[i].m_borderRadius);
            gradientDrawable.setStroke(m_buttons[i].m_borderSize, m_buttons[i].m_borderColor);
            btn.setBackground(gradientDrawable);
            // A used-up button is dimmed to 30% but keeps its touch listener; onClickSend ignores
            // it.
            if( m_buttons[i].m_counter <= 0)
                btn.setAlpha(0.3f);
            btn.setOnTouchListener(this);
            btn.setLayoutParams(layoutParams);
            btn.requestLayout();
            m_LayoutButtons.addView(btn);
        }
    }
    /**
     * Uses the view's own coordinates with inclusive edges: for a width of 200, x = 200 is inside
     * and x = 200.5 is outside.
     */
    private boolean isInside(View view, MotionEvent event) {
        boolean inside = true;

        if (event.getX() < 0 || event.getY() < 0) {
            inside = false;
        } else if (event.getX() > view.getMeasuredWidth() || event.getY() > view.getMeasuredHeight()) {
            inside = false;
        }
        return inside;
    }
    /**
     * Checks the counter and card before starting a thread; the counter is then read and
     * decremented on that worker thread.
     */
    public void onClickSend(ButtonCfg btnCfg) {
        final String server = btnCfg.m_address;
        final String login = btnCfg.m_login;
        final String password = btnCfg.m_password;
        final String cardCode = btnCfg.m_card;
        final String dir = btnCfg.m_dir;

        if( btnCfg.m_counter <= 0)
            return; //Кнопка больше не работает
        // A card of "" or "0" means the button sends nothing.
        if (cardCode.isEmpty() || cardCode.equals("0")) {
            return;
        }
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("MAIN_DEBUG", "thread start");
                    URL url = new URL(new String(server.getBytes("UTF-8")));

                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(10000);
                    // The body written below is the encoded query string DIR=<dir>&CARD=<card>.
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("User-Agent", USER_AGENT);
                    // Authenticator.setDefault is process-wide, so the credentials of the last
                    // clicked button answer authentication challenges for any connection.
                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(login, password.toCharArray());
                        }
                    });

                    Uri.Builder builder = new Uri.Builder().appendQueryParameter("DIR", dir).appendQueryParameter("CARD", cardCode);
                    String query = builder.build().getEncodedQuery();


                    conn.setDoOutput(true);
                    OutputStream os = conn.getOutputStream();
                    Log.i("MAIN_DEBUG", query);
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    int responseCode = conn.getResponseCode();
                    m_respCode = responseCode;
                    Log.i("MAIN_DEBUG", "POST Response Code :: " + responseCode);

                    // Only status 200 uses up a click; for example, max_clicks 1 becomes 0, the
                    // button is dimmed, and later taps return early.
                    if (responseCode == HttpURLConnection.HTTP_OK) { //success, откруто
                        btnCfg.m_counter--;
                        if( btnCfg.m_counter <= 0) { //Счетчик сравнялся с нулем - кнопка недоступна
                            btnCfg.m_counter = 0;
                            // View changes must run on the UI thread, so the dimming is posted
                            // there.
                            runOnUiThread(new Runnable() { //кнопку меняем только в UI потоке
                                @Override
                                public void run() {
                                    Button btn = findViewById(btnCfg.m_id);
                                    if(btn != null) btn.setAlpha(0.3f);
                                }
                            });
                        }
                        handler.sendEmptyMessage(STAT_OK);
                    } else handler.sendEmptyMessage(STAT_SERV_ERROR); //сервер ответил ошибкой
                } catch (ProtocolException e) { //error
                    e.printStackTrace();
                    m_DbgMsg = android.util.Log.getStackTraceString(e);
                    handler.sendEmptyMessage(STAT_SERV_ERROR);
                } catch (MalformedURLException e) { //error
                    e.printStackTrace();
                    handler.sendEmptyMessage(STAT_NOCON);
                    m_DbgMsg = android.util.Log.getStackTraceString(e);
                } catch (SocketTimeoutException e) { // error
                    e.printStackTrace();
                    m_DbgMsg = android.util.Log.getStackTraceString(e);
                    handler.sendEmptyMessage(STAT_NOCON);
                } catch (IOException e) { // error
                    e.printStackTrace();
                    m_DbgMsg = android.util.Log.getStackTraceString(e);
                    handler.sendEmptyMessage(STAT_SERV_ERROR);
                }
            }
        });

        thread.start();
    }

    /**
     * Returns 0 (transparent) unless the string starts with '#' and is longer than 3 characters;
     * an empty string throws from charAt. Color.parseColor accepts #RRGGBB or #AARRGGBB and throws
     * IllegalArgumentException for other forms such as "#abcd".
     */
    protected int parseColor(String hex) //Парсим цвет из hex строки
    {
        if(hex.charAt(0) == '#' && hex.length() > 3) return Color.parseColor(hex);
        else return 0;
    }

    /**
     * Returns false on a missing file, a read error, or any missing or mistyped JSON key.
     */
    protected boolean LoadFile() {
        try {
            FileInputStream fis = openFileInput(getResources().getString(R.string.ConfigFileName));
            InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(isr)) {
                String line = reader.readLine();
                while (line != null) {
                    sb.append(line).append('\n');
                    line = reader.readLine();
                }
            } catch (IOException e) {
                // Error occurred when reading the config file.
                e.printStackTrace();
                return false;
            }
            String str = sb.toString();
            Log.i("INFO", "config loaded, length: " + str.length());
            JSONObject json = new JSONObject(str);
            m_iAppBackColor = parseColor(json.getString("fon"));
            JSONArray ja = json.getJSONArray("buttons");
            // m_buttons is replaced before the loop, so a key missing partway through leaves later
            // entries null; saveConfig stops at a null entry.
            m_buttons = new ButtonCfg[ja.length()];
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jsObj = ja.getJSONObject(i);
                m_buttons[i] = new ButtonCfg();
                m_buttons[i].m_address = jsObj.getString("address");
                m_buttons[i].m_login = jsObj.getString("login");
                m_buttons[i].m_password = jsObj.getString("password");
                m_buttons[i].m_card = jsObj.getString("card");
                m_buttons[i].m_dir = jsObj.getString("dir");
                m_buttons[i].m_btnText = jsObj.getString("text");
                m_buttons[i].m_spacing = jsObj.getInt("spacing");
                m_buttons[i].m_releaseColor = parseColor(jsObj.getString("out"));
                m_buttons[i].m_pressColor = parseColor(jsObj.getString("in"));
                m_buttons[i].m_fontColor =  parseColor(jsObj.getString("font_color"));
                m_buttons[i].m_borderColor =  parseColor(jsObj.getString("border_color"));
                m_buttons[i].m_fontColorIn =  parseColor(jsObj.getString("font_color_in"));
                m_buttons[i].m_borderColorIn =  parseColor(jsObj.getString("border_color_in"));
                m_buttons[i].m_width = jsObj.getInt("width");
                m_buttons[i].m_height = jsObj.getInt("height");
                m_buttons[i].m_fontSize = jsObj.getInt("font_size");
                m_buttons[i].m_borderRadius =  jsObj.getInt("border_radius");
                m_buttons[i].m_borderSize =  jsObj.getInt("border");
                m_buttons[i].m_counter =  jsObj.getInt("max_clicks");

                // New ids on every load, so ids from an earlier load no longer match these
                // entries.
                m_buttons[i].m_id = View.generateViewId();
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }
}

/*
 * Gets a configuration from a remote service in exchange for a code the user types, and stores it
 * for the main screen. A click starts RequestConfAsync, which POSTs the code and a SHA-1 key of
 * code plus salt off the UI thread and collects the reply body. onPostExecute then shows the
 * reply's "answer" text. It overwrites the private config file with the raw body only if the
 * status was 200, the body parsed as JSON, and its "key_1" equals the hash of the sent key plus
 * salt. The key travels between the two task steps through the activity field m_key.
 */
package ru.dalrera.app.button;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigActivity extends Activity {
    EditText m_etConfNumber;
    Button m_btnSend;

    /**
     * Key sent with the current request; onPostExecute hashes it again with the salt to check the
     * reply's "key_1".
     */
    String m_key;
    /**
     * Appended before every hash, both for the request key and for the expected reply key, so the
     * reply check passes only if the server derives "key_1" with the same salt.
     */
    String m_salt = "version_1"; //соль

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        m_etConfNumber = findViewById(R.id.etConfCode);

        getSHA1("4523" + m_salt);

    }

    /**
     * Sends the field text as typed, with no trimming, and an empty field is sent as an empty
     * number; each click starts a new task, and all tasks write the same m_key field.
     */
    public void onClickGet(View view) {
        String conf_number = m_etConfNumber.getText().toString();
        (new RequestConfAsync()).execute(conf_number);
    }

    /**
     * Hashes the bytes of s in the platform default charset and returns lowercase hex, two
     * characters per byte, so 40 characters for SHA-1's 20 bytes; returns "" if SHA-1 is
     * unavailable.
     */
    protected String getSHA1(String s) {
        String strSHA = "";

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(s.getBytes());

            StringBuffer sb = new StringBuffer();
            byte[] b = md.digest();
            for (int i=0; i<b.length; i++) {
                // 0xFF & turns the signed byte into 0..255 (byte -1 becomes 255, giving "ff");
                // values below 16 give one hex digit, so 10 becomes "a" and is padded to "0a".
                if ((0xFF & b[i]) < 16) {
                    sb.append("0" + Integer.toHexString(0xFF & b[i]));
                } else {
                    sb.append(Integer.toHexString(0xFF & b[i]));
                }
            }
            strSHA = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return strSHA;
    }

    /**
     * Runs the request off the UI thread; the Integer result is the HTTP status, and the body is
     * kept in m_strResponce for onPostExecute.
     */
    private class RequestConfAsync extends AsyncTask<String, Integer, Integer> {
        StringBuffer m_strResponce = new StringBuffer();

        @Override
        protected Integer doInBackground(String... conf_number) {
            // Stays 0 if the request fails before a status is read, and onPostExecute treats that
            // as not OK.
            int iResponseCode = 0;
            try {
                m_key = getSHA1(conf_number[0] + m_salt); // формируем hash из id + соль
                URL url = new URL("https://service.example/cfg/");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);

                Log.i("INFO", conf_number[0]);

                // формируем параметры запроса
                Uri.Builder builder = new Uri.Builder().appendQueryParameter("number", conf_number[0]).appendQueryParameter("key", m_key);
                // Form-encoded body of the form number=<code>&key=<hash>.
                String query = builder.build().getEncodedQuery(); // получаем строку параметров

                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                iResponseCode = conn.getResponseCode();
                Log.i("INFO", String.valueOf(iResponseCode));

                // HttpURLConnection's getInputStream throws IOException for error statuses such as
                // 404, so the body stays empty and the catch below handles it.
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // читаем результат
                String strCurrentLine;
                // readLine drops line breaks, so a multi-line reply is stored joined into one
                // line.
                while ((strCurrentLine = br.readLine()) != null) {
                    m_strResponce.append(strCurrentLine);
                }
                br.close();
                Log.i("INFO", "response length: " + m_strResponce.length());
            } catch (IOException e) {
                e.printStackTrace();
            }
            return iResponseCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            String strMessage = "";
            TextView tvResult = findViewById(R.id.tvResult);
            boolean bDataisOk = (result == HttpURLConnection.HTTP_OK);

            try {
                // An empty or non-JSON body, or one missing either key, throws here and marks the
                // data as not OK, leaving the shown message empty.
                JSONObject json = new JSONObject(m_strResponce.toString());
                String strKey1 = json.getString("key_1");
                strMessage = json.getString("answer");
                // Expected value is SHA-1(SHA-1(code + salt) + salt).
                if(!getSHA1(m_key + m_salt).equals(strKey1)) bDataisOk = false;
            } catch (JSONException e) {
                bDataisOk = false;
            }
            // The "answer" text is shown whenever the JSON parses, even for a non-200 status or a
            // key mismatch.
            tvResult.setText(strMessage);

            if(!bDataisOk) return; // есть ошибка

            // MODE_PRIVATE replaces the previous file; MainActivity.LoadFile reads this same file
            // name and expects its "fon" and "buttons" layout.
            try (FileOutputStream fos = openFileOutput(getResources().getString(R.string.ConfigFileName), Context.MODE_PRIVATE)) {
                fos.write(m_strResponce.toString().getBytes());
            } catch (FileNotFoundException err) {
                err.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}

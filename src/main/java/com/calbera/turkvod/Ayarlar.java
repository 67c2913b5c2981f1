/*
 * Settings screen that stores two strings, a device address and a user value, in the private
 * "mypref" SharedPreferences under macKey and userKey. On start it reads the wlan0 hardware
 * address with getMacAddr and, when the result is non-empty, writes it over the stored value
 * before filling both fields from the preferences. Submit saves both fields, then opens AnaSayfa
 * only when neither is empty and shows a toast otherwise.
 */
package com.calbera.turkvod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class Ayarlar extends Activity {

     EditText mac, user;
     Button submit;
     public static final String mypreference = "mypref";
     public static final String macadd = "macKey";
     public static final String usernm = "userKey";

     SharedPreferences sharedpreferences;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ayarlar);

        String Mac_id = getMacAddr();

        // getMacAddr never returns null and gives "" only for a wlan0 without a hardware address.
        // Any other result overwrites the stored value on every start, so an edited mac field
        // lasts only until the next start.
        if (!Mac_id.equals("")) {
            sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(macadd, Mac_id);
            editor.apply();



        }


        mac =  findViewById(R.id.editText1);
        user = findViewById(R.id.editText2);
        submit = findViewById(R.id.button);

        sharedpreferences = getSharedPreferences(mypreference, Context.MODE_PRIVATE);

        if (sharedpreferences.contains(macadd)) {
            mac.setText(sharedpreferences.getString(macadd, ""));
        }

        if (sharedpreferences.contains(usernm)) {
            user.setText(sharedpreferences.getString(usernm, ""));
        }

        // Both values are saved before the emptiness check, so empty fields are stored even when
        // the toast blocks navigation.
        submit.setOnClickListener(v -> {
            String m = mac.getText().toString();
            String u = user.getText()
                    .toString();

            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString(macadd, m);
            editor.putString(usernm, u);
            editor.apply();

            if (mac.getText()
                    .toString()
                    .isEmpty()
                    || user.getText()
                    .toString()
                    .isEmpty()) {
                Toast.makeText(getApplicationContext(), "Şifre Girilmedi !!!", Toast.LENGTH_SHORT)
                        .show();

            }
            else {

                Intent myIntent = new Intent(Ayarlar.this, AnaSayfa.class);
                startActivity(myIntent);

            }
        });

    }

    /**
     * Only the interface named wlan0 (ignoring case) is used. For example, bytes 0A and FF become
     * "0A:FF:" and then "0A:FF" once the trailing colon is dropped. If there is no wlan0, or
     * listing the interfaces throws, the method returns the fixed fallback string.
     */
    public static String getMacAddr() {
        try {
            List < NetworkInterface > all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName()
                        .equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b: macBytes) {
                    // For a negative byte, %02X prints the unsigned two-digit form, so -1 becomes
                    // FF.
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }

        } catch (Exception ex) {}
        return "02:02:02:02:02:02";
    }
}

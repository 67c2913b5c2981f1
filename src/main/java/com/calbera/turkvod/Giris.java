/*
 * Shows a logo splash, asks a server text file for the newest version number, and then routes
 * either to the update screen or to the app start. versioncheck compares the number found in the
 * response with oldver. A newer version opens a dialog whose Yes starts Update with the page
 * address, and whose No or cancel calls StartTURKvod. StartTURKvod is also called for a missing
 * version, an equal or older one, or a network error. StartTURKvod waits one second, then opens
 * settings when no user key is stored or the home screen otherwise, and finishes this activity.
 * versioncheckold is a variant that shows the page in a WebView inside the dialog.
 */
package com.calbera.turkvod;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Giris extends Activity {
    /**
     * The build's own version number. The server number must be strictly greater to offer an
     * update: 206 does, 205 does not.
     */
    int oldver = 205;
    private RequestQueue queue;
    //---------------for splash
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_giris);
        ImageView myImageView = findViewById(R.id.imageView1);
        myImageView.setBackgroundResource(R.drawable.logo);
        //----------------updatecheck
        queue = Volley.newRequestQueue(this);
        // The next screen is chosen only once the request finishes or fails. The splash therefore
        // stays up for the request time plus StartTURKvod's one-second delay.
        versioncheck();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling drops the pending callback, so it cannot start another screen after this one
        // is gone.
        queue.cancelAll(request -> true);
        queue.stop();
    }
    //----------------versioncheck
    private void versioncheck(){
        String web_url="http://vod-portal.example/apk/version.txt";
        StringRequest getRequest = new StringRequest(com.android.volley.Request.Method.GET, web_url,
                response -> {
                    String ver=null;
                    String url=null;
                    try {
                        // Expects the marker text, digits, "::", the page address and a closing
                        // "::". With several matches, the last one's number and page win.
                        Pattern pattern = Pattern.compile("TURKvod new version is:(\\d+)::(.*?)::",Pattern.DOTALL);
                        Matcher matcher = pattern.matcher(response);
                        while (matcher.find()) {
                            ver = matcher.group(1);
                            url = matcher.group(2);
                        }
                        // Without a marker there is nothing to compare, so the app starts
                        // normally.
                        if (ver == null) {
                            StartTURKvod();
                            return;
                        }
                        // \d+ admits only digits, but a number too large for int throws
                        // NumberFormatException. The catch only prints it, and no next screen is
                        // started.
                        int newver= Integer.parseInt(ver);
                        if(newver>oldver)
                        {
                            // Copied to a final local so the click lambda can capture it, because
                            // url is reassigned inside the loop.
                            final String finalUrl=url;
                            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent =new Intent(Giris.this, Update.class);
                                        intent.putExtra("PageUrl", finalUrl);
                                        // Yes starts Update without finishing this activity or
                                        // calling StartTURKvod, so the splash stays on the back
                                        // stack beneath it.
                                        startActivity(intent);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //----AppStart
                                       StartTURKvod();
                                        break;
                                }
                            };
                            // Cancelling the dialog, for example with Back, also calls
                            // StartTURKvod, so every way out of the dialog except Yes moves on to
                            // the app.
                            new AlertDialog.Builder(Giris.this, R.style.AppCompatAlertDialogStyle)
                                    .setMessage("Güncelleme mevcut. İndirilsin mi?")
                                    .setPositiveButton("Evet", dialogClickListener)
                                    .setNegativeButton("Hayır", dialogClickListener)
                                    .setOnCancelListener(dialog -> StartTURKvod())
                                    .show();
                        }else{
                            //----AppStart
                            StartTURKvod();
                        }
                    }catch (Exception e){e.printStackTrace();}
                },
                error -> {
                    Log.d("ERROR","error => "+error.toString());
                    // A failed check never blocks startup; the app starts as if no update existed.
                    StartTURKvod();
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                // Replaces the default header map. The Content-Type entry is only a header on this
                // GET, which carries no body.
                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 TURKvod-10");
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                params.put("Accept", "text/html");
                params.put("charset","utf-8");
                return params;
            }
        };
        queue.add(getRequest);
    }
    //--old
    private void versioncheckold(){
        // Sends the same request and parses the same way as versioncheck. Only the dialog differs.
        String web_url="http://vod-portal.example/apk/version.txt";
        StringRequest getRequest = new StringRequest(com.android.volley.Request.Method.GET, web_url,
                response -> {
                    String ver=null;
                    String url=null;
                    try {
                        Pattern pattern = Pattern.compile("TURKvod new version is:(\\d+)::(.*?)::",Pattern.DOTALL);
                        Matcher matcher = pattern.matcher(response);
                        while (matcher.find()) {
                            ver = matcher.group(1);
                            url = matcher.group(2);
                        }
                        if (ver == null) {
                            StartTURKvod();
                            return;
                        }
                        int newver= Integer.parseInt(ver);
                        if(newver>oldver)
                        {
                            // Only the negative button is handled, since this builder registers no
                            // positive button.
                            DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                                switch (which){
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        //----AppStart
                                        StartTURKvod();
                                        break;
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(Giris.this, R.style.AppCompatAlertDialogStyle);
                            // Inside the lambda, this is the Giris activity, so it serves as the
                            // WebView's context. The view loads the captured page address and
                            // becomes the dialog's content.
                            WebView webView = new WebView(this);
                            webView.loadUrl(url);
                            builder.setView(webView);
                            builder.setMessage("Güncelleme mevcut. İndirilsin mi?")
                                    .setNegativeButton("Hayır", dialogClickListener)
                                    .setOnCancelListener(dialog -> StartTURKvod())
                                    .show();
                        }else{
                            //----AppStart
                            StartTURKvod();
                        }
                    }catch (Exception e){e.printStackTrace();}
                },
                error -> {
                    Log.d("ERROR","error => "+error.toString());
                    StartTURKvod();
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 TURKvod-10");
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                params.put("Accept", "text/html");
                params.put("charset","utf-8");
                return params;
            }
        };
        queue.add(getRequest);
    }
    //----Start
    private void StartTURKvod(){
        String mypreference = "mypref";
        SharedPreferences prefs = getSharedPreferences(mypreference, Context.MODE_PRIVATE);
        String userkey = prefs.getString("userKey", "");
        // The one-second delay is counted from when StartTURKvod runs, which is after the version
        // check, not from onCreate.
        int SPLASH_DISPLAY_LENGTH = 1000;
        // getString returns the "" default when no key was ever saved, so a first run goes to the
        // settings screen.
        if(userkey.equals("")) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent mainIntent =new Intent(Giris.this, Ayarlar.class);
                Giris.this.startActivity(mainIntent);
                // finish removes the splash, so Back from the next screen does not return to it.
                Giris.this.finish();
            }, SPLASH_DISPLAY_LENGTH);
        }else{
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent mainIntent =new Intent(Giris.this, AnaSayfa.class);
                Giris.this.startActivity(mainIntent);
                Giris.this.finish();
            }, SPLASH_DISPLAY_LENGTH);
        }
    }
}

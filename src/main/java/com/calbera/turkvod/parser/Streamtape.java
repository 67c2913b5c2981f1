package com.calbera.turkvod.parser;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calbera.turkvod.R;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Streamtape extends AppCompatActivity {
    private PlayerView videoPlayer;
    private SimpleExoPlayer simpleExoPlayer;
    private RequestQueue queue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_oynatici);
        hideToolBr();
        videoPlayer = findViewById(R.id.exo_player);
        queue = Volley.newRequestQueue(this);
        setUpExoPLayer(getIntent().getStringExtra("url"));
    }
    public void handleSSLHandshake() {
        try {
            // TLS context backed by the platform's default trust store and hostname verification
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ignored) {
        }
    }

    /**
     * The incoming string has the form "pageUrl::change=X::patern=Y::". The page is fetched, Y
     * finds the two halves of the stream link, and X is removed from each half.
     */
    private void setUpExoPLayer(String url) {

        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);
        String urlmain = "";
        String change = "";
        String pati = "";
        // If there is no match, all three values stay empty: urlmain is then an empty request URL
        // and the pattern is empty.
        Pattern pattern2 = Pattern.compile("(.*?)::change=(.*?)::patern=(.*?)::", Pattern.MULTILINE | Pattern.DOTALL);
        Matcher matcher2 = pattern2.matcher(url);
        while (matcher2.find()) {
            urlmain = matcher2.group(1);
            change =  matcher2.group(2);
            pati = matcher2.group(3) ;
        }

        assert pati != null;
        // Literal parentheses in the pattern are escaped. The two group forms "([^\"']+)" and
        // "(?:/|//)" are then restored so they still capture or alternate.
        pati = pati.replace("(", "\\(").replace(")", "\\)").replace("\\([^\"']+\\)", "([^\"']+)").replace("\\(?:/|//\\)", "(?:/|//)");
        String finalChange = change;
        String finalPati = pati;
        // The default HTTPS socket factory is set before the request is queued.
        handleSSLHandshake();
        StringRequest getRequest = new StringRequest(Request.Method.GET, urlmain, response -> {
            String son_url = null;

            try {
                String response1 = response.replace("\\", "");
                Pattern pattern = Pattern.compile(finalPati, Pattern.MULTILINE | Pattern.DOTALL);
                Matcher matcher = pattern.matcher(response1);

                while (matcher.find()) {
                    assert finalChange != null;
                    son_url = "https://" + Objects.requireNonNull(matcher.group(1)).replace(finalChange, "") + Objects.requireNonNull(matcher.group(2)).replace(finalChange, "") + "&stream=1";
                }

                // If nothing matched, son_url is null. Uri.parse then throws, and the catch skips
                // playback.
                MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(son_url)).build();
                    ProgressiveMediaSource videoSource =
                            new ProgressiveMediaSource.Factory(() -> {
                                DefaultHttpDataSource dataSource = new DefaultHttpDataSource("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                                // The player's media requests carry the same Referer as the page
                                // request below.
                                dataSource.setRequestProperty("Referer", "https://streamtape.com/");
                                return dataSource;
                            }).createMediaSource(mediaItem);
                    simpleExoPlayer.setMediaSource(videoSource);

                simpleExoPlayer.prepare();
                simpleExoPlayer.setPlayWhenReady(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }, error -> Log.d("ERROR", "error => " + error.toString())) {


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();

                params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                params.put("X-Requested-With", "XMLHttpRequest");
                params.put("Referer", "https://streamtape.com/");

                return params;
            }

        };
        queue.add(getRequest);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return videoPlayer.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        queue.cancelAll(request -> true);
        queue.stop();
        simpleExoPlayer.release();

    }

    /**
     * Same toggle as in the other player: calling it while immersive mode is on clears these
     * flags.
     */
    public void hideToolBr() {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;

        boolean isImmersiveModeEnabled ;
        isImmersiveModeEnabled = (uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions;
        if (isImmersiveModeEnabled) {
            Log.i("syncstate", "Turning immersive mode mode off. ");
        } else {
            Log.i("syncstate", "Turning immersive mode mode on.");
        }

        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;


        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }



}

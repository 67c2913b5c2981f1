package com.calbera.turkvod.parser;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calbera.turkvod.R;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays an ok.ru embed. The page's HTML-escaped data-options JSON lists each video's "name" (its
 * quality) and "url", and may give an "hlsManifestUrl"; all of them are offered in the dialog.
 */
public class Okru extends AppCompatActivity {

    private PlayerView videoPlayer;
    private SimpleExoPlayer simpleExoPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_oynatici);
        hideToolBr();
        videoPlayer = findViewById(R.id.exo_player);
        setUpExoPLayer(getIntent().getStringExtra("url"));
    }

    private void setUpExoPLayer(String url) {
        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);

        RequestQueue queue = Volley.newRequestQueue(this);
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        // The metadata is a JSON string inside the attribute: its quotes come as
                        // &quot; or \&quot; and the "&" in its urls as \u0026 or \\u0026.
                        String response1 = response.replace("&quot;", "\"").replace("&amp;", "&")
                                .replace("\\u0026", "&").replace("\\", "");
                        ArrayAdapter<String> kalite = new ArrayAdapter<>(this, R.layout.list_item);
                        ArrayAdapter<String> link = new ArrayAdapter<>(this, R.layout.list_item);
                        Matcher matcher = Pattern.compile("\"name\":\"([^\"]+)\",\"url\":\"([^\"]+)\"").matcher(response1);
                        while (matcher.find()) {
                            kalite.add(matcher.group(1));
                            link.add(matcher.group(2));
                        }
                        Matcher hlsmatcher = Pattern.compile("\"hlsManifestUrl\":\"([^\"]+)\"").matcher(response1);
                        if (hlsmatcher.find()) {
                            kalite.add("m3u8");
                            link.add(hlsmatcher.group(1));
                        }
                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                        builderSingle.setTitle("Kalite Seçimi:");
                        builderSingle.setAdapter(kalite, (dialog, which) -> play(link.getItem(which), url));
                        builderSingle.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> Log.d("ERROR", "error => " + error.toString())
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                params.put("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.5,en;q=0.3");
                params.put("Referer", url);
                return params;
            }
        };
        queue.add(getRequest);
    }

    private void play(String strlink, String ref) {
        MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
        DataSource.Factory dataSourceFactory = () -> {
            DefaultHttpDataSource dataSource = new DefaultHttpDataSource("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
            dataSource.setRequestProperty("Referer", ref);
            return dataSource;
        };
        if (strlink.contains("m3u8")) {
            simpleExoPlayer.setMediaSource(new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem));
        } else {
            simpleExoPlayer.setMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem));
        }
        simpleExoPlayer.prepare();
        simpleExoPlayer.setPlayWhenReady(true);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return videoPlayer.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        simpleExoPlayer.release();
    }

    public void hideToolBr() {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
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

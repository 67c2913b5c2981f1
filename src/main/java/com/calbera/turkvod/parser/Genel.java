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
import com.android.volley.Response;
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
 * Plays the stream of a general channel page ("/izletv/", "/ozeltv/"): the first m3u8 or mp4
 * address in a file, source or src value. HLS variants are offered in the quality dialog; an mp4
 * plays at once. The players that read other pages (Okru, PlayAtom, Startv, Youtube) extend it
 * and reuse its fetch, quality dialog and playback.
 */
public class Genel extends AppCompatActivity {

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
        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);
        setUpExoPLayer(getIntent().getStringExtra("url"));
    }

    protected void setUpExoPLayer(String url) {
        fetch(url, url, response -> {
            Pattern pattern = Pattern.compile("(?:file|source|src)[\"']?\\s*[:=]\\s*[\"']((?:http|//)[^\"']+?(?:m3u8|mp4)[^\"']*)[\"']");
            Matcher matcher = pattern.matcher(response.replace("\\", ""));
            if (matcher.find()) {
                String strlink = matcher.group(1);
                if (strlink.startsWith("//")) {
                    strlink = "https:" + strlink;
                }
                if (strlink.contains("m3u8")) {
                    getVariants(strlink, url);
                } else {
                    play(strlink, url);
                }
            }
        });
    }

    /**
     * Fetches a page with a browser's headers and the given Referer, and hands its text to the
     * listener; a failure in the listener is only printed.
     */
    protected void fetch(String url, String ref, Response.Listener<String> listener) {
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        listener.onResponse(response);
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
                params.put("Referer", ref);
                return params;
            }
        };
        queue.add(getRequest);
    }

    /**
     * Reads the HLS master playlist and offers its variants, labelled by height (or by bandwidth
     * when no variant states a resolution). A playlist without variants plays as it is.
     */
    protected void getVariants(String m3u8, String ref) {
        fetch(m3u8, ref, response -> {
            String Main_url = m3u8.substring(0, m3u8.lastIndexOf("/")) + "/";
            String regexvideo;
            if (response.contains("RESOLUTION=")) {
                regexvideo = "RESOLUTION=\\d+x(\\d+)[^\\r\\n]*[\\r\\n]+([^#\\s]\\S*)";
            } else {
                regexvideo = "BANDWIDTH=(\\d+)[^\\r\\n]*[\\r\\n]+([^#\\s]\\S*)";
            }
            ArrayAdapter<String> kalite = new ArrayAdapter<>(this, R.layout.list_item);
            ArrayAdapter<String> link = new ArrayAdapter<>(this, R.layout.list_item);
            Matcher matcher = Pattern.compile(regexvideo).matcher(response);
            while (matcher.find()) {
                kalite.add(matcher.group(1));
                link.add(matcher.group(2).startsWith("http") ? matcher.group(2) : Main_url + matcher.group(2));
            }
            if (kalite.isEmpty()) {
                play(m3u8, ref);
                return;
            }
            offer(kalite, link, ref);
        });
    }

    /**
     * The "Kalite Seçimi:" dialog: choosing a quality plays the link beside it.
     */
    protected void offer(ArrayAdapter<String> kalite, ArrayAdapter<String> link, String ref) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builderSingle.setTitle("Kalite Seçimi:");
        builderSingle.setAdapter(kalite, (dialog, which) -> play(link.getItem(which), ref));
        builderSingle.show();
    }

    protected void play(String strlink, String ref) {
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
        queue.cancelAll(request -> true);
        queue.stop();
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

/*
 * Plays a video from a host that answers a POST with a list of file and label pairs. onCreate
 * reads the "url" extra and passes it to setUpExoPLayer. setUpExoPLayer builds the player, posts
 * to that URL with browser-style headers and form fields, and fills two parallel adapters from the
 * reply. A dialog lists the labels, and picking one plays the link at the same index as a
 * progressive stream. onDestroy cancels pending requests and then releases the player.
 */
package com.calbera.turkvod.parser;

import android.content.Intent;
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
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Fembed extends AppCompatActivity {

    private PlayerView videoPlayer;
    private SimpleExoPlayer simpleExoPlayer;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_oynatici);
        hideToolBr();
        videoPlayer = findViewById(R.id.exo_player);
        // The queue must exist before setUpExoPLayer runs, because that method adds its request to
        // it straight away.
        queue = Volley.newRequestQueue(this);
        final Intent intent = getIntent();
        setUpExoPLayer(intent.getStringExtra("url"));
    }

    private void setUpExoPLayer(final String vidurl) {

        // The player is built before the request is sent, so onDestroy can release it even if no
        // reply ever arrives.
        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);
        // The dialog's click lambda captures this factory, so it is built once here and reused for
        // whichever link is picked.
        final DataSource.Factory mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "turkvod"));

        final StringRequest getRequest = new StringRequest(Request.Method.POST, vidurl,
                response -> {
                    try {
                        // Every backslash is stripped, so escaped slashes inside the JSON become
                        // plain slashes before the pattern runs; any other escape loses its
                        // backslash too.
                        final String response1 = response.replace("\\", "");
                        final ArrayAdapter<String> kalite = new ArrayAdapter<>(this, R.layout.list_item);
                        final ArrayAdapter<String> link = new ArrayAdapter<>(this, R.layout.list_item);
                        // For a reply containing "file":"A","label":"720p", group 1 is A and group
                        // 2 is 720p; the file key must come directly before the label key to
                        // match.
                        final Pattern pattern = Pattern.compile("\"file\":\"([^\"]+)\",\"label\":\"([^\"]+)", Pattern.DOTALL);
                        final Matcher matcher = pattern.matcher(response1);
                        // Each match adds to both adapters at once, so position i in kalite always
                        // pairs with position i in link; with no matches the dialog shows no
                        // entries.
                        while (matcher.find()) {
                            kalite.add(matcher.group(2));
                            link.add(matcher.group(1));
                        }

                        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                        builderSingle.setTitle("Kalite Seçimi:");

                        // which is the position tapped in kalite, so it is also the matching
                        // position in link.
                        builderSingle.setAdapter(kalite, (dialog, which) -> {
                            final String strlink = link.getItem(which);
                            final MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                            final MediaSource videoSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
                            simpleExoPlayer.setMediaSource(videoSource);
                            simpleExoPlayer.prepare();
                            simpleExoPlayer.setPlayWhenReady(true);
                        });
                        builderSingle.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.d("ERROR", "error => " + error.toString())
        ){
            @Override
            public Map<String, String> getHeaders() {
                final Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                params.put("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.5,en;q=0.3");
                params.put("Accept", "application/json, text/javascript, */*; q=0.01");
                params.put("Connection", "keep-alive");
                params.put("Referer", vidurl);
                params.put("X-Requested-With", "XMLHttpRequest");
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> params = new HashMap<>();
                params.put("r", "");
                params.put("d", "femax20.com");
                return params;
            }
        };
        queue.add(getRequest);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // The player view sees each key first, for example a D-pad press for its controls, and the
        // activity only handles keys the view does not consume.
        return videoPlayer.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The always-true filter drops every queued request, so no reply callback runs against the
        // player after it is released.
        queue.cancelAll(request -> true);
        queue.stop();
        simpleExoPlayer.release();
    }

    public void hideToolBr() {
        // hideToolBr reads the current flags so it can flip three of them without touching the
        // others.
        final int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // This is true only when the sticky immersive bit is already set, because OR-ing in a bit
        // that is already set leaves the value unchanged.
        final boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            Log.i("syncstate", "Turning immersive mode mode off. ");
        } else {
            Log.i("syncstate", "Turning immersive mode mode on.");
        }
        // XOR flips each flag, so from a window with none of the three set, all three become set,
        // and a second call would clear them again.
        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }
}

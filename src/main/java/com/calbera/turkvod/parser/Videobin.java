/*
 * Plays a video by scraping the playable links from an embed page. onCreate reads the "url" extra
 * and calls setUpExoPLayer, which builds the player and fetches the page with XMLHttpRequest-style
 * headers. The response handler strips backslashes, collects URL and label pairs through up to
 * three regular expressions, and lists the labels in a quality dialog. Choosing one sets an HLS or
 * progressive source and starts playback. The player and request queue are shared with onDestroy,
 * which cancels requests and releases the player.
 */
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
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Videobin extends AppCompatActivity {
    private PlayerView videoPlayer;
    /**
     * Built synchronously in onCreate through setUpExoPLayer, so it is already set when onDestroy
     * releases it.
     */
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
        String intentUrl = getIntent().getStringExtra("url");
        setUpExoPLayer(intentUrl);
    }

    /**
     * The player is created first, so the dialog callback has a player to load; the page request
     * then fills the quality list asynchronously.
     */
    private void setUpExoPLayer(String url) {
        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        // Removing every backslash turns escaped text such as
                        // "https:\/\/host\/v.mp4" into a plain URL that the patterns below can
                        // match.
                        String response1 = response.replace("\\", "");
                        ArrayAdapter<String> kalite = new ArrayAdapter<String>(this, R.layout.list_item);
                        ArrayAdapter<String> link = new ArrayAdapter<String>(this, R.layout.list_item);
                        Pattern filePattern;
                        Matcher matcher;
                        // Quoted media URLs are searched for only when the page mentions .m3u8 or
                        // .mp4 at all, and the labelled pattern is used whenever "label:" appears
                        // anywhere in the page.
                        if (response1.contains(".m3u8") || response1.contains(".mp4")) {
                            if (response1.contains("label:")) {
                                filePattern = Pattern.compile("\"([^\"]+(?:mp4|m3u8))\".*?label: ?\"([^\"]+)\"", Pattern.DOTALL);
                                matcher = filePattern.matcher(response1);
                                while (matcher.find()) {
                                    kalite.add(matcher.group(2));
                                    link.add(matcher.group(1));
                                }
                            } else {
                                filePattern = Pattern.compile("\"([^\"]+(mp4|m3u8))\"", Pattern.DOTALL);
                                matcher = filePattern.matcher(response1);
                                while (matcher.find()) {
                                    kalite.add(matcher.group(2));
                                    link.add(matcher.group(1));
                                }
                            }

                        }

                        Pattern mp4Pattern = Pattern.compile("video\\S+url: '([^']+)',\\s.*?(?:|\\s+)video_\\S+_text: '(\\d+p)'", Pattern.DOTALL);
                        Matcher mp4matcher = mp4Pattern.matcher(response1);
                        while (mp4matcher.find()) {
                            kalite.add(mp4matcher.group(2));
                            link.add(mp4matcher.group(1));
                        }
                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(Videobin.this, R.style.AppCompatAlertDialogStyle);
                        builderSingle.setTitle("Kalite Seçimi:");
                        // Position which indexes both adapters, which stay aligned because every
                        // match adds one label and one link.
                        builderSingle.setAdapter(kalite, (dialog, which) -> {
                            String strlink = link.getItem(which);
                            // Links containing m3u8 go to the HLS factory, and all others are
                            // played as progressive downloads.
                            if (strlink.contains("m3u8")) {
                                // This is the MediaSource representing the media to be played.
                                MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                                HlsMediaSource videoSource = new HlsMediaSource.Factory(() -> {
                                    DefaultHttpDataSource dataSource = new DefaultHttpDataSource("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                                    // Here the Referer sent with media requests is the media URL
                                    // itself, not the page that listed it.
                                    dataSource.setRequestProperty("Referer", strlink);
                                    return dataSource;
                                }).createMediaSource(mediaItem);
                                simpleExoPlayer.setMediaSource(videoSource);
                            } else {
                                MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                                ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(() -> {
                                    DefaultHttpDataSource dataSource = new DefaultHttpDataSource("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                                    dataSource.setRequestProperty("Referer", strlink);
                                    return dataSource;
                                }).createMediaSource(mediaItem);
                                simpleExoPlayer.setMediaSource(videoSource);
                            }
                            simpleExoPlayer.prepare();
                            simpleExoPlayer.setPlayWhenReady(true);
                        });
                        builderSingle.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> Log.d("ERROR", "error => " + error.toString())
        ) {
            // Volley attaches these on each send; the Referer is the page URL, and
            // X-Requested-With marks the call as an XMLHttpRequest.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                params.put("X-Requested-With", "XMLHttpRequest");
                params.put("Referer", url);
                return params;
            }
        };
        queue.add(getRequest);
    }

    /**
     * The player view handles keys first; keys it does not consume fall through to the activity.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return videoPlayer.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling all pending requests stops a late response from building a dialog for the
        // destroyed activity.
        queue.cancelAll(request -> true);
        queue.stop();
        simpleExoPlayer.release();
    }

    /**
     * Each XOR flips its flag: starting from no flags, the status and navigation bars get hidden
     * in sticky immersive mode, and a second call would show them again.
     */
    public void hideToolBr() {

        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;

        // Only picks the log message; it is true when the sticky immersive bit is already present.
        boolean isImmersiveModeEnabled =
                ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            Log.i("syncstate", "Turning immersive mode mode off. ");
        } else {
            Log.i("syncstate", "Turning immersive mode mode on.");
        }

        // Navigation bar hiding

        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        // Status bar hiding


        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;

        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

    }
}

/*
 * Resolves a wrapped page link through one or two lookups into a stream and plays it. getPage
 * splits the "url" extra into host, page URL and referer, fetches the page, and finds the next URL
 * from a getJSON call or an openPlayer call in it. A getJSON URL goes straight to setUpExoPLayer.
 * An openPlayer id first goes through setUpExoPLayer2, which fetches a source page and passes on
 * its last file value. setUpExoPLayer then builds the player, fetches that URL, lists resolutions
 * or labels in a dialog, and plays the chosen entry; all requests share one queue that onDestroy
 * clears.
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
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Fileru extends AppCompatActivity {

    private PlayerView videoPlayer;
    private SimpleExoPlayer simpleExoPlayer;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_oynatici);
        // The window is set to full screen before the player view is looked up.
        hideToolBr();
        videoPlayer = findViewById(R.id.exo_player);
        queue = Volley.newRequestQueue(this);
        final Intent intent = getIntent();
        // Only the page request starts here; the player is not built until a later reply reaches
        // setUpExoPLayer.
        getPage(intent.getStringExtra("url"));
    }

    /**
     * setUpExoPLayer is the only place the player is built, so simpleExoPlayer stays null until
     * one of the page requests succeeds.
     */
    private void setUpExoPLayer(String vidhost) {
        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);
        // This factory is used only by the progressive branch below, and it sends no Referer
        // header with the media requests.
        final DataSource.Factory mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, ""));
        final String finalRef;
        // A URL containing source.php?h gets the first fixed referer, and every other URL gets the
        // second one; the chosen value is sent with the playlist or page request.
        if (vidhost.contains("source.php?h")){
            finalRef = "https://dizilla.net/";
        } else {
            finalRef = ("https://contentx.me/source.php");
        }
        final StringRequest getRequest = new StringRequest(Request.Method.GET, vidhost,
                response -> {
                    try {
                        // Backslashes are removed first, so escaped slashes in a JSON reply become
                        // plain before either pattern runs.
                        final String response1 = response.replace("\\", "");
                        // HLS master playlist: one entry per resolution
                        if (response1.contains("RESOLUTION=")) {
                            final ArrayAdapter<String> kalite = new ArrayAdapter<>(this, R.layout.list_item);
                            final ArrayAdapter<String> link = new ArrayAdapter<>(this, R.layout.list_item);
                            // For RESOLUTION=1280x720 followed by a newline and index-720.m3u8,
                            // group 1 is 720 and group 2 is index-720.m3u8. The lazy group stops
                            // at the first whitespace after the URI line.
                            final Pattern pattern = Pattern.compile("RESOLUTION=\\d+x(\\d+)\\s+(.*?)\\s", Pattern.DOTALL);
                            final Matcher matcher = pattern.matcher(response1);
                            // The height and the URI are appended together, so the same position
                            // in both adapters always refers to one variant.
                            while (matcher.find()) {
                                kalite.add(matcher.group(1));
                                link.add(matcher.group(2));
                            }

                            final AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                            builderSingle.setTitle("Kalite Seçimi:");

                            builderSingle.setAdapter(kalite, (dialog, which) -> {
                                final String strlink = link.getItem(which).replace("\\r", "");
                                final MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                                // Each load gets a new HTTP data source that sends a fixed Referer
                                // and the system http.agent value as its user agent. This covers
                                // the variant playlist and its segments, not just the first
                                // request.
                                final MediaSource videoSource = new HlsMediaSource.Factory(() -> {
                                    final DefaultHttpDataSource dataSource = new DefaultHttpDataSource(System.getProperty("http.agent"));
                                    dataSource.setRequestProperty("Referer", "https://contentx.me/");
                                    return dataSource;
                                }).createMediaSource(mediaItem);
                                simpleExoPlayer.setMediaSource(videoSource);
                                simpleExoPlayer.prepare();
                                simpleExoPlayer.setPlayWhenReady(true);
                            });
                            builderSingle.show();
                        } else {
                            final ArrayAdapter<String> kalite = new ArrayAdapter<>(this, R.layout.list_item);
                            final ArrayAdapter<String> link = new ArrayAdapter<>(this, R.layout.list_item);
                            // Here the label key must come before the file key. For
                            // "label":"480p","file":"B", group 1 is 480p and group 2 is B.
                            final Pattern pattern = Pattern.compile("\"label\":\"([^\"]+)\",\"file\":\"([^\"]+)", Pattern.DOTALL);
                            final Matcher matcher = pattern.matcher(response1);

                            // Labels and files are appended together, so a tapped position in
                            // kalite selects the matching file in link.
                            while (matcher.find()) {
                                kalite.add(matcher.group(1));
                                link.add(matcher.group(2));
                            }

                            final AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                            builderSingle.setTitle("Kalite Seçimi:");

                            builderSingle.setAdapter(kalite, (dialog, which) -> {
                                final String strlink = link.getItem(which);
                                final MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                                // The chosen file is played as a single progressive stream through
                                // the shared factory built at the top of the method.
                                final MediaSource videoSource = new ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(mediaItem);
                                simpleExoPlayer.setMediaSource(videoSource);
                                simpleExoPlayer.prepare();
                                simpleExoPlayer.setPlayWhenReady(true);
                            });
                            builderSingle.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.d("ERROR", "error => " + error.toString())
        ) {
            @Override
            public Map<String, String> getHeaders() {
                final Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 TURKvod-10");
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                params.put("Accept", "text/html");
                params.put("charset", "utf-8");
                params.put("Referer", finalRef);
                return params;
            }
        };
        queue.add(getRequest);
    }

    /**
     * setUpExoPLayer2 covers the openPlayer case: it fetches the source page and sends the file
     * URL found in it on to setUpExoPLayer.
     */
    private void setUpExoPLayer2(String vidid) {
        final StringRequest getRequest = new StringRequest(Request.Method.GET, vidid,
                response -> {
                    // link starts empty, so if nothing matches, an empty string is passed on to
                    // setUpExoPLayer.
                    String link = "";
                    try {
                        final String response1 = response.replace("\\", "");
                        final Pattern pattern = Pattern.compile("file\":\"([^\"]+)\"", Pattern.DOTALL);
                        final Matcher matcher = pattern.matcher(response1);
                        // Only the last file value in the reply is kept, because each match
                        // overwrites the one before it.
                        while (matcher.find()) {
                            link = matcher.group(1);
                        }
                        assert link != null;
                        setUpExoPLayer(link);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.d("ERROR", "error => " + error.toString())
        ) {
            @Override
            public Map<String, String> getHeaders() {
                final Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 TURKvod-10");
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                params.put("Accept", "text/html");
                params.put("charset", "utf-8");
                // This request always sends the same fixed referer, whatever page led to it.
                params.put("Referer", "https://dizilla.com");
                return params;
            }
        };
        queue.add(getRequest);
    }

    /**
     * getPage is the first step of the chain; every later request depends on the host and referer
     * it extracts.
     */
    private void getPage(final String url) {
        String host = "";
        String vidurl = "";
        String ref = "";
        // input form: dizillalink::<host>/<path>::<referer>
        final Pattern pattern = Pattern.compile("dizillalink::(https?://[^/]+/)(.*?)::(.*?)$", Pattern.DOTALL);
        final Matcher matcher = pattern.matcher(url);
        // The pattern is anchored to the end of the input, so it can match at most once, and the
        // loop just assigns that single match.
        while (matcher.find()) {
            host = matcher.group(1);
            vidurl = matcher.group(1) + matcher.group(2);
            ref = matcher.group(3);
        }

        // The lambdas below can only capture effectively final values, so the reassigned locals
        // are copied here.
        final String finalRef = ref;
        final String finalHost = host;
        final StringRequest getRequest = new StringRequest(Request.Method.GET, vidurl,
                response -> {
                    String vidid = null;
                    try {
                        // The page's own script decides the branch: a getJSON call goes straight
                        // to setUpExoPLayer, and anything else is searched for openPlayer.
                        if (response.contains("getJSON('")) {
                            final Pattern pattern2 = Pattern.compile("getJSON\\('(.*?)'", Pattern.DOTALL);
                            final Matcher matcher2 = pattern2.matcher(response);
                            while (matcher2.find()) {
                                // For getJSON('api/x'), vidid becomes the host followed by api/x;
                                // when there are several calls, the last one wins.
                                vidid = finalHost + matcher2.group(1);
                            }
                            // With no getJSON match the thrown error is caught below and only
                            // printed, so nothing plays.
                            if (vidid == null) throw new AssertionError();
                            setUpExoPLayer(vidid);
                        } else {
                            final Pattern pattern2 = Pattern.compile("openPlayer\\('(.*?)'", Pattern.DOTALL);
                            final Matcher matcher2 = pattern2.matcher(response);
                            while (matcher2.find()) {
                                // For openPlayer('abc'), vidid becomes the host followed by
                                // source.php?v=abc; the last call in the page wins.
                                vidid = finalHost + "source.php?v=" + matcher2.group(1);
                            }
                            // Unlike the getJSON branch, vidid is passed on here without a null
                            // check.
                            setUpExoPLayer2(vidid);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.d("ERROR", "error => " + error.toString())
        ) {
            @Override
            public Map<String, String> getHeaders() {
                final Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 TURKvod-10");
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                params.put("Accept", "text/html");
                params.put("charset", "utf-8");
                params.put("Referer", finalRef);
                return params;
            }
        };
        queue.add(getRequest);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // The player view gets keys first, and the activity handles only the keys it leaves
        // unused.
        return videoPlayer.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping every pending request stops replies from building or using a player after the
        // activity is gone.
        queue.cancelAll(request -> true);
        queue.stop();
        // the player is only created once the page request has answered
        if (simpleExoPlayer != null) {
            simpleExoPlayer.release();
        }
    }

    public void hideToolBr() {
        final int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // True only when the sticky immersive bit is already present in the current flags.
        final boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            Log.i("syncstate", "Turning immersive mode mode off. ");
        } else {
            Log.i("syncstate", "Turning immersive mode mode on.");
        }
        // Each XOR flips one flag, so a first call on a plain window sets all three and a repeated
        // call would clear them.
        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }
}

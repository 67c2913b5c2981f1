/*
 * Plays a video from an embed page. onCreate reads the "url" extra and hands it to GetPage, which
 * loads the page over HTTPS. When the page redirects through window.location, GetPage rewrites the
 * address before passing it to setUpExoPLayer. That method builds the player, fetches the page,
 * pulls file links and their labels out of the HTML with regular expressions, and shows them in a
 * quality dialog; picking one starts playback. The three fields are shared by these steps, so
 * videoPlayer and queue must be set before GetPage runs, and onDestroy cancels requests and frees
 * the player.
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

public class VidMoly extends AppCompatActivity {
    private PlayerView videoPlayer;
    /**
     * Built only inside setUpExoPLayer, after the page request has succeeded, so it stays null
     * until then.
     */
    private SimpleExoPlayer simpleExoPlayer;
    /**
     * One Volley queue carries both page requests; onDestroy cancels and stops it.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_oynatici);
        hideToolBr();
        videoPlayer = findViewById(R.id.exo_player);
        queue = Volley.newRequestQueue(this);
        // With no "url" extra this is null, and the first call GetPage makes on it throws before
        // any request is sent.
        String intentUrl = getIntent().getStringExtra("url");
        GetPage(intentUrl);
    }

    /**
     * Creates the player and attaches it to the view, then requests the resolved page with
     * browser-like headers; the response handler turns the page's file entries into a quality list
     * and wires each choice to a media source that sends this page URL as Referer.
     */
    private void setUpExoPLayer(String url) {
        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);



        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        // kalite holds the dialog labels and link holds the URLs; every loop
                        // appends to both together, so dialog position which picks the matching
                        // URL.
                        ArrayAdapter<String> kalite = new ArrayAdapter<String>(this, R.layout.list_item);
                        ArrayAdapter<String> link = new ArrayAdapter<String>(this, R.layout.list_item);
                        Pattern filePattern = Pattern.compile("file:(?:|\\s+)\"((?:http|//)[^\"]+)\",(?:|\\s+)label:(?:|\\s+)\"([^\"]+)\"", Pattern.DOTALL);
                        Matcher matcher = filePattern.matcher(response);
                        while (matcher.find()) {
                            kalite.add(matcher.group(2).toUpperCase());
                            link.add(matcher.group(1));
                        }
                        // A second pass adds every quoted file URL ending in m3u8 under the fixed
                        // label "m3u8", so a stream with no label is still offered.
                        Pattern m3Pattern = Pattern.compile("file:(?:|\\s+)\"((?:http|//)[^\"]+m3u8)\"", Pattern.DOTALL);
                        Matcher m3matcher = m3Pattern.matcher(response);
                        while (m3matcher.find()) {
                            kalite.add("m3u8");
                            link.add(m3matcher.group(1));
                        }
                        // The dialog is shown even when nothing matched, in which case it has only
                        // its title.
                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(VidMoly.this, R.style.AppCompatAlertDialogStyle);
                        builderSingle.setTitle("Kalite Seçimi:");
                        builderSingle.setAdapter(kalite, (dialog, which) -> {
                            String strlink = link.getItem(which);
                            // The source type goes by the URL text: a link containing m3u8 is
                            // played as HLS, and anything else as a progressive file such as MP4.
                            if (strlink.contains("m3u8")) {
                                // This is the MediaSource representing the media to be played.
                                MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                                // Each factory call builds a fresh data source that sends a fixed
                                // desktop browser User-Agent and the page URL as Referer on every
                                // media and segment request.
                                HlsMediaSource videoSource = new HlsMediaSource.Factory(() -> {
                                    DefaultHttpDataSource dataSource = new DefaultHttpDataSource("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                                    dataSource.setRequestProperty("Referer", url);
                                    return dataSource;
                                }).createMediaSource(mediaItem);
                                simpleExoPlayer.setMediaSource(videoSource);
                            } else {
                                MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                                ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(() -> {
                                    DefaultHttpDataSource dataSource = new DefaultHttpDataSource("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                                    dataSource.setRequestProperty("Referer", url);
                                    return dataSource;
                                }).createMediaSource(mediaItem);
                                simpleExoPlayer.setMediaSource(videoSource);
                            }
                            // prepare loads the source just set, and setPlayWhenReady(true) starts
                            // playback as soon as enough is buffered.
                            simpleExoPlayer.prepare();
                            simpleExoPlayer.setPlayWhenReady(true);
                        });
                        builderSingle.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> Log.d("ERROR", "error => " + error.toString())
        ) {
            // Volley calls this when sending; the headers imitate a desktop browser with a Turkish
            // language preference and name the page itself as Referer.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                params.put("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.5,en;q=0.3");
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                params.put("Accept", "text/html");
                params.put("charset", "utf-8");
                params.put("Referer", url);
                return params;
            }
        };
        queue.add(getRequest);
    }


    /**
     * Resolves the address of the page that lists the files, then calls setUpExoPLayer with it; a
     * network failure is only logged, so in that case the player is never created.
     */
    private void GetPage(String url) {

        final String finalUrl = url.replace("http:", "https:");
        StringRequest getRequest = new StringRequest(Request.Method.GET, finalUrl,
                response -> {
                    try {
                        String url1 = finalUrl;
                        // Removing every backslash flattens escapes such as \/ before the redirect
                        // target is matched.
                        String response1 = response.replace("\\", "");
                        String embedo = "";
                        // The test runs on the raw response, but the match below runs on the
                        // backslash-free copy.
                        if (response.contains("window.location =")) {
                            Pattern filePattern = Pattern.compile("window.location = [\"']([^\"']+)[\"']", Pattern.DOTALL);
                            Matcher matcher = filePattern.matcher(response1);
                            // When several redirects appear, the last match wins.
                            while (matcher.find()) {
                                embedo = matcher.group(1);
                            }
                            assert embedo != null;
                            url1 = finalUrl.replace("embed-", embedo);
                        }

                        setUpExoPLayer(url1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> Log.d("ERROR", "error => " + error.toString())
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                params.put("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.5,en;q=0.3");
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                params.put("Accept", "text/html");
                params.put("charset", "utf-8");
                params.put("Referer", finalUrl);
                return params;
            }
        };
        queue.add(getRequest);
    }


    /**
     * Keys go to the player view first, so remote and media keys drive its controls; only keys it
     * does not consume reach the normal activity handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return videoPlayer.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling every pending request keeps Volley from delivering a page response that would
        // open a dialog or player for the destroyed activity.
        queue.cancelAll(request -> true);
        queue.stop();
        // The player is only created once the page has been loaded
        if (simpleExoPlayer != null) {
            simpleExoPlayer.release();
        }
    }

    /**
     * Toggles rather than sets the system UI flags: each XOR flips one flag, so from a plain
     * window all three get set, hiding the status and navigation bars in sticky immersive mode,
     * while a second call would clear them again.
     */
    public void hideToolBr() {

        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;

        // True when the sticky immersive bit is already set, because OR-ing in a bit that is
        // present leaves the value unchanged; the result only selects the log message.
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

        // Sticky immersive lets a swipe show the bars briefly without clearing the hide flags.
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

    }
}

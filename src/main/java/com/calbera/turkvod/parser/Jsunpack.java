/*
 * Finds a stream link inside packed scripts on a host page and plays it. onCreate passes the "url"
 * extra to setUpExoPLayer, which splits off an optional referer, builds the player and fetches the
 * page with that referer. Each script that begins with eval(function(p,a, is given to JsUnpacker,
 * and the unpacked text of every one it detects is joined and searched for an mp4 or m3u8 URL. The
 * last URL found is played as HLS if it contains m3u8, or as a progressive stream otherwise, with
 * the page URL sent as Referer. onDestroy cancels the queue and releases the player.
 */
package com.calbera.turkvod.parser;

import android.content.Intent;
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
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Jsunpack extends AppCompatActivity {

    private PlayerView videoPlayer;
    private SimpleExoPlayer simpleExoPlayer;
    private RequestQueue queue;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_oynatici);
        hideToolBr();
        videoPlayer = findViewById(R.id.exo_player);
        queue = Volley.newRequestQueue(this);
        final Intent intent = getIntent();
        // The extra goes straight to setUpExoPLayer, which handles both the plain form and the
        // form with a referer.
        setUpExoPLayer(intent.getStringExtra("url"));
    }

    /**
     * url is reassigned below, so the request goes to the page part alone and not to the raw
     * extra.
     */
    private void setUpExoPLayer(String url) {
        String ref = "";
        // input form: <url>withreflink<referer>
        if (url.contains("withreflink")) {
            // For <page>withreflink<ref>, group 1 is the page and group 2 runs up to the first
            // whitespace or the end. The loop keeps the last split it finds.
            final Pattern pattern2 = Pattern.compile("(.*?)withreflink(.*?)(?:\\s|$|\\n|\\r|\\t)", Pattern.DOTALL);
            final Matcher matcher2 = pattern2.matcher(url);
            while (matcher2.find()) {
                url = matcher2.group(1);
                ref = matcher2.group(2);
            }
        } else {
            // Without the marker, http: becomes https:, and the upgraded page URL also serves as
            // its own referer.
            url = url.replace("http:", "https:");
            ref = url;
        }

        // The player is built before the request is queued, so onDestroy can always release it.
        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);

        // These final copies let the lambdas below use the values chosen above; finalUrl is the
        // page URL without the marker part.
        final String finalRef = ref;
        final String finalUrl = url;
        final StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    String strlink = "";
                    try {
                        // Backslashes are removed so that escaped quotes and slashes inside the
                        // scripts do not break the patterns below.
                        final String response1 = response.replace("\\", "");
                        // The lazy group takes each packed script from eval( up to the next
                        // </script> or newline, so two scripts on separate lines are matched
                        // separately.
                        final Pattern pattern = Pattern.compile("(eval\\(function\\(p,a,.*?)(?:</script>|\\n)", Pattern.DOTALL);
                        final Matcher matcher = pattern.matcher(response1);
                        final StringBuilder packed = new StringBuilder();

                        while (matcher.find()) {
                            final String jspack = matcher.group(1);
                            final JsUnpacker jsUnpacker = new JsUnpacker(jspack);
                            // Only scripts that JsUnpacker's detect accepts are unpacked, and
                            // their results are appended in page order.
                            if (jsUnpacker.detect()) {
                                packed.append(jsUnpacker.unpack());
                            }
                        }
                        final String page = packed.toString();
                        // The value must follow src=, url= or file:, sit in quotes, start with
                        // http or //, and contain mp4 or m3u8. Group 1 is the whole quoted URL,
                        // including any query text after the extension.
                        final Pattern pattern21 = Pattern.compile("(?:src=|url=|file: ?)['\"]((?:http|//)\\S+(mp4|m3u8)([^'\"]+)?)['\"]", Pattern.DOTALL);
                        final Matcher matcher21 = pattern21.matcher(page);
                        // The last match in the joined text wins, because each find overwrites
                        // strlink.
                        while (matcher21.find()) {
                            strlink = matcher21.group(1);
                        }
                        assert strlink != null;
                        // A protocol-relative link such as //host/v.mp4 gets http: in front so
                        // Uri.parse produces a full URL.
                        if (strlink.startsWith("//")) {
                            strlink = "http:" + strlink;
                        }
                        // m3u8 anywhere in the link selects HLS, so a link naming both extensions
                        // is treated as a playlist.
                        if (strlink.contains("m3u8")){
                            final MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                            // Each load builds a new HTTP data source with a fixed browser user
                            // agent. Its Referer is the page URL itself, not the referer split off
                            // from the extra.
                            final MediaSource videoSource = new HlsMediaSource.Factory(() -> {
                                final DefaultHttpDataSource defaultHttpDataSource = new DefaultHttpDataSource("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                                assert finalUrl != null;
                                defaultHttpDataSource.setRequestProperty("Referer", finalUrl);
                                return defaultHttpDataSource;
                            }).createMediaSource(mediaItem);
                            simpleExoPlayer.setMediaSource(videoSource);
                        } else {
                            final MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                            final MediaSource videoSource = new ProgressiveMediaSource.Factory(() -> {
                                final DefaultHttpDataSource defaultHttpDataSource = new DefaultHttpDataSource("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                                assert finalUrl != null;
                                defaultHttpDataSource.setRequestProperty("Referer", finalUrl);
                                return defaultHttpDataSource;
                            }).createMediaSource(mediaItem);
                            simpleExoPlayer.setMediaSource(videoSource);
                        }
                        // prepare then setPlayWhenReady starts playback as soon as enough media is
                        // buffered, with no quality dialog.
                        simpleExoPlayer.prepare();
                        simpleExoPlayer.setPlayWhenReady(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> Log.d("ERROR", "error => " + error.toString())
        ) {
            @Override
            public Map<String, String> getHeaders() {
                final Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                params.put("X-Requested-With", "XMLHttpRequest");
                params.put("Referer", finalRef);
                return params;
            }
        };
        queue.add(getRequest);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // The player view handles keys such as D-pad presses first, and the activity only gets the
        // keys it ignores.
        return videoPlayer.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests are cancelled before release, so no reply sets media on a released
        // player.
        queue.cancelAll(request -> true);
        queue.stop();
        simpleExoPlayer.release();
    }

    public void hideToolBr() {
        final int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // True only when the sticky immersive bit is already set, because OR-ing it in then leaves
        // the flags unchanged.
        final boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            Log.i("syncstate", "Turning immersive mode mode off. ");
        } else {
            Log.i("syncstate", "Turning immersive mode mode on.");
        }
        // Each XOR toggles one flag, so a single call on a plain window turns on hidden
        // navigation, full screen and sticky immersive mode.
        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }
}

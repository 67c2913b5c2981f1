/*
 * Plays a web TV video full screen in ExoPlayer, starting from the intent's "url" extra.
 * resolveVideoUrl reads VideoUrl and VideoSmilUrl from the page's JSON and builds a secure-token
 * URL from them; it skips this step when the URL already contains "videotoken". fetchStream then
 * takes the last matching mp4 or m3u8 "Url" value from the token response. setUpExoPLayer plays
 * that value directly, or for m3u8 downloads the master playlist and lets the user choose a
 * variant in a dialog. Every stage uses the same Volley queue, and the player field stays null
 * until setUpExoPLayer runs.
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
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.UriUtil;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Atv extends AppCompatActivity {
    private PlayerView videoPlayer;
    private SimpleExoPlayer simpleExoPlayer;
    /**
     * Shared by all three request stages; onDestroy cancels everything still pending in it.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_oynatici);
        hideToolBr();
        videoPlayer = findViewById(R.id.exo_player);
        // The queue must exist before resolveVideoUrl, which adds a request right away. A missing
        // "url" extra makes its first contains call throw a NullPointerException.
        queue = Volley.newRequestQueue(this);
        resolveVideoUrl(getIntent().getStringExtra("url"));
    }

    /**
     * Each call builds a new player and attaches it to the view. In the m3u8 branch the player
     * stays idle until the user picks a variant.
     */
    private void setUpExoPLayer(String url) {
        // Create the player
        simpleExoPlayer = new SimpleExoPlayer.Builder(this)
                .build();
        videoPlayer.setPlayer(simpleExoPlayer);

        Uri videoURI;

        // Only the progressive branch uses this factory with the "turkvod" agent. HLS variants use
        // DefaultHttpDataSourceFactory with the system http.agent property instead.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "turkvod"));

        if (url.contains("m3u8")) {
            StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                    response -> {
                        try {
                            String Main_url = url.substring(0, url.lastIndexOf("/")) + "/";
                            List<String> kalite = new ArrayList<>();
                            List<String> link = new ArrayList<>();
                            String kalite_secenek;
                            String regexvideo;

                            // The adapters wrap the two lists by reference, so entries added by
                            // the loop below appear in the dialog. Only the labels are shown; link
                            // is read by index.
                            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.list_item, kalite);
                            ArrayAdapter<String> linkAdapter = new ArrayAdapter<>(this, R.layout.list_item, link);
                            // If any RESOLUTION= appears, the label is the height; otherwise it is
                            // the BANDWIDTH value. Group 2 is the text between the first
                            // whitespace after the attribute and the next whitespace. For example,
                            // "RESOLUTION=640x360\nlow.m3u8\n" gives label "360" and link
                            // "low.m3u8". The last URI matches only if whitespace follows it.
                            if (response.contains("RESOLUTION=")) {
                                regexvideo = "RESOLUTION=\\d+x(\\d+).*?[\\r\\n\\t\\s](.*?)[\\r\\n\\t\\s]";
                            } else {
                                regexvideo = "BANDWIDTH=(\\d+).*?[\\r\\n\\t\\s](.*?)[\\r\\n\\t\\s]";
                            }
                            Pattern pattern = Pattern.compile(regexvideo, Pattern.DOTALL);
                            Matcher matcher = pattern.matcher(response);
                            while (matcher.find()) {
                                kalite_secenek = matcher.group(1);
                                kalite.add(kalite_secenek);

                                String video_link = matcher.group(2);
                                video_link = UriUtil.resolve(Main_url, video_link);
                                link.add(video_link);

                            }
                            // If nothing matched, the dialog still opens, with an empty list.
                            // Because both lists were filled in the same loop, the tapped index
                            // picks the link at the same position.
                            AlertDialog.Builder builderSingle = new AlertDialog.Builder(Atv.this, R.style.AppCompatAlertDialogStyle);
                            builderSingle.setTitle("Kalite Seçimi:");
                            builderSingle.setAdapter(arrayAdapter, (dialog, which) -> {
                                String strlink = linkAdapter.getItem(which);
                                MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                                HlsMediaSource videoSource = new HlsMediaSource.Factory(new DefaultHttpDataSourceFactory(System.getProperty("http.agent"))).createMediaSource(mediaItem);
                                simpleExoPlayer.setMediaSource(videoSource);
                                simpleExoPlayer.prepare();
                                simpleExoPlayer.setPlayWhenReady(true);
                            });

                            builderSingle.show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        // error
                        Log.d("ERROR", "error => " + error.toString());
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                    params.put("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.5,en;q=0.3");

                    return params;
                }
            };
            queue.add(getRequest);
        } else {
            // A URL without m3u8 starts playing at once as progressive media.
            videoURI = Uri.parse(url);
            MediaItem mediaItem = new MediaItem.Builder().setUri(videoURI).build();
            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            simpleExoPlayer.setMediaSource(videoSource);
            simpleExoPlayer.prepare();
            simpleExoPlayer.setPlayWhenReady(true);
        }

    }

    /**
     * Requests the token URL with a fixed browser User-Agent and the live page as Referer, then
     * returns the stream URL through setUpExoPLayer.
     */
    private void fetchStream(String url) {

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    String strlink = "";

                    String response1 = response.replace("\\", "");

                    try {
                        String videoregex;
                        // The choice is made on the raw response, so any "mp4" anywhere selects
                        // the mp4 pattern. That pattern matches every key ending in Url, and the
                        // loop keeps only the last match.
                        if (response.contains("mp4")) {
                            videoregex = "Url\":\"(.+?mp4.*?)\"";
                        } else {
                            videoregex = "Url\":\"(.+?m3u8.*?)\"";
                        }
                        Pattern pattern = Pattern.compile(videoregex, Pattern.DOTALL);
                        Matcher m = pattern.matcher(response1);
                        while (m.find()) {
                            strlink = m.group(1);
                        }
                        assert strlink != null;
                        strlink = strlink.replace("http:", "https:");
                        setUpExoPLayer(strlink);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                },
                error -> {
                    // error
                    Log.d("ERROR", "error => " + error.toString());
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                params.put("Referer", "http://www.atv.com.tr/webtv/canli-yayin");

                return params;
            }
        };
        queue.add(getRequest);
    }

    /**
     * A URL containing "videotoken" is sent straight to fetchStream. Any other URL first fetches
     * the page to build the token URL.
     */
    private void resolveVideoUrl(String url) {
        if (url.contains("videotoken")) {
            fetchStream(url);
        } else {
            StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                    response -> {
                        String url1 = null;
                        String url2 = null;
                        String url3;

                        // DOTALL lets the gap between VideoUrl and the VideoSmilUrl after it cross
                        // line breaks. If there are several pairs, the loop keeps the last one.
                        final String regex = "\"VideoUrl\":\"([^\"]+)\".*?\"VideoSmilUrl\":\"([^\"]+)\"";

                        try {
                            Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
                            Matcher matcher = pattern.matcher(response);

                            while (matcher.find()) {
                                url1 = matcher.group(1);
                                url2 = matcher.group(2);
                            }

                            url3 = "https://securevideotoken.tmgrup.com.tr/webtv/secure?url=" + url1 + "&url2=" + url2;
                            url3 = url3.replace("http:", "https:");
                            fetchStream(url3);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        // error
                        Log.d("ERROR", "error => " + error.toString());
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                    params.put("Referer", "http://www.atv.com.tr/");

                    return params;
                }
            };
            queue.add(getRequest);
        }
    }

    /**
     * The player view gets key events first, so D-pad and remote keys reach its controls; keys it
     * does not handle go to the activity.
     */
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        return videoPlayer.dispatchKeyEvent(keyEvent) || super.dispatchKeyEvent(keyEvent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling pending requests stops Volley from delivering responses that would otherwise
        // create a player or show a dialog after the activity is gone.
        queue.cancelAll(request -> true);
        queue.stop();
        // The player exists only once a stream URL has been resolved
        if (simpleExoPlayer != null) {
            simpleExoPlayer.release();
        }
    }

    /**
     * Each XOR flips one flag. On a window without them this turns on hidden navigation,
     * fullscreen and sticky immersive mode; on a window that already has them it turns them off.
     * The immersive check only chooses which log message to write.
     */
    public void hideToolBr() {
        // The UI options currently enabled are represented by a bitfield.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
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

        // Sticky immersive mode, toggled together with the two flags above
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }
}

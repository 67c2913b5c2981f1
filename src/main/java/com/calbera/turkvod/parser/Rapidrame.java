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
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.UriUtil;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Rapidrame extends AppCompatActivity {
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

            // The extra "url" must be present; a null value throws here. Only URLs containing
            // ".m3u8" go to the HLS-variant path, and everything else goes through page scraping.
            if (getIntent().getStringExtra("url").contains(".m3u8")) {
                m3u8ExoPLayer(getIntent().getStringExtra("url"));

            } else {

                setUpExoPLayer(getIntent().getStringExtra("url"));
            }


    }

    /**
     * Fetches the embed page, pulls a stream link out of it with a host-specific pattern and plays
     * it as HLS. The page is fetched with a browser-like user agent and the host's Referer.
     */
    private void setUpExoPLayer(String url) {
        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(Rapidrame.this, Util.getUserAgent(Rapidrame.this, "turkvod"));

        String regvid = "";
        String ref = "";

        // Each known host fixes both the link pattern and the Referer to send. If neither host
        // test matches, regvid stays empty and that pattern has no group 1. group(1) then throws,
        // and the catch below ends the handler without playback.
        if (url.contains("closeload")) {
            regvid = "\"contentUrl\": \"([^\"]+)\"";
            ref = "https://filmmakinesi.pw/";
            url = url.replace("http:","https:");
        }

        // Because this test comes second, it overrides the closeload settings when a URL matches
        // both.
        if (url.contains("rapidrame") || url.contains("hdfilmcehennemi.tv/player") ) {
            ref = "https://www.hdfilmcehennemi.tv/";
            regvid = "sources:(?:|\\s+)\\[\\{(?:|\\s+)file:(?:|\\s+)\"([^\"]+)\"(?:|\\s+)\\}\\]";
            if (url.contains("#Referer") || url.contains("::ref::")) {
                Pattern pattern2 = Pattern.compile("(http.*?)(?:#Referer=|::ref::)(.*?)(?:$|&)", Pattern.MULTILINE | Pattern.DOTALL);
                Matcher matcher2 = pattern2.matcher(url);
                while (matcher2.find()) {
                    url = matcher2.group(1);
                    ref = matcher2.group(2);
                }
            }
        }

        String finalRegvid = regvid;
        String finalRef = ref;
        StringRequest getRequest = new StringRequest(Request.Method.GET, url, response -> {
            try {
                if (response.contains("eval(function(p,a,c,k,e,d)")) {
                    // Escaping backslashes are dropped first, so the packer call and its arguments
                    // match as plain text.
                    String response1 = response.replace("\\", "");
                    // Each packed script runs to the closing script tag or to the end of its line,
                    // whichever comes first.
                    Pattern pattern = Pattern.compile("(eval\\(function\\(p,a,.*?)(?:</script>|\\n)", Pattern.MULTILINE | Pattern.DOTALL);
                    Matcher matcher = pattern.matcher(response1);
                    StringBuilder packed = new StringBuilder();
                    while (matcher.find()) {
                        String jspack = matcher.group(1);
                        JsUnpacker jsUnpacker = new JsUnpacker(jspack);
                        // Only blocks the unpacker recognises are expanded; others are skipped
                        // silently.
                        if (jsUnpacker.detect()) {
                            packed.append(jsUnpacker.unpack());
                        }
                    }
                    // The unpacked code is appended rather than substituted, so the link pattern
                    // searches both the raw page and the unpacked script.
                    response += packed.toString();
                }

                  // When a download page is linked, it is opened for the quality list. Parsing
                  // still continues below, so the page's stream link may also be set on the
                  // player.
                  if (response.contains("/download/")) {
                    String downurl = "";
                    Pattern pattern21 = Pattern.compile("(/download/[^\"]+)\"", Pattern.MULTILINE | Pattern.DOTALL);
                    Matcher matcher21 = pattern21.matcher(response);
                    while (matcher21.find()) {

                        // Only the last "/download/" match is kept. The path is joined to a fixed
                        // host.
                        downurl = "https://cehennempass.pw" + matcher21.group(1);

                    }

                    downloadurl(downurl);
                }
                String strlink = "";
                Pattern pattern21 = Pattern.compile(finalRegvid, Pattern.MULTILINE | Pattern.DOTALL);
                Matcher matcher21 = pattern21.matcher(response);
                while (matcher21.find()) {

                    // The last match wins. JSON-style backslash escapes are removed from the link.
                    strlink = Objects.requireNonNull(matcher21.group(1)).replace("\\", "");

                }

                // Protocol-relative links ("//cdn/x") get an https scheme so the player can open
                // them.
                if (strlink.startsWith("//")) {
                    strlink = "https:" + strlink;
                }
                // "master.txt" playlists are played as HLS with a fixed Referer and Origin. The
                // Referer worked out above is not used for them.
                if (strlink.contains("master.txt")) {
                    MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                    HlsMediaSource videoSource =
                            new HlsMediaSource.Factory(() -> {
                                DefaultHttpDataSource dataSource = new DefaultHttpDataSource("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                                dataSource.setRequestProperty("Referer", "https://closeload.com/");
                                dataSource.setRequestProperty("Origin", "https://closeload.com/");
                                return dataSource;
                            }).createMediaSource(mediaItem);
                    simpleExoPlayer.setMediaSource(videoSource);
                    simpleExoPlayer.prepare();
                    simpleExoPlayer.setPlayWhenReady(true);

                } else {
                    // All other links are also treated as HLS. They use the default factory, which
                    // sends no Referer.
                    MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                    HlsMediaSource videoSource =
                            new HlsMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(mediaItem);
                    simpleExoPlayer.setMediaSource(videoSource);
                    simpleExoPlayer.prepare();
                    simpleExoPlayer.setPlayWhenReady(true);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }, error -> {
            Log.d("ERROR", "error => " + error.toString());

        }) {



            // These headers apply only to the page request, not to the player's segment requests.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                params.put("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.5,en;q=0.3");
                params.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                params.put("Accept", "text/html");
                params.put("charset", "utf-8");
                // finalRef is an empty string when no host or URL suffix set it.
                params.put("Referer", finalRef);
                return params;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(getRequest);
    }
    /**
     * Plays an HLS URL. If the playlist lists variants, it offers them in a quality dialog;
     * otherwise it plays the URL directly. A URL that matches none of the HLS markers is played as
     * a progressive stream.
     */
    private void m3u8ExoPLayer(String url) {
        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);
        String ref="";

        // From onCreate this method is reached only with ".m3u8" in the URL, so this first test
        // always holds there.
        if (url.contains("m3u8") || url.contains("fmt=hls") || url.contains("molystream")) {
            if (url.contains("#Referer") || url.contains("::ref::")) {

                Pattern pattern2 = Pattern.compile("(http.*?)(?:#Referer=|::ref::)(.*?)(?:$|&)", Pattern.MULTILINE | Pattern.DOTALL);
                Matcher matcher2 = pattern2.matcher(url);
                while (matcher2.find()) {
                    url = matcher2.group(1);
                    ref =  matcher2.group(2);
                }

            }
            String finalUrl = url;
            String finalRef = ref;
            StringRequest getRequest = new StringRequest(Request.Method.GET, url, response -> {
                try {
                    assert finalUrl != null;
                    String regexvideo = "";
                    final ArrayAdapter<String> kalite = new ArrayAdapter<String>(Rapidrame.this, R.layout.list_item);
                    final ArrayAdapter<String> link = new ArrayAdapter<String>(Rapidrame.this, R.layout.list_item);
                    // RESOLUTION is preferred over BANDWIDTH. For
                    // "RESOLUTION=1280x720,...\nlow.m3u8\n" the label is "720" and the link is
                    // "low.m3u8". The URI line must be followed by whitespace to match.
                    if (response.contains("RESOLUTION=")) {
                        regexvideo = "RESOLUTION=\\d+x(\\d+).*?[\\r\\n\\t\\s](.*?)[\\r\\n\\t\\s]";

                    }else if (response.contains("BANDWIDTH=")) {
                        regexvideo = "BANDWIDTH=(\\d+).*?[\\r\\n\\t\\s](.*?)[\\r\\n\\t\\s]";
                    }
                    else {

                        MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(finalUrl)).build();
                        HlsMediaSource videoSource =
                                new HlsMediaSource.Factory(() -> {
                                    DefaultHttpDataSource dataSource = new DefaultHttpDataSource("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                                    assert finalRef != null;
                                    dataSource.setRequestProperty("Referer", finalRef);
                                    return dataSource;
                                }).createMediaSource(mediaItem);
                        simpleExoPlayer.setMediaSource(videoSource);
                        simpleExoPlayer.prepare();
                        simpleExoPlayer.setPlayWhenReady(true);
                    }
                    Pattern pattern21 = Pattern.compile(regexvideo, Pattern.MULTILINE | Pattern.DOTALL);
                    Matcher matcher21 = pattern21.matcher(response);
                    while (matcher21.find()) {
                        String linko = matcher21.group(2);
                        assert linko != null;
                        // Lines whose captured text holds "URI=" are tag lines rather than variant
                        // URIs, so they are left out of the list.
                        if (linko.contains("URI=")) continue;

                        // The two adapters are filled in step, so a list position maps a label to
                        // its link.
                        kalite.add(matcher21.group(1));
                        link.add(matcher21.group(2));
                    }
                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(Rapidrame.this, R.style.AppCompatAlertDialogStyle);
                    builderSingle.setTitle("Kalite Seçimi:");
                    builderSingle.setAdapter(kalite, (dialog, which) -> {
                        // A relative entry is resolved against the playlist URL; an absolute one is
                        // used as written.
                        String strlink = UriUtil.resolve(finalUrl, link.getItem(which));
                        MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                        HlsMediaSource videoSource =
                                new HlsMediaSource.Factory(() -> {
                                    DefaultHttpDataSource dataSource = new DefaultHttpDataSource("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                                    assert finalRef != null;
                                    dataSource.setRequestProperty("Referer", finalRef);
                                    return dataSource;
                                }).createMediaSource(mediaItem);

                        simpleExoPlayer.setMediaSource(videoSource);
                        simpleExoPlayer.prepare();
                        simpleExoPlayer.setPlayWhenReady(true);

                    });
                    builderSingle.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }, error -> {
                Log.d("ERROR", "error => " + error.toString());

            }) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                    params.put("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.5,en;q=0.3");
                    params.put("Referer", finalRef);
                    return params;
                }

            };
            // Add the request to the RequestQueue.
            queue.add(getRequest);
        } else {
            // Non-HLS URLs play progressively. The Referer is sent even when it is empty.
            MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(url)).build();
            String finalRef1 = ref;
            ProgressiveMediaSource videoSource =
                    new ProgressiveMediaSource.Factory(() -> {
                        DefaultHttpDataSource dataSource = new DefaultHttpDataSource("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                        dataSource.setRequestProperty("Referer", finalRef1);
                        return dataSource;
                    }).createMediaSource(mediaItem);
            simpleExoPlayer.setMediaSource(videoSource);
            simpleExoPlayer.prepare();
            simpleExoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Reads a download page and offers its per-resolution links in a quality dialog. This releases
     * simpleExoPlayer and replaces it with a new player.
     */
    private void downloadurl(String url) {
        simpleExoPlayer.release();
        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(Rapidrame.this, Util.getUserAgent(Rapidrame.this, "turkvod"));
        StringRequest getRequest = new StringRequest(Request.Method.GET, url, response -> {
            try {
                final ArrayAdapter<String> kalite = new ArrayAdapter<String>(Rapidrame.this, R.layout.list_item);
                final ArrayAdapter<String> link = new ArrayAdapter<String>(Rapidrame.this, R.layout.list_item);
                // Matches an anchor followed by a label such as "1080p". The path and label become
                // one list entry.
                Pattern pattern2 = Pattern.compile("(/download[^\"]+)\">\\s+(\\d+p)", Pattern.MULTILINE | Pattern.DOTALL);
                Matcher matcher2 = pattern2.matcher(response);
                while (matcher2.find()) {
                    kalite.add(matcher2.group(2));
                    // Paths are joined to the same fixed host used by the caller.
                    link.add("https://cehennempass.pw" + matcher2.group(1));

                }

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(Rapidrame.this, R.style.AppCompatAlertDialogStyle);
                builderSingle.setTitle("Kalite Seçimi:");

                builderSingle.setAdapter(kalite, (dialog, which) -> {
                    String strlink = link.getItem(which);

                    MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                    ProgressiveMediaSource videoSource =
                            new ProgressiveMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(mediaItem);
                    simpleExoPlayer.setMediaSource(videoSource);
                    simpleExoPlayer.prepare();
                    simpleExoPlayer.setPlayWhenReady(true);

                });
                builderSingle.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }, error -> {
            Log.d("ERROR", "error => " + error.toString());

        }) {


            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                params.put("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.5,en;q=0.3");


                return params;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(getRequest);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player view handles remote and keyboard keys first; the activity gets only the keys
        // it leaves unhandled.
        return videoPlayer.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        queue.cancelAll(request -> true);
        queue.stop();
        // Only the player currently held in simpleExoPlayer is released.
        simpleExoPlayer.release();

    }

    /**
     * Toggles fullscreen immersive mode.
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


        // XOR flips each flag. If immersive mode is already on, these lines turn the flags off
        // instead of on.
        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;


        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }


}

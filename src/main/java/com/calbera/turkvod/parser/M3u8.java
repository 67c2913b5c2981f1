/*
 * Chooses a playback path from the intent's "url" extra. URLs for one disk-download host lose any
 * "#Referer=" suffix and play as progressive video. HLS-like URLs have the suffix split into
 * address and referer, and their playlist is fetched with Volley. The response then picks between
 * direct HLS playback and a quality dialog of variant URIs. Anything else plays progressively with
 * a Referer header. All paths share the player field, which setUpExoPLayer2 may swap for a new
 * instance; onDestroy releases whichever is current.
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
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.UriUtil;
import com.google.android.exoplayer2.util.Util;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class M3u8 extends AppCompatActivity {
    private SimpleExoPlayer simpleExoPlayer;


    private PlayerView videoPlayer;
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
    /**
     * Replaces the process-wide default socket factory of HttpsURLConnection with one from a new
     * TLS context. The null arguments give the platform's default key and trust managers. It
     * affects every later HttpsURLConnection in the app; on failure the old factory stays.
     */
    public void handleSSLHandshake() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ignored) {
        }
    }
    /**
     * Routes by substring checks in order: the disk-download marker first, then "m3u8", "fmt=hls"
     * or the stream-host marker, then everything else. Only the middle path makes a network
     * request; the others set a source right away.
     */
    private void setUpExoPLayer(String url){

        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);

        String yanurl = url;
        if (yanurl.contains("downloader.disk.yandex")) {
            // the url may carry a referer as a "#Referer=..." suffix
            if (yanurl.contains("#Referer")) {
                Pattern pattern2 = Pattern.compile("(http.*?)#Referer=(.*?)(?:$|&)", Pattern.DOTALL);
                Matcher matcher2 = pattern2.matcher(url);
                while (matcher2.find()) {
                    yanurl = matcher2.group(1);
                }
            }
            // Only the bare address is used here; the referer part is dropped.
            setUpExoPLayer3(yanurl);
        }else {

            // Changes only if a "#Referer=" suffix or the stream-host rule below sets it; it goes
            // out as the Referer header on every request in this branch.
            String ref ="";
            if (url.contains("m3u8") || url.contains("fmt=hls") || url.contains("molystream")) {
                if (url.contains("#Referer")) {
                    Pattern pattern2 = Pattern.compile("(http.*?)#Referer=(.*?)(?:$|&)", Pattern.DOTALL);
                    Matcher matcher2 = pattern2.matcher(url);
                    while (matcher2.find()) {
                        url = matcher2.group(1);
                        ref = matcher2.group(2);
                    }
                }
                assert url != null;
                String useragent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0";
                // This host overrides both values, even a referer taken from the suffix.
                if (url.contains("molystream")) {
                    ref = "https://dbx.molystream.org/";
                    useragent ="Mozilla/5.0";
                }
                // prepare the Request

                String finalUrl = url;
                // Copies for the lambdas below, which need effectively final variables; url and
                // ref are reassigned above.
                String finalRef = ref;
                String finalUseragent = useragent;
                StringRequest getRequest = new StringRequest(Request.Method.GET,url,
                        response -> {
                            // Text listing .ts segments is a media playlist, not a master, so it
                            // is played directly on a fresh player. The handler still goes on to
                            // parse the same text below.
                            if (response.contains(".ts")) {
                                setUpExoPLayer2(finalUrl);
                            }
                            try {
                                assert finalUrl != null;
                                String Main_url = finalUrl.substring(0, finalUrl.lastIndexOf("/"))+"/";
                                if (finalUrl.contains("fmt=hls")){
                                    Main_url="";
                                }
                                String regexvideo = "";
                                ArrayAdapter<String> kalite = new ArrayAdapter<>(this, R.layout.list_item);
                                ArrayAdapter<String> link = new ArrayAdapter<>(this, R.layout.list_item);
                                // The lazy .*? lets other attributes follow the number on that
                                // line. For "RESOLUTION=1280x720,CODECS=x\nhd.m3u8\n", group 1 is
                                // "720" and group 2 is "hd.m3u8".
                                if (response.contains("RESOLUTION=")) {
                                    regexvideo = "RESOLUTION=\\d+x(\\d+).*?[\\r\\n\\t\\s](.*?)[\\r\\n\\t\\s]";
                                } else if (response.contains("BANDWIDTH=")) {
                                    regexvideo = "BANDWIDTH=(\\d+).*?[\\r\\n\\t\\s](.*?)[\\r\\n\\t\\s]";
                                } else {
                                    // With neither tag the url itself is started at once as HLS,
                                    // with the browser user agent and the referer header.
                                    MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(finalUrl)).build();
                                    HlsMediaSource videoSource = new HlsMediaSource.Factory(() -> {
                                        DefaultHttpDataSource defaultHttpDataSource = new DefaultHttpDataSource("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                                        assert finalRef != null;
                                        defaultHttpDataSource.setRequestProperty("Referer", finalRef);
                                        return defaultHttpDataSource;
                                    }).createMediaSource(mediaItem);
                                    simpleExoPlayer.setMediaSource(videoSource);
                                    simpleExoPlayer.prepare();
                                    simpleExoPlayer.setPlayWhenReady(true);
                                }

                                // The stream host also gets an empty base, so its variant URIs are
                                // not joined to the playlist folder.
                                if (finalUrl.contains("molystream")) {
                                    Main_url = "";
                                }

                                Pattern pattern2 = Pattern.compile(regexvideo, Pattern.DOTALL);
                                Matcher matcher2 = pattern2.matcher(response);
                                while (matcher2.find()) {
                                    kalite.add(matcher2.group(1));
                                    link.add(UriUtil.resolve(Main_url, matcher2.group(2)));
                                }
                                AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                                builderSingle.setTitle("Kalite Seçimi:");


                                builderSingle.setAdapter(kalite, (dialog, which) -> {
                                    String strlink = link.getItem(which);
                                    // Runs before the source is built, so the new socket factory
                                    // is already in place when the player opens its HTTPS
                                    // connections.
                                    if (finalUrl.contains("molystream")) {
                                        handleSSLHandshake();
                                    }
                                    MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                                    // Every data source this factory makes carries the same user
                                    // agent and referer as the playlist request, so variant and
                                    // segment requests match it.
                                    HlsMediaSource videoSource = new HlsMediaSource.Factory(() -> {
                                        DefaultHttpDataSource defaultHttpDataSource = new DefaultHttpDataSource(finalUseragent);
                                        assert finalRef != null;
                                        defaultHttpDataSource.setRequestProperty("Referer", finalRef);
                                        return defaultHttpDataSource;
                                    }).createMediaSource(mediaItem);
                                    simpleExoPlayer.setMediaSource(videoSource);
                                    simpleExoPlayer.prepare();
                                    simpleExoPlayer.setPlayWhenReady(true);


                                });
                                builderSingle.show();
                            }catch (Exception e){
                                e.printStackTrace();
                            }


                        }, error -> {
                    // error
                    Log.d("ERROR","error => "+error.toString());
                }
                ) {
                    // Headers for the playlist GET only: the chosen user agent and referer, plus a
                    // Turkish-first Accept-Language.
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String>  params = new HashMap<>();
                        params.put("User-Agent", finalUseragent);
                        params.put("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.5,en;q=0.3");

                        params.put("Referer", finalRef);
                        return params;
                    }
                };
                queue.add(getRequest);
            }else {


                // Not HLS-like, so the url is played as a progressive file with a plain user
                // agent. ref was never set on this path, since only the HLS branch parses the
                // suffix.
                MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(url)).build();
                String finalRef1 = ref;
                ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(()->{
                    DefaultHttpDataSource defaultHttpDataSource = new DefaultHttpDataSource("Mozilla/5.0");
                    defaultHttpDataSource.setRequestProperty("Referer", finalRef1);
                    return  defaultHttpDataSource;
                }).createMediaSource(mediaItem);
                simpleExoPlayer.setMediaSource(videoSource);
                simpleExoPlayer.prepare();
                simpleExoPlayer.setPlayWhenReady(true);
            }
        }
    }
    /**
     * Releases the first player, then builds a second one and attaches it to the view.
     */
    private void setUpExoPLayer2(String url){
        try {
            // The new player uses a default data source with no Referer header, unlike the
            // playlist request.
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, ""));
            simpleExoPlayer.release();
            simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
            videoPlayer.setPlayer(simpleExoPlayer);
            MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(url)).build();
            HlsMediaSource videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            simpleExoPlayer.setMediaSource(videoSource);
            simpleExoPlayer.prepare();
            simpleExoPlayer.setPlayWhenReady(true);
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Plays url as a progressive file on the existing player with no extra headers; errors are
     * only printed.
     */
    private void setUpExoPLayer3(String url){
        try {
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, ""));
            MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(url)).build();
            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            simpleExoPlayer.setMediaSource(videoSource);
            simpleExoPlayer.prepare();
            simpleExoPlayer.setPlayWhenReady(true);
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * The player view gets each key first, so its controls handle remote presses; unhandled keys
     * fall through to the activity.
     */
    public boolean dispatchKeyEvent(KeyEvent keyevent) {
        if (videoPlayer.dispatchKeyEvent(keyevent) == true) {
            return true;
        }
        return super.dispatchKeyEvent(keyevent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests are cancelled first, so no response reaches the destroyed activity. The
        // release below frees whichever player is current, including one built by setUpExoPLayer2.
        queue.cancelAll(request -> true);
        queue.stop();
        simpleExoPlayer.release();
    }

    /**
     * XOR-toggles the hide-navigation, fullscreen and sticky-immersive flags on the decor view's
     * current value. From onCreate, where they are normally clear, the single call turns them on.
     */
    public void hideToolBr() {

        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // Set only when the sticky bit is already on, since OR-ing a set bit leaves the value
        // unchanged; it only selects the log message.
        final boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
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

/*
 * Plays a video whose stream link must first be scraped from a web page, choosing how to find it
 * from patterns in the URL and in each response. The activity reads a "url" extra and either
 * treats it as an hdfcdn:: stream descriptor or as a page URL joined to a referer by the literal
 * marker withreflink. GetPage fetches that page and hands off to GetPage2 (a POST source lookup),
 * GetPage3 (an iframe page) or setUpExoPLayer (a playlist plus referer), or plays an m3u8 itself;
 * setUpExoPLayer loops back into GetPage when a response mentions master.txt. All page and
 * playlist requests share one Volley queue, and each path that starts playback first replaces the
 * single shared ExoPlayer and sends a Referer header with every media load.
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
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.UriUtil;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Single-screen player; it keeps no state beyond the view, the current player and the request
 * queue, so each new lookup simply overwrites the player.
 */
public class Withreflink extends AppCompatActivity {
    /**
     * Player view from the layout; it receives key events first and is rebound to each newly built
     * player.
     */
    private PlayerView videoPlayer;
    /**
     * Current player, null until some path builds one; every builder releases the previous
     * instance first, so at most one is live.
     */
    private SimpleExoPlayer simpleExoPlayer;
    /**
     * One Volley queue for every page, playlist and source request; onDestroy cancels and stops
     * it.
     */
    private RequestQueue queue;

    /**
     * Routes the "url" extra: an hdfcdn:: descriptor already names the stream and its referer, so
     * it goes straight to setUpExoPLayer; anything else is a page URL, optionally followed by
     * withreflink and a referer, for GetPage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, since Android refuses window
        // features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_oynatici);
        hideToolBr();
        videoPlayer = findViewById(R.id.exo_player);
        queue = Volley.newRequestQueue(this);
        // getStringExtra returns null when the extra is absent and contains would then throw, so
        // callers must always supply "url".
        String videourl = getIntent().getStringExtra("url");
        if (videourl.contains("hdfcdn::")){
            setUpExoPLayer(videourl);
        }else{
            GetPage(videourl);
        }
    }

    /**
     * Installs, process-wide, an SSLContext built on the platform's default trust managers as the
     * default socket factory for HttpsURLConnection; a null KeyStore selects the system trust
     * store. Any failure is swallowed and the previous default stays in place. Only the plain m3u8
     * branch of GetPage calls it.
     */
    public void handleSSLHandshake() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ignored) {
        }
    }
    /**
     * A URL with none of the m3u8, hls or hdfcdn:: markers is played directly as a progressive
     * file. Otherwise the stream URL and referer are pulled out of the hdfcdn::URL::ref::REF form
     * or the URL#Referer=REF form, the URL is fetched as an HLS master playlist, and the user
     * picks a variant from a dialog.
     */
    private void setUpExoPLayer(String srci){
        // A fresh player is built at the start of every call, before any network work, so the
        // dialog callback below plays on this instance.
        if (simpleExoPlayer != null) simpleExoPlayer.release();
        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);
        String ref = "";

        if (!srci.contains("m3u8") && !srci.contains("hls") && !srci.contains("hdfcdn::")){
            MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(srci)).build();
            // ref is never reassigned on this branch, so the progressive source always sends an
            // empty Referer; the copy into a final local is what lets the anonymous factory
            // capture it.
            String finalRef1 = ref;
            // ExoPlayer calls createDataSource for each load, so every request for the file
            // carries the same user agent and Referer.
            DataSource.Factory factory = new DataSource.Factory() {
                @Override
                public DefaultHttpDataSource createDataSource() {
                    String agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0";
                    DefaultHttpDataSource defaultHttpDataSource = new DefaultHttpDataSource(agent);
                    defaultHttpDataSource.setRequestProperty("Referer", finalRef1);
                    return defaultHttpDataSource;
                }
            };

            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(mediaItem);
            simpleExoPlayer.setMediaSource(videoSource);

            simpleExoPlayer.prepare();
            simpleExoPlayer.setPlayWhenReady(true);

        }else{
            String src=srci;
            // Example: hdfcdn::URL::ref::REF&x gives src URL and ref REF, because the referer
            // group stops at the first & or at the end of input; when several descriptors match,
            // the loop keeps the last.
            if(srci.contains("hdfcdn::")) {
                Pattern pattern2 = Pattern.compile("hdfcdn::(http.*?)::ref::(.*?)(?:$|&)", Pattern.DOTALL);
                Matcher matcher2 = pattern2.matcher(srci);
                while (matcher2.find()) {
                    src = matcher2.group(1);
                    ref = matcher2.group(2);
                }
            }
            assert src != null;
            // This is the form GetPage builds for master.txt pages: A?s=3&d=#Referer=P gives src
            // A?s=3&d= and ref P up to its first &. It runs after the hdfcdn parse, so a URL
            // carrying both markers is split twice.
            if (src.contains("#Referer")) {

                Pattern pattern2 = Pattern.compile("(http.*?)#Referer=(.*?)(?:$|&)", Pattern.DOTALL);
                Matcher matcher2 = pattern2.matcher(src);
                while (matcher2.find()) {
                    src = matcher2.group(1);
                    ref = matcher2.group(2);
                }
            }

            // Volley delivers responses on the main thread, which is why they can show dialogs
            // and touch the player.
            String finalRef = ref;
            // finalUrl is both the base for resolving relative variant links and the page handed
            // back to GetPage.
            String finalUrl = src;
            // The playlist request sends the browser-like headers from getHeaders with the
            // extracted referer, or an empty string when none was found.
            StringRequest getRequest = new StringRequest(Request.Method.GET, src,
                    response -> {
                        Log.d("resssssssssssssssss", response);
                        try {

                            // A response mentioning master.txt is treated as a page, not a
                            // playlist: it goes back to GetPage with the same referer, whose
                            // master.txt branch builds a new #Referer descriptor and calls this
                            // method again.
                            if (response.contains("master.txt")){
                                GetPage(finalUrl + "withreflink"+finalRef);
                            }else{
                                assert finalUrl != null;
                                // Parallel adapters: kalite holds the labels shown in the dialog
                                // and link holds the URL at the same index, so both are always
                                // appended together.
                                ArrayAdapter<String> kalite = new ArrayAdapter<>(this, R.layout.list_item);
                                ArrayAdapter<String> link = new ArrayAdapter<>(this, R.layout.list_item);
                                String regexvideo;

                                // This handles two playlist layouts. When RESOLUTION is present,
                                // the label is the height and the link is the next http token.
                                // Otherwise the label is the BANDWIDTH value and the link is the
                                // next whitespace-delimited token, resolved against the playlist URL.
                                if (response.contains("RESOLUTION=")){regexvideo="RESOLUTION=\\d+x(\\d+)[\\r\\n\\t\\s+](http\\S+)";}else{regexvideo="BANDWIDTH=(\\d+).*?[\\r\\n\\t\\s](.*?)[\\r\\n\\t\\s]";}
                                // For RESOLUTION, the character class after the size matches
                                // exactly one whitespace or plus character, so the http link must
                                // follow the value directly. Example: RESOLUTION=1280x720, a
                                // newline, then an absolute URL gives label 720 and that URL.
                                Pattern pattern2 = Pattern.compile(regexvideo, Pattern.DOTALL);
                                Matcher matcher2 = pattern2.matcher(response);

                                while (matcher2.find()) {
                                    kalite.add(matcher2.group(1));
                                    // UriUtil.resolve leaves absolute links unchanged and joins
                                    // relative ones to the playlist URL, so a base ending in
                                    // /hls/master.m3u8 with the link 720.m3u8 gives a path ending
                                    // in /hls/720.m3u8.
                                    link.add(UriUtil.resolve(finalUrl, matcher2.group(2)));
                                }
                                // If no variant matched, the dialog still opens, with an empty
                                // list.
                                AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                                builderSingle.setTitle("Kalite Seçimi:");
                                // which is the tapped row and so the index into link; the chosen
                                // variant plays as HLS on the player built at the top of this
                                // call, sending the extracted referer.
                                builderSingle.setAdapter(kalite, (dialog, which) -> {
                                    String strlink = link.getItem(which);
                                    Log.d("strlinkkkkkkkkkkkk", strlink);
                                    Log.d("strlinkkkkkkkkkkkk", finalUrl);

                                    MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                                    DataSource.Factory factory = new DataSource.Factory() {
                                        @Override
                                        public DefaultHttpDataSource createDataSource() {
                                            String agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0";
                                            DefaultHttpDataSource defaultHttpDataSource = new DefaultHttpDataSource(agent);
                                            assert finalRef != null;
                                            defaultHttpDataSource.setRequestProperty("Referer", finalRef);
                                            return defaultHttpDataSource;
                                        }
                                    };
                                    HlsMediaSource videoSource = new HlsMediaSource.Factory(factory).createMediaSource(mediaItem);
                                    simpleExoPlayer.setMediaSource(videoSource);

                                    simpleExoPlayer.prepare();
                                    simpleExoPlayer.setPlayWhenReady(true);
                                });
                                builderSingle.show();
                            }

                        } catch (Exception e) {
                            // Any exception while parsing or building the dialog is only printed;
                            // nothing is shown to the user.
                            e.printStackTrace();
                        }
                    },
                    error -> {
                        // Network and HTTP errors are only logged, leaving the player without
                        // media.
                        Log.d("ERROR", "error => " + error.toString());
                    }
            ) {
                // Volley calls this when sending; the Referer value is the one captured from the
                // parse above.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    String agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0";
                    params.put("User-Agent", agent);
                    params.put("Accept","*/*");
                    params.put("Accept-Language","tr-TR,tr;q=0.8,en-US;q=0.5,en;q=0.3");
                    params.put("Connection","keep-alive");
                    params.put("Referer", finalRef);
                    return params;
                }
            };
            queue.add(getRequest);
        }
    }

    /**
     * The input is split at the literal withreflink: for PAGEwithreflinkREF, src is PAGE and ref
     * is REF up to the first whitespace or the end. Without the marker nothing matches and both
     * stay empty strings.
     */
    private void GetPage(String srci){
        Pattern pattern2 = Pattern.compile("(.*?)withreflink(.*?)(?:\\s|$|\\n|\\r|\\t)", Pattern.DOTALL);
        Matcher matcher2 = pattern2.matcher(srci);
        String ref="";
        String src="";
        while (matcher2.find()) {
            src= matcher2.group(1);
            ref= matcher2.group(2);

        }
        String finalRef = ref;
        String finalUrl = src;
        StringRequest getRequest = new StringRequest(Request.Method.GET, src,
                response -> {
                    Log.d("eeeeeeeeeeeeeee","oooooooooooooooooooo");
                    try {
                        // Removing every backslash turns JSON-escaped slashes such as \/ into /,
                        // so the patterns below can match URLs embedded in scripts.
                        String response1 = response.replace("\\","");
                        Log.d("eeeeeeeeeeeeeee", response1);
                        String link= "";
                        assert finalUrl != null;
                        // Branch order matters: the play.php test on the URL wins over the
                        // master.txt test on the response, which in turn wins over the
                        // hdxplayer.net test on the URL.
                        if (finalUrl.contains("play.php?vid=")){

                            String host="";
                            String vid="";
                            // host keeps everything before play.php, trailing slash included, and
                            // vid runs to the end; for H/play.php?vid=42, host is H/ and vid is
                            // 42, which GetPage2 turns into H/ajax_sources.php.
                            Pattern pattern3 = Pattern.compile("(http.*?)play.ph.*?vid=(.*?)$", Pattern.DOTALL);
                            Matcher matcher3 = pattern3.matcher(finalUrl);
                            while (matcher3.find()) {
                                host= matcher3.group(1);
                                vid= matcher3.group(2);

                            }
                            String alternative = "";
                            // The hidden alternative field is posted back with vid; if the page
                            // has no such field an empty string is sent.
                            Pattern pattern = Pattern.compile("id=\"alternative\" value=\"([^\"]+)\"", Pattern.DOTALL);
                            Matcher matcher = pattern.matcher(response1);
                            while (matcher.find()) {
                                alternative= matcher.group(1);


                            }
                            Log.d("eeeeeeeeeeeeeee","oooooooooooooooooooo");
                            GetPage2(finalUrl,host,vid,alternative);
                        }else if(response1.contains("master.txt")){
                            // Builds the HLS URL from three captures: player_base_url up to
                            // /player, the videoUrl value and the numeric videoServer. Example:
                            // base B, videoUrl /v/m and server 2 give B/v/m?s=2&d=.
                            Pattern pattern = Pattern.compile("player_base_url ?= ?\"(http.*?)/player[\\s\\S]*?videoUrl\":\"(.*?)\",\"videoServer\":\"(\\d+)\",", Pattern.DOTALL);
                            Matcher matcher = pattern.matcher(response1);
                            while (matcher.find()) {
                                String host = matcher.group(1);
                                String hls = matcher.group(2);
                                String videoServer = matcher.group(3);
                                link = host+hls+"?s="+videoServer+"&d=";
                            }
                            // The page URL travels as the referer through the #Referer suffix,
                            // which setUpExoPLayer splits off again before fetching the result as
                            // a master playlist.
                            setUpExoPLayer(link+"#Referer=" + finalUrl);
                        }else{
                            // Pages on this host embed the player in an iframe; the last iframe
                            // src found is fetched by GetPage3 with this page as referer.
                            if (finalUrl.contains("hdxplayer.net")){
                                Pattern pattern = Pattern.compile("iframe[^=]+src=[\"']([^\"']+)[\"']", Pattern.DOTALL);
                                Matcher matcher = pattern.matcher(response1);
                                while (matcher.find()) {
                                    link= matcher.group(1);
                                }
                                GetPage3(link,finalUrl);
                            }else{

                                    // Fallback: the last file: entry ending in m3u8, in either
                                    // quote style, is played directly as HLS with the referer
                                    // taken from the input.
                                    Pattern pattern = Pattern.compile("file:[\"']([^\"']+m3u8)[\"']", Pattern.DOTALL);
                                    Matcher matcher = pattern.matcher(response1);
                                    while (matcher.find()) {
                                        link= matcher.group(1);
                                    }

                                    // Runs before the player is built, so HTTPS connections opened
                                    // afterwards through HttpsURLConnection use the newly
                                    // installed default factory.
                                    handleSSLHandshake();
                                Log.d("srccccccccccccc", link);
                                    if (simpleExoPlayer != null) simpleExoPlayer.release();
                                    simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
                                    videoPlayer.setPlayer(simpleExoPlayer);
                                    MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(link)).build();
                                    DataSource.Factory factory = new DataSource.Factory() {
                                        @Override
                                        public DefaultHttpDataSource createDataSource() {
                                            String agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0";
                                            DefaultHttpDataSource defaultHttpDataSource = new DefaultHttpDataSource(agent);
                                            assert finalRef != null;
                                            defaultHttpDataSource.setRequestProperty("Referer", finalRef);
                                            return defaultHttpDataSource;
                                        }
                                    };

                                    HlsMediaSource videoSource = new HlsMediaSource.Factory(factory).createMediaSource(mediaItem);
                                    simpleExoPlayer.setMediaSource(videoSource);

                                    simpleExoPlayer.prepare();
                                    simpleExoPlayer.setPlayWhenReady(true);

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    Log.d("ERROR", "error => " + error.toString());
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                String agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0";
                params.put("User-Agent", agent);

                params.put("Referer", finalRef);

                return params;
            }
        };
        queue.add(getRequest);
    }

    /**
     * Asks the site's ajax_sources.php endpoint for one video's files. The POST carries vid and
     * alternative as form fields and the play.php page as Referer; the reply's file and label
     * pairs fill a quality dialog whose choice plays as a progressive file.
     */
    private void GetPage2(String finalUrl,String host, String vid,String alternative){
        final String url2= host + "ajax_sources.php";

        StringRequest getRequest = new StringRequest(Request.Method.POST, url2,
                response -> {
                    try {
                        String response1 = response.replace("\\","");
                        ArrayAdapter<String> kalite = new ArrayAdapter<>(this, R.layout.list_item);
                        ArrayAdapter<String> link = new ArrayAdapter<>(this, R.layout.list_item);
                        // Keys may be quoted or bare and whitespace may follow the comma, so both
                        // file":"U","label":"720p" and file:"U", label:"720p" match; group 1 is
                        // the link, group 2 the label shown.
                        Pattern pattern2 = Pattern.compile("file\"?:\"([^\"]+)\",(?:|\\s+)\"?label\"?:\"([^\"]+)\"", Pattern.DOTALL);
                        Matcher matcher2 = pattern2.matcher(response1);

                        while (matcher2.find()) {
                            kalite.add(matcher2.group(2));
                            link.add(matcher2.group(1));
                        }
                        // The new player is built before the dialog so the selection callback has
                        // an instance to use.
                        if (simpleExoPlayer != null) simpleExoPlayer.release();
                        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
                        videoPlayer.setPlayer(simpleExoPlayer);
                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                        builderSingle.setTitle("Kalite Seçimi:");
                        builderSingle.setAdapter(kalite, (dialog, which) -> {
                            String strlink = link.getItem(which);
                            MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                            DataSource.Factory factory = new DataSource.Factory() {
                                @Override
                                public DefaultHttpDataSource createDataSource() {
                                    String agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0";
                                    DefaultHttpDataSource defaultHttpDataSource = new DefaultHttpDataSource(agent);
                                    // Each media request sends the endpoint URL itself, not the
                                    // play.php page, as Referer.
                                    defaultHttpDataSource.setRequestProperty("Referer", url2);
                                    return defaultHttpDataSource;
                                }
                            };
                            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(factory).createMediaSource(mediaItem);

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
                    Log.d("ERROR", "error => " + error.toString());
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                String agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0";
                params.put("User-Agent", agent);
                params.put("Referer", finalUrl);

                return params;
            }

            // Volley encodes these as the form body of the POST.
            @Override
            protected Map<String,String> getParams(){
                Map<String,String> params = new HashMap<>();
                params.put("vid", vid);
                params.put("alternative",alternative);
                return params;
            }
        };

        queue.add(getRequest);
    }

    /**
     * Fetches the iframe page and plays the protocol-relative link it assigns, prefixed with
     * https, as a progressive file, sending the outer page as Referer for both the fetch and the
     * media loads.
     */
    private void GetPage3(String src,String finalUrl){

        StringRequest getRequest = new StringRequest(Request.Method.GET, src,
                response -> {
                    try {
                        String response1 = response.replace("\\","");
                        String link= "";
                        Pattern pattern2 = Pattern.compile("= ?[\"']//(.*?\\?id=.*?)[\"'<]", Pattern.DOTALL);
                        Matcher matcher2 = pattern2.matcher(response1);

                        while (matcher2.find()) {
                            link = matcher2.group(1);

                        }
                        if (simpleExoPlayer != null) simpleExoPlayer.release();
                        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
                        videoPlayer.setPlayer(simpleExoPlayer);

                        assert link != null;
                        String strlink = "https://"+link.replace(" ","").replace("'","").replace("\"","").replace("+","");
                        MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                        // The lambda serves as the DataSource.Factory, whose single method creates
                        // each HTTP source.
                        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(() -> {
                            String agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0";
                            DefaultHttpDataSource defaultHttpDataSource = new DefaultHttpDataSource(agent);
                            defaultHttpDataSource.setRequestProperty("Referer", finalUrl);
                            return defaultHttpDataSource;
                        }).createMediaSource(mediaItem);
                        simpleExoPlayer.setMediaSource(videoSource);

                        simpleExoPlayer.prepare();
                        simpleExoPlayer.setPlayWhenReady(true);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    Log.d("ERROR", "error => " + error.toString());
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                String agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0";
                params.put("User-Agent", agent);
                params.put("Referer", finalUrl);
                return params;
            }
        };
        queue.add(getRequest);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The player view sees each key first, so remote or keyboard media keys control playback;
        // keys it does not consume go to the activity's normal handling.
        return ( videoPlayer.dispatchKeyEvent(event) || super.dispatchKeyEvent(event) );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling every pending request stops Volley from delivering responses that would build
        // players or dialogs on a destroyed activity; stop then ends the queue's threads.
        queue.cancelAll(request -> true);
        queue.stop();
        // The player is only created once a response arrives
        if (simpleExoPlayer != null) {
            simpleExoPlayer.release();
        }
    }

    /**
     * Toggles the full-screen, hidden-navigation and sticky-immersive flags with XOR, so a call
     * from the default state hides the status and navigation bars and a second call would show
     * them again. The log line only reports whether sticky immersive was already set before the
     * toggle.
     */
    public void hideToolBr() {
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;

        // A flag is already set when OR-ing it in leaves the value unchanged.
        boolean isImmersiveModeEnabled =
                ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            Log.i("syncstate", "Turning immersive mode mode off. ");
        } else {
            Log.i("syncstate", "Turning immersive mode mode on.");
        }

        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

    }
}

/*
 * Plays a VK video. setUpExoPLayer normalises the incoming link to the video_ext.php form, reads
 * its oid and id parameters, and asks a separate parser service for the stream list. The reply is
 * scanned for mp4 entries keyed by resolution, which fill a quality dialog. A choice is loaded as
 * a progressive source through one shared data source factory. onCreate starts this chain with the
 * "url" extra, and onDestroy cancels pending requests and releases the player.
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
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Vkcom extends AppCompatActivity {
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
        String intentUrl = getIntent().getStringExtra("url");
        setUpExoPLayer(intentUrl);
    }

    /**
     * The steps run in order: rewrite the link, derive the service URL, create the player, then
     * request the list, whose handler builds the dialog.
     */
    private void setUpExoPLayer(String url) {
        String vkurl;
        if (!url.contains("oid")) {    //İKİNCİ TÜRL OLABİLECEK LİNKLERİ HAZIRLAMA
            Pattern vppattern = Pattern.compile("vk.com/video(.*?)_(.*?)$", Pattern.DOTALL);
            Matcher vpmatcher = vppattern.matcher(url);
            String oid = "";
            String id = "";
            while (vpmatcher.find()) {
                oid = vpmatcher.group(1);
                id = vpmatcher.group(2);
            }
            url = "http://vk.com/video_ext.php?oid=" + oid + "&id=" + id;
        }
        // Rewritten links and links that already carry oid are parsed the same way; a parameter
        // that is absent yields null, which the concatenation below turns into the text "null".
        Uri uri = Uri.parse(url);
        String vkvid = uri.getQueryParameter("oid");
        String vkid = uri.getQueryParameter("id");
        // The vid value joins the two parts with an underscore, so oid -123 and id 456 give
        // vid=-123_456.
        vkurl = "http://parser-service.example/10/aramalar/vk.php?vid=" + vkvid + "_" + vkid + "&box_mac=vk:ar:am:al:ar:vk";


        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);
        // Created once and shared by every quality choice; it sends a User-Agent built from the
        // "turkvod" name and no Referer.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "turkvod"));

        StringRequest getRequest = new StringRequest(Request.Method.GET, vkurl,
                response -> {
                    try {
                        // Backslashes are removed so escaped slashes in the reply do not break the
                        // URLs captured below.
                        String response1 = response.replace("\\", "");
                        ArrayAdapter<String> kalite = new ArrayAdapter<String>(this, R.layout.list_item);
                        ArrayAdapter<String> link = new ArrayAdapter<String>(this, R.layout.list_item);
                        Pattern filePattern = Pattern.compile("\"mp4_(\\d+)\":\"([^\"]+)\"", Pattern.DOTALL);
                        Matcher matcher = filePattern.matcher(response1);

                        while (matcher.find()) {
                            kalite.add(matcher.group(1).replace("mp4_", "") + "p");
                            link.add(matcher.group(2));
                        }
                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(Vkcom.this, R.style.AppCompatAlertDialogStyle);
                        builderSingle.setTitle("Kalite Seçimi:");
                        builderSingle.setAdapter(kalite, (dialog, which) -> {
                            String strlink = link.getItem(which);
                            MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                            // Every choice is treated as a progressive file; this class has no HLS
                            // path.
                            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                            simpleExoPlayer.setMediaSource(videoSource);
                            simpleExoPlayer.prepare();
                            simpleExoPlayer.setPlayWhenReady(true);
                        });
                        builderSingle.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> Log.d("ERROR", "error => " + error.toString())
        ) {
            // The service is called with its own fixed User-Agent rather than a browser one.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-Agent", "Mozilla/5.0 TURKvod-10");
                return params;
            }
        };
        queue.add(getRequest);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return videoPlayer.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling all pending requests stops the list reply from opening a dialog for the
        // destroyed activity.
        queue.cancelAll(request -> true);
        queue.stop();
        simpleExoPlayer.release();
    }

    /**
     * XOR toggles each of the three flags, so a window with none set ends up with hidden bars in
     * sticky immersive mode, and a repeat call would reveal them.
     */
    public void hideToolBr() {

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

        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

    }
}

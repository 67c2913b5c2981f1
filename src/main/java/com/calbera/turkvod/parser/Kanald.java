/*
 * Plays an HLS stream at a quality the user picks. onCreate sets up the view and a Volley queue,
 * then setUpExoPLayer downloads the master playlist named by the intent's "url" extra. It pulls
 * one label and one variant URI from each stream entry and shows the labels in a single-choice
 * dialog. Picking a row sets an HLS source on the shared player and starts it. onDestroy cancels
 * outstanding requests before releasing the player.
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
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.UriUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Kanald  extends AppCompatActivity {

    private SimpleExoPlayer simpleExoPlayer;
    private PlayerView videoPlayer;
    private RequestQueue queue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView; Android refuses window feature requests once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_oynatici);
        hideToolBr();
        videoPlayer = findViewById(R.id.exo_player);
        queue = Volley.newRequestQueue(this);
        setUpExoPLayer(getIntent().getStringExtra("url"));

    }
    /**
     * Builds an empty player bound to the view, then queues a GET for the playlist; its handler
     * runs on the main thread and opens the quality dialog. A url with no slash makes the
     * substring call throw inside the try, so the error is only printed.
     */
    private void setUpExoPLayer(final String url){

        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);
        // prepare the Request

        StringRequest getRequest = new StringRequest(Request.Method.GET,url,
                response -> {
                    try {
                        String Main_url = url.substring(0, url.lastIndexOf("/"))+"/";
                        String regexvideo;
                        ArrayAdapter<String> kalite = new ArrayAdapter<>(this, R.layout.list_item);

                        ArrayAdapter<String> link = new ArrayAdapter<>(this, R.layout.list_item);
                        // With RESOLUTION the label is the height, otherwise the bandwidth number.
                        // For "RESOLUTION=640x360\nlow/i.m3u8\n", group 1 is "360" and group 2 is
                        // "low/i.m3u8". The number must be followed directly by whitespace and the
                        // URI by a whitespace character, or the entry is skipped.
                        if (response.contains("RESOLUTION=")){
                            regexvideo = "RESOLUTION=\\d+x(\\d+)\\s+(.*?)[\\r\\n\\t\\s]";
                        }else {
                            regexvideo = "BANDWIDTH=(\\d+)\\s+(.*?)[\\r\\n\\t\\s]";
                        }
                        Pattern pattern2 = Pattern.compile(regexvideo, Pattern.DOTALL);
                        Matcher matcher2 = pattern2.matcher(response);
                        // kalite and link are filled in step, so the row index picked in the
                        // dialog selects the matching URI. If nothing matches, the dialog shows
                        // with no rows. A relative URI is resolved against the playlist's folder;
                        // an absolute one is kept as it is.
                        while (matcher2.find()) {
                            kalite.add(matcher2.group(1));
                            link.add(UriUtil.resolve(Main_url, matcher2.group(2)));
                        }

                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                        builderSingle.setTitle("Kalite Seçimi:");
                        builderSingle.setAdapter(kalite, (dialog, which) -> {
                            String strlink = link.getItem(which);
                            MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                            // Variant and segment requests send the system "http.agent" value as
                            // user agent, not the browser string used for the playlist request.
                            HlsMediaSource videoSource = new HlsMediaSource.Factory(new DefaultHttpDataSourceFactory(System.getProperty("http.agent"))).createMediaSource(mediaItem);
                            simpleExoPlayer.setMediaSource(videoSource);
                            simpleExoPlayer.prepare();
                            simpleExoPlayer.setPlayWhenReady(true);

                        });
                        builderSingle.show();
                    }catch (Exception e){
                        // Any parse or dialog failure is only printed, and the player stays empty.
                        e.printStackTrace();
                    }
                }, error -> {
            // error
            Log.d("ERROR","error => "+error.toString());
        }
        ) {
            // Volley adds these headers only to the playlist GET; requests the player makes later
            // do not carry them.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                params.put("Accept-Language", "tr-TR,tr;q=0.8,en-US;q=0.5,en;q=0.3");
                return params;
            }
        };
        queue.add(getRequest);
    }

    /**
     * The player view gets each key first, so its controls can react to remote presses; keys it
     * declines fall through to the activity.
     */
    public boolean dispatchKeyEvent(KeyEvent keyevent) {
        if(videoPlayer.dispatchKeyEvent(keyevent) == true) {
            return true;
        }
        return super.dispatchKeyEvent(keyevent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling first stops a pending playlist response from reaching this destroyed
        // activity, where it would try to show a dialog.
        queue.cancelAll(request -> true);
        queue.stop();
        simpleExoPlayer.release();
    }
    /**
     * Toggles the hide-navigation, fullscreen and sticky-immersive flags by XOR on whatever the
     * decor view already has. From onCreate, where these bits are normally clear, it turns them
     * on; a second call would turn them off.
     */
    public void hideToolBr() {

        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // True only when the sticky bit is already set, because OR-ing a set bit leaves the value
        // unchanged; it only chooses the log message.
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

        // Sticky immersive lets a swipe show the bars briefly, then hides them again without
        // clearing these flags.
        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }
}

/*
 * Plays a progressive video found in an embed page. The page named by the intent's "url" extra is
 * fetched with Volley and its backslashes are stripped. Each video URL and its quality label then
 * fill two parallel lists, and the labels are shown in a quality dialog. Picking a row plays that
 * URL through a progressive source built with the data source factory made before the request.
 * onDestroy cancels the request and releases the player.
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

public class Lenembed  extends AppCompatActivity {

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

    private void setUpExoPLayer(final String url){

        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);

        // Shared by every dialog pick; its user agent is built from the given name and the app's
        // details, not the browser string sent with the page request.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "turkvod"));
        // prepare the Request

        StringRequest getRequest = new StringRequest(Request.Method.GET,url,
                response -> {
                    try {
                        String response1 = response.replace("\\","");
                        ArrayAdapter<String> kalite = new ArrayAdapter<>(this, R.layout.list_item);

                        ArrayAdapter<String> link = new ArrayAdapter<>(this, R.layout.list_item);
                        String regexvideo = "video\\S+url: '([^']+)',\\s.*?(?:|\\s+)video_\\S+_text: '(\\d+p)'";
                        Pattern pattern2 = Pattern.compile(regexvideo, Pattern.DOTALL);
                        Matcher matcher2 = pattern2.matcher(response1);
                        // No match leaves both lists empty, and the dialog opens with no rows.
                        while (matcher2.find()) {
                            kalite.add(matcher2.group(2));
                            link.add(matcher2.group(1));
                        }
                        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                        builderSingle.setTitle("Kalite Seçimi:");
                        // which indexes link, which the loop above keeps in step with kalite.
                        builderSingle.setAdapter(kalite, (dialog, which) -> {
                            String strlink = link.getItem(which);
                            MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(strlink)).build();
                            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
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
            // These headers go only with the page request; Referer is the page's own URL and
            // X-Requested-With is the usual AJAX marker.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                params.put("X-Requested-With", "XMLHttpRequest");

                params.put("Referer", url);
                return params;
            }
        };
        queue.add(getRequest);
    }

    /**
     * The player view gets each key first, so its controls handle remote presses; keys it declines
     * go to the activity.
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
        // Cancelling first keeps a late page response from building a dialog on the destroyed
        // activity; the player is released last.
        queue.cancelAll(request -> true);
        queue.stop();
        simpleExoPlayer.release();
    }
    /**
     * XOR-toggles the hide-navigation, fullscreen and sticky-immersive flags on the decor view's
     * current value. Called once from onCreate, where they are normally clear, it turns them on.
     */
    public void hideToolBr() {

        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // Set only when the sticky bit is already on, since OR-ing a set bit changes nothing; it
        // only picks the log text.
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

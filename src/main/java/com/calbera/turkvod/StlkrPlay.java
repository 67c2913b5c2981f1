package com.calbera.turkvod;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a Stalker id: the answer's "cmd" field, without a leading "ffmpeg ", is the stream.
 */
public class StlkrPlay extends AppCompatActivity {
    private SimpleExoPlayer simpleExoPlayer;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_oynatici);
        PlayerView videoPlayer = findViewById(R.id.exo_player);
        simpleExoPlayer = new SimpleExoPlayer.Builder(this).build();
        videoPlayer.setPlayer(simpleExoPlayer);
        queue = Volley.newRequestQueue(this);
        getcmd(getIntent().getStringExtra("url"));
    }

    private void getcmd(String url) {
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    response = response.replace("\\", "");
                    String cmd = "";
                    Pattern r = Pattern.compile("\"cmd\":\"(.*?)\"", Pattern.DOTALL);
                    Matcher m = r.matcher(response);
                    while (m.find()) {
                        cmd = m.group(1);
                    }
                    if (cmd.startsWith("ffmpeg ")) {
                        cmd = cmd.substring("ffmpeg ".length());
                    }
                    play(cmd);
                },
                error -> Log.e("onErrorResponse", error.toString())) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("User-Agent", "Mozilla/5.0 TURKvod-10");
                return params;
            }
        };
        queue.add(getRequest);
    }

    private void play(String url) {
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, ""));
        MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(url)).build();
        MediaSource videoSource;
        if (url.contains("m3u8")) {
            videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        } else {
            videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        }
        simpleExoPlayer.setMediaSource(videoSource);
        simpleExoPlayer.prepare();
        simpleExoPlayer.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        queue.cancelAll(request -> true);
        queue.stop();
        simpleExoPlayer.release();
    }
}

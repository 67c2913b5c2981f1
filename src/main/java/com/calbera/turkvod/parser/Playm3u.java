/*
 * Plays the entries of an M3U playlist, fetched from the "url" intent extra, in a full-screen
 * ExoPlayer activity. onCreate builds the player and queues a Volley GET. Its response is parsed
 * by a regex into GetModullist entries and parallel adapters, and then the entry at the intent's
 * "pos" index plays. playVideo also binds the control buttons, so the next/previous buttons, the
 * channel dialog and the favourite button only work once the first entry has been played. Every
 * navigation path rewrites the shared pos before calling playVideo again. The favourite button
 * appends the current entry to Mychannels.xml, or removes it when its URL carries the favkanal::
 * prefix.
 */
package com.calbera.turkvod.parser;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calbera.turkvod.Favoriler;
import com.calbera.turkvod.R;
import com.calbera.turkvod.model.GetModullist;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Playm3u extends AppCompatActivity {
    SimpleExoPlayer exoPlayer;
    PlayerView exoPlayerView;
    /**
     * Parsed playlist entries in file order; pos indexes into this list.
     */
    List<GetModullist> MovieList;
    /**
     * Index of the entry now playing; every caller of playVideo must set it first, because
     * playVideo reads the name from here rather than from its argument.
     */
    int pos = 0;
    /**
     * Last running number handed out; starting at -1 makes the first parsed entry 0, so each
     * number equals its MovieList index.
     */
    int sira = -1;
    /**
     * Display labels for the channel dialog, kept in the same order as MovieList; link and sirano
     * run parallel to it.
     */
    ArrayAdapter<String> title;
    ArrayAdapter<String> link;
    ArrayAdapter<Integer> sirano;
    ImageButton next, prev;
    int onclicktype =0;
    private ImageView favbuton;
    private ImageView kanallist;
    /**
     * Created in onCreate, then cancelled and stopped in onDestroy.
     */
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_exo_player);
        hideToolBr();
        exoPlayerView = findViewById(R.id.player_view);
        exoPlayer = new SimpleExoPlayer.Builder(this).build();
        exoPlayerView.setPlayer(exoPlayer);
        MovieList = new ArrayList<>();
        // Index of the entry to start with; defaults to 0 when the extra is absent.
        pos = getIntent().getIntExtra("pos", 0);
        queue = Volley.newRequestQueue(this);
        // Asynchronous: playback starts in the response callback, not here.
        getmodul();
    }

    private void getmodul() {
        // Adapters are rebuilt on each call and filled alongside MovieList.
        sirano = new ArrayAdapter<Integer>(this, R.layout.list_item_kanal);
        title = new ArrayAdapter<String>(this, R.layout.list_item_kanal);
        link = new ArrayAdapter<String>(this, R.layout.list_item_kanal);
        String url = getIntent().getStringExtra("url");

        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    String response1 = response.replace("\\", "");


                    try {

                        Pattern pattern1 = Pattern.compile("#EXTINF:.*?,(.*?)\\s+(http.*?)(?:$|\\s)", Pattern.DOTALL);
                        Matcher matcher1 = pattern1.matcher(response1);
                        while (matcher1.find()) {
                            String name = matcher1.group(1);
                            String list_url = matcher1.group(2);
                            GetModullist getModullist = new GetModullist();
                            getModullist.setCattegory("5");
                            getModullist.setName(name);
                            getModullist.setDescription("");
                            getModullist.setImdb("");
                            getModullist.setUrl(list_url);
                            getModullist.setImage_url("");
                            MovieList.add(getModullist);
                            sira = sira + 1;
                            sirano.add(sira);
                            title.add(":: " + matcher1.group(1));
                            link.add(matcher1.group(2));

                        }
                        // With an empty playlist or an out-of-range pos this get throws, and the
                        // catch below only prints the stack trace, so nothing plays.
                        playVideo(MovieList.get(pos).getUrl());

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> Log.e("onErrorResponse", error.toString())) {


            @Override
            public Map<String, String> getHeaders() {
                // The playlist request carries its own User-Agent header instead of Volley's
                // default.
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-Agent", "Mozilla/5.0 TURKvod-10");
                return params;
            }

        };
        queue.add(getRequest);

    }


    void playVideo(String url) {
        Toast toast = Toast.makeText(getApplicationContext(), MovieList.get(pos).getName(), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 00);
        toast.show();
        // Views are looked up and listeners re-registered on each call, which is harmless because
        // setOnClickListener replaces the previous listener.
        findViewsWithIDs();
        // Any URL containing "m3u8" anywhere, including in its query, is played as HLS; everything
        // else is played as a progressive stream.
        if (url.contains("m3u8")) {
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, ""));
            MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(url)).build();
            HlsMediaSource videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            exoPlayer.setMediaSource(videoSource);

        } else {
            MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(url)).build();
            // Each data source is created with a desktop-browser User-Agent and sends the media
            // URL itself as the Referer.
            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(() -> {
                DefaultHttpDataSource defaultHttpDataSource = new DefaultHttpDataSource("Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:83.0) Gecko/20100101 Firefox/83.0");
                defaultHttpDataSource.setRequestProperty("Referer", url);
                return defaultHttpDataSource;
            }).createMediaSource(mediaItem);
            exoPlayer.setMediaSource(videoSource);
        }
        exoPlayer.prepare();
        // The player starts as soon as enough media is buffered.
        exoPlayer.setPlayWhenReady(true);


    }


@Override
public void onBackPressed() {

    super.onBackPressed();
}
@Override
protected void onResume() {
        super.onResume();
        // Paired with onPause: playback resumes whenever the activity returns to the foreground.
        exoPlayer.setPlayWhenReady(true);

}

@Override
protected void onPause() {
        exoPlayer.setPlayWhenReady(false);
super.onPause();
}


void findViewsWithIDs() {

        prev = findViewById(R.id.exos_prev);
        next = findViewById(R.id.exos_next);
        // The favourite and list buttons are looked up inside the player view, while prev and next
        // are looked up on the activity.
        favbuton = exoPlayerView.findViewById(R.id.fav_button);
        kanallist = exoPlayerView.findViewById(R.id.kanallist);

        kanallist.setOnClickListener(v-> openkanallist());
        favbuton.setOnClickListener(v-> favekle());
        // Focus changes swap between the filled and outline icons so that D-pad navigation shows
        // which button is selected.
        kanallist.setOnFocusChangeListener((v, hasFocus) -> {

                if (hasFocus) {
                kanallist.setBackgroundResource(R.drawable.ic_kanal_dolu);
            }

                if (!hasFocus) {
                kanallist.clearColorFilter();
                kanallist.setBackgroundResource(R.drawable.ic_kanal_bos);
            }


        });
        favbuton.setOnFocusChangeListener((v, hasFocus) -> {

        if (hasFocus) {
                favbuton.setBackgroundResource(R.drawable.ic_baseline_favorite_24);
        }

        if (!hasFocus) {
                favbuton.clearColorFilter();
                favbuton.setBackgroundResource(R.drawable.ic_baseline_favorite_border_24);

        }


        });
        next.setOnClickListener(v -> {
            onclicktype=1;
            switchNext();
        });
        prev.setOnClickListener(v -> {
            onclicktype = 2;
            switchPrevious();
        });



}



    public void switchNext() {

        // The current stream is stopped before the next one is set.
        exoPlayer.stop();
    // Wraps around: with 5 entries, pos 4 goes to 0.
    if (pos == MovieList.size() - 1) {
        pos = 0;
    } else {
        pos = pos + 1;
    }
    playVideo(MovieList.get(pos).getUrl());
    }


    public void switchPrevious() {
        exoPlayer.stop();
    // Wraps backwards: with 5 entries, pos 0 goes to 4.
    if (pos == 0) {
        pos = MovieList.size() - 1;
    } else {
        pos = pos - 1;
    }
    playVideo(MovieList.get(pos).getUrl());

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Each D-pad branch acts and then still falls through to super, so the default key
        // handling also runs. Until playVideo has bound the views, no entry plays and keys go
        // straight to super.
        if (kanallist == null) return super.onKeyDown(keyCode, event);
        // Up opens the channel list, down toggles the favourite, and right or left switch entries.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            kanallist.setBackgroundResource(R.drawable.ic_kanal_dolu);
            openkanallist();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            favbuton.setBackgroundResource(R.drawable.ic_baseline_favorite_24);
            favekle();
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            switchNext();
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            switchPrevious();
        }

        return super.onKeyDown(keyCode, event);
    }


    void  openkanallist(){
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        // The clicked row index is mapped through sirano; since sirano holds 0..n-1 in order, it
        // equals the MovieList index.
        builderSingle.setAdapter(title, (dialog, which) -> {

            pos =sirano.getItem(which);
            playVideo(MovieList.get(pos).getUrl());

        });
        // The dialog takes 40% of the screen width and 95% of its height; on 1920x1080 that is
        // 768x1026 pixels.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.4);
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.95);
        AlertDialog alertDialog = builderSingle.create();
        alertDialog.getWindow().setLayout(width, height);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)));
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // The dialog is anchored to the bottom end corner so the video stays visible.
        wlp.gravity = Gravity.BOTTOM | Gravity.END;

        window.setAttributes(wlp);
        alertDialog.show();
    }



void favekle(){
        // Acts on the entry at pos, which is the one playing.
        String kanal = MovieList.get(pos).getName();
        String linkurl = MovieList.get(pos).getUrl();
        addFavoriler(kanal, linkurl);
}

private void addFavoriler(String kanal, String linkurl) {
        String d_title = kanal;
        String d_description = "";
        String d_image = "";
        try {
        // The favourites file lives in the app-specific external files directory.
        File file = new File(getExternalFilesDir(null), "Mychannels.xml");
        try {
        StringBuilder text = new StringBuilder();

        // A missing file throws here and is ignored, leaving text empty, so the first favourite
        // always takes the append branch.
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

        while ((line = br.readLine()) != null) {
            text.append(line);
            text.append('\n');
        }
        br.close();
        } catch (IOException e) {
        }


        String stringfile = text.toString();
        // The check is a plain substring test on the whole file for the URL followed by the end of
        // its CDATA section. A stored URL that ends with this one also counts as present.
        if (stringfile.contains(cdata(linkurl) + "]]>")) {

            // Removal only happens for URLs that already carry the favkanal:: prefix, that is,
            // entries opened from the favourites list; any other match just reports that the entry
            // is already stored.
            if (linkurl.contains ("favkanal::")) {
                try {

                    // These two strings are exact copies of a stored element with the stream_url
                    // or playlist_url tag. With an empty description, the stream form matches what
                    // the append branch writes.
                    String toDeletestreamurl = "<channel><title><![CDATA[" + cdata(d_title) + "]]></title><description><![CDATA[<img src=\"" + d_image + "\"/>" + d_description + "]]></description><stream_url><![CDATA[" + cdata(linkurl) + "]]></stream_url></channel>";
                    String toDeleteplaylisturl = "<channel><title><![CDATA[" + cdata(d_title) + "]]></title><description><![CDATA[<img src=\"" + d_image + "\"/>" + d_description + "]]></description><playlist_url><![CDATA[" + cdata(linkurl) + "]]></playlist_url></channel>";


                    String charset = "UTF-8";
                    // The temp file is created in the same directory so that the rename below
                    // stays on one filesystem.
                    File tempFile = File.createTempFile("file", ".txt", file.getParentFile());
                    String line;
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset));
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tempFile), charset));


                    while ((line = reader.readLine()) != null) {

                        // Removal works line by line, so only an element that sits whole on one
                        // line is removed; appended elements are each written on a single line.
                        String trimmedLine = line.replace(toDeletestreamurl, "");
                        trimmedLine = trimmedLine.replace(toDeleteplaylisturl, "");

                        writer.println(trimmedLine);
                    }


                    reader.close();
                    writer.close();
                    // The original is deleted first, and then the rewritten copy takes its name.
                    file.delete();
                    tempFile.renameTo(file);
                    Toast.makeText(getApplicationContext(), "Favorilerden silindi !!!", Toast.LENGTH_SHORT).show();
                    // Opens the favourites screen after a removal.
                    Intent i = new Intent(this, Favoriler.class);
                    startActivity(i);
                } catch (IOException e) {
                    e.printStackTrace();
                }


            } else {

                Toast.makeText(getApplicationContext(), "Daha önce favorilere eklenmiş !!!", Toast.LENGTH_SHORT).show();
            }
        } else {
            {

                // Append mode creates the file if it is missing and keeps the existing entries.
                FileOutputStream fileOutput = new FileOutputStream(file, true);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutput);
                linkurl ="favkanal::"+linkurl;
                        String textMessage = "\n<channel><title><![CDATA[" + cdata(d_title) + "]]></title><description><![CDATA[<img src=\"" + d_image + "\"/>]]></description><stream_url><![CDATA[" + cdata(linkurl) + "]]></stream_url></channel>";
                        outputStreamWriter.write(textMessage);
                        outputStreamWriter.flush();
                        // Forces the appended bytes to disk before the stream is closed.
                        fileOutput.getFD().sync();
                        outputStreamWriter.close();
                Toast.makeText(getApplicationContext(), d_title + "  Favori Kanallara Eklendi !!!", Toast.LENGTH_SHORT).show();

            }
        }
        } catch (Exception e) {
        e.printStackTrace();
        }
        } catch (Exception e) {
        e.printStackTrace();
        }

        }

    /**
     * Splits any "]]>" across two CDATA sections so a value cannot end its section early: "a]]>b"
     * becomes "a]]]]><![CDATA[>b". A null value becomes "".
     */
    private static String cdata(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("]]>", "]]]]><![CDATA[>");
    }



@Override
public boolean dispatchKeyEvent(KeyEvent event) {
        // The player view gets each key first; only keys it does not consume reach super and
        // therefore onKeyDown.
        return exoPlayerView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
}


@Override
protected void onDestroy() {
        super.onDestroy();
        // Cancelling pending requests keeps a late playlist response from reaching this activity
        // after the player is released.
        queue.cancelAll(request -> true);
        queue.stop();

        exoPlayer.release();

}
    public void hideToolBr() {

        // The UI options currently enabled are represented by a bitfield.
        // getSystemUiVisibility() gives us that bitfield.
        int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        boolean isImmersiveModeEnabled =
                ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            Log.i("syncstate", "Turning immersive mode mode off. ");
        } else {
            Log.i("syncstate", "Turning immersive mode mode on.");
        }

        // Toggle navigation bar, status bar and sticky immersive flags
        newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        // Because XOR toggles, calling this on a window with these flags clear, as onCreate does,
        // turns all three on.
        newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;

        newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(newUiOptions);
    }
}

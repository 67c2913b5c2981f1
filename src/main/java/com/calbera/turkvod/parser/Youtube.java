package com.calbera.turkvod.parser;

import android.widget.ArrayAdapter;

import com.calbera.turkvod.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a YouTube video from its watch page (an embed address is read as its watch page). The page's
 * player response lists the formats: a live page's "hlsManifestUrl" plays at once as HLS, otherwise
 * each format with a plain "url" is offered by its "qualityLabel". Ciphered formats are skipped.
 */
public class Youtube extends Genel {

    @Override
    protected void setUpExoPLayer(String url) {
        String ref = "https://www.youtube.com/";
        fetch(url.replace("embed/", "watch?v="), ref, response -> {
            // The JSON writes "&" in its urls as \u0026.
            String response1 = response.replace("\\u0026", "&");
            Matcher hlsmatcher = Pattern.compile("\"hlsManifestUrl\":\"([^\"]+)\"").matcher(response1);
            if (hlsmatcher.find()) {
                play(hlsmatcher.group(1), ref);
                return;
            }
            ArrayAdapter<String> kalite = new ArrayAdapter<>(this, R.layout.list_item);
            ArrayAdapter<String> link = new ArrayAdapter<>(this, R.layout.list_item);
            // A format's "url" and "qualityLabel" lie in the same flat object.
            Pattern pattern = Pattern.compile("\"url\":\"([^\"]+)\"[^{}]*?\"qualityLabel\":\"([^\"]+)\"", Pattern.DOTALL);
            Matcher matcher = pattern.matcher(response1);
            while (matcher.find()) {
                kalite.add(matcher.group(2));
                link.add(matcher.group(1));
            }
            offer(kalite, link, ref);
        });
    }
}

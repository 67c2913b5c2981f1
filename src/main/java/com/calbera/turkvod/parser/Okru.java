package com.calbera.turkvod.parser;

import android.widget.ArrayAdapter;

import com.calbera.turkvod.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays an ok.ru embed. The page's HTML-escaped data-options JSON lists each video's "name" (its
 * quality) and "url", and may give an "hlsManifestUrl"; all of them are offered in the dialog.
 */
public class Okru extends Genel {

    @Override
    protected void setUpExoPLayer(String url) {
        fetch(url, url, response -> {
            // The metadata is a JSON string inside the attribute: its quotes come as
            // &quot; or \&quot; and the "&" in its urls as \u0026 or \\u0026.
            String response1 = response.replace("&quot;", "\"").replace("&amp;", "&")
                    .replace("\\u0026", "&").replace("\\", "");
            ArrayAdapter<String> kalite = new ArrayAdapter<>(this, R.layout.list_item);
            ArrayAdapter<String> link = new ArrayAdapter<>(this, R.layout.list_item);
            Matcher matcher = Pattern.compile("\"name\":\"([^\"]+)\",\"url\":\"([^\"]+)\"").matcher(response1);
            while (matcher.find()) {
                kalite.add(matcher.group(1));
                link.add(matcher.group(2));
            }
            Matcher hlsmatcher = Pattern.compile("\"hlsManifestUrl\":\"([^\"]+)\"").matcher(response1);
            if (hlsmatcher.find()) {
                kalite.add("m3u8");
                link.add(hlsmatcher.group(1));
            }
            offer(kalite, link, url);
        });
    }
}

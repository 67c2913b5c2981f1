package com.calbera.turkvod.parser;

import android.widget.ArrayAdapter;

import com.calbera.turkvod.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a film player page whose sources are "file" and "label" pairs, offered in the quality
 * dialog.
 */
public class PlayAtom extends Genel {

    @Override
    protected void setUpExoPLayer(String url) {
        // The film page may give its player address without a scheme.
        String finalUrl = url.startsWith("//") ? "https:" + url : url;
        fetch(finalUrl, finalUrl, response -> {
            ArrayAdapter<String> kalite = new ArrayAdapter<>(this, R.layout.list_item);
            ArrayAdapter<String> link = new ArrayAdapter<>(this, R.layout.list_item);
            Pattern pattern = Pattern.compile("\"file\":\\s*\"([^\"]+)\",\\s*\"label\":\\s*\"([^\"]+)\"");
            Matcher matcher = pattern.matcher(response.replace("\\", ""));
            while (matcher.find()) {
                kalite.add(matcher.group(2));
                link.add(matcher.group(1));
            }
            offer(kalite, link, finalUrl);
        });
    }
}

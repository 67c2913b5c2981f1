package com.calbera.turkvod;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Takes a query and opens the portal's search results for it in Getmodul, which completes the
 * address with box_mac and key and adds the "Sonraki Sayfa" row of search pages.
 */
public class Search extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        EditText searchText = findViewById(R.id.search_text);
        Button searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(Search.this, Getmodul.class);
                intent.putExtra("url", "http://vod-portal.example/10/aramalar/" + URLEncoder.encode(searchText.getText().toString(), "UTF-8"));
                startActivity(intent);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        });
    }
}

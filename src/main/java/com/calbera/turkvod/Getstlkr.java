package com.calbera.turkvod;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.calbera.turkvod.adapter.GetstlkrlistAdapter;
import com.calbera.turkvod.model.Getstlkrlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lists one level of a Stalker list. The "url" extra is a portal row's "stlkr::" address or the id
 * of a row of this screen; each "id" and "title" pair of the answer becomes a row.
 */
public class Getstlkr extends AppCompatActivity {
    private RecyclerView recyclerView;
    private List<Getstlkrlist> MovieList;
    private RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getlist);
        MovieList = new ArrayList<>();
        recyclerView = findViewById(R.id.recyclerviewid);
        queue = Volley.newRequestQueue(this);
        getstlkr();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        queue.cancelAll(request -> true);
        queue.stop();
    }

    private void getstlkr() {
        String url = getIntent().getStringExtra("url");
        // Portal rows carry the address after "stlkr::"; ids of this screen's rows come as they are.
        if (url.contains("stlkr::")) {
            url = url.substring(url.indexOf("stlkr::") + "stlkr::".length());
        }
        StringRequest getRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    // Removing the backslashes turns the JSON's escaped "\/" into plain slashes.
                    response = response.replace("\\", "");
                    try {
                        Pattern r = Pattern.compile("\"id\":\"(.*?)\"[^}]*?\"title\":\"(.*?)\"", Pattern.DOTALL);
                        Matcher m = r.matcher(response);
                        while (m.find()) {
                            Getstlkrlist getstlkrlist = new Getstlkrlist();
                            getstlkrlist.setId(m.group(1));
                            getstlkrlist.setTitle(m.group(2));
                            MovieList.add(getstlkrlist);
                        }
                        recyclerView.setLayoutManager(new LinearLayoutManager(this));
                        recyclerView.setAdapter(new GetstlkrlistAdapter(this, MovieList));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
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
}

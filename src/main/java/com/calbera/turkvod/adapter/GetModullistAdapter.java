package com.calbera.turkvod.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbera.turkvod.Getmodul;
import com.calbera.turkvod.Getstlkr;
import com.calbera.turkvod.R;
import com.calbera.turkvod.model.GetModullist;
import com.calbera.turkvod.parser.Atv;
import com.calbera.turkvod.parser.Dailymotion;
import com.calbera.turkvod.parser.Fembed;
import com.calbera.turkvod.parser.Fileru;
import com.calbera.turkvod.parser.Genel;
import com.calbera.turkvod.parser.Jsunpack;
import com.calbera.turkvod.parser.Kanald;
import com.calbera.turkvod.parser.Lenembed;
import com.calbera.turkvod.parser.M3u8;
import com.calbera.turkvod.parser.Okru;
import com.calbera.turkvod.parser.Rapidrame;
import com.calbera.turkvod.parser.Startv;
import com.calbera.turkvod.parser.VidMoly;
import com.calbera.turkvod.parser.Videobin;
import com.calbera.turkvod.parser.Withreflink;
import com.calbera.turkvod.parser.Youtube;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class GetModullistAdapter extends RecyclerView.Adapter<GetModullistAdapter.MyViewHolder> {

    private final Context mContext;
    private final List<GetModullist> mData;
    RequestOptions option;

    public GetModullistAdapter(Context mContext, List<GetModullist> mData) {
        this.mContext = mContext;
        this.mData = mData;

        // Request option for Glide
        option = new RequestOptions().centerCrop().placeholder(R.drawable.loading_shape).error(R.drawable.loading_shape);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater mInflater = LayoutInflater.from(mContext);
        // Every row gets its layout from the first item's category, and viewType is ignored. A
        // mixed list is drawn entirely in whichever layout item 0 picks. RecyclerView only creates
        // holders when getItemCount() > 0, so get(0) is not reached on an empty list.
        final String cattegory = mData.get(0).getCattegory();
        if (cattegory.equals("3")) {
            view = mInflater.inflate(R.layout.activity_getlist_lines,parent,false);
        } else {
            view = mInflater.inflate(R.layout.activity_getlist_lines_small,parent,false);
        }

        final MyViewHolder viewHolder = new MyViewHolder(view);

            viewHolder.view_container.setOnClickListener(v -> {
            // The position is read when the click happens, not when the holder is created. Holders
            // are recycled across rows, so a position captured here would point at the wrong item
            // later.
            String clickedCattegory = mData.get(viewHolder.getAdapterPosition()).getCattegory();
            // Mychannels rows carry Playm3u's "favkanal::" prefix; the address behind it is routed.
            String url = mData.get(viewHolder.getAdapterPosition()).getUrl().replace("favkanal::", "");

                try{
                    // Category "5" marks a playable link, which goes to a per-host parser
                    // activity. Any other category opens another list level in Getmodul.
                    if (clickedCattegory.equals("5")) {
                        // The checks run top to bottom and the first match wins, so moving a
                        // branch changes the routing. A YouTube link that already contains
                        // googlevideo.com skips this branch and falls through to later checks,
                        // ending in M3u8 if nothing else matches.
                        if (url.contains("youtube") && !url.contains("googlevideo.com")) {
                            Intent intent = new Intent(mContext, Youtube.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        } else if (url.contains("rapidrame") || url.contains("closeload")) {
                            Intent intent = new Intent(mContext, Rapidrame.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        } else if (url.contains("mixdrop") || url.contains("flowcdn")) {
                            Intent intent = new Intent(mContext, Jsunpack.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        } else if (url.contains("videobin")) {
                            Intent intent = new Intent(mContext, Videobin.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        } else if (url.contains("withreflink") || (url.contains("hdfcdn::") && !url.contains("getPlayer.php"))) {
                            Intent intent = new Intent(mContext, Withreflink.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        } else if (url.contains("vidmoly")) {
                            Intent intent = new Intent(mContext, VidMoly.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        } else if (url.contains("femax20.com") || url.contains("fembed.net") || url.contains("fembed.com") || (url.contains("feurl.com") && !url.contains("'postedlink'"))) {
                            Intent intent = new Intent(mContext, Fembed.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        } else if (url.contains("ok.ru/videoembed") || url.contains("odnoklassniki.ru")) {
                            Intent intent = new Intent(mContext, Okru.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        } else if (url.contains("dizillalink::") || url.contains("file.ru")) {
                            Intent intent = new Intent(mContext, Fileru.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        } else if (url.contains("lenembed")) {
                            Intent intent = new Intent(mContext, Lenembed.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        } else if (url.contains("tmgrup")) {
                            Intent intent = new Intent(mContext, Atv.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        } else if (url.contains("mncdn.com") || url.contains("duhnet.tv")) {
                            Intent intent = new Intent(mContext, Kanald.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        } else if (url.contains("stlkr::")) {
                            Intent intent = new Intent(mContext, Getstlkr.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        } else if (url.contains("startv")) {
                            Intent intent = new Intent(mContext, Startv.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        } else if (url.contains("dailymotion")) {
                            Intent intent = new Intent(mContext, Dailymotion.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        } else if (url.contains("/izletv/") || url.contains("/ozeltv/")) {
                            Intent intent = new Intent(mContext, Genel.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        } else {
                            Intent intent = new Intent(mContext, M3u8.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        }
                    }else {
                        if (url.contains(".m3u") && !url.contains(".m3u8")) {
                            Intent intent = new Intent(mContext, Getmodul.class);
                            intent.putExtra("url", url.replace("TURKvodModul@", "").replace("@m3u@TURKvod", ""));
                            mContext.startActivity(intent);
                        }else {
                            Intent intent = new Intent(mContext, Getmodul.class);
                            intent.putExtra("url", url);
                            mContext.startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        holder.tv_cattegory.setText(mData.get(position).getCattegory());
        holder.tv_name.setText(mData.get(position).getName());
        holder.tv_description.setText(mData.get(position).getDescription());
        holder.tv_imdb.setText(mData.get(position).getImdb());
        holder.tv_url.setText(mData.get(position).getUrl());

        // Load Image from the internet and set it into Imageview using Glide
        Glide.with(mContext).load(mData.get(position).getImage_url()).apply(option).into(holder.img_thumbnail);

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tv_cattegory;
        TextView tv_name;
        TextView tv_description;
        TextView tv_imdb;
        TextView tv_url;
        ImageView img_thumbnail;
        LinearLayout view_container;


        /**
         * Both row layouts must define every one of these ids. A view missing from either layout
         * leaves its field null, and binding that row would then fail.
         */
        public MyViewHolder(View itemView) {
            super(itemView);

            view_container = itemView.findViewById(R.id.v_container);
            tv_name = itemView.findViewById(R.id.v_name);
            tv_cattegory = itemView.findViewById(R.id.v_cattergory);
            tv_imdb = itemView.findViewById(R.id.v_imdb);
            tv_description = itemView.findViewById(R.id.v_description);
            tv_url = itemView.findViewById(R.id.v_url);
            img_thumbnail = itemView.findViewById(R.id.v_thumbnail);
        }
    }
}

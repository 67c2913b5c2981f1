package com.calbera.turkvod.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbera.turkvod.Getstlkr;
import com.calbera.turkvod.R;
import com.calbera.turkvod.StlkrPlay;
import com.calbera.turkvod.model.Getstlkrlist;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

public class GetstlkrlistAdapter extends RecyclerView.Adapter<GetstlkrlistAdapter.MyViewHolder> {

    private final Context mContext;
    private final List<Getstlkrlist> mData;
    RequestOptions option;

    public GetstlkrlistAdapter(Context mContext, List<Getstlkrlist> mData) {
        this.mContext = mContext;
        this.mData = mData;

        // Request option for Glide
        option = new RequestOptions().centerCrop().placeholder(R.drawable.loading_shape).error(R.drawable.loading_shape);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater mInflater = LayoutInflater.from(mContext);

        // A single row layout is used for every item, regardless of content.
        view = mInflater.inflate(R.layout.stalker_line,parent,false);

        final MyViewHolder viewHolder = new MyViewHolder(view);

        viewHolder.view_container.setOnClickListener(v -> {

                // The position is looked up at click time because holders are reused for different
                // rows.
                String id = mData.get(viewHolder.getAdapterPosition()).getId();

                Intent intent;
                try{
                    // The id decides the target. An id containing "tur=" is played in StlkrPlay.
                    // Any other id opens Getstlkr again, so browsing can nest level by level until
                    // a playable id is reached.
                    if(id.contains("tur=")){
                        intent = new Intent(mContext, StlkrPlay.class);
                    }else {
                        intent = new Intent(mContext, Getstlkr.class);
                    }
                    // The id is passed under the "url" key, which is the key both target screens
                    // receive from this adapter.
                    intent.putExtra("url", mData.get(viewHolder.getAdapterPosition()).getId());
                    mContext.startActivity(intent);

                } catch (Exception e) {
                    e.printStackTrace();
                }

        });

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        holder.tv_id.setText(mData.get(position).getId());
        holder.tv_title.setText(mData.get(position).getTitle());

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tv_id;
        TextView tv_title;
        LinearLayout view_container;


        public MyViewHolder(View itemView) {
            super(itemView);

            view_container = itemView.findViewById(R.id.s_container);
            tv_title = itemView.findViewById(R.id.s_title);
            tv_id = itemView.findViewById(R.id.s_id);
        }
    }
}

/*
 * Shows a list of CategoryItemList entries as poster tiles, each with the movie name and an image
 * loaded by Glide. Clicking a tile's image starts an activity chosen by substring tests on the
 * item's file URL and passes that URL as the "url" extra. Focus changes on the image switch a tint
 * and the caption background, so the current tile stands out when moving with a remote or
 * keyboard. The list is kept by reference, and getItemCount reads its size on every call.
 */
package com.calbera.turkvod.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbera.turkvod.Getmodul;
import com.calbera.turkvod.R;
import com.calbera.turkvod.model.CategoryItemList;
import com.calbera.turkvod.parser.Fembed;
import com.calbera.turkvod.parser.Fileru;
import com.calbera.turkvod.parser.M3u8;
import com.calbera.turkvod.parser.Okru;
import com.calbera.turkvod.parser.VidMoly;
import com.calbera.turkvod.parser.Youtube;
import com.bumptech.glide.Glide;

import java.util.List;

public class ItemRecyclerAdapter extends RecyclerView.Adapter<ItemRecyclerAdapter.ItemViewHolder> {
    private final Context context;
    private final List<CategoryItemList> categoryItemList;

    /**
     * One context serves layout inflation, Glide, color lookups and startActivity, so it has to be
     * able to start activities.
     */
    ItemRecyclerAdapter(Context context, List<CategoryItemList> categoryItemList) {
        this.context = context;
        this.categoryItemList = categoryItemList;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.catalog_filmleri, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        holder.name.setText(categoryItemList.get(position).getMovieName());
        Glide.with(context).load(categoryItemList.get(position).getImageUrl()).into(holder.itemImage);
        // The listener reads the item at the position captured when this holder was bound.
        holder.itemImage.setOnClickListener(view -> {
            String url = categoryItemList.get(position).getFileUrl();
            try {
                Intent intent;
                // The branches are tried in order and the first match wins, so a URL containing
                // both "youtube" and "m3u8" opens Youtube, not M3u8.
                if (url.contains("youtube")) {
                    intent = new Intent(context, Youtube.class);
                    intent.putExtra("url", url);
                } else if (url.contains("vidmoly")) {
                    intent = new Intent(context, VidMoly.class);
                    intent.putExtra("url", url);
                } else if (url.contains("fembed.net") || url.contains("fembed.com") || (url.contains("feurl.com") && !url.contains("'postedlink'"))) {
                    intent = new Intent(context, Fembed.class);
                    intent.putExtra("url", url);
                } else if (url.contains("ok.ru/videoembed") || url.contains("odnoklassniki.ru")) {
                    intent = new Intent(context, Okru.class);
                    intent.putExtra("url", url);
                } else if (url.matches(".*iframe\\.php\\?\\S+=.*") || url.contains("file.ru")) {
                    intent = new Intent(context, Fileru.class);
                    intent.putExtra("url", url);
                } else if (url.contains("m3u8")) {
                    intent = new Intent(context, M3u8.class);
                    intent.putExtra("url", url);
                } else {
                    intent = new Intent(context, Getmodul.class);
                    intent.putExtra("url", url);
                }
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The two checks are opposites, so each callback runs exactly one of them. Gaining focus
        // tints the image and sets the caption to afis_selected; losing focus removes the tint and
        // restores afis_title.
        holder.itemImage.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                holder.itemImage.setColorFilter(context.getResources().getColor(R.color.afis_title));
                holder.name.setBackgroundColor(context.getResources().getColor(R.color.afis_selected));
            }
            if (!hasFocus) {
                holder.itemImage.clearColorFilter();
                holder.name.setBackgroundColor(context.getResources().getColor(R.color.afis_title));
            }
        });
    }

    @Override
    public int getItemCount() {
        return categoryItemList.size();
    }

    /**
     * Looks up the two views once per inflated row, so binding does not repeat findViewById.
     */
    static final class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView itemImage;
        TextView name;

        ItemViewHolder(View itemView) {
            super(itemView);
            itemImage = itemView.findViewById(R.id.item_image);
            name = itemView.findViewById(R.id.info_text);
        }
    }
}

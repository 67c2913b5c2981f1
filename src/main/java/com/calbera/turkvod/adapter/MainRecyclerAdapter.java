package com.calbera.turkvod.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbera.turkvod.R;
import com.calbera.turkvod.model.AllCategory;

import java.util.List;

/**
 * One row per category of the home catalogue: its title over a horizontal row of its posters.
 */
public class MainRecyclerAdapter extends RecyclerView.Adapter<MainRecyclerAdapter.MainViewHolder> {
    private final Context context;
    private final List<AllCategory> allCategoryList;

    public MainRecyclerAdapter(Context context, List<AllCategory> allCategoryList) {
        this.context = context;
        this.allCategoryList = allCategoryList;
    }

    @Override
    public MainViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MainViewHolder(LayoutInflater.from(context).inflate(R.layout.main_recycler_row_item, parent, false));
    }

    @Override
    public void onBindViewHolder(MainViewHolder holder, int position) {
        holder.categoryName.setText(allCategoryList.get(position).getCategoryTitle());
        holder.itemRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        holder.itemRecycler.setAdapter(new ItemRecyclerAdapter(context, allCategoryList.get(position).getCategoryItemList()));
    }

    @Override
    public int getItemCount() {
        return allCategoryList.size();
    }

    static final class MainViewHolder extends RecyclerView.ViewHolder {
        TextView categoryName;
        RecyclerView itemRecycler;

        MainViewHolder(View itemView) {
            super(itemView);
            categoryName = itemView.findViewById(R.id.item_category);
            itemRecycler = itemView.findViewById(R.id.item_recycler);
        }
    }
}

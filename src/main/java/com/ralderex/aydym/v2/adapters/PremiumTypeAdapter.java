/*
 * Shows premium types as cards in a RecyclerView, binding each card to its item and to this
 * adapter so a tap reaches onClickItem. Selection is single-choice: a tap marks only the tapped
 * object selected, clears every other item and redraws all rows. The recyclerView argument passed
 * to the constructor is not used.
 */
package com.ralderex.aydym.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.ralderex.aydym.R;
import com.ralderex.aydym.databinding.ItemPremiumTypeBinding;
import com.ralderex.aydym.v2.models.PremiumType;

import java.util.ArrayList;

public class PremiumTypeAdapter extends RecyclerView.Adapter {
    private static final int LOADING_TYPE = 0;
    private static final int ITEM_TYPE = 1;
    private ArrayList<PremiumType> items;
    private Context context;
    private LayoutInflater layoutInflater;

    public PremiumTypeAdapter(Context context, ArrayList<PremiumType> items, RecyclerView recyclerView) {
        this.items = items;
        this.context = context;
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (layoutInflater == null) {
            layoutInflater = LayoutInflater.from(parent.getContext());
        }

        // Every row uses the same card layout, whatever the view type.
        ItemPremiumTypeBinding binding = DataBindingUtil.inflate(layoutInflater, R.layout.item_premium_type, parent, false);
        binding.setAdapter(this);
        return new PremiumTypeViewHolder(binding);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PremiumTypeViewHolder) {
            PremiumType item = items.get(position);
            ((PremiumTypeViewHolder) holder).binding.setItem(item);
        }
    }

    public void onClickItem(PremiumType premiumType) {
        for (PremiumType item : items) {
            // Compares by identity, so only the very object that was tapped is selected. Example:
            // tapping the second of three items sets false, true, false.
            item.setSelected(item == premiumType);
        }
        // Any number of rows may have changed, so every row is redrawn.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id follows a row's place, not its item.
        return position;
    }

    public static class PremiumTypeViewHolder extends RecyclerView.ViewHolder {
        private final ItemPremiumTypeBinding binding;

        public PremiumTypeViewHolder(ItemPremiumTypeBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }
}

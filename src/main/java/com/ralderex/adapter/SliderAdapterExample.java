/*
 * Feeds an auto image slider with banner items: each page loads the banner's image through Glide,
 * as an animated GIF when the URL ends in gif, and a tap on the image opens WebviewManager with
 * that banner's title and web URL as extras. The adapter keeps the list it was given and reads it
 * on every bind and count, so changes to that list show up on the slider's next refresh.
 */
package com.ralderex.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.ralderex.aydym.R;
import com.ralderex.aydym.WebviewManager;
import com.ralderex.item.ItemLocalBanner;
import com.smarteist.autoimageslider.SliderViewAdapter;

import java.util.ArrayList;

public class SliderAdapterExample extends SliderViewAdapter<SliderAdapterExample.SliderAdapterVH> {

    /**
     * Shared with the caller rather than copied, so the slider shows whatever the list holds when
     * it asks for a count or binds a page.
     */
    private ArrayList<ItemLocalBanner> arrayListMainBanners;
    private Context context;

    public SliderAdapterExample(Context context, ArrayList<ItemLocalBanner> arrayListMainBanners) {
        this.context = context;
        this.arrayListMainBanners = arrayListMainBanners;
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_slider_layout_item, null);
        return new SliderAdapterVH(inflate);
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, final int position) {

        // Animated banners are loaded as GIFs, everything else as a still image
        int length = arrayListMainBanners.get(position).getImageUrl().length();
        // Only the last three characters are compared, ignoring case, so a.gif and a.GIF take the
        // GIF path while a.gifv or x.gif?v=1 load as still images.
        if(arrayListMainBanners.get(position).getImageUrl().substring(length - 3).equalsIgnoreCase("gif")){
            Glide.with(context)
                    .asGif()
                    .load(arrayListMainBanners.get(position).getImageUrl())
                    .fitCenter()
                    .placeholder(R.drawable.placeholder_song)
                    .into(viewHolder.imageViewBackground);
        }else {
            Glide.with(context)
                    .load(arrayListMainBanners.get(position).getImageUrl())
                    .fitCenter()
                    .placeholder(R.drawable.placeholder_song)
                    .into(viewHolder.imageViewBackground);
        }


        // The listener captures this bind's position and reads the list again at click time, so a
        // click uses whatever item then sits at that index.
        viewHolder.imageViewBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extra keys pageTitle and webUrl must match the keys the opened screen reads.
                Intent intent = new Intent(context, WebviewManager.class);
                intent.putExtra("pageTitle", arrayListMainBanners.get(position).getTitle());
                intent.putExtra("webUrl", arrayListMainBanners.get(position).getWebUrl());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getCount() {
        return arrayListMainBanners.size();
    }

    /**
     * Holds a slider page's views, looked up once when the holder is created so later binds do not
     * search the layout again.
     */
    class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

        View itemView;
        ImageView imageViewBackground;
        TextView textViewDescription;

        public SliderAdapterVH(View itemView) {
            super(itemView);
            imageViewBackground = itemView.findViewById(R.id.iv_auto_image_slider);
            textViewDescription = itemView.findViewById(R.id.tv_auto_image_slider);
            this.itemView = itemView;
        }
    }
}

/*
 * Builds ViewPager pages, one for each image URL of an artist. Each page shows the artist name, a
 * blurred version of the image as the background and a small center-cropped copy of the same
 * image, both loaded with Glide. Pages are added to and removed from the pager's container by
 * hand. Separately, createPaletteAsync colors the host activity's status bar from a bitmap.
 */
package com.ralderex.aydym.v2.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ralderex.aydym.R;
import com.ralderex.aydym.v2.utils.GlideBlurTransformation;
import com.ralderex.aydym.v2.utils.Utils;
import com.ralderex.utils.GlideApp;

import java.util.ArrayList;

public class ArtistImageAdapter extends PagerAdapter {

    private final ArrayList<String> items;
    private final Context context;
    private String artistName;

    public ArtistImageAdapter(ArrayList<String> _items, Context _context, String _artistName){
        items = _items;
        artistName = _artistName;
        context = _context;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The root of item_artist_image must be a RelativeLayout, because the key object returned
        // by instantiateItem is cast to that type here.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        String item = items.get(position);
        View layoutView = null;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutView = inflater.inflate(R.layout.item_artist_image, container, false);

        ImageView image = layoutView.findViewById(R.id.image);
        ImageView imageCircle = layoutView.findViewById(R.id.image_circle);

        TextView title = layoutView.findViewById(R.id.artist_name);
        title.setText(artistName);

        // For a null URL the page shows only the artist name, and neither image view gets a
        // request or a placeholder.
        if(item != null){

            // PREFER_RGB_565 uses 2 bytes per pixel instead of 4, and DATA caches the downloaded
            // source on disk, so the second request for the same URL below can reuse it.
            GlideApp.with(context)
                    .load(item)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false from either callback lets Glide carry on with its
                            // default handling and set the result or the error on the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .transform(new GlideBlurTransformation(context))
                    .into(image);

            // The small image is decoded at 250×250 and center-cropped; the placeholder shows
            // until the image arrives.
            GlideApp.with(layoutView.getContext())
                    .load(item)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .override(250, 250)
                    .centerCrop()
                    .placeholder(R.drawable.placeholder_artist)
                    .into(imageCircle);

        }

        // The same view is added to the container and returned as the page key, so
        // isViewFromObject can match it and destroyItem can remove it.
        container.addView(layoutView);
        return layoutView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * The context must be a FragmentActivity. The try block covers only the call that starts
     * generation; an exception inside the callback, which runs later, is not caught here.
     */
    public void createPaletteAsync(Bitmap bitmap) {
        try {
            Palette.from(bitmap).generate(p -> {

                int defaultColor = ContextCompat.getColor(context, R.color.colorPrimary);
                int defaultTitleColor = ContextCompat.getColor(context, R.color.colorPrimary);

                if(p != null){
                    // If the palette has no dark vibrant swatch, colorPrimaryDark is used; if the
                    // palette itself is null, the color stays colorPrimary.
                    defaultColor = p.getDarkVibrantColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                    defaultTitleColor = p.getDarkMutedColor(ContextCompat.getColor(context, R.color.colorPrimary));
                }

                ((FragmentActivity)context).getWindow().setStatusBarColor(defaultColor);
                Utils.log("vibrant color set");
            });
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

}

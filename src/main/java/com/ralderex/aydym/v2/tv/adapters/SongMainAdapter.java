/*
 * Shows Song items as square leanback image cards. The presenter builds each card once with a
 * fixed cover size. On bind it fills in the song title, the artist and a centre-cropped Glide
 * cover. On unbind it cancels the Glide load and empties the image, so a recycled card never shows
 * an old cover.
 */
package com.ralderex.aydym.v2.tv.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.ralderex.aydym.v2.models.Song;

/**
 * Song cards: cover, song name and artist name.
 */
public class SongMainAdapter extends PaginationAdapter<Song> {

    /**
     * Side of the square cover in dp, turned into pixels with the parent's context each time a
     * card is created.
     */
    private static final int CARD_SIZE_DP = 160;

    public SongMainAdapter(Context context, String tag) {
        super(context, tag, new SongCardPresenter());
    }

    private static final class SongCardPresenter extends Presenter {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            ImageCardView cardView = new ImageCardView(parent.getContext());
            // Focus has to be allowed for D-pad navigation to land on the card and show its
            // selected state.
            cardView.setFocusable(true);
            cardView.setFocusableInTouchMode(true);
            int size = dpToPx(parent.getContext(), CARD_SIZE_DP);
            cardView.setMainImageDimensions(size, size);
            return new ViewHolder(cardView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            Song song = (Song) item;
            ImageCardView cardView = (ImageCardView) viewHolder.view;
            cardView.setTitleText(song.getName());
            // The artist goes into the second text line under the title.
            cardView.setContentText(song.getArtistName());
            Glide.with(cardView.getContext())
                    .load(song.getCoverUrl())
                    .centerCrop()
                    .into(cardView.getMainImageView());
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            ImageCardView cardView = (ImageCardView) viewHolder.view;
            // Clearing the request first keeps a late load from an earlier bind from landing on
            // this reused card.
            Glide.with(cardView.getContext()).clear(cardView.getMainImageView());
            cardView.setMainImage(null);
        }
    }
}

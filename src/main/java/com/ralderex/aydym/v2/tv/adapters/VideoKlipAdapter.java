/*
 * Shows VideoClip items as wide leanback image cards. The presenter creates each card with a fixed
 * 16:9 image area and fills in only the clip name and a centre-cropped Glide cover. On unbind the
 * pending load is cancelled and the image is removed before the card is reused.
 */
package com.ralderex.aydym.v2.tv.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.ralderex.aydym.v2.models.VideoClip;

/**
 * Video clip cards: 16:9 cover and clip name.
 */
public class VideoKlipAdapter extends PaginationAdapter<VideoClip> {

    /**
     * 284 by 160 dp gives 1.775, close to 16/9 (about 1.778), so clip covers keep their shape
     * under centreCrop.
     */
    private static final int CARD_WIDTH_DP = 284;
    private static final int CARD_HEIGHT_DP = 160;

    public VideoKlipAdapter(Context context, String tag) {
        super(context, tag, new VideoCardPresenter());
    }

    private static final class VideoCardPresenter extends Presenter {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            ImageCardView cardView = new ImageCardView(parent.getContext());
            // Without focus the remote could not move onto or select the card.
            cardView.setFocusable(true);
            cardView.setFocusableInTouchMode(true);
            cardView.setMainImageDimensions(dpToPx(parent.getContext(), CARD_WIDTH_DP),
                    dpToPx(parent.getContext(), CARD_HEIGHT_DP));
            return new ViewHolder(cardView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            VideoClip videoClip = (VideoClip) item;
            ImageCardView cardView = (ImageCardView) viewHolder.view;
            // Only a title is set; unlike song cards, the content text line stays empty.
            cardView.setTitleText(videoClip.getName());
            Glide.with(cardView.getContext())
                    .load(videoClip.getCoverUrl())
                    .centerCrop()
                    .into(cardView.getMainImageView());
        }

        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            ImageCardView cardView = (ImageCardView) viewHolder.view;
            // Cancelling the request stops a slow download from an earlier bind from replacing the
            // cover of the next clip.
            Glide.with(cardView.getContext()).clear(cardView.getMainImageView());
            cardView.setMainImage(null);
        }
    }
}

// Stand-in for autoimageslider (com.smarteist.autoimageslider): a small working replacement written from this app's calls.
package com.smarteist.autoimageslider;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A page slider: a ViewPager showing the pages of a {@link SliderViewAdapter}, with a row of dots
 * at the bottom marking the current page. While auto cycling it moves to the next page every
 * {@value #SCROLL_TIME_SECONDS} seconds. An infinite adapter can be swiped past either end, and
 * cycling past the last page of any adapter returns to the first.
 */
public class SliderView extends FrameLayout {
    private static final int SCROLL_TIME_SECONDS = 2;
    /** An infinite adapter repeats its pages this many times. */
    private static final int INFINITE_LOOPS = 1000;

    public interface OnSliderPageListener {
        void onSliderPageChanged(int position);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SliderPager viewPager;
    private final DotsIndicator indicator;
    private final LoopingAdapter loopingAdapter = new LoopingAdapter();
    private SliderViewAdapter<?> sliderAdapter;
    private boolean infinite;
    private OnSliderPageListener pageListener;

    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            int current = getCurrentPagePosition();
            loopingAdapter.notifyDataSetChanged();
            indicator.setCount(getRealCount());
            showPage(current);
        }
    };

    private final Runnable autoCycle = new Runnable() {
        @Override
        public void run() {
            int count = loopingAdapter.getCount();
            if (count > 1) {
                int next = viewPager.getCurrentItem() + 1;
                viewPager.setCurrentItem(next < count ? next : 0, true);
            }
            handler.postDelayed(this, SCROLL_TIME_SECONDS * 1000L);
        }
    };

    public SliderView(Context context) {
        this(context, null);
    }

    public SliderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewPager = new SliderPager(context);
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int realCount = getRealCount();
                if (realCount == 0)
                    return;
                indicator.setCurrent(position % realCount);
                if (pageListener != null)
                    pageListener.onSliderPageChanged(position % realCount);
            }
        });

        indicator = new DotsIndicator(context);
        LayoutParams indicatorParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        indicatorParams.bottomMargin = dp(8);
        addView(indicator, indicatorParams);
    }

    /**
     * Shows the adapter's pages from the first one; null empties the slider. With infinite true
     * the pages repeat in both directions.
     */
    public void setSliderAdapter(SliderViewAdapter<?> sliderAdapter, boolean infinite) {
        if (this.sliderAdapter != null) {
            this.sliderAdapter.unregisterDataSetObserver(adapterObserver);
            // The pager takes its pages down through the adapter that made them.
            viewPager.setAdapter(null);
        }
        this.sliderAdapter = sliderAdapter;
        this.infinite = infinite;
        if (sliderAdapter != null)
            sliderAdapter.registerDataSetObserver(adapterObserver);
        viewPager.setAdapter(sliderAdapter == null ? null : loopingAdapter);
        indicator.setCount(getRealCount());
        showPage(0);
    }

    public void setCurrentPageListener(OnSliderPageListener pageListener) {
        this.pageListener = pageListener;
    }

    /** The adapter position of the page shown. */
    public int getCurrentPagePosition() {
        int realCount = getRealCount();
        return realCount == 0 ? 0 : viewPager.getCurrentItem() % realCount;
    }

    /** Jumps to the page of the given adapter position. */
    public void setCurrentPagePosition(int position) {
        showPage(position);
    }

    public void startAutoCycle() {
        handler.removeCallbacks(autoCycle);
        handler.postDelayed(autoCycle, SCROLL_TIME_SECONDS * 1000L);
    }

    public void stopAutoCycle() {
        handler.removeCallbacks(autoCycle);
    }

    private int getRealCount() {
        return sliderAdapter == null ? 0 : sliderAdapter.getCount();
    }

    /** An infinite adapter keeps its current page in the middle repetition, so both ends are far. */
    private void showPage(int position) {
        int realCount = getRealCount();
        if (realCount == 0)
            return;
        position %= realCount;
        int base = infinite && realCount > 1 ? realCount * (INFINITE_LOOPS / 2) : 0;
        viewPager.setCurrentItem(base + position, false);
        indicator.setCurrent(position);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Repeats the slider adapter's pages when infinite, and hands every call on to it. */
    private final class LoopingAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            int realCount = getRealCount();
            return infinite && realCount > 1 ? realCount * INFINITE_LOOPS : realCount;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            return sliderAdapter.instantiateItem(container, position % getRealCount());
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            sliderAdapter.destroyItem(container, position, object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return sliderAdapter.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }

    /** A ViewPager that, when its height is not fixed, takes the height of its tallest page. */
    private static final class SliderPager extends ViewPager {
        SliderPager(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The first pass lets ViewPager create the pages around the current one.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
                return;
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                child.measure(getChildMeasureSpec(widthMeasureSpec, 0, params.width),
                        getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.height));
                height = Math.max(height, child.getMeasuredHeight());
            }
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST)
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    /** One dot per page; the current page's dot is white, the others half transparent. */
    private static final class DotsIndicator extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float dotSize;
        private int count;
        private int selected;

        DotsIndicator(Context context) {
            super(context);
            dotSize = 6 * context.getResources().getDisplayMetrics().density;
        }

        void setCount(int count) {
            this.count = count;
            setVisibility(count > 1 ? VISIBLE : GONE);
            requestLayout();
            invalidate();
        }

        void setCurrent(int selected) {
            this.selected = selected;
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = Math.round(count * dotSize * 2);
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(Math.round(dotSize), heightMeasureSpec));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float radius = dotSize / 2;
            for (int i = 0; i < count; i++) {
                paint.setColor(i == selected ? Color.WHITE : 0x80FFFFFF);
                canvas.drawCircle(dotSize * (2 * i + 1), radius, radius, paint);
            }
        }
    }
}

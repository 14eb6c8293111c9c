package com.galmevel.musica.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A scrollable row of tab titles for a ViewPager. The titles come from the pager adapter's
 * getPageTitle; tapping a title selects its page, and a line under the selected title follows the
 * pager as it scrolls, in the colour the TabColorizer gives for that position.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Required once tabs exist: TabStrip.onDraw asks it for the indicator colour on every draw.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    private final int titleOffset;
    private TabColorizer tabColorizer;
    private boolean distributeEvenly;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Lets evenly distributed tabs stretch across the whole width.
        setFillViewport(true);
        // How far short of a tab's left edge scrollToTab stops, so part of the tab before it stays
        // in view; 24 dp is 72 px at density 3.
        titleOffset = (int) (24 * getResources().getDisplayMetrics().density);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * When true, every tab gets an equal share of the width; otherwise each is as wide as its title.
     * Takes effect for tabs built by the next setViewPager.
     */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        this.tabColorizer = tabColorizer;
        // The strip draws the indicator, so it is the view to redraw with the new colours.
        tabStrip.invalidate();
    }

    /**
     * The pager must already have its adapter: one tab is built per page.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Tabs from an earlier pager are dropped; the loop below adds one tab per page of this
        // adapter.
        tabStrip.removeAllViews();
        viewPager.addOnPageChangeListener(new PageListener());

        PagerAdapter adapter = viewPager.getAdapter();
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            // A copy made on each pass, so each click listener keeps its own page index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 shares the strip's width equally, and fillViewport makes that
            // width the whole view.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tabStrip.addView(tab, params);
        }
        // Marks the current page before any pager callback, so the line shows at once.
        tabStrip.onPageScrolled(viewPager.getCurrentItem(), 0f);
    }

    /**
     * Scrolls so the tab at position, moved on by offset pixels, sits titleOffset from the left.
     */
    private void scrollToTab(int position, int offset) {
        int x = tabStrip.getChildAt(position).getLeft() + offset;
        // Only the first tab at rest sits flush left. E.g. left 300, offset 0 and titleOffset 72
        // give 228. HorizontalScrollView keeps x within its scroll range.
        if (position > 0 || offset > 0) {
            x -= titleOffset;
        }
        scrollTo(x, 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.onPageScrolled(position, positionOffset);
            View tab = tabStrip.getChildAt(position);
            // The pager's fraction becomes pixels of the current tab, e.g. 0.5 of a 200 px tab
            // scrolls 100 px further.
            scrollToTab(position, (int) (positionOffset * tab.getWidth()));
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Kept so onPageSelected can tell a drag, which onPageScrolled already follows, from a
            // jump.
            scrollState = state;
        }

        @Override
        public void onPageSelected(int position) {
            // A tap or setCurrentItem without a drag moves the line at once.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0);
            }
        }
    }

    /**
     * The row of tabs; draws the indicator line under the selected tab.
     */
    private class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private final int indicatorHeight;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // A LinearLayout with no background skips onDraw; without this the indicator would
            // never be drawn.
            setWillNotDraw(false);
            indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        }

        void onPageScrolled(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            for (int i = 0; i < getChildCount(); i++) {
                // Exactly one tab is selected, so titles with state colours mark the current page.
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View selected = getChildAt(selectedPosition);
            // There is no tab at selectedPosition before setViewPager or with an empty adapter, so
            // nothing is drawn.
            if (selected == null) {
                return;
            }
            float left = selected.getLeft();
            float right = selected.getRight();
            View next = getChildAt(selectedPosition + 1);
            // While the pager moves between two pages, the line slides and stretches between
            // their tabs.
            if (selectionOffset > 0f && next != null) {
                // E.g. a tab spanning 0..200, the next 200..350 and offset 0.5 give a line from
                // 100 to 275.
                left += selectionOffset * (next.getLeft() - left);
                right += selectionOffset * (next.getRight() - right);
            }
            indicatorPaint.setColor(tabColorizer.getIndicatorColor(selectedPosition));
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
        }
    }
}

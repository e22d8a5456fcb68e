/*
 * Shows the emoticon set as horizontally paged grids. The picker measures itself: from the
 * available width and fixed icon dimensions it works out how many columns fit and how many rows a
 * page gets. It forces its own height to match, then hands those figures to the pager adapter,
 * which recomputes the page count. Each page is a GridView whose adapter views a slice of one
 * shared de-duplicated emoticon array. Taps on a cell go to the listener set on the picker, which
 * is cleared when the view detaches.
 */
package unique.packagename.messages.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalvatra.util.LogFacade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unique.packagename.R;
import unique.packagename.messages.Emoticons;

public class HorizontalEmotIconsPicker extends ViewPager {

    /**
     * pageCount, itemsPerPage and the icon sizes stay zero until configure runs from the first
     * measure, so the pager reports no pages before then.
     */
    private static class EmotIconsPagerAdapter extends PagerAdapter {

        private int pageCount;
        private int itemsPerPage;
        private Context context;
        private Emoticons.Emoticon[] emotIcons;
        private int columns;
        private int iconWidth;
        private int iconHeight;
        private int iconPadding;
        private EmotIconsLayout.EmotIconPickedListener listener;

        public EmotIconsPagerAdapter(Context context) {
            this.context = context;
            this.emotIcons = filterDuplicates(Emoticons.getEmoticons());
        }

        /**
         * Keeps the first emoticon for each icon resource, in input order, so emoticons that share
         * a picture appear once. For example, two emoticons with the same icon id followed by a
         * third with another id give two entries.
         */
        private Emoticons.Emoticon[] filterDuplicates(Emoticons.Emoticon[] emots) {
            Set<Integer> uniqueIcons = new HashSet<Integer>();
            List<Emoticons.Emoticon> uniqueEmots = new ArrayList<Emoticons.Emoticon>();
            for (Emoticons.Emoticon e : emots) {
                Integer icon = Integer.valueOf(e.getIconRes());
                if (!uniqueIcons.contains(icon)) {
                    uniqueIcons.add(icon);
                    uniqueEmots.add(e);
                }
            }
            Emoticons.Emoticon[] filteredArray = new Emoticons.Emoticon[uniqueEmots.size()];
            uniqueEmots.toArray(filteredArray);
            return filteredArray;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so equality of view and key
            // decides the match.
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * Builds a fresh grid for each page the pager asks for. Page n shows items from n *
         * itemsPerPage; with 24 per page, page 2 starts at index 48. The grid is added to the
         * pager and returned as the page's key, which destroyItem later removes.
         */
        @Override
        public Object instantiateItem(View container, int position) {
            GridView gridView = new GridView(context);
            gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            gridView.setHorizontalSpacing(0);
            gridView.setVerticalSpacing(0);
            gridView.setNumColumns(columns);
            gridView.setGravity(Gravity.CENTER);
            gridView.setOnItemClickListener(new ItemClickListener());
            gridView.setPadding(0, 0, 0, 0);
            final int itemsOffset = position * itemsPerPage;
            gridView.setAdapter(new EmotIconsGridAdapter(context,
                    emotIcons,
                    itemsOffset,
                    itemsPerPage,
                    iconWidth,
                    iconHeight,
                    iconPadding));
            ((ViewPager) container).addView(gridView, 0);
            return gridView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((GridView) object);
        }

        /**
         * Runs on every measure pass. rows * columns must be at least 1, or recalculatePages
         * divides by zero; columns is kept at 1 when the width is narrower than one cell.
         */
        public void configure(int rows, int columns, int itemWidth, int itemHeight, int itemPadding) {
            this.itemsPerPage = rows * columns;
            this.columns = columns;
            this.iconWidth = itemWidth;
            this.iconHeight = itemHeight;
            this.iconPadding = itemPadding;
            recalculatePages();
            // Notifying lets the pager pick up the page count just recomputed.
            notifyDataSetChanged();
        }

        /**
         * Ceiling division. 50 icons at 24 per page give 2 full pages plus a remainder of 2, so 3
         * pages; an exact multiple adds no extra page.
         */
        private void recalculatePages() {
            pageCount = emotIcons.length / itemsPerPage;
            if (emotIcons.length % itemsPerPage > 0) {
                ++pageCount;
            }
        }

        /**
         * Shared by every page. It reads the emoticon through the tapped grid's own adapter, whose
         * getItem adds the page's start index, so the result comes from the full array. The
         * listener is read at tap time, so a listener set or cleared after the pages were built
         * still applies.
         */
        private class ItemClickListener implements AdapterView.OnItemClickListener {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Emoticons.Emoticon emot = (Emoticons.Emoticon) ((Adapter) parent.getAdapter()).getItem(position);
                EmotIconsLayout.EmotIconPickedListener listener = EmotIconsPagerAdapter.this.listener;
                if (listener != null) {
                    listener.onEmotIconPicked(emot);
                }
            }
        }

        public void setListener(EmotIconsLayout.EmotIconPickedListener listener) {
            this.listener = listener;
        }

    }

    /**
     * A read-only window onto the shared array starting at startIndex. Each cell is the icon plus
     * padding on every side; a 32-pixel icon with 4-pixel padding gives a 40 by 40 cell.
     */
    private static class EmotIconsGridAdapter extends BaseAdapter {

        private Context context;
        private Emoticons.Emoticon[] items;
        private int startIndex;
        private int count;
        private int iconWidth;
        private int iconHeight;
        private int iconPadding;
        private int cellWidth;
        private int cellHeight;

        public EmotIconsGridAdapter(Context context, Emoticons.Emoticon[] items, int startIndex, int count, int iconWidth, int iconHeight, int iconPadding) {
            this.items = items;
            this.startIndex = startIndex;
            this.count = count;
            this.context = context;
            this.iconWidth = iconWidth;
            this.iconHeight = iconHeight;
            this.iconPadding = iconPadding;

            this.cellWidth = iconWidth + 2 * iconPadding;
            this.cellHeight = iconHeight + 2 * iconPadding;
        }

        @Override
        public int getCount() {
            // The last page may be short: with 50 icons, a start of 48 and 24 per page, this gives
            // min(24, 2) = 2 cells.
            return Math.min(count, items.length - startIndex);
        }

        @Override
        public Object getItem(int position) {
            return items[startIndex + position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView view;
            // Reuses the grid's recycled ImageView when one is offered. Every property is set
            // again below, so nothing carries over from the cell it showed before.
            if (convertView != null) {
                view = (ImageView) convertView;
            } else {
                view = new ImageView(context);
            }
            Emoticons.Emoticon emot = (Emoticons.Emoticon) getItem(position);
            view.setLayoutParams(new GridView.LayoutParams(cellWidth, cellHeight));
            view.setImageResource(emot.getIconRes());
            view.setAdjustViewBounds(true);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

            return view;
        }

    }

    private EmotIconsPagerAdapter pagerAdapter;

    public HorizontalEmotIconsPicker(Context context) {
        super(context);
        initAdapter(context);
    }

    public HorizontalEmotIconsPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAdapter(context);
    }

    private void initAdapter(Context context) {
        pagerAdapter = new EmotIconsPagerAdapter(context);
        setAdapter(pagerAdapter);
    }

    /**
     * The height given by the parent is not used. It is replaced by an exact height computed from
     * the rows, with a margin of twice the padding above and below them.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int viewWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int viewHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int iconWidth = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_width);
        final int iconHeight = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_height);
        final int iconPadding = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_icon_padding);
        final int maxHeight = getResources().getDimensionPixelSize(R.dimen.emot_icons_picker_max_height);

        // Whole cells that fit the width, at least 1. For example, 480 / 40 = 12 columns.
        int columns = Math.max(1, viewWidthSize / (iconWidth + 2 * iconPadding));
        int rows = computeRows(columns);
        // With 12 columns, 50 icons, 32-pixel icons and 4-pixel padding, computeRows gives 3, so
        // the height is 4*4 + 3*40 = 136 pixels.
        int height = 4 * iconPadding + rows * (iconHeight  + 2 * iconPadding);
        LogFacade.verbose(String.format("EMOTS maxH:%d H:%d rows : %d iconSize:%d iconPadding:%d", maxHeight, height, rows, iconHeight, iconPadding));

        // The pager is measured with the forced height first, then the adapter is configured with
        // the same figures, so the page count follows the width on each measure.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        pagerAdapter.configure(rows, columns, iconWidth, iconHeight, iconPadding);
    }

    /**
     * Rows per page are half the rows needed to show every icon in one grid, rounded up, which
     * spreads the set over about two pages. For example, 50 icons in 12 columns need 5 rows,
     * giving 3 rows and 36 icons per page, hence 2 pages.
     */
    protected int computeRows(int columns) {
        final int iconCount = pagerAdapter.emotIcons.length;
        final int splitRows = (int) Math.ceil((double)iconCount / (double)columns);
        return (int) Math.ceil((double)splitRows / 2);
    }
    
    /**
     * Forwards to the pager adapter, whose click listener reads it at tap time.
     */
    public void setEmotIconPickedListener(EmotIconsLayout.EmotIconPickedListener listener) {
        pagerAdapter.setListener(listener);
    }

    /**
     * Clearing the listener drops the picker's reference to the callback; a listener wanted after
     * reattaching must be set again.
     */
    @Override
    protected void onDetachedFromWindow() {
        pagerAdapter.setListener(null);
        super.onDetachedFromWindow();
    }
}

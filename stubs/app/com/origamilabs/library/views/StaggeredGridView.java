// Stand-in for the StaggeredGridView library view (not served by any registry): a GridView with the
// members TimelineFragment calls; rows take the height of their tallest cell.
package com.origamilabs.library.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

public class StaggeredGridView extends GridView {

    public interface OnItemClickListener extends AdapterView.OnItemClickListener {
        void onItemClick(StaggeredGridView parent, View view, int position, long id);

        @Override
        default void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onItemClick((StaggeredGridView) parent, view, position, id);
        }
    }

    public interface OnItemLongClickListener extends AdapterView.OnItemLongClickListener {
        boolean onItemLongClick(StaggeredGridView parent, View view, int position, long id);

        @Override
        default boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return onItemLongClick((StaggeredGridView) parent, view, position, id);
        }
    }

    private int columnCount = 2;
    private int itemMargin;

    public StaggeredGridView(Context context) {
        this(context, null);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNumColumns(columnCount);
    }

    /**
     * The listener hears of scrolling when the shown items or their count change; a layout that
     * changes neither has not scrolled, and neither has an empty grid.
     */
    @Override
    public void setOnScrollListener(final OnScrollListener listener) {
        super.setOnScrollListener(listener == null ? null : new OnScrollListener() {
            private String shown = "";

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                String now = total == 0 ? "" : first + "/" + visible + "/" + total;
                if (!now.equals(shown)) {
                    shown = now;
                    if (total > 0) {
                        listener.onScroll(view, first, visible, total);
                    }
                }
            }
        });
    }

    public void setColumnCount(int count) {
        columnCount = Math.max(1, count);
        setNumColumns(columnCount);
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * The margin goes between cells and rows, and above the first row: it sits at the top padding
     * plus the margin.
     */
    public void setItemMargin(int margin) {
        int top = getPaddingTop() - itemMargin;
        itemMargin = margin;
        setHorizontalSpacing(margin);
        setVerticalSpacing(margin);
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top + itemMargin, right, bottom);
    }

    public int getFirstPosition() {
        return getFirstVisiblePosition();
    }

    /**
     * Shows the position at once, or scrolls there smoothly.
     */
    public void moveToPosition(int position, boolean immediate) {
        if (immediate) {
            setSelection(position);
        } else {
            smoothScrollToPosition(position);
        }
    }

    /**
     * Call before the adapter reports count new items in front: the items shown now stay in place.
     */
    public void keepPositionAfterPrepend(int count) {
        View first = getChildAt(0);
        final int top = first == null ? 0 : first.getTop();
        final int position = getFirstVisiblePosition() + count;
        post(new Runnable() {
            @Override
            public void run() {
                setSelectionFromTop(position, top);
            }
        });
    }

    public void scrollToTop() {
        setSelection(0);
    }
}

// Stand-in for the swipe-menu list library: a ListView whose rows open a menu (built by a
// SwipeMenuCreator) on a left swipe. Menu item views carry the tag "swipe_menu_item_<index>".
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);

        void onSwipeMenuClose();
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private int touchSlop;
    private float downX, downY;
    private Row touchRow, openRow;
    private boolean dragging, swallow, vertical;

    public SwipeMenuListView(Context context) {
        super(context);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX(), y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                dragging = swallow = vertical = false;
                int pos = pointToPosition((int) x, (int) y);
                View v = pos == INVALID_POSITION ? null : getChildAt(pos - getFirstVisiblePosition());
                touchRow = v instanceof Row ? (Row) v : null;
                if (openRow != null && !(touchRow == openRow && x >= openRow.getRight() - openRow.getScrollX())) {
                    close(openRow);
                    swallow = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (swallow) return true;
                float dx = x - downX;
                if (!dragging && !vertical && touchRow != null && touchRow.menuWidth() > 0) {
                    if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(y - downY) && (dx < 0 || touchRow == openRow)) {
                        dragging = true;
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        if (swipeListener != null) swipeListener.onSwipeStart(touchRow.position);
                    } else if (Math.abs(y - downY) > touchSlop) {
                        vertical = true;
                    }
                }
                if (dragging) {
                    int start = touchRow == openRow ? touchRow.menuWidth() : 0;
                    touchRow.scrollTo(Math.max(0, Math.min(touchRow.menuWidth(), start - (int) dx)), 0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swallow) {
                    swallow = false;
                    return true;
                }
                if (dragging) {
                    dragging = false;
                    boolean open = touchRow.getScrollX() > touchRow.menuWidth() / 2;
                    // The row snaps fully open or shut in a single step, while the library
                    // animates this with its open and close scrollers.
                    touchRow.scrollTo(open ? touchRow.menuWidth() : 0, 0);
                    if (open) openRow = touchRow;
                    if (swipeListener != null) swipeListener.onSwipeEnd(touchRow.position);
                    if (!open) close(touchRow);
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void close(Row row) {
        // The menu shuts at once here, whereas the library animates the close.
        row.scrollTo(0, 0);
        if (row == openRow) openRow = null;
        if (swipeListener != null) swipeListener.onSwipeMenuClose();
    }

    /** A list row: the content fills the width, the menu items lie beyond its right edge. */
    private class Row extends ViewGroup {
        View content;
        final SwipeMenu menu;
        int position;

        Row(View content) {
            super(SwipeMenuListView.this.getContext());
            menu = new SwipeMenu(getContext());
            if (menuCreator != null) menuCreator.create(menu);
            setContent(content);
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                ImageView view = new ImageView(getContext());
                if (item.getIcon() != 0) view.setImageResource(item.getIcon());
                view.setBackground(item.getBackground());
                view.setScaleType(ImageView.ScaleType.CENTER);
                view.setTag("swipe_menu_item_" + i);
                view.setContentDescription("swipe_menu_item_" + i);
                final int index = i;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (menuItemClickListener != null) menuItemClickListener.onMenuItemClick(position, menu, index);
                        close(Row.this);
                    }
                });
                addView(view, new LayoutParams(Math.max(0, item.getWidth()), LayoutParams.MATCH_PARENT));
            }
        }

        void setContent(View view) {
            if (content != null) removeView(content);
            content = view;
            addView(view, 0);
        }

        int menuWidth() {
            int w = 0;
            for (int i = 1; i < getChildCount(); i++) w += getChildAt(i).getLayoutParams().width;
            return w;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            LayoutParams lp = content.getLayoutParams();
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    getChildMeasureSpec(heightMeasureSpec, 0, lp == null || lp.height == LayoutParams.MATCH_PARENT ? LayoutParams.WRAP_CONTENT : lp.height));
            int height = content.getMeasuredHeight();
            for (int i = 1; i < getChildCount(); i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getChildAt(i).getLayoutParams().width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int w = getMeasuredWidth(), h = getMeasuredHeight();
            content.layout(0, 0, w, h);
            for (int i = 1, x = w; i < getChildCount(); i++) {
                View c = getChildAt(i);
                c.layout(x, 0, x + c.getMeasuredWidth(), h);
                x += c.getMeasuredWidth();
            }
        }
    }

    /** Wraps the app's adapter so that each row view is a Row around the app's view. */
    private class MenuAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row;
            if (convertView instanceof Row) {
                row = (Row) convertView;
                View content = adapter.getView(position, row.content, parent);
                if (content != row.content) row.setContent(content);
                if (row == openRow) close(row);
                else row.scrollTo(0, 0);
            } else {
                row = new Row(adapter.getView(position, null, parent));
            }
            row.position = position;
            return row;
        }

        @Override public ListAdapter getWrappedAdapter() { return adapter; }
        @Override public boolean areAllItemsEnabled() { return adapter.areAllItemsEnabled(); }
        @Override public boolean isEnabled(int position) { return adapter.isEnabled(position); }
        @Override public void registerDataSetObserver(DataSetObserver observer) { adapter.registerDataSetObserver(observer); }
        @Override public void unregisterDataSetObserver(DataSetObserver observer) { adapter.unregisterDataSetObserver(observer); }
        @Override public int getCount() { return adapter.getCount(); }
        @Override public Object getItem(int position) { return adapter.getItem(position); }
        @Override public long getItemId(int position) { return adapter.getItemId(position); }
        @Override public boolean hasStableIds() { return adapter.hasStableIds(); }
        @Override public int getItemViewType(int position) { return adapter.getItemViewType(position); }
        @Override public int getViewTypeCount() { return adapter.getViewTypeCount(); }
        @Override public boolean isEmpty() { return adapter.isEmpty(); }
    }
}

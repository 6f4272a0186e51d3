/*
 * Presents a list in a wheel-like grid whose middle cell, index mFixedPosition, is the only
 * focusable one. When items is non-empty, the grid always shows displaySize cells. A list at least
 * that long is handled by the superclass. A shorter list is handled here: cell position maps to
 * item index offset + position, the offset is bounded by fixOffset, and cells falling outside the
 * list are hidden.
 */
package cn.melsadex.android.widget;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;

public abstract class WheelWeightGridAdapter<T> extends ArrayLoopWeightGridAdapter<T> {
    public int mFixedPosition;

    public WheelWeightGridAdapter(int displaySize) {
        super(displaySize);
        // Middle cell by integer division; for example displaySize 5 gives 2, and displaySize 4
        // also gives 2.
        mFixedPosition = displaySize / 2;
    }

    @Override
    public int getCount() {
        // Cells are always returned when items is non-empty, even when there are fewer items, so
        // that short lists still fill every slot.
        if (items != null && items.size() > 0) {
            return displaySize;
        }
        return super.getCount();
    }

    public int setOffsetCenterItem(Collection<T> items, T item) {
        this.items = new ArrayList<T>(items);
        int ret = setOffsetCenterItem(item);
        notifyDataSetChanged();
        return ret;
    }

    @Override
    public int setOffsetCenterItem(T item) {
        if (items != null && items.size() < displaySize) {
            int position = items.indexOf(item);
            if (position == -1) {
                position = 0;
            }
            // Shifts the list so the chosen item lands in the middle cell: with displaySize 5 and
            // item index 1, offset becomes -1, and cell 2 maps to item 1. An item that is not
            // found centres item 0.
            setOffset(position - mFixedPosition);
            return offset;
        }
        return super.setOffsetCenterItem(item);
    }

    @Override
    public void setOffset(int offset) {
        if (items != null && items.size() < displaySize) {
            this.offset = fixOffset(offset);
            notifyDataSetChanged();
        } else {
            super.setOffset(offset);
        }
    }

    /**
     * The bounds let the first item reach the middle cell (minOffset) and the last item reach it
     * (maxOffset); for displaySize 5 and 3 items, that is -2..0. Out-of-range values clamp, or
     * with loop jump to the opposite bound rather than wrapping modulo. Callers must ensure items
     * is non-null.
     */
    public int fixOffset(int offset) {
        int minOffset = -displaySize / 2;
        int maxOffset = items.size() - 1 - displaySize / 2;
        if (offset < minOffset) {
            offset = loop ? maxOffset : minOffset;
        } else if (offset > maxOffset) {
            offset = loop ? minOffset : maxOffset;
        }
        return offset;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createView(parent, position);
        }
        convertView.setFocusable(position == mFixedPosition);
        convertView.setVisibility(getItem(position) == null ? View.INVISIBLE : View.VISIBLE);
        if (convertView.getVisibility() == View.VISIBLE) {
            bindData(convertView, position);
        }
        // Asks for the next page when fewer than two screens of items remain past offset; the page
        // number is items.size() / displaySize.
        if (pagingLoader != null && (items.size() - offset)/displaySize < 2) {
            pagingLoader.requestPage(items.size() / displaySize, defaultSize);
        }
        return convertView;
    }

    @Override
    public int toItemIndex(int position) {
        if (items == null || items.size() < displaySize) {
            return offset + position;
        }
        return super.toItemIndex(position);
    }

    @Override
    public T getItem(int position) {
        if (items == null || items.size() == 0) {
            return null;
        } else if (items.size() < displaySize) {
            // With a negative offset, leading cells map to negative indices and return null, which
            // getView shows as INVISIBLE.
            int i = toItemIndex(position);
            if (i >= 0 && i < items.size()) {
                return items.get(i);
            }
            return null;
        } else {
            return super.getItem(position);
        }
    }

    @Override
    public boolean changeOffset(int delta) {
        if (items != null && items.size() < displaySize) {
            offset = fixOffset(offset + delta);
            notifyDataSetChanged();
            return true;
        }
        return super.changeOffset(delta);
    }
}

/*
 * Lays out a horizontal row of equally sized RecyclerView items, sized from the measured first
 * item. The first item starts centred, and scrolling is limited once the first or last item
 * reaches the centre. onLayoutChildren measures, works out how many slots fit and picks a start
 * offset; fillItems then attaches views for adapter positions from startIndex on.
 * scrollHorizontallyBy shifts the children and calls fillItems again, advancing, stepping back or
 * keeping startIndex as views leave the edges. After each layout or scroll, children are scaled by
 * their distance from the centre. The centre item's position is saved with the instance state and
 * turned back into startIndex and an offset on the next layout.
 */
package com.minoza.axdroid.library.widget.gallery;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public class GalleryLayoutManager extends RecyclerView.LayoutManager {

    private static final String TAG = GalleryLayoutManager.class.getSimpleName();

    /**
     * Integer.MIN_VALUE marks these as not yet set. leftOffset is the gap before the first item
     * when it is in the window, and rightOffset the gap after the last; scrollHorizontallyBy
     * clamps both.
     */
    private int leftOffset = Integer.MIN_VALUE;
    private int rightOffset = Integer.MIN_VALUE;
    private int pendingPosition = Integer.MIN_VALUE;

    /**
     * Adapter position of the first child; child i shows position startIndex + i.
     */
    private int startIndex = 0;

    /**
     * Number of slots filled per layout, set by updateVisibleCount and never above the item count.
     */
    private int visibleCount;

    /**
     * Every item is laid out with the size measured from adapter position 0.
     */
    private int itemWidth;
    private int itemHeight;

    private float minScale = 0.8f;
    /**
     * The computed alpha never exceeds 1, so with minAlpha at 1.0 every child stays fully opaque.
     */
    private float minAlpha = 1.0f;


    private int getContentSpace() {
        return getWidth() - getPaddingRight() - getPaddingLeft();
    }

    private int getCenterOffset() {
        // Left offset that centres one item in the padded content area, e.g. (1000 - 300) / 2 =
        // 350.
        return (getContentSpace() - itemWidth) / 2;
    }

    /**
     * Maps a child index to an adapter position. The fill loops keep pos below visibleCount, so
     * col is 0 and the result is startIndex + pos; startIndex 4 and pos 2 give 6.
     */
    private int computePosition(int pos) {
        int col = pos / visibleCount;
        int row = pos % visibleCount;
        return getTotalItems() * col + startIndex + row;
    }

    // direction: 0 moves one item back, 1 one item forward, any other value keeps the start index
    private void fillItems(int leftEdge, int topEdge, int direction, RecyclerView.Recycler recycler) {

        // Clamps startIndex into 0..itemCount-1 before it is used as the base position.
        if (startIndex < 0) {
            startIndex = 0;
        }

        if (startIndex >= getItemCount()) {
            startIndex = getItemCount() - 1;
        }

        SparseArray<View> viewCache = new SparseArray<>(getChildCount());

        int left = getPaddingLeft() + leftEdge;
        int top = getPaddingTop() + topEdge;

        // With children present, layout anchors on the first child's current edges instead of
        // leftEdge and topEdge, so scroll offsets already applied to the children are kept. The
        // anchor moves one item width to match the start index change below.
        if (getChildCount() != 0) {
            View topView = getChildAt(0);
            left = getDecoratedLeft(topView);
            top = getDecoratedTop(topView);

            switch (direction) {
                case 0:
                    left -= itemWidth;
                    break;
                case 1:
                    left += itemWidth;
                    break;
            }

            // Existing children are cached by adapter position and detached, so views still inside
            // the new window are reattached without rebinding.
            for (int i = 0; i < getChildCount(); i++) {
                viewCache.put(computePosition(i), getChildAt(i));
            }

            for (int i = 0; i < viewCache.size(); i++) {
                detachView(viewCache.valueAt(i));
            }
        }

        switch (direction) {
            case 0:
                startIndex--;
                break;
            case 1:
                startIndex++;
                break;
        }
        // Stepping back from index 0 would go negative, so it is clamped and position 0 stays
        // first.
        if (startIndex < 0) {
            startIndex = 0;
        }

        for (int i = 0, currentLeft = left; i < getVisibleCount(); i++) {
            int currentPosition = computePosition(i);

            // Slots past the last adapter position are skipped, so fewer than visibleCount
            // children may be attached.
            if (currentPosition < getItemCount()) {

                View attachingView = viewCache.get(currentPosition);
                // New views are placed at currentLeft. Reattached views keep their old position,
                // which already fits because the window moves by at most one item.
                if (attachingView == null) {
                    View view = recycler.getViewForPosition(currentPosition);
                    addView(view);
                    measureChildWithMargins(view, 0, 0);
                    layoutDecoratedWithMargins(view, currentLeft, top, currentLeft + itemWidth, top + itemHeight);
                } else {
                    attachView(attachingView);
                    viewCache.remove(currentPosition);
                }

                if (i % visibleCount == visibleCount - 1) {
                    currentLeft = left;
                    top += itemHeight;
                } else {
                    currentLeft += itemWidth;
                }
            }
        }

        // Cached views not reused in the new window go back to the recycler.
        for (int i = 0; i < viewCache.size(); i++) {
            recycler.recycleView(viewCache.valueAt(i));
        }
    }


    private void fillFromOffset(int direction, RecyclerView.Recycler recycler) {
        fillItems(leftOffset, 0, direction, recycler);
    }

    private void updateVisibleCount() {

        // One extra slot, plus another when an item is cut off, covers partial items at both edges
        // while scrolling: content 1000 and item 300 give 3 + 1 + 1 = 5. itemWidth must be nonzero
        // for this division.
        visibleCount = getContentSpace() / itemWidth + 1;
        if (getContentSpace() % itemWidth > 0) {
            visibleCount++;
        }

        // Capped at the item count so the fill loops never address more slots than there are
        // items.
        if (visibleCount > getTotalItems()) {
            visibleCount = getTotalItems();
        }
    }

    private void applyScaleAndAlpha() {
        for (int i = 0; i < getVisibleCount(); i++) {
            View attachingView = getChildAt(i);
            if (attachingView != null) {
                int viewStart = getDecoratedLeft(attachingView);
                float viewCenter = viewStart + (getDecoratedRight(attachingView) - viewStart) / 2;
                float deltaX = Math.abs(getWidth() / 2.0f - viewCenter);
                // scale = 1 - deltaX / getWidth(). If the width is 1000 and a view is centered at
                // 100, deltaX is 400 and scale is 0.6, which is raised to minScale 0.8.
                float scale = 1 - (deltaX / 2) / (getWidth() / 2.0f);
                if (scale < minScale) {
                    scale = minScale;
                }

                float alpha = 1 - (deltaX / 2) / (getWidth() / 2.0f);
                if (alpha < minAlpha) {
                    alpha = minAlpha;
                }
                attachingView.setScaleX(scale);
                attachingView.setScaleY(scale);
                attachingView.setAlpha(alpha);
            }
        }
    }

    private int getWrappedIndex() {
        return startIndex % getTotalItems();
    }

    /**
     * A value at or above the item count means the last adapter item is inside the laid-out
     * window.
     */
    private int getEndWrappedIndex() {
        return getWrappedIndex() + visibleCount;
    }

    private int getVisibleCount() {
        return visibleCount;
    }

    private int getTotalItems() {
        return getItemCount();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }

        // The loop leaves centralView as the highest-indexed existing child below visibleCount,
        // that is, the last laid-out view.
        View startView = getChildAt(0);
        View centralView = null;
        for (int i = 0; i < visibleCount; i++) {
            if (centralView != null) {
                break;
            }
            centralView = getChildAt(visibleCount - i - 1);
        }

        // Edge gaps are measured only when the first or last item is in the window, and are
        // clamped to between 0 and the centring offset. A gap equal to the centring offset means
        // that end item is centred, which is what the edge flags below test.
        leftOffset = (getWrappedIndex() == 0 ? getDecoratedLeft(startView) : 0);
        if (leftOffset < 0) {
            leftOffset = 0;
        } else if (leftOffset > getCenterOffset()) {
            leftOffset = getCenterOffset();
        }

        rightOffset = (getEndWrappedIndex() >= getTotalItems() && centralView != null ? getContentSpace() - getDecoratedRight(centralView) : 0);
        if (rightOffset < 0) {
            rightOffset = 0;
        } else if (rightOffset > getCenterOffset() - getPaddingRight()) {
            rightOffset = getCenterOffset() - getPaddingRight();
        }

        boolean leftEdgeReached = getWrappedIndex() == 0 && leftOffset >= getCenterOffset();
        boolean rightEdgeReached = getEndWrappedIndex() >= getTotalItems() && rightOffset >= getCenterOffset() - getPaddingRight();

        int scrolled;
        // Content moves opposite to dx. At the right edge the shift is limited so the last child's
        // right edge stops where a centred item would end: with content 1000, centring offset 350
        // and no padding that is 650. A right edge at 640 with dx 20 gives max(-20, 10) = 10,
        // which pushes it back to 650.
        if (dx > 0) {
            scrolled = rightEdgeReached && centralView != null ?
                    Math.max(-dx, getContentSpace() - getCenterOffset() - getDecoratedRight(centralView) + getPaddingRight()) :
                    -dx;
        } else {
            // At the left edge the first child may not sit right of the centring offset: a left
            // edge at 360 with dx -20 gives min(20, -10) = -10, which moves it back to 350.
            scrolled = leftEdgeReached ?
                    Math.min(-dx, -getDecoratedLeft(startView) + getPaddingLeft() + getCenterOffset()) :
                    -dx;
        }
        offsetChildrenHorizontal(scrolled);

        // When the first child is wholly off the left, startIndex advances; otherwise the window
        // is refilled with the same startIndex so newly exposed slots get views. Scrolling left
        // steps startIndex back when a gap opens before the first child.
        if (dx > 0) {
            if (getDecoratedRight(startView) < 0 && !rightEdgeReached) {
                fillFromOffset(1, recycler);
            } else if (!rightEdgeReached) {
                fillFromOffset(-1, recycler);
            }
        } else if (getDecoratedLeft(startView) > 0 && !leftEdgeReached) {
            fillFromOffset(0, recycler);
        } else if (!leftEdgeReached) {
            fillFromOffset(-1, recycler);
        }


        applyScaleAndAlpha();
        // RecyclerView expects the distance actually scrolled, in the sign of dx, hence the
        // negation.
        return -scrolled;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The position is only stored here; the next onLayoutChildren turns it into startIndex and
        // an offset.
        SavedState savedState = (SavedState) state;
        pendingPosition = savedState.savedPosition;

    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        // Removing all views makes the next layout remeasure the item size from position 0 of the
        // new adapter.
        removeAllViews();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // Only logs an error; no scrolling happens.
        Log.e(TAG, "Method smoothScrollToPosition is not supported. Use smoothScrollBy");
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(SavedState.EMPTY_STATE);
        // May be -1 when no child crosses the middle of the content area.
        savedState.savedPosition = getCenterItemPosition();

        return savedState;
    }

    @Override
    public View findViewByPosition(int position) {
        // Only positions currently attached are found; any other position returns null.
        for (int i = 0; i < getChildCount(); i++) {
            if (computePosition(i) == position) {
                return getChildAt(i);
            }
        }
        return null;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With an empty adapter all views are scrapped and nothing is laid out.
        if (getItemCount() == 0) {
            detachAndScrapAttachedViews(recycler);
            return;
        }

        // Position 0 is added only to measure the item size, then recycled. On the very first
        // layout leftOffset becomes the centring offset, so the first item starts centred.
        if (getChildCount() == 0) {
            View scrap = recycler.getViewForPosition(0);
            addView(scrap);
            measureChildWithMargins(scrap, 0, 0);

            itemWidth = getDecoratedMeasuredWidth(scrap);
            itemHeight = getDecoratedMeasuredHeight(scrap);

            if (leftOffset == Integer.MIN_VALUE) {
                leftOffset = getCenterOffset();
            }

            if (rightOffset == Integer.MIN_VALUE) {
                rightOffset = 0;
            }

            removeAndRecycleView(scrap, recycler);
        }

        updateVisibleCount();
        int startOffset;
        if (pendingPosition != Integer.MIN_VALUE) {
            // maxPositionToCenter is how many items fit left of the centre slot: visibleCount 5
            // gives round(2.5) - 1 = 2. With item width 300 and centring offset 350, position 1
            // starts the row at 350 - 300 = 50, so item 1 lands at 350. Position 4 sets startIndex
            // 2 and starts at 350 - 600 = -250, which also puts item 4 at 350.
            int maxPositionToCenter = Math.round(getVisibleCount() / 2.0f) - 1;
            if (pendingPosition <= maxPositionToCenter) {
                leftOffset = getCenterOffset() - pendingPosition * itemWidth;
                startIndex = 0;
                startOffset = leftOffset;
            } else {
                leftOffset = 0;
                startIndex = pendingPosition - maxPositionToCenter;
                startOffset = getCenterOffset() - maxPositionToCenter * itemWidth;
            }
            // Cleared so a restored position is applied only once.
            pendingPosition = Integer.MIN_VALUE;
        } else {
            if (getChildCount() == 0) {
                // With no children, which is the first layout or after an adapter change, only the
                // start of the list keeps a positive gap; any other start index begins flush at
                // the padding.
                startOffset = (startIndex == 0 && leftOffset > 0) ? leftOffset : 0;
            } else {
                if (getVisibleCount() > getItemCount()) {
                    startIndex = 0;
                    startOffset = 0;
                } else {
                    // Otherwise the current first child's left edge, less padding because
                    // fillItems adds it back, keeps the scroll position across the relayout.
                    startOffset = (leftOffset > 0) ? leftOffset : getDecoratedLeft(getChildAt(0)) - getPaddingLeft();
                }
            }
        }

        // Scrapping all children first makes fillItems see no children, so it places items from
        // startOffset rather than from the old first child.
        detachAndScrapAttachedViews(recycler);
        fillItems(startOffset, 0, -1, recycler);
        applyScaleAndAlpha();
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }

    public int getCenterItemPosition() {
        for (int i = 0; i < getChildCount(); i++) {
            // Picks the first child whose right edge passes half the padded content width; returns
            // -1 if none does.
            if (getDecoratedRight(getChildAt(i)) > getContentSpace() / 2) {
                return computePosition(i);
            }
        }
        return -1;
    }

    /**
     * Only the centre item position is written to the parcel; no superclass state is kept.
     */
    protected static class SavedState implements Parcelable {

        public static final Creator<GalleryLayoutManager.SavedState> CREATOR = new Creator<GalleryLayoutManager.SavedState>() {
            @Override
            public GalleryLayoutManager.SavedState createFromParcel(Parcel source) {
                return new GalleryLayoutManager.SavedState(source);
            }

            @Override
            public GalleryLayoutManager.SavedState[] newArray(int size) {
                return new GalleryLayoutManager.SavedState[size];
            }
        };

        /**
         * Non-null placeholder passed to the checking constructor when state is saved.
         */
        protected static final GalleryLayoutManager.SavedState EMPTY_STATE = new GalleryLayoutManager.SavedState();

        private int savedPosition;

        private SavedState() {
        }

        /**
         * Rejects null but does not store superState.
         */
        protected SavedState(Parcelable superState) {
            if (superState == null) {
                throw new IllegalArgumentException("superState must not be null");
            }
        }

        /**
         * Reads fields in the same order writeToParcel writes them.
         */
        protected SavedState(Parcel in) {
            savedPosition = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(savedPosition);
        }
    }
}

package com.dralatro.recitesquare.Layout;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Applies horizontal and vertical spacing to a grid, with optional spacing on the outer edges.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private boolean includeEdge;
    private int spacingH;
    private int spacingV;



    public GridSpacingItemDecoration(int spanCount, int spacingH,int spacingV, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacingH = spacingH;
        this.spacingV = spacingV;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        // Assumes every item spans one column; wider items would give wrong columns.
        int column = position % spanCount; // item column

        if (includeEdge) {
            // Edge spacing is split across columns, for example spacing 30 and 3 spans gives
            // left/right of 30/10, 20/20, 10/30.
            outRect.left = spacingH - column * spacingH / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacingH / spanCount; // (column + 1) * ((1f / spanCount) * spacing)
            if (position < spanCount) { // top edge
                outRect.top = spacingV;
            }
            outRect.bottom = spacingV; // item bottom
        } else {
            // Left offset grows negative with the column, for example spacing 30 and 3 spans gives
            // 0, -16 and -32, which pulls later columns left.
            outRect.left = column * -1 * (spacingH / spanCount+spanCount*2);

            // The right offset shrinks with the column, so the last column has none on its outer edge.
            outRect.right = spacingH - (column + 1) * spacingH / spanCount;
            // Without edges, only rows after the first get top spacing.
            if (position >= spanCount) {
                outRect.top = spacingV; // item top
            }
        }
    }
}

/*
 * Gives every RecyclerView item the same inset on all four sides, half of the configured space.
 */
package com.renlero.icebridge.dividers;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts half the space on every side of each item, so neighbours end up the whole space apart.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Integer division drops an odd pixel. A space of 9 gives 4 on each side, so neighbours
        // end up 8 apart.
        int half = space / 2;
        outRect.set(half, half, half, half);
    }
}

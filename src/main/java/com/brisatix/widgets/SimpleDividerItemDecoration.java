package com.brisatix.widgets;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.brisatix.R;

/**
 * Draws R.drawable.divider along the bottom of every row of a vertical RecyclerView.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public SimpleDividerItemDecoration(Resources resources) {
        divider = resources.getDrawable(R.drawable.divider);
    }

    /**
     * onDrawOver paints after the rows, so the line lies on top of row content.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Lines span the list's padded width, not each row's own width.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // A color drawable has no intrinsic height, so it is drawn one pixel high.
        int height = Math.max(1, divider.getIntrinsicHeight());

        // Only attached children are visited, so rows outside the viewport get no line.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Follows the row while it is animated, so the line moves with it.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            divider.setBounds(left, top, right, top + height);
            divider.draw(c);
        }
    }
}

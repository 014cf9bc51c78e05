/*
 * Stand-in for the ShimmerRecyclerView of com.cooltechworks.views.shimmer (not served by any
 * registry here); own code. A RecyclerView that can show a placeholder while its list loads:
 * showShimmerAdapter puts a few plain grey rows in place of the list, hideShimmerAdapter puts the
 * list's own adapter back. setAdapter records the list's adapter and shows it at once unless the
 * placeholder is showing. It declares no XML attributes.
 */
package com.cooltechworks.views.shimmer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class ShimmerRecyclerView extends RecyclerView {

    private static final int PLACEHOLDER_ROWS = 3;

    private Adapter<?> actualAdapter;
    private boolean placeholderShown;

    public ShimmerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        actualAdapter = adapter;
        if (!placeholderShown) super.setAdapter(adapter);
    }

    public void showShimmerAdapter() {
        placeholderShown = true;
        super.setAdapter(new PlaceholderAdapter());
    }

    public void hideShimmerAdapter() {
        placeholderShown = false;
        super.setAdapter(actualAdapter);
    }

    /** Grey blocks the height of a list row, with a small margin around each. */
    private static final class PlaceholderAdapter extends Adapter<ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            float density = parent.getResources().getDisplayMetrics().density;
            View block = new View(parent.getContext());
            block.setBackgroundColor(0xFFE6E6E6);
            LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(56 * density));
            int margin = Math.round(8 * density);
            params.setMargins(margin, margin / 2, margin, margin / 2);
            block.setLayoutParams(params);
            return new ViewHolder(block) { };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return PLACEHOLDER_ROWS;
        }
    }
}

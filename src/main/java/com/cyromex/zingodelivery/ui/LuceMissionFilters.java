/*
 * A two-option segmented filter: after inflation it wires the open and completed child buttons to
 * positions 0 and 1, keeps one of them selected, and reports changes to one optional listener. The
 * position survives configuration changes through SavedState, and restoring it repaints the
 * buttons and notifies the listener again.
 */
package com.cyromex.zingodelivery.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.cyromex.zingodelivery.R;

public final class LuceMissionFilters extends LinearLayout {

    @Nullable
    private OnPositionChangedListener listener;
    private int position;

    public LuceMissionFilters(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child lookups wait for onFinishInflate because the two buttons come from the inflated
        // XML and do not exist yet in the constructor.
        findViewById(R.id.luce_filter_open).setOnClickListener(view -> select(0));
        findViewById(R.id.luce_filter_completed).setOnClickListener(view -> select(1));
        // Paints the default position 0, so the open button starts selected before any click.
        updateSelection();
    }

    public int getPosition() {
        return position;
    }

    public void setOnPositionChangedListener(@Nullable OnPositionChangedListener listener) {
        this.listener = listener;
    }

    private void select(int newPosition) {
        // Tapping the already selected button is ignored, so the listener fires only on a real
        // change.
        if (position == newPosition) {
            return;
        }
        position = newPosition;
        updateSelection();
        if (listener != null) {
            listener.onPositionChanged(position);
        }
    }

    private void updateSelection() {
        findViewById(R.id.luce_filter_open).setSelected(position == 0);
        findViewById(R.id.luce_filter_completed).setSelected(position == 1);
    }

    public void renderLabel(int buttonId, String text, @Nullable Integer count) {
        View button = findViewById(buttonId);
        // Any id other than the open button is treated as the completed button, picking the
        // completed label and badge.
        boolean open = buttonId == R.id.luce_filter_open;
        TextView label = button.findViewById(open ? R.id.luce_filter_open_label : R.id.luce_filter_completed_label);
        label.setText(text);
        TextView badge = button.findViewById(open ? R.id.luce_filter_open_badge : R.id.luce_filter_completed_badge);
        // A null count hides the badge with GONE so it takes no space; a count of 0 still shows as
        // 0.
        badge.setText(count == null ? "" : String.valueOf(count));
        badge.setVisibility(count == null ? View.GONE : View.VISIBLE);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.position = position;
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState saved = (SavedState) state;
        super.onRestoreInstanceState(saved.getSuperState());
        // Any stored value other than 1 falls back to 0, keeping position within the two valid
        // values.
        position = saved.position == 1 ? 1 : 0;
        updateSelection();
        // Unlike select, restore notifies even when the position is unchanged, but only a listener
        // registered before restore receives it.
        if (listener != null) {
            listener.onPositionChanged(position);
        }
    }

    public interface OnPositionChangedListener {
        void onPositionChanged(int position);
    }

    public static final class SavedState extends BaseSavedState {

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        int position;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel parcel) {
            super(parcel);
            // Reads in the same order writeToParcel writes: superclass state first, then the
            // position int.
            position = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(position);
        }
    }
}

package segmented_control.widget.custom.android.com.segmentedcontrol;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column.SegmentViewHolder;
import segmented_control.widget.custom.android.com.segmentedcontrol.listeners.OnSegmentClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for SegmentedControl (the library is served only by JitPack): a row whose child
 * views are its segments. The selected one is filled; a click selects a segment and reports its
 * column.
 */
public class SegmentedControl extends LinearLayout {
    private static final int SELECTED_COLOR = Color.parseColor("#1E88E5");

    private final List<OnSegmentClickListener> listeners = new ArrayList<>();

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int column = 0; column < getChildCount(); column++) {
            final SegmentViewHolder holder = new SegmentViewHolder(getChildAt(column), column);
            holder.getView().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    setSelectedSegment(holder.getColumn());
                    for (OnSegmentClickListener listener : listeners) {
                        listener.onSegmentClick(holder);
                    }
                }
            });
        }
        setSelectedSegment(-1);
    }

    public void setSelectedSegment(int column) {
        for (int i = 0; i < getChildCount(); i++) {
            View segment = getChildAt(i);
            boolean selected = i == column;
            segment.setSelected(selected);
            segment.setBackgroundColor(selected ? SELECTED_COLOR : Color.WHITE);
            if (segment instanceof TextView) {
                ((TextView) segment).setTextColor(selected ? Color.WHITE : SELECTED_COLOR);
            }
        }
    }

    public void addOnSegmentClickListener(OnSegmentClickListener listener) {
        listeners.add(listener);
    }
}

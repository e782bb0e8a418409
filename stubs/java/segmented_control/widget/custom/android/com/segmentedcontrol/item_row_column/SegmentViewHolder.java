package segmented_control.widget.custom.android.com.segmentedcontrol.item_row_column;

import android.view.View;

/**
 * Replacement for SegmentedControl's segment holder (the library is served only by JitPack): one
 * segment's view and its column.
 */
public class SegmentViewHolder {
    private final View view;
    private final int column;

    public SegmentViewHolder(View view, int column) {
        this.view = view;
        this.column = column;
    }

    public View getView() {
        return view;
    }

    public int getColumn() {
        return column;
    }
}

// Stand-in for the support library's LinearLayoutManager: scrolls and reads positions of the
// RecyclerView stand-in (a framework ListView) it is set on.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager {
    RecyclerView list;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Dropped when not yet set on a list; the library keeps it for the next layout.
        if (list != null) {
            list.setSelection(position);
        }
    }

    /** The adapter position of the first row shown whole, or NO_POSITION. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (list != null) {
            int top = list.getPaddingTop();
            int bottom = list.getHeight() - list.getPaddingBottom();
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if (child.getTop() >= top && child.getBottom() <= bottom) {
                    return list.getFirstVisiblePosition() + i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}

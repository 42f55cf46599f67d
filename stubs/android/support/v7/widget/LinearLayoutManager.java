// Stand-in for the support library's LinearLayoutManager: scrolls and reads the position of
// the ListView inside the RecyclerView it is set on.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager {
    ListView list;

    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Dropped before setLayoutManager; the support library applies it later.
        if (list != null) {
            list.setSelection(position);
        }
    }

    /** The first row lying wholly inside the list, or -1 when there is none. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (list == null) {
            return -1;
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= list.getHeight()) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}

/*
 * Static pass-through to ListView.canScrollList, which checks upward scrolling for a negative
 * direction and downward scrolling for a positive one.
 */
package widget;

import android.widget.ListView;

public final class ListViewScroller {
    public static boolean canScrollList(ListView listView, int direction) {
        return listView.canScrollList(direction);
    }
}

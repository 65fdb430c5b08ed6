/*
 * Base for ArrayAdapter lists that refill themselves through reloadData, with a listener the
 * adapters here notify when their background query starts and finishes.
 */
package org.selnolin.poultrymgr.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

public abstract class ListAdapter<T> extends ArrayAdapter<T> {
    public ListAdapter(Context context, int layoutResource) {
        super(context, layoutResource);
    }

    abstract public void reloadData();

    public interface BackgroundListQueryTaskListener {
        void onQueryTaskStarted();

        void onQueryTaskFinish();
    }
}

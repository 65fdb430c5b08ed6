/*
 * Base for RecyclerView adapters that reload their data on demand. It declares a listener type for
 * query start and finish callbacks and a shared abstract holder type that bounds T.
 */
package org.selnolin.poultrymgr.adapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerAdapter<T extends RecyclerAdapter.ViewHolder> extends RecyclerView.Adapter<T> {

    public abstract void reloadData();

    public interface BackgroundQueryTaskListener {
        void onQueryTaskFinish();

        void onQueryTaskStarted();
    }

    public static abstract class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}

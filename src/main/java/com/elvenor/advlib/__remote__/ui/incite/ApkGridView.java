/*
 * Shows a list of tasks in a grid, one ApkItemView per task. ApkAdapter creates each task's view
 * once, fills in its name, starts loading its icon, and returns that same view again later. If a
 * view is already attached when it is asked for, the adapter returns a new one instead.
 */
package com.elvenor.advlib.__remote__.ui.incite;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.elvenor.advlib.__remote__.framework.ImageLoader;
import com.elvenor.advlib.__remote__.ui.elements.ApkItemView;

import java.util.List;

/**
 * The grid of an apk list: one ApkItemView a task.
 */
public class ApkGridView extends GridView {
    public ApkGridView(Context context) {
        super(context);
    }

    public static class ApkAdapter extends BaseAdapter {
        private final Context mContext;
        private final List<Task> mTasks;
        /**
         * Each task keeps its one view, so that a layout pass does not lose a download's state.
         */
        private final ApkItemView[] mViews;

        public ApkAdapter(Context context, List<Task> tasks) {
            mContext = context;
            mTasks = tasks;
            // The array is sized once from the list, so the list's size must not change while this
            // adapter is in use.
            mViews = new ApkItemView[tasks.size()];
        }

        @Override
        public int getCount() {
            return mTasks.size();
        }

        @Override
        public Task getItem(int position) {
            return mTasks.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are stable only while the list's order stays
            // the same.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (mViews[position] != null && mViews[position].getParent() != null) {
                // GridView measures position 0 with the view it gets, then adds that view again:
                // an item that is shown is measured through a copy, so it is attached once.
                return new ApkItemView(mContext, mTasks.get(position));
            }
            if (mViews[position] == null) {
                Task task = mTasks.get(position);
                ApkItemView view = new ApkItemView(mContext, task);
                view.name.setText(task.name);
                // Icons load on their own threads, so a view may be shown before its icon arrives.
                ImageLoader.get().load(task.icon, view.icon);
                mViews[position] = view;
            }
            return mViews[position];
        }
    }
}

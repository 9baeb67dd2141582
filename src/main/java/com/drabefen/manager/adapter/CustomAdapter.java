package com.drabefen.manager.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A BaseAdapter over a list whose rows are drawn by a LayoutView. The adapter keeps the list it is
 * given (no copy), so getAdapterData() returns that same list; a null list counts as empty. It
 * also remembers one selected position for callers that mark a selection.
 */
public class CustomAdapter<T> extends BaseAdapter {

    public interface LayoutView {
        <T> View setView(int position, View convertView, ViewGroup parent);
    }

    private List<T> data;
    private LayoutView layoutView;
    private int selectPosition = -1;

    public CustomAdapter(List<T> data) {
        this.data = data != null ? data : new ArrayList<T>();
    }

    public void setLayoutView(LayoutView layoutView) {
        this.layoutView = layoutView;
    }

    public List<T> getAdapterData() {
        return data;
    }

    /**
     * Replaces the rows and redraws; null empties the list.
     */
    public void updateData(List<T> newData) {
        updateDataAndNotifyDataChanged(newData);
    }

    /**
     * Replaces the rows and redraws; null empties the list.
     */
    public void updateDataAndNotifyDataChanged(List<T> newData) {
        this.data = newData != null ? newData : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    /**
     * Marks one row as selected and redraws, so the LayoutView can show the mark.
     */
    public void setSelectPosition(int selectPosition) {
        this.selectPosition = selectPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (layoutView == null) {
            return convertView != null ? convertView : new View(parent.getContext());
        }
        return layoutView.setView(position, convertView, parent);
    }
}

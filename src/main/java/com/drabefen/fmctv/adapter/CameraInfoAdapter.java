/*
 * List adapter that shows each SelectableItem as a row containing its title and a checkbox that
 * mirrors its selected flag. The adapter stores the caller's list itself, not a copy, so edits to
 * that list appear when the list view next redraws. Rows are recycled through a ViewHolder kept in
 * the view tag; CameraListAdapter reuses the same holder and row layout.
 */
package com.drabefen.fmctv.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.model.SelectableItem;

import java.util.ArrayList;

public class CameraInfoAdapter extends BaseAdapter {
    private Context context;
    /**
     * The initial empty list is discarded because the constructor replaces it with the caller's
     * list.
     */
    private ArrayList<SelectableItem> items = new ArrayList<>();
    private LayoutInflater mInflater;

    public CameraInfoAdapter(Context context, ArrayList<SelectableItem> items) {
        this.context = context;
        this.items = items;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        // Every row reports id 0, so rows can be told apart only by position.
        return 0;
    }

    /**
     * The holder is static and package-visible so that CameraListAdapter can share it with the
     * same item_camera_info layout.
     */
    static class ViewHolder {
        public TextView nameText;
        public CheckBox checkBox;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_camera_info, parent, false);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.video_preview_item_tv);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.video_preview_item_cb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The checked state is set on both branches because a recycled row may still show the
        // previous item's check.
        if (items.get(position).isSelected()) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        holder.nameText.setText(items.get(position).getTitle());

        return convertView;
    }

}

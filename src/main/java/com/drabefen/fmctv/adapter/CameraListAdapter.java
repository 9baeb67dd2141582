/*
 * List adapter that displays PagingState entries using CameraInfoAdapter's row layout and holder.
 * Each row shows the current page and the total page count joined by "*", and its checkbox shows
 * whether more pages remain. setItems refills, in place, the list passed to the constructor and
 * then asks the view to redraw.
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
import com.drabefen.fmctv.model.PagingState;

import java.util.ArrayList;
import java.util.List;

public class CameraListAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<PagingState> items = new ArrayList<>();
    private android.view.LayoutInflater mInflater;

    public CameraListAdapter(Context context, ArrayList<PagingState> items) {
        this.context = context;
        this.items = items;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Clears and refills the stored list instead of swapping the reference, so the caller's
     * original list changes as well. If that same list is passed here, clear empties it before
     * addAll runs, and the adapter ends up empty.
     */
    public void setItems(List<PagingState> pagingStateSets) {
        items.clear();
        items.addAll(pagingStateSets);
        notifyDataSetChanged();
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
        return 0;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CameraInfoAdapter.ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_camera_info, parent, false);
            holder = new CameraInfoAdapter.ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.video_preview_item_tv);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.video_preview_item_cb);
            convertView.setTag(holder);
        } else {
            holder = (CameraInfoAdapter.ViewHolder) convertView.getTag();
        }

        PagingState item = items.get(position);
        // A null entry gets an unchecked box. Its title is left as the recycled row had it,
        // because the text is only set for non-null items.
        holder.checkBox.setChecked(item != null && item.isHasMore());

        if (item!=null){
            // Example: current page 2 of 5 is shown as "2*5".
            holder.nameText.setText(item.getCurrentPage()+ "*" + item.getTotalPages());
        }
        return convertView;
    }

}

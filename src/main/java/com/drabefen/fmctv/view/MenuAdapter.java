/*
 * List adapter that renders menu entries as rows, each with a label and a check mark that is
 * visible only for selected entries. Rows are inflated once and reused through convertView. Each
 * call sets both the text and the mark, so a recycled row never keeps content from its previous
 * entry.
 */
package com.drabefen.fmctv.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabefen.fmctv.R;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

    private Context context;
    private List<MenuItem> items;

    /**
     * The list is kept as given, not copied, so later changes to it show up on the next redraw.
     * Its elements must be MenuItem instances or null.
     */
    public MenuAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // This returns the position itself, not the MenuItem, so callers that need the entry must
        // index the list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated with no parent, so the row root's layout parameters from XML are not
            // applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_menu_select_view, null);
        }
        MenuItem item = items.get(position);
        TextView textView = convertView.findViewById(R.id.menu_item_textview);
        ImageView imageView = convertView.findViewById(R.id.menu_item_select_imageview);
        // A null entry clears the recycled row's previous text and mark.
        if (item != null) {
            textView.setText(item.text);
            imageView.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        } else {
            textView.setText("");
            imageView.setVisibility(View.GONE);
        }
        return convertView;
    }
}

/*
 * Lets the user pick a wallpaper from a grid of bundled drawables, each cell showing a thumbnail,
 * a name and, on the current one, a selected mark. The activity builds the grid's cells for the
 * adapter, and resId, the drawable of the chosen wallpaper, decides which cell shows the mark. A
 * tap updates resId, redraws the grid and passes the position to WallpaperManager.
 */
package com.drabefen.fmctv.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseActivity;
import com.drabefen.fmctv.listener.NoRepeatItemClickListener;
import com.drabefen.fmctv.model.WallpaperManager;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.adapter.CustomAdapter;

public class WallpaperActivity extends BaseActivity implements CustomAdapter.LayoutView {

    private GridView wallpaperGridView;
    /**
     * Drawable of the current wallpaper; replaced in initValues by the saved choice and compared
     * with each cell's drawable to place the mark.
     */
    private int resId = R.drawable.wallpaper_xingkong;
    private CustomAdapter<Integer> wallpaperAdapter;
    /**
     * Positions in this array, the wallpaper_name array and the saved position must line up.
     */
    private Integer[] resIds = WallpaperManager.wallpaperResIds;
    private String[] wallpaperName;

    @Override
    protected void initViews() {
        wallpaperGridView = findViewById(R.id.wallpaper_grid_view);
    }

    @Override
    protected void initListeners() {
        wallpaperGridView.setOnItemClickListener(new WallpaperOnItemClick());
    }

    @Override
    protected void initValues() {
        wallpaperAdapter = new CustomAdapter<>(java.util.Arrays.asList(resIds));
        wallpaperAdapter.setLayoutView(this);
        wallpaperGridView.setAdapter(wallpaperAdapter);
        wallpaperName = getResources().getStringArray(R.array.wallpaper_name);
        // The saved position indexes resIds directly, so it must lie within the array.
        int index = AppSettings.getWallpaperPosition(this);
        resId = resIds[index];
        wallpaperGridView.setSelection(index);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);
        initViews();
        initValues();
        initListeners();
    }

    @Override
    public View setView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates a cell only when there is no view to reuse; the holder caches the cell's child
        // views in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(this).inflate(R.layout.item_wallpaper, parent, false);
            holder = new ViewHolder();
            holder.wallpaperImageView = convertView.findViewById(R.id.wallpaper_image_view);
            holder.selectedImageView = convertView.findViewById(R.id.selected_image_view);
            holder.nameTextView = convertView.findViewById(R.id.name_text_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Glide.with(this).load(resIds[position]).into(holder.wallpaperImageView);
        // Comparing drawable IDs, not positions, means every cell using the current drawable shows
        // the mark.
        holder.selectedImageView.setVisibility(this.resId != resIds[position]
                ? View.GONE : View.VISIBLE);
        holder.nameTextView.setText(wallpaperName[position]);
        return convertView;
    }

    private static class ViewHolder {
        private ImageView wallpaperImageView;
        private ImageView selectedImageView;
        private TextView nameTextView;
    }

    private class WallpaperOnItemClick extends NoRepeatItemClickListener {
        @Override
        public void onNoRepeatItemClick(AdapterView<?> parent, View view, int position, long id) {
            ToastUtils.showShort(WallpaperActivity.this, R.string.activity_wallpaper_change_tip);
            // resId is set before the refresh so the mark moves to the tapped cell when the grid
            // redraws.
            resId = resIds[position];
            wallpaperAdapter.notifyDataSetChanged();
            WallpaperManager.getInstance().setWallpaper(WallpaperActivity.this, position);
        }
    }
}

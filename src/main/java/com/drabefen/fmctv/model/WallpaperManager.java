/*
 * Keeps the chosen wallpaper from a fixed list of eight drawable resources and applies it to
 * views. The chosen index is stored in AppSettings; setWallpaper also keeps the loaded drawable in
 * memory so applyWallpaper can reuse it, and reports the choice to registered listeners. Before
 * any setWallpaper call, applyWallpaper and getWallpaperName fall back to the stored index.
 */
package com.drabefen.fmctv.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.util.AppSettings;

import java.util.ArrayList;

public class WallpaperManager {
    private static WallpaperManager instance;
    /**
     * Null until setWallpaper is called in this process.
     */
    private Drawable wallpaper;
    public static final Integer[] wallpaperResIds = {
            R.drawable.wallpaper_xingkong,
            R.drawable.wallpaper_dahai,
            R.drawable.wallpaper_caoyuan,
            R.drawable.wallpaper_xueshan,
            R.drawable.wallpaper_yulin,
            R.drawable.wallpaper_chouxiang,

            R.drawable.wallpaper_donggan,
            R.drawable.wallpaper_chunse,
    };
    private ArrayList<WallpaperListener> listeners = new ArrayList<>();

    private WallpaperManager() {
    }

    public static WallpaperManager getInstance() {
        if (instance == null) {
            instance = new WallpaperManager();
        }
        return instance;
    }

    /**
     * Any stored index outside the list gives 0; for example, 9 with eight entries gives the first
     * wallpaper.
     */
    public int getWallpaperIndex(Context context) {
        int position = AppSettings.getWallpaperPosition(context);
        if (0 <= position && position < wallpaperResIds.length) {
            return position;
        }
        return 0;
    }

    /**
     * Loads and caches the drawable, saves the index, then tells every listener in the order they
     * were added.
     */
    public void setWallpaper(Context context, int pos) {
        wallpaper = context.getResources().getDrawable(wallpaperResIds[pos]);
        AppSettings.setWallpaperPosition(context, pos);
        for (WallpaperListener listener : listeners) {
            listener.saveWallpaper(pos);
        }
    }

    public void applyWallpaper(Context context, View root) {
        Drawable wallpaper = this.wallpaper;
        if (wallpaper != null) {
            root.setBackground(wallpaper);

        } else {
            int wallpaperPos = getWallpaperIndex(context);
            root.setBackgroundResource(wallpaperResIds[wallpaperPos]);
        }

    }

    public void addListener(WallpaperListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes the first entry that is the same object; the break stops iteration right after the
     * list is changed.
     */
    public void removeListener(WallpaperListener listener) {
        for (WallpaperListener l : listeners) {
            if (listener == l) {
                listeners.remove(l);
                break;
            }
        }
    }

    /**
     * The index is checked against the resource list and then again against the name array,
     * falling back to the first name.
     */
    public String getWallpaperName(Context context) {
        String[] wallpaperNames = context.getResources().getStringArray(R.array.wallpaper_name);
        int position = getWallpaperIndex(context);
        if (0 <= position && position < wallpaperNames.length) {
            return wallpaperNames[position];
        }
        return wallpaperNames[0];
    }

    public interface WallpaperListener {
        void saveWallpaper(int pos);
    }

}

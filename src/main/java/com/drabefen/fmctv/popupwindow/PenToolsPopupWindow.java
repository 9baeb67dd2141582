/*
 * Lets the user pick a stroke width from three sizes and a color from a grid of ten color cells.
 * Each choice is saved in AppSettings and passed to an optional PenToolsCallback. On each show,
 * the saved width and color are read back to mark the current selection. The constructor binds the
 * views, attachActivity sizes the window and builds the cells behind the grid adapter, and
 * initViews adds the listeners.
 */
package com.drabefen.fmctv.popupwindow;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BasePopupWindow;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.view.PenColorView;
import com.drabefen.manager.adapter.CustomAdapter;

import java.util.ArrayList;

/**
 * 画笔工具条
 */
public class PenToolsPopupWindow extends BasePopupWindow implements
        View.OnClickListener, AdapterView.OnItemClickListener, CustomAdapter.LayoutView {

    private ImageView minWidthView;

    private ImageView midWidthView;

    private ImageView maxWidthView;

    private GridView colorGridView;

    /**
     * Ten cells are built once. The adapter hands out these same instances, so selection marks set
     * on them show in the grid.
     */
    private ArrayList<PenColorView> penColorViews = new ArrayList<>();

    private PenToolsCallback callback;

    public PenToolsPopupWindow(Activity activity) {
        View root = LayoutInflater.from(activity).inflate(R.layout.popupwindow_pen_tools, null);
        setContentView(root);

        setupContent(root);
        attachActivity(activity);
        initViews();
    }

    /**
     * Marks as selected only the color cell whose position equals the argument and clears all
     * others. onItemClick uses it to highlight the tapped cell.
     */
    private void selectWidth(int position) {
        for (PenColorView view : penColorViews) {
            view.setSelect(view.getPosition() == position);
        }
    }

    /**
     * Marks every cell whose color equals the argument. If none matches, nothing is highlighted.
     */
    private void selectColor(int color) {
        for (PenColorView view : penColorViews) {
            view.setSelect(view.getCircularColor() == color);
        }
    }

    private void createColorViews() {
        // Each cell takes its color from its index i, 0 to 9, and is added in that order, so the
        // list index matches the grid position.
        for (int i = 0; i < 10; i++) {
            PenColorView view = new PenColorView(activity);
            int width = (int) activity.getResources().getDimension(R.dimen.size_dp_60);
            int height = (int) activity.getResources().getDimension(R.dimen.size_dp_60);
            view.setLayoutParams(new AbsListView.LayoutParams(width, height));
            view.setPenColorByPosition(i);
            penColorViews.add(view);
        }
    }

    /**
     * All three icons are reset first, so only one shows as selected. Widths 2 and 4 highlight min
     * and mid; any other stored value, such as 8, highlights max.
     */
    private void refreshPenWidth() {
        minWidthView.setImageResource(R.drawable.pen_width_min);
        midWidthView.setImageResource(R.drawable.pen_width_mid);
        maxWidthView.setImageResource(R.drawable.pen_width_max);
        int width = AppSettings.getPaintWidth(activity);
        if (width == 2) {
            minWidthView.setImageResource(R.drawable.pen_width_min_select);
        } else if (width == 4) {
            midWidthView.setImageResource(R.drawable.pen_width_mid_select);
        } else {
            maxWidthView.setImageResource(R.drawable.pen_width_max_select);
        }
    }

    @Override
    protected void initViews() {
        minWidthView.setOnClickListener(this);
        midWidthView.setOnClickListener(this);
        maxWidthView.setOnClickListener(this);
        colorGridView.setOnItemClickListener(this);
    }

    @Override
    protected void attachActivity(Activity activity) {
        super.attachActivity(activity);
        // The 264 dp height set here is also the value showAtAnchor halves to centre the popup on
        // the anchor.
        setWidth((int) activity.getResources().getDimension(R.dimen.size_dp_420));
        setHeight((int) activity.getResources().getDimension(R.dimen.size_dp_264));
        createColorViews();
        CustomAdapter adapter = new CustomAdapter<>(penColorViews);
        adapter.setLayoutView(this);
        colorGridView.setAdapter(adapter);
    }

    @Override
    protected void setupContent(View container) {
        minWidthView = (ImageView) container.findViewById(R.id.penMinWidthView);
        midWidthView = (ImageView) container.findViewById(R.id.penMidWidthView);
        maxWidthView = (ImageView) container.findViewById(R.id.penMaxWidthView);
        colorGridView = (GridView) container.findViewById(R.id.penColorGridView);
    }

    public void setCallback(PenToolsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void showAtAnchor(View anchor) {
        refreshPenWidth();
        selectColor(AppSettings.getPaintColor(activity));
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // Places the popup 10 px right of the anchor and centred on it vertically. For example, an
        // anchor at (100, 500) sized 80 by 60 px, with 264 dp equal to 264 px, gives x = 100 + 80
        // + 10 = 190 and y = 500 + 30 - 132 = 398.
        int offset = (int) activity.getResources().getDimension(R.dimen.size_dp_264) / 2;
        int x = location[0] + anchor.getWidth() + 10;
        int y = location[1] + anchor.getHeight() / 2 - offset;
        showAtLocation(getDecorView(), Gravity.START | Gravity.TOP, x, y);
    }

    /**
     * Shows the popup beside anchor.
     */
    public void show(View anchor) {
        showAtAnchor(anchor);
    }

    @Override
    public void onClick(View v) {
        int width;
        // Any view other than the min and mid icons means width 8. The width is saved before
        // refreshPenWidth reads it back.
        if (v.getId() == R.id.penMinWidthView) {
            width = 2;
        } else if (v.getId() == R.id.penMidWidthView) {
            width = 4;
        } else {
            width = 8;
        }
        AppSettings.setPaintWidth(activity, width);
        refreshPenWidth();
        if (callback != null) {
            callback.onWidthSelected(width);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PenColorView penColorView = (PenColorView) view;
        int color = penColorView.getCircularColor();
        // Saves the color, highlights the tapped cell, then notifies the callback if one is set.
        AppSettings.setPaintColor(activity, color);
        selectWidth(position);
        if (callback != null) {
            callback.onColorSelected(color);
        }
    }

    @Override
    public View setView(int position, View view, ViewGroup parent) {
        // Returns the prebuilt cell for this position and ignores the recycled view, applying the
        // 60 dp size again each time.
        PenColorView penColorView = penColorViews.get(position);
        int width = (int) activity.getResources().getDimension(R.dimen.size_dp_60);
        int height = (int) activity.getResources().getDimension(R.dimen.size_dp_60);
        penColorView.setLayoutParams(new AbsListView.LayoutParams(width, height));
        return penColorView;
    }


    public interface PenToolsCallback {
        void onWidthSelected(int width);

        void onColorSelected(int color);
    }
}

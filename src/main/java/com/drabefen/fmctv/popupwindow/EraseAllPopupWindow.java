/*
 * Popup with a single action that removes every object from the active whiteboard and then closes
 * itself. It is fixed in size and shown to the right of an anchor view, centred vertically on it.
 */
package com.drabefen.fmctv.popupwindow;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BasePopupWindow;
import com.drabefen.manager.share.WhiteBoardManager;
import com.drabefen.manager.share.WhiteBoardOperation;

public class EraseAllPopupWindow extends BasePopupWindow implements View.OnClickListener {

    private TextView eraseAllView;          // 清空白板

    public EraseAllPopupWindow(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.popupwindow_erase_all, null);
        setContentView(view);
        setupContent(view);
        attachActivity(activity);
        initViews();
    }

    @Override
    protected void initViews() {
        eraseAllView.setOnClickListener(this);
    }

    @Override
    protected void attachActivity(Activity activity) {
        super.attachActivity(activity);
        setWidth((int) activity.getResources().getDimension(R.dimen.size_dp_200));
        setHeight((int) activity.getResources().getDimension(R.dimen.size_dp_92));
    }

    @Override
    protected void setupContent(View view) {
        eraseAllView = (TextView) view.findViewById(R.id.erase_all_textview);
    }

    /**
     * The popup is placed 10 px right of the anchor and centred on it using half the popup height.
     * For example, an anchor at (100, 300) that is 80 wide and 60 high, with a half height of 46,
     * gives x 190 and y 300 + 30 - 46 = 284.
     */
    @Override
    public void showAtAnchor(View anchor) {
        int[] mAnchorLocStart = new int[2];
        anchor.getLocationInWindow(mAnchorLocStart);
        int y = (int) activity.getResources().getDimension(R.dimen.size_dp_92) / 2;
        int x = mAnchorLocStart[0] + anchor.getWidth() + 10;
        int offsetY = mAnchorLocStart[1] + anchor.getHeight() / 2 - y;
        showAtLocation(getDecorView(), Gravity.START | Gravity.TOP, x, offsetY);
    }

    /**
     * Shows the popup beside anchor.
     */
    public void show(View anchor) {
        showAtAnchor(anchor);
    }

    // ──────────────────────── OnClickListener ───────────────────────────────

    @Override
    public void onClick(View v) {
        // Any click on the item clears the board and dismisses the popup. There is no confirmation
        // step.
        WhiteBoardOperation.removeAllWBObjects(WhiteBoardManager.getActive());
        dismiss();
    }

}

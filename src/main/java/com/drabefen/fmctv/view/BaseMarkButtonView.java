/*
 * Abstract base for whiteboard mark toolbar buttons. It draws a subclass-supplied icon over the
 * ImageButton, with the mark_more bitmap drawn white beneath it when highlighted. The background
 * depends on whether the local user is main speaker or has mark permission, and on the open flag.
 * Subclasses supply the icon, the highlight rule, paint setup before the icon is drawn, and the
 * reaction to mark-enabled changes. The constructor calls initIcon and updateBackground before any
 * subclass constructor body runs, and it registers a listener that refreshes the button when the
 * local user's state changes.
 */
package com.drabefen.fmctv.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.UserHelper;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.share.WhiteBoardModel;

public abstract class BaseMarkButtonView extends ImageButton {

    protected Bitmap icon;
    protected boolean highlighted = false;
    protected boolean open = false;
    protected Paint paint = new Paint();
    /**
     * Decoded once per instance during field initialisation, before the constructor body calls
     * initIcon.
     */
    private Bitmap moreIcon = BitmapFactory.decodeResource(getResources(), R.drawable.mark_more);
    /**
     * -1 is opaque white as an ARGB int; SRC_IN recolours drawn pixels while keeping their alpha.
     */
    private ColorFilter whiteFilter = new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_IN);

    public BaseMarkButtonView(Context context) {
        this(context, null);
    }

    public BaseMarkButtonView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseMarkButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initIcon();
        //初始化背景
        this.updateBackground();
        // Each instance registers its own inner listener, which holds a reference to this view.
        UserModel.getInstance().addUserStateUpdateListener(new BaseMarkButtonView.UserStateListener());
    }

    /**
     * Without permission, the background is always the disabled drawable and highlight sync is
     * skipped. With permission, the open flag selects the select or normal drawable and the
     * highlight is recomputed.
     */
    public void updateBackground() {
        //判断本地用户是否为主讲人或拥有标注权限
        if(!WhiteBoardModel.getInstance().isMainSpeakerOrMark()){
            setBackgroundResource(R.drawable.mark_background_disable_drawable);
        }else{
            setBackgroundResource(this.open ? R.drawable.mark_background_select_drawable : R.drawable.mark_background_normal_drawable);
            this.syncHighlight();
            this.invalidate();
        }
    }

    abstract void onMarkEnabledChanged(boolean enableChanged);

    abstract void initIcon();

    abstract void syncHighlight();

    abstract void updateContent();

    public boolean isOpen() {
        return this.open;
    }

    /**
     * A focused view shows the not_support_remote_control toast and refuses the action; otherwise
     * permission alone decides.
     */
    public boolean checkCanOperate(View view) {
        //判断是否具有焦点
        if (view.hasFocus()) {
            ToastUtils.showShort(this.getContext(), this.getContext().getString(R.string.not_support_remote_control));
            return false;
        } else {
            //判断本地用户是否为主讲人或拥有标注权限
            return WhiteBoardModel.getInstance().isMainSpeakerOrMark();
        }
    }

    /**
     * A click on the button may act only as checkCanOperate allows.
     */
    public boolean handleClick(View view) {
        return checkCanOperate(view);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The white filter stays on the shared paint, so subclasses with an empty updateContent
        // also draw their icon white after a highlighted draw.
        if (this.highlighted) {
            this.paint.setColorFilter(this.whiteFilter);
            canvas.drawBitmap(this.moreIcon, 0.0F, 0.0F, this.paint);
        }
        // Called on every draw so that MarkButtonView can put its pen-colour filter on the paint
        // just before the icon is drawn.
        this.updateContent();
        canvas.drawBitmap(this.icon, 0.0F, 0.0F, this.paint);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Subclasses are told the combined value: the button must be enabled and the user must be
        // allowed to mark.
        boolean prepared = enabled && WhiteBoardModel.getInstance().isMainSpeakerOrMark();
        this.onMarkEnabledChanged(prepared);
        if (prepared) {
            this.updateBackground();
        } else {
            // Clearing the highlight makes onDraw skip mark_more until a later updateBackground
            // calls syncHighlight again.
            this.highlighted = false;
            this.setBackgroundResource(R.drawable.mark_background_disable_drawable);
            this.invalidate();
        }

    }

    /**
     * The new open state shows only if the user may mark; otherwise the disabled background stays.
     */
    public void setIsOpenAndUpdate(boolean open) {
        this.open = open;
        this.updateBackground();
    }

    private class UserStateListener extends UserHelper.UserStateUpdateListener {

        public UserStateListener() {
            super(2112, UserHelper.UserStateUpdateListener.ThreadMode.MAIN);
        }

        @Override
        public void onUserStateUpdate(int state, BaseUser currentUser, BaseUser[] changedUsers) {
            //只处理本地用户的状态变化
            if (!currentUser.isLocalUser()) {
                return;
            }
            BaseMarkButtonView.this.updateBackground();
            BaseMarkButtonView.this.onMarkEnabledChanged(WhiteBoardModel.getInstance().isMainSpeakerOrMark());
        }
    }

}

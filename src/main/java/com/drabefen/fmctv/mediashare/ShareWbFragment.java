/*
 * Shows the meeting's shared whiteboard or document and lets the user page, scroll, rotate,
 * rescale and mark it from a button bar. Three observers drive it: MeetingModel layout changes,
 * WhiteBoardModel event maps keyed by "event" and "wbid", and local user state updates. Their
 * handlers share currentWbId, loadingWbIds and wbLayoutActive, and each ends in
 * updateViewVisibility, which shows exactly one of the empty, loading or show layouts and
 * refreshes the buttons. onCreateView must bind views before initData and run initListeners last,
 * and onDestroyView unregisters all three observers.
 */
package com.drabefen.fmctv.mediashare;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseFragment;
import com.drabefen.fmctv.dialog.ShareSwitchDialog;
import com.drabefen.fmctv.fsutils.RuntimeFlags;
import com.drabefen.fmctv.popupwindow.EraseAllPopupWindow;
import com.drabefen.fmctv.popupwindow.PenToolsPopupWindow;
import com.drabefen.fmctv.popupwindow.WhiteboardGuidePopup;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.fmctv.view.EraseButtonView;
import com.drabefen.fmctv.view.MarkButtonView;
import com.drabefen.fmctv.view.OutMarkButtonView;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.MeetingInfo;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.UploadFileModel;
import com.drabefen.manager.model.UserHelper;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.renraDor.RenraDorWbPointConverter;
import com.drabefen.manager.share.BaseShareBean;
import com.drabefen.manager.share.MarkZoomWbView;
import com.drabefen.manager.share.MediaShareBean;
import com.drabefen.manager.share.ShareBeanManager;
import com.drabefen.manager.share.WhiteBoard;
import com.drabefen.manager.share.WhiteBoardManager;
import com.drabefen.manager.share.WhiteBoardModel;
import com.drabefen.manager.share.WhiteBoardNotify;
import com.drabefen.manager.share.WhiteBoardOperation;
import com.drabefen.manager.share.WhiteBoardView;
import com.drabefen.manager.util.EventUtil;
import com.drabefen.nativeapi.adaptor.RoomWndState;
import com.wbtech.ums.UmsAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as click handler for every toolbar button, as the pen popup's color and width callback, and
 * as the whiteboard view's listener for scrolling past the first or last page.
 */
public class ShareWbFragment extends BaseFragment implements View.OnClickListener, PenToolsPopupWindow.PenToolsCallback, WhiteBoardView.PageTopOrBottomListener {

    private TextView wbTitleText;
    private LinearLayout showLayout;
    private View openingLayout, emptyLayout, buttonLayout;
    private TextView openingText;
    private ImageView openingGifView;
    private ImageButton closeButton, switchButton, previewButton, nextButton, changeButton,
            rotateButton, scrollImageButton;
    private MarkButtonView markButton;
    private OutMarkButtonView outMarkButton;
    private EraseButtonView eraseButton;

    private WhiteboardGuidePopup markPopup;
    private PenToolsPopupWindow penPopup;
    private EraseAllPopupWindow eraseSettingPopup;
    private MeetingInfo meetingInfo;
    private WhiteBoardModel wbModel;
    private MarkZoomWbView markZoomView;
    private ShareSwitchDialog loadingDialog;

    /**
     * Id of the last non-app-share whiteboard reported by the created event; reset to null once a
     * delete leaves no whiteboards, and used as the lookup key into loadingWbIds.
     */
    private Long currentWbId = null;
    /**
     * True while the meeting shows whiteboard data in a cultivate or standard layout; the created
     * event only marks a new board as showing when this is set.
     */
    private boolean wbLayoutActive = true;
    /**
     * Set by a refresh event with a positive id so that the next successful document-opened event
     * shows the success toast once and then clears it.
     */
    private boolean openSuccessPending;
    /**
     * Ids of whiteboards whose document is still opening; the opening event adds, and the opened,
     * deleted and failed events consult or remove them.
     */
    private List<Long> loadingWbIds = null;
    /**
     * Throttle for the unsupported-format toast: cleared when the toast shows and set again 2000
     * ms later, so at most one such toast appears per two seconds.
     */
    private boolean toastAllowed = true;
    /**
     * Blank whiteboard bound to the drawing view when the empty-whiteboard event arrives.
     */
    private WhiteBoard emptyWhiteBoard;
    private MeetingInfoObserver meetingInfoObserver;
    private WbEventObserver wbEventObserver;
    private MeetingModel meetingModel;
    /**
     * Held as one final instance so that onDestroyView removes the same listener that
     * initListeners added.
     */
    private final LocalUserStateListener localUserStateListener = new LocalUserStateListener();

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_share_wb, null);
        // Order matters: initData adds the drawing view into showLayout and loads into
        // openingGifView, so views must be bound first, and initListeners uses penPopup and
        // markZoomView created in initData.
        bindViews(v);
        initData();
        initListeners();
        return v;
    }

    @Override
    public void onDestroyView() {
        // The models are singletons, so without removal they would keep calling into this
        // fragment's destroyed views.
        meetingModel.deleteObserver(meetingInfoObserver);
        wbModel.deleteObserver(wbEventObserver);
        UserModel.getInstance().removeUserStateUpdateListener(localUserStateListener);
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // While hidden, the switch dialog is dismissed and the layout is treated as inactive, so
        // newly created boards are not marked as showing.
        if (hidden) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            wbLayoutActive = false;
        } else {
            // On reveal, redraw and pick the state again: loading if the current board is still
            // opening, else empty when no whiteboards exist, else show; a null currentWbId is
            // never in the list, so it falls to the emptiness check.
            markZoomView.invalidate();
            updateViewVisibility(loadingWbIds.contains(currentWbId)
                    ? STATUS_LOADING : (WhiteBoardManager.isEmpty() ? STATUS_EMPTY : STATUS_SHOW));
            buttonLayout.requestFocus();
            // The layout only becomes active again when there is at least one whiteboard to show.
            if (!WhiteBoardManager.isEmpty()) {
                wbLayoutActive = true;
            }
        }
    }

    /**
     * Returns true when the key is consumed; up and down are consumed whenever the scroll button
     * has focus, even with no active board.
     */
    public boolean onKeyEvent(KeyEvent event) {
        // While the scroll button has focus, the up/down keys scroll the page by one screen
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (scrollImageButton.hasFocus()) {
                WhiteBoard wb = WhiteBoardManager.getActive();
                if (null != wb) {
                    // scrollUpOneScreen returns false when already at the first screen, which
                    // produces the toast instead of a scroll.
                    if (!wbModel.scrollUpOneScreen(wb)) {
                        ToastUtils.showShort(getActivity(), getString(R.string.first_screen));
                    }
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (scrollImageButton.hasFocus()) {
                WhiteBoard wb = WhiteBoardManager.getActive();
                if (null != wb) {
                    if (!wbModel.scrollDownOneScreen(wb)) {
                        ToastUtils.showShort(getActivity(), getString(R.string.last_screen));
                    }
                }
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the first release of Back is considered, and it is consumed while the guide
            // popup is showing.
            if (0 == event.getRepeatCount()) {
                if (null != markPopup && markPopup.isShowing()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void initData() {
        wbModel = WhiteBoardModel.getInstance();
        // The shared model is initialised again with a fresh WhiteBoardNotify each time this view
        // is created.
        wbModel.initWhiteBoardModel(new WhiteBoardNotify());
        loadingDialog = new ShareSwitchDialog(getActivity());
        meetingModel = MeetingModel.getInstance();
        meetingInfo = meetingModel.getMeetingInfo();
        meetingInfoObserver = new MeetingInfoObserver();
        wbEventObserver = new WbEventObserver();
        meetingModel.addObserver(meetingInfoObserver);
        wbModel.addObserver(wbEventObserver);
        wbModel.setEnableRotate(true);

        loadingWbIds = new ArrayList<>();
        penPopup = new PenToolsPopupWindow(getActivity());
        eraseSettingPopup = new EraseAllPopupWindow(getActivity());
        emptyWhiteBoard = new WhiteBoard();
        // The drawing view fills showLayout, so it is only visible in the show state.
        markZoomView = new MarkZoomWbView(getActivity(), 4);
        showLayout.addView(markZoomView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Sets the default scale mode to 3, the mode that the change button and the created event
        // pair with a hidden scroll button.
        WhiteBoardOperation.setScaleMode(3);

        // Glide needs a live activity; it plays the file-opening drawable in the loading layout.
        if (null != getActivity()) {
            Glide.with(getActivity()).load(R.drawable.file_opening).into(openingGifView);
        }
    }

    @Override
    protected void initListeners() {
        closeButton.setOnClickListener(this);
        switchButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        changeButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        markButton.setOnClickListener(this);
        outMarkButton.setOnClickListener(this);
        eraseButton.setOnClickListener(this);
        markZoomView.setPageTopOrBottomListener(this);
        // The drawing view handles its own touch events.
        markZoomView.setOnTouchListener(markZoomView);
        penPopup.setCallback(this);
        UserModel.getInstance().addUserStateUpdateListener(localUserStateListener);

        // Focus returns to the button bar whenever the switch dialog closes.
        loadingDialog.setOnDismissListener(this::onLoadingDismissed);
    }

    @Override
    protected void bindViews(View view) {
        wbTitleText = view.findViewById(R.id.wb_title_textview);
        showLayout = view.findViewById(R.id.wb_show_layout);
        openingLayout = view.findViewById(R.id.wb_opening_layout);
        emptyLayout = view.findViewById(R.id.wb_empty_layout);
        buttonLayout = view.findViewById(R.id.wb_button_layout);
        openingText = view.findViewById(R.id.wb_opening_textView);
        openingGifView = view.findViewById(R.id.opening_gif_view);
        closeButton = view.findViewById(R.id.wb_close_button);
        switchButton = view.findViewById(R.id.wb_switch_button);
        previewButton = view.findViewById(R.id.wb_preview_button);
        nextButton = view.findViewById(R.id.wb_next_button);
        changeButton = view.findViewById(R.id.wb_change_button);
        rotateButton = view.findViewById(R.id.wb_rotate_button);
        scrollImageButton = view.findViewById(R.id.wb_scroll_image_button);
        markButton = view.findViewById(R.id.wb_mark_button);
        outMarkButton = view.findViewById(R.id.wb_out_mark_button);
        eraseButton = view.findViewById(R.id.wb_erase_button);
    }

    @Override
    public void onColorSelected(int color) {
        markZoomView.setColor(color);
        markButton.updateBackground();
    }

    @Override
    public void onWidthSelected(int strokeWidth) {
        // The selected width is narrowed to a byte before the view receives it, and the mark
        // button is refreshed afterwards.
        markZoomView.setStrokeWidth((byte) strokeWidth);
        markButton.updateBackground();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wb_close_button:  // Close whiteboard operation
                reportShareEvent("share_close");
                // Closing the last whiteboard falls back to app sharing when other share beans
                // remain and restores the layout; with no beans at all it only sends event 5 while
                // an upload is running.
                WhiteBoard wb = WhiteBoardManager.getActive();
                if (null != wb) {
                    wbModel.closeWb(wb.getId());
                    if (WhiteBoardManager.getWhiteBoardList().isEmpty()) {
                        if (!ShareBeanManager.getBeans().isEmpty()) {
                            ShareBeanManager.setShowByType(RoomWndState.DataType.DATA_TYPE_APPSHARE);
                            resetLayoutAndFullScreen();
                        } else {
                            if (UploadFileModel.getInstance().isStart()) {
                                EventUtil.sendEvent(5, null);
                            }
                        }
                    }
                }
                break;
            case R.id.wb_switch_button:  // Show the whiteboard switch dialog
                reportShareEvent("share_switch");
                // The same dialog instance is reused; its dismiss listener restores toolbar focus.
                loadingDialog.show();
                break;
            case R.id.wb_preview_button:  // Previous page
            {
                // 上一页
                reportShareEvent("share_page_up");
                WhiteBoard active = WhiteBoardManager.getActive();
                if (null != active) {
                    // The scroll position is reset to the top before paging; previousPage returns
                    // false on the first page, which shows the toast.
                    active.setScrollScreenTop();
                    if (!wbModel.previousPage(active.getId())) {
                        ToastUtils.showShort(getActivity(), getString(R.string.first_page));
                    }
                }
                break;
            }
            case R.id.wb_next_button:  // Next page
            {
                // 下一页
                reportShareEvent("share_page_down");
                WhiteBoard active = WhiteBoardManager.getActive();
                if (null != active) {
                    // Same as the previous-page case: nextPage returning false means the last page
                    // was reached.
                    active.setScrollScreenTop();
                    if (!wbModel.nextPage(active.getId())) {
                        ToastUtils.showShort(getActivity(), getString(R.string.last_page));
                    }
                }
                break;
            }
            case R.id.wb_change_button:  // Switch stretching mode
            {
                WhiteBoard active = WhiteBoardManager.getActive();
                if (null != active) {
                    // After toggling, mode 2 shows the scroll button and routes right focus to it,
                    // mode 3 hides it; any other mode leaves the button and icon as they were.
                    wbModel.changeFitWidthAndFitPageMode(active);
                    if (active.getScaleMode() == 2) {
                        setScrollFocusRight(true);
                        changeButton.setImageResource(R.drawable.share_button_change_fix_page_selector);
                    } else if (active.getScaleMode() == 3) {
                        setScrollFocusRight(false);
                        changeButton.setImageResource(R.drawable.share_button_change_fix_width_selector);
                    }
                }
                break;
            }
            case R.id.wb_rotate_button:  // Rotate the operation
            {
                WhiteBoard active = WhiteBoardManager.getActive();
                if (null != active) {
                    // Rotation is delegated to the model for the active board only; nothing
                    // happens without one.
                    wbModel.rotateWb(active);
                }
                break;
            }
            case R.id.wb_mark_button:   // Brush tool switch
                // When handleClick reports the click as handled, an open mark button shows the pen
                // settings popup; otherwise the pen becomes the selected tool and pen mode is
                // restored from saved settings.
                if (markButton.handleClick(v)) {
                    if (markButton.isOpen()) {
                        penPopup.show(v);
                    } else {
                        updateMarkButtons(false, false);
                        enableMarkMode();
                    }
                }
                break;
            case R.id.wb_out_mark_button:  // Exit the drawing tools operation
                if (outMarkButton.handleClick(v)) {
                    // Leaving drawing opens only the out button and turns marking off on the view.
                    updateMarkButtons(true, false);
                    markZoomView.isMark = false;
                }
                break;
            case R.id.wb_erase_button:  // Eraser tool switch operation
                if (eraseButton.handleClick(v)) {
                    if (eraseButton.isOpen()) {
                        eraseSettingPopup.show(v);
                    } else {
                        // Selecting the eraser opens only the erase button, switches the view to
                        // the eraser tool and keeps marking on.
                        updateMarkButtons(false, true);
                        markZoomView.setDrawModel(WhiteBoardOperation.TOOL_ERASER);
                        markZoomView.isMark = true;
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Request focus for the button bar after a short delay
        buttonLayout.postDelayed(this::requestButtonFocus, 200);
    }

    /**
     * Called by the drawing view when scrolling goes past the bottom of the last page.
     */
    @Override
    public void isBottomLastPage() {
        ToastUtils.showShort(getActivity(), getString(R.string.last_page));
    }

    @Override
    public void isTopFirstPage() {
        ToastUtils.showShort(getActivity(), getString(R.string.first_page));
    }

    // Shows the marking guide popup once, only for the main speaker or a marker
    public void showMarkTipPopup() {
        if (null == getActivity()) {
            return;
        }
        // The guide shows at most once: the flag is stored before the popup is posted, and only a
        // main speaker or marker sets it.
        if (AppSettings.hasShowWbGuide(getActivity())) {
            return;
        }

        if (WhiteBoardModel.getInstance().isMainSpeakerOrMark()) {
            AppSettings.setHasShowWbGuide(getActivity(), true);
        } else {
            return;
        }

        // Posted through markButton with a 300 ms delay when hidden and none otherwise; the popup
        // is anchored to the out-mark button and clears markPopup on dismiss, so the Back check
        // and user-state handler see it gone.
        markButton.postDelayed(new Runnable() {
            @Override
            public void run() {
                markPopup = new WhiteboardGuidePopup(getActivity(), outMarkButton);
                markPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        markPopup = null;
                    }
                });
                markPopup.show();
            }
        }, isHidden() ? 300 : 0);
    }

    /**
     * set scroll button whether focus-able
     *
     * @param isFixPageMode whether set scroll button can be focused
     */
    private void setScrollFocusRight(boolean isFixPageMode) {
        // When the scroll button is shown, right focus from every toolbar button jumps to it;
        // View.NO_ID hands the choice back to default focus search.
        scrollImageButton.setVisibility(isFixPageMode ? View.VISIBLE : View.GONE);
        int id = isFixPageMode ? R.id.wb_scroll_image_button : View.NO_ID;
        closeButton.setNextFocusRightId(id);
        switchButton.setNextFocusRightId(id);
        previewButton.setNextFocusRightId(id);
        nextButton.setNextFocusRightId(id);
        changeButton.setNextFocusRightId(id);
        rotateButton.setNextFocusRightId(id);
        markButton.setNextFocusRightId(id);
        outMarkButton.setNextFocusRightId(id);
        eraseButton.setNextFocusRightId(id);
    }

    /**
     * Only the six navigation buttons change; the mark, out-mark and erase buttons keep their
     * focusability.
     */
    public void setButtonsFocusable(boolean focusable) {
        switchButton.setFocusable(focusable);
        closeButton.setFocusable(focusable);
        previewButton.setFocusable(focusable);
        nextButton.setFocusable(focusable);
        changeButton.setFocusable(focusable);
        rotateButton.setFocusable(focusable);
    }

    /**
     * Sets the active whiteboard to scale mode 2 and shows the scroll button
     */
    public void enableFixPageMode() {
        WhiteBoard active = WhiteBoardManager.getActive();
        if (active != null) {
            active.setScaleMode(2);
            markZoomView.invalidate(); // Redraw after changing the mode
        }
        // The scroll button and fit-page icon are set even when there is no active whiteboard.
        setScrollFocusRight(true);
        changeButton.setImageResource(R.drawable.share_button_change_fix_page_selector);
    }

    /**
     * Opens only the mark button and resets the pen's width and color from AppSettings, replacing
     * whatever the view held.
     */
    public void enableMarkMode() {
        markButton.setIsOpenAndUpdate(true);
        eraseButton.setIsOpenAndUpdate(false);
        outMarkButton.setIsOpenAndUpdate(false);
        if (null != markZoomView) {
            markZoomView.setDrawModel(WhiteBoardOperation.TOOL_PEN);
            markZoomView.setStrokeWidth((byte) AppSettings.getPaintWidth(getActivity()));
            markZoomView.setColor(AppSettings.getPaintColor(getActivity()));
            markZoomView.isMark = true;
        }
    }

    private void requestButtonFocus() {
        buttonLayout.requestFocus();
    }

    private void reportShareEvent(String event) {
        // Analytics are skipped whenever AppSettings.isNotFmServer returns true.
        if (AppSettings.isNotFmServer(getActivity())) {
            return;
        }
        UmsAgent.onEvent(getActivity(), event);
    }

    private class LocalUserStateListener extends UserHelper.UserStateUpdateListener {
        private LocalUserStateListener() {
            // Registers for update mask 2112 with delivery on the main thread.
            super(2112, UserHelper.UserStateUpdateListener.ThreadMode.MAIN);
        }

        @Override
        public void onUserStateUpdate(int mask, BaseUser userInfo, BaseUser[] interestedUsers) {
            // Mask 64 goes through the full local-state handling; any other mask only recomputes
            // marking, and only for the local user.
            if (mask == 64) {
                handleLocalUserState(userInfo);
            } else {
                if (userInfo.isLocalUser()) {
                    updateMarkZoomMode();
                }
            }
        }

        private void handleLocalUserState(BaseUser light) {
            // In an audio meeting the local main speaker only broadcasts the whiteboard layout;
            // views and mark mode are not refreshed on this path.
            if (MeetingModel.getInstance().isAudioMeeting() && light.isLocalUser() && light.isMainSpeakerDone()) {
                // Audio meeting: switch the shared area to the whiteboard layout
                MeetingModel.getInstance().broadcastWbLayout(MeetingModel.DataActive.DATA_WHITEBOARD);
            } else {
                if (!MeetingModel.getInstance().isAudioMeeting() && light.isLocalUser()) {
                    if (light.isMainSpeakerDone()) {
                        // In a video meeting the main speaker broadcasts only for cultivate or
                        // standard layouts, while a user who is not main speaker loses the guide
                        // popup.
                        if (meetingInfo.layoutType == MeetingModel.LayoutType.CULTIVATE_LAYOUT
                                || meetingInfo.layoutType == MeetingModel.LayoutType.STANDARD_LAYOUT) {
                            // Check the status and broadcast the layout
                            MeetingModel.getInstance().broadcastWbLayout(MeetingModel.DataActive.DATA_WHITEBOARD);
                        }
                    } else {
                        if (null != markPopup && markPopup.isShowing()) {
                            markPopup.dismiss();
                        }
                    }
                    // For the local user in a video meeting, the state and marking are recomputed
                    // after either branch, since speaker rights change which buttons show.
                    updateViewVisibility(loadingWbIds.contains(currentWbId)
                            ? STATUS_LOADING : (WhiteBoardManager.isEmpty() ? STATUS_EMPTY : STATUS_SHOW));
                    updateMarkZoomMode();
                }
            }
        }
    }

    private class MeetingInfoObserver implements Observer {
        @Override
        public void update(Observable o, Object arg) {
            // The notification argument replaces the stored meeting info, which
            // handleLocalUserState later reads for the layout type.
            meetingInfo = (MeetingInfo) arg;
            // The whiteboard counts as active only for cultivate or standard layouts with
            // whiteboard data selected; any other combination deactivates it.
            if ((meetingInfo.layoutType == MeetingModel.LayoutType.CULTIVATE_LAYOUT
                    || meetingInfo.layoutType == MeetingModel.LayoutType.STANDARD_LAYOUT)
                    && meetingInfo.dataActive == MeetingModel.DataActive.DATA_WHITEBOARD) {
                wbLayoutActive = true;
                // The current board is marked as showing and the view picks loading or show; with
                // no current board, only the flag changes.
                if (null != currentWbId) {
                    wbModel.setWhiteboardIsShowing(currentWbId);
                    if (loadingWbIds.contains(currentWbId)) {
                        openingText.setText(loadingTextFor(WhiteBoardManager.getById(currentWbId)));
                        updateViewVisibility(STATUS_LOADING);
                    } else {
                        updateViewVisibility(STATUS_SHOW);
                    }
                }
            } else {
                wbLayoutActive = false;
            }
        }
    }

    private class WbEventObserver implements Observer {
        @Override
        public void update(Observable o, Object arg) {
            // The map carries "event" and "wbid" as Long values, which are narrowed and unboxed
            // here.
            Map<String, Object> map = (Map<String, Object>) arg;
            WhiteBoard active;
            int event = ((Long) map.get("event")).intValue();
            long wbId = (Long) map.get("wbid");
            switch (event) {
                case 2: // whiteboard created
                    // The new whiteboard is visible if and only if the current shared area whiteboard layout is activated
                    BaseShareBean shareBean = ShareBeanManager.getById(wbId);
                    // Negative ids, ids with no share bean, and app-share beans are ignored
                    // entirely.
                    if (wbId >= 0 && shareBean != null && shareBean.getType() != RoomWndState.DataType.DATA_TYPE_APPSHARE) {
                        currentWbId = wbId;
                        if (wbLayoutActive) {
                            wbModel.setWhiteboardIsShowing(wbId);
                            if (loadingWbIds.contains(wbId)) {
                                openingText.setText(loadingTextFor(WhiteBoardManager.getById(wbId)));
                                updateViewVisibility(STATUS_LOADING);
                            } else {
                                updateViewVisibility(STATUS_SHOW);
                            }
                        }
                        // Title, drawing view and point converter are bound to the new board even
                        // while the layout is inactive, so it is ready when shown.
                        wbTitleText.setText(wbTitleFor(wbId));
                        markZoomView.setWhiteBoard(WhiteBoardManager.getById(wbId));
                        RenraDorWbPointConverter.getInstance().setWhiteBoardView(markZoomView);
                        markZoomView.invalidate();

                        active = WhiteBoardManager.getActive();
                        if (active != null) {
                            // After refreshing the page mode, the scroll button and change icon
                            // follow it: 2 shows the button, 3 hides it, any other mode hides it
                            // without changing the icon.
                            wbModel.refreshPageMode(active);
                            if (active.getScaleMode() == 2) {
                                setScrollFocusRight(true);
                                changeButton.setImageResource(R.drawable.share_button_change_fix_page_selector);
                            } else if (active.getScaleMode() == 3) {
                                setScrollFocusRight(false);
                                changeButton.setImageResource(R.drawable.share_button_change_fix_width_selector);
                            } else {
                                setScrollFocusRight(false);
                            }
                        }
                    }
                    break;

                case 7:
                case 10: // whiteboard deleted
                    // No opening share remains when there are no share beans, or only a single
                    // media share bean.
                    boolean isOpening = true;
                    if (ShareBeanManager.isEmpty() || (ShareBeanManager.getBeans().size() == 1
                            && ShareBeanManager.getBeans().get(0) instanceof MediaShareBean)) {
                        isOpening = false;
                    }
                    // Only then, and only when no upload is running, does the fragment go empty
                    // and hide the scroll button.
                    if (!isOpening && !UploadFileModel.getInstance().isStart()) {
                        updateViewVisibility(STATUS_EMPTY);
                        scrollImageButton.setVisibility(View.GONE);
                    }
                    // With whiteboards left, a deleted board that was still loading is dropped
                    // from the list and the show state is restored.
                    if (WhiteBoardManager.isEmpty()) {
                        currentWbId = null;
                    } else {
                        if (loadingWbIds.contains(wbId)) {
                            loadingWbIds.remove(wbId);
                            updateViewVisibility(STATUS_SHOW);
                        }
                    }
                    break;
                case 8: // show the empty whiteboard
                    // Ignored when no whiteboards exist; otherwise the empty layout is hidden and
                    // the blank board is drawn, while the other layouts keep their visibility.
                    if (WhiteBoardManager.isEmpty()) {
                        break;
                    }
                    emptyLayout.setVisibility(View.GONE);
                    markZoomView.setWhiteBoard(emptyWhiteBoard);
                    break;
                case 4: // title updated
                    active = WhiteBoardManager.getById(wbId);
                    // Only the displayed board updates the title; the page buttons are shown for a
                    // main speaker when the board has more than one page, but never hidden here.
                    if (active != null && active.isShow()) {
                        wbTitleText.setText(wbTitleFor(wbId));
                        markZoomView.invalidate();
                        BaseUser localUser = UserModel.getInstance().getLocalUser();
                        if (localUser != null && localUser.isMainSpeakerDone() && active.getTotalPage() > 1) {
                            previewButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                        }
                        // Yields an empty string once the board is no longer in the loading list.
                        openingText.setText(loadingTextFor(active));
                    }
                    break;
                case 3: // content updated
                    // Redraws are skipped while hidden; onHiddenChanged invalidates the view when
                    // it is shown again.
                    if (!isHidden()) {
                        markZoomView.invalidate();
                    }
                    break;
                case 6: // document opening
                    active = WhiteBoardManager.getById(wbId);
                    if (null == active) {
                        break;
                    }
                    // The id is recorded even for a board that is not showing; a repeated event
                    // adds a second entry, and each later remove takes out only one.
                    loadingWbIds.add(wbId);
                    if (active.isShow()) {
                        openingText.setText(loadingTextFor(active));
                        updateViewVisibility(STATUS_LOADING);
                    }
                    break;
                case 9: // refresh
                    // Ids of zero or below are ignored; otherwise event 2 is sent and the next
                    // successful open will show the success toast.
                    if (wbId <= 0) {
                        break;
                    }
                    EventUtil.sendEvent(2, null);
                    openSuccessPending = true;
                    break;
                case 5: // document opened
                    // An id of -1 shows the unsupported-format toast, throttled by toastAllowed.
                    if (wbId == -1) {
                        if (!isHidden() && toastAllowed) {
                            ToastUtils.showShort(getActivity(), getString(R.string.emf_format_unsupport));
                            toastAllowed = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    toastAllowed = true;
                                }
                            }, 2000);
                        }
                    } else {
                        if (openSuccessPending) {
                            ToastUtils.showShort(getActivity(), getString(RuntimeFlags.isLocalDocument() ? R.string.opening_documents_success_local : R.string.opening_documents_success));
                            openSuccessPending = false;
                        }
                    }

                    // In both branches the id leaves the loading list and the show state is
                    // applied.
                    loadingWbIds.remove(wbId);
                    updateViewVisibility(STATUS_SHOW);
                    break;
                case 11: // conversion failed
                    // Only a board that still exists and is still loading is closed with the
                    // failure toast; the case then falls into default, which just breaks.
                    if (WhiteBoardManager.getById(wbId) != null && loadingWbIds.contains(wbId)) {
                        ToastUtils.showShort(getActivity(), getString(R.string.open_fail));
                        wbModel.closeWb(wbId);
                    }
                default:
                    break;
            }
        }

    }

    /**
     * 更新白板控制按钮的显示与可用状态
     *
     * @param imageCode 当前显示状态
     */
    private void updateButtonVisibility(int imageCode) {
        // The empty state hides the whole bar; with no local user the method returns and leaves
        // the buttons as they were.
        if (imageCode == STATUS_EMPTY) {
            buttonLayout.setVisibility(View.GONE);
        } else {
            // 置灰开始
            BaseUser localUser = UserModel.getInstance().getLocalUser();
            if (null == localUser) { // 空指针
                return;
            }
            buttonLayout.setVisibility(View.VISIBLE);
            rotateButton.setVisibility(View.VISIBLE);
            changeButton.setVisibility(View.VISIBLE);
            switchButton.setVisibility(View.VISIBLE);
            // Paging, close and rotate are limited to the main speaker; the earlier rotate
            // visibility is overridden here.
            previewButton.setVisibility(localUser.isMainSpeakerDone() ? View.VISIBLE : View.GONE);
            nextButton.setVisibility(localUser.isMainSpeakerDone() ? View.VISIBLE : View.GONE);
            closeButton.setVisibility(localUser.isMainSpeakerDone() ? View.VISIBLE : View.GONE);
            rotateButton.setVisibility(localUser.isMainSpeakerDone() ? View.VISIBLE : View.GONE);

            // 单页文档不显示翻页按钮
            WhiteBoard activeWhiteBoard = WhiteBoardManager.getActive();
            if (null != activeWhiteBoard) {
                // Only a total of exactly one page hides the paging buttons.
                if (activeWhiteBoard.getTotalPage() == 1) {
                    previewButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                }
            }

            // 加载中ButtonDisabled
            rotateButton.setEnabled(imageCode != STATUS_LOADING);
            changeButton.setEnabled(imageCode != STATUS_LOADING);
            previewButton.setEnabled(imageCode != STATUS_LOADING);
            nextButton.setEnabled(imageCode != STATUS_LOADING);
            markButton.setEnabled(imageCode != STATUS_LOADING);
            outMarkButton.setEnabled(imageCode != STATUS_LOADING);
            eraseButton.setEnabled(imageCode != STATUS_LOADING);
            // 置灰结束
        }
    }

    /**
     * The parameter is a status code: each of the three layouts shows only for its matching code,
     * and the title hides only in the empty state.
     */
    private void updateViewVisibility(int loading) {
        emptyLayout.setVisibility(loading == STATUS_EMPTY ? View.VISIBLE : View.GONE);
        showLayout.setVisibility(loading == STATUS_SHOW ? View.VISIBLE : View.GONE);
        openingLayout.setVisibility(loading == STATUS_LOADING ? View.VISIBLE : View.GONE);
        updateButtonVisibility(loading);

        wbTitleText.setVisibility(loading == STATUS_EMPTY ? View.GONE : View.VISIBLE);
    }

    private void updateMarkZoomMode() {
        if (markZoomView == null) {
            return;
        }

        // A main speaker or marker who has not left drawing gets marking on only if the pen or
        // eraser is open; with neither open, isMark is left unchanged.
        if (WhiteBoardModel.getInstance().isMainSpeakerOrMark() && !outMarkButton.isOpen()) {
            if (markButton.isOpen() || eraseButton.isOpen()) {
                markZoomView.isMark = true;
            }
            return;
        }

        // Everyone else, and anyone with the out-mark button open, has marking turned off.
        markZoomView.isMark = false;
    }

    /**
     * Returns an empty title for ids of zero or below, unknown boards or boards without a title.
     */
    private String wbTitleFor(long wbId) {
        String wbTitle = "";
        if (wbId <= 0L) {
            return wbTitle;
        }
        WhiteBoard wb = WhiteBoardManager.getById(wbId);
        if (wb != null && wb.getTitle() != null) {
            // The title is ellipsized to the pixel width of R.dimen.wb_title_length using the
            // title view's paint.
            int widthDimen = (int) getActivity().getResources().getDimension(R.dimen.wb_title_length);
            CharSequence title = TextUtils.ellipsize(wb.getTitle(), wbTitleText.getPaint(), widthDimen, TextUtils.TruncateAt.END);
            if (wb.getTotalPage() < 2) {
                wbTitle = (String) title;
            } else {
                // Boards with two or more pages get a page suffix; for example "Plan" on page 2 of
                // 5 becomes "Plan(2/5)".
                wbTitle = title + "(" + wb.getCurrentPage() + "/" + wb.getTotalPage() + ")";
            }
        }
        return wbTitle;
    }

    /**
     * Produces text only for a titled board still in the loading list, and an empty string
     * otherwise.
     */
    private String loadingTextFor(WhiteBoard wb) {
        String text = "";
        if (wb == null) {
            return text;
        }
        String title = wb.getTitle();
        if (loadingWbIds.contains(wb.getId()) && title != null) {
            // Titles longer than 20 characters are cut to 20 with "..." appended; a 25-character
            // title keeps its first 20 characters.
            title = title.length() > 20 ? title.substring(0, 20) + "..." : title;
            text = getString(R.string.loading_file) + " \"" + title + "\"" + "...";
        }
        return text;
    }

    /**
     * For a cultivate layout in data full screen, the data layout mode is broadcast first and then
     * full screen is broadcast with false; otherwise not-full-screen goes first and the normal
     * layout second.
     */
    private void resetLayoutAndFullScreen() {
        if (MeetingModel.getInstance().getLayoutType() == MeetingModel.LayoutType.CULTIVATE_LAYOUT
                && MeetingModel.getInstance().getFullType() == MeetingModel.FullType.DATA_FULL_SCREEN) { // 当前布局是培训布局并且数据区全屏时
            MeetingModel.getInstance().broadcastLayoutMode(RoomWndState.LayoutMode.LAYOUT_MODE_DATA);
            MeetingModel.getInstance().broadcastFullScreenMode(MeetingModel.FullType.DATA_FULL_SCREEN, false);
        } else {
            MeetingModel.getInstance().broadcastFullScreenMode(MeetingModel.FullType.NOT_FULL_SCREEN, false);
            MeetingModel.getInstance().broadcastLayoutMode(RoomWndState.LayoutMode.LAYOUT_MODE_NORMAL);
        }
    }

    private void onLoadingDismissed(DialogInterface dialog) {
        buttonLayout.requestFocus();
    }

    /**
     * Exactly one of the three tools ends up open: out when out is true, else erase when erase is
     * true, else mark; for example (false, true) opens only erase.
     */
    private void updateMarkButtons(boolean out, boolean erase) {
        outMarkButton.setIsOpenAndUpdate(out);
        markButton.setIsOpenAndUpdate(!out && !erase);
        eraseButton.setIsOpenAndUpdate(!out && erase);
    }

    /**
     * Status codes passed to updateViewVisibility; the code only compares them for equality.
     */
    private static final int STATUS_SHOW = 3;
    private static final int STATUS_EMPTY = 1;
    private static final int STATUS_LOADING = 2;
}

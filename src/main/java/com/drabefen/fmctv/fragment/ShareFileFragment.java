/*
 * Shows one of three meeting panes (a no-file placeholder, a whiteboard view or a remote
 * desktop-share view) together with the buttons that act on them. Callbacks from the meeting
 * manager (desktop-share state, main speaker change) and whiteboard notifications from ShareWb
 * update the shared flags vncActive, screenSharing, localDataSharing and keepShareScreen. They
 * then call refreshLayout or setDisplayMode, which pick a layout code for switchLayout;
 * switchLayout starts or stops the desktop share, sets pane visibility and recomputes the buttons.
 * onCreateView must run bindViews, then initVideo, then initData, because each step uses what the
 * previous one created. onDestroy unregisters the listeners that initData installs.
 */
package com.drabefen.fmctv.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseFragment;
import com.drabefen.fmctv.utils.NetworkUtils2;
import com.drabefen.fmctv.utils.ToastUtils;
import com.drabefen.fmctv.view.BoardListDialog;
import com.drabefen.fmctv.view.FileListDialog;
import com.drabefen.fmctv.view.LoadingDialog;
import com.drabefen.manager.meeting.HstMeetingManager;
import com.drabefen.manager.meeting.share.ShareScreen;
import com.drabefen.manager.meeting.share.ShareWb;
import com.drabefen.manager.meeting.share.WhiteBoard;
import com.drabefen.manager.meeting.share.WhiteBoardManager;
import com.drabefen.manager.meeting.share.WhiteBoardView;
import com.drabefen.manager.meeting.video.ScreenInfo;
import com.drabefen.nativeapi.adaptor.WFILELISTITEM;
import com.drabefen.nativeapi.interfaces.VncViewMPNotify;
import com.wbtech.ums.UmsAgent;

/**
 * 共享窗口
 */
public class ShareFileFragment extends BaseFragment implements
        View.OnClickListener, View.OnTouchListener, HstMeetingManager.OnUserVNCStateListener,
        ShareWb.ShareWbUpdate, VncViewMPNotify {
    /**
     * Created in initVideo, added to wbLayout and handed to the ShareWb singleton; its
     * getWhiteBoardId picks the board whose title and page counter updateTitle shows.
     */
    private WhiteBoardView whiteBoardView;
    private HstMeetingManager meetingManager;
    private FileChangeListener fileChangeListener;
    FileListDialog fileListDialog;
    BoardListDialog boardListDialog;
    LoadingDialog loadingDialog;
    private LinearLayout wbLayout;
    private RelativeLayout noFileLayout;
    private RelativeLayout screenLayout;

    ImageButton nextButton;
    ImageButton previewButton;
    ImageButton closeButton;
    ImageButton fullButton;
    ImageButton switchButton;
    /**
     * 当前显示的白板标题
     */
    TextView fileNameTitle;
    private ScreenInfo screenInfo;
    /**
     * Set only in mainSpeakerChange; when true and boards exist, updateButtons uses mode 3, which
     * shows the page and close buttons.
     */
    boolean localDataSharing = false;
    /**
     * refreshLayout shows the desktop pane only when both this and screenSharing are true, and
     * setScreenSharing can change screenSharing on its own.
     */
    boolean vncActive = false;
    /**
     * The title is hidden while this is true, but only from the next switchLayout call, not at the
     * moment of toggling.
     */
    boolean fullScreen = false;
    private ShareWb shareWb;
    private ShareScreen shareScreen;
    // 是否正在共享桌面
    boolean screenSharing = false;
    private View placeholderView;
    private FullShareListener fullShareListener;
    // 为 true 时切换界面不停止共享桌面
    boolean keepShareScreen = false;
    /**
     * 之前共享的桌面源ID
     */
    long shareScreenId = -1;


    /*************************
     * 白板和共享操作相关
     ********************************/
    /**
     * 正在加载的白板ID
     */
    long loadingWbId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's layout_ attributes from the XML are not
        // applied and the container argument is unused.
        View view = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_meeting_share_file, null);

        bindViews(view);
        initVideo();
        initData();
        return view;
    }

    @Override
    protected void initVideo() {
        // Needs bindViews to have run, since wbLayout and screenLayout receive views here; it ends
        // with setDisplayMode(-3), which goes through refreshLayout and so needs shareScreen, the
        // dialogs and screenInfo created first.
        meetingManager = HstMeetingManager.getInstance(getActivity());
        whiteBoardView = new WhiteBoardView(getActivity());
        wbLayout.addView(whiteBoardView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        shareWb = ShareWb.getInstance();
        shareWb.setShareWb(whiteBoardView);

        shareScreen = new ShareScreen(getActivity(), screenLayout);
        fileListDialog = new FileListDialog(getActivity());
        boardListDialog = new BoardListDialog(getActivity());
        screenInfo = new ScreenInfo();
        loadingDialog = new LoadingDialog(getActivity(),
                getString(R.string.loading_file));

        // 设置初始的显示模式
        setDisplayMode(-3);
    }

    @Override
    protected void bindViews(View view) {
        wbLayout = (LinearLayout) view.findViewById(R.id.share_wb_layout);
        screenLayout = (RelativeLayout) view.findViewById(R.id.share_screen_layout);
        noFileLayout = (RelativeLayout) view.findViewById(R.id.no_file_layout);

        nextButton = (ImageButton) view.findViewById(R.id.share_next_button);
        previewButton = (ImageButton) view
                .findViewById(R.id.share_preview_button);
        closeButton = (ImageButton) view.findViewById(R.id.share_close_button);
        fullButton = (ImageButton) view.findViewById(R.id.share_full_button);
        switchButton = (ImageButton) view.findViewById(R.id.share_switch_button);

        fileNameTitle = (TextView) view.findViewById(R.id.fileNameOnTitle);
    }

    @Override
    protected void initData() {
        // 注册OnUserVNCStateChange回调
        meetingManager.setOnUserVNCStateListener(this);

        fileListDialog.setOnItemClickListener(new FileItemClickListener());
        boardListDialog.setOnItemClickListener(new BoardItemClickListener());

        switchButton.setOnClickListener(this);
        fullButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        // onTouch consumes every event, so the buttons' own touch handling never runs and a press
        // calls handleClick on ACTION_DOWN rather than through onClick.
        switchButton.setOnTouchListener(this);
        fullButton.setOnTouchListener(this);
        closeButton.setOnTouchListener(this);
        nextButton.setOnTouchListener(this);
        previewButton.setOnTouchListener(this);

        meetingManager.setMainSpeakerChangedListener(mainSpeakerListener);
        shareWb.setShareWbUpdate(this);
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /**
     * Only flips the flag, notifies the host and swaps the icon; pane and title visibility stay as
     * they are until the next switchLayout.
     */
    public void enterFullScreen() {
        fullScreen = true;
        if (fullShareListener != null) {
            fullShareListener.FullShare();
        }

        // 全屏模式变成取消全屏模式
        fullButton.setImageResource(R.drawable.share_button_cancel_full_selector);
    }

    public void exitFullScreen() {
        fullScreen = false;
        if (fullShareListener != null) {
            fullShareListener.exitFullShare();
        }

        // 取消全屏模式变回全屏模式
        fullButton.setImageResource(R.drawable.share_button_full_selector);
    }

    public void dismissFileList() {
        if (fileListDialog != null && fileListDialog.isShowing()) {
            fileListDialog.close(false);
        }
    }

    @Override
    public void OnUserVNCStateChange(long dwGsId, byte bStartVNC) {
        // Any nonzero bStartVNC counts as active. Example: bStartVNC 2 with dwGsId 7 sets both
        // flags true, keepShareScreen false and shareScreenId 7, shows the loading dialog, starts
        // the share and then refreshLayout picks layout 4. A value such as 1 sets the same flags
        // but skips the switch, leaving handleShareScreen to start the share with shareScreenId.
        // On 0 the share is stopped directly, because keepShareScreen becomes true and
        // handleShareScreen will then not stop it.
        vncActive = bStartVNC != 0;
        screenSharing = bStartVNC != 0;
        keepShareScreen = bStartVNC != 0 ? false : true;
        shareScreenId = bStartVNC == 0 ? -1 : dwGsId;
        switch (bStartVNC) {
            case 0:
                shareScreen.stopShareScreen();
                dismissLoadingDialog();
                break;
            case 2:
                showLoadingDialog(getString(R.string.opening_share_screen));
                shareScreen.startShareScreen(dwGsId, this);
                break;
        }

        refreshLayout();
    }

    @Override
    public void OnVncViewMPNotify(long dwNotifyID, long dwNotifyArg) {
        // 收到这个通知以后就不能停止共享了
        keepShareScreen = true;
        // The notification arguments are ignored. After this call, switching away from layout 4
        // leaves the share running, and the dialog shown while opening the share is closed.
        dismissLoadingDialog();
    }

    private void dismissLoadingDialog() {
        // Guarded so dismiss only runs when the dialog is visible; many paths call this without
        // knowing whether it was shown.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Initialized when the fragment is constructed, before initVideo sets meetingManager, so the
     * null check below covers callbacks that arrive early.
     */
    HstMeetingManager.MainSpeakerChanged mainSpeakerListener = new HstMeetingManager.MainSpeakerChanged() {

        @Override
        public void mainSpeakerChange() {
            if (meetingManager != null) {
                // Local sharing rights come only from bDataState being exactly 2; any other value
                // removes them and hides the sharer-only buttons.
                localDataSharing = meetingManager.getLocalUserInfo().bDataState == 2;
                updateButtons();

                if (localDataSharing) {
                    // When the local user gains sharing rights and the view's current board still
                    // exists, that board is selected again through shareWb.
                    if (!WhiteBoardManager.isEmpty()
                            && WhiteBoardManager
                            .getWhiteBoardById(whiteBoardView
                                    .getWhiteBoardId()) != null) {
                        shareWb.selectWb(whiteBoardView,
                                whiteBoardView.getWhiteBoardId());
                    }
                } else {
                    // 非主讲人时，如果共享列表已经显示，就取消显示
                    if (fileListDialog.isShowing()) {
                        fileListDialog.close(false);
                    }
                }
            }
        }
    };

    /*************************
     * 界面操作
     **********************************/
    private void updateTitle() {
        // While screen sharing, the title is the main speaker's nickname, cut with an ellipsis to
        // share_title_length pixels, plus the share_screen text. Otherwise it is the board title
        // cut to wb_title_length plus a page counter, e.g. "Report (2/10)". If the board is not
        // found, the old text stays.
        if (screenSharing) {
            // getDimension returns pixels as a float; the cast drops the fraction.
            int swidth = (int) getActivity().getResources().getDimension(R.dimen.share_title_length);
            String title = (String) TextUtils.ellipsize(
                    meetingManager.findMainSpeaker().strNickName, fileNameTitle.getPaint(),
                    swidth, TextUtils.TruncateAt.END);
            fileNameTitle.setText(title + getString(R.string.share_screen));
        } else {
            WhiteBoard board = WhiteBoardManager.getWhiteBoardById(whiteBoardView.getWhiteBoardId());
            if (board != null) {
                // 文件名最大宽度
                int swidth = (int) getActivity().getResources().getDimension(R.dimen.wb_title_length);
                String title = (String) TextUtils.ellipsize(board.getTitle(),
                        fileNameTitle.getPaint(), swidth, TextUtils.TruncateAt.END);
                fileNameTitle.setText(title + " ("
                        + whiteBoardView.getCurrentPagerNum() + "/"
                        + whiteBoardView.getTotalPagerCount() + ")");
            }
        }
    }

    /**
     * 根据白板和共享桌面的状态来刷新界面
     */
    private void refreshLayout() {
        // Desktop share takes priority over whiteboards, and whiteboards over the empty pane.
        // Example: if vncActive is true but setScreenSharing(false) was called and boards exist,
        // layout 3 is chosen.
        if (vncActive && screenSharing) {
            switchLayout(4);
            updateTitle();
        } else if (!WhiteBoardManager.isEmpty()) {
            switchLayout(3);
            updateTitle();
        } else {
            switchLayout(1);
        }
    }

    /**
     * Mode 1 means no boards, 2 means boards with a remote sharer, 3 means boards with the local
     * user sharing, and 4 (screen sharing) overrides the rest. Example: boards exist and the
     * sharer is remote gives mode 2, so only the full and switch buttons are shown. In mode 4 the
     * full button stays visible even with no boards.
     */
    private void updateButtons() {
        int view;
        if (WhiteBoardManager.isEmpty()) {
            view = 1;
        } else {
            if (localDataSharing) {
                view = 3;
            } else {
                view = 2;
            }
        }
        // 如果正在共享桌面，强制使用共享桌面模式
        if (screenSharing) {
            view = 4;
        }

        previewButton.setVisibility(view == 3 ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(view == 3 ? View.VISIBLE : View.GONE);
        closeButton.setVisibility(view == 3 ? View.VISIBLE : View.GONE);
        fullButton.setVisibility(view == 1 ? View.GONE : View.VISIBLE);
        switchButton.setVisibility(WhiteBoardManager.isEmpty() || view == 4
                ? View.GONE : View.VISIBLE);
    }

    private void showLoadingDialog(String message) {
        loadingDialog.setMessage(message);
        loadingDialog.show();
    }

    /**
     * 切换界面：1 无文件，3 白板，4 共享桌面，5 隐藏标题
     */
    private void switchLayout(int view) {
        // The share is started or stopped before pane visibility changes, so leaving layout 4 can
        // stop it first.
        handleShareScreen(view);

        // Layout 5 leaves all three panes off, because each one is visible only for its own code.
        shareScreen.switchToShareScreen(view == 4);
        wbLayout.setVisibility(view == 3 ? View.VISIBLE : View.GONE);
        noFileLayout.setVisibility(view == 1 ? View.VISIBLE : View.GONE);

        if (view == 1 || view == 5
                || fullScreen) {
            fileNameTitle.setVisibility(View.GONE);
        } else {
            fileNameTitle.setVisibility(View.VISIBLE);
        }

        fileNameTitle.invalidate();
        // Forces a redraw of the whole window after the visibility changes.
        getActivity().getWindow().getDecorView().invalidate();

        updateButtons();
    }

    /**
     * Layout 4 starts the share with the stored shareScreenId if shareScreen does not report it as
     * started; that id is -1 when no share was announced. Any other layout stops a running share
     * only while keepShareScreen is false, so setDisplayMode(0) stops a share that is still
     * opening but not one already confirmed by OnVncViewMPNotify.
     */
    private void handleShareScreen(int view) {
        if (view == 4) {
            if (!shareScreen.isStartShareScreen()) {
                shareScreen.startShareScreen(shareScreenId, this);
                showLoadingDialog(getString(R.string.opening_share_screen));
            }
        } else {
            // 界面不是共享桌面，需要停止共享
            if (keepShareScreen == false && shareScreen.isStartShareScreen()) {
                shareScreen.stopShareScreen();
                dismissLoadingDialog();
            }
        }
    }

    private void handleClick(View view) {
        switch (view.getId()) {
            // Each case logs its analytics event only when the device is not offline.
            case R.id.share_switch_button:
                if (!NetworkUtils2.isOffline(getActivity())) {
                    UmsAgent.onEvent(getActivity(), "share_switch");
                }
                boardListDialog.show();
                break;
            case R.id.share_full_button:
                if (!NetworkUtils2.isOffline(getActivity())) {
                    UmsAgent.onEvent(getActivity(), "share_fullscreen");
                }
                if (fullScreen) {
                    exitFullScreen();
                } else {
                    enterFullScreen();
                }
                break;
            case R.id.share_close_button:
                if (!NetworkUtils2.isOffline(getActivity())) {
                    UmsAgent.onEvent(getActivity(), "share_close");
                }
                // Only asks shareWb to close the board; the layout change arrives later through
                // updateWb with notifyId 6.
                shareWb.closeWb(whiteBoardView, whiteBoardView.getWhiteBoardId());
                break;
            case R.id.share_preview_button:
                if (!NetworkUtils2.isOffline(getActivity())) {
                    UmsAgent.onEvent(getActivity(), "share_page_up");
                }
                // A false result means the page could not move, so a toast is shown; the title is
                // refreshed either way to keep the page counter current.
                if (!shareWb.previousPage()) {
                    ToastUtils.show(getActivity(), getString(R.string.first_page));
                }
                updateTitle();
                break;
            case R.id.share_next_button:
                if (!NetworkUtils2.isOffline(getActivity())) {
                    UmsAgent.onEvent(getActivity(), "share_page_down");
                }
                if (!shareWb.nextPage()) {
                    ToastUtils.show(getActivity(), getString(R.string.last_page));
                }
                updateTitle();
                break;

            default:
                break;
        }
    }

    public void setFullShareListener(FullShareListener fullShareListener) {
        this.fullShareListener = fullShareListener;
    }

    public void setFileChangeListener(FileChangeListener fileChangeListener) {
        this.fileChangeListener = fileChangeListener;
    }

    public void setScreenSharing(boolean screenSharing) {
        this.screenSharing = screenSharing;
    }

    /*************************
     * 外部操作
     **********************************/
    /**
     * 根据展示数据还是全屏设置界面状态
     */
    public void setDisplayMode(int mode) {
        // Storing the mode in screenInfo lets updateWb cases 6 and 7 apply it again. Modes -1 and
        // -3 show content through refreshLayout and reveal the placeholder; any other value, e.g.
        // 0, goes to layout 5 and hides the placeholder.
        screenInfo.displayMode = mode;

        if (mode == -1 || mode == -3) {
            refreshLayout();

            if (placeholderView != null) {
                placeholderView.setVisibility(View.VISIBLE);
            }
        } else {
            switchLayout(5);

            if (placeholderView != null) {
                placeholderView.setVisibility(View.GONE);
            }
        }
    }

    public void setPlaceholderView(View view) {
        this.placeholderView = view;
    }

    public void showFileListAt(View anchor) {
        fileListDialog.showAt(getActivity(), anchor);
    }

    @Override
    public void onClick(View view) {
        handleClick(view);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only ACTION_DOWN triggers the action; returning true also swallows the other events so
        // one press acts once.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            handleClick(view);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the share view and clears the callbacks registered in initData, so the
        // singletons no longer call back into this destroyed fragment.
        shareScreen.onDestroy();
        meetingManager.setOnUserVNCStateListener(null);
        meetingManager.setMainSpeakerChangedListener(null);
        shareWb.setShareWbUpdate(null);
    }

    @Override
    public synchronized void updateWb(int notifyId, long wbId) {
        switch (notifyId) {
            case 3:
                // 白板切换
                if (WhiteBoardManager.getWhiteBoardById(wbId) != null) {
                    updateTitle();
                }
                break;
            case 4:
                // Loading finished: clearing loadingWbId stops case 6 from matching it later, and
                // a wbId of -1 reports an unsupported format.
                loadingWbId = 0;
                // 数据加载完成,关掉progress dialog
                dismissLoadingDialog();
                if (wbId == -1) {
                    ToastUtils.show(getActivity(),
                            getString(R.string.emf_format_unsupport));
                }
                break;
            case 5:
                // 开始加载白板
                if (!loadingDialog.isShowing()) {
                    String title = WhiteBoardManager.getWhiteBoardById(wbId).getTitle();
                    if (title.length() > 15) {
                        title = title.substring(0, 15) + "...";
                    }
                    showLoadingDialog(getString(R.string.loading_file) + " \"" + title + "\"…");
                    loadingWbId = wbId;
                }
                break;
            case 6:
                // 白板被移除
                if (WhiteBoardManager.isEmpty()) {
                    setDisplayMode(screenInfo.displayMode);
                }
                // 同步更新可能在的共享面板
                if (boardListDialog.refreshList() <= 0) {
                    if (boardListDialog.isShowing()) {
                        boardListDialog.dismiss();
                    }
                }
                // 在loading的白板被关闭了，停止进度条
                if (wbId == loadingWbId) {
                    dismissLoadingDialog();
                }
                break;
            // An added board always reapplies the display mode, so the empty pane switches to the
            // whiteboard pane, and the list dialog is refreshed.
            case 7:
                // 白板添加
                setDisplayMode(screenInfo.displayMode);
                boardListDialog.refreshList();
                break;
            default:
                break;
        }
    }


    /*************************
     * 对话框监听器和回调
     ******************************/
    class FileItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // A null item means the entry cannot be reached, and file type 0 selects the folder
            // message. Type 2 is a file: the list closes and the file is opened as a board, and a
            // false result from openWb shows the over-count toast. Any other type is opened as a
            // folder inside the list.
            WFILELISTITEM item = fileListDialog.getItem(position);

            if (item == null) {
                // 文件不可见
                if (fileListDialog.getItemFileType(position) == 0) {
                    ToastUtils.show(getActivity(),
                            getString(R.string.dir_not_exist));
                } else {
                    ToastUtils.show(getActivity(),
                            getString(R.string.file_not_exist));
                }
            } else if (item.wFileType == 2) {
                fileListDialog.close(false);
                if (!shareWb.openWb(item)) {
                    ToastUtils.show(getActivity(),
                            getString(R.string.open_file_over_count));
                } else {
                    fileChangeListener.fileChangeLayout();
                }
            } else {
                fileListDialog.openFolder(item);
            }
        }

    }

    class BoardItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View arg1, int position,
                                long arg3) {
            // A board whose file format is non-null but empty triggers the unsupported-format
            // toast, yet it is still selected and the dialog still closes.
            WhiteBoard board = boardListDialog.getBoard(position);
            if (board == null) {
                ToastUtils.show(getActivity(),
                        getString(R.string.file_not_exist));
            } else {
                if (board.getFileFormat() != null && board.getFileFormat().isEmpty()) {
                    ToastUtils.show(getActivity(),
                            getString(R.string.emf_format_unsupport));
                }

                shareWb.selectWb(whiteBoardView, board.getId());
                // 非主讲人，需要手动更新一下title
                if (!localDataSharing) {
                    updateTitle();
                }

                boardListDialog.dismiss();
            }
        }
    }

    /**
     * Notified by enterFullScreen and exitFullScreen; both calls are skipped when no listener has
     * been set.
     */
    public interface FullShareListener {
        void FullShare();

        void exitFullShare();
    }

    /**
     * Called only after openWb succeeds for a file picked in the file list.
     */
    public interface FileChangeListener {
        void fileChangeLayout();
    }

}

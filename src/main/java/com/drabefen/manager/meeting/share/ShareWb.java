/*
 * Connects the native multi-whiteboard interface to the Android side. As the registered native
 * notification receiver, it keeps WhiteBoardManager's list and the current WhiteBoardView in step.
 * It reports each change to one ShareWbUpdate listener as an EVENT code plus a board id. UI
 * actions such as opening, selecting, closing and paging go the other way, through MultiWhiteBroad
 * calls. setShareWb must run before the other methods, because it stores the view and sets up the
 * native interface they use.
 */
package com.drabefen.manager.meeting.share;

import android.graphics.Rect;
import android.util.Log;

import com.drabefen.manager.application.BaseApplication;
import com.drabefen.nativeapi.adaptor.WFILELISTITEM;
import com.drabefen.nativeapi.interfaces.MultiWhiteBroad;
import com.drabefen.nativeapi.interfaces.MultiWhiteBroadNotify;

/**
 * 共享白板
 */
public class ShareWb implements MultiWhiteBroadNotify {
    public static final int EVENT_SELECT_WB = 1;
    public static final int EVENT_UPDATE_WB = 2;
    public static final int EVENT_SET_CURPAGE = 3;
    public static final int EVENT_LOAD_FINISH = 4;
    public static final int EVENT_LOAD_START = 5;
    public static final int EVENT_CLOSE_WB = 6;
    public static final int EVENT_ADD_WB = 7;
    public static final int EVENT_OPEN_WB = 8;
    private static ShareWb instance = null;
    private MultiWhiteBroad multiWhiteBroad;
    private WhiteBoardView whiteBoardView;
    private ShareWbUpdate shareWbUpdate;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so every
     * caller shares one view, native handle and listener.
     */
    public static ShareWb getInstance() {
        if (instance == null) {
            instance = new ShareWb();
        }
        return instance;
    }


    @Override
    public void FileRecvError(long lWBID, long lError) {
        Log.i("test", "FileRecvError");
    }

    /**
     * Only the text after the last dot is checked, so "doc.mht" and "a.b.mht" both match,
     * and a path with no dot is compared whole. An MHT load reports id -1 and clears the stored
     * format; any other load reports the board id and stores the full path as the format.
     */
    @Override
    public void FinishLoadNotify(long lWBID, String lPath) {
        Log.i("test", "FinishLoadNotify");
        // The stored format is written only while a listener is registered, since the lookup and
        // update sit inside this check.
        if (shareWbUpdate != null) {
            int index = lPath.lastIndexOf(".");
            WhiteBoard whiteBoard = WhiteBoardManager.getWhiteBoardById(lWBID);
            if (lPath.substring(index + 1).equalsIgnoreCase("MHT")) {
                shareWbUpdate.updateWb(EVENT_LOAD_FINISH, -1);
                if (whiteBoard != null) {
                    whiteBoard.setFileFormat("");
                }
            } else {
                shareWbUpdate.updateWb(EVENT_LOAD_FINISH, lWBID);
                if (whiteBoard != null) {
                    whiteBoard.setFileFormat(lPath);
                }
            }
        }
    }

    @Override
    public void OnAddWB(long lID, String lTitle, int currentPage) {
        Log.i("test", "OnAddWB");
        // Only the id and title are recorded; the page counts stay 0 until SetTotalPage and
        // SetCurPage fill them. An id the list already holds is ignored by add, but the event is
        // still sent.
        WhiteBoard whiteBoard = new WhiteBoard();
        whiteBoard.setTitle(lTitle);
        whiteBoard.setId(lID);
        WhiteBoardManager.add(whiteBoard);
        if (shareWbUpdate != null) {
            shareWbUpdate.updateWb(EVENT_ADD_WB, lID);
        }
    }

    @Override
    public void OnCloseWB(long lID) {
        Log.i("test", "OnCloseWB");
        // The board leaves the shared list before the listener hears of it, so isFull already
        // reflects the freed slot.
        WhiteBoardManager.remove(lID);
        if (shareWbUpdate != null) {
            shareWbUpdate.updateWb(EVENT_CLOSE_WB, lID);
        }
    }

    @Override
    public void OnSelectWB(long lID) {
        Log.i("test", "OnSelectWB");
        if (shareWbUpdate != null) {
            shareWbUpdate.updateWb(EVENT_SELECT_WB, lID);
        }
    }

    @Override
    public void OnWBCallBack(long lWBID, long lParam) {
        Log.i("test", "OnWBCallBack");
    }

    @Override
    public void SetCurPage(long lWBID, int lCurPage) {
        Log.i("test", "SetCurPage");
        // The view switches to this id even when the board is unknown; the stored total is copied
        // and the page stored only when the board is found.
        WhiteBoard whiteBoard = WhiteBoardManager.getWhiteBoardById(lWBID);
        whiteBoardView.setWhiteBoardId(lWBID);
        if (whiteBoard != null) {
            whiteBoardView.setTotalPagerCount(whiteBoard.getTotalPage());
            whiteBoard.setCurrentPage(lCurPage);
        }
        whiteBoardView.setCurrentPagerNum(lCurPage);
        whiteBoardView.setWhiteBoardRect();
        whiteBoardView.invalidate();
        if (shareWbUpdate != null) {
            shareWbUpdate.updateWb(EVENT_SET_CURPAGE, lWBID);
        }
    }

    @Override
    public void SetTotalPage(long lWBID, int totalPage) {
        Log.i("test", "SetTotalPage");
        whiteBoardView.setWhiteBoardId(lWBID);
        whiteBoardView.setTotalPagerCount(totalPage);
        WhiteBoard whiteBoard = WhiteBoardManager.getWhiteBoardById(lWBID);
        if (whiteBoard != null) {
            whiteBoard.setTotalPage(totalPage);
        }
    }

    @Override
    public void StartLoadNotify(long lWBID) {
        Log.i("test", "StartLoadNotify");
        if (shareWbUpdate != null) {
            shareWbUpdate.updateWb(EVENT_LOAD_START, lWBID);
        }
    }

    @Override
    public void SwitchViewState(long lWBID) {
        Log.i("test", "SwitchViewState");
    }

    @Override
    public void UpdateRect(long lWBID, Rect updateRect, boolean erase) {
        // The changed rectangle and erase flag are not used; the whole view is redrawn.
        whiteBoardView.invalidate();
        if (shareWbUpdate != null) {
            shareWbUpdate.updateWb(EVENT_UPDATE_WB, lWBID);
        }
    }

    /**
     * 关闭白板的处理
     *
     * @param whiteBoardView
     * @param whiteBoardId
     */
    public void closeWb(WhiteBoardView whiteBoardView, long whiteBoardId) {
        // The board stays in WhiteBoardManager here; only OnCloseWB removes it.
        multiWhiteBroad.CloseWB(whiteBoardId);
        if (shareWbUpdate != null) {
            shareWbUpdate.updateWb(EVENT_CLOSE_WB, whiteBoardId);
        }
    }

    public String getWbTitle() {
        // Looks up the id the view currently holds, so the result is null while the view has no
        // board (-1).
        WhiteBoard whiteBoard = WhiteBoardManager.getWhiteBoardById(whiteBoardView.getWhiteBoardId());
        if (whiteBoard == null) {
            return null;
        } else {
            return whiteBoard.getTitle();
        }
    }

    public boolean nextPage() {
        boolean invalidate = true;
        // Pages are 1-based and capped by the view's total. On page 2 of 3 it asks for page 3 and
        // returns true; on page 3 of 3 it returns false. The stored WhiteBoard page is written
        // only by SetCurPage.
        if (whiteBoardView.getCurrentPagerNum() < whiteBoardView.getTotalPagerCount()) {
            int nextPagerNum = whiteBoardView.getCurrentPagerNum() + 1;
            multiWhiteBroad.SetCurrPage(whiteBoardView.getWhiteBoardId(), nextPagerNum);
            whiteBoardView.setCurrentPagerNum(nextPagerNum);
            whiteBoardView.invalidate();
        } else {
            invalidate = false;
        }
        return invalidate;
    }

    public boolean openWb(WFILELISTITEM editItem) {
        // Refuses once the list holds the maximum (5 unless changed). True only means the request
        // was issued, because the list grows when OnAddWB runs. A null item opens a blank board.
        if (!WhiteBoardManager.isFull()) {
            if (editItem == null) {
                multiWhiteBroad.OpenNew();
            } else {
                multiWhiteBroad.OpenFromSvr(editItem);
            }
            return true;
        }
        return false;
    }

    public boolean previousPage() {
        boolean invalidate = true;
        // Stops at page 1: from page 2 it moves to 1 and returns true, and on page 1 it returns
        // false with no native call.
        if (whiteBoardView.getCurrentPagerNum() > 1) {
            int nextPagerNum = whiteBoardView.getCurrentPagerNum() - 1;
            multiWhiteBroad.SetCurrPage(whiteBoardView.getWhiteBoardId(), nextPagerNum);
            whiteBoardView.setCurrentPagerNum(nextPagerNum);
            whiteBoardView.invalidate();
        } else {
            invalidate = false;
        }
        return invalidate;
    }

    /**
     * 选择白板的处理
     *
     * @param whiteBoardView
     * @param whiteBoardId
     */
    public void selectWb(WhiteBoardView whiteBoardView, long whiteBoardId) {
        // Replaces the view used by later callbacks. The id is set before setWhiteBoardRect, which
        // returns early for a negative id, and the native side selects the board only after the
        // view is prepared.
        this.whiteBoardView = whiteBoardView;
        WhiteBoard whiteBoard = WhiteBoardManager.getWhiteBoardById(whiteBoardId);
        this.whiteBoardView.setTitle(whiteBoard.getTitle());
        this.whiteBoardView.setTotalPagerCount(whiteBoard.getTotalPage());
        this.whiteBoardView.setCurrentPagerNum(whiteBoard.getCurrentPage());
        this.whiteBoardView.setWhiteBoardId(whiteBoardId);
        this.whiteBoardView.setWhiteBoardRect();
        this.whiteBoardView.invalidate();
        multiWhiteBroad.SelectWB(whiteBoardId);
        if (shareWbUpdate != null) {
            shareWbUpdate.updateWb(EVENT_SELECT_WB, whiteBoardId);
        }
    }

    /**
     * 初始化whiteBoard相关的内容
     *
     * @param whiteBoardView
     */
    public void setShareWb(WhiteBoardView whiteBoardView) {

        this.whiteBoardView = whiteBoardView;

        //白板操作接口
        multiWhiteBroad = MultiWhiteBroad.getInstance();
        // Registers this object as the notification receiver and gives the app files directory,
        // with a trailing slash, as the working path.
        multiWhiteBroad.InitWB(this,
                BaseApplication.getContext().getFilesDir().getAbsolutePath() + "/");

        whiteBoardView.setWhiteBoardRect();
        whiteBoardView.invalidate();
    }

    /**
     * Holds one listener; a new call replaces the old one, and null stops notifications.
     */
    public void setShareWbUpdate(ShareWbUpdate shareWbUpdate) {
        this.shareWbUpdate = shareWbUpdate;
    }


    /**
     * Receives an EVENT code and a board id; a finished MHT load reports -1 as the id.
     */
    public interface ShareWbUpdate {
        /**
         * @param event
         * @param whiteBoardId
         */
        void updateWb(int event, long whiteBoardId);
    }
}

package com.drabefen.manager.share;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.drabefen.manager.application.BaseApplication;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.UserModel;
import com.drabefen.nativeapi.adaptor.FileListItem;
import com.drabefen.nativeapi.adaptor.WBGraphics;
import com.drabefen.nativeapi.adaptor.WbData;
import com.drabefen.nativeapi.interfaces.MultiWhiteBoard;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * The whiteboards of the room. Requests go to the whiteboard engine; its answers arrive through
 * WhiteBoardNotify. Observers get, on the main thread, a Map {"event": Long, "wbid": Long}:
 * 2 the board is the one shown, 3 its content changed, 4 its title or page changed, 5 a document
 * finished opening (wbid -1: a picture that cannot be opened), 6 a document is opening, 7 a board
 * was closed, 9 a document's pages arrived, 11 a document could not be opened.
 */
public class WhiteBoardModel extends Observable {

    static final int EVENT_SHOWN = 2;
    static final int EVENT_CONTENT = 3;
    static final int EVENT_TITLE = 4;
    static final int EVENT_OPENED = 5;
    static final int EVENT_OPENING = 6;
    static final int EVENT_CLOSED = 7;
    static final int EVENT_REFRESH = 9;
    static final int EVENT_OPEN_FAILED = 11;

    /**
     * Page turn and scale modes: 2 fits the page, 3 fits the width.
     */
    static final int SCALE_FIT_PAGE = 2;
    static final int SCALE_FIT_WIDTH = 3;

    private static WhiteBoardModel instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean enableRotate;

    public static synchronized WhiteBoardModel getInstance() {
        if (instance == null) {
            instance = new WhiteBoardModel();
        }
        return instance;
    }

    /**
     * Leaving the room: the engine's callbacks and the screens' observers are dropped, so the next
     * room starts with a fresh model.
     */
    public static synchronized void releaseObj() {
        if (instance != null) {
            MultiWhiteBoard.getInstance().release();
            instance.deleteObservers();
            instance = null;
        }
    }

    /**
     * Registers notify for the engine's whiteboard callbacks; fetched pages go to the app's cache.
     */
    public void initWhiteBoardModel(WhiteBoardNotify notify) {
        File cacheDir = new File(BaseApplication.getContext().getCacheDir(), "whiteboard");
        MultiWhiteBoard.getInstance().init(notify, cacheDir.getAbsolutePath() + File.separator);
    }

    public void setEnableRotate(boolean enableRotate) {
        this.enableRotate = enableRotate;
    }

    /**
     * Only the main speaker may draw on the boards.
     */
    public boolean isMainSpeakerOrMark() {
        BaseUser localUser = UserModel.getInstance().getLocalUser();
        return localUser != null && localUser.isMainSpeakerDone();
    }

    // ───────────── opening and closing ─────────────

    /**
     * fileGuid: the document's, empty for a board not opened from the room's file list.
     */
    private WhiteBoard addBoard(long id, String title, String fileGuid) {
        WhiteBoard wb = new WhiteBoard();
        wb.setId(id);
        wb.setTitle(title);
        wb.pwbData = new WbData.PWBData();
        wb.pwbData.document.fileGuid = fileGuid;
        ShareBeanManager.add(wb);
        return wb;
    }

    /**
     * A new blank board; returns its id, -1 when the engine gives none.
     */
    public long openWb() {
        long id = MultiWhiteBoard.getInstance().openNew();
        if (id < 0) {
            return -1;
        }
        addBoard(id, null, "");
        return id;
    }

    /**
     * A document of the room's file list; returns the board's id (the board already showing it, if
     * any), -1 when the file server cannot be reached.
     */
    public long openWb(FileListItem item) {
        WhiteBoard open = WhiteBoardManager.getWhiteBoardByGuid(item.guidFile);
        if (open != null) {
            return open.getId();
        }
        long id = MultiWhiteBoard.getInstance().openFromServer(item);
        if (id < 0) {
            return -1;
        }
        addBoard(id, item.fileDisplayName, item.guidFile);
        return id;
    }

    /**
     * A local picture of width x height pixels, shown at once; a picture that cannot be read is
     * reported as event 5 with wbid -1.
     */
    public void openWb(String path, int width, int height) {
        long id = width > 0 && height > 0
                ? MultiWhiteBoard.getInstance().openPicture(path, width, height) : -1;
        if (id < 0) {
            notifyEvent(EVENT_OPENED, -1);
            return;
        }
        WhiteBoard wb = addBoard(id, new File(path).getName(), "");
        wb.setLocalPath(path);
        ShareBeanManager.setShowById(id);
    }

    /**
     * Closes the board for the room. If it was the one shown, the last other board is shown.
     */
    public void closeWb(long id) {
        if (WhiteBoardManager.getById(id) == null) {
            return;
        }
        MultiWhiteBoard.getInstance().close(id);
        removeBoard(id);
    }

    private void removeBoard(long id) {
        WhiteBoard wb = WhiteBoardManager.getById(id);
        if (wb == null) {
            return;
        }
        boolean wasShown = wb.isShow();
        ShareBeanManager.remove(id);
        notifyEvent(EVENT_CLOSED, id);
        List<WhiteBoard> rest = WhiteBoardManager.getWhiteBoardList();
        if (wasShown && !rest.isEmpty()) {
            setWhiteboardIsShowing(rest.get(rest.size() - 1).getId());
        }
    }

    // ───────────── which board is shown ─────────────

    /**
     * The room's layout shows this data block; a board with that id becomes the one shown.
     */
    public void activeWb(long wbId) {
        if (WhiteBoardManager.getById(wbId) == null) {
            return;
        }
        ShareBeanManager.setShowById(wbId);
        notifyEvent(EVENT_SHOWN, wbId);
    }

    /**
     * Shows the board and puts the whiteboard in the room's data area; nothing when it is shown
     * there already.
     */
    public void setWhiteboardIsShowing(long wbId) {
        WhiteBoard wb = WhiteBoardManager.getById(wbId);
        if (wb == null) {
            return;
        }
        if (wb.isShow() && MeetingModel.getInstance().getMeetingDataActive()
                == MeetingModel.DataActive.DATA_WHITEBOARD) {
            return;
        }
        ShareBeanManager.setShowById(wbId);
        MeetingModel.getInstance().broadcastWbLayout(MeetingModel.DataActive.DATA_WHITEBOARD);
    }

    // ───────────── pages, screens and modes ─────────────

    private boolean turnPage(long wbId, int step) {
        WhiteBoard wb = WhiteBoardManager.getById(wbId);
        if (wb == null) {
            return false;
        }
        int page = wb.getCurrentPage() + step;
        if (page < 1 || page > wb.getTotalPage()) {
            return false;
        }
        MultiWhiteBoard.getInstance().setCurrentPage(wbId, page);
        showPage(wb, page);
        return true;
    }

    /**
     * False on the first page.
     */
    public boolean previousPage(long wbId) {
        return turnPage(wbId, -1);
    }

    /**
     * False on the last page.
     */
    public boolean nextPage(long wbId) {
        return turnPage(wbId, 1);
    }

    /**
     * False on the first screen of the page.
     */
    public boolean scrollUpOneScreen(WhiteBoard wb) {
        if (wb.isAtFirstScreen()) {
            return false;
        }
        wb.calcScrollPercentage(wb.getCurrentScreen() - 1);
        notifyEvent(EVENT_CONTENT, wb.getId());
        return true;
    }

    /**
     * False on the last screen of the page.
     */
    public boolean scrollDownOneScreen(WhiteBoard wb) {
        wb.calScreens();
        if (wb.isAtLastScreen()) {
            return false;
        }
        wb.calcScrollPercentage(wb.getCurrentScreen() + 1);
        notifyEvent(EVENT_CONTENT, wb.getId());
        return true;
    }

    /**
     * A quarter turn clockwise, when rotation is enabled.
     */
    public void rotateWb(WhiteBoard wb) {
        if (!enableRotate) {
            return;
        }
        wb.setDegrees((wb.getDegrees() + 90) % 360);
        notifyEvent(EVENT_CONTENT, wb.getId());
    }

    public void changeFitWidthAndFitPageMode(WhiteBoard wb) {
        wb.setScaleMode(wb.getScaleMode() == SCALE_FIT_PAGE ? SCALE_FIT_WIDTH : SCALE_FIT_PAGE);
        notifyEvent(EVENT_CONTENT, wb.getId());
    }

    /**
     * A board without a scale mode takes WhiteBoardOperation's.
     */
    public void refreshPageMode(WhiteBoard wb) {
        if (wb.getScaleMode() != SCALE_FIT_PAGE && wb.getScaleMode() != SCALE_FIT_WIDTH) {
            wb.setScaleMode(WhiteBoardOperation.getScaleMode());
        }
    }

    /**
     * Makes page the board's current one and decodes its picture (none for a blank page).
     */
    private void showPage(WhiteBoard wb, int page) {
        wb.setCurrentPage(page);
        wb.setScrollScreenTop();
        wb.bitmap = null;
        WbData.WBPageData pageData = wb.wbPageData;
        if (pageData != null && pageData.imagePath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = (int) Math.ceil(wb.inSampleSize);
            wb.bitmap = BitmapFactory.decodeFile(pageData.imagePath, options);
        }
        if (wb.bitmap != null) {
            wb.bitmapWidth = wb.bitmap.getWidth();
            wb.bitmapHeight = wb.bitmap.getHeight();
        } else if (pageData != null) {
            wb.bitmapWidth = (int) (pageData.pageSize.cx / wb.inSampleSize);
            wb.bitmapHeight = (int) (pageData.pageSize.cy / wb.inSampleSize);
        }
        wb.calScreens();
        notifyEvent(EVENT_TITLE, wb.getId());
    }

    // ───────────── engine callbacks (main thread, from WhiteBoardNotify) ─────────────

    /**
     * Boards opened by other users of the room are added here, not shown.
     */
    void onWbOpened(long wbId, WbData.PWBData data) {
        WhiteBoard wb = WhiteBoardManager.getById(wbId);
        if (wb == null) {
            wb = addBoard(wbId, null, data.document.fileGuid);
        }
        wb.setPwbData(data);
        showPage(wb, wb.getCurrentPage());
    }

    void onWbLoading(long wbId) {
        if (WhiteBoardManager.getById(wbId) != null) {
            notifyEvent(EVENT_OPENING, wbId);
        }
    }

    void onWbLoaded(long wbId, WbData.PWBData data) {
        WhiteBoard wb = WhiteBoardManager.getById(wbId);
        if (wb == null) {
            return;
        }
        wb.setPwbData(data);
        showPage(wb, wb.getCurrentPage());
        notifyEvent(EVENT_REFRESH, wbId);
        notifyEvent(EVENT_OPENED, wbId);
    }

    void onWbLoadFailed(long wbId) {
        if (WhiteBoardManager.getById(wbId) != null) {
            notifyEvent(EVENT_OPEN_FAILED, wbId);
        }
    }

    void onWbClosed(long wbId) {
        removeBoard(wbId);
    }

    void onWbPageChanged(long wbId, int page) {
        WhiteBoard wb = WhiteBoardManager.getById(wbId);
        if (wb != null && wb.getCurrentPage() != page) {
            showPage(wb, page);
        }
    }

    /**
     * The page's marks, converted like setPwbData's to the decoded picture's scale.
     */
    void onWbGraphicsChanged(long wbId, int page, WBGraphics.WBGraphicsObj[] graphics) {
        WhiteBoard wb = WhiteBoardManager.getById(wbId);
        if (wb == null || wb.pwbData == null || wb.pwbData.document.pageVector == null) {
            return;
        }
        for (WbData.WBPageData pageData : wb.pwbData.document.pageVector) {
            if (pageData.pageIndex != page) {
                continue;
            }
            List<WBGraphics.WBGraphicsObj> list = new ArrayList<>();
            for (WBGraphics.WBGraphicsObj obj : graphics) {
                if (obj instanceof WBGraphics.WBPointGraphics && wb.inSampleSize > 1.0) {
                    Point[] points = ((WBGraphics.WBPointGraphics) obj).point;
                    for (int i = 0; points != null && i < points.length; i++) {
                        points[i] = new Point((int) (points[i].x / wb.inSampleSize),
                                (int) (points[i].y / wb.inSampleSize));
                    }
                }
                list.add(obj);
            }
            pageData.graphicsobjList = list;
        }
        notifyEvent(EVENT_CONTENT, wbId);
    }

    // ───────────── observers ─────────────

    private void notifyEvent(int event, long wbId) {
        final Map<String, Long> map = new HashMap<>();
        map.put("event", (long) event);
        map.put("wbid", wbId);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setChanged();
            notifyObservers(map);
        } else {
            mainHandler.post(() -> {
                setChanged();
                notifyObservers(map);
            });
        }
    }
}

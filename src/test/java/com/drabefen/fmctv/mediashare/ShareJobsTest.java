package com.drabefen.fmctv.mediashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.MeetingActivity;
import com.drabefen.engine.ShareEngine;
import com.drabefen.fmctv.popupwindow.FilesPopupWindow;
import com.drabefen.fmctv.popupwindow.PenToolsPopupWindow;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.view.MarkButtonView;
import com.drabefen.manager.share.MarkZoomWbView;
import com.drabefen.nativeapi.adaptor.WBGraphics;
import com.drabefen.fmctv.view.MainSpeakerDialog;
import com.drabefen.manager.share.WhiteBoard;
import com.drabefen.manager.share.WhiteBoardManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareJobsTest {

    private MeetingActivity activity;

    @Before
    public void setUp() {
        ShareTestRoom.reset();
        activity = ShareTestRoom.open("Alice").get();
    }

    /** The meeting menu's share button opens the share menu. */
    private FilesPopupWindow openShareMenu() {
        activity.findViewById(R.id.meeting_menu_button).performClick();
        ShareTestRoom.idle();
        PopupWindow menu = ShareTestRoom.latestPopup();
        menu.getContentView().findViewById(R.id.menu_share_button).performClick();
        ShareTestRoom.idle();
        PopupWindow files = ShareTestRoom.latestPopup();
        assertTrue(files instanceof FilesPopupWindow);
        assertTrue(files.isShowing());
        return (FilesPopupWindow) files;
    }

    private static void clickItem(PopupWindow popup, int listId, int position) {
        AbsListView list = popup.getContentView().findViewById(listId);
        View child = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(child, position, list.getItemIdAtPosition(position));
        ShareTestRoom.idle();
    }

    @Test
    public void shareMenuAsksNonSpeakerToApply() {
        FilesPopupWindow files = openShareMenu();
        ListView list = files.getContentView().findViewById(R.id.files_share_listview);
        assertEquals(4, list.getAdapter().getCount());
        clickItem(files, R.id.files_share_listview, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof MainSpeakerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private MarkZoomWbView boardView() {
        LinearLayout show = activity.findViewById(R.id.wb_show_layout);
        return (MarkZoomWbView) show.getChildAt(0);
    }

    /** A touch stroke across the board view, from (x0, y) to (x1, y). */
    private void stroke(float x0, float x1, float y) {
        MarkZoomWbView view = boardView();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y, 0));
        ShareTestRoom.idle();
    }

    private static List<ShareEngine.Page> pages(long wbId) {
        return ShareEngine.board(wbId).pages;
    }

    @Test
    public void newBlankWhiteboardDrawEraseRotateFitClose() {
        ShareTestRoom.becomeMainSpeaker();
        FilesPopupWindow files = openShareMenu();
        clickItem(files, R.id.files_share_listview, 0);
        ShareTestRoom.idleFor(500);
        assertFalse(files.isShowing());
        WhiteBoard board = WhiteBoardManager.getActive();
        assertEquals("Whiteboard 1", board.getTitle());
        TextView title = activity.findViewById(R.id.wb_title_textview);
        assertEquals("Whiteboard 1", title.getText().toString());
        assertTrue(title.isShown());

        // chosen with the remote, the whiteboard opens without marking: the pen button starts
        // it, and a second press shows the pen tools (the widest pen in blue)
        MarkButtonView markButton = activity.findViewById(R.id.wb_mark_button);
        if (!markButton.isOpen()) {
            markButton.performClick();
        }
        assertTrue(markButton.isOpen());
        markButton.performClick();
        PopupWindow pen = ShareTestRoom.latestPopup();
        assertTrue(pen instanceof PenToolsPopupWindow);
        pen.getContentView().findViewById(R.id.penMaxWidthView).performClick();
        clickItem(pen, R.id.penColorGridView, 3);
        pen.dismiss();
        int blue = activity.getResources().getColor(R.color.penBlue);
        assertEquals(blue, AppSettings.getPaintColor(activity));

        stroke(100, 200, 150);
        stroke(100, 200, 300);
        List<WBGraphics.WBPointGraphics> marks = pages(board.getId()).get(0).marks;
        assertEquals(2, marks.size());
        assertEquals(blue, marks.get(0).color);
        assertEquals(8, marks.get(0).width);
        assertEquals(2, board.getPwbData().document.pageVector[0].graphicsobjList.size());

        // the eraser takes the mark it touches
        activity.findViewById(R.id.wb_erase_button).performClick();
        stroke(150, 160, 150);
        assertEquals(1, pages(board.getId()).get(0).marks.size());
        // erase all
        activity.findViewById(R.id.wb_erase_button).performClick();
        PopupWindow erase = ShareTestRoom.latestPopup();
        erase.getContentView().findViewById(R.id.erase_all_textview).performClick();
        ShareTestRoom.idle();
        assertEquals(0, pages(board.getId()).get(0).marks.size());

        // a blank board has one page
        activity.findViewById(R.id.wb_next_button).performClick();
        assertEquals(activity.getString(R.string.last_page), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.wb_rotate_button).performClick();
        assertEquals(90, board.getDegrees());
        int mode = board.getScaleMode();
        activity.findViewById(R.id.wb_change_button).performClick();
        assertEquals(mode == 2 ? 3 : 2, board.getScaleMode());

        activity.findViewById(R.id.wb_close_button).performClick();
        ShareTestRoom.idle();
        assertTrue(WhiteBoardManager.isEmpty());
        assertTrue(ShareEngine.boards().isEmpty());
        assertTrue(activity.findViewById(R.id.wb_empty_layout).isShown());
    }
}

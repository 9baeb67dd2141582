/*
 * Keeps an ordered list of video screens whose order is the on-screen layout order, and maps users
 * and media channels onto them. Construction fills the list with one LocalScreen at index 0
 * followed by RemoteScreens, and registers this object as the meeting manager's video manager.
 * Opening a video finds an existing or empty screen (userId 0), appending a RemoteScreen when none
 * is free, then asks the LayoutChangeListener whether that slot is shown and pauses it if not.
 * Reordering goes through movePosition, which notifies the listener so the views are laid out
 * again; closing a video moves the emptied screen to another free slot.
 */
package com.drabefen.manager.meeting.video;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import com.drabefen.manager.meeting.HstMeetingManager;
import com.drabefen.nativeapi.adaptor.RECORD_VIDEOITEMPOS;
import com.drabefen.nativeapi.adaptor.RoomUserInfo;
import com.drabefen.nativeapi.adaptor.VideoParam;
import com.drabefen.nativeapi.interfaces.UserManager;

import java.util.ArrayList;

public class VideoOperation implements HstMeetingManager.VideoManager {

    private static final String TAG = "operation";
    /**
     * Index order is display order; screens with userId 0 are free slots.
     */
    private ArrayList<BaseScreen> screens = null;
    /**
     * Set by setFocusMine and never cleared here; it changes where openLocalVideo places the local
     * screen.
     */
    private boolean isFocus = false;
    private boolean isPhotoInPhoto = false;
    private int textBackgroundId = 0;
    private int textBackgroundColor = 0;
    /**
     * Caption settings remembered so that screens appended later by addRemoteScreen get the same
     * look as those styled through setTextParam.
     */
    private FrameLayout.LayoutParams textlParams = null;
    private Context mContext = null;
    private LayoutChangeListener changeLayout = null;

    public VideoOperation(Context context, int count, LayoutChangeListener change) {

        screens = new ArrayList<BaseScreen>();
        mContext = context;
        initScreens(count);
        HstMeetingManager.getInstance(context).setVideoManager(this);
        changeLayout = change;
    }

    /**
     * Callback to the view hosting the screens: onChangeLayout follows reorders,
     * judgeLayoutChange(index) reports whether the slot at index is shown, and addView attaches an
     * appended screen.
     */
    public interface LayoutChangeListener {

        void onChangeLayout();
        boolean judgeLayoutChange(int index);
        void addView(BaseScreen screen);
    }

    /**
     * With count 3 the list becomes LocalScreen, RemoteScreen, RemoteScreen; with count 0 it stays
     * empty, and findLocalScreen then returns null.
     */
    public void initScreens(int count) {

        for (int i = 0; i < count; i++) {

            if (i == 0) {

                screens.add(new LocalScreen(mContext));
            } else {

                screens.add(new RemoteScreen(mContext));
            }
        }
    }

    /**
     * The screen joins the list before the listener attaches it, and is styled only if
     * setTextParam has already run.
     */
    private void addRemoteScreen() {

        RemoteScreen screen = new RemoteScreen(mContext);
        screens.add(screen);
        changeLayout.addView(screen);

        if (textlParams != null) {
            screen.setTextParamAndBg(textlParams, textBackgroundId, textBackgroundColor);
        }
    }

    /**
     * Returns the index of the first RemoteScreen, or -1 when there is none.
     */
    public int findFirstUnlocalScreenIndex() {

        int index = -1;
        for (int i = 0; i < screens.size(); i++) {

            if(screens.get(i) instanceof RemoteScreen){

                index = i;
                break;
            }
        }
        return index;
    }

    public LocalScreen findLocalScreen() {

        LocalScreen localScreen = null;
        for (BaseScreen baseScreen : screens) {

            if (baseScreen instanceof LocalScreen) {

                localScreen = (LocalScreen) baseScreen;
                break;
            }
        }
        return localScreen;
    }

    /**
     * Matches on userId only, so for a user with several channels it returns the first of their
     * screens; passing 0 finds the first empty screen.
     */
    public int findScreenIndex(long userid) {

        int index = -1;
        for (int i = 0; i < screens.size(); i++) {

            if (screens.get(i).userId == userid) {

                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Both user and channel must match; -1 means this channel has no screen yet.
     */
    public int isScreenExistIndex(long userid, int mediaid) {

        int index = -1;
        for (int i = 0; i < screens.size(); i++) {

            if (screens.get(i).userId == userid
                    && screens.get(i).mediaId == mediaid) {

                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Never returns -1. If no empty screen exists, a RemoteScreen is appended and its index is
     * returned. unExistIndex is skipped, which keeps a screen that was just closed from being
     * picked. With res false, an empty LocalScreen is moved one slot back, and the returned index
     * then holds the next empty RemoteScreen, moved in front of it.
     */
    private int findEmptyScreenIndex(boolean res, int unExistIndex) {

        int index = -1;
        for (int i = 0; i < screens.size(); i++) {

            if (screens.get(i).userId == 0 && i != unExistIndex) {

                index = i;
                // an empty local screen is pushed one slot back so a remote screen takes its place
                if (!res && screens.get(index) instanceof LocalScreen) {

                    int next = i + 1;
                    while (next < screens.size()
                            && (screens.get(next).userId != 0 || next == unExistIndex)) {
                        next++;
                    }
                    if(next == screens.size()){

                        // movePosition rejects an index past the last one, so a slot is appended
                        // when no empty screen follows the LocalScreen.
                        addRemoteScreen();
                    }
                    movePosition(next, i);
                }
                break;
            }
        }

        if (index == -1) {

            addRemoteScreen();
            index = screens.size() - 1;
        }
        return index;
    }

    /**
     * Only one empty screen is taken; each channel in state 2 is opened on it, but a RemoteScreen
     * ignores openVideo while already open, so only the first such channel shows.
     */
    private void exchangeMainUnexsit(RoomUserInfo userInfo) {

        int indexEmpty = findEmptyScreenIndex(false, -1);
        if (indexEmpty >= 0 && indexEmpty < screens.size()) {

            for (int count = 0; count < userInfo.vclmgr.getChannelCount(); count++) {

                if (userInfo.vclmgr.getChannelState(count) == 2) {

                    screens.get(indexEmpty).openVideo(userInfo.dwUserID, (byte) count);
                }
            }
        }
    }

    /**
     * Removes the screen at start and reinserts it at end, shifting those in between by one: for
     * A,B,C,D, movePosition(3, 1) gives A,D,B,C. Equal or out-of-range indexes, -1 included, leave
     * the list untouched and skip the layout callback.
     */
    private void movePosition(int start, int end) {

        Log.i(TAG, "start : " + start + " , to : " + end);
        if (start != end && start >= 0 && end >= 0
                && start <= screens.size() - 1 && end <= screens.size() - 1) {

            BaseScreen screen = screens.remove(start);
            screens.add(end, screen);
            if (changeLayout != null) {

                changeLayout.onChangeLayout();
            }
        }
    }

    public void setLocalVideoParam(VideoParam param) {

        findLocalScreen().setVideoParam(param);
    }

    public ArrayList<BaseScreen> getScreens(){

        return screens;
    }

    public void setTextParam(FrameLayout.LayoutParams params, int resid, int textColor) {
        textlParams = params;
        textBackgroundId = resid;
        textBackgroundColor = textColor;
        for (BaseScreen screen : screens) {
            screen.setTextParamAndBg(params, resid, textColor);
        }
    }

    /**
     * The four resource ids are passed on unchanged; each screen skips those equal to NULL_INT.
     */
    public void setBackgroundResource(int bg, int fg, int sb, int pb) {

        for (BaseScreen screen : screens) {

            screen.setBackgroundResource(bg, fg, sb, pb);
        }
    }

    /**
     * Occupied screens in the first size slots are resumed and occupied ones further down are
     * paused; empty screens are left alone. With size 2 and users in slots 0, 1 and 3, only slot 3
     * is paused.
     */
    public void showVisibleVideo(int size) {

        for (int i = 0; i < screens.size(); i++) {

            if (screens.get(i).userId != 0) {

                if (i < size) {

                    screens.get(i).restartVideo();
                } else {

                    screens.get(i).pauseVideo();
                }
            }
        }
    }

    /**
     * Unlike showVisibleVideo, every screen except the one at index is paused, empty ones
     * included; on a RemoteScreen that has not started, pauseVideo does nothing.
     */
    public void showVisibleVideoByIndex(int index) {

        for (int i = 0; i < screens.size(); i++) {

            if (i == index) {

                screens.get(i).restartVideo();
            } else {

                screens.get(i).pauseVideo();
            }
        }
    }

    /**
     * Returns the existing index when the channel is already shown, without reopening it;
     * otherwise the index of the screen it was opened on.
     */
    public int openUserVideo(long userId, int mediaId) {

        int index = isScreenExistIndex(userId, mediaId);
        if (index < 0) {

            index = findEmptyScreenIndex(false, -1);
            if (index != -1) {

                Log.i(TAG, "open video index : " + index);
                screens.get(index).openVideo(userId, (byte) mediaId);
                // With isPhotoInPhoto set, filling slot 1 calls onChangeLayout once before
                // judgeLayoutChange is consulted.
                if (isPhotoInPhoto && index == 1) {

                    changeLayout.onChangeLayout();
                }
                // A slot the listener reports as hidden is opened and then paused at once, so the
                // user keeps the screen while the receive stays paused.
                boolean ret = changeLayout.judgeLayoutChange(index);
                if (!ret) {

                    screens.get(index).pauseVideo();
                }
                if (changeLayout != null) {

                    changeLayout.onChangeLayout();
                }
            }
        }
        return index;
    }

    /**
     * tempindex is taken with res true so that an empty LocalScreen is not shifted; the local
     * screen is then opened and moved into place.
     */
    public void openLocalVideo() {

        LocalScreen local = findLocalScreen();
        int tempindex = findEmptyScreenIndex(true, -1);
        local.openVideo();
        int index = isScreenExistIndex(local.userId, local.mediaId);
        Log.i(TAG, "localuserid : " + local.userId + ", index : " + index);
        // judgeLayoutChange is asked about tempindex, and the screen found there, not necessarily
        // the local one, is paused when hidden.
        boolean shared = changeLayout.judgeLayoutChange(tempindex);
        if (!shared) {

            screens.get(tempindex).pauseVideo();
        }
        // With focus set, the local screen goes to slot 0, or to slot 1 when it is not already
        // first and the user on slot 0 has bDataState 2; without focus it goes to 0 when the local
        // user's own bDataState is 2, otherwise to tempindex.
        if (isFocus) {

            if (index != 0
                    && UserManager.GetInstance().GetUser(screens.get(0).userId).bDataState == 2) {

                movePosition(index, 1);
            } else {

                movePosition(index, 0);
            }
        } else {

            RoomUserInfo roomuser = UserManager.GetInstance().GetUser(local.userId);
            if (roomuser.bDataState == 2) {

                movePosition(index, 0);
            } else {

                movePosition(index, tempindex);
            }
        }
    }

    public void setFocusMine() {

        isFocus = true;
    }

    public void openLocalMainVideo() {

        Log.i(TAG, "open local main speaker video");
        LocalScreen local = findLocalScreen();
        local.openVideo();
        int index = isScreenExistIndex(local.userId, local.mediaId);
        // Moves only when the local screen is found and is not already first.
        if (index > 0) {

            movePosition(index, 0);
        }
    }

    public void openRemoteMainVideo(RoomUserInfo roomUser) {

        int oldindex = findScreenIndex(roomUser.dwUserID);

        // Both tests together pass only for a negative index, that is, when the user has no screen
        // at all.
        if (oldindex != 0 && oldindex <= 0) {

            // A single channel in state 2 is enough; exchangeMainUnexsit then walks the user's
            // channels itself.
            if (roomUser.vclmgr != null && roomUser.vclmgr.getChannelCount() != 0) {

                for (int m = 0; m < roomUser.vclmgr.getChannelCount(); m++) {

                    int state = roomUser.vclmgr.getChannel((byte) m).bState;
                    if (state == 2) {

                        exchangeMainUnexsit(roomUser);
                        break;
                    }
                }
            }
        }
    }

    public void updateUserInfo(RoomUserInfo roomUser) {

        for (int i = 0; i < screens.size(); i++) {

            if (screens.get(i).userId == roomUser.dwUserID) {

                screens.get(i).setUserInfo(roomUser);
            }
        }
    }

    /**
     * Each entry with a positive user id that has a screen is moved to the next position in turn.
     * When userList has at least as many entries as there are screens, an entry without a screen
     * still uses up a position, because movePosition ignores -1. For entries B then A over screens
     * A,B,C, the result is B,A,C.
     */
    public void followVideos(RECORD_VIDEOITEMPOS[] userList) {

        int position = 0;
        if (userList != null) {

            for (RECORD_VIDEOITEMPOS userInfo : userList) {

                if (userInfo.dwUserID > 0) {

                    int observerId = isScreenExistIndex(userInfo.dwUserID, userInfo.bMediaID);
                    if (userList.length >= screens.size() || observerId != -1) {

                        if (observerId != position) {

                            movePosition(observerId, position);
                        }
                        position++;
                    }
                }
            }
        }
    }

    /**
     * userId 0 marks an empty screen, so it is never reported as open.
     */
    public boolean isOpenVideo(long userId) {

        boolean result = false;

        if (userId != 0) {

            for (BaseScreen screen : screens) {

                if (userId == screen.userId) {

                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Only occupied screens are closed; the local screen's releaseVideo runs afterwards in every
     * case.
     */
    public void closeAllVideo() {
        for (BaseScreen screen : screens) {
            if (screen.userId != 0)
                screen.closeVideo();
        }
        findLocalScreen().releaseVideo();
    }

    public void setIsPhotoInPhto(boolean value) {

        isPhotoInPhoto = value;
    }

    /**
     * The emptied screen moves to the first other empty slot; findEmptyScreenIndex skips j so the
     * screen doesn't pick itself, and it appends a RemoteScreen when no other slot is free.
     */
    public void closeVideo(long userId, int mediaId) {

        for (int j = 0; j < screens.size(); j++) {

            if (screens.get(j).userId == userId
                    && screens.get(j).mediaId == mediaId) {

                screens.get(j).closeVideo();
                int index = findEmptyScreenIndex(false, j);
                movePosition(j, index);
            }
        }
    }

    /**
     * Matches on userId alone, so every screen of the user is closed; the scan is repeated once
     * per entry in the user's channel list.
     */
    public void closeUserVideo(RoomUserInfo userRoomInfo) {
        if (userRoomInfo != null) {
            for (int i = 0; i < userRoomInfo.vclmgr.getChannelCount(); i++) {
                for (int j = 0; j < screens.size(); j++) {
                    if (screens.get(j).userId == userRoomInfo.dwUserID) {
                        screens.get(j).closeVideo();
                        int m = findEmptyScreenIndex(false, j);
                        movePosition(j, m);
                    }
                }
            }
        }
    }
}

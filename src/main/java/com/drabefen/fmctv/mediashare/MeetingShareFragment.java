/*
 * Hosts five share pages as child fragments in one container and switches which one is shown,
 * picking it from meeting state, video full-screen changes and share notify events. initData adds
 * all pages hidden in a single transaction. After that, every switch goes through showFragment,
 * which tracks the visible page in currentFragment. removeCurrentFragment hides that page but
 * keeps the reference and sets replacing, so a later showFragment(currentFragment) brings the same
 * page back. The latest MeetingInfo is stored in meetingInfo and read by the video observer, and
 * setContentView must be called before any meeting update arrives because both observers change
 * that view's visibility.
 */
package com.drabefen.fmctv.mediashare;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import android.app.FragmentTransaction;

import com.drabefen.log.Logger;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.base.BaseFragment;
import com.drabefen.fmctv.presenter.SharePresenter;
import com.drabefen.manager.model.MeetingInfo;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.UploadFileModel;
import com.drabefen.manager.model.VideoModel;
import com.drabefen.manager.share.BaseShareBean;
import com.drabefen.manager.share.ShareBeanManager;
import com.drabefen.manager.util.EventUtil;
import com.drabefen.nativeapi.adaptor.RoomWndState;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class MeetingShareFragment extends BaseFragment {
    private View contentView;
    private ShareWbFragment whiteboardFragment;
    private ShareVncSendFragment appShareFragment;
    private ShareVncRecvFragment screenShareFragment;
    private UploadFragment uploadFragment;

    private MediaShareFragment mediaShareFragment;
    /**
     * Set by removeCurrentFragment and cleared by the next showFragment. While it is set,
     * showFragment does not skip a repeat of the same page and does not hide the current page,
     * which is already hidden.
     */
    private boolean replacing = false;

    /**
     * The page last passed to showFragment. It stays set after removeCurrentFragment hides it, so
     * it is the page restored when full-screen video ends; it is null until the first page is
     * shown.
     */
    private Fragment currentFragment = null;

    /**
     * Last MeetingInfo seen, from initData or MeetingInfoObserver; VideoStateObserver acts only on
     * its layout type.
     */
    private MeetingInfo meetingInfo = null;

    private final MeetingInfoObserver meetingInfoObserver = new MeetingInfoObserver();

    private final VideoStateObserver videoStateObserver = new VideoStateObserver();

    private MeetingModel meetingModel;

    /**
     * Hides the visible page without clearing currentFragment. When no page has been shown yet it
     * does nothing, and replacing stays false.
     */
    private void removeCurrentFragment() {
        if (currentFragment != null) {
            replacing = true;
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.hide(currentFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Hides the page on screen and shows the given one in one transaction. Trace: the whiteboard
     * is visible, then removeCurrentFragment hides it and sets replacing. showFragment(whiteboard)
     * then passes the equality check, skips the hide, shows the whiteboard again and clears
     * replacing.
     */
    private void showFragment(Fragment fragment) {
        if (fragment == null) {
            return;
        }

        if (null == currentFragment) {
            // pass
        } else if (currentFragment.equals(fragment) && !replacing) {
            // The same page is already on screen, so no transaction is made.
            return;
        }

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        if (currentFragment != null && !replacing) {
            fragmentTransaction.hide(currentFragment);
        }

        fragmentTransaction.show(fragment).commitAllowingStateLoss();
        currentFragment = fragment;
        replacing = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_meeting_share, null);

        bindViews(fragmentView);
        // whiteboardFragment is null only before the first initData, so pages and listeners are
        // created once per instance even if the view is inflated again.
        if (whiteboardFragment == null) {
            initData();
            initListeners();
        }

        return fragmentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results go to the app-share page, which exists only after initData has run.
        appShareFragment.onActivityResult(requestCode, resultCode, data);
    }

    public boolean handleKeyEvent(KeyEvent event) {
        // Key events go only to the whiteboard page, whichever page is visible.
        return whiteboardFragment.onKeyEvent(event);
    }

    @Override
    protected void initData() {
        // All five pages are created on each call. Each one is added to the same container and
        // hidden in a single transaction.
        whiteboardFragment = new ShareWbFragment();
        appShareFragment = new ShareVncSendFragment();
        screenShareFragment = new ShareVncRecvFragment();
        uploadFragment = new UploadFragment();
        mediaShareFragment = new MediaShareFragment();

        new SharePresenter(uploadFragment, getActivity());

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // Child fragments already held by the manager are removed in the same transaction as the
        // new adds, so only this call's five pages remain.
        for (android.app.Fragment restored : getChildFragmentManager().getFragments()) {
            fragmentTransaction.remove(restored);
        }
        fragmentTransaction.add(R.id.share_show_layout, whiteboardFragment);
        fragmentTransaction.hide(whiteboardFragment);

        fragmentTransaction.add(R.id.share_show_layout, appShareFragment);
        fragmentTransaction.hide(appShareFragment);

        fragmentTransaction.add(R.id.share_show_layout, screenShareFragment);
        fragmentTransaction.hide(screenShareFragment);

        fragmentTransaction.add(R.id.share_show_layout, mediaShareFragment);
        fragmentTransaction.hide(mediaShareFragment);

        fragmentTransaction.add(R.id.share_show_layout, uploadFragment);
        fragmentTransaction.hide(uploadFragment);

        // commit() queues the transaction. The showFragment call below commits a later
        // transaction, and the manager runs that one after this.
        fragmentTransaction.commit();

        meetingInfo = MeetingModel.getInstance().getMeetingInfo();
        // In other layouts every page stays hidden and currentFragment stays null until an update
        // or event picks one.
        if (meetingInfo.layoutType == MeetingModel.LayoutType.CULTIVATE_LAYOUT
                || meetingInfo.layoutType == MeetingModel.LayoutType.STANDARD_LAYOUT) {
            showFragment(whiteboardFragment);
        }
    }

    @Override
    protected void initListeners() {
        // The notify observer is registered with no reference kept; onDestroy calls
        // EventUtil.unregister with no argument.
        EventUtil.register(new ShareNotifyObserver());
        // Kept so onDestroy removes the observer from the same model. It is null if initListeners
        // never ran, which is why onDestroy checks it.
        meetingModel = MeetingModel.getInstance();
        meetingModel.addObserver(meetingInfoObserver);
        VideoModel.getInstance().addObserver(videoStateObserver);
    }

    public void releaseUpload() {
        appShareFragment.stopShare();
        UploadFileModel.getInstance().destroy();
    }

    @Override
    protected void bindViews(View rootView) {

    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    /**
     * Only the whiteboard, app-share and screen-share pages take the focus flag; the upload and
     * media pages are left as they are.
     */
    public void setFocusable(boolean focusable) {
        whiteboardFragment.setButtonsFocusable(focusable);
        appShareFragment.setFocusableState(focusable);
        screenShareFragment.setFocusableState(focusable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventUtil.unregister();
        if (meetingModel != null) {
            meetingModel.deleteObserver(meetingInfoObserver);
        }
        VideoModel.getInstance().deleteObserver(videoStateObserver);
    }

    private class MeetingInfoObserver implements java.util.Observer {
        /**
         * Works in two steps: the layout type sets contentView visibility, then dataActive picks
         * the page. Outside the cultivate and standard layouts the visible page is hidden and no
         * page is picked.
         */
        private void applyMeetingInfo(MeetingInfo newMeetingInfo) {

            if (newMeetingInfo.layoutType == MeetingModel.LayoutType.CULTIVATE_LAYOUT
                    || newMeetingInfo.layoutType == MeetingModel.LayoutType.STANDARD_LAYOUT) {
                contentView.setVisibility(View.VISIBLE);
                // A full-screen video hides the share area even in these layouts, but the page
                // choice below still runs.
                if (VideoModel.getInstance().hasVideoFullScreen()) {
                    contentView.setVisibility(View.GONE);
                }
            } else {
                contentView.setVisibility(View.GONE);
                removeCurrentFragment();
                return;
            }

            if (newMeetingInfo.dataActive == MeetingModel.DataActive.DATA_WHITEBOARD
                    || newMeetingInfo.dataActive == MeetingModel.DataActive.DATA_DEFAULT) {
                // An upload in progress takes the upload page in place of the whiteboard.
                if (UploadFileModel.getInstance().isStart()) {
                    showFragment(uploadFragment);
                } else {
                    // 与白板交互的时候
                    showFragment(whiteboardFragment);
                }
            } else if (newMeetingInfo.dataActive == MeetingModel.DataActive.DATA_SHARE_SCREEN) {
                List<BaseShareBean> shareBeans = ShareBeanManager.getBeans();
                // With no share beans or with a full-screen video, the current page is left
                // unchanged.
                if (shareBeans.isEmpty()) {
                    return;
                }

                if (VideoModel.getInstance().hasVideoFullScreen()) {
                    return;
                }

                // Reads the bean at the active index. Id 2 selects the app-share page and any
                // other id selects the screen-share page.
                long id = shareBeans.get(ShareBeanManager.getActiveIndex()).getId();
                // 屏幕 或者 应用共享的时候
                if (id == 2L) {
                    showFragment(appShareFragment);
                } else {
                    showFragment(screenShareFragment);
                }
            } else if (newMeetingInfo.dataActive == MeetingModel.DataActive.DATA_MEDIA_SHARE) {
                RoomWndState roomWndState = MeetingModel.getInstance().getCurrentRoomWndState();
                // The media page is shown unless the room's full data block is a video with a
                // non-zero ID. For example, data type video with dataID 0 still shows it, and so
                // does any other data type.
                if (roomWndState.fullDataBlock.dataType != RoomWndState.DataType.DATA_TYPE_VIDEO.ordinal()
                        || roomWndState.fullDataBlock.dataID == 0) {
                    showFragment(mediaShareFragment);
                }
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            // The argument must be a MeetingInfo. It is stored before use so VideoStateObserver
            // sees the new layout.
            meetingInfo = (MeetingInfo) arg;
            applyMeetingInfo(meetingInfo);
            Logger.log("MeetingShareFragment", meetingInfo.toString());
        }
    }

    private class VideoStateObserver implements java.util.Observer {

        @Override
        public void update(Observable observable, Object o) {
            VideoModel.VideoObserverMessage videoObserverMessage = (VideoModel.VideoObserverMessage) o;

            // Ignored until a MeetingInfo is stored, and also outside the cultivate and standard
            // layouts.
            if (meetingInfo != null &&
                    (meetingInfo.layoutType == MeetingModel.LayoutType.CULTIVATE_LAYOUT
                            || meetingInfo.layoutType == MeetingModel.LayoutType.STANDARD_LAYOUT)) {

                if (videoObserverMessage.getMessageType() == VideoModel.VideoNotifyType.VIDEO_FULL_SCREEN) {
                    // Entering full screen hides the area and the page. Leaving it shows both
                    // again through the replacing path of showFragment.
                    if (VideoModel.getInstance().hasVideoFullScreen()) {
                        contentView.setVisibility(View.GONE);
                        removeCurrentFragment();
                    } else {
                        contentView.setVisibility(View.VISIBLE);
                        if (currentFragment != null) {
                            showFragment(currentFragment);
                        }
                    }
                } else if (videoObserverMessage.getMessageType() == VideoModel.VideoNotifyType.VIDEO_REMOVE) {
                    // After a video is removed, the area comes back only if a full-screen video
                    // existed before and none remains now.
                    if (VideoModel.getInstance().isPreFullScreen() && !VideoModel.getInstance().hasVideoFullScreen()) {
                        contentView.setVisibility(View.VISIBLE);
                        if (currentFragment != null) {
                            showFragment(currentFragment);
                        }
                    }
                }
            }
        }
    }

    private class ShareNotifyObserver implements Observer {

        @Override
        public void update(Observable observable, Object o) {
            // The map must hold an Integer under notify_event, or the switch fails when it unboxes
            // the value. Codes not listed are ignored.
            Map<String, Object> map = (Map<String, Object>) o;
            Integer notifyType = (Integer) map.get("notify_event");

            // switch the shown share page by the event code
            switch (notifyType) {
                case 2: {
                    showFragment(whiteboardFragment);
                }
                break;
                case 5: {
                    showFragment(uploadFragment);
                }
                break;
                case 3: {
                    showFragment(screenShareFragment);
                }
                break;
                case 4: {
                    showFragment(appShareFragment);
                }
                break;
                case 9: {
                    // Stops the app share but leaves the visible page as it is.
                    appShareFragment.stopShare();
                }
                break;
                case 8:
                    // Fixed page mode is enabled for every code 8 event. Mark mode and its tip
                    // follow only when notify_data, which must be a Boolean, is true.
                    whiteboardFragment.enableFixPageMode();

                    boolean switchPoinerLaser = (boolean) map.get("notify_data");
                    if (switchPoinerLaser) {
                        whiteboardFragment.enableMarkMode();
                        whiteboardFragment.showMarkTipPopup();
                    }
                    break;
                case 10: {
                    showFragment(mediaShareFragment);
                }
                break;
            }
        }

    }
}

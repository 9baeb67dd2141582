/*
 * MorePopupWindow is a popup "more" menu that shows one of several panels in a single inflated
 * view: the main menu, room info, media settings, and sub-pages for camera resolution, auto focus,
 * VNC resolution and VNC quality type. Each show* method switches panels by setting view
 * visibility, and backPath records whether Back should return to media settings or to the main
 * menu. Setting choices are saved through AppSettings and applied at once to
 * CameraDeviceController, or announced through EventUtil. The window also follows the room's
 * voice-motivation state and local-user role changes, starting or stopping AudioEnergy and passing
 * speaking users to VideoModel. For chair users it fetches the room's invite code and QR image
 * over HTTP.
 */
package com.drabefen.fmctv.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.drabefen.fmctv.R;
import com.drabefen.fmctv.activity.MeetingActivity;
import com.drabefen.fmctv.base.BasePopupWindow;
import com.drabefen.fmctv.dialog.CameraPreviewDialog;
import com.drabefen.fmctv.fsutils.ChannelUtils;
import com.drabefen.fmctv.fsutils.ServerConfigUtils;
import com.drabefen.fmctv.model.VideoController;
import com.drabefen.fmctv.util.AppSettings;
import com.drabefen.fmctv.util.QrCodeEncoder;
import com.drabefen.fmctv.util.ToastUtils;
import com.drabefen.fmctv.view.VideoScreenView;
import com.drabefen.http.HttpRequest;
import com.drabefen.http.base.BaseHttpRequest;
import com.drabefen.http.model.ResInviteInfo;
import com.drabefen.http.model.ResRoomInfo;
import com.drabefen.log.Logger;
import com.drabefen.manager.config.ConfigService;
import com.drabefen.manager.model.BaseUser;
import com.drabefen.manager.model.CameraDeviceController;
import com.drabefen.manager.model.MeetingModel;
import com.drabefen.manager.model.UserHelper;
import com.drabefen.manager.model.UserModel;
import com.drabefen.manager.model.VideoInfo;
import com.drabefen.manager.model.VideoModel;
import com.drabefen.manager.util.EventUtil;
import com.drabefen.manager.util.NetUtils;
import com.drabefen.manager.share.VncSendService;
import com.drabefen.nativeapi.interfaces.AudioEnergy;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;
import com.wbtech.ums.UmsAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 更多菜单
 */
public class MorePopupWindow extends BasePopupWindow implements View.OnClickListener,
        MeetingModel.IVoiceMotivationListener,
        AudioEnergy.AudioEnergyNofity {
    // 调用该组件的Activity
    private Context context;

    /**
     * Shown on every panel except the main menu; clicks go to handleBack.
     */
    private ImageButton backButton;                    // 返回按钮
    private TextView titleText;                        // 标题

    // 主菜单
    private LinearLayout menuLayout;
    private Button roomInfoButton;
    private Button mediaSettingButton;
    private CheckBox voiceCheckBox;
    private CheckBox fastenLayoutCheckBox;                    // 固定Layout

    private Button quitButton;
    // 主菜单

    // 房间信息
    private LinearLayout roomInfoLayout;
    private TextView roomNameText;                     // 房间名称
    private TextView roomRightText;                    // 用户角色
    private TextView roomCodeText;                     // 房间邀请码
    private LinearLayout codeLayout;                   // 扫一扫包含二维码和过期期限title
    private RelativeLayout inviteCodeLayout;           // 二维码、有效期限的区域，只有管理员才可见
    private ImageView roomCodeImage;                   // 二维码
    private TextView roomPeriodText;                   // 有效时间
    private TextView scanQrText;                        // 扫一扫

    // 媒体设置
    private LinearLayout mediaSettingLayout;
    private LinearLayout videoSettingMenu;
    private TextView videoSelectedText;
    private ImageView previewImage;
    // 分辨率设置
    private LinearLayout cameraResolutionMenu;
    private TextView cameraResolutionText;

    // VNC 分辨率设置
    private LinearLayout vncResolutionMenu;
    private TextView vncResolutionText;

    // 自动聚焦设置
    private LinearLayout autoFocusMenu;
    private TextView autoFocusText;

    // VNC 图像质量类型设置
    private LinearLayout vncFirstTypeMenu;

    private TextView vncFirstTypeText;

    // 分辨率选择
    private LinearLayout cameraResolutionLayout;
    private ImageView sdCheckImage;
    private ImageView hdCheckImage;

    // 自动聚焦选择
    private LinearLayout autoFocusLayout;
    private RelativeLayout autoFocusOpenLayout;
    private ImageView autoFocusOpenImage;
    private RelativeLayout autoFocusCloseLayout;
    private ImageView autoFocusCloseImage;


    // vnc 分辨率选择
    private LinearLayout vncResolutionLayout;
    private RelativeLayout vncFhdLayout;
    private ImageView vncFhdImage;
    private RelativeLayout vncHdLayout;
    private ImageView vncHdImage;

    // VNC 图像质量类型选择
    private View vncQualityType;
    private TextView vncQualityQText;
    private ImageView vncQualityQImage;
    private TextView vncQualityFText;
    private ImageView vncQualityFImage;

    /**
     * Supplied later through setCameraPreview and null until then; showVideoSetting does nothing
     * while it is null.
     */
    private CameraPreviewDialog cameraPreview;
    // 媒体设置

    // 栏目选择控制
    private RelativeLayout sdItemLayout;
    private RelativeLayout hdItemLayout;
    private TextView cameraResolutionTip;              // 分辨率说明，只有支持高清时可见

    /**
     * Where handleBack leads: MORE goes to the main menu, SETTING goes to the media settings
     * panel.
     */
    private enum BackPath {
        MORE, SETTING
    }

    /**
     * Set to SETTING when one of the four settings sub-pages opens. handleBack resets it to MORE,
     * so a second Back leads to the main menu.
     */
    private BackPath backPath = BackPath.MORE;

    /**
     * The order matters: setupContent must bind the views before attachActivity writes to them.
     * initViews runs last, so listeners are registered only after the initial state has been
     * filled in.
     */
    public MorePopupWindow(Activity activity) {
        this.context = activity;

        View view = LayoutInflater.from(activity).inflate(R.layout.popupwindow_more, null);
        setContentView(view);
        setupContent(view);
        attachActivity(activity);
        initViews();
    }

    /**
     * True while a voice-motivation change started by this user is pending.
     * onVoiceMotivationListener reads and clears it to choose the toast wording, and
     * LocalUserStateListener reads it to finish the toggle once the user becomes main speaker.
     */
    private boolean applyingVoice = false;
    /**
     * Set by queryInviteInfo just before the request is sent, so the invite areas of the room info
     * panel are shown even if that request later fails.
     */
    private boolean hasInviteCode = false;                 // 是否申请连接码

    /**
     * Looks up every view of all panels from the single inflated layout; the fields stay null if
     * this is not called before the other methods.
     */
    @Override
    protected void setupContent(View view) {
        backButton = (ImageButton) view.findViewById(R.id.more_back_button);
        titleText = (TextView) view.findViewById(R.id.more_title_textview);

        menuLayout = (LinearLayout) view.findViewById(R.id.more_menu_layout);
        roomInfoButton = (Button) view.findViewById(R.id.more_roominfo_button);
        mediaSettingButton = (Button) view.findViewById(R.id.more_media_setting_button);
        voiceCheckBox = (CheckBox) view.findViewById(R.id.more_voice_checkbox);
        fastenLayoutCheckBox = (CheckBox) view.findViewById(R.id.more_fasten_layout_checkbox);
        quitButton = (Button) view.findViewById(R.id.more_quit_button);

        roomInfoLayout = (LinearLayout) view.findViewById(R.id.more_roominfo_layout);
        roomNameText = (TextView) view.findViewById(R.id.room_name_textview);
        roomRightText = (TextView) view.findViewById(R.id.room_right_textview);
        roomCodeText = (TextView) view.findViewById(R.id.room_code_textview);
        codeLayout = (LinearLayout) view.findViewById(R.id.more_code_layout);
        inviteCodeLayout = (RelativeLayout) view.findViewById(R.id.more_invite_code_layout);
        scanQrText = (TextView) view.findViewById(R.id.scan_qrcode_textview);
        roomCodeImage = (ImageView) view.findViewById(R.id.room_code_imageview);
        roomPeriodText = (TextView) view.findViewById(R.id.room_period_textview);

        // 摄像头选择
        mediaSettingLayout = (LinearLayout) view.findViewById(R.id.media_setting_layout);
        videoSettingMenu = (LinearLayout) view.findViewById(R.id.video_setting_menu);
        videoSelectedText = (TextView) view.findViewById(R.id.video_selected_textview);
        previewImage = (ImageView) view.findViewById(R.id.preview_video_imageview);
        // 分辨率选择
        cameraResolutionMenu = (LinearLayout) view.findViewById(R.id.camera_resolution_menu);
        cameraResolutionText = (TextView) view.findViewById(R.id.camera_resolution_textview);
        vncResolutionMenu = (LinearLayout) view.findViewById(R.id.vnc_resolution_menu);
        vncResolutionText = (TextView) view.findViewById(R.id.vnc_resolution_textview);
        autoFocusMenu = (LinearLayout) view.findViewById(R.id.auto_focus_menu);
        autoFocusText = (TextView) view.findViewById(R.id.auto_focus_textview);

        cameraResolutionLayout = (LinearLayout) view.findViewById(R.id.camera_resolution_linearlayout);
        sdItemLayout = (RelativeLayout) view.findViewById(R.id.sd_item_relativelayout);
        sdCheckImage = (ImageView) view.findViewById(R.id.sd_imageview);
        hdItemLayout = (RelativeLayout) view.findViewById(R.id.hd_item_relativelayout);
        hdCheckImage = (ImageView) view.findViewById(R.id.hd_imageview);
        cameraResolutionTip = (TextView) view.findViewById(R.id.camera_resolution_tip_textview);
        autoFocusLayout = (LinearLayout) view.findViewById(R.id.auto_focus_linearlayout);
        autoFocusOpenLayout = (RelativeLayout) view.findViewById(R.id.auto_focus_open_relativelayout);
        autoFocusOpenImage = (ImageView) view.findViewById(R.id.auto_focus_open_imageview);
        autoFocusCloseLayout = (RelativeLayout) view.findViewById(R.id.auto_focus_close_relativelayout);
        autoFocusCloseImage = (ImageView) view.findViewById(R.id.auto_focus_close_imageview);

        // vnc层
        vncResolutionLayout = (LinearLayout) view.findViewById(R.id.vnc_resolution_linearlayout);
        vncFhdLayout = (RelativeLayout) view.findViewById(R.id.vnc_resolution_FHD_relativelayout);
        vncFhdImage = (ImageView) view.findViewById(R.id.vnc_resolution_FHD_imageview);
        vncHdLayout = (RelativeLayout) view.findViewById(R.id.vnc_resolution_HD_relativelayout);
        vncHdImage = (ImageView) view.findViewById(R.id.vnc_resolution_HD_imageview);
        vncFirstTypeMenu = (LinearLayout) view.findViewById(R.id.vnc_first_type_menu);
        vncFirstTypeText = (TextView) view.findViewById(R.id.vnc_first_type_textview);
        vncQualityType = view.findViewById(R.id.vnc_quality_type);
        vncQualityQText = (TextView) view.findViewById(R.id.vnc_quality_Q_textview);
        vncQualityQImage = (ImageView) view.findViewById(R.id.vnc_quality_Q_imageview);
        vncQualityFText = (TextView) view.findViewById(R.id.vnc_quality_F_textview);
        vncQualityFImage = (ImageView) view.findViewById(R.id.vnc_quality_F_imageview);

    }

    /**
     * Sends every clickable item to onClick. It also registers this window as the meeting's
     * voice-motivation listener and adds a new LocalUserStateListener, so each constructed window
     * registers its own listener.
     */
    @Override
    protected void initViews() {
        backButton.setOnClickListener(this);
        roomInfoButton.setOnClickListener(this);
        mediaSettingButton.setOnClickListener(this);
        quitButton.setOnClickListener(this);
        voiceCheckBox.setOnClickListener(this);
        fastenLayoutCheckBox.setOnClickListener(this);
        videoSettingMenu.setOnClickListener(this);
        cameraResolutionMenu.setOnClickListener(this);
        sdItemLayout.setOnClickListener(this);
        hdItemLayout.setOnClickListener(this);
        autoFocusMenu.setOnClickListener(this);
        autoFocusOpenLayout.setOnClickListener(this);
        autoFocusCloseLayout.setOnClickListener(this);

        vncResolutionMenu.setOnClickListener(this);
        vncFhdLayout.setOnClickListener(this);
        vncHdLayout.setOnClickListener(this);
        vncFirstTypeMenu.setOnClickListener(this);
        vncQualityQText.setOnClickListener(this);
        vncQualityFText.setOnClickListener(this);

        MeetingModel.getInstance().setVoiceMotivationListener(this);
        UserModel.getInstance().addUserStateUpdateListener(new LocalUserStateListener());
    }

    /**
     * Fills the initial state from the current room, the local user and the saved settings. It
     * also pushes the saved camera resolution and auto-focus choice to the camera controller, then
     * starts the invite-code query.
     */
    @Override
    protected void attachActivity(final Activity activity) {
        super.attachActivity(activity);

        // Reads the room name from the current room info held by ConfDataContainer.
        roomNameText.setText(ConfDataContainer.getInstance()
                .getCurrentRoomInfo().roomName);
        // With a null local user this finishes the activity, which the null check below relies on.
        updateRoleText(UserModel.getInstance().getLocalUser());

        // Listeners cannot change the voice-motivation setting, so the checkbox is disabled for
        // them.
        BaseUser localUser = UserModel.getInstance().getLocalUser();
        if (localUser != null) {
            if (localUser.isListener()) {
                voiceCheckBox.setEnabled(false);
            }
        }
        
        // The return keeps the isChair call and the rest of the setup from running without a user.
        if (localUser == null) {
            // updateRoleText has already finished the activity.
            return;
        }
        // Only chair users see the fixed-layout checkbox.
        if (!localUser.isChair()){
            // 不是管理员无固定画面选项
            fastenLayoutCheckBox.setVisibility(View.GONE);
        }

        // 音频会议隐藏语音激励选项
        if (MeetingModel.getInstance().isAudioMeeting()) {
            // Hidden with GONE, so it takes no space in the menu.
            voiceCheckBox.setVisibility(View.GONE);
        }
        // The checkbox mirrors the room's flag, not a local preference.
        voiceCheckBox.setChecked(isVoiceMotivationEnabled());

        // 保存分辨率设置
        if (AppSettings.getCameraResolution(context) == 1) {
            // A stored value of 1 maps to 1280x720. Any other value, including 0, maps to 640x480,
            // the same pairs that the SD and HD click handlers use.
            CameraDeviceController.getInstance().setAdjustWH(1280, 720);
        } else {
            CameraDeviceController.getInstance().setAdjustWH(640, 480);
        }

        // 设置自动聚焦
        CameraDeviceController.getInstance()
                .setAutoFocus(AppSettings.isAutoFocus(context));
        // Runs on every attach; it may return early depending on the server type, the meeting id
        // length and the user's role.
        queryInviteInfo();
        // On the NEUTRAL channel the QR hint, image and expiry text are made INVISIBLE rather than
        // GONE, so they keep their space in the layout.
        if (ChannelUtils.getChannel() == ChannelUtils.Channel.NEUTRAL) {
            scanQrText.setVisibility(View.INVISIBLE);
            roomCodeImage.setVisibility(View.INVISIBLE);
            roomPeriodText.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Stores the preview dialog and hooks its dismissal. The dialog's dismissal then undoes what
     * showVideoSetting did: it shows the chosen camera name, hides the preview placeholder,
     * rebinds local video and returns to media settings.
     */
    public void setCameraPreview(CameraPreviewDialog dialog) {
        cameraPreview = dialog;

        // The listener reads cameraPreview, titleText and the video controller only when the
        // dialog closes, not when it is attached.
        cameraPreview.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                String cameraName = cameraPreview.getSelectedCameraName();
                titleText.setText(activity.getString(R.string.room_info_media_setting));
                videoSelectedText.setText(cameraName);
                previewImage.setVisibility(View.GONE);
                videoSettingMenu.setVisibility(View.VISIBLE);

                // All three values come from the same VideoController instance.
                VideoInfo videoInfo = VideoController.getInstance(context).getLocalVideoInfo();
                VideoScreenView screenView = VideoController.getInstance(context).getLocalScreenView();
                VideoScreenView localUserScreenView = VideoController.getInstance(context).getLocalUserScreenView();

                // 重新绑定本地视频
                if (localUserScreenView != null) {
                    // Video is rebound after the camera choice so the view shows the newly
                    // selected camera.
                    localUserScreenView.resetVideo();
                    localUserScreenView.bindVideo(videoInfo);
                    // The overlay z-order is set only with at least three screen views and a local
                    // video in the second slot. For example, with exactly two views nothing
                    // changes.
                    ArrayList<VideoScreenView> screenViews = VideoController.getInstance(context).getScreenViews();
                    if (screenViews.size() > 2 && screenViews.get(1).isLocalVideo()) {
                        screenViews.get(1).setZOrderMediaOverlay(true);
                    }

                } else {
                    // Used when there is no local-user screen view; this branch calls screenView
                    // without a null check.
                    screenView.resetVideo();
                    screenView.bindVideo(videoInfo);
                }

                // Needed because showVideoSetting hid the media-setting entries; this restores
                // them and refreshes their texts.
                showMediaSettingMenu();
            }
        });
    }

    /**
     * Dismissing (for example with the Back key or a tap outside) closes the window only from the
     * main menu. On any other panel it acts as Back, so the user steps out through the panels
     * first.
     */
    @Override
    public void dismiss() {
        if (menuLayout.getVisibility() == View.VISIBLE) {
            super.dismiss();
        } else {
            handleBack();
        }

    }

    /**
     * Closes the window at once, whatever panel is showing, by skipping the back-navigation
     * override.
     */
    public void dismissPopup () {
        super.dismiss();
    }

    /**
     * A single handler for every registered view, chosen by view id. Settings rows save the choice
     * first, then refresh the check marks, then apply the value to the camera or send an event.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 返回
            case R.id.more_back_button:
                handleBack();
                break;
            // 申请语音激励
            case R.id.more_voice_checkbox:
                onVoiceCheckClicked();
                break;
            // 固定Layout
            case R.id.more_fasten_layout_checkbox:
                // The model flag follows the checkbox state after Android has already toggled it
                // for this click.
                MeetingModel meetingModel = MeetingModel.getInstance();
                if (fastenLayoutCheckBox.isChecked()) {
                    meetingModel.setIsFastenLayout(true);
                } else {
                    meetingModel.setIsFastenLayout(false);
                }
                break;
            // 媒体设置
            case R.id.more_media_setting_button:
                showMediaSettingMenu();
                break;
            // 媒体设置-摄像头设置
            case R.id.video_setting_menu:
                showVideoSetting();
                break;
            // 媒体设置-分辨率选择
            case R.id.camera_resolution_menu:
                showCameraResolutionMenu();
                // Set after the panel opens, so Back from the sub-page returns to media settings.
                backPath = BackPath.SETTING;
                break;
            // 媒体设置-选择标清摄像头
            case R.id.sd_item_relativelayout:
                // Stores 0 for SD. updateCameraResolutionChecks reads the stored value back, so
                // saving must come before the refresh.
                AppSettings.setCameraResolution(context, 0);
                updateCameraResolutionChecks();
                // Applies the new size to the running camera, unlike setAdjustWH in
                // attachActivity, which only sets the size used for later captures.
                CameraDeviceController.getInstance().adjustCameraResolution(640, 480);
                break;
            // 媒体设置-选择高清摄像头
            case R.id.hd_item_relativelayout:
                AppSettings.setCameraResolution(context, 1);
                updateCameraResolutionChecks();
                CameraDeviceController.getInstance().adjustCameraResolution(1280, 720);
                break;
            // 媒体设置-选择自动聚焦
            case R.id.auto_focus_menu:
                showAutoFocusMenu();
                backPath = BackPath.SETTING;
                break;
            // 媒体设置-选择开启自动聚焦
            case R.id.auto_focus_open_relativelayout:
                AppSettings.setAutoFocus(context, true);
                updateAutoFocusChecks();
                CameraDeviceController.getInstance().setAutoFocus(true);
                break;
            // 媒体设置-选择关闭自动聚焦
            case R.id.auto_focus_close_relativelayout:
                AppSettings.setAutoFocus(context, false);
                updateAutoFocusChecks();
                CameraDeviceController.getInstance().setAutoFocus(false);
                break;

            // 媒体设置-vnc分辨率选择
            case R.id.vnc_resolution_menu:
                showVncResolutionMenu();
                backPath = BackPath.SETTING;
                break;
            // 媒体设置-vnc分辨率设置为FHD
            case R.id.vnc_resolution_FHD_relativelayout:
                // Each VNC resolution or quality change is saved and followed by sendEvent(7,
                // null), so listeners for that event can reread the settings.
                AppSettings.setVncResolution(context, VncSendService.SHARPNESS_FHD);
                updateVncResolutionChecks();
                EventUtil.sendEvent(7, null);
                break;
            // 媒体设置-vnc分辨率设置为HD
            case R.id.vnc_resolution_HD_relativelayout:
                AppSettings.setVncResolution(context, VncSendService.SHARPNESS_HD);
                updateVncResolutionChecks();
                EventUtil.sendEvent(7, null);
                break;
            // 媒体设置-vnc图像设类型选择
            case R.id.vnc_first_type_menu:
                showVncQualityMenu();
                backPath = BackPath.SETTING;
                break;
            // 媒体设置-vnc图像设类型设置为清晰度优先
            case R.id.vnc_quality_Q_textview:
                // The check marks are set directly here rather than through a helper;
                // showVncQualityMenu applies the same rule when it opens.
                AppSettings.setVncQualityType(context, VncSendService.QUALITY_BIAS_DEFINITION);
                vncQualityQImage.setVisibility(View.VISIBLE);
                vncQualityFImage.setVisibility(View.INVISIBLE);
                EventUtil.sendEvent(7, null);
                break;
            // 媒体设置-vnc图像设类型设置为帧率优先
            case R.id.vnc_quality_F_textview:
                AppSettings.setVncQualityType(context, VncSendService.QUALITY_BIAS_FRAMERATE);
                vncQualityQImage.setVisibility(View.INVISIBLE);
                vncQualityFImage.setVisibility(View.VISIBLE);
                EventUtil.sendEvent(7, null);
                break;
            // 退出
            case R.id.more_quit_button:
                // Calls super.dismiss to close at once regardless of panel, then reports the
                // event, then asks the activity, which is cast to MeetingActivity, to show its
                // quit dialog.
                super.dismiss();
                reportToolbarEvent("toolbar_exit");
                ((MeetingActivity) activity).showQuitRoomDialog();
                break;
            // 房间信息
            case R.id.more_roominfo_button:
                // The event is reported before the panel switches.
                reportToolbarEvent("toolbar_meeting_info");
                showRoomInfoMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Sends a UmsAgent event only when AppSettings.isNotFmServer returns false; otherwise it does
     * nothing.
     */
    private void reportToolbarEvent(String name) {
        if (AppSettings.isNotFmServer(activity)) {
            return;
        }
        UmsAgent.onEvent(activity, name);
    }

    /**
     * Example: main menu, then media settings (backPath MORE), then camera resolution (SETTING);
     * Back goes to media settings and resets to MORE, and the next Back goes to the main menu.
     */
    private void handleBack() {
        switch (backPath) {
            case SETTING:
                showMediaSettingMenu();
                // Reset so that Back from media settings itself reaches the main menu.
                backPath = BackPath.MORE;
                break;
            default:
                showMoreMenu();
                break;
        }
    }

    /**
     * Called with the room's new voice-motivation state. It starts or stops audio energy to match
     * the new state, then syncs the checkbox and shows a toast.
     */
    @Override
    public void onVoiceMotivationListener(boolean state) {
        updateAudioEnergy();
        // The checkbox follows the reported state, which is why onVoiceCheckClicked undoes the
        // click's own toggle.
        voiceCheckBox.setChecked(state);

        String voiceDesc = null;
        // If this user started the change, the flag is cleared and the "has opened/closed" wording
        // is used; otherwise the wording says someone else changed it.
        if (applyingVoice) {
            applyingVoice = false;
            voiceDesc = state ? activity.getString(R.string.more_has_opened_voice) :
                    activity.getString(R.string.more_has_closed_voice);
        } else {
            voiceDesc = state ? activity.getString(R.string.more_other_has_opened_voice) :
                    activity.getString(R.string.more_other_has_closed_voice);
        }
        ToastUtils.showShort(activity, voiceDesc);
    }

    /**
     * 点击语音激励选项，开关语音激励或申请主持人
     *
     */
    private void onVoiceCheckClicked() {
        // Undoes the toggle that Android applied on click, so the box changes only when
        // onVoiceMotivationListener reports the new room state.
        voiceCheckBox.setChecked(!voiceCheckBox.isChecked());

        // Without a network, nothing is sent and the box stays as it was.
        if (!NetUtils.isNetworkAvailable()) {
            ToastUtils.showShort(activity, R.string.global_network_disable);
            return;
        }

        BaseUser localUser = UserModel.getInstance().getLocalUser();
        // Four cases, checked in order: already main speaker (toggle directly), waiting for main
        // speaker (refuse), no main speaker in the room (request it), someone else is main speaker
        // (open the apply dialog).
        if (localUser.isMainSpeakerDone()) {
            // 当前有主持人，并且是主持人，才可以开关 语音激励
            applyingVoice = true;
            // Requests the opposite of the room's current flag; the result comes back through
            // onVoiceMotivationListener.
            MeetingModel.getInstance().setAudioEnergyState(!isVoiceMotivationEnabled());

        } else if (localUser.isMainSpeakerWait()) {
            // 申请主持人中，不允许操作
            String desc = activity.getString(R.string.share_applying_main_speaker);
            // The request is refused while a main-speaker application is still pending.
            ToastUtils.showShort(activity, desc);

        } else if (!UserModel.getInstance().haveMainSpeaker()) {
            // 当前没有主持人，直接申请
            applyingVoice = true;
            // applyingVoice stays true, so once the user becomes main speaker,
            // LocalUserStateListener sends the toggle.
            UserModel.getInstance().requestLocalMainSpeaker();

        } else {
            // 弹出申请主持人对话框并关闭菜单
            ((MeetingActivity) activity).showMoreApplyMainDialog();
            // The popup closes so the activity's dialog is not covered.
            super.dismiss();
        }
    }

    /**
     * Shows one role, checked in priority order: main speaker first, then chair, attender and
     * listener. If none matches, the text is left unchanged.
     */
    private void updateRoleText(final BaseUser user) {
        // A null user means there is no local user state to show, so the hosting activity is
        // closed.
        if (user == null) {
            activity.finish();
            return;
        }
        // 当前用户的角色显示
        if (user.isMainSpeakerDone()) {
            roomRightText.setText(activity.getString(R.string.room_info_main_speaker));
        } else if (user.isChair()) {
            roomRightText.setText(activity.getString(R.string.room_info_chair));
        } else if (user.isAttender()) {
            roomRightText.setText(activity.getString(R.string.room_info_attender));
        } else if (user.isListener()) {
            roomRightText.setText(activity.getString(R.string.room_info_listener));
        }
    }

    /**
     * Receives user-state updates with the mask and thread mode passed to the base class. It
     * reacts only to the local user and keeps the role text and the audio-energy state current.
     */
    private class LocalUserStateListener extends UserHelper.UserStateUpdateListener {

        LocalUserStateListener() {
            // 64 and ThreadMode.MAIN are passed unchanged to UserHelper.UserStateUpdateListener.
            super(64, ThreadMode.MAIN);
        }

        @Override
        public void onUserStateUpdate(int updateMask, BaseUser updateUser,
                                      BaseUser[] updateList) {
            // Updates about other users are ignored.
            if (updateUser.isLocalUser()) {
                updateRoleText(updateUser);

                // This finishes the flow started in onVoiceCheckClicked: once the pending request
                // makes this user main speaker, the room flag is toggled. applyingVoice is cleared
                // later in onVoiceMotivationListener.
                if (updateUser.isMainSpeakerDone() && applyingVoice) {
                    // 角色变为会议主持人
                    MeetingModel.getInstance().setAudioEnergyState(!isVoiceMotivationEnabled());
                } else {
                    // Otherwise audio energy is re-synced with the new role.
                    updateAudioEnergy();
                }
            }
        }
    }

    // 是否设置了语音激励
    private boolean isVoiceMotivationEnabled() {
        // Only a stored value of 1 counts as enabled; any other value reads as disabled.
        return ConfDataContainer.getInstance().getCurrentRoomInfo().enableVoiceMotivation == 1;
    }

    // 设置语音激励功能
    private void updateAudioEnergy() {
        // Audio energy runs only while the local user is main speaker and the room has voice
        // motivation on. startAudioEnergy is skipped when it is already running; in every other
        // case stopAudioEnergy is called.
        BaseUser localUser = UserModel.getInstance().getLocalUser();
        AudioEnergy audioEnergy = AudioEnergy.getInstance();

        // 有设置语音激励并且自己是主持人的情况，开启语音激励
        if (localUser.isMainSpeakerDone() && isVoiceMotivationEnabled()) {
            // This guard keeps repeated state updates from starting it twice.
            if (!audioEnergy.isStart()) {
                audioEnergy.startAudioEnergy(this);
            }
        } else {
            audioEnergy.stopAudioEnergy();
        }
    }

    /**
     * Callback from AudioEnergy started in updateAudioEnergy. The energy value is only logged;
     * VideoModel receives the user id alone.
     */
    @Override
    public void energyListener(long userId, int energy) {
        Logger.info("MorePopupWindow", "语音激励(Voice Motivation) ：用户ID(userId) ：" + userId + ", 能量值(energy) : " + energy);
        VideoModel.getInstance().setAudioEnergy(userId);
    }

    /**
     * Shows the main menu panel and hides the back button and every sub-panel, so this is the
     * reset state that handleBack falls back to.
     */
    private void showMoreMenu() {
        menuLayout.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.GONE);
        roomInfoLayout.setVisibility(View.GONE);
        mediaSettingLayout.setVisibility(View.GONE);
        cameraResolutionMenu.setVisibility(View.GONE);
        vncResolutionMenu.setVisibility(View.GONE);
        autoFocusMenu.setVisibility(View.GONE);
        cameraResolutionLayout.setVisibility(View.GONE);
        autoFocusLayout.setVisibility(View.GONE);
        vncResolutionLayout.setVisibility(View.GONE);
        vncQualityType.setVisibility(View.GONE);
        titleText.setText(activity.getString(R.string.menu_more_text));
    }

    /**
     * Shows the room info panel. The invite code and QR areas appear only when queryInviteInfo has
     * set hasInviteCode.
     */
    private void showRoomInfoMenu() {
        menuLayout.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        roomInfoLayout.setVisibility(View.VISIBLE);
        mediaSettingLayout.setVisibility(View.GONE);
        cameraResolutionMenu.setVisibility(View.GONE);
        vncResolutionMenu.setVisibility(View.GONE);
        autoFocusMenu.setVisibility(View.GONE);
        cameraResolutionLayout.setVisibility(View.GONE);
        autoFocusLayout.setVisibility(View.GONE);
        vncResolutionLayout.setVisibility(View.GONE);
        vncQualityType.setVisibility(View.GONE);
        titleText.setText(activity.getString(R.string.room_info_title));
        // Both the code row and the QR block use the same flag.
        inviteCodeLayout.setVisibility(hasInviteCode ? View.VISIBLE : View.GONE);
        codeLayout.setVisibility(hasInviteCode ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the settings list and rebuilds which entries are visible each time, because
     * showVideoSetting and the sub-pages hide them.
     */
    private void showMediaSettingMenu() {
        menuLayout.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        // Focus moves to Back, so key navigation starts from a visible control.
        backButton.requestFocus();
        mediaSettingLayout.setVisibility(View.VISIBLE);
        vncResolutionMenu.setVisibility(View.VISIBLE);
        vncFirstTypeMenu.setVisibility(View.VISIBLE);
        cameraResolutionLayout.setVisibility(View.GONE);
        autoFocusLayout.setVisibility(View.GONE);
        vncResolutionLayout.setVisibility(View.GONE);
        vncQualityType.setVisibility(View.GONE);

        // 音频会议隐藏分辨率设置选项
        if (CameraDeviceController.getInstance().hasCamera()
                && !MeetingModel.getInstance().isAudioMeeting()) {
            // Camera entries need both a camera and a non-audio meeting. Auto focus also needs
            // isSupportedAutoFocusMode, so it can be hidden again just below.
            cameraResolutionMenu.setVisibility(View.VISIBLE);
            videoSettingMenu.setVisibility(View.VISIBLE);
            autoFocusMenu.setVisibility(View.VISIBLE);
            if (!CameraDeviceController.getInstance().isSupportedAutoFocusMode()) {
                autoFocusMenu.setVisibility(View.GONE);
            }
        } else {
            cameraResolutionMenu.setVisibility(View.GONE);
            videoSettingMenu.setVisibility(View.GONE);
            autoFocusMenu.setVisibility(View.GONE);
        }

        // Below API 21 (Lollipop), both VNC entries are hidden, overriding the VISIBLE set above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            vncResolutionMenu.setVisibility(View.GONE);
            vncFirstTypeMenu.setVisibility(View.GONE);
        }
        // The texts are refreshed last, so each entry shows the current saved value.
        titleText.setText(activity.getString(R.string.room_info_media_setting));
        refreshSettingTexts();
    }

    /**
     * Hides all five entries while the camera preview dialog is up; the dialog's dismiss listener
     * restores them through showMediaSettingMenu.
     */
    private void hideMediaSettingMenu() {
        vncResolutionMenu.setVisibility(View.GONE);
        cameraResolutionMenu.setVisibility(View.GONE);
        autoFocusMenu.setVisibility(View.GONE);
        videoSettingMenu.setVisibility(View.GONE);
        vncFirstTypeMenu.setVisibility(View.GONE);
    }

    /**
     * Builds each entry's value text from the saved settings and the camera's abilities.
     */
    private void refreshSettingTexts() {
        // 1. 设置摄像头名称
        int index = ConfigService.getSavedCameraId("android_video_config", context);
        String temp = context.getString(R.string.menu_camera_text);
        // The saved camera id is shown as a 1-based number; for example, id 0 becomes the camera
        // label followed by 1.
        videoSelectedText.setText(temp + (index + 1));

        // 2. 设置分辨率
        if (CameraDeviceController.getInstance().isSupportHDResolution()
                && AppSettings.getCameraResolution(context) == 1) {
            // HD is shown only when the camera supports it and the stored value is 1. A stored 1
            // on a camera without HD support still reads as standard definition.
            temp = context.getString(R.string.global_high_definition);
        } else {
            temp = context.getString(R.string.global_standard_definition);
        }
        cameraResolutionText.setText(temp);

        // 2.1 VNC分辨率
        if (AppSettings.getVncResolution(context) == VncSendService.SHARPNESS_HD) {
            temp = context.getString(R.string.global_high_definition);
        } else {
            // Any stored value other than SHARPNESS_HD reads as full HD, matching
            // updateVncResolutionChecks.
            temp = context.getString(R.string.global_full_high_definition);
        }
        vncResolutionText.setText(temp);

        // 3. 设置自动聚焦
        String open = context.getString(R.string.global_open);
        String close = context.getString(R.string.global_close);
        // The word shown comes from the stored flag, not from the camera.
        temp = AppSettings.isAutoFocus(context) ? open : close;
        autoFocusText.setText(temp);

        // 设置VNC画质类型
        if (AppSettings.getVncQualityType(context) == VncSendService.QUALITY_BIAS_DEFINITION) {
            // Any value other than QUALITY_BIAS_DEFINITION reads as frame-rate bias, matching the
            // check marks in showVncQualityMenu.
            temp = context.getString(R.string.more_vnc_quality_bias_definition);
        } else {
            temp = context.getString(R.string.more_vnc_quality_bias_framerate);
        }
        vncFirstTypeText.setText(temp);

    }

    /**
     * Switches to the camera resolution sub-page; onClick then sets backPath to SETTING.
     */
    private void showCameraResolutionMenu() {
        menuLayout.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        backButton.requestFocus();
        roomInfoLayout.setVisibility(View.GONE);
        mediaSettingLayout.setVisibility(View.GONE);
        cameraResolutionMenu.setVisibility(View.GONE);
        vncResolutionMenu.setVisibility(View.GONE);
        autoFocusMenu.setVisibility(View.GONE);
        cameraResolutionLayout.setVisibility(View.VISIBLE);
        autoFocusLayout.setVisibility(View.GONE);
        vncResolutionLayout.setVisibility(View.GONE);
        vncQualityType.setVisibility(View.GONE);
        titleText.setText(activity.getString(R.string.menu_camera_resolution));

        // 刷新选中状态
        updateCameraResolutionChecks();

    }

    /**
     * Switches to the auto-focus sub-page and marks the stored choice.
     */
    private void showAutoFocusMenu() {
        menuLayout.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        backButton.requestFocus();
        roomInfoLayout.setVisibility(View.GONE);
        mediaSettingLayout.setVisibility(View.GONE);
        cameraResolutionMenu.setVisibility(View.GONE);
        vncResolutionMenu.setVisibility(View.GONE);
        autoFocusMenu.setVisibility(View.GONE);
        cameraResolutionLayout.setVisibility(View.GONE);
        autoFocusLayout.setVisibility(View.VISIBLE);
        vncResolutionLayout.setVisibility(View.GONE);
        vncQualityType.setVisibility(View.GONE);
        titleText.setText(activity.getString(R.string.menu_auto_focus));

        // 刷新选中状态
        updateAutoFocusChecks();
    }

    /**
     * Places the SD/HD check marks from the stored value, but hides the HD row and its tip when
     * the camera lacks HD.
     */
    private void updateCameraResolutionChecks() {
        // 不支持高清时只显示标清
        if (!CameraDeviceController.getInstance()
                .isSupportHDResolution()) {
            // Without HD support, SD is marked whatever value is stored. The HD row is made
            // INVISIBLE, so it keeps its space.
            sdCheckImage.setVisibility(View.VISIBLE);
            hdItemLayout.setVisibility(View.INVISIBLE);
            cameraResolutionTip.setVisibility(View.INVISIBLE);
        } else {
            hdItemLayout.setVisibility(View.VISIBLE);
            cameraResolutionTip.setVisibility(View.VISIBLE);

            // With HD support, a stored value of 1 marks HD; any other value marks SD.
            if (AppSettings.getCameraResolution(context) == 1) {
                hdCheckImage.setVisibility(View.VISIBLE);
                sdCheckImage.setVisibility(View.INVISIBLE);
            } else {
                hdCheckImage.setVisibility(View.INVISIBLE);
                sdCheckImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Exactly one of the two check marks is visible, following the stored flag.
     */
    private void updateAutoFocusChecks() {
        if (AppSettings.isAutoFocus(context)) {
            autoFocusOpenImage.setVisibility(View.VISIBLE);
            autoFocusCloseImage.setVisibility(View.INVISIBLE);
        } else {
            autoFocusOpenImage.setVisibility(View.INVISIBLE);
            autoFocusCloseImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches to the VNC resolution sub-page and marks the stored choice.
     */
    private void showVncResolutionMenu() {
        menuLayout.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        backButton.requestFocus();
        roomInfoLayout.setVisibility(View.GONE);
        mediaSettingLayout.setVisibility(View.GONE);
        cameraResolutionMenu.setVisibility(View.GONE);
        vncResolutionMenu.setVisibility(View.GONE);
        autoFocusMenu.setVisibility(View.GONE);
        cameraResolutionLayout.setVisibility(View.GONE);
        autoFocusLayout.setVisibility(View.GONE);
        vncQualityType.setVisibility(View.GONE);
        vncResolutionLayout.setVisibility(View.VISIBLE);
        // The title is set from a resource id directly, without going through activity.getString.
        titleText.setText(R.string.menu_vnc_resolution);

        // 刷新选中状态
        updateVncResolutionChecks();

    }

    /**
     * SHARPNESS_HD marks the HD row; every other stored value marks full HD.
     */
    private void updateVncResolutionChecks() {
        if (AppSettings.getVncResolution(context) == VncSendService.SHARPNESS_HD) {
            vncFhdImage.setVisibility(View.INVISIBLE);
            vncHdImage.setVisibility(View.VISIBLE);
        } else {
            vncFhdImage.setVisibility(View.VISIBLE);
            vncHdImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Switches to the VNC quality sub-page. The check marks use the same rule as
     * refreshSettingTexts: QUALITY_BIAS_DEFINITION marks Q, anything else marks F.
     */
    private void showVncQualityMenu() {
        menuLayout.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        backButton.requestFocus();
        roomInfoLayout.setVisibility(View.GONE);
        mediaSettingLayout.setVisibility(View.GONE);
        cameraResolutionMenu.setVisibility(View.GONE);
        vncResolutionMenu.setVisibility(View.GONE);
        autoFocusMenu.setVisibility(View.GONE);
        cameraResolutionLayout.setVisibility(View.GONE);
        autoFocusLayout.setVisibility(View.GONE);
        vncResolutionLayout.setVisibility(View.GONE);
        vncQualityType.setVisibility(View.VISIBLE);
        titleText.setText(R.string.menu_vnc_quality_type);

        // Evaluated once here; the Q and F click handlers update the marks themselves afterwards.
        boolean q = AppSettings.getVncQualityType(context) == VncSendService.QUALITY_BIAS_DEFINITION;
        vncQualityQImage.setVisibility(q ? View.VISIBLE : View.INVISIBLE);
        vncQualityFImage.setVisibility(q ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Opens the camera preview dialog over the media settings panel; the rest of the flow is
     * handled by the dismiss listener set in setCameraPreview.
     */
    private void showVideoSetting() {
        // Without a dialog supplied, the click does nothing.
        if (cameraPreview != null) {
            hideMediaSettingMenu();
            cameraPreview.show();
            titleText.setText(activity.getString(R.string.menu_camera_text));
            // INVISIBLE keeps the row's space while previewImage takes its place.
            videoSettingMenu.setVisibility(View.INVISIBLE);
            previewImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches invite data for chair users only. It is skipped when both server checks say this is
     * not an FM server, or when the meeting id has nine or more digits.
     */
    private void queryInviteInfo() {
        // The query goes ahead if either check treats the server as an FM server.
        if (AppSettings.isNotFmServer(activity) && !ServerConfigUtils.isFmServer()) {
            return;
        }
        // The meeting id is narrowed to int before its decimal length is counted.
        int roomId = (int) MeetingModel.getInstance().getMeetingId();
        int length = Integer.valueOf(roomId).toString().length();
        // For example, 12345678 has 8 digits and continues, while 123456789 has 9 and returns.
        if (length >= 9) {
            return;
        }

        // Non-chair users never send the request, and hasInviteCode stays false, so the room info
        // panel hides the invite areas for them.
        if (UserModel.getInstance().getLocalUser().isChair()) {

            // Set before the request, not on success.
            hasInviteCode = true;
            // The room id goes to the request as its last argument; the result arrives through the
            // HttpResult callbacks below.
            new HttpRequest().queryRoomInfo(new BaseHttpRequest.HttpResult() {
                @Override
                public void onSuccess(String tag, String result) {
                    Gson gson = new Gson();
                    // The JSON body is parsed into ResRoomInfo; showRoomInfo tolerates a null
                    // result.
                    ResRoomInfo resRoomInfo = gson.fromJson(result, ResRoomInfo.class);
                    showRoomInfo(resRoomInfo);
                }

                @Override
                public void onFailure(String tag, int errorCode, String errorMsg) {

                    // An empty message or a network error shows the generic failure text;
                    // otherwise the server's own message is shown.
                    if (TextUtils.isEmpty(errorMsg) || errorCode == BaseHttpRequest.ERROR_NET) {
                        ToastUtils.showShort(activity, activity.getString(R.string.global_request_failed));
                    } else {
                        ToastUtils.showShort(activity, errorMsg);
                    }
                }
            }, roomId);
        }
    }

    /**
     * 显示会议室邀请码、二维码和有效期限
     */
    private void showRoomInfo(ResRoomInfo resRoomInfo) {
        // Looks up the matching invite entry. If there is none, the code, QR image and expiry
        // fields keep their current contents.
        ResInviteInfo localInviteInfo = findLocalInvite(resRoomInfo);
        if (localInviteInfo == null) {
            return;
        }

        roomCodeText.setText(localInviteInfo.getInviteCode());
        // The dimension resource gives a square side length in pixels, cast to int, used for both
        // width and height of the QR bitmap.
        int side = (int) activity.getResources().getDimension(R.dimen.more_code_image_width);
        // The QR code encodes the room's attend-invite URL, not the invite code shown in the text
        // view.
        Bitmap bitmap = QrCodeEncoder.createQrBitmap(resRoomInfo.getAttendInviteURL(), side, side);
        // A null bitmap leaves whatever image was set before.
        if (bitmap != null) {
            roomCodeImage.setImageBitmap(bitmap);
        }

        String expires = activity.getString(R.string.more_code_expires);
        // getExpires is passed to Date(long), so it is read as milliseconds since the epoch.
        Date expireDate = new Date(localInviteInfo.getExpires());
        // Locale.CHINA sets only the format symbols; the time zone is the device default.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String date = format.format(expireDate);
        roomPeriodText.setText(expires + " " + date);
    }

    /**
     * 查找出本地会议室的编码
     */
    private ResInviteInfo findLocalInvite(ResRoomInfo resRoomInfo) {
        // Returns null for a null result, a null or empty invite list, or when no entry matches.
        if (resRoomInfo == null) {
            return null;
        }
        // The entry whose userRight equals this value is the one shown for the local room.
        int localRight = 2;
        ArrayList<ResInviteInfo> inviteList = resRoomInfo.getInviteList();
        if ((inviteList != null) && (!inviteList.isEmpty())) {
            for (int i = 0; i < inviteList.size(); i++) {
                ResInviteInfo resInviteInfo = inviteList.get(i);
                // The first matching entry in list order is returned; later matches are ignored.
                if (resInviteInfo.getUserRight() == localRight) {
                    return resInviteInfo;
                }
            }
        }
        // Reached when nothing matched, so showRoomInfo leaves the fields unchanged.
        return null;
    }
}

/*
 * Holds the display state of one user's video stream, identified by user id and media id. It can
 * copy itself into a new or reused instance, and it derives receive status from the attached user
 * when one is set.
 */
package com.drabefen.manager.model;

/**
 * 视频参数信息类
 */
public class VideoInfo {

    protected long userId;
    protected byte mediaId = 0;

    protected int position;
    protected boolean isLocalUser; // 是否为本地用户
    protected boolean isFullScreen; // 是否为全屏状态
    protected boolean isReceiveVideo; // 是否在接收视频
    private boolean isOpenVideo; // 是否打开视频
    private BaseUser videoUser;

    public VideoInfo copyTo() {
        return copyTo(null);
    }

    /**
     * Fills the given target, or a new instance when it is null. videoUser is copied as a
     * reference, so both instances share one user object.
     */
    public VideoInfo copyTo(VideoInfo videoInfo) {
        if (videoInfo == null) {
            videoInfo = new VideoInfo();
        }

        videoInfo.userId = userId;
        videoInfo.mediaId = mediaId;
        videoInfo.position = position;
        videoInfo.isLocalUser = isLocalUser;
        videoInfo.isFullScreen = isFullScreen;
        videoInfo.isReceiveVideo = isReceiveVideo;
        videoInfo.videoUser = videoUser;
        videoInfo.isOpenVideo = isOpenVideo;

        return videoInfo;
    }

    public boolean isOpenVideo() {
        return isOpenVideo;
    }

    @Override
    public boolean equals(Object o) {
        // Only mediaId and userId count, so two entries for the same stream with different
        // position or flags are equal.
        return o instanceof VideoInfo && mediaId == ((VideoInfo) o).mediaId
                && userId == ((VideoInfo) o).userId;
    }

    public void setUser(BaseUser user) {
        videoUser = user;
    }

    public byte getMediaId() {
        return mediaId;
    }

    public int getPosition() {
        return position;
    }

    public long getUserId() {
        return userId;
    }

    public boolean isLocalUser() {
        return isLocalUser;
    }

    public boolean isReceiveVideo() {
        if (videoUser == null) {
            return isReceiveVideo;
        }

        // A local user who has a watched video not yet done reports receiving, whatever the stored
        // flag says.
        if (videoUser.isLocalUser() && videoUser.hasWatchVideo() && !videoUser.isVideoDone()) {
            return true;
        }

        return isReceiveVideo;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }

    @Override
    public int hashCode() {
        // Sums the ids and truncates the result to int. For example, userId 10 with mediaId 2
        // gives 12, the same as userId 11 with mediaId 1; equals() still tells these apart.
        return (int) (userId + mediaId);
    }

    public BaseUser getVideoUser() {
        return videoUser;
    }

    @Override
    public String toString() {
        // Shows the user's nickname, or "null" when no user is set, and leaves out isOpenVideo.
        return "VideoInfo{" +
                "videoUser=" + (videoUser != null ? videoUser.getNickName(): "null") +
                ", userId=" + userId +
                ", mediaId=" + mediaId +
                ", position=" + position +
                ", isLocalUser=" + isLocalUser +
                ", isFullScreen=" + isFullScreen +
                ", isReceiveVideo=" + isReceiveVideo +
                '}';
    }
}

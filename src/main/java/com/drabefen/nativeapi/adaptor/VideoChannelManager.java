/*
 * Keeps an in-memory list of video channels and finds them by their byte id with linear scans,
 * acting on the first channel whose id matches. Callers add channels and then change their capture
 * index, state and receive flag in place. The channel objects are shared, so a change made through
 * any method, or through a list copy, is seen by every holder. A lookup that finds nothing returns
 * null, 0 or false, and a setter that finds nothing does nothing. updateRecvVideoState merges
 * receive flags from another manager by id, and no method synchronises.
 */
package com.drabefen.nativeapi.adaptor;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p/>
 * 视频通道管理类
 */
public class VideoChannelManager {

    /**
     * 视频通道队列
     */
    private ArrayList<VideoChannel> mapVideoChannel = new ArrayList<VideoChannel>();

    /**
     * 当前的虚视频设备数
     */
    private int curVirtualDev;

    /**
     * 添加一个视频通道
     *
     * @param videoChannel 视频通道
     */
    public void addChannel(VideoChannel videoChannel) {
        // Null channels and channels already present are skipped. Presence is tested with
        // ArrayList.contains, which uses the channel's equals, so insertion order is kept and no
        // equal pair is stored.
        if (videoChannel != null && mapVideoChannel != null
                && !mapVideoChannel.contains(videoChannel)) {
            mapVideoChannel.add(videoChannel);
        }
    }

    /**
     * 清空所有视频通道
     */
    public void clear() {
        mapVideoChannel.clear();
    }

    /**
     * 根据设备号查询视频通道
     *
     * @param deviceId 设备号
     * @return 视频通道
     */
    public VideoChannel getChannel(byte deviceId) {
        // When several channels share an id, the earliest one added wins. A missing id yields
        // null, so callers must check the result.
        for (int i = 0; i < mapVideoChannel.size(); i++) {
            VideoChannel channel = mapVideoChannel.get(i);
            if (channel.id == deviceId) {
                return channel;
            }
        }
        return null;
    }

    /**
     * 当前视频通道数
     *
     * @return 视频通道数
     */
    public long getChannelCount() {
        // The int size is widened to long, and the value is only a snapshot.
        return mapVideoChannel.size();
    }

    /**
     * 获取所有视频通道的列表
     *
     * @return 视频通道列表
     */
    public ArrayList<VideoChannel> getChannelList() {
        // The new list holds the same channel objects. Adding to it or removing from it leaves
        // this manager untouched, but editing a channel's fields through it changes the managed
        // channel.
        ArrayList<VideoChannel> channels = new ArrayList<VideoChannel>();
        channels.addAll(mapVideoChannel);
        return channels;
    }

    /**
     * 获取摄像头状态
     *
     * @param deviceId 摄像头设备号
     */
    public byte getChannelState(int deviceId) {
        // This default is returned when no channel matches, so a missing id cannot be told apart
        // from a channel whose state is 0. The int parameter is compared with the byte id after
        // widening, so values outside -128..127 never match.
        byte state = 0;
        for (int i = 0; i < mapVideoChannel.size(); i++) {
            VideoChannel channel = mapVideoChannel.get(i);
            if (channel.id == deviceId) {
                state = channel.state;
                break;
            }
        }
        return state;
    }

    /**
     * 判断是否有摄像头处于视频可用状态
     */
    public boolean hasStateDone() {
        for (VideoChannel channel : mapVideoChannel) {
            // Returns true as soon as one state equals State.State_Done's value. An empty list
            // gives false.
            if (channel.state == State.State_Done.getValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是否在接受视频中
     */
    public boolean isRecvVideo() {
        for (int i = 0; i < mapVideoChannel.size(); i++) {
            // Only the value 2 counts as receiving. Any other value on every channel, or an empty
            // list, gives false.
            if (mapVideoChannel.get(i).recvVideo == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断某一个视频通道是否正在接收视频
     *
     * @param id
     */
    public boolean isRecvVideo(byte id) {
        // Starting at 0 makes an unknown id report not receiving, the same as a known channel
        // whose value is not 2.
        byte recvVideo = 0;
        for (int i = 0; i < mapVideoChannel.size(); i++) {
            VideoChannel channel = mapVideoChannel.get(i);
            if (channel.id == id) {
                recvVideo = channel.recvVideo;
                break;
            }
        }
        if (recvVideo == 2) {
            return true;
        }
        return false;
    }

    /**
     * 修改视频通道信息
     *
     * @param channelId 视频通道设备号
     * @param channel   视频通道
     */
    public boolean modifyChannel(byte channelId, VideoChannel channel) {
        for (Iterator<VideoChannel> iterator = mapVideoChannel.iterator(); iterator.hasNext(); ) {
            VideoChannel item = iterator.next();
            if (item.id != channelId) {
                continue;
            }
            // Fields are copied into the existing object rather than replacing it, so references
            // held elsewhere see the new values. The id is overwritten too, so afterwards the
            // entry is found under channel.id, not channelId.
            item.capDevIndex = channel.capDevIndex;
            item.operation = channel.operation;
            item.state = channel.state;
            item.hasVideo = channel.hasVideo;
            item.recvVideo = channel.recvVideo;
            item.name = channel.name;
            item.id = channel.id;
            return true;
        }
        return false;
    }

    /**
     * 移除一个通道
     *
     * @param channId 通道设备号
     */
    public void removeChannel(byte channId) {
        // Removing through the iterator avoids ConcurrentModificationException while the list is
        // walked. Only the first match is removed, and an unknown id is a no-op.
        for (Iterator<VideoChannel> iterator = mapVideoChannel.iterator(); iterator.hasNext(); ) {
            if (iterator.next().id == channId) {
                iterator.remove();
                break;
            }
        }
    }

    /**
     * 设置一个通道的设备索引
     *
     * @param channelId 通道设备号
     * @param index     设备索引
     */
    public void setChannelDevIndex(byte channelId, int index) {
        for (Iterator<VideoChannel> iterator = mapVideoChannel.iterator(); iterator.hasNext(); ) {
            VideoChannel item = iterator.next();
            if (item.id == channelId) {
                item.capDevIndex = index;
                break;
            }
        }
    }

    /**
     * 设置一个通道的状态
     *
     * @param channId 通道的设备号
     * @param state   状态
     */
    public void setChannelState(byte channId, byte state) {
        // Like setChannelDevIndex and setRecvVideoState, this changes only the first channel with
        // the id and does nothing when none matches.
        for (VideoChannel channel : mapVideoChannel) {
            if (channel.id == channId) {
                channel.state = state;
                break;
            }
        }
    }

    /**
     * 设置接收视频的状态
     *
     * @param channelId 接收视频的通道
     * @param state     接收视频的状态
     */
    public void setRecvVideoState(byte channelId, byte state) {
        for (int i = 0; i < mapVideoChannel.size(); i++) {
            VideoChannel channel = mapVideoChannel.get(i);
            if (channel.id == channelId) {
                channel.recvVideo = state;
                break;
            }
        }
    }

    /**
     * 更新接收视频的状态
     *
     * @param videoChannelManager 接收视频管理
     */
    public void updateRecvVideoState(VideoChannelManager videoChannelManager) {
        // Reads the other manager's private list directly, which Java allows within one class.
        // Each own channel takes recvVideo from the first entry in the other list with the same
        // id. Own channels with no counterpart keep their value, and channels only in the other
        // list are not added. Passing this manager changes nothing.
        ArrayList<VideoChannel> videoList = videoChannelManager.mapVideoChannel;
        for (int i = 0; i < mapVideoChannel.size(); i++) {
            VideoChannel itemA = mapVideoChannel.get(i);
            for (int j = 0; j < videoList.size(); j++) {
                if (itemA.id == videoList.get(j).id) {
                    itemA.recvVideo = videoList.get(j).recvVideo;
                    break;
                }
            }
        }
    }
}

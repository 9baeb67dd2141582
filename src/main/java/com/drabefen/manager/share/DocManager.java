package com.drabefen.manager.share;

import android.text.TextUtils;

import com.drabefen.nativeapi.adaptor.FileListItem;
import com.drabefen.nativeapi.interfaces.ConfDataContainer;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The room's documents as last listed. Each query reads the room's file list from the engine
 * first, so it sees documents saved since (an upload, another user's); clearAll forgets them when
 * the room is left. Ported from manager.meeting.share.DocManager on FileListItem.
 */
public final class DocManager {

    /** 文件夹类型 */
    public static final int FILE_TYPE_DIR = 0;
    /** 根文件夹类型 */
    public static final int FILE_TYPE_ROOT_DIR = 4;
    /** 根文件夹的父项ID */
    public static final String ROOT_DIR_PARENT_GUID = "00000000,0000,0000,00,00,00,00,00,00,00,00";

    // 可见ASCII字符中的非字母数字字符，以此类字符开头的名称排序时排在后面
    private static final String REGEX_SPECIAL_CHAR = "((?=[\\x21-\\x7e]+)[^A-Za-z0-9])";

    private static final List<FileListItem> fileList = new ArrayList<>();
    /**
     * Reused as the result of getCurDocList, so each call overwrites the list returned by the
     * previous call.
     */
    private static final ArrayList<FileListItem> curDocList = new ArrayList<>();

    private DocManager() {
    }

    /**
     * Replaces the list with the room's; a null or empty answer (no room) keeps it.
     */
    private static void load() {
        FileListItem[] items = ConfDataContainer.getInstance().getRoomFileList();
        if (items == null || items.length == 0) {
            return;
        }
        fileList.clear();
        fileList.addAll(Arrays.asList(items));
        sort();
    }

    public static synchronized void clearAll() {
        fileList.clear();
    }

    /**
     * 获取父项guid为指定值的在线文档项列表; null for an empty guid.
     */
    public static synchronized ArrayList<FileListItem> getCurDocList(String guid) {
        if (TextUtils.isEmpty(guid)) {
            return null;
        }
        load();
        curDocList.clear();
        for (FileListItem item : fileList) {
            if (guid.equals(item.guidParent)) {
                curDocList.add(item);
            }
        }
        return curDocList;
    }

    /**
     * 获取根guid; null while the room has no file list.
     */
    public static synchronized String getRootDirGuid() {
        load();
        for (FileListItem item : fileList) {
            if (ROOT_DIR_PARENT_GUID.equals(item.guidParent) && item.fileType == FILE_TYPE_ROOT_DIR) {
                return item.guidFile;
            }
        }
        return null;
    }

    public static synchronized List<FileListItem> getTotalFileList() {
        load();
        return new ArrayList<>(fileList);
    }

    public static synchronized FileListItem getFileListItem(String guid) {
        load();
        for (FileListItem item : fileList) {
            if (item.guidFile.equals(guid)) {
                return item;
            }
        }
        return null;
    }

    private static boolean isSpecialChar(String str) {
        return Pattern.matches(REGEX_SPECIAL_CHAR, str);
    }

    /**
     * 按文档名升序排序，文件夹优先于文件
     */
    private static void sort() {
        final Collator collator = Collator.getInstance(Locale.CHINA);
        Collections.sort(fileList, (lhs, rhs) -> {
            if (lhs.fileType == FILE_TYPE_DIR && rhs.fileType != FILE_TYPE_DIR) {
                return -1;
            } else if (lhs.fileType != FILE_TYPE_DIR && rhs.fileType == FILE_TYPE_DIR) {
                return 1;
            }
            boolean lhsSpecial = isSpecialChar(lhs.fileDisplayName.substring(0, 1));
            boolean rhsSpecial = isSpecialChar(rhs.fileDisplayName.substring(0, 1));
            if (lhsSpecial != rhsSpecial) {
                return lhsSpecial ? 1 : -1;
            }
            // 全部转换成小写后比较
            return collator.getCollationKey(lhs.fileDisplayName.toLowerCase())
                    .compareTo(collator.getCollationKey(rhs.fileDisplayName.toLowerCase()));
        });
    }
}

/*
 * A newly constructed item has fileType 0, so it reads as a directory until it is set.
 */
package com.drabefen.nativeapi.adaptor;

/**
 * 会议文件列表项
 */
public class FileListItem {
    public String guidFile;
    public String guidParent;
    public String fileDisplayName;
    public String fileExName;
    /**
     * 0 is a directory.
     */
    public int fileType;
}

/*
 * Holds one board's id, title, page counts and file format; ShareWb creates and updates these
 * objects, and WhiteBoardManager stores and finds them by id.
 */
package com.drabefen.manager.meeting.share;

/**
 * 白板信息
 */
public class WhiteBoard {
    /**
     * 白板id
     */
    private long Id;
    /**
     * 白板标题  filename  or 空白文档
     */
    private String title;
    /**
     * 总页数
     */
    private int totalPage;
    /**
     * 当前页
     */
    private int currentPage;
    /**
     * 文件格式
     */
    private String fileFormat;

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * After a load finishes, FinishLoadNotify stores the full loaded path here, or an empty string
     * for an MHT file; before that it is null.
     */
    public String getFileFormat() {
        return fileFormat;
    }

    public long getId() {
        return Id;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setFileFormat(String fileFormat) {
        this.fileFormat = fileFormat;
    }

    public void setId(long id) {
        Id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }
}

/*
 * Holds paging progress for a list: the current page, the total page count and whether another
 * page exists. Each value is set on its own, with no checks between them.
 */
package com.drabefen.fmctv.model;

public class PagingState {
    /**
     * 是否有下一页
     */
    private boolean hasMore;
    /**
     * 当前位于的页数
     */
    private int currentPage;
    private int totalPages;

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public boolean isHasMore() {
        return hasMore;
    }
}

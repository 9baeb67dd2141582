/*
 * Mutable holder for one progress report: a status code, a progress count against a total, and a
 * message. Setters store values as given, with no range check between progress and total.
 */
package com.drabefen.fmctv.model;

public class ProgressInfo {

    private int status;
    private int progress;
    private int total;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * Holds a title, a selected flag and a position for one list entry. The position can be set, but
 * this class has no getter for it.
 */
package com.drabefen.fmctv.model;

public class SelectableItem {
    private String title;
    private boolean selected;
    private int position;

    public String getTitle() {
        return title;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}

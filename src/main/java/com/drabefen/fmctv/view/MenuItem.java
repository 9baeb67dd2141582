/*
 * Plain mutable holder for one menu entry's label and whether it is shown as selected.
 */
package com.drabefen.fmctv.view;

/**
 * 菜单单个选项
 */
public class MenuItem {

    public String text = "";
    public boolean selected = false;

    public MenuItem(String text, boolean selected) {
        this.text = text;
        this.selected = selected;
    }
}

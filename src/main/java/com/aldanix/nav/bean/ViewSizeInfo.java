/*
 * Snapshot of one view's base dimensions under a string key, so later scaling can start from these
 * saved values.
 */
package com.aldanix.nav.bean;

/**
 * Base size of one tagged view, in pixels, cached to scale the view later. Text views keep text
 * size, padding and margins; other views keep width and height too.
 */
public class ViewSizeInfo {
    public String key;
    public boolean isTextView;
    public int width;
    public int height;
    public float textSize;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginBottom;

    /**
     * Only the key and the kind are set here; every size starts at 0 until the caller fills it in.
     */
    public ViewSizeInfo(String key, boolean isTextView) {
        this.key = key;
        this.isTextView = isTextView;
    }
}

/*
 * Holds two independent boolean flags, show and open, both false until set; the setters store
 * values without checks.
 */
package com.aldanix.nav.bean;

public class SurveyShowData {
    private boolean show;
    private boolean open;

    public boolean isOpen() {
        return open;
    }

    public boolean isShow() {
        return show;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}

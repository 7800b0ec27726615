/*
 * Holds a set of tracking flags and reports them when they change. Most flag setters compare the
 * new value with the stored one and stop if it is unchanged or if inValidTime is false. Otherwise
 * they stamp update_time, store the value, log, and pass the bean returned by
 * DataTrackingManager's singleton to WindowUtil.reportTracking, which is not necessarily this
 * instance. The _noReport setters, setData_has_sdk_showed and resetData change values with no time
 * stamp and no report.
 */
package com.aldanix.nav.bean;

import app.guide.WindowUtil;
import app.util.DataTrackingManager;
import app.util.AppLog;

public class DataTrackingBean {
    /**
     * Gate for the reporting setters: while false, a change is dropped entirely and the value is
     * not stored either, so flags set in that window keep their old value.
     */
    private boolean inValidTime = true;

    /**
     * Defaults are -1 for most int flags and 0 for data_has_loction, matching what resetData
     * restores; a reporting setter called with the default value on a fresh bean sees no change
     * and reports nothing.
     */
    private String data_action = "";
    private int data_login = -1;
    private int data_pm_float = -1;
    private int data_pm_loction = -1;
    private int data_sdk_login = -1;
    private int data_has_loction = 0;
    private int data_has_sdk_showed = -1;
    private int data_has_app_showed = -1;
    /**
     * update_time is stamped with System.currentTimeMillis() on each accepted change; send_time is
     * changed only through setSend_time.
     */
    private long update_time = 0L;
    private long send_time = 0L;

    public String getData_action() {
        return data_action;
    }

    public int getData_has_app_showed() {
        return data_has_app_showed;
    }

    public int getData_has_loction() {
        return data_has_loction;
    }

    public int getData_has_sdk_showed() {
        return data_has_sdk_showed;
    }

    public int getData_login() {
        return data_login;
    }

    public int getData_pm_float() {
        return data_pm_float;
    }

    public int getData_pm_loction() {
        return data_pm_loction;
    }

    public int getData_sdk_login() {
        return data_sdk_login;
    }

    public long getSend_time() {
        return send_time;
    }

    public long getUpdate_time() {
        return update_time;
    }

    public boolean isInValidTime() {
        return inValidTime;
    }

    /**
     * Restores data_action and the flag fields to their initial defaults but leaves inValidTime,
     * update_time and send_time untouched, and sends no report.
     */
    public void resetData() {
        data_action = "";
        data_login = -1;
        data_pm_float = -1;
        data_pm_loction = -1;
        data_sdk_login = -1;
        data_has_loction = 0;
        data_has_sdk_showed = -1;
        data_has_app_showed = -1;
    }

    public void setData_action(String data_action) {
        this.data_action = data_action;
    }

    public void setData_has_app_showed(int data_has_app_showed) {
        // Change detection, for example: with the stored value -1, calling with 1 stamps the time,
        // stores 1 and reports once; calling again with 1 does nothing.
        if (this.data_has_app_showed != data_has_app_showed) {
            if (!inValidTime) {
                return;
            }
            update_time = System.currentTimeMillis();
            this.data_has_app_showed = data_has_app_showed;
            showLog("setData_app_showed :");
            WindowUtil.reportTracking(DataTrackingManager.companion.getInstance().getTrackingBean());
        }
    }

    public void setData_has_loction(int data_has_loction) {
        if (this.data_has_loction != data_has_loction) {
            if (!inValidTime) {
                return;
            }
            update_time = System.currentTimeMillis();
            this.data_has_loction = data_has_loction;
            showLog("setData_has_loc :");
            WindowUtil.reportTracking(DataTrackingManager.companion.getInstance().getTrackingBean());
        }
    }

    /**
     * Stores unconditionally: no change check, no inValidTime gate, no time stamp and no report.
     */
    public void setData_has_sdk_showed(int data_has_sdk_showed) {
        this.data_has_sdk_showed = data_has_sdk_showed;
    }

    public void setData_login(int data_login) {
        if (this.data_login != data_login) {
            if (!inValidTime) {
                return;
            }
            update_time = System.currentTimeMillis();
            // Unlike the other reporting setters, this calls updateDeviceFlags; that call runs
            // before data_login is assigned, and the report is sent after the assignment.
            DataTrackingManager.companion.getInstance().updateDeviceFlags();
            this.data_login = data_login;
            WindowUtil.reportTracking(DataTrackingManager.companion.getInstance().getTrackingBean());
            showLog("setData_login :");
        }
    }

    public void setData_pm_float(int data_pm_float) {
        if (this.data_pm_float != data_pm_float) {
            if (!inValidTime) {
                return;
            }
            update_time = System.currentTimeMillis();
            this.data_pm_float = data_pm_float;
            WindowUtil.reportTracking(DataTrackingManager.companion.getInstance().getTrackingBean());
            showLog("setData_login :");
        }
    }

    /**
     * Writes the same field as setData_pm_float but skips the change check, the inValidTime gate,
     * the time stamp and the report.
     */
    public void setData_pm_float_noReport(int data_pm_float) {
        this.data_pm_float = data_pm_float;
    }

    public void setData_pm_loction(int data_pm_loction) {
        if (this.data_pm_loction != data_pm_loction) {
            if (!inValidTime) {
                return;
            }
            update_time = System.currentTimeMillis();
            this.data_pm_loction = data_pm_loction;
            showLog("setData_pm_loction :");
            WindowUtil.reportTracking(DataTrackingManager.companion.getInstance().getTrackingBean());
        }
    }

    /**
     * Writes data_pm_loction directly, with no change check, gate, time stamp or report.
     */
    public void setData_pm_loction_noReport(int data_pm_loction) {
        this.data_pm_loction = data_pm_loction;
    }

    public void setData_sdk_login(int data_sdk_login) {
        if (this.data_sdk_login != data_sdk_login) {
            if (!inValidTime) {
                return;
            }
            update_time = System.currentTimeMillis();
            this.data_sdk_login = data_sdk_login;
            showLog("setData_sdk_login :");
            WindowUtil.reportTracking(DataTrackingManager.companion.getInstance().getTrackingBean());
        }
    }

    public void setInValidTime(boolean inValidTime) {
        this.inValidTime = inValidTime;
    }

    public void setSend_time(long send_time) {
        this.send_time = send_time;
    }

    public void setUpdate_time(long update_time) {
        this.update_time = update_time;
    }

    /**
     * Logs under the tag DataTrackingBean, with the given prefix followed by the text of the
     * manager's bean rather than this instance's toString.
     */
    public void showLog(String tag) {
        AppLog.logError("DataTrackingBean", tag + DataTrackingManager.companion.getInstance().getTrackingBean().toString());
    }

    @Override
    public String toString() {
        // Includes data_action and the flag fields only; inValidTime and the two timestamps are
        // left out.
        return "DataTrackingBean{" +
                "data_action='" + data_action +
                ", data_login=" + data_login +
                ", data_pm_float=" + data_pm_float +
                ", data_pm_loction=" + data_pm_loction +
                ", data_sdk_login=" + data_sdk_login +
                ", data_has_loction=" + data_has_loction +
                ", data_has_sdk_showed=" + data_has_sdk_showed +
                ", data_has_app_showed=" + data_has_app_showed +
                '}';
    }
}

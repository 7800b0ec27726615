/*
 * List of notifications for the device, each with an id, a title, text and a delay; plain getters
 * and setters only.
 */
package com.aldanix.nav.bean;

import java.util.List;

/**
 * Notifications the server schedules on the device. notifications is null until set.
 */
public class NotifyData {
    /**
     * Callers must handle null as well as an empty list.
     */
    private List<Notify> notifications;

    public List<Notify> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<Notify> notifications) {
        this.notifications = notifications;
    }

    /**
     * One notification; delay is in seconds from the moment the list arrives.
     */
    public static class Notify {
        private String id;
        private String title;
        private String content;
        /**
         * Example: delay 90 means one and a half minutes after the list arrives; 0 means at once.
         */
        private long delay;

        public String getContent() {
            return content;
        }

        public long getDelay() {
            return delay;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setDelay(long delay) {
            this.delay = delay;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}

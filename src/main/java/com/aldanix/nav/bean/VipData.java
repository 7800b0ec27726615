/*
 * Groups a client_config block with a list of Vip entries. ImgConfig carries a claimable flag, an
 * image string and a lane_trial_time int; Vip carries display strings, an is_vip flag and an
 * expiry held as text. All accessors store and return values unchanged, with no validation or
 * copying.
 */
package com.aldanix.nav.bean;

import java.util.List;

public class VipData {
    private ImgConfig client_config;
    public static class ImgConfig {
        private boolean new_user_vip_claimable;
        private String new_user_vip_img;
        /**
         * Only a getter is declared, so no method here can assign it; it stays 0 unless set by
         * means outside these methods.
         */
        private int lane_trial_time;

        public int getLane_trial_time() {
            return lane_trial_time;
        }

        public String getNew_user_vip_img() {
            return new_user_vip_img;
        }

        public boolean isNew_user_vip_claimable() {
            return new_user_vip_claimable;
        }

        public void setNew_user_vip_claimable(boolean new_user_vip_claimable) {
            this.new_user_vip_claimable = new_user_vip_claimable;
        }

        public void setNew_user_vip_img(String new_user_vip_img) {
            this.new_user_vip_img = new_user_vip_img;
        }
    }

    private List<Vip> vip;

    public ImgConfig getClient_config() {
        return client_config;
    }

    public List<Vip> getVip() {
        return vip;
    }

    public void setClient_config(ImgConfig client_config) {
        this.client_config = client_config;
    }

    public void setVip(List<Vip> vip) {
        this.vip = vip;
    }

    /**
     * One membership entry; the type, content and colour are plain strings and are not parsed or
     * checked here.
     */
    public static class Vip {
        private String content_color;
        /**
         * Expiry is kept as a raw String; no parsing or date comparison happens in this class.
         */
        private String expired_at;
        /**
         * Read through isIs_vip, the boolean getter form applied to the full field name.
         */
        private boolean is_vip;
        private String vip_content;
        private String vip_type;

        public String getContent_color() {
            return content_color;
        }

        public String getExpired_at() {
            return expired_at;
        }

        public String getVip_content() {
            return vip_content;
        }

        public String getVip_type() {
            return vip_type;
        }

        public boolean isIs_vip() {
            return is_vip;
        }

        public void setContent_color(String content_color) {
            this.content_color = content_color;
        }

        public void setExpired_at(String expired_at) {
            this.expired_at = expired_at;
        }

        public void setIs_vip(boolean is_vip) {
            this.is_vip = is_vip;
        }

        public void setVip_content(String vip_content) {
            this.vip_content = vip_content;
        }

        public void setVip_type(String vip_type) {
            this.vip_type = vip_type;
        }
    }
}

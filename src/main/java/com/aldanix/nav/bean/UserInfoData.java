/*
 * Holder for the user-info answer, which VipManager writes as JSON to user/user_info and reads
 * back from there; it pairs the user record with the guide url.
 */
package com.aldanix.nav.bean;

/**
 * The logged-in user, and the new-user guide url (empty once the guide was completed). user is
 * null until set.
 */
public class UserInfoData {
    /**
     * Readers must check getUser for null before reading names or the avatar.
     */
    private User user;
    private String guide;

    public String getGuide() {
        return guide;
    }

    public User getUser() {
        return user;
    }

    public void setGuide(String guide) {
        this.guide = guide;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * user_name is the name set in the app; nickname is the WeChat one, used when user_name is
     * empty.
     */
    public static class User {
        private String user_name;
        private String nickname;
        private String avatar;

        public String getAvatar() {
            return avatar;
        }

        public String getNickname() {
            return nickname;
        }

        public String getUser_name() {
            return user_name;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public void setUser_name(String user_name) {
            this.user_name = user_name;
        }
    }
}

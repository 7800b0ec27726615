/*
 * Holds two public fields, a state code and a user nickname; plain getters and setters copy values
 * without checks, and the public fields can also be read or written directly.
 */
package com.aldanix.nav.bean;

public class ActiveCodeCommitData {
    public int ref_sharer_code_state;//	推荐人码状态
    public String user_name;//	被推荐的用户昵称

    public int getRef_sharer_code_state() {
        return ref_sharer_code_state;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setRef_sharer_code_state(int ref_sharer_code_state) {
        this.ref_sharer_code_state = ref_sharer_code_state;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }
}

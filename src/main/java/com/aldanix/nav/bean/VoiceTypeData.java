/*
 * Plain data holder for one voice entry, with six private fields each read and written through a
 * matching getter and setter that stores or returns the value as is, with no validation or derived
 * values.
 */
package com.aldanix.nav.bean;

public class VoiceTypeData {
    private String description;
    /**
     * 是否是vip专属语音包
     */
    private int is_vip_exclusive;
    private int num;
    /**
     * 语音名称
     */
    private String voice_name;
    /**
     * 播报的文本
     */
    private String voice_text;
    /**
     * 语音包url
     */
    private String voice_url;

    public String getDescription() {
        return description;
    }

    public int getIs_vip_exclusive() {
        return is_vip_exclusive;
    }

    public int getNum() {
        return num;
    }

    public String getVoice_name() {
        return voice_name;
    }

    public String getVoice_text() {
        return voice_text;
    }

    public String getVoice_url() {
        return voice_url;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIs_vip_exclusive(int is_vip_exclusive) {
        this.is_vip_exclusive = is_vip_exclusive;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setVoice_name(String voice_name) {
        this.voice_name = voice_name;
    }

    public void setVoice_text(String voice_text) {
        this.voice_text = voice_text;
    }

    public void setVoice_url(String voice_url) {
        this.voice_url = voice_url;
    }
}

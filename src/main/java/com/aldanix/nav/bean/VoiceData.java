/*
 * Pairs an audio URL string with an int voice type; both are private, null or 0 until set, and
 * stored without checks.
 */
package com.aldanix.nav.bean;

public class VoiceData {
    private String audio_url;
    private int voice_type;

    public String getAudio_url() {
        return audio_url;
    }

    public int getVoice_type() {
        return voice_type;
    }

    public void setAudio_url(String audio_url) {
        this.audio_url = audio_url;
    }

    public void setVoice_type(int voice_type) {
        this.voice_type = voice_type;
    }
}

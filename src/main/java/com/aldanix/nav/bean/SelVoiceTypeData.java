/*
 * Holds a single private integer field, with no accessors or other methods declared.
 */
package com.aldanix.nav.bean;

public class SelVoiceTypeData {
    private int voice_package_num;
}

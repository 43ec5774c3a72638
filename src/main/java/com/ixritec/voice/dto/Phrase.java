/*
 * Immutable pair of a phrase's text and an enabled flag, both fixed at construction.
 */
package com.ixritec.voice.dto;

public class Phrase {
    private String text;
    private boolean enabled;

    public Phrase(String text, boolean enable) {
        this.text = text;
        this.enabled = enable;
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }
}

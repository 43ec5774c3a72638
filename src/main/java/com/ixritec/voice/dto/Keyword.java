package com.ixritec.voice.dto;

/**
 * Mutable pair of a spoken word and its value. Either may be null.
 */
public class Keyword {
    /**
     * 关键词
     */
    private String word;

    /**
     * 关键词对应的值
     */
    private String value;

    public Keyword(String word, String value) {
        this.word = word;
        this.value = value;
    }

    public String getDirName() {
        return value;
    }

    public String getModel() {
        return word;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setWord(String word) {
        this.word = word;
    }
}

package com.ixritec.voice.dto;

/**
 * Mutable pair of a device model and the folder of its voice config. Either may be null.
 */
public class Keyword {
    /**
     * 关键词
     */
    private String model;

    /**
     * 关键词对应的值
     */
    private String dirName;

    public Keyword(String model, String dirName) {
        this.model = model;
        this.dirName = dirName;
    }

    public String getDirName() {
        return dirName;
    }

    public String getModel() {
        return model;
    }

    public void setDirName(String dirName) {
        this.dirName = dirName;
    }

    public void setModel(String model) {
        this.model = model;
    }
}

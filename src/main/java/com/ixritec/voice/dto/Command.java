/*
 * Mutable holder for one device command: ids, target value, response key and value, numeric range,
 * step and spoken tips. getStatusKey and getStatusValue choose the key/value pair that reports the
 * command's state. formatFinishTip fills placeholders in the finish tip in place. The constructor
 * sets only the core fields; range, tags and tips come from setters.
 */
package com.ixritec.voice.dto;

import com.ixritec.voice.VoiceSDK;

import java.util.regex.Matcher;

public class Command {
    private String modelId;
    private int type;
    private String aid;

    private String value;

    private String respAid;
    /**
     * resp对应的值
     */
    private String respValue;
    /**
     * 完成提示，可含设备名和值的占位符
     */
    private String finishTip;

    private String stepName;

    private String nextModel;

    private String tag;

    private int max;
    private int min;
    private int step;

    private boolean riseEnabled;

    private String greaterTip;
    private String lessTip;
    private String originWords;
    private int changeType;

    /**
     * Fields not listed here keep Java defaults (0, null, false) until their setters run, so max,
     * min and step are 0 by default.
     */
    public Command(String modelId, int type, String aid, String value, String respAid, String respValue, String finishTip) {
        this.modelId = modelId;
        this.type = type;
        this.aid = aid;
        this.value = value;
        this.respAid = respAid;
        this.respValue = respValue;
        this.finishTip = finishTip;
    }

    /**
     * The lookup key is aid, not modelId.
     */
    public String getKey() {
        return aid;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getMax() {
        return max;
    }

    public int getMin() {
        return min;
    }

    public String getModelId() {
        return modelId;
    }
    public String getTag() {
        return tag;
    }

    public String getStatusKey() {
        return respAid;
    }

    public String getStatusValue() {
        // Numeric commands report their own value; other types report respValue. Example: type 2,
        // value "25", respValue "on" gives "25"; type 1 gives "on".
        return type == VoiceSDK.TYPE_NUMBER ? value : respValue;
    }

    public int getStep() {
        return step;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isRiseEnabled() {
        return riseEnabled;
    }

    @Override
    public String toString() {
        // The label "risevalue" prints riseEnabled; tag, stepName and the tips are left out.
        return "modelId,type,aid,value,respAid,respValue,finishTip,max,min,step,risevalue:" + modelId + "," + type + "," + aid +
                "," + value + "," + respAid + "," + respValue + "," + finishTip + "," + max + "," + min + "," + step + "," + riseEnabled;
    }

    /**
     * Rewrites the finishTip field itself, so a second call finds the placeholders already
     * replaced. Example: "#deviceName# set to #value#", nickName "Lamp", type 2, step -1, value
     * "20" gives "Lamp set to 20". A null nickName makes quoteReplacement throw.
     */
    public String formatFinishTip(String nickName) {
        if (finishTip != null) {
            // Only the first occurrence is replaced; quoting keeps '$' or '\' in the name literal.
            finishTip = finishTip.replaceFirst(VoiceSDK.DEVICE_NAME_PLACEHOLDER, Matcher.quoteReplacement(nickName));
            // The value placeholder is filled only for TYPE_NUMBER with step -1. Otherwise "#value#"
            // stays in the returned text.
            if (type == VoiceSDK.TYPE_NUMBER && step == -1) {
                finishTip = finishTip.replaceFirst(VoiceSDK.VALUE_PLACEHOLDER, value);
            }
        }
        return finishTip;
    }

    public String getStepName() {
        return stepName;
    }

    public String getNextModel() {
        return nextModel;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setRespValue(String respValue) {
        this.respValue = respValue;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public void setNextModel(String nextModel) {
        this.nextModel = nextModel;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setRiseEnabled(boolean riseEnabled) {
        this.riseEnabled = riseEnabled;
    }

    /**
     * The max tip is stored as greaterTip, and getMinTip returns lessTip.
     */
    public String getMaxTip() {
        return greaterTip;
    }

    public void setGreaterTip(String greaterTip) {
        this.greaterTip = greaterTip;
    }

    public String getMinTip() {
        return lessTip;
    }

    public void setLessTip(String lessTip) {
        this.lessTip = lessTip;
    }

    /**
     * The recognised text, in which the device name is looked for.
     */
    public String getOriginWords() {
        return originWords;
    }

    public void setOriginWords(String originWords) {
        this.originWords = originWords;
    }

    public int getChangeType() {
        return changeType;
    }

    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }
}

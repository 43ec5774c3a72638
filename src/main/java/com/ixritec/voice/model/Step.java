/*
 * Mutable record of one scene step, filled through setters: ids, response key/value, numeric range
 * and step, tips, intent and an org.json enum map. Identity rests on modelId, aid and respAid, and
 * hashCode uses modelId alone, which stays consistent because equal steps always share modelId.
 * Rise support is derived from changeType, not from riseValue.
 */
package com.ixritec.voice.model;

import org.json.JSONObject;

import java.util.Objects;

public class Step {
    private String modelId;
    private int type;
    private String aid;
    private String respAid;
    private String respValue;
    /**
     * The setters do no range check: min may exceed max, and any int is accepted.
     */
    private int min;
    private int max;
    private int step;
    /**
     * Stored text only; isRiseEnabled ignores it and looks at changeType.
     */
    private String riseValue;
    private String finishTip;
    private String stepName;
    private int changeType;
    private int conditionType;
    /**
     * Kept by reference, so later changes to the passed JSONObject show up through getEnumValue.
     */
    private JSONObject enumValue;
    private String intent;
    private String value;
    private String greaterTip;
    private String lessTip;

    public String getAid() {
        return aid;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Equal when modelId, aid and respAid all match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof Step))
            return false;
        Step other = (Step) obj;
        // When the other step's modelId is null they are unequal. When only this modelId is null,
        // equals(null) below returns false. So a step with no modelId equals only itself.
        if (other.getModelId() == null)
            return false;
        if (!other.getModelId().equals(this.modelId))
            return false;
        // Objects.equals treats two null aids as a match.
        if (!Objects.equals(other.getAid(), this.aid))
            return false;
        // Fields outside these three, such as value, range or tips, do not affect equality.
        return Objects.equals(other.getRespAid(), this.respAid);
    }

    public String getModelId() {
        return modelId;
    }

    public void setFinishTip(String finishTip) {
        this.finishTip = finishTip;
    }

    public void setRespAid(String respAid) {
        this.respAid = respAid;
    }

    /**
     * Steps that differ only in aid or respAid share a hash, which HashMap and HashSet allow. A
     * null modelId gives 17 * 31 + 0 = 527.
     */
    @Override
    public int hashCode() {
        int result = 17;
        return 31 * result + (modelId == null ? 0 : modelId.hashCode());
    }

    public int getMin() {
        return min;
    }

    public String getRespValue() {
        return respValue;
    }

    public String getFinishTip() {
        return finishTip;
    }

    public int getConditionType() {
        return conditionType;
    }

    public int getType() {
        return type;
    }

    /**
     * The status key that confirms the step (resp_aid).
     */
    public String getRespAid() {
        return respAid;
    }

    public String getStepName() {
        return stepName;
    }

    public void setRiseValue(String riseValue) {
        this.riseValue = riseValue;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setEnumValue(JSONObject enumValue) {
        this.enumValue = enumValue;
    }

    public JSONObject getEnumValue() {
        return enumValue;
    }

    /**
     * changeType defaults to 0, so this is false until setChangeType(2) is called.
     */
    public boolean isRiseEnabled() {
        return this.changeType == 2;
    }

    public void setRespValue(String respValue) {
        this.respValue = respValue;
    }

    public String getRiseValue() {
        return riseValue;
    }

    public int getMax() {
        return max;
    }

    public int getChangeType() {
        return changeType;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setConditionType(int conditionType) {
        this.conditionType = conditionType;
    }

    public int getStep() {
        return step;
    }

    /**
     * Only the value 2 turns isRiseEnabled on; other values are stored without checks.
     */
    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }

    public String getIntent() {
        return intent;
    }

    public void setIntent(String intent) {
        this.intent = intent;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getGreaterTip() {
        return greaterTip;
    }

    public void setGreaterTip(String greaterTip) {
        this.greaterTip = greaterTip;
    }

    public String getLessTip() {
        return lessTip;
    }

    public void setLessTip(String lessTip) {
        this.lessTip = lessTip;
    }
}

package com.ixritec.voice.model;

import java.util.ArrayList;
import java.util.List;

public class Scene {
    private String name;
    private String description;
    private String model; // 场景id
    private String botId;
    private String domain;
    private List<Step> steps = new ArrayList<>();

    public void addStep(Step step) {
        steps.add(step);
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModel() {
        return model;
    }

    /**
     * Two scenes are equal only when the other scene has a non-null model equal to this one. A
     * scene with a null id equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof Scene))
            return false;
        Scene other = (Scene) obj;
        if (other.getModel() == null)
            return false;
        return other.getModel().equals(this.model);
    }

    /**
     * Uses only model, matching equals. A null model gives 17 * 31 + 0 = 527.
     */
    @Override
    public int hashCode() {
        int result = 17;
        return 31 * result + (model == null ? 0 : model.hashCode());
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public List<Step> getSteps() {
        return steps;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBotId() {
        return botId;
    }

    public void setBotId(String botId) {
        this.botId = botId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }
}

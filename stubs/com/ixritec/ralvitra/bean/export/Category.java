/** Stand-in for the vendor cloud SDK (replaces its product category bean): a plain tree node of the product catalog. */
package com.ixritec.ralvitra.bean.export;

import java.util.ArrayList;
import java.util.List;

public class Category {
    private String modelId;
    private String type;
    private String firm;
    private String product;
    private String model;
    private String desc;
    private String icon;
    private String name;
    private String id;
    private int publishFlag;
    private Category parent;
    private List<Category> children;

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFirm() {
        return firm;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPublishFlag(int publishFlag) {
        this.publishFlag = publishFlag;
    }

    public boolean isPublished() {
        return publishFlag != 0;
    }

    public Category getParent() {
        return parent;
    }

    public void setParent(Category parent) {
        this.parent = parent;
    }

    /** Null when no children were added. */
    public List<Category> getChildren() {
        return children;
    }

    public void setChildren(List<Category> children) {
        this.children = children;
    }

    public void addChild(Category child) {
        if (children == null) {
            children = new ArrayList<Category>();
        }
        children.add(child);
    }

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    /** First node below {@code from} (depth-first) whose modelId equals {@code code}; null if none. */
    public Category getChildByCode(String code, Category from) {
        if (from == null || from.children == null) {
            return null;
        }
        for (Category child : from.children) {
            if (child.modelId != null && child.modelId.equals(code)) {
                return child;
            }
            Category found = getChildByCode(code, child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public Category getChildByModel(String modelId, Category from) {
        return getChildByCode(modelId, from);
    }

    /** Every node below {@code from}, depth-first. */
    public List<Category> getAllChild(Category from) {
        List<Category> all = new ArrayList<Category>();
        if (from != null && from.children != null) {
            for (Category child : from.children) {
                all.add(child);
                all.addAll(getAllChild(child));
            }
        }
        return all;
    }
}

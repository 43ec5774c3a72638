/*
 * Adapts a catalog Category to the list library's SectionEntity, so one list mixes header and
 * product rows by the flag fixed at construction. getObject returns the category as Object, so
 * callers cast it back; rootPreName is null until set.
 */
package com.garrevan.bean;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.ixritec.ralvitra.bean.export.Category;

/**
 * One row of the product list: a header (a category whose children are products) or a product.
 */
public class CategorySection implements SectionEntity {
    private boolean header;
    private Category category;
    private String rootPreName;

    public CategorySection(boolean isHeader, Category category) {
        this.header = isHeader;
        this.category = category;
    }

    @Override
    public boolean isHeader() {
        return header;
    }

    /**
     * The category of this row.
     */
    public Object getObject() {
        return category;
    }

    public String getRootPreName() {
        return rootPreName;
    }

    public void setRootPreName(String rootPreName) {
        this.rootPreName = rootPreName;
    }
}

/*
 * Binds CategorySection items to two layouts: header rows show their Category's name, and other
 * rows show its name and icon through CategoryScanBleDeviceAdapter.setCategoryIcon. Every item's
 * object must be a Category, or the casts throw ClassCastException.
 */
package com.garrevan.garrevan.view.adapter;

import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategorySection;
import com.ixritec.ralvitra.bean.export.Category;

import java.util.List;

/**
 * The product list beside the tabs: header rows (a category's name, across all columns) and
 * product rows (icon and name).
 */
public class CategoryRightListAdapter extends BaseSectionQuickAdapter<CategorySection, BaseViewHolder> {

    public CategoryRightListAdapter(List<CategorySection> data) {
        // The header layout comes first and the product layout second; both must contain
        // tv_category_name.
        super(R.layout.item_category_right_header, R.layout.item_category_right_product, data);
    }

    @Override
    protected void convertHeader(BaseViewHolder holder, CategorySection item) {
        holder.setText(R.id.tv_category_name, ((Category) item.getObject()).getName());
    }

    @Override
    protected void convert(BaseViewHolder holder, CategorySection item) {
        Category category = (Category) item.getObject();
        holder.setText(R.id.tv_category_name, category.getName());
        CategoryScanBleDeviceAdapter.setCategoryIcon(holder, category);
    }
}

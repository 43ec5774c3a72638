/*
 * Shows each found BLE device as its parent category, with a name and an icon. The icon lookup is
 * a static helper shared with CategoryRightListAdapter. It builds a relative folder path from the
 * current product catalog's tid and asks FileUtils for the named bitmap, falling back to the
 * bundled default icon.
 */
package com.garrevan.garrevan.view.adapter;

import android.graphics.Bitmap;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrevan.base.ProductCatalog;
import com.garrevan.base.util.FileUtils;
import com.garrevan.baseapp.R;
import com.garrevan.bean.CategoryScanBleDeviceBean;
import com.ixritec.ralvitra.bean.export.Category;

import java.io.File;
import java.util.List;

/**
 * Found BLE devices, each shown as the category it sits under (icon and name). The item layout
 * holds img_category_icon and tv_category_name.
 */
public class CategoryScanBleDeviceAdapter extends BaseQuickAdapter<CategoryScanBleDeviceBean, BaseViewHolder> {

    public CategoryScanBleDeviceAdapter(int layoutResId, List<CategoryScanBleDeviceBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, CategoryScanBleDeviceBean item) {
        // getParentCategory must not return null for a bound item, or getName throws
        // NullPointerException.
        Category category = item.getParentCategory();
        holder.setText(R.id.tv_category_name, category.getName());
        setCategoryIcon(holder, category);
    }

    /**
     * Shows the category's icon from the product package's images folder, or the default icon.
     */
    static void setCategoryIcon(BaseViewHolder holder, Category category) {
        Bitmap icon = null;
        if (category.getIcon() != null) {
            // For a tid of T the folder is products/T/images; the path is relative and is resolved
            // by FileUtils.
            String imagesDir = "products" + File.separator + ProductCatalog.getInstance().getTid()
                    + File.separator + "images";
            icon = FileUtils.getBitmap(imagesDir, category.getIcon());
        }
        // A null icon covers both a missing icon name and a failed load, so both cases show the
        // default icon.
        if (icon != null) {
            holder.setImageBitmap(R.id.img_category_icon, icon);
        } else {
            holder.setImageResource(R.id.img_category_icon, R.drawable.icon_category_default);
        }
    }
}

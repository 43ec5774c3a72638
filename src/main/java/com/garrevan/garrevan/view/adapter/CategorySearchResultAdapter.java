/*
 * Binds a list of Category items to rows of item_category_search_result. It does no filtering
 * itself and shows whatever list it is given, one name per row.
 */
package com.garrevan.garrevan.view.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.garrevan.baseapp.R;
import com.ixritec.ralvitra.bean.export.Category;

import java.util.List;

/**
 * Products whose name matches the search text, one name per row.
 */
public class CategorySearchResultAdapter extends BaseQuickAdapter<Category, BaseViewHolder> {

    public CategorySearchResultAdapter(List<Category> data) {
        super(R.layout.item_category_search_result, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, Category item) {
        holder.setText(R.id.tv_category_name, item.getName());
    }
}

/*
 * Reports whether the product catalog lists a model; a null model is refused before the catalog is
 * asked.
 */
package com.garrevan.garrevan.logic;

import com.garrevan.base.ProductCatalog;

/**
 * Whether a device model belongs to the current product catalog.
 */
public class ModelChecker {

    public static boolean isSupported(String model) {
        return model != null && ProductCatalog.getInstance().hasModel(model);
    }
}

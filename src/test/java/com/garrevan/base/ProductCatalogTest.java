/*
 * Runs ProductCatalog under Robolectric against the product package named by TID. switchProduct
 * loads a catalog, and the leaf categories, code and model lookups, icons and the extraction check
 * are then read from it. JUnit makes a new test instance per test, so each test starts with a
 * fresh catalog.
 */
package com.garrevan.base;

import static com.wellevan.wellevan.CloudTestSupport.drain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;

import com.garrevan.base.define.Constant;
import com.ixritec.ralvitra.bean.export.Category;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProductCatalogTest {

    private static final String TID = "wellevan";
    private final ProductCatalog catalog = new ProductCatalog();

    /** The start-up request for the package (app start, no zip yet) is served first. */
    @Before
    public void setUp() {
        drain();
    }

    @Test
    public void leavesOfThePublishedTreeOnceACatalogIsLoaded() {
        // Before any switchProduct, the catalog has no leaves.
        assertTrue(catalog.getLeafCategories().isEmpty());
        catalog.switchProduct(TID);
        List<String> models = new ArrayList<>();
        for (Category leaf : catalog.getLeafCategories()) {
            models.add(leaf.getModelId());
        }
        // The comparison is ordered, so the leaves must come back in exactly this sequence.
        assertEquals(Arrays.asList("ac01", "wlc100", "yhsqgg"), models);

        // An unknown id clears the previous catalog instead of keeping it.
        catalog.switchProduct("none");
        assertTrue(catalog.getLeafCategories().isEmpty());
    }

    @Test
    public void lookupsByModel() {
        catalog.switchProduct(TID);
        assertEquals("2001010203", catalog.getProductInfoByCode("wlc100"));
        assertNull(catalog.getProductInfoByCode("zz9"));
        assertTrue(catalog.hasModel("yhsqgg"));
        assertFalse(catalog.hasModel("zz9"));
        // The boolean picks a different image: for wlc100, false gives wlc100.png and true gives
        // ceiling.png. sameAs compares the bitmaps pixel by pixel.
        assertTrue(catalog.getIconBitmap("wlc100", false).sameAs(BitmapFactory.decodeFile("stubs/images/wlc100.png")));
        assertTrue(catalog.getIconBitmap("wlc100", true).sameAs(BitmapFactory.decodeFile("stubs/images/ceiling.png")));
        assertNull(catalog.getIconBitmap("zz9", false));
    }

    @Test
    public void extractedPackageIsUpToDateUntilAFileGoesMissing() {
        catalog.switchProduct(TID);
        // false here means the extracted files are already complete. Deleting one icon makes the
        // next call extract again, return true and bring the icon back.
        assertFalse(catalog.unzipProducts());
        File icon = new File(Constant.CLOUD_WINDOW_DIR, "products/" + TID + "/images/ac.png");
        assertTrue(icon.delete());
        assertTrue(catalog.unzipProducts());
        assertTrue(icon.exists());
    }
}

/*
 * Holds, in one shared instance, the product category tree for the current tid, read from
 * products/<tid>/<tid>.json after extraction from <tid>.zip. switchProduct sets the tid, loads
 * whatever catalog is already extracted, then either asks ProductAdapterHelper for the catalog
 * when no archive is found or re-extracts the archive and loads again. Each load rebuilds two
 * trees from the JSON, rootCategory with every entry and publishedRoot with only published ones,
 * and empties the leaf list, which getLeafCategories refills from publishedRoot on demand. Lookups
 * by model id or code walk rootCategory, and icon lookups read images from the tid's images
 * folder.
 */
package com.garrevan.base;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.garrevan.base.core.MessageDispatcher;
import com.garrevan.base.define.Constant;
import com.garrevan.base.util.FileUtils;
import com.garrevan.base.util.LogUtils;
import com.garrevan.base.util.ZipUtils;
import com.garrevan.garrevan.adapter.ProductAdapterHelper;
import com.ixritec.ralvitra.bean.export.Category;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductCatalog {
    private static final String TAG = ProductCatalog.class.getSimpleName();
    /**
     * Created when the class loads; getInstance hands out this one object, so all callers share
     * tid and both trees.
     */
    private static ProductCatalog instance = new ProductCatalog();
    /**
     * Raw text of the last catalog file read; a later load that finds no file leaves it unchanged,
     * and catalogContains searches it directly.
     */
    private String catalogJson;
    /**
     * 所有产品的类
     */
    private Category rootCategory = new Category();
    /**
     * 已发布的产品的类
     */
    private Category publishedRoot = new Category();
    /**
     * Replaced by a fresh empty list on every load and filled lazily by getLeafCategories.
     */
    private List<Category> leafCategories = new ArrayList<Category>();
    /**
     * Public and settable directly; loadCatalog replaces a null value with Constant.unsetString
     * before building paths.
     */
    public String tid;
    /**
     * Serializes unzipAndLoad, so one call's delete, unzip and reload finish before another call
     * starts.
     */
    private final byte[] lock = new byte[0];

    /**
     * Builds one child per array element under rootCategory, depth first, linking it both ways
     * with setParent and addChild; optString turns a missing field into an empty string. The
     * children list is created only when the first child is added, so a node ends with either null
     * or a non-empty list. A null array adds nothing.
     */
    private void parseCategories(JSONArray jsonArray, Category rootCategory) throws JSONException {
        if (jsonArray == null) {
            return;
        }
        JSONObject jsObj;
        for (int i = 0; i < jsonArray.length(); i++) {
            jsObj = jsonArray.getJSONObject(i);

            Category child = new Category();

            child.setModelId(jsObj.optString("modelId"));
            child.setType(jsObj.optString("addType"));
            child.setFirm(jsObj.optString("firm"));
            child.setProduct(jsObj.optString("product"));
            child.setModel(jsObj.optString("model"));
            child.setDesc(jsObj.optString("desc"));
            child.setIcon(jsObj.optString("icon"));
            child.setName(jsObj.optString("name"));
            child.setParent(rootCategory);
            if (!rootCategory.hasChildren()) {
                rootCategory.setChildren(new ArrayList<Category>());
            }
            rootCategory.addChild(child);
            if (jsObj.has("children")) {
                parseCategories(jsObj.getJSONArray("children"), child);
            }
        }
    }

    /**
     * Like parseCategories, but keeps only entries whose publishFlag is non-zero and also copies
     * id and publishFlag. optInt gives 0 for a missing flag, so such an entry is skipped with its
     * whole subtree; e.g. [{publishFlag 1}, {publishFlag 0, children [...]}] yields one node.
     * Recursion also stops under any node whose isPublished() is false.
     */
    private void parsePublishedCategories(JSONArray jsonArray, Category rootCategory) throws JSONException {
        if (jsonArray == null || !rootCategory.isPublished()) {
            return;
        }

        JSONObject jsObj;
        for (int i = 0; i < jsonArray.length(); i++) {
            jsObj = jsonArray.getJSONObject(i);

            if (jsObj.optInt("publishFlag") == 0) {
                continue;
            }

            Category child = new Category();

            child.setModelId(jsObj.optString("modelId"));
            child.setType(jsObj.optString("addType"));
            child.setFirm(jsObj.optString("firm"));
            child.setProduct(jsObj.optString("product"));
            child.setModel(jsObj.optString("model"));
            child.setDesc(jsObj.optString("desc"));
            child.setIcon(jsObj.optString("icon"));
            child.setName(jsObj.optString("name"));
            child.setId(jsObj.optString("id"));
            child.setPublishFlag(jsObj.optInt("publishFlag"));
            child.setParent(rootCategory);
            if (!rootCategory.hasChildren()) {
                rootCategory.setChildren(new ArrayList<Category>());
            }
            rootCategory.addChild(child);
            if (jsObj.has("children")) {
                parsePublishedCategories(jsObj.getJSONArray("children"), child);
            }
        }
    }

    /**
     * 文件夹中的文件个数不少于压缩包中的文件数且目录文件存在时，无需重新解压
     */
    private boolean isZipUpToDate() {
        ZipFile zipFile = null;
        String catalogDir = "products" + File.separator + tid;
        String fileName = this.getZipFileName();
        String catalogFile = tid + ".json";
        File file = new File(Constant.CLOUD_WINDOW_DIR + File.separator + fileName);
        long zipFileCount;
        long sourceFileCount;
        File cfile;
        if (!file.exists()) {
            return false;
        }

        // A corrupt archive or read error is logged and falls through to the false result below;
        // the finally block closes the archive on every path, the early true included.
        try {
            try {
                zipFile = new ZipFile(file);
                zipFileCount = zipFile.size();
                sourceFileCount = FileUtils.getFileCount(new File(Constant.CLOUD_WINDOW_DIR + File.separator + catalogDir), true);
                cfile = new File(Constant.CLOUD_WINDOW_DIR + File.separator + catalogDir + File.separator + catalogFile);
                // Example: an archive with 12 entries and 12 or more files under products/<tid>
                // with the JSON present counts as up to date; 11 files, or no JSON, means extract
                // again.
                if (zipFileCount <= sourceFileCount && cfile.exists()) {
                    return true;
                }
            } catch (ZipException ee) {
                LogUtils.error(TAG, "zip文件已损坏，或不是zip文件");
            } catch (IOException ioe) {
                LogUtils.error(TAG, "读取zip文件出错");
            }
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        LogUtils.error(TAG, "文件夹中的文件个数与压缩包中的文件数不同，需要重新解压");

        return false;
    }

    private String getZipFileName() {
        return tid + ".zip";
    }

    public static ProductCatalog getInstance() {
        return instance;
    }

    /**
     * Clears both trees first so a reload never appends to an earlier catalog; publishedRoot gets
     * flag 1 before the isPublished check that parsePublishedCategories makes on it.
     */
    private void loadCatalog() {
        if (rootCategory.hasChildren()) {
            rootCategory.setChildren(null);
        }

        if (publishedRoot.hasChildren()) {
            publishedRoot.setChildren(null);
        }
        publishedRoot.setPublishFlag(1);
        leafCategories = new ArrayList<Category>();

        if (tid == null) {
            tid = Constant.unsetString;
        }

        LogUtils.info(TAG, "tid= " + tid + " , current = " + Constant.unsetString);
        String catalogDir = "products" + File.separator + tid;
        String catalogFile = tid + ".json";

        if (FileUtils.fileExists(catalogDir, catalogFile)) {
            catalogJson = FileUtils.readFile(catalogDir, catalogFile);

            if (catalogJson != null) {
                try {
                    // The catalog is read from data[0].children; a missing key or wrong type
                    // throws JSONException, which is logged, leaves the trees with whatever was
                    // parsed before the throw, and skips message 2099.
                    JSONArray jsonArray = new JSONObject(catalogJson).getJSONArray("data").getJSONObject(0)
                        .getJSONArray("children");
                    parseCategories(jsonArray, rootCategory);

                    // 解析已发布的产品
                    parsePublishedCategories(jsonArray, publishedRoot);
                    
                    MessageDispatcher.sendMsg(2099);
                } catch (JSONException je) {
                    LogUtils.error(TAG, je.getMessage());
                }
            }
        } else {
            LogUtils.error(TAG, "Product catalog file not exist.");
        }

    }

    /**
     * Returns the four fields joined with no separator, e.g. type "A", firm "B", product "C",
     * model "D" give "ABCD", and null when no node matches. Unlike findByCode it does not load the
     * catalog first.
     */
    public String getProductInfoByCode(String code) {

        Category category = rootCategory.getChildByCode(code, rootCategory);

        if (category != null) {
            return category.getType() + category.getFirm() + category.getProduct() + category.getModel();
        } else {
            return null;
        }
    }

    /**
     * Loads the already extracted catalog at once so lookups work for the new tid, then refreshes:
     * with no archive found it asks ProductAdapterHelper for the catalog, otherwise it re-extracts
     * and loads a second time.
     */
    public void switchProduct(String tid) {
        this.tid = tid;
        loadCatalog();
        if (!FileUtils.fileExists("", getZipFileName())) {
            ProductAdapterHelper.requestProductCatalog(tid);
        } else {
            unzipAndLoad();
        }
    }

    /**
     * 目录 JSON 中是否包含指定文本
     */
    public boolean catalogContains(String text) {
        // Plain substring search over the whole JSON text; false before any catalog has been read.
        return catalogJson != null && catalogJson.contains(text);
    }

    /**
     * 解压压缩包并更新产品类别目录
     */
    public void unzipAndLoad() {
        synchronized(lock) {
            String catalogDir = "products" + File.separator + tid;
            String fileName = this.getZipFileName();

            File file = new File(Constant.CLOUD_WINDOW_DIR + File.separator + fileName);
            File catalogDirFile = new File(Constant.CLOUD_WINDOW_DIR + File.separator + catalogDir);

            // The old extraction is deleted first so files absent from the archive do not remain
            // beside the newly extracted ones.
            if (catalogDirFile.exists()) {
                FileUtils.deleteFile(Constant.CLOUD_WINDOW_DIR + File.separator + catalogDir);
            }

            // Without an archive the directory stays deleted and no reload happens, so the trees
            // keep the last load; a failed unzip is only printed, and the catalog is still
            // reloaded from whatever was extracted.
            if (file.exists()) {
                try {
                    ZipUtils.unzip(Constant.CLOUD_WINDOW_DIR + File.separator + fileName,
                        Constant.CLOUD_WINDOW_DIR + File.separator + catalogDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                loadCatalog();
            }
        }
    }

    public String getTid() {
        return tid;
    }

    public synchronized List<Category> getLeafCategories() {
        // Leaves are collected once a catalog is loaded, while the list is empty, so later calls return the same list
        // until the next load starts a new one.
        if (leafCategories.isEmpty() && publishedRoot.hasChildren()) {
            collectLeaves(publishedRoot);
        }
        return leafCategories;
    }

    public Category getPublishedRoot() {
        return publishedRoot;
    }

    /**
     * Only when the text search fails does findByModel walk the tree, loading the catalog first if
     * rootCategory is empty.
     */
    public boolean hasModel(String modelId) {
        // A quoted value equal to the model id anywhere in the catalog JSON counts, in any field.
        if (catalogContains("\"" + modelId + "\"")) {
            return true;
        }
        Category category = findByModel(modelId);
        return category != null;
    }

    /**
     * 根据ModelId查找Category
     */
    private Category findCategory(String modelId, Category category, boolean cateUp) {
        // A node that neither matches nor has children makes this ask ProductAdapterHelper for the
        // catalog and return null, so a search on an empty root triggers that request.
        if (modelId == null || category == null) {
            return null;
        }

        Category resCate = null;
        if (modelId.equals(category.getModelId())) {
            resCate = category;
        } else {
            if (!category.hasChildren()) {
                ProductAdapterHelper.requestProductCatalog(tid);
                resCate = null;
            } else {
                resCate = category.getChildByCode(modelId, category);

                // With cateUp set, a match is swapped for its parent, whose icon is then used,
                // unless that parent's name is null, in which case the match itself is kept.
                if (resCate != null && resCate.getParent() != null && cateUp) {
                    if (resCate.getParent().getName() == null) {
                        resCate = resCate;
                    } else {
                        resCate = resCate.getParent();
                    }
                }
            }
        }

        return resCate;
    }

    public Bitmap getIconBitmap(String modelId, boolean cateUp) {
        Category category = findCategory(modelId, rootCategory, cateUp);
        if (category == null) {
            return null;
        } else {
            // Icons resolve against products/<tid>/images using the node's icon field, so changing
            // tid changes which folder is read.
            String localPath = "products" + File.separator + tid + File.separator + "images";
            Bitmap bmp = FileUtils.getBitmap(localPath, category.getIcon());

            return bmp;
        }
    }

    public Drawable getIconDrawable(String modelId, boolean cateUp) {
        Category category = findCategory(modelId, rootCategory, cateUp);
        if (category == null) {
            return null;
        } else {
            String localPath = "products" + File.separator + tid + File.separator + "images";
            Drawable drawable = FileUtils.getDrawable(localPath, category.getIcon());
            return drawable;
        }
    }

    /**
     * Loads the catalog when rootCategory has no children, then searches it; with no catalog file
     * the tree stays empty and the search runs on an empty root.
     */
    public Category findByModel(String modelId) {
        if (!rootCategory.hasChildren()) {
            loadCatalog();
        }

        return rootCategory.getChildByModel(modelId, rootCategory);
    }

    public Category findByCode(String code) {
        if (!rootCategory.hasChildren()) {
            loadCatalog();
        }

        return rootCategory.getChildByCode(code, rootCategory);
    }

    /**
     * Unlike findByModel this never loads the catalog, and it returns null rather than an empty
     * list while the tree is empty.
     */
    public List<Category> getAllChildren() {
        if (!rootCategory.hasChildren()) {
            return null;
        } else {
            return rootCategory.getAllChild(rootCategory);
        }
    }

    /**
     * Returns true only after a successful extraction; an up-to-date archive and a failed
     * extraction both return false. Nothing is reloaded here, so the trees change only on a later
     * load.
     */
    public boolean unzipProducts() {
        if (!isZipUpToDate()) {
            String zipFileName = Constant.CLOUD_WINDOW_DIR + File.separator + getZipFileName();

            boolean rst = false;
            try {
                ZipUtils.unzip(zipFileName, Constant.CLOUD_WINDOW_DIR + File.separator + "products" + File.separator + tid);
                rst = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return rst;
        }
        return false;
    }

    /**
     * 将所有叶子类别收集，存储在 leafCategories 中
     */
    private void collectLeaves(Category category) {
        // Leaves are nodes whose children list is null; the parsers give every node either null or
        // a non-empty list, so each childless published node is added once per collection.
        if (category.getChildren() != null) {
            for (Category cat : category.getChildren()) {
                collectLeaves(cat);
            }
        } else {
            leafCategories.add(category);
        }
    }
}

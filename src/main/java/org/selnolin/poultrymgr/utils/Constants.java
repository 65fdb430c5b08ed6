package org.selnolin.poultrymgr.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.selnolin.poultrymgr.PoultryManagerApplication;
import org.selnolin.poultrymgr.R;
import org.selnolin.poultrymgr.database.Item;
import org.selnolin.poultrymgr.database.ItemCategory;
import org.selnolin.poultrymgr.database.ItemDao;
import org.selnolin.poultrymgr.model.Note;

/**
 * This class houses global constants shared across the entire application.
 */
public class Constants {

    public static final String SERVER_WEB_URL  = "https://portal.example";
    public static final String SERVER_API_BASE_URL  = SERVER_WEB_URL + "/api/";

    /** This is the backup category or mode for backing up the database. */
    public static final String BACKUP_MODE_MANUAL = "manual";
    public static final String BACKUP_MODE_AUTO = "auto";

    // Sales Keys
    public static final String MONTHLY_SKU = "pm_monthly";
    public static final String THREE_MONTH_SKU = "pm_3_month";
    public static final String SIX_MONTH_SKU = "pm_6_month";
    public static final String ANNUAL_SKU = "pm_annual";

    // Category keys
    /** Category constants used to preset default or out-of-the-box categories. */
    public static final String BIRDS = "birds";
    public static final String BIRD_BREEDS = "bird_breeds";
    public static final String BIRD_TYPES = "bird_types";
    public static final String EGGS = "eggs";
    public static final String FEEDS = "feeds";
    public static final String MEDICATIONS = "medications";
    public static final String MISC = "miscellaneous";
    public static final String PAYMENT_METHODS = "payment_methods";
    public static final String SERVICE = "service";
    public static final String UTILITIES = "utilities";
    public static final String VACCINES = "vaccines";

    // Other useful constants
    public static final String APP_CODE = "MFPM";

    public static final int ACTION_ERROR   = 0;
    public static final int ACTION_FAIL     = 0;
    public static final int ACTION_WARN    = 2;
    public static final int ACTION_SUCCESS   = 1;

    /** Root directory. */
    static final String ROOT_DIR = getRootDir();
    /** The backup subdirectory. */
    public static final String BACKUP_DIR = getRootDir() + "/backup";
    /** Backup upgrade subdirectory */
    public static final String UPGRADE_BACKUP_DIR = BACKUP_DIR + "/upgrade";
    /** The export subdirectory for exporting database to external memory. */
    public static final String EXPORT_DIR = getRootDir() + "/export";
    /** The import export subdirectory for the restoring database from external memory. */
    public static final String RESTORE_EXPORT_DIR = EXPORT_DIR + "/restore";
    /** The temp subdirectory. */
    public static final String TEMP_DIR = getRootDir() + "/tmp";
    /** The images directory. */
    public static final String IMAGES_DIR = getRootDir() + "/images";

    /** This is the name of the database. */
    public static final String DATABASE_NAME = "poultrymanager-db";

    /** This is the default code. */
    public static final String DEFAULT_CODE = "111111";

    private static String getRootDir() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Environment.getExternalStorageDirectory() + "/PoultryManager";
        }
        return Environment.DIRECTORY_DOWNLOADS + "/PoultryManager";
    }

    /**
     * A map of constants and their human-readable titles used for preloading subscription package ids.
     * @return HashMap of constants and titles
     */
    private static HashMap<String, String> getSKUMap() {
        HashMap<String, String> skuMap = new HashMap<>();
        skuMap.put(MONTHLY_SKU, "Monthly");
        skuMap.put(THREE_MONTH_SKU, "Three Months");
        skuMap.put(SIX_MONTH_SKU, "Six Months");
        skuMap.put(ANNUAL_SKU, "Annual");
        return skuMap;
    }

    /**
     * Get subscription package ids.
     * @return List of package ids
     */
    public static List<String> getSKUList() {
        return new ArrayList<>(getSKUMap().keySet());
    }

    /**
     * Get human-readable package titles.
     * @param sku - package id (constant)
     * @return String - human-readable package title
     */
    public static String getSKUTitle(String sku) {
        return getSKUMap().get(sku);
    }
    /**
     * Key-value pairs for preset categories
     * @param context - for getting localized string
     * @return Map of categories Key-Value pair
     */
    public static Map<String, String> getDefaultCategoriesList(Context context) {

        Map<String, String> presetCategories = new HashMap<>();

        presetCategories.put(BIRDS, context.getString(R.string.general_birds));
        presetCategories.put(BIRD_BREEDS, context.getString(R.string.header_bird_breeds));
        presetCategories.put(BIRD_TYPES, context.getString(R.string.header_bird_types));
        presetCategories.put(EGGS, context.getString(R.string.general_eggs));
        presetCategories.put(FEEDS, context.getString(R.string.general_feeds));
        presetCategories.put(MEDICATIONS, context.getString(R.string.general_medications));
        presetCategories.put(MISC, context.getString(R.string.category_misc));
        presetCategories.put(PAYMENT_METHODS, context.getString(R.string.payment_methods));
        presetCategories.put(SERVICE, context.getString(R.string.category_service));
        presetCategories.put(UTILITIES, context.getString(R.string.category_utilities));
        presetCategories.put(VACCINES, context.getString(R.string.general_vaccines));

        return presetCategories;
    }

    /**
     * List of category keys
     * @return List of Keys as String values
     */
    public static List<String> getDefaultCategoriesKeys() {
        return Arrays.asList(BIRDS,BIRD_BREEDS,BIRD_TYPES,EGGS,FEEDS,MEDICATIONS,MISC,PAYMENT_METHODS,SERVICE,UTILITIES, VACCINES);
    }

    /**
     * Checks if the item with the given name belongs to the bird category.
     * @param app - to access DB
     * @param itemName to check
     * @return boolean; true if an item is of bird category
     */
    public static boolean isBird(PoultryManagerApplication app, String itemName) {
        if (StringUtils.isEmpty(itemName)) {
            return false;
        }
        /*
         * Only one item is needed if there are many with the same name; the first one is used.
         */
        ItemDao itemDao = app.getItemDao();
        Item item = itemDao.queryBuilder().where(ItemDao.Properties.ItemName.eq(itemName)).limit(1).unique();
        if (item != null) {
            ItemCategory category = app.getItemCategoryDao().load(item.getCategoryId());
            if (category != null) {
                return StringUtils.equals(category.getKey(), BIRDS);
            }
        }

        return false;
    }

    /**
     * Get Note Object from json
     *
     * @param notes JSON notes representation
     * @return Note Object
     */
    public static Note getNoteFromJson(String notes) {
        Note result = null;
        Gson gson = new Gson();
        try {
            result = gson.fromJson(notes, Note.class);
        } catch (Exception e) {
            Log.e("Notes", "Couldn't get Notes: " + e.getMessage());
        }
        return result;
    }
}

package org.selnolin.poultrymgr.database;

/**
 * Entity mapped to table "ITEM_CATEGORY". key is the stable name the code looks categories up by
 * (for example "bird_breeds"); name is the label shown to the user.
 */
public class ItemCategory {

    private Long id;
    private String key;
    private String name;
    private boolean isFavorite;

    public ItemCategory() {
    }

    /**
     * Parameter order matches the column order that ItemCategoryDao.readEntity reads.
     */
    public ItemCategory(Long id, String key, String name, boolean isFavorite) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.isFavorite = isFavorite;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

}

/*
 * Holds one category of channels, movies or series, as the category lists in AppConstants keep
 * them.
 */
package com.velnotix.systems.model;

public class CategoryItem {
    public String category_id;
    public String category_name;
    public int parent_id;
    public int channelCount;
    public boolean locked;

    /**
     * Leaves the strings null, both counts zero and locked false.
     */
    public CategoryItem() {
    }

    public CategoryItem(String category_id, String category_name, int parent_id, int channelCount, boolean locked) {
        this.category_id = category_id;
        this.category_name = category_name;
        this.parent_id = parent_id;
        this.channelCount = channelCount;
        this.locked = locked;
    }
}

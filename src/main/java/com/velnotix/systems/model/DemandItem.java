/*
 * Holds one movie's fields as strings apart from num; AppConstants keeps these in MOVIE_MAP by
 * category id.
 */
package com.velnotix.systems.model;

/**
 * A movie (VOD stream).
 */
public class DemandItem {
    /**
     * The only numeric field; both ratings stay text.
     */
    public int num;
    public String name;
    public String stream_type;
    public String stream_icon;
    public String stream_id;
    public String rating;
    public String rating_5based;
    public String added;
    public String category_id;
    public String container_extension;
    public String custom_sid;
    public String direct_source;
}

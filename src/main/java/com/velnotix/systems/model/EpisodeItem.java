package com.velnotix.systems.model;

/**
 * An episode of a series.
 */
public class EpisodeItem {
    public String id;
    public String title;
    public String container_extension;
    public String movie_image;
    /**
     * direct_source starts empty rather than null, unlike the other fields.
     */
    public String direct_source = "";
}

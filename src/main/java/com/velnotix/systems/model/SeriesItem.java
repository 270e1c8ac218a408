/*
 * Holds one series' details; AppConstants.SERIES_MAP groups these by category id.
 */
package com.velnotix.systems.model;

import java.util.ArrayList;
import java.util.List;

public class SeriesItem {
    public int num;
    public String name;
    public String series_id;
    public String cover;
    public String plot;
    public String cast;
    public String director;
    public String genre;
    public String releaseDate;
    public String lastModified;
    public String rating;
    public String rating_5based;
    /**
     * Starts as an empty list rather than null, so a series without backdrops can still be
     * iterated.
     */
    public List<String> backDropPath = new ArrayList<>();
    public String youtube_trailer;
    public String episode_run_time;
    public String category_id;
}

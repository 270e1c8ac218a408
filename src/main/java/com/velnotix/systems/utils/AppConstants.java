/*
 * Holds process-wide state in static final containers: category lists, the live and catch-up
 * channel lists, the guide's channel map and time span, movie and series maps, favourite,
 * parental-control and seen lists, reminders, saved accounts and the logo caches. The references
 * never change, so screens fill and clear these containers in place, and each screen sees what the
 * others left behind. They are plain ArrayList and HashMap without locks, so every reader and
 * writer has to stay on one thread. EPGView reads FAVORITE_CHANNEL_ARRAY and both image maps while
 * it draws.
 */
package com.velnotix.systems.utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Target;
import com.velnotix.systems.model.ArrayChannelItem;
import com.velnotix.systems.model.CategoryItem;
import com.velnotix.systems.model.ChannelItem;
import com.velnotix.systems.model.DemandItem;
import com.velnotix.systems.model.EpisodeItem;
import com.velnotix.systems.model.ItemTopic;
import com.velnotix.systems.model.OptimizedUserInfo;
import com.velnotix.systems.model.SeriesItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The lists and maps the screens fill and share.
 */
public class AppConstants {
    /**
     * 1000 ms, one second.
     */
    public static final long UPDATE_TIME_DELAY = 1000;

    public static final ArrayList<CategoryItem> CHANNEL_CATEGORY_LIST = new ArrayList<>();
    public static final ArrayList<CategoryItem> CATCH_UP_CHANNEL_CATEGORY_LIST = new ArrayList<>();
    public static final ArrayList<CategoryItem> MOVIE_CATEGORY_LIST = new ArrayList<>();
    public static final ArrayList<CategoryItem> SERIES_CATEGORY_LIST = new ArrayList<>();

    /**
     * The live and catch-up guides each have a full list and a second list of the same type.
     */
    public static final ArrayChannelItem EPGDATA = new ArrayChannelItem();
    public static final ArrayChannelItem EPG_FILTERED_DATA = new ArrayChannelItem();
    public static final ArrayChannelItem EPG_CATCH_UP_DATA = new ArrayChannelItem();
    public static final ArrayChannelItem EPG_CATCH_UP_FILTERED_DATA = new ArrayChannelItem();
    // XMLTV channel id -> channel
    public static final HashMap<String, ChannelItem> EPG_MAP = new HashMap<>();
    // The guide's time span: parsing only widens it, so both start at the same instant.
    public static final Date EARLIEST_DATE = new Date();
    /**
     * Built from EARLIEST_DATE's time, so both hold the same instant when the class loads; as
     * final Date objects they can only change through setTime.
     */
    public static final Date LATEST_DATE = new Date(EARLIEST_DATE.getTime());

    // category id -> its movies or series
    public static final HashMap<String, ArrayList<DemandItem>> MOVIE_MAP = new HashMap<>();
    public static final HashMap<String, ArrayList<SeriesItem>> SERIES_MAP = new HashMap<>();
    public static final ArrayList<DemandItem> DEMAND_ITEM_ARRAY_LIST = new ArrayList<>();
    public static final ArrayList<EpisodeItem> EPISODE_ITEM_ARRAY_LIST = new ArrayList<>();

    /**
     * EPGView checks a channel's m_sTvNum against FAVORITE_CHANNEL_ARRAY when it draws the star.
     */
    public static final ArrayList<String> FAVORITE_CHANNEL_ARRAY = new ArrayList<>();
    public static final ArrayList<String> FAVORITE_MOVIE_ARRAY = new ArrayList<>();
    public static final ArrayList<String> FAVORITE_SERIES_ARRAY = new ArrayList<>();
    public static final ArrayList<String> LIVE_PARENTAL_CONTROL = new ArrayList<>();
    public static final ArrayList<String> MOVIE_PARENTAL_CONTROL = new ArrayList<>();
    public static final ArrayList<String> SERIES_PARENTAL_CONTROL = new ArrayList<>();
    public static final ArrayList<String> MOVIE_EVER_SEEN_LIST = new ArrayList<>();
    public static final ArrayList<String> SERIES_EPISODE_EVER_SEEN_LIST = new ArrayList<>();
    public static final ArrayList<String> ADDED_EXTERNAL_PLAYER_LIST = new ArrayList<>();
    /**
     * ItemTopic.IsSameWith matches reminders by channel number, title and start second.
     */
    public static final ArrayList<ItemTopic> REMINDER_TOPIC_ARRAY = new ArrayList<>();
    public static final ArrayList<OptimizedUserInfo> OPTIMIZED_USER_INFOS_LIST = new ArrayList<>();

    // icon URL -> bitmap, and the Picasso targets kept reachable while they load
    public static final HashMap<String, Bitmap> CHANNEL_IMAGE_CACHE = new HashMap<>();
    /**
     * EPGView removes a URL's target when the bitmap arrives and leaves it after a failure, so
     * each URL is requested at most once while its entry stays.
     */
    public static final HashMap<String, Target> CHANNEL_IMAGE_TARGET_CACHE = new HashMap<>();
}

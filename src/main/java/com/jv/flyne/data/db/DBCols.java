/*
 * Names the columns of the tweetnews table; DatabaseHelper builds its create statement from them,
 * and other code uses them to read and write rows. Extending BaseColumns supplies the _ID key,
 * which serves as the autoincrement primary key.
 */
package com.jv.flyne.data.db;

import android.provider.BaseColumns;

public class DBCols implements BaseColumns {

    public static final String TABLE_NAME = "tweetnews";
    public static final String KEY_USER = "user";
    public static final String KEY_LIST = "list";
    public static final String KEY_LIST_ID = "listId";
    /**
     * Stored in an integer column, like KEY_SAVED, so these flags are kept as numbers rather than
     * booleans.
     */
    public static final String KEY_READ = "read";
    public static final String KEY_SAVED = "saved";
    public static final String KEY_SOURCE_REAL_NAME = "sourceRealName";
    public static final String KEY_SOURCE = "source";
    public static final String KEY_SOURCE_RETWEETED = "sourceRetweeted";
    public static final String KEY_TWEET = "tweet";
    public static final String KEY_URL = "url";
    public static final String KEY_IMGURL = "imgUrl";
    public static final String KEY_PUBDATE = "pubdate";
    /**
     * Held in a text column, so tweet ids are stored as strings.
     */
    public static final String KEY_TWEETID = "tweetid";
    public static final String KEY_RETWEET_COUNT = "retweetCount";
    public static final String KEY_FAV_COUNT = "favCount";
    public static final String KEY_PROFILEPIC_URL = "profilePicUrl";
    public static final String KEY_PROFILE_BANNER_URL = "profileBannerUrl";
    public static final String KEY_ARTICLE = "article";
    public static final String KEY_PROVIDER = "provider";
    public static final String KEY_SHORT_TEXT = "shortText";
    public static final String KEY_TITLE = "title";
    public static final String KEY_IS_MEDIA = "isMedia";
    public static final String KEY_IS_VIDEO = "isVideo";
    public static final String KEY_VIDEO_ID = "videoId";


}

/*
 * Plain holder for one item with no logic of its own: every field is read and written only through
 * its getter and setter, nothing is checked, and an unset String stays null, a count 0 and a flag
 * false. Other code reads it by field: Utils compares provider to tell Feedly rows apart and falls
 * back from source to url for a favicon host, Utils.markFeedAsRead flips read before the row is
 * saved, and TimeUtils.timeElapsedText takes pubdate.
 */
package com.jv.flyne.data.model;

/**
 * One news item (tweet or Feedly entry), a row of the tweetnews table.
 */
public class TwitterNews {

	/** List (or feed) name, column list */
	private String listName;
	/** List (or feed) id, column listId */
	private String listId;
	/** Tweet text or article title */
	private String tweet;
	/**
	 * Article link; Utils.getProfilePicUrl takes its host for the favicon when source does not
	 * parse as a URL.
	 */
	private String url;
	/**
	 * Header image; HtmlUtils.removeTargetImgFromSource takes it to drop the same image from the
	 * article body, with http and https treated alike.
	 */
	private String imgUrl;
	/** Downloaded article HTML */
	private String article;
	/** First long paragraph of the article, as plain text */
	private String shortText;
	/** Tweet id or Feedly entry id */
	private String tweetId;
	/** Publication date in ms */
	private long pubdate;
	/** Screen name, or the Feedly origin url */
	private String source;
	private String sourceRealName;
	private String sourceRetweeted;
	/** Profile picture url; for Feedly rows the stream id */
	private String profilePicUrl;
	private String profileBannerUrl;
	/** twitterProvider, popularProvider or feedlyProvider */
	private String provider;
	/** YouTube video id */
	private String videoId;
	private int retweetCount;
	private int favoriteCount;
	/**
	 * Set to true in memory by Utils.markFeedAsRead before the DB write, which runs only for rows
	 * that were still unread.
	 */
	private boolean read;
	private boolean saved;
	/** True when an image url was found */
	private boolean media;
	/** True when the url is a YouTube video */
	private boolean youtube;

	public String getListName() {
		return listName;
	}

	public void setListName(String listName) {
		this.listName = listName;
	}

	public String getListId() {
		return listId;
	}

	public void setListId(String listId) {
		this.listId = listId;
	}

	public String getTweet() {
		return tweet;
	}

	public void setTweet(String tweet) {
		this.tweet = tweet;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getArticle() {
		return article;
	}

	public void setArticle(String article) {
		this.article = article;
	}

	public String getShortText() {
		return shortText;
	}

	public void setShortText(String shortText) {
		this.shortText = shortText;
	}

	public String getTweetId() {
		return tweetId;
	}

	public void setTweetId(String tweetId) {
		this.tweetId = tweetId;
	}

	public long getPubdate() {
		return pubdate;
	}

	/**
	 * Milliseconds since the epoch, as compared with System.currentTimeMillis in TimeUtils; a date
	 * later than now shows as "now".
	 */
	public void setPubdate(long pubdate) {
		this.pubdate = pubdate;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSourceRealName() {
		return sourceRealName;
	}

	public void setSourceRealName(String sourceRealName) {
		this.sourceRealName = sourceRealName;
	}

	public String getSourceRetweeted() {
		return sourceRetweeted;
	}

	public void setSourceRetweeted(String sourceRetweeted) {
		this.sourceRetweeted = sourceRetweeted;
	}

	public String getProfilePicUrl() {
		return profilePicUrl;
	}

	/**
	 * For feedlyProvider rows Utils.getProfilePicUrl ignores this value and builds a favicon URL
	 * instead.
	 */
	public void setProfilePicUrl(String profilePicUrl) {
		this.profilePicUrl = profilePicUrl;
	}

	public String getProfileBannerUrl() {
		return profileBannerUrl;
	}

	public void setProfileBannerUrl(String profileBannerUrl) {
		this.profileBannerUrl = profileBannerUrl;
	}

	public String getProvider() {
		return provider;
	}

	/**
	 * Utils.getProfilePicUrl compares against the exact string "feedlyProvider", so the value must
	 * match it in case and spelling.
	 */
	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getVideoId() {
		return videoId;
	}

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public int getRetweetCount() {
		return retweetCount;
	}

	public void setRetweetCount(int retweetCount) {
		this.retweetCount = retweetCount;
	}

	public int getFavoriteCount() {
		return favoriteCount;
	}

	public void setFavoriteCount(int favoriteCount) {
		this.favoriteCount = favoriteCount;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public boolean isMedia() {
		return media;
	}

	public void setMedia(boolean media) {
		this.media = media;
	}

	public boolean isYoutube() {
		return youtube;
	}

	public void setYoutube(boolean youtube) {
		this.youtube = youtube;
	}

}

/*
 * Displays one tweet as an article page: header with source, date and retweeter, a parallax
 * picture above scrolling body content, then the linked article rebuilt as native views. The
 * article comes either from the tweet already in memory or from ArticleDownloader. The
 * downloader's listener stores the result, saves it to the database and starts BuildContentTask.
 * That task turns the HTML into video previews, text paragraphs and inline pictures, which
 * onPostExecute swaps into contentContainer. The header picture's Palette color (mainColor) is
 * shared state that later tints the source name, links and the full-page button. A gesture
 * listener on the scroll view opens the picture on single tap and closes the screen on double tap.
 */
package com.jv.flyne.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.graphics.Palette;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cocosw.undobar.UndoBarController;
import com.jv.flyne.ImageZoomActivity;
import com.jv.flyne.R;
import com.jv.flyne.SettingsActivity;
import com.jv.flyne.application.FlyneApplication;
import com.jv.flyne.common.AbstractFragment;
import com.jv.flyne.data.ArticleDownloader;
import com.jv.flyne.data.TwitterHelper;
import com.jv.flyne.data.model.TwitterNews;
import com.jv.flyne.util.Constants;
import com.jv.flyne.util.HtmlUtils;
import com.jv.flyne.util.NetworkUtils;
import com.jv.flyne.util.TimeUtils;
import com.jv.flyne.util.TypeFaces;
import com.jv.flyne.util.Utils;
import com.jv.flyne.util.image.ImageLoader;
import com.jv.flyne.view.NotifyingScrollView;
import com.jv.flyne.view.UrlTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;

import org.xml.sax.XMLReader;

public class TwitterNewsFragment extends AbstractFragment {

    /**
     * Derived from the system double-tap timeout when the class is loaded.
     */
    private final static long DOUBLE_PRESS_INTERVAL = ViewConfiguration.getDoubleTapTimeout();
    private NotifyingScrollView scrollView;
    private GestureDetector gestureDetector;
    private TextView tweetTextView, sourceView, retweetedByView, dateView;
    private ImageView pictureView, profilePicView;
    private ProgressBar progressBar, textProgressBar;
    private LinearLayout contentContainer;
    private View bg;
    private UrlTextView linkToPage;
    /**
     * The tweet being shown; replaced wholesale by the downloaded copy in the
     * ArticleLoadedListener, so later reads see the article text and image URL filled in.
     */
    private TwitterNews twitterNews;
    /**
     * User text size preference, read in onViewCreated; titles, subtitles, paragraphs and the
     * full-page button are all sized relative to it.
     */
    private int bodyTextSize;
    /**
     * Becomes true once the user asks for the full article, so the next built button offers the
     * original page instead of another download.
     */
    private boolean hasLoadedFullArticle = false;
    private ArticleDownloader downloader;
    private ImageLoader imageLoader;
    private Handler handler;
    /**
     * Dark vibrant Palette color of the header image; 0 means no color has been computed yet, and
     * readers fall back to their default colors in that case.
     */
    private int mainColor = 0;

    /**
     * Builds the fragment with its tweet set directly on the field, so onActivityCreated only
     * falls back to the database when no item was given.
     */
    public static TwitterNewsFragment newInstance(TwitterNews item, int position) {
        TwitterNewsFragment f = new TwitterNewsFragment();
        f.setTwitterNews(item);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper so the delayed content build in loadArticleContent is posted to
        // the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    private void setTwitterNews(TwitterNews t) {
        twitterNews = t;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        globalLayout = inflater.inflate(R.layout.fragment_twitter_news, container, false);
        scrollView = (NotifyingScrollView) globalLayout.findViewById(R.id.scrollView);
        scrollView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        tweetTextView = (TextView) globalLayout.findViewById(R.id.tweetText);
        sourceView = (TextView) globalLayout.findViewById(R.id.tweetSource);
        pictureView = (ImageView) globalLayout.findViewById(R.id.picture);
        dateView = (TextView) globalLayout.findViewById(R.id.tweetDate);
        retweetedByView = (TextView) globalLayout.findViewById(R.id.tweetRetweetedBy);
        profilePicView = (ImageView) globalLayout.findViewById(R.id.profilePic);
        contentContainer = (LinearLayout) globalLayout.findViewById(R.id.contentContainer);
        progressBar = (ProgressBar) globalLayout.findViewById(R.id.progressBar);
        textProgressBar = (ProgressBar) globalLayout.findViewById(R.id.textProgress);
        bg = globalLayout.findViewById(R.id.newsBackground);

        // Dynamically set the height of the picture view
        ViewGroup.LayoutParams params = pictureView.getLayoutParams();
        // The picture takes two fifths of the screen height, e.g. 1920 px tall gives 768 px.
        params.height = 2 * getResources().getDisplayMetrics().heightPixels / 5;
        pictureView.setLayoutParams(params);

        // Dynamically set the top padding of the scrollView
        final int paddingTop = 2 * getResources().getDisplayMetrics().heightPixels / 5 - getResources().getDimensionPixelSize(R.dimen.offset_overlay);
        scrollView.setPadding(0, paddingTop, 0, 0);
        scrollView.setOnScrollChangedListener(new NotifyingScrollView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(ScrollView who, int l, int t, int oldl, int oldt) {
                // Parallax: the picture moves up at half the scroll speed and stops once fully
                // shifted by paddingTop; with paddingTop 720, t=400 gives -200, while t=2000 would
                // give -1000 and is clamped to -720.
                pictureView.setTranslationY(Math.max(-paddingTop, -t * 0.5f));
            }
        });

        return globalLayout;
    }

    /**
     * onCreateView inflates fragment_twitter_news itself, and this returns 0.
     */
    @Override
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TypeFaces.setLight(retweetedByView, 3);
        TypeFaces.setLight(sourceView, 1);
        TypeFaces.setLight(dateView, 1);
        TypeFaces.setBold(tweetTextView, 3);

        // Background follows the night mode preference at view creation; later toggles are not
        // applied here.
        if (SettingsActivity.getNightModePref(getActivity())) {
            bg.setBackgroundColor(getResources().getColor(R.color.bg_item_dark));
        } else {
            bg.setBackgroundColor(getResources().getColor(R.color.lightgrey));
        }

        // The detector routes single taps to expandPicture and double taps to closing the
        // activity, see MyGestureDetector.
        gestureDetector = new GestureDetector(getActivity(), new MyGestureDetector(getActivity()));
        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        // Returning the detector's result means the scroll view's own touch handling is skipped
        // for events the detector consumes.
        scrollView.setOnTouchListener(gestureListener);

        bodyTextSize = SettingsActivity.getTextSizePref(getActivity());
        // E.g. a body size of 16 gives a 26 title and 17 for source, date and retweeter lines.
        int titleTextSize = bodyTextSize + 10;
        int subtitleTextSize = bodyTextSize + 1;

        retweetedByView.setTextSize(subtitleTextSize);
        sourceView.setTextSize(subtitleTextSize);
        dateView.setTextSize(subtitleTextSize);
        tweetTextView.setTextSize(titleTextSize);

        // Created here, before onActivityCreated runs in the fragment lifecycle, so
        // loadArticleContent and the full-page button can rely on downloader being set.
        downloader = new ArticleDownloader(getActivity(), new ArticleDownloader.ArticleLoadedListener() {
            @Override
            public void onArticleLoaded(TwitterNews t) {
                // The downloaded tweet replaces the current one, so all later calls (header image,
                // button, DB save) see the fetched article and image URL.
                twitterNews = t;
                // With no image URL the header load is skipped and its spinner hidden, leaving any
                // picture already shown in place.
                if (!TextUtils.isEmpty(twitterNews.getImgUrl())) {
                    loadHeaderPic(twitterNews);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(t.getArticle())) {
                    BuildContentTask task = new BuildContentTask(getActivity());
                    // The header image and tweet text are removed from the article HTML before
                    // building, so the header picture and title are not repeated in the body.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HtmlUtils.removeTargetImgFromSource(twitterNews.getArticle(), twitterNews.getImgUrl(), twitterNews.getTweet()));
                    // Stores the fetched article so a later visit finds it in getArticle and skips
                    // the download.
                    saveArticleDataToDB(twitterNews);
                } else {
                    textProgressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
                textProgressBar.setVisibility(View.GONE);
            }
        });

        pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandPicture();
            }
        });
    }

    /**
     * YouTube tweets open the watch URL through ACTION_VIEW, where a failure such as no app to
     * handle it is logged and ignored; other tweets with an image URL open it zoomed. With
     * neither, a tap does nothing.
     */
    private void expandPicture() {
        if (twitterNews != null && twitterNews.isYoutube()) {
            String videoURL = "http://www.youtube.com/watch?v=" + twitterNews.getVideoId();
            Intent imgInBrowser = new Intent(Intent.ACTION_VIEW);
            imgInBrowser.setData(Uri.parse(videoURL));
            try {
                startActivity(imgInBrowser);
            } catch (Exception e) {
                Log.e(Constants.TAG, "videoLayout::onClick", e);
            }
        } else if (twitterNews != null && !TextUtils.isEmpty(twitterNews.getImgUrl())) {
            getActivity().startActivity(ImageZoomActivity.getIntent(getActivity(), twitterNews.getImgUrl()));
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fallback when the fragment was created without an item, for example after being
        // recreated by the system: the first tweet stored in the database is shown.
        if (twitterNews == null) {
            twitterNews = TwitterHelper.getFirstTwitterNewsInDB(getActivity());
        }

        // Tweets without a source real name leave the header empty and start no image or article
        // loading.
        if (twitterNews.getSourceRealName() != null) {

            tweetTextView.setText(twitterNews.getTweet());
            sourceView.setText(twitterNews.getSourceRealName());
            dateView.setText(TimeUtils.timeElapsedText(twitterNews.getPubdate()));
            if (!TextUtils.isEmpty(twitterNews.getSourceRetweeted())) {
                retweetedByView.setVisibility(View.VISIBLE);
                // The retweeter line stays in its layout visibility unless a retweeting source is
                // present.
                retweetedByView.setText(getString(R.string.retweetedBy) + twitterNews.getSourceRetweeted());
            }

            // Load profile pic
            String profilePicUrl = Utils.getProfilePicUrl(twitterNews);

            // imageLoader is only assigned on this path, and loadHeaderPic and BuildContentTask
            // use it afterwards.
            imageLoader = ImageLoader.getInstance(getActivity());
            imageLoader.loadBitmapFromURL(profilePicView, profilePicUrl, 0, 0, R.drawable.ic_flyne_flat, false, null);

            // Media tweets always load their picture, but skip the article when there is no URL or
            // the URL is on twitpic.com; in both cases the text spinner is hidden.
            if (twitterNews.isMedia()) {
                loadHeaderPic(twitterNews);
                if (!TextUtils.isEmpty(twitterNews.getUrl())) {
                    if (!twitterNews.getUrl().contains("twitpic.com")) {
                        loadArticleContent();
                    } else {
                        // Don't try to load twitpic article
                        textProgressBar.setVisibility(View.GONE);
                    }
                } else {
                    // No Url
                    textProgressBar.setVisibility(View.GONE);
                }

            } else {
                // Non-media tweets go through loadArticleContent, which loads the header picture
                // only when the article is already available; otherwise the downloader listener
                // does it.
                loadArticleContent();
            }

            // The double-tap hint is shown while the stored count is below 3 and the count is
            // bumped each time, so at most three showings; onDoubleTap sets it to 4 once the user
            // double-taps.
            int nbTimesDisplayed = FlyneApplication.getPrefs().getInt(Constants.doubleTapNotifCount, 0);
            if (nbTimesDisplayed < 3) {
                UndoBarController.show(getActivity(), getString(R.string.double_tap_to_close));
                FlyneApplication.getPrefs().edit().putInt(Constants.doubleTapNotifCount, ++nbTimesDisplayed).commit();
            }
        }
    }

    /**
     * Two paths: a cached article loads the header picture and builds content 300 ms later on the
     * main looper; a missing article triggers a download whose result arrives in the listener set
     * up in onViewCreated.
     */
    private void loadArticleContent() {
        String article = twitterNews.getArticle();
        if (!TextUtils.isEmpty(article)) {
            // Article is already available
            loadHeaderPic(twitterNews);

            // Delay the loading of text
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BuildContentTask task = new BuildContentTask(getActivity());
                    // Reads twitterNews when the runnable fires, so a replacement made during the
                    // 300 ms delay is the one rendered.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, HtmlUtils.removeTargetImgFromSource(twitterNews.getArticle(), twitterNews.getImgUrl(), twitterNews.getTweet()));
                }
            }, 300);

        } else {
            // Article is not available yet, download it on demand
            downloader.getSnacktoryArticle(twitterNews);
        }
    }

    public void markNewsAsRead() {
        // The flag is set in memory first, so repeated calls start at most one database write per
        // tweet.
        if (!twitterNews.isRead()) {
            twitterNews.setRead(true);

            // Mark the Tweet as read in the DB, with the context taken now, as the fragment may
            // have left its activity when the task runs.
            final Context context = getActivity();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    TwitterHelper.markAsRead(context, twitterNews);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Writes the updated tweet row on a pool thread; the context is captured now because the
     * fragment may be detached when the task runs. Failures while starting the task are swallowed.
     */
    public void saveArticleDataToDB(final TwitterNews news) {
        try {
            final Context context = getActivity();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    TwitterHelper.updateRow(context, news);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            // Keep quiet
        }
    }

    /**
     * Fallback chain: article image, then on empty URL, load failure or exception the profile
     * banner, then on banner failure just the spinner is hidden. Each successful load also
     * computes mainColor from the bitmap.
     */
    private void loadHeaderPic(TwitterNews twitterNews) {
        if (!TextUtils.isEmpty(twitterNews.getImgUrl())) {
            try {
                if (Constants._debug) {
                    Log.v(Constants.TAG, "Loading article img : " + twitterNews.getImgUrl());
                }

                imageLoader.loadBitmapFromURL(pictureView, twitterNews.getImgUrl(), 0, 0, 0, true, new ImageLoader.OnLoadCompleteListener() {
                    @Override
                    public void onLoadCompleted(ImageView imageView, Bitmap bitmap) {
                        progressBar.setVisibility(View.GONE);
                        setMainColor(bitmap);
                    }

                    @Override
                    public void onLoadFailed() {
                        loadProfileBannerImage();
                    }
                });

                // The play overlay is shown as soon as loading starts, before the bitmap arrives.
                if (twitterNews.isYoutube()) {
                    globalLayout.findViewById(R.id.playButton).setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                loadProfileBannerImage();
            }
        } else {
            loadProfileBannerImage();
        }
    }

    private void loadProfileBannerImage() {
        // An empty banner URL ends the chain with no header picture, only the spinner hidden.
        if (TextUtils.isEmpty(twitterNews.getProfileBannerUrl())) {
            progressBar.setVisibility(View.GONE);
        } else {
            if (Constants._debug) {
                Log.v(Constants.TAG, "No article img, Loading BannerProfile");
            }
            imageLoader.loadBitmapFromURL(pictureView, twitterNews.getProfileBannerUrl(), 0, 0, 0, true, new ImageLoader.OnLoadCompleteListener() {
                @Override
                public void onLoadCompleted(ImageView imageView, Bitmap bitmap) {
                    progressBar.setVisibility(View.GONE);
                    setMainColor(bitmap);
                }

                @Override
                public void onLoadFailed() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The palette is computed asynchronously, so the callback checks that the fragment is still
     * attached before using resources and views.
     */
    private void setMainColor(Bitmap bitmap) {
        Palette.generateAsync(bitmap, new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette) {

                if (getActivity() != null && !isDetached()) {
                    // darkgrey is used when the bitmap has no dark vibrant swatch.
                    mainColor = palette.getDarkVibrantColor(getResources().getColor(R.color.darkgrey));

                    // Set colors
                    globalLayout.setBackgroundColor(mainColor);
                    sourceView.setTextColor(mainColor);
                    // Content already built gets its links recolored here; the first child of
                    // contentContainer is the LinearLayout from BuildContentTask, and only its
                    // direct TextView children are touched. Content built later reads mainColor
                    // itself.
                    if(contentContainer.getChildCount() > 0 && contentContainer.getChildAt(0) instanceof ViewGroup) {
                        ViewGroup group = (ViewGroup) contentContainer.getChildAt(0);
                        for (int childIndex = 0; childIndex < group.getChildCount(); childIndex++) {
                            View v = group.getChildAt(childIndex);
                            if(v instanceof TextView) {
                                ((TextView) v).setLinkTextColor(mainColor);
                            }
                        }
                    }

                    // Set links color
                    if (linkToPage != null) {
                        linkToPage.setTextColor(mainColor);
                    }
                }
            }
        });
    }

    /**
     * Builds the last body item: by default it opens the tweet URL in a browser, but for
     * feedlyProvider tweets whose full article was not yet requested it downloads the article
     * instead.
     */
    private UrlTextView createViewFullPageButton() {
        // Last View : Loading full article OR Open in WebBrowser
        UrlTextView viewFullPage = (UrlTextView) LayoutInflater.from(getActivity()).inflate(R.layout.part_text, null, false);
        viewFullPage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // The button's own click listener must receive taps that are not on a link.
        viewFullPage.dontConsumeNonUrlClicks(false);
        String textViewFullPage;
        View.OnClickListener onClick;

        textViewFullPage = getResources().getString(R.string.view_original_page);
        onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(twitterNews.getUrl()));
                    getActivity().startActivity(i);
                } catch (Exception e) {
                    // A missing or unparseable URL, or no app to open it, only logs.
                    Log.e(Constants.TAG, "Can't open link", e);
                }
            }
        };

        // Once tapped, hasLoadedFullArticle becomes true, so the button built after the download
        // completes offers the original page instead.
        if ("feedlyProvider".equals(twitterNews.getProvider()) && !hasLoadedFullArticle) {
            textViewFullPage = getString(R.string.load_full_article);
            onClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkUtils.isConnectedToInternet(getActivity())) {
                        ((TextView) v).setText(R.string.loading);
                        // The result arrives in the downloader listener, which rebuilds the whole
                        // content container.
                        downloader.getSnacktoryArticle(twitterNews);
                        hasLoadedFullArticle = true;
                        showAlwaysPreloadDialog(twitterNews);
                    } else {
                        UndoBarController.show(getActivity(), getString(R.string.nointernet));
                    }
                }
            };
        }

        viewFullPage.setText(textViewFullPage);
        // Uses the header color when the palette finished first, otherwise red; setMainColor
        // recolors it later if the palette arrives afterwards.
        if (mainColor != 0) {
            viewFullPage.setTextColor(mainColor);
        } else {
            viewFullPage.setTextColor(getResources().getColor(R.color.red));
        }

        TypeFaces.setLight(viewFullPage, 1);
        // E.g. a body size of 16 makes this 18.
        viewFullPage.setTextSize(bodyTextSize + 2);
        viewFullPage.setBackgroundResource(R.drawable.list_selector_holo_light);
        viewFullPage.setOnClickListener(onClick);
        int padding = getResources().getDimensionPixelSize(R.dimen.large_padding);
        viewFullPage.setPadding(padding, padding, padding, padding);
        return viewFullPage;
    }

    /**
     * The preload list is one string of source-name hash codes, each followed by
     * Constants.SEPARATOR; the dialog appears only when this source's hash is not in it yet.
     */
    private void showAlwaysPreloadDialog(final TwitterNews twitterNews) {
        final SharedPreferences prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        final String preloadList = prefs.getString(Constants.feedly_preloadSourcesList, "");
        // Show a Dialog for adding this source to the "Always preload list"
        if (!Arrays.asList(preloadList.split(Constants.SEPARATOR)).contains(String.valueOf(twitterNews.getSourceRealName().hashCode()))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.ic_flyne);
            builder.setTitle(R.string.dialog_alwayspreload_title);
            builder.setMessage(R.string.dialog_alwayspreload_message);

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Appends the hash plus a trailing separator to the value read before the
                    // dialog opened, so splitting the string yields each stored hash as its own
                    // element.
                    prefs.edit().putString(Constants.feedly_preloadSourcesList, preloadList +twitterNews.getSourceRealName().hashCode() + Constants.SEPARATOR).commit();
                    dialog.dismiss();
                    UndoBarController.show(getActivity(), getString(R.string.preload_success));
                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Builds the article body off the UI thread from one HTML string and returns a vertical
     * LinearLayout, or null on any failure, so onPostExecute either shows it or hides the spinner.
     */
    private class BuildContentTask extends AsyncTask<String, Integer, View> {

        /**
         * Held weakly so the running task does not keep the activity reachable; a cleared
         * reference makes the task return null.
         */
        private WeakReference<Context> contextWeakReference;
        /**
         * Outer list is one entry per content column from HtmlUtils.separateContent, inner list
         * its paragraph views; the full-page button is appended as a final one-view column.
         */
        ArrayList<ArrayList<View>> textPartsArray = new ArrayList<>();
        ArrayList<View> imgPartsArray = new ArrayList<>();
        ArrayList<View> videoPartArray = new ArrayList<>();

        public BuildContentTask(Context ctx) {
            this.contextWeakReference = new WeakReference<Context>(ctx);
        }

        @Override
        protected View doInBackground(String... params) {
            LinearLayout parent = null;
            try {
                final Context context = contextWeakReference.get();
                if (context == null) {
                    return null;
                }

                final LayoutInflater inflater = LayoutInflater.from(context);
                parent = new LinearLayout(context);
                parent.setOrientation(LinearLayout.VERTICAL);
                parent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // separateContent splits the HTML into columns, each later split on
                // PARAGRAPH_SEPARATOR into paragraphs; a null result yields no text columns, only
                // the button.
                String[] parts = HtmlUtils.separateContent(params[0]);
                ArrayList<String[]> partsArray = new ArrayList<>();
                ArrayList<String> imgUrls = HtmlUtils.extractAllImgSrc(params[0], 30);
                ArrayList<String> iframeSrc = HtmlUtils.extractAllIframeSrc(params[0], 5);
                textPartsArray = new ArrayList<>();
                imgPartsArray = new ArrayList<>();
                videoPartArray = new ArrayList<>();
                if (parts != null) {
                    for (String column : parts) {
                        String[] paragraphArray = column.split(Constants.PARAGRAPH_SEPARATOR);
                        partsArray.add(paragraphArray);
                    }
                }

                ArrayList<String> videoIds = new ArrayList<>();
                for (String s : iframeSrc) {

                    if (Constants._debug) {
                        Log.v(Constants.TAG, "iframeSrc = " + s);
                    }
                    // Only iframes whose source matches YOUTUBE_PATTERN become video previews;
                    // group 1 of the match is used as the video id.
                    Matcher m = HtmlUtils.YOUTUBE_PATTERN.matcher(s);
                    if (m.find()) {
                        if (Constants._debug) {
                            Log.v(Constants.TAG, "## Matching ID = " + m.group(1));
                        }
                        String id = m.group(1);
                        videoIds.add(id);
                    }
                }

                for (String videoId : videoIds) {
                    final String videoURL = "http://www.youtube.com/watch?v=" + videoId;
                    // The preview image is requested from YouTube's thumbnail host for the same
                    // id.
                    String previewURL = "http://img.youtube.com/vi/" + videoId + "/0.jpg";

                    final View videoLayout = inflater.inflate(R.layout.part_video, parent, false);
                    videoLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent imgInBrowser = new Intent(Intent.ACTION_VIEW);
                            imgInBrowser.setData(Uri.parse(videoURL));
                            try {
                                startActivity(imgInBrowser);
                            } catch (Exception e) {
                                Log.e(Constants.TAG, "videoLayout::onClick", e);
                            }
                        }
                    });
                    try {
                        imageLoader.loadBitmapFromURL((ImageView) videoLayout.findViewById(R.id.videoPreview), previewURL, 0, 0, R.drawable.ic_flyne_flat, false, null);
                    } catch (Exception e) {
                        // Keep quiet
                    }
                    videoPartArray.add(videoLayout);
                }

                // Start each list item on a new line
                Html.TagHandler taghandler = new Html.TagHandler() {
                    @Override
                    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                        if (opening && tag.equals("li")) {
                            output.append("\n");
                        }
                    }
                };

                // Text (with positions) : 1st Level ArrayList is for Columns, 2nd for rows
                if (partsArray != null) {
                    // paragraphCount starts at 0 and is checked before each paragraph, so at most
                    // 16 paragraphs are built in total across all columns.
                    final int MAX_PARAGRAPHS = 15;
                    int paragraphCount = 0;
                    for (String[] part : partsArray) {
                        ArrayList<View> internalTextViewList = new ArrayList<>();
                        for (String subpart : part) {
                            if(paragraphCount > MAX_PARAGRAPHS) {
                                if (Constants._debug) {
                                    Log.e(Constants.TAG, "Too Many Paragraphs... cropping article");
                                }
                                // Exits only the current column; each later column stops at its
                                // first paragraph but is still added, as an empty list, to
                                // textPartsArray.
                                break;
                            }
                            UrlTextView t = (UrlTextView) inflater.inflate(R.layout.part_text, parent, false);
                            if (mainColor != 0) {
                                t.setLinkTextColor(mainColor);
                            }
                            Spanned text = Html.fromHtml(subpart, null, taghandler);
                            // Paragraphs of three characters or fewer after HTML parsing are
                            // hidden but still count toward the paragraph limit.
                            if (text.length() > 3) {
                                HtmlUtils.stripUnderlines(t, text);
                            } else {
                                t.setVisibility(View.GONE);
                            }
                            if(SettingsActivity.getNightModePref(getActivity())) {
                                t.setTextColor(getResources().getColor(R.color.white));
                            } else {
                                t.setTextColor(getResources().getColor(R.color.black));
                            }
                            TypeFaces.setLight(t, 1);
                            t.setTextSize(bodyTextSize);
                            t.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                            t.setMovementMethod(UrlTextView.LocalLinkMovementMethod.getInstance());
                            t.setLayerType(View.LAYER_TYPE_NONE, null);
                            internalTextViewList.add(t);
                            paragraphCount++;
                        }
                        textPartsArray.add(internalTextViewList);
                    }
                }

                // "Full Article/Viewpage" button : appended as the last text part
                linkToPage = createViewFullPageButton();
                ArrayList<View> lastItem = new ArrayList<>();
                lastItem.add(linkToPage);
                textPartsArray.add(lastItem);

                // Images : Stored at ArrayList level, position is the img position
                if (imgUrls != null) {
                    for (int i = 0; i < imgUrls.size(); i++) {
                        final String extraImgUrl = imgUrls.get(i);
                        // Skips empty URLs and the header image URL so the header picture is not
                        // repeated in the body.
                        if (!TextUtils.isEmpty(extraImgUrl) && !extraImgUrl.equals(twitterNews.getImgUrl())) {

                            View imgLayout = inflater.inflate(R.layout.part_picture, parent, false);
                            ImageView t = ((ImageView) imgLayout.findViewById(R.id.pic));
                            // The URL is stored on the view; bitmaps are only requested here on
                            // Wi-Fi, otherwise the picture view stays empty.
                            t.setTag(extraImgUrl);
                            t.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!TextUtils.isEmpty(extraImgUrl)) {
                                        getActivity().startActivity(ImageZoomActivity.getIntent(getActivity(), extraImgUrl));
                                    }
                                }
                            });

                            if (NetworkUtils.isConnectedOnWifi(getActivity())) {
                                try {
                                    imageLoader.loadBitmapFromURL(t, extraImgUrl, 0, 0, R.drawable.ic_flyne_flat, false, null);
                                } catch (Exception e) {
                                    // Keep quiet
                                }
                            }

                            imgPartsArray.add(imgLayout);
                        }
                    }
                }

                if (Constants._debug) {
                    Log.v(Constants.TAG, "ARRAY SIZES -- textPartsArray : " + textPartsArray.size() + " | imgPartsArray : " + imgPartsArray.size() + " | youtubePartsArray : " + videoPartArray.size());
                }

                // Layout order: all video previews first, then text columns and pictures
                // interleaved, one picture after each column.
                parent.removeAllViews();

                // Add video to the main container
                for (int i = 0; i < videoPartArray.size(); i++) {
                    parent.addView(videoPartArray.get(i), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                // Add text to the main container
                final boolean hasMoreImgs;
                // Example with 3 text columns (button included) and 5 pictures: T0 I0 T1 I1 T2 I2
                // I3 I4. With 4 columns and 2 pictures: T0 I0 T1 I1 T2 T3. With equal counts, each
                // column including the button is followed by its picture.
                hasMoreImgs = textPartsArray.size() < imgPartsArray.size();

                if (hasMoreImgs) {
                    for (int i = 0; i < imgPartsArray.size(); i++) {
                        if (i < textPartsArray.size()) {
                            ArrayList<View> columnLayout = textPartsArray.get(i);
                            for (View tv : columnLayout) {
                                parent.addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            }
                            parent.addView(imgPartsArray.get(i), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        } else {
                            parent.addView(imgPartsArray.get(i), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                } else {
                    for (int i = 0; i < textPartsArray.size(); i++) {
                        if (i < imgPartsArray.size()) {
                            ArrayList<View> columnLayout = textPartsArray.get(i);
                            for (View tv : columnLayout) {
                                parent.addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            }
                            parent.addView(imgPartsArray.get(i), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        } else {
                            ArrayList<View> columnLayout = textPartsArray.get(i);
                            for (View tv : columnLayout) {
                                parent.addView(tv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            }
                        }
                    }
                }

                // The lists are emptied and dropped once their views are attached to parent.
                textPartsArray.clear();
                imgPartsArray.clear();
                videoPartArray.clear();
                textPartsArray = null;
                imgPartsArray = null;
                videoPartArray = null;

            } catch (Exception e) {
                e.printStackTrace();
                parent = null;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                parent = null;
            }
            return parent;
        }

        @Override
        protected void onPostExecute(View result) {
            final Context context = contextWeakReference.get();
            // When the activity is gone or the build failed, the existing content is kept and only
            // the text spinner is hidden.
            if (result == null || context == null) {
                textProgressBar.setVisibility(View.GONE);
            } else {
                // The new layout replaces everything in the container, including content from an
                // earlier build after a full article download.
                contentContainer.removeAllViews();
                contentContainer.addView(result);
            }
        }
    }

    private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * Reused buffer for getLocationOnScreen, so hit tests allocate nothing.
         */
        private int[] coordBuffer = new int[2];
        private final WeakReference<Activity> activityWeakReference;

        // Constructor
        public MyGestureDetector(Activity target) {
            activityWeakReference = new WeakReference<Activity>(target);
        }

        /**
         * Strict bounds on screen coordinates: for a view at (0,100) sized 1080x768, rawY 100 is
         * outside, 101 inside, and 868 outside.
         */
        private boolean inRegion(float rawX, float rawY, View view) {
            view.getLocationOnScreen(coordBuffer);
            return coordBuffer[0] + view.getWidth() > rawX &&
                    coordBuffer[1] + view.getHeight() > rawY &&
                    coordBuffer[0] < rawX &&
                    coordBuffer[1] < rawY;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean result = true;
            // Taps that land within the picture's on-screen bounds open it even though they reach
            // the scroll view's listener.
            if (inRegion(e.getRawX(), e.getRawY(), pictureView)) {
                expandPicture();
            } else {
                result = super.onSingleTapConfirmed(e);
            }
            return result;

        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            boolean result = false;
            // The activity is held weakly; if it has already been collected the double tap is not
            // consumed.
            Activity activity = activityWeakReference.get();
            if (activity != null) {
                int nbTimesDisplayed = FlyneApplication.getPrefs().getInt(Constants.doubleTapNotifCount, 0);
                // A user who double-taps no longer needs the hint: the count jumps to 4, above the
                // limit of 3 checked in onActivityCreated.
                if (nbTimesDisplayed < 3) {
                    FlyneApplication.getPrefs().edit().putInt(Constants.doubleTapNotifCount, 4).commit();
                }

                // Closes the screen the same way as the back button.
                activity.onBackPressed();
                result = true;
            }

            return result;
        }
    }
}

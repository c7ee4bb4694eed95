/*
 * Fetches a readable version of a news article through up to three extraction services and writes
 * the result into the TwitterNews object. Each response is parsed by an AsyncTask on the image
 * loader's pre-cache executor. Its onPostExecute either reports onArticleLoaded or starts the next
 * service: the snack service falls back to getInstapaperArticle, which falls back to
 * getReadabilityArticle, which ends in onError. Network errors take the same route through
 * createErrorListener, which checks the triedInstapaper and triedReadability flags to skip a
 * service already tried.
 */
package com.jv.flyne.data;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.jv.flyne.application.FlyneApplication;
import com.jv.flyne.data.model.TwitterNews;
import com.jv.flyne.util.Constants;
import com.jv.flyne.util.HtmlUtils;
import com.jv.flyne.util.Security;
import com.jv.flyne.util.image.ImageLoader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ArticleDownloader {

	/**
	 * A paragraph becomes short text only if its plain text is longer than this, i.e. 100
	 * characters or more.
	 */
	private static final int MIN_SHORT_TEXT_LENGTH = 99;
	/**
	 * Set when a fallback request is issued; as instance fields, they track the fallback order per
	 * ArticleDownloader.
	 */
	private boolean triedReadability = false;
	private boolean triedInstapaper = false;

	private RequestQueue queue;
	private ArticleLoadedListener listener;
	private Context context;
	private Executor executor;


	public ArticleDownloader(Context ctx, ArticleLoadedListener listener) {
		this.queue = FlyneApplication.volleyRequestQueue;
		// Only the application context is kept, so pending requests do not hold on to the caller's
		// context.
		this.context = ctx.getApplicationContext();
		this.listener = listener;
		// Parsing tasks share the executor the image loader uses for pre-caching.
		this.executor = ImageLoader.getInstance(ctx).getPreCacheExecutor();
	}


	public void getReadabilityArticle(TwitterNews news) {

		String mobilizedUrl = 
				"https://www.readability.com/api/content/v1/parser?token=YOUR_READABILITY_TOKEN&url=" + Uri.encode(news.getUrl());

		// The error listener gets a null news item, so it skips both fallbacks and goes straight
		// to onError, making Readability the last step.
		JsonObjectRequest request = new JsonObjectRequest(
				Request.Method.GET, mobilizedUrl, (JSONObject) null, 
				createJSONResponseListener(news), createErrorListener(null));

		queue.add(request);
	}


	public void getInstapaperArticle(TwitterNews news) {

		String mobilizedUrl = 
				"http://www.instapaper.com/m?u=" + Uri.encode(news.getUrl());

		// This service returns an HTML page, so a StringRequest is used and the page is parsed by
		// createHTMLResponseListener.
		StringRequest request = new StringRequest(
				Request.Method.GET, mobilizedUrl, 
				createHTMLResponseListener(news), createErrorListener(news));

		queue.add(request);
	}


	public void getSnacktoryArticle(final TwitterNews news) {

		String mobilizedUrl = 
				"http://snack-service.example/snack?url=" + Uri.encode(news.getUrl());

		JsonObjectRequest request = new JsonObjectRequest(
				Request.Method.GET, mobilizedUrl, (JSONObject) null, 
				createSnackJSONResponseListener(news), createErrorListener(news)) {
			
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Headers are built on each call, so every request sent carries a signature from
				// Security.getSignature.
				Map<String, String>  header = new HashMap<String, String>();
				String signature = Security.getSignature(context);
				header.put("Authorization", signature);
				return header;
			}
		};

		queue.add(request);
	}


	private Response.Listener<JSONObject> createSnackJSONResponseListener(final TwitterNews news) {

		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(final JSONObject response) {

				if (response != null) {

					AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(Void... params) {

							String img = null;
							try {
								// A missing imageUrl leaves img null; the article can still
								// succeed without it.
								img = response.getString("imageUrl");
							} catch (JSONException e) {
							}
							
							try {

								// if the original news item already has an image - do not replace it.
								if (TextUtils.isEmpty(news.getImgUrl())) {
									news.setImgUrl(img); 
								}
								
								// getString throws when cleansedHtml is absent; the catch turns
								// that into a failure result.
								String content = response.getString("cleansedHtml");
								if (!TextUtils.isEmpty(content)) {
									cleanupHtmlAndSetToTwitterNews(news, content);
									return true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return false;
						}

						@Override
						protected void onPostExecute(Boolean result) {

							// onPostExecute runs on the main thread, so the listener call and any
							// follow-up request start from there.
							if (result && listener != null) {
								listener.onArticleLoaded(news);

								if (Constants._debug) Log.e(Constants.TAG, "HTTP 200 - OK");
							}
							else {
								if (Constants._debug) Log.e(Constants.TAG, "Error - trying Instapaper");
								// Empty or missing content falls back to Instapaper, and so does a
								// successful parse when no listener is set.
								getInstapaperArticle(news);
								triedInstapaper = true;
							}
						}
					};

					try {
						// If the executor refuses the task, the exception is swallowed and neither
						// the listener nor a fallback is called.
						task.executeOnExecutor(executor);
					} catch (Exception e) {
						// ignore
					}
				}
				else {
					// A null snack response ends the chain with onError instead of trying another
					// service.
					Log.e(Constants.TAG, "response is NULL");
					if (listener != null) {
						listener.onError();
					}
				}
			}
		};
	}



	public static void cleanupHtmlAndSetToTwitterNews(TwitterNews news, String article) {

		try {
			// The full HTML is stored first, so it is kept even if short-text extraction fails
			// afterwards.
			news.setArticle(article);

			String[] parts = HtmlUtils.separateContent(article);
			if (parts != null && parts.length > 0) {

				for (int j = 0; j < parts.length; j++) {

					// Each part is split into paragraphs. The first paragraph, in part order,
					// whose text passes MIN_SHORT_TEXT_LENGTH becomes the short text. Example:
					// paragraph texts of 40 and 120 characters pick the second; if none passes,
					// shortText is left unchanged.
					String[] paragraphArray = parts[j].split(Constants.PARAGRAPH_SEPARATOR);

					if (paragraphArray != null && paragraphArray.length > 0) {

						for (int i = 0; i < paragraphArray.length; i++) {

							// Jsoup strips the markup, so the length check counts visible text
							// only.
							String result = Jsoup.parse(paragraphArray[i]).text();

							if (result != null && result.length() > MIN_SHORT_TEXT_LENGTH) {
								news.setShortText(result);
								return;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	private Response.Listener<String> createHTMLResponseListener(final TwitterNews news) {

		return new Response.Listener<String>() {

			@Override
			public void onResponse(final String response) {

				if (response != null) {

					AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(Void... params) {

							try {
								// The article body is the div whose id is story. If several match,
								// the last one wins, since each match overwrites content and img.
								String bodyTag = "story";

								Document doc = Jsoup.parse(response);

								Elements bodyDivs = doc.select("div");

								Iterator<Element> iterator = bodyDivs.iterator();
								String content = "";
								String img = "";
								String tagAttrib;
								Element element;
								while (iterator.hasNext()) {
									element = iterator.next();
									tagAttrib = element.attr("id");

									if (bodyTag.equals(tagAttrib)) {
										content = element.html();
										if (Constants._debug) Log.i(Constants.TAG,"GOT FULL STORY");

										// The image comes from inside the story HTML; img stays
										// empty when no story div is found.
										img = HtmlUtils.extractImgSrc(content);
										if (Constants._debug) Log.w(Constants.TAG,"GOT IMG :\n" + img);
									}
								}

								// if the original news item already has an image - do not replace it.
								if (TextUtils.isEmpty(news.getImgUrl())) {
									news.setImgUrl(img); 
								}

								if (!TextUtils.isEmpty(content)) {
									cleanupHtmlAndSetToTwitterNews(news, content);
									return true;
								}

							} catch (Exception e) {
								e.printStackTrace();
							} catch (OutOfMemoryError err) {
								err.printStackTrace();
							}
							return false;
						}

						@Override
						protected void onPostExecute(Boolean result) {

							if (result && listener != null) {
								listener.onArticleLoaded(news);

								if (Constants._debug) Log.e(Constants.TAG, "Instapaper - OK");
							}
							else {
								if (Constants._debug) Log.e(Constants.TAG, "Error - trying Readability");
								getReadabilityArticle(news);
								triedReadability = true;
							}
						}
					};

					try {
						task.executeOnExecutor(executor);
					} catch (Exception e) {
						// ignore
					}
				}
				else {
					// A null page is only logged; no listener call or fallback follows.
					Log.e(Constants.TAG, "response is NULL");
				}
			}
		};
	}

	private Response.Listener<JSONObject> createJSONResponseListener(final TwitterNews news) {

		return new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(final JSONObject response) {

				if (response != null) {

					AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(Void... params) {

							try {
								// getString throws when content is missing; the catch turns that
								// into a failure result.
								String content = response.getString("content");
								// A response without lead_image_url gives an empty image URL.
								String img = response.optString("lead_image_url");

								// if the original news item already has an image - do not replace it.
								if (TextUtils.isEmpty(news.getImgUrl())) {
									news.setImgUrl(img); 
								}
								if (!TextUtils.isEmpty(content)) {
									cleanupHtmlAndSetToTwitterNews(news, content);
									return true;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							return false;
						}

						@Override
						protected void onPostExecute(Boolean result) {

							if (result && listener != null) {
								listener.onArticleLoaded(news);

								if (Constants._debug) Log.e(Constants.TAG, "Readability - OK");
							}
							else {
								// Readability is the last service, so a failure here ends with
								// onError.
								if (listener != null) {
									listener.onError();
								}
							}
						}
					};

					try {
						task.executeOnExecutor(executor);
					} catch (Exception e) {
						// ignore
					}
				}
				else {
					Log.e(Constants.TAG, "response is NULL");
				}
			}
		};
	}


	private Response.ErrorListener createErrorListener(final TwitterNews news) {


		return new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(Constants.TAG, "Error :: " + error);

				// The first error leads to Instapaper and a later one to Readability. A null news
				// item, as in the Readability request, or both flags already set, reaches onError.
				// Example: a snack error with neither flag set issues the Instapaper request; if
				// that also errors, Readability follows.
				if (!triedInstapaper && news != null) {
					getInstapaperArticle(news);
					triedInstapaper = true;
				}
				else if (!triedReadability && news != null) {
					getReadabilityArticle(news);
					triedReadability = true;
				}
				else if (listener != null) {
					listener.onError();
				}


			}

		};
	}

	/**
	 * onArticleLoaded fires after the news item has been updated with article, short text and
	 * possibly image; onError fires when the chain stops without content.
	 */
	public static interface ArticleLoadedListener {

		public void onArticleLoaded(TwitterNews news);
		public void onError();
	}
}

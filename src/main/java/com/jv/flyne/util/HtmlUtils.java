/*
 * Every HTML helper parses with Jsoup as a body fragment without pretty printing, so the HTML it
 * returns keeps the input's spacing. removeTargetImgFromSource trims the article, separateContent
 * cuts it into columns and extractAllImgSrc lists the matching images. All three decide which img
 * counts through getImgSrc, so changing that rule moves columns and images together. extractLinks
 * and detectAndMarkImageLinks work on tweet text and single URLs with regexes.
 */
package com.jv.flyne.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

/**
 * HTML helpers for tweets and article bodies. Only images whose src is an http(s) URL count as
 * article images: separateContent splits at them and extractAllImgSrc lists them, so text
 * columns and images line up by index.
 */
public class HtmlUtils {

	/**
	 * YouTube links: embed, watch and youtu.be forms. Group 1 is the video id.
	 */
	public static final Pattern YOUTUBE_PATTERN = Pattern.compile(
			"(?:youtube(?:-nocookie)?\\.com/(?:embed/|v/|watch\\?(?:[^#\\s\"']*?&(?:amp;)?)?v=)|youtu\\.be/)([A-Za-z0-9_-]{11})",
			Pattern.CASE_INSENSITIVE);

	/**
	 * A link runs until the next white space, so a trailing full stop or bracket stays part of it.
	 */
	private static final Pattern LINK_PATTERN = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE);

	// Links straight to an image file
	private static final Pattern DIRECT_IMAGE_PATTERN = Pattern.compile("^https?://\\S+\\.(?:jpe?g|png|gif)(?:[?#]\\S*)?$", Pattern.CASE_INSENSITIVE);

	/**
	 * Sets the text on the view with its links drawn without underline. The links stay clickable.
	 */
	public static void stripUnderlines(TextView textView, Spanned text) {
		// A copy is needed because a Spanned has no setSpan; the spans are swapped on the copy.
		Spannable s = new SpannableString(text);
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			s.removeSpan(span);
			s.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
		}
		textView.setText(s);
	}

	private static class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			// Runs after the parent, which turns the underline on, so the link keeps its colour
			// but loses the underline.
			ds.setUnderlineText(false);
		}
	}

	/**
	 * Removes from the article what the detail view already shows above it: every img whose src is
	 * the header image (http and https count as the same), and the first h1-h3 heading whose text
	 * equals the title.
	 */
	public static String removeTargetImgFromSource(String articleHtml, String imgUrl, String tweet) {
		if (TextUtils.isEmpty(articleHtml)) {
			return articleHtml;
		}
		Document doc = parse(articleHtml);
		if (!TextUtils.isEmpty(imgUrl)) {
			String target = stripScheme(imgUrl.trim());
			for (Element img : doc.select("img")) {
				String src = getImgSrc(img);
				if (src != null && stripScheme(src).equals(target)) {
					img.remove();
				}
			}
		}
		if (!TextUtils.isEmpty(tweet)) {
			String title = tweet.trim();
			for (Element heading : doc.select("h1, h2, h3")) {
				if (heading.text().trim().equalsIgnoreCase(title)) {
					heading.remove();
					break;
				}
			}
		}
		// Only the body's inner HTML is returned, so a full document loses its head and its html
		// and body tags.
		return doc.body().html();
	}

	/**
	 * Cuts the article into text columns at its images: column 0 is the text before the first
	 * image, column i the text between image i-1 and image i, the last one the text after the last
	 * image. So n images give n+1 columns, some maybe empty, and column i goes above image i. Each
	 * column holds HTML paragraphs (block elements, or runs of inline text) joined by
	 * Constants.PARAGRAPH_SEPARATOR. Scripts, styles and iframes are dropped. Returns null for an
	 * empty article.
	 */
	public static String[] separateContent(String html) {
		if (TextUtils.isEmpty(html)) {
			return null;
		}
		Document doc = parse(html);
		// Removed before the walk so their contents never reach a paragraph; extractAllIframeSrc
		// reads the iframes separately.
		doc.select("script, style, noscript, iframe").remove();

		ContentSplitter splitter = new ContentSplitter();
		splitter.walk(doc.body());
		// Closes the last column, so a page with no counted image still gives one column holding
		// all its text.
		splitter.endColumn();
		return splitter.columns.toArray(new String[splitter.columns.size()]);
	}

	private static class ContentSplitter {
		final List<String> columns = new ArrayList<String>();
		private final List<String> paragraphs = new ArrayList<String>();
		private final StringBuilder inline = new StringBuilder();
		/**
		 * True once the inline run holds visible text; runs of only spaces or non-breaking spaces
		 * are dropped by endParagraph.
		 */
		private boolean inlineHasText = false;

		void walk(Element parent) {
			for (Node node : parent.childNodes()) {
				if (node instanceof TextNode) {
					TextNode text = (TextNode) node;
					inline.append(text.outerHtml());
					inlineHasText |= hasText(text.text());
				} else if (node instanceof Element) {
					Element el = (Element) node;
					if ("img".equals(el.tagName())) {
						// An img whose src is not http(s) closes no column and is not kept, so it
						// appears nowhere.
						if (getImgSrc(el) != null) {
							endColumn();
						}
					} else if (!containsImage(el)) {
						if (el.isBlock()) {
							endParagraph();
							if (hasText(el.text())) {
								paragraphs.add(el.outerHtml());
							}
						} else {
							inline.append(el.outerHtml());
							inlineHasText |= hasText(el.text());
						}
					} else {
						// Open the element so the text on each side of its images lands in the
						// right column.
						if (el.isBlock()) {
							endParagraph();
						}
						// Recursing splits a wrapper such as a div around its images, but the
						// wrapper's own tags are lost and its children come out unwrapped.
						walk(el);
						if (el.isBlock()) {
							endParagraph();
						}
					}
				}
			}
		}

		void endParagraph() {
			if (inlineHasText) {
				paragraphs.add(inline.toString().trim());
			}
			inline.setLength(0);
			inlineHasText = false;
		}

		void endColumn() {
			endParagraph();
			// A column with no paragraphs joins to an empty string, so two images in a row give an
			// empty column between them.
			columns.add(TextUtils.join(Constants.PARAGRAPH_SEPARATOR, paragraphs));
			paragraphs.clear();
		}
	}

	private static boolean containsImage(Element el) {
		for (Element img : el.select("img")) {
			if (getImgSrc(img) != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The src of every counted image, in page order, at most max.
	 */
	public static ArrayList<String> extractAllImgSrc(String html, int max) {
		ArrayList<String> result = new ArrayList<String>();
		if (TextUtils.isEmpty(html)) {
			return result;
		}
		for (Element img : parse(html).select("img")) {
			if (result.size() >= max) {
				break;
			}
			String src = getImgSrc(img);
			if (src != null) {
				result.add(src);
			}
		}
		return result;
	}

	/**
	 * The src of every iframe, in page order, at most max. Never null.
	 */
	public static ArrayList<String> extractAllIframeSrc(String html, int max) {
		ArrayList<String> result = new ArrayList<String>();
		if (TextUtils.isEmpty(html)) {
			return result;
		}
		for (Element iframe : parse(html).select("iframe[src]")) {
			if (result.size() >= max) {
				break;
			}
			String src = normalizeSrc(iframe.attr("src"));
			if (!TextUtils.isEmpty(src)) {
				result.add(src);
			}
		}
		return result;
	}

	/**
	 * The src of the first counted image, or "" when there is none.
	 */
	public static String extractImgSrc(String html) {
		if (!TextUtils.isEmpty(html)) {
			for (Element img : parse(html).select("img")) {
				String src = getImgSrc(img);
				if (src != null) {
					return src;
				}
			}
		}
		return "";
	}

	/**
	 * Tidies the links of a tweet: each link is set apart by single spaces ("via:http://t.co/x"
	 * gives "via: http://t.co/x"), runs of white space are collapsed and the ends trimmed. The links
	 * themselves are kept as they are, so their text can still be looked up afterwards.
	 */
	public static String extractLinks(String text) {
		if (TextUtils.isEmpty(text)) {
			return text;
		}
		Matcher m = LINK_PATTERN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// quoteReplacement stops a $ or \ inside a link from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(" " + m.group() + " "));
		}
		m.appendTail(sb);
		return sb.toString().replaceAll("\\s+", " ").trim();
	}

	/**
	 * The link itself when it leads straight to an image (it ends in .jpg, .jpeg, .png or .gif), ""
	 * for any other link.
	 */
	public static String detectAndMarkImageLinks(String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
		url = url.trim();
		if (DIRECT_IMAGE_PATTERN.matcher(url).find()) {
			return url;
		}
		return "";
	}

	private static Document parse(String html) {
		Document doc = Jsoup.parseBodyFragment(html);
		doc.outputSettings().prettyPrint(false);
		return doc;
	}

	/**
	 * The image's src made absolute for protocol-relative URLs ("//host/a.jpg"), or null when it is
	 * not an http(s) URL: such images are not counted.
	 */
	private static String getImgSrc(Element img) {
		String src = normalizeSrc(img.attr("src"));
		return src.toLowerCase().startsWith("http") ? src : null;
	}

	private static String normalizeSrc(String src) {
		src = src.trim();
		return src.startsWith("//") ? "http:" + src : src;
	}

	private static String stripScheme(String url) {
		return url.replaceFirst("^(?i)https?:", "");
	}

	private static boolean hasText(String s) {
		// Non-breaking spaces are turned into plain spaces first, because trim() does not remove
		// them.
		return s.replace('\u00a0', ' ').trim().length() > 0;
	}
}

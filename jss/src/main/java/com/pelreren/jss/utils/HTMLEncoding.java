/*
 * Wraps OWASP ESAPI encoders for HTML, HTML attribute, XML, JavaScript, URL and CSS output, plus a
 * MarkdownJ renderer and date markup built with DateUtils. Most string encoders catch any
 * exception, log it at debug level and return the input unencoded; encodeForHTMLAttribute lets
 * errors propagate. The int, long and ignore variants return their argument untouched.
 * encodeMarkdown chains the others: HTML-encode, restore Markdown syntax characters, render,
 * validate with ESAPI's safe-HTML policy, then add a target to links.
 */
package com.pelreren.jss.utils;

import java.net.URLEncoder;
import java.util.GregorianCalendar;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.markdownj.MarkdownProcessor;
import org.owasp.esapi.ESAPI;

public class HTMLEncoding {

    private static final Logger logger = Logger.getLogger(HTMLEncoding.class);

    public static String encodeHTML(String s) {
        try {
            return ESAPI.encoder().encodeForHTML(s);
        } catch (Exception e) {
            logger.debug("ESAPI Error: " + e.toString(), e);
            return s;
        }
    }

    public static String encodeForHTMLAttribute(String s) {
        return ESAPI.encoder().encodeForHTMLAttribute(s);
    }

    public static String encodeHTML(Object o) {
        // Null becomes an empty string; any other value is encoded through its String.valueOf
        // text.
        if (o == null) {
            return "";
        } else if (o instanceof String) {
            return encodeHTML((String) o);
        } else {
            return encodeHTML(String.valueOf(o));
        }
    }

    public static String encodeXML(String xml) {
        try {
            return ESAPI.encoder().encodeForXML(xml);
        } catch (Exception e) {
            logger.debug("ESAPI XML Error: " + e.toString(), e);
            return xml;
        }
    }

    public static String encodeForWebView(String s) {
        if (StringUtils.isEmpty(s)) {
            return s;
        }
        // Only quotes and angle brackets change; double and single quotes both become &#x27;.
        return s.replaceAll("\"", "&#x27;").replaceAll("'", "&#x27;")
                .replaceAll("<", "&#x3c;").replaceAll(">", "&#x3e;");
    }

    public static String encodeMarkdown(String s) {
        if (StringUtils.isEmpty(s)) {
            return s;
        }
        MarkdownProcessor markdown = new MarkdownProcessor();
        // Encoding everything first neutralizes raw HTML; the replacements below undo it only for
        // line breaks and Markdown syntax characters, so "**hi**" comes back as "**hi**" while "<"
        // and "&" stay encoded.
        String cleansed = encodeHTML(s);
        cleansed = cleansed.replaceAll("&#xd;", "\r");
        cleansed = cleansed.replaceAll("&#xa;", "\n");
        cleansed = cleansed.replaceAll("&#x2a;", "*");
        cleansed = cleansed.replaceAll("&#x3d;", "=");
        cleansed = cleansed.replaceAll("&#x5b;", "[");
        cleansed = cleansed.replaceAll("&#x5d;", "]");
        cleansed = cleansed.replaceAll("&#x28;", "(");
        cleansed = cleansed.replaceAll("&#x29;", ")");
        cleansed = cleansed.replaceAll("&#x23;", "#");
        cleansed = cleansed.replaceAll("&#x7e;", "~");
        cleansed = cleansed.replaceAll("&#x2b;", "+");
        cleansed = cleansed.replaceAll("&#x2f;", "/");
        cleansed = cleansed.replaceAll("&quot;", "\"");
        cleansed = cleansed.replaceAll("&#x27;", "'");
        cleansed = cleansed.replaceAll("&#x21;", "!");
        cleansed = cleansed.replaceAll("&#gt;", ">");
        cleansed = cleansed.replaceAll("&#x7c;", "|");
        String html = markdown.markdown(cleansed);
        try {
            // On any exception, or a LinkageError while loading ESAPI, the plain HTML-encoded
            // source is returned instead of rendered Markdown. With allowNull set, the validator
            // may return null, which is passed through below.
            html = ESAPI.validator().getValidSafeHTML("markdown", html, Integer.MAX_VALUE, true);
        } catch (Exception | LinkageError e) {
            logger.debug("ESAPI Error: " + e.toString(), e);
            return encodeHTML(s);
        }
        if (html == null) {
            return html;
        }
        // Only anchors written exactly as "<a href=" get target='_blank'.
        return html.replaceAll("<a href=",
                "<a target='_blank' href=");
    }

    public static String encodeXMLAttribute(String xml) {
        try {
            return ESAPI.encoder().encodeForXMLAttribute(xml);
        } catch (Exception e) {
            logger.debug("ESAPI XML Error: " + e.toString(), e);
            return xml;
        }
    }

    public static String encodeHTMLWithLinebreaksAsBrTags(String s) {
        String result = encodeHTML(s);
        // An optional encoded carriage return before each encoded line feed is consumed, so
        // "a\r\nb" and "a\nb" both give "a<br />b"; a lone carriage return stays as &#xd;.
        return result.replaceAll("((&#xd;)?&#xa;)", "<br />");
    }

    public static int encodeHTML(int i) {
        return i;
    }

    public static String encodeHTMLDateForScreen(GregorianCalendar gc, HttpServletRequest request) {
        // Raw epoch milliseconds go in a hidden pre; the two spans call DateUtils with the same
        // date, differing only in the final flag.
        String s = "<pre class='hidden'>" + gc.getTimeInMillis() + "</pre>";
        s += "<span class='print-date'>" + DateUtils.getDisplayDateTime(gc, request, false) + "</span>";
        s += "<span class='screen-date'>" + DateUtils.getDisplayDateTime(gc, request, true) + "</span>";
        return s;
    }

    public static long encodeHTML(long l) {
        return l;
    }

    public static String encodeHTMLIgnore(String s) {
        return s;
    }

    public static String encodeHTML(GregorianCalendar gc, HttpServletRequest request) {
        return DateUtils.getDisplayDate(gc, request);
    }

    public static int encodeJavaScript(int i) {
        return i;
    }

    public static String encodeJavaScript(String s) {
        try {
            return ESAPI.encoder().encodeForJavaScript(s);
        } catch (Exception e) {
            logger.debug("ESAPI Error: " + e.toString(), e);
            return s;
        }
    }

    public static String encodeURL(Object o) {
        try {
            // encodeURL(String) already catches ESAPI failures, so this fallback returns the plain
            // toString text.
            return encodeURL(o.toString());
        } catch (Exception e) {
            return o.toString();
        }
    }

    public static int encodeURL(int i) {
        return i;
    }

    public static String encodeURL(String s) {
        try {
            return ESAPI.encoder().encodeForURL(s);
        } catch (Exception e) {
            logger.debug("ESAPI Error: " + e.toString(), e);
            return s;
        }
    }

    public static String urlEncodeUTF8(String s) {
        try {
            // Form encoding, so spaces become "+"; a null s throws NullPointerException inside
            // URLEncoder, caught here so null is returned.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            logger.debug("Error encoding UTF8 URL: " + e.toString(), e);
            return s;
        }
    }

    public static String encodeCSS(final String css) {
        try {
            return ESAPI.encoder().encodeForCSS(css);
        } catch (final Exception e) {
            logger.debug("ESAPI Error: " + e.toString(), e);
            return css;
        }
    }

    public static String stripForIdentifier(String id) {
        // "&amp;" goes before "&" so no "amp;" is left; "Tom & Jerry (1)" becomes "Tom__Jerry_1".
        return id.replace(" ", "_").replace("&amp;", "").replace("&", "").replace("(", "").replace(")", "");
    }
}

/*
 * Bridges the Android system clipboard to callers through static methods. Setters build a one-item
 * ClipData through setClip and make it the primary clip. Getters go through getClipData, which
 * returns the primary clip only when its description lists the requested MIME type. Dates and
 * numbers are stored under custom com.e1c.mobile MIME types, with their payload carried in the
 * item's content URI rather than its text. Every public method except copyPlainText and the native
 * callback reaches the clipboard through App.sActivity. setClipboardListener keeps one shared
 * listener that forwards each primary-clip change to NativeOnClipboardChange.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.Html;
import android.text.Spanned;

class Clipboard {
    /**
     * Non-null exactly while a registration made by setClipboardListener is active, which keeps
     * repeated enable calls from adding duplicate listeners.
     */
    private static ClipboardManager.OnPrimaryClipChangedListener primaryClipListener;

    private static void setClip(Context context, String label, String contentPath, String value, String mime, String htmlText){
        if (context != null){
            ClipboardManager _cm = (ClipboardManager)context.getSystemService(Activity.CLIPBOARD_SERVICE);
            if (_cm!= null){
                String[] mimeTypes = mime != null ?
                        new String[] { mime, ClipDescription.MIMETYPE_TEXT_PLAIN } :
                        new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN };
                ClipData.Item item;
                // The HTML-text constructor of ClipData.Item needs API level 16, so HTML is
                // attached only there and only for a text/html type (case ignored); otherwise
                // htmlText is dropped.
                if (Build.VERSION.SDK_INT >= 16  &&
                    mime!= null &&
                    ClipDescription.MIMETYPE_TEXT_HTML.compareToIgnoreCase(mime) == 0)
                {
                    // Arguments are text, HTML text, intent (unused here) and URI.
                    item = new ClipData.Item(value, htmlText, null,
                            contentPath != null ? Uri.parse("content://" + mime + '/' + contentPath) : null);
                }else{
                    item = new ClipData.Item(value, null,
                            contentPath != null ? Uri.parse("content://" + mime + '/' + contentPath) : null);
                }
                // The label and the MIME array form the clip description that hasType and
                // getClipData later test.
                ClipData value2Set = new ClipData(label, mimeTypes, item);
                _cm.setPrimaryClip(value2Set);
            }
        }
    }

    /**
     * Returns the last path segment of the first item with a URI, which for clips made by setDate
     * is the contentPath passed there; the item's text is not read. Returns null when the clip is
     * not of the date type or no item has a URI.
     */
    @Keep
    public static String getDate(){
        ClipData clip = getClipData("com.e1c.mobile/date");
        if (clip != null){
            for(int i = 0; i < clip.getItemCount(); i++){
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null)
                    return uri.getLastPathSegment();
            }
        }
        return null;
    }

    /**
     * Below API level 16 this always returns null, because the HTML accessor does not exist there.
     */
    @Keep
    @SuppressWarnings("deprecation")
    public static String getHtml(){
        if (Build.VERSION.SDK_INT >= 16 ){
            ClipData clip = getClipData(ClipDescription.MIMETYPE_TEXT_HTML);
            if (clip != null){
                for(int i = 0; i < clip.getItemCount(); i++){
                    ClipData.Item item = clip.getItemAt(i);
                    String str = item.getHtmlText();
                    if (str != null)
                        return str;
                }
            }
        }
        return null;
    }

    /**
     * Mirrors getDate for the numeric MIME type, reading back what setNumeric stored.
     */
    @Keep
    public static String getNumeric(){
        ClipData clip = getClipData("com.e1c.mobile/numeric");
        if (clip != null){
            for(int i = 0; i < clip.getItemCount(); i++){
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null)
                    return uri.getLastPathSegment();
            }
        }
        return null;
    }

    /**
     * Prefers the first item with text when the clip lists text/plain; otherwise converts the HTML
     * text with Html.fromHtml, so an HTML-only clip still yields text.
     */
    @Keep
    public static String getPlainText(){
        ClipData clip = getClipData(ClipDescription.MIMETYPE_TEXT_PLAIN);
        if (clip != null){
            for(int i = 0, cnt = clip.getItemCount(); i < cnt; i++){
                CharSequence str = clip.getItemAt(i).getText();
                if (str != null)
                    return str.toString();
            }
        }
        // Also reached when a text/plain clip has no item with text; a RuntimeException from the
        // conversion is swallowed and gives null.
        String str = getHtml();
        if (str != null){
            try{
                @SuppressWarnings("deprecation") Spanned text = Html.fromHtml(str);
                if (text != null)
                    return text.toString();
            }catch (RuntimeException e){
                /* Ignore */
            }
        }
        return null;
    }

    /**
     * Same as setPlainText, but with a caller-supplied context instead of App.sActivity.
     */
    @SuppressWarnings("unused")
    public static void copyPlainText(Context context, String text){
        setClip(context, "text", null, text, null, null);
    }

    /**
     * Answers from the clip description alone, without reading contents. Type 0 accepts text/plain
     * or, from API level 16, text/html, matching what getPlainText can convert. Types 1 and 2 test
     * the date and numeric MIME types. Any other value, an empty clipboard or a null App.sActivity
     * gives false.
     */
    @Keep
    @SuppressWarnings({"deprecation"})
    public static boolean hasType(int type) {
        if (App.sActivity != null) {
            ClipboardManager _cm = (ClipboardManager) App.sActivity.getSystemService(Activity.CLIPBOARD_SERVICE);
            if (_cm != null && _cm.hasPrimaryClip()) {
                ClipDescription descr = _cm.getPrimaryClipDescription();
                switch (type) {
                    case 0: // plain text
                        if (descr.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
                            return true;
                        if (Build.VERSION.SDK_INT >= 16
                                && descr.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))
                            return true;
                        break;
                    case 1: {
                        return descr.hasMimeType("com.e1c.mobile/date");
                    }
                    case 2: {
                        return descr.hasMimeType("com.e1c.mobile/numeric");
                    }
                    default:
                        return false;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unused")
    public static native void NativeOnClipboardChange();

    /**
     * Enabling registers the shared listener once; disabling unregisters it and clears the field,
     * so a later enable registers afresh. A call that repeats the current state does nothing.
     */
    @Keep
    @SuppressWarnings("deprecation")
    public static void setClipboardListener(boolean enable){
        ClipboardManager cm = (ClipboardManager)App.sActivity.getSystemService(Activity.CLIPBOARD_SERVICE);
        if (enable){
            if (primaryClipListener == null){
                primaryClipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        NativeOnClipboardChange();
                    }
                };
                cm.addPrimaryClipChangedListener(primaryClipListener);
            }
        }else{
            if (primaryClipListener != null){
                cm.removePrimaryClipChangedListener(primaryClipListener);
                primaryClipListener = null;
            }
        }
    }

    /**
     * Stores value as text and contentPath in the URI. getDate returns only the URI's last
     * segment, so a contentPath containing '/' comes back as its last part only.
     */
    @Keep
    public static void setDate(String contentPath, String value){
        setClip(App.sActivity, "date", contentPath, value, "com.e1c.mobile/date", null);

    }

    /**
     * html becomes the item's HTML text and text its plain text; below API level 16 only the plain
     * text is kept.
     */
    @Keep
    public static void setHtmlText(String html, String text){
        setClip(App.sActivity, "html", null, text, ClipDescription.MIMETYPE_TEXT_HTML, html);
    }

    @Keep
    public static void setNumeric(String contentPath, String value){
        setClip(App.sActivity, "numeric", contentPath, value, "com.e1c.mobile/numeric", null);

    }

    @Keep
    public static void setPlainText(String value){
        setClip(App.sActivity, "text", null, value, null, null);
    }


    /**
     * Returns null unless the description lists type. Because setClip always adds text/plain, a
     * custom-typed clip also matches a text/plain request.
     */
    private static ClipData getClipData(String type){
        ClipData clip = null;

        if (App.sActivity != null) {
            ClipboardManager _cm = (ClipboardManager) App.sActivity.getSystemService(Activity.CLIPBOARD_SERVICE);
            if (_cm != null && _cm.hasPrimaryClip()) {
                ClipDescription clipDescr = _cm.getPrimaryClipDescription();
                if (clipDescr.hasMimeType(type))
                    clip = _cm.getPrimaryClip();
            }
        }
        return clip;
    }
}

/*
 * Checks the Clipboard helpers against the system clipboard of a running App. Each test writes
 * through one setter and reads back through the matching getter. hasType is then checked with 0
 * for plain text, 1 for date and 2 for numeric. Change notices appear in Engine.calls, which setup
 * clears.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    @Before
    public void startApp() {
        Engine.reset();
        // Clipboard works through the running App; App.sActivity is read below for the clipboard
        // service.
        Robolectric.buildActivity(App.class).setup();
    }

    @Test
    public void plainText() {
        Clipboard.setPlainText("plain");
        assertEquals("plain", Clipboard.getPlainText());
        assertTrue(Clipboard.hasType(0));
        assertFalse(Clipboard.hasType(1));
        assertFalse(Clipboard.hasType(2));
        // Plain text alone gives no HTML.
        assertNull(Clipboard.getHtml());
    }

    @Test
    public void htmlAndThePlainTextTakenFromIt() {
        // The second argument is the plain text stored with the HTML, and getPlainText returns it.
        Clipboard.setHtmlText("<b>bold</b> text", "bold text");
        assertEquals("<b>bold</b> text", Clipboard.getHtml());
        assertEquals("bold text", Clipboard.getPlainText());

        // Another app's clip that offers only HTML.
        ClipboardManager cm = (ClipboardManager) App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The item's text is empty and only HTML is offered, so the plain text has to come from
        // the HTML with its tags removed; trim allows for surrounding whitespace.
        cm.setPrimaryClip(new ClipData("html", new String[] { ClipDescription.MIMETYPE_TEXT_HTML },
                new ClipData.Item("", "<p>only <i>html</i></p>")));
        assertEquals("only html", Clipboard.getPlainText().trim());
        assertTrue(Clipboard.hasType(0));
    }

    @Test
    public void dateAndNumeric() {
        // The first argument is what getDate returns; a date clip has no numeric value.
        Clipboard.setDate("20261216120000", "16.12.2026 12:00:00");
        assertEquals("20261216120000", Clipboard.getDate());
        assertTrue(Clipboard.hasType(1));
        assertNull(Clipboard.getNumeric());

        // A numeric clip replaces the date: type 1 is gone, and no clip ever has type 3.
        Clipboard.setNumeric("12.5", "12,5");
        assertEquals("12.5", Clipboard.getNumeric());
        assertTrue(Clipboard.hasType(2));
        assertFalse(Clipboard.hasType(1));
        assertFalse(Clipboard.hasType(3));
    }

    @Test
    public void listenerReportsChangesUntilDisabled() {
        Clipboard.setClipboardListener(true);
        Clipboard.setPlainText("one");
        // One change while listening gives exactly one notice.
        assertEquals(1, Engine.calls.size());

        Clipboard.setClipboardListener(false);
        Clipboard.setPlainText("two");
        // After the listener is off, the second change adds nothing, so only the first notice
        // remains.
        assertEquals("[NativeOnClipboardChange]", Engine.calls.toString());
    }
}

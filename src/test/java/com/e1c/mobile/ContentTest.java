/*
 * Checks ContentFileStat and SMSLogImpl against a fake ContentProvider registered under the files,
 * sms and mms authorities. Store answers each query from a fixed table chosen by authority, path
 * and selection, and it serves files from the app's files directory by the URI's last segment.
 * setUp registers the providers and writes the files that openFile returns. Each test then reads
 * rows through the code under test and compares the strings recorded in Engine.calls. Store.dir is
 * static because Robolectric creates the provider instances itself.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /** The device's stores as the run sets them up: rows per path, files per row. */
    public static class Store extends ContentProvider {
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            // The key joins authority, path and selection, so a query with no selection ends in
            // "?null", as the mms case expects.
            String where = uri.getAuthority() + "/" + String.join("/", path) + "?" + selection;
            if (uri.getAuthority().equals("files")) {
                MatrixCursor c = new MatrixCursor(new String[] { "_id", "_display_name", "_data", "_size", "date_added", "date_modified" });
                // Every files query gets the same columns, but only images paths get rows: the
                // collection URI lists rows 7 and 8, a longer path such as images/8 gets row 8
                // alone, and videos gets none.
                if (path.get(0).equals("images")) {
                    if (path.size() == 1) c.addRow(new Object[] { 7, "a.png", null, 1234, 100, 200 });
                    c.addRow(new Object[] { 8, "b.png", "/sdcard/b.png", 99, 300, 400 });
                }
                return c;
            }
            // Unmatched sms or mms queries return null rather than an empty cursor.
            switch (where) {
                case "sms/?" + "type=1":
                    MatrixCursor sms = new MatrixCursor(new String[] { "address", "date", "date_sent", "body", "type", "read" });
                    sms.addRow(new Object[] { "+100", 2000, 1000, "hi", 1, 0 });
                    return sms;
                case "mms/?null":
                    MatrixCursor mms = new MatrixCursor(new String[] { "_id", "date", "date_sent", "msg_box", "read" });
                    mms.addRow(new Object[] { "5", 3000, 2500, 2, 1 });
                    return mms;
                case "mms/5/addr?msg_id=5":
                    MatrixCursor addr = new MatrixCursor(new String[] { "address" });
                    addr.addRow(new Object[] { "+200" });
                    addr.addRow(new Object[] { "+300" });
                    return addr;
                case "mms/part?mid=5":
                    MatrixCursor parts = new MatrixCursor(new String[] { "_id", "ct", "_data", "text" });
                    // Part 1 carries inline text, part 2 keeps its text in a file, and part 3 is
                    // an image; the asserts expect the texts joined into the record and only the
                    // image reported as an attachment.
                    parts.addRow(new Object[] { "1", "text/plain", null, "inline " });
                    parts.addRow(new Object[] { "2", "text/plain", "/parts/2", null });
                    parts.addRow(new Object[] { "3", "image/png", "/parts/3", null });
                    return parts;
                default:
                    return null;
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws IOException {
        Engine.reset();
        App app = Robolectric.buildActivity(App.class).setup().get();
        // Store.dir must point at the files directory before any test reads a file through the
        // providers.
        Store.dir = app.getFilesDir();
        Robolectric.setupContentProvider(Store.class, "files");
        Robolectric.setupContentProvider(Store.class, "sms");
        Robolectric.setupContentProvider(Store.class, "mms");
        // Files named 2, 3 and 8 are what openFile serves for MMS parts 2 and 3 and for image row
        // 8.
        write("2", "part\ntwo");
        write("3", "PNG");
        Bitmap image = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(Store.dir, "8"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void write(String name, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(Store.dir, name))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void walksTheRowsOfAContentUri() {
        ContentFileStat stat = ContentFileStat.open("content://files/images");
        assertEquals("content://files/images/7", stat.getFirst());
        // Size and dates come from the current row's _size, date_added and date_modified, and row
        // 7 has no _data, so getData is null.
        assertEquals(1234, stat.getSize());
        assertEquals(100, stat.getCreatedDate());
        assertEquals(200, stat.getModifiedDate());
        assertNull(stat.getData());
        assertEquals("content://files/images/8", stat.getNext());
        assertEquals("/sdcard/b.png", stat.getData());
        assertNull(stat.getNext());
        stat.close();
        // Once closed, the getters fall back to 0.
        assertEquals(0, stat.getSize());
    }

    @Test
    public void thumbnailOfAnImageRow() {
        ContentFileStat stat = ContentFileStat.open("content://files/images/8");
        assertNull(stat.getFirst());
        Bitmap thumbnail = stat.getThumbnail();
        assertNotNull(thumbnail);
        // Only the longer side is checked: the 640 by 480 source must come down to 320 on its
        // larger edge.
        assertEquals(320, Math.max(thumbnail.getWidth(), thumbnail.getHeight()));
        stat.close();
    }

    @Test
    public void anEmptyCursorGivesTheDotUriAndCloses() {
        ContentFileStat stat = ContentFileStat.open("content://files/videos");
        // With no rows, getFirst returns the URI with "/." appended, and the next call gives null.
        assertEquals("content://files/videos/.", stat.getFirst());
        assertNull(stat.getNext());
    }

    @Test
    public void smsFoundBySelectionReachTheEngine() {
        SMSLogImpl.doFindQuery("type=1", 9);
        // The values follow the sms row: address, date 2000, date_sent 1000 and body, then type 1
        // mapped to box 0 and read 0.
        assertEquals("[addRecordToResult 9 +100 2000 1000 hi 0 0]", Engine.calls.toString());
    }

    @Test
    public void samsungSwapsTheDates() {
        ShadowBuild.setManufacturer("samsung");
        SMSLogImpl.doFindQuery("type=1", 9);
        // With that manufacturer set, the same row reports 1000 before 2000, so date and date_sent
        // are exchanged.
        assertEquals("[addRecordToResult 9 +100 1000 2000 hi 0 0]", Engine.calls.toString());
    }

    @Test
    public void mmsWithRecipientsTextAndAttachments() throws Exception {
        SMSLogImpl.findAllMMS(4);
        // Both addr rows become recipients, part 1's text is joined to part 2's file with its
        // newline dropped to give "inline parttwo", msg_box 2 maps to 5 and read stays 1.
        assertEquals("[addMMSRecord 4 5 [+200, +300] 3000 2500 inline parttwo 5 1]", Engine.calls.toString());

        Engine.calls.clear();
        loadAttachments("5", 4);
        assertEquals("[addMMSAttachment 4 image/png PNG]", Engine.calls.toString());
    }

    @Test
    public void messageBoxesMapBothWays() throws Exception {
        java.lang.reflect.Method toAndroid = SMSLogImpl.class.getDeclaredMethod("getAndroidSMSType", int.class);
        toAndroid.setAccessible(true);
        int[] android = { 1, 2, 3, 4, 5, 6 };
        int[] engine = { 0, 5, 1, 2, 3, 4 };
        // Android boxes 1 to 6 map to engine values 0, 5, 1, 2, 3, 4 and back again; unknown input
        // falls to 0 one way and to "1" the other.
        for (int i = 0; i < android.length; i++) {
            assertEquals(engine[i], SMSLogImpl.mapMessageBox(android[i]));
            assertEquals(String.valueOf(android[i]), toAndroid.invoke(null, engine[i]));
        }
        assertEquals(0, SMSLogImpl.mapMessageBox(9));
        assertEquals("1", toAndroid.invoke(null, 9));
    }

    /** loadAttachments is private: the engine calls it through JNI. */
    private static void loadAttachments(String msgId, long resultId) throws ReflectiveOperationException {
        java.lang.reflect.Method m = SMSLogImpl.class.getDeclaredMethod("loadAttachments", String.class, long.class);
        m.setAccessible(true);
        m.invoke(null, msgId, resultId);
    }
}

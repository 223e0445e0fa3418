/*
 * Walks the rows of a content URI query, such as MediaStore items, and reports file facts for the
 * current row. open runs the query once and caches the indexes of the MediaColumns it needs, with
 * -1 for absent ones. getFirst and getNext move the shared cursor and return a per-row URI; the
 * getters then read that row. The id saved while moving is what getThumbnail uses. close releases
 * the cursor, after which getData, the size and date getters and the iteration methods return 0 or
 * null.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;

class ContentFileStat {
    private String source;
    private Uri uri;
    /**
     * Owned by this object and released by close; null once closed.
     */
    private Cursor cursor;
    /**
     * Row id last read by getFirst or getNext; 0 until then.
     */
    private long id;

    /**
     * Indexes resolved once in open; -1 means the query result lacks that column, and the matching
     * getter returns its empty value or falls back.
     */
    private int idColumn;
    private int displayNameColumn;
    private int dataColumn;
    private int sizeColumn;
    private int dateAddedColumn;
    private int dateModifiedColumn;

    /**
     * Decodes the image at uri to fit within maxSize on both sides, keeping the aspect ratio. A
     * bounds-only first pass reads the dimensions, and the stream is then reopened because that
     * pass consumed it. Any Throwable closes the open stream and gives null.
     */
    private Bitmap decodeScaledBitmap(ContentResolver contentResolver,
                                      Uri uri,
                                      int maxSize)
    {
        InputStream inStream = null;

        try{
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            opts.inJustDecodeBounds = true;
            inStream = contentResolver.openInputStream(uri);
            BitmapFactory.decodeStream(inStream, null, opts);
            assert inStream != null;
            inStream.close();

            inStream = contentResolver.openInputStream(uri);

            int needSubsample = 0;
            if (!opts.mCancel
                    && opts.outWidth != -1
                    && opts.outHeight != -1)
            {
                // Takes the smaller size ratio rounded down to an even number. For example,
                // 4000x3000 with maxSize 320 gives min(12, 9) = 9, rounded to 8, decoding about
                // 500x375.
                needSubsample = Math.min(opts.outWidth / maxSize, opts.outHeight /maxSize) / 2 * 2;
            }
            Bitmap resultSample;
            // A factor below 2 means one side is under twice maxSize, so the image is decoded at
            // full size and only scaled afterwards.
            if (needSubsample >= 2) {
                opts.inSampleSize = needSubsample;
                opts.inJustDecodeBounds = false;
                opts.inDither = false;
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                resultSample = BitmapFactory.decodeStream(inStream, null, opts);
            } else {
                resultSample = BitmapFactory.decodeStream(inStream);
            }
            assert inStream != null;
            inStream.close();
            inStream = null;
            if (resultSample == null)
                return null;
            // Scales by the smaller ratio so both sides end at most maxSize: 500x375 gives 0.64
            // and 320x240. Smaller images are enlarged, so 160x100 becomes 320x200.
            float scale = Math.min((float)maxSize / resultSample.getWidth(), (float)maxSize/ resultSample.getHeight());
            Bitmap result = Bitmap.createScaledBitmap(resultSample,
                    Math.round((float)resultSample.getWidth() * scale),
                    Math.round((float)resultSample.getHeight() * scale),
                    true);
            return result;
        }catch (Throwable e){
            if (inStream != null)
                try {
                    inStream.close();
                } catch (IOException e1) {
                    /*ignore*/
                }
        }
        return null;
    }


    /**
     * Returns null when the query gives no cursor or throws. getColumnIndex yields -1 for missing
     * columns, which the getters check.
     */
    @Keep
    public static ContentFileStat open(String source){
        ContentFileStat result = null;
        Uri sourceUri = Uri.parse(source);
        try {
            Cursor cursor = App.sActivity.getContentResolver().query(sourceUri, null, null,null, null);
            if (cursor != null){
                result = new ContentFileStat();
                result.source = source;
                result.uri = sourceUri;
                result.cursor = cursor;
                result.idColumn = result.cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                result.displayNameColumn = result.cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                result.dataColumn = result.cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                result.sizeColumn = result.cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                result.dateAddedColumn = result.cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
                result.dateModifiedColumn = result.cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
            }
        }catch (Exception e){
            result = null;
        }
        return result;
    }

    @Keep
    public void close(){
        if (cursor != null){
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Reads DATE_ADDED from the current row, so getFirst or getNext must have positioned the
     * cursor; gives 0 when closed or the column is missing.
     */
    @Keep
    public long getCreatedDate(){
        long value = 0;
        if (cursor != null && dateAddedColumn != -1){
            value = cursor.getLong(dateAddedColumn);
        }
        return value;
    }

    /**
     * Falls back to DISPLAY_NAME when no DATA column exists, so the result may be a bare name
     * rather than a path.
     */
    @Keep
    public String getData(){
        if (cursor != null){
            int columnNo = dataColumn != -1 ? dataColumn : displayNameColumn;
            if (columnNo != -1) {
                String value = cursor.getString(columnNo);
                return value;
            }
        }
        return null;
    }

    /**
     * Starts iteration. With rows, it moves to the first and returns the source URI with the row
     * id appended: a source ending in /media with id 42 gives .../media/42. It returns null when
     * there is no id column, no last segment, or the last segment already equals the id. With no
     * rows it closes the cursor and appends '.'.
     */
    @Keep
    public String getFirst(){
        if (cursor != null){
            Uri uri;
            if (cursor.getCount() > 0){
                if (!cursor.moveToFirst())
                    return null;
                if (idColumn == -1)
                    return null;
                id = cursor.getLong(idColumn);
                String idStr = Long.toString(id);
                String lastPath = this.uri.getLastPathSegment();
                if (lastPath == null || lastPath.compareTo(idStr) == 0)
                    return null;
                uri = Uri.withAppendedPath(this.uri, idStr);
            }else{
                // After this close, the cursor-based getters return their empty values.
                close();
                uri = Uri.withAppendedPath(this.uri, ".");
            }
            return uri.toString();
        }
        return null;
    }

    @Keep
    public long getModifiedDate(){
        long value = 0;
        if (cursor != null && dateModifiedColumn != -1){
            value = cursor.getLong(dateModifiedColumn);
        }
        return value;
    }

    /**
     * Builds each row's URI like getFirst. Returns null past the last row, without an id column,
     * or when the source's last segment equals the id.
     */
    @Keep
    public String getNext(){
        if (cursor != null && cursor.moveToNext()){
            if (idColumn == -1)
                return null;

            id = cursor.getLong(idColumn);
            String idStr = Long.toString(id);
            String lastPath = uri.getLastPathSegment();
            if (lastPath == null || lastPath.compareTo(idStr) == 0)
                return null;
            return Uri.withAppendedPath(uri, idStr).toString();
        }
        return null;
    }


    @Keep
    public long getSize(){
        return cursor != null && sizeColumn != -1 ? cursor.getLong(sizeColumn) : 0;
    }

    /**
     * Chooses video or image handling from the MIME type the resolver reports for the source URI,
     * not for the row. Both first ask MediaStore for a MINI_KIND thumbnail of the id saved by the
     * last getFirst or getNext. Video falls back to ThumbnailUtils on the path from getData;
     * images fall back to decodeScaledBitmap of the source URI at 320 pixels.
     */
    @Keep
    @SuppressWarnings("deprecation")
    public Bitmap getThumbnail(){
        Bitmap image;

        ContentResolver contentResolver = App.sActivity.getContentResolver();
        String type = contentResolver.getType(uri);
        boolean video = type != null && type.startsWith("video/");
        if (video){
            image = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
            if (image == null){
                image = ThumbnailUtils.createVideoThumbnail(getData(), MediaStore.Video.Thumbnails.MINI_KIND);
            }
        }else{
            image = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
            if (image == null)
                image = decodeScaledBitmap(contentResolver, uri, 320);
        }
        return image;
    }
}

// Stand-in for the barcode scanner screen piece that CameraManager calls, under its short name.
// The handler that asks for preview frames and decodes them: Data Matrix through the bundled
// detector and zxing core's decoder, other formats through zxing core's reader.
package com.google.zxing.client.android;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.decoder.Decoder;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

public class d extends Handler {
    static final int DECODE = 1;
    /** The reader's formats: all but Data Matrix, which only the bundled detector reads. */
    private static final Map<DecodeHintType, ?> OTHER_FORMATS = Collections.singletonMap(
            DecodeHintType.POSSIBLE_FORMATS, EnumSet.complementOf(EnumSet.of(BarcodeFormat.DATA_MATRIX)));

    private final CaptureActivity activity;
    private final CaptureActivity.b camera;

    d(CaptureActivity activity, CaptureActivity.b camera) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.camera = camera;
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what == com.google.zxing.client.android.a.b.restart_preview) {
            camera.a(this, DECODE);
        } else if (message.what == DECODE) {
            Result result = decode((byte[]) message.obj, message.arg1, message.arg2);
            if (result != null) activity.handleDecode(result);
            else camera.a(this, DECODE);
        }
    }

    /** Decodes the part of the frame inside the framing rectangle; null when it holds no code. */
    Result decode(byte[] frame, int width, int height) {
        Rect framing = camera.Tt();
        Rect rect = framing == null ? new Rect() : new Rect(framing);
        if (!rect.intersect(0, 0, width, height)) rect.set(0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(frame, width, height,
                rect.left, rect.top, rect.width(), rect.height(), false)));
        try {
            DecoderResult code = new Decoder().decode(
                    new com.google.zxing.c.b.a(bitmap.getBlackMatrix()).Tl().getBits());
            return new Result(code.getText(), code.getRawBytes(), null, BarcodeFormat.DATA_MATRIX);
        } catch (ReaderException ignored) {
        }
        try {
            return new MultiFormatReader().decode(bitmap, OTHER_FORMATS);
        } catch (ReaderException e) {
            return null;
        }
    }
}

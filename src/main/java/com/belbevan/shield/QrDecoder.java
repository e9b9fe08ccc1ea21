/*
 * Reads the text of a QR code from a picture with ZXing's core reader: the bitmap's pixels become
 * a luminance source, a hybrid binarizer turns them black and white, and QRCodeReader decodes
 * them. Returns null when the bitmap is null or holds no readable code.
 */
package com.belbevan.shield;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;

final class QrDecoder {
    private QrDecoder() {}

    /** 解出图里二维码的文字；没码、太糊或图为空返回 null */
    static String decode(Bitmap bmp) {
        if (bmp == null) return null;
        try {
            int w = bmp.getWidth(), h = bmp.getHeight();
            int[] px = new int[w * h];
            bmp.getPixels(px, 0, w, 0, 0, w, h);
            BinaryBitmap bb = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
            // TRY_HARDER searches more thoroughly, since the pictures are often phone photos.
            return new QRCodeReader().decode(bb, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (Exception e) { return null; }
    }
}

/*
 * Decodes an image behind a content Uri into a downscaled Bitmap turned upright from its EXIF
 * orientation tag, and asks the media scanner to index a saved JPEG file. decodeSampled opens the
 * Uri twice: once reading only the bounds to pick a power-of-two sample size, then for the real
 * decode. It hands the bitmap to applyExifRotation, which opens the Uri a third time for the EXIF
 * reader. Failures surface as null from decodeSampled or as the unrotated bitmap from
 * applyExifRotation, not as exceptions.
 */
package com.im.app.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.InputStream;

public class ImageUtil {

    /** 解码内容 Uri 为位图（按最长边缩放采样）并按 EXIF 修正方向 */
    public static Bitmap decodeSampled(Context ctx, Uri uri, int reqMaxDim) {
        if (ctx == null || uri == null) return null;
        AssetFileDescriptor afd = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            afd = ctx.getContentResolver()
                    .openAssetFileDescriptor(uri, "r");
            if (afd == null) return null;
            // Bounds-only pass that allocates no pixels; a stream that is not a decodable image
            // leaves outWidth and outHeight at zero or below, which the next check turns into
            // null.
            BitmapFactory.decodeStream(afd.createInputStream(), null, opts);
            afd.close();
            if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;

            int sample = 1;
            int max = Math.max(opts.outWidth, opts.outHeight);
            // Doubles until the longest side divided by the sample fits reqMaxDim. For a 4000x3000
            // image with reqMaxDim 1080: 4000/1 and 4000/2=2000 are too large, 4000/4=1000 fits,
            // so sample is 4 and the bitmap is about 1000x750.
            while (max / sample > reqMaxDim) {
                sample *= 2;
            }

            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            // The first stream was consumed by the bounds pass, so the Uri is reopened for the
            // full decode.
            afd = ctx.getContentResolver().openAssetFileDescriptor(uri, "r");
            if (afd == null) return null;
            Bitmap bmp = BitmapFactory.decodeStream(afd.createInputStream(), null, opts);
            afd.close();
            if (bmp == null) return null;

            return applyExifRotation(ctx, uri, bmp);
        } catch (Throwable e) {
            // Closing twice is harmless; this frees the descriptor a failed decode left open.
            if (afd != null) try { afd.close(); } catch (Exception ignored) {}
            return null;
        }
    }

    private static Bitmap applyExifRotation(Context ctx, Uri uri, Bitmap bmp) {
        // ExifInterface(InputStream) exists only from API 24, so older devices get the bitmap
        // exactly as decoded.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return bmp;
        InputStream is = null;
        try {
            is = ctx.getContentResolver().openInputStream(uri);
            if (is == null) return bmp;
            ExifInterface exif = new ExifInterface(is);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            int rotate = 0;
            // Only the three pure rotations are handled; mirrored or transposed orientations, and
            // the normal default, return the bitmap unchanged.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    return bmp;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            Bitmap rotated = Bitmap.createBitmap(bmp, 0, 0,
                    bmp.getWidth(), bmp.getHeight(), matrix, true);
            // createBitmap can hand back the source itself, so the source is recycled only when a
            // new bitmap was made; the caller must not use the bitmap it passed in afterwards.
            if (rotated != bmp) {
                bmp.recycle();
            }
            return rotated;
        } catch (Throwable e) {
            return bmp;
        } finally {
            if (is != null) try { is.close(); } catch (Exception ignored) {}
        }
    }

    /** 触发媒体库扫描，使 JPEG 文件在系统相册可见 */
    public static void scanIntoGallery(Context ctx, File file) {
        // The MIME type is fixed to JPEG whatever the file holds, and no completion listener is
        // given, so the call returns without waiting for the scan.
        if (ctx == null || file == null) return;
        try {
            MediaScannerConnection.scanFile(ctx,
                    new String[]{file.getAbsolutePath()},
                    new String[]{"image/jpeg"}, null);
        } catch (Throwable ignored) {}
    }
}

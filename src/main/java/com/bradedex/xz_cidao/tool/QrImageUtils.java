/*
 * Makes QR code bitmaps with ZXing and frames them in a rounded border, captures a view as a
 * bitmap, and saves images to the system gallery. The save path starts in showSaveQrDialog, which
 * shows a remote image through Fresco in a MaterialDialog. On Save, saveImageFromUri fetches the
 * decoded bitmap, saveImageToGallery inserts it into MediaStore, and scanMediaFile turns the
 * returned content URI into a file path and broadcasts a media scan. Each outcome is reported with
 * a toast.
 */
package com.bradedex.xz_cidao.tool;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.bradedex.xz_cidao.R;

import java.io.File;
import java.util.Calendar;
import java.util.Hashtable;

public class QrImageUtils {

    /**
     * The output grows by the border on each side, so a 400x400 image with borders 10 and 10
     * becomes 420x420. A rounded rectangle of radius 10 in borderColor fills the whole canvas, so
     * only its four corners stay white. A null bitmap gives null.
     */
    public static Bitmap addRoundedBorder(Bitmap bitmap, int horizontalBorder, int verticalBorder, int borderColor) {
        if (bitmap == null) return null;
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int targetWidth = width + 2 * horizontalBorder;
        int targetHeight = height + 2 * verticalBorder;

        Bitmap out = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        Paint mPaint = new Paint();
        mPaint.setColor(borderColor);
        RectF rectBorder = new RectF(0, 0, targetWidth, targetHeight);
        canvas.drawRoundRect(rectBorder, 10, 10, mPaint);

        // The bracketed term is always 0, because targetWidth is width plus twice
        // horizontalBorder, so the image is drawn exactly at the border offsets.
        float left = horizontalBorder + (targetWidth - width - 2 * horizontalBorder) / 2.0f;
        float top = verticalBorder + (targetHeight - height - 2 * verticalBorder) / 2.0f;

        canvas.drawBitmap(bitmap, left, top, null);
        canvas.save();
        canvas.restore();
        return out;
    }

    /**
     * Encodes the text as UTF-8 with error correction level M and a one-module quiet zone at the
     * requested square size; a WriterException is printed and gives null.
     */
    public static Bitmap createQrCode(String qrCodeContent, int size) {
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_RECTANGLE);
            hints.put(EncodeHintType.MARGIN, 1);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            BitMatrix bitMatrix = new QRCodeWriter().encode(qrCodeContent, BarcodeFormat.QR_CODE, size, size, hints);
            // Row-major ARGB buffer where index y*size+x holds opaque black for a set module and
            // opaque white otherwise.
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * size + x] = 0xff000000;
                    } else {
                        pixels[y * size + x] = 0xffffffff;
                    }

                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the MediaStore DATA column only when the query yields exactly one row, else null;
     * getColumnIndexOrThrow throws IllegalArgumentException if that column is absent. The finally
     * block closes the cursor on every path.
     */
    public static String getFilePathFromUri(Activity activity, Uri contentUri) {
        if (contentUri == null) return null;
        String result = null;
        Cursor cursor = activity.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    result = cursor.getString(idx);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * A 400-pixel code plus a 10-pixel border gives 420x420; if encoding fails, the null passes
     * through addRoundedBorder unchanged.
     */
    public static Bitmap createDefaultQrCode(String content) {
        Bitmap qrcode = createQrCode(content, 400);
        qrcode = QrImageUtils.addRoundedBorder(qrcode, 10, 10, 0xFF4B7EB8);
        return qrcode;
    }

    /**
     * Enables the drawing cache for a while with a transparent background, destroying any cache
     * built with another background so the rebuild uses the new one. Both view settings are
     * restored on every path; the result is null when the view yields no cache.
     */
    public static Bitmap captureViewBitmap(View v) {
        v.clearFocus();
        v.setPressed(false);
        // ------------------------------- 缓存获取 图片 begin
        final boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);
        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(0);
        if (color != 0)
            v.destroyDrawingCache();
        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        if (cacheBitmap == null) {
            v.setWillNotCacheDrawing(willNotCache);
            v.setDrawingCacheBackgroundColor(color);
            return null;
        }

        // Copied before destroyDrawingCache because that call releases the cache bitmap.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
        // -------------------------------- 缓存获取 图片 end
        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);
        return bitmap;
    }

    public static void saveImageToGallery(Activity activity, Bitmap bitmap) {
        // insertImage returns a content URI string, or null on failure; the title is "IMG_"
        // followed by the Date string of the current moment.
        String picUrl = MediaStore.Images.Media.insertImage(activity.getContentResolver(),
                bitmap, "IMG_" + Calendar.getInstance().getTime(), "");
        if (TextUtils.isEmpty(picUrl)) {
            AppUtils.showLongToast("图片保存失败，请重试");
        } else {
            QrImageUtils.scanMediaFile(activity, picUrl);
            AppUtils.showLongToast("二维码已保存到系统相册，打开微信选取图片扫描即可");
        }
    }

    public static void saveImageFromUri(Activity activity, Uri uri) {
        ImageRequest imageRequest = ImageRequestBuilder
            .newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        DataSource<CloseableReference<CloseableImage>>
                dataSource = imagePipeline.fetchDecodedImage(imageRequest, activity);

        // With progressive rendering, partial results can arrive before the final one, so only a
        // finished source is saved. The bitmap is saved before the reference is closed in finally,
        // which keeps it valid while it is written. CallerThreadExecutor runs these callbacks on
        // the thread that delivers the result.
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                if (!dataSource.isFinished()) {
                    return;
                }
                CloseableReference<CloseableImage> imageReference = dataSource.getResult();
                if (imageReference != null) {
                    try {
                        CloseableImage closeableImage = imageReference.get();
                        if (closeableImage instanceof CloseableBitmap) {
                            CloseableBitmap closeableBitmap = (CloseableBitmap) closeableImage;
                            Bitmap bitmap = closeableBitmap.getUnderlyingBitmap();
                            saveImageToGallery(activity, bitmap);
                        }
                    } finally {
                        CloseableReference.closeSafely(imageReference);
                    }
                }
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // handle failure
                AppUtils.showLongToast(activity.getString(R.string.failed_to_save_qrcode));
            }
        }, CallerThreadExecutor.getInstance());
    }

    public static void scanMediaFile(Activity activity, String mediaFileUrl) {
        // A content URI that does not resolve to exactly one row with a path gets the same failure
        // toast as a failed fetch.
        String filePath = getFilePathFromUri(activity, Uri.parse(mediaFileUrl));
        if (TextUtils.isEmpty(filePath)) {
            AppUtils.showLongToast(activity.getString(R.string.failed_to_save_qrcode));
            return;
        }
        Uri localPictureUri = Uri.fromFile(new File(filePath));
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(localPictureUri);
        activity.sendBroadcast(mediaScanIntent);
    }

    public static void showSaveQrDialog(Activity activity, String QrUrl) {
        // A null or empty URL returns without showing a dialog.
        if (TextUtils.isEmpty(QrUrl)) return;
        View targetView = LayoutInflater.from(activity).inflate(R.layout.dialog_item_image_view, null, false);
        SimpleDraweeView draweeView = targetView.findViewById(R.id.draweeView);
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(activity.getResources())
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY)
                .build();
        draweeView.setHierarchy(hierarchy);
        final Uri uri = Uri.parse(QrUrl);

        BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id,
                                        @Nullable ImageInfo imageInfo,
                                        @Nullable Animatable animatable) {
                if (imageInfo == null) {
                    return;
                }
                // Sizes the view to the loaded image, so a 400x600 image gives an aspect ratio of
                // about 0.667.
                float aspectRatio = 1.0f * imageInfo.getWidth() / imageInfo.getHeight();
                draweeView.setAspectRatio(aspectRatio);
            }
        };

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setUri(uri)
                .build();
        draweeView.setController(controller);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.title("保存二维码图片到相册，使用微信扫描即可")
                .titleColor(Color.parseColor("#4d4d4d"))
                .customView(targetView, false)
                .positiveText("保存")
                .negativeText("取消")
                .dismissListener(dialog1 -> Fresco.getImagePipeline().evictFromCache(uri))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        saveImageFromUri(activity, uri);
                    }
                });
        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }
}

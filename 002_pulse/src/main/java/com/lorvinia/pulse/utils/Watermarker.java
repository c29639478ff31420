package com.lorvinia.pulse.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Watermarker {

    private Bitmap mBitmap;
    private String mCopyrightInfo = null;
    /**
     * -1 means unset; 0 is top left, 2 bottom left, 3 bottom right, and 1 or any other value top
     * right.
     */
    private int mBitmapPos = -1;

    private int mOutWidth;
    private int mOutHeight;

    public Watermarker(int outWidth, int outHeight) {
        this.mOutWidth = outWidth;
        this.mOutHeight = outHeight;
    }

    public boolean setWatermark(Bitmap bitmap) {
        mBitmap = bitmap;
        // Passing null clears the image and returns false.
        return mBitmap != null;
    }

    public boolean setCopyrightInfo(String cpInfo) {
        // Null or empty text is rejected and any earlier text is kept.
        if (cpInfo == null || cpInfo.length() == 0) {
            return false;
        }
        else {
            this.mCopyrightInfo = cpInfo;
            return true;
        }
    }

    public void setWatermarkPos(int pos) {
        mBitmapPos = pos;
    }


    public Bitmap makeOutput() {

        // The bitmap starts fully transparent, so only the watermark and text have visible pixels.
        Bitmap newBitmap = Bitmap.createBitmap(mOutWidth, mOutHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);

        if (mBitmap != null) {
            Bitmap src = mBitmap;
            int srcWidth = src.getWidth();
            int srcHeight = src.getHeight();

            Paint bitmapPaint = new Paint();
            if (mBitmapPos == 0) {
                canvas.drawBitmap(src, 0, 0, bitmapPaint);
            }
            else if (mBitmapPos == 2) {
                canvas.drawBitmap(src, 0, mOutHeight - srcHeight, bitmapPaint);
            }
            else if (mBitmapPos == 3) {
                // With a 1280x720 output and a 200x100 image the image is drawn at (1080, 620); an
                // image larger than the output gets negative offsets and is clipped.
                canvas.drawBitmap(src, mOutWidth - srcWidth, mOutHeight - srcHeight, bitmapPaint);
            }
            else {  //  1
                canvas.drawBitmap(src, mOutWidth - srcWidth, 0, bitmapPaint);
            }
        }

        if (mCopyrightInfo != null) {
            Paint textPaint = new Paint();
            textPaint.setTextSize(35);
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.GRAY);

            Rect textBound = new Rect();
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

            // The baseline sits one descent above the bottom edge so that descenders stay inside;
            // with descent 9 and height 720 the baseline is at y 711, and the 35 px size does not
            // scale with the output.
            canvas.drawText(mCopyrightInfo, 0, mOutHeight - fontMetrics.descent, textPaint);
        }

        return newBitmap;
    }

}

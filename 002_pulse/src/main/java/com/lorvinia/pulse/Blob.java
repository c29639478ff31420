/*
 * Holds raw bytes for native calls. A bitmap is stored as PNG bytes behind a four-byte tag.
 * unwrapBitmap checks that tag before decoding, and data() returns the whole array with the tag
 * included.
 */
package com.lorvinia.pulse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * 一组字节数据
 */
public class Blob {
    /**
     * 包装一个位图
     *
     * @param bitmap 位图数据
     * @return 对象
     */
    public static Blob wrap(Bitmap bitmap){
        return new Blob(bitmap);
    }

    private byte[] mData;

    private Blob(byte[] data) {
        mData = data;
    }

    private Blob(Bitmap bitmap) {
        final ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bout);

        // The four tag bytes go first, so a 1000-byte PNG gives a 1004-byte array.
        mData = new byte[4 + bout.size()];
        mData[0] = 'b';
        mData[1] = 'm';
        mData[2] = 'p';
        mData[3] = '\0';
        final byte[] bytes = bout.toByteArray();
        System.arraycopy(bytes, 0, mData, 4, bytes.length);
    }

    public Bitmap unwrapBitmap() {
        // Data without the tag gives null and is never handed to the decoder.
        if (mData[0] != 'b' || mData[1] != 'm' || mData[2] != 'p' || mData[3] != '\0') {
            return null;
        }
        return BitmapFactory.decodeByteArray(mData, 4, mData.length - 4);
    }

    public byte[] data(){
        return mData;
    }
}

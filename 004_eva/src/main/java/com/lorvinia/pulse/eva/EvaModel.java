/*
 * Loads a model file through native code and exposes what native code reports about it:
 * replaceable text, image, video, mask and audio slots, plus width, height, frame rate and
 * duration in frames. create loads from a path, and createFromAsset first copies a bundled .eva
 * asset into an external cache folder and then loads that copy; both record a ModelType and pass
 * its numeric code to nativeCreate. The nested item classes are Parcelable carriers for the listed
 * slots. For images, videos and masks, the list calls add Java-side thumbnails after the native
 * call returns. The native model is released only in finalize.
 */
package com.lorvinia.pulse.eva;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.lasque.tusdkpulse.core.TuSdkContext;
import org.lasque.tusdkpulse.core.utils.FileHelper;

public class EvaModel {
    /**
     * Parcel order is id, nm, startTime, endTime, text, ioTimes; the Parcel constructor must read
     * in exactly the order writeToParcel writes, so a new field goes in the same position in both.
     */
    public static class TextReplaceItem implements Parcelable {
        public String id;
        public String nm;
        public long startTime;
        public long endTime;
        public String text;
        /**
         * Starts empty and readList appends to it, so a parceled item ends up holding exactly the
         * entries that were written.
         */
        public ArrayList<ItemIOTime> ioTimes = new ArrayList<>();

        public TextReplaceItem() {
        }

        protected TextReplaceItem(Parcel in) {
            id = in.readString();
            nm = in.readString();
            startTime = in.readLong();
            endTime = in.readLong();
            text = in.readString();
            in.readList(ioTimes, ItemIOTime.class.getClassLoader());
        }

        public static final Creator<TextReplaceItem> CREATOR = new Creator<TextReplaceItem>() {
            @Override
            public TextReplaceItem createFromParcel(Parcel in) {
                return new TextReplaceItem(in);
            }

            @Override
            public TextReplaceItem[] newArray(int size) {
                return new TextReplaceItem[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(nm);
            dest.writeLong(startTime);
            dest.writeLong(endTime);
            dest.writeString(text);
            dest.writeList(ioTimes);
        }
    }



    /**
     * Same layout as TextReplaceItem, but with resPath and a thumbnail Bitmap where text would be;
     * listReplaceableMaskAssets fills the thumbnail from a video frame of resPath.
     */
    public static class MaskReplaceItem implements Parcelable {
        public String id;
        public String nm;
        public long startTime;
        public long endTime;
        public String resPath;
        public Bitmap thumbnail;
        public ArrayList<ItemIOTime> ioTimes = new ArrayList<>();

        public MaskReplaceItem() {
        }

        protected MaskReplaceItem(Parcel in) {
            id = in.readString();
            nm = in.readString();
            startTime = in.readLong();
            endTime = in.readLong();
            resPath = in.readString();
            // A null thumbnail comes back as null, because writeParcelable writes a null marker
            // that readParcelable turns back into null.
            thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
            in.readList(ioTimes, ItemIOTime.class.getClassLoader());
        }

        public static final Creator<MaskReplaceItem> CREATOR = new Creator<MaskReplaceItem>() {
            @Override
            public MaskReplaceItem createFromParcel(Parcel in) {
                return new MaskReplaceItem(in);
            }

            @Override
            public MaskReplaceItem[] newArray(int size) {
                return new MaskReplaceItem[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(nm);
            dest.writeLong(startTime);
            dest.writeLong(endTime);
            dest.writeString(resPath);
            dest.writeParcelable(thumbnail, flags);
            dest.writeList(ioTimes);
        }
    }

    /**
     * Adds mix_weight right after resPath in the parcel order; there is no thumbnail.
     */
    public static class AudioReplaceItem implements Parcelable {
        public String id;
        public String nm;
        public long startTime;
        public long endTime;
        public String resPath;
        public float mix_weight;
        public ArrayList<ItemIOTime> ioTimes = new ArrayList<>();

        public AudioReplaceItem() {
        }

        protected AudioReplaceItem(Parcel in) {
            id = in.readString();
            nm = in.readString();
            startTime = in.readLong();
            endTime = in.readLong();
            resPath = in.readString();
            mix_weight = in.readFloat();
            in.readList(ioTimes, ItemIOTime.class.getClassLoader());
        }

        public static final Creator<AudioReplaceItem> CREATOR = new Creator<AudioReplaceItem>() {
            @Override
            public AudioReplaceItem createFromParcel(Parcel in) {
                return new AudioReplaceItem(in);
            }

            @Override
            public AudioReplaceItem[] newArray(int size) {
                return new AudioReplaceItem[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(nm);
            dest.writeLong(startTime);
            dest.writeLong(endTime);
            dest.writeString(resPath);
            dest.writeFloat(mix_weight);
            dest.writeList(ioTimes);
        }
    }

    /**
     * VideoReplaceItem parcels this by ordinal, so reordering or inserting constants changes what
     * an already written parcel decodes to; adding new constants only at the end keeps the old
     * ordinals.
     */
    public enum AssetType{
        kNORMAL,
        kIMAGE_ONLY,
        kVIDEO_ONLY,
        kIMAGE_VIDEO,
        kMASK,
        kTEXT,
        kAUDIO
    }
    /**
     * Used for both image and video slots; isVideo and type default to false and kNORMAL unless
     * whoever fills the item sets them.
     */
    public static class VideoReplaceItem implements Parcelable {
        public boolean isVideo = false;
        public AssetType type = AssetType.kNORMAL;
        public String id;
        public String nm;
        public long startTime;
        public long endTime;
        public int width;
        public int height;
        public String resPath;
        public Bitmap thumbnail;

        public RectF cropRect;
        public float mix_weight;
        public ArrayList<ItemIOTime> ioTimes = new ArrayList<>();

        public VideoReplaceItem() {
        }

        protected VideoReplaceItem(Parcel in) {
            // isVideo travels as one byte, and any nonzero byte reads as true.
            isVideo = in.readByte() != 0;
            id = in.readString();
            nm = in.readString();
            startTime = in.readLong();
            endTime = in.readLong();
            width = in.readInt();
            height = in.readInt();
            resPath = in.readString();
            thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
            // cropRect may be null and comes back as null, in the same way as the thumbnail.
            cropRect = in.readParcelable(RectF.class.getClassLoader());

            mix_weight = in.readFloat();

            // Reads the ordinal that writeToParcel wrote, so kMASK goes out as 4 and comes back as
            // kMASK; a value outside 0 to 6 throws ArrayIndexOutOfBoundsException.
            type = AssetType.values()[in.readInt()];
            in.readList(ioTimes, ItemIOTime.class.getClassLoader());
        }

        public static final Creator<VideoReplaceItem> CREATOR = new Creator<VideoReplaceItem>() {
            @Override
            public VideoReplaceItem createFromParcel(Parcel in) {
                return new VideoReplaceItem(in);
            }

            @Override
            public VideoReplaceItem[] newArray(int size) {
                return new VideoReplaceItem[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (isVideo ? 1 : 0));
            dest.writeString(id);
            dest.writeString(nm);
            dest.writeLong(startTime);
            dest.writeLong(endTime);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeString(resPath);
            dest.writeParcelable(thumbnail, flags);
            dest.writeParcelable(cropRect, flags);
            dest.writeFloat(mix_weight);
            // A type set to null throws NullPointerException here.
            dest.writeInt(type.ordinal());
            dest.writeList(ioTimes);
        }
    }

    /**
     * Unlike the other items it has no ioTimes, and nothing in EvaModel creates or fills one.
     */
    public static class DynReplaceItem implements Parcelable {
        public String id;
        public String nm;
        public long startTime;
        public long endTime;
        public int width;
        public int height;
        public String resPath;
        public Bitmap thumbnail;

        public DynReplaceItem() {
        }

        protected DynReplaceItem(Parcel in) {
            id = in.readString();
            nm = in.readString();
            startTime = in.readLong();
            endTime = in.readLong();
            width = in.readInt();
            height = in.readInt();
            resPath = in.readString();
            thumbnail = in.readParcelable(Bitmap.class.getClassLoader());
        }

        public static final Creator<DynReplaceItem> CREATOR = new Creator<DynReplaceItem>() {
            @Override
            public DynReplaceItem createFromParcel(Parcel in) {
                return new DynReplaceItem(in);
            }

            @Override
            public DynReplaceItem[] newArray(int size) {
                return new DynReplaceItem[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeString(nm);
            dest.writeLong(startTime);
            dest.writeLong(endTime);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeString(resPath);
            dest.writeParcelable(thumbnail, flags);
        }
    }

    public static class ItemIOTime implements Parcelable {
        public long inTime;
        public long outTime;

        public ItemIOTime() {
        }

        public ItemIOTime(long inTime, long outTime) {
            this.inTime = inTime;
            this.outTime = outTime;
        }

        protected ItemIOTime(Parcel in) {
            inTime = in.readLong();
            outTime = in.readLong();
        }

        public static final Creator<ItemIOTime> CREATOR = new Creator<ItemIOTime>() {
            @Override
            public ItemIOTime createFromParcel(Parcel in) {
                return new ItemIOTime(in);
            }

            @Override
            public ItemIOTime[] newArray(int size) {
                return new ItemIOTime[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(inTime);
            dest.writeLong(outTime);
        }

        /**
         * Both ends are inclusive: with inTime 100 and outTime 200, the times 100 and 200 return
         * true and 201 returns false; if inTime is greater than outTime, no time matches.
         */
        public boolean isContains(long time) {
            return time >= inTime && time <= outTime;
        }
    }

    /**
     * mType is the code sent to nativeCreate, 1 for STATIC and 2 for DYNAMIC; the constructor
     * always overwrites the -1 initializer.
     */
    public enum ModelType {
        STATIC(1),//静态模式
        DYNAMIC(2);//动态模式

        public int mType = -1;

        ModelType(int type) {
            mType = type;
        }
    }

    @Keep
    private long nativeHandle;

    @Keep
    private ModelType mType;
    final String TAG = "eva.EvaModel";

    /**
     * The only place the native model is released, and it runs only when the garbage collector
     * finalizes the object, which may be late or never; while an EvaModelEditor holds this model
     * in mModel, the editor keeps it reachable.
     */
    @Override
    protected void finalize() throws Throwable {
        nativeRelease(nativeHandle);
        super.finalize();
    }

    private native boolean nativeCreate(String path, long type);

    private native void nativeRelease(long handle);

    /**
     * Only names ending in .eva are accepted. Slashes become underscores, so an asset named
     * fx/a.eva is written as fx_a.eva directly inside the eva folder. The copy is made on every
     * call and overwrites any file with that name, and mType is set only after the copy succeeds.
     */
    public boolean createFromAsset(Context context, String file_name, ModelType type) {
        if (!file_name.endsWith(".eva")) {
            Log.e(TAG, "only .eva acceptable!");
            return false;
        }
        //create original_file in cache directory.

        String flat_name = file_name.replace("/", "_");
        // Uses the first entry of getExternalCacheDirs, and makes an eva subfolder under it if
        // that folder is missing.
        File root_path = context.getExternalCacheDirs()[0];
        File eva_path = new File(root_path, "eva");
        if (!eva_path.exists()) {
            if (!eva_path.mkdirs()) {
                Log.e(TAG, "can not create '" + eva_path.getAbsolutePath() + "'");
                return false;
            }
        }
        File file_w = new File(eva_path, flat_name);

        String path = file_w.getPath();
        AssetManager assets = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = assets.open(file_name);
            out = new FileOutputStream(file_w);
            // Copies in 1 KB chunks; each write uses the byte count its read returned, and the
            // loop ends when read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }

            Log.e(TAG, "file size : " + file_w.length());
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy asset file: " + file_name, e);
            return false;
        } finally {
            // Runs after both a successful copy and a failed one; an IOException while closing is
            // ignored and does not change the result.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
        // Loads from the copied file's path, not from the asset name.
        mType = type;
        return nativeCreate(path, mType.mType);
    }

    /**
     * Stores the type before the native call, so mType reflects the last attempt even when
     * nativeCreate returns false; a null type throws NullPointerException.
     */
    public boolean create(String path, ModelType type) {
        mType = type;
        return nativeCreate(path, mType.mType);
    }

    /**
     * Defaults to STATIC, which has code 1.
     */
    public boolean create(String path) {
        return create(path, ModelType.STATIC);
    }

    /**
     * Defaults to STATIC, which has code 1.
     */
    public boolean createFromAsset(Context context, String file_name) {
        return createFromAsset(context, file_name, ModelType.STATIC);
    }

    private native TextReplaceItem[] nativeListReplaceableTextAssets(long handle);

    private native VideoReplaceItem[] nativeListReplaceableImageAssets(long handle);

    private native VideoReplaceItem[] nativeListReplaceableVideoAssets(long handle);

    private native MaskReplaceItem[] nativeListReplaceableMaskAssets(long handle);

    private native AudioReplaceItem[] nativeListReplaceableAudioAssets(long handle);

    /**
     * Passes on whatever native code returns, null included, and does no thumbnail work.
     */
    public TextReplaceItem[] listReplaceableTextAssets() {
        return nativeListReplaceableTextAssets(nativeHandle);
    }

    /**
     * A null from native code passes straight through; otherwise each item's thumbnail is decoded
     * from resPath on the calling thread, so the cost grows with the number of items and the size
     * of each image.
     */
    public VideoReplaceItem[] listReplaceableImageAssets() {
        VideoReplaceItem[] images = nativeListReplaceableImageAssets(nativeHandle);
        if (images == null) return null;
        for (VideoReplaceItem image : images) {
            image.thumbnail = getThumbnailForImage(image.resPath);
        }
        return images;
    }

    /**
     * A null from native code passes straight through; otherwise each item gets a MINI_KIND video
     * thumbnail taken from its resPath.
     */
    public VideoReplaceItem[] listReplaceableVideoAssets() {
        VideoReplaceItem[] videos = nativeListReplaceableVideoAssets(nativeHandle);
        if (videos == null) return null;
        for (VideoReplaceItem video : videos) {
            video.thumbnail = getThumbnailForVideo(video.resPath);
        }
        return videos;
    }

    /**
     * Masks get their thumbnail through the video path, not the image one.
     */
    public MaskReplaceItem[] listReplaceableMaskAssets() {
        MaskReplaceItem[] masks = nativeListReplaceableMaskAssets(nativeHandle);
        if (masks == null) return null;
        for (MaskReplaceItem mask : masks) {
            mask.thumbnail = getThumbnailForVideo(mask.resPath);
        }
        return masks;
    }

    /**
     * Passes on whatever native code returns and does no thumbnail work.
     */
    public AudioReplaceItem[] listReplaceableAudioAssets() {
        return nativeListReplaceableAudioAssets(nativeHandle);
    }

    /**
     * Every getter reads straight from native code through nativeHandle; nothing is cached on the
     * Java side.
     */
    public int getWidth() {
        return nativeGetWidth(nativeHandle);
    }

    public int getHeight() {
        return nativeGetHeight(nativeHandle);
    }

    public int getFrameRate() {
        return nativeGetFrameRate(nativeHandle);
    }

    public int getDurationFrames() {
        return nativeGetDurationFrames(nativeHandle);
    }

    public void debugDump() {
        nativeDebugDump(nativeHandle);
    }
    private native void nativeDebugDump(long handle);

    private native int nativeGetWidth(long handle);

    private native int nativeGetHeight(long handle);

    private native int nativeGetFrameRate(long handle);

    private native int nativeGetDurationFrames(long handle);

    /**
     * Gives null when ThumbnailUtils cannot extract a frame from the file.
     */
    private Bitmap getThumbnailForVideo(String path) {
        //create video thumb for display
        return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    /**
     * Decodes the whole file as ARGB_8888 and returns null if it cannot be decoded.
     */
    private Bitmap getThumbnailForImage(String path) {
        final int THUMBNAIL_SIZE = 200;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp = BitmapFactory.decodeFile(path, options);
        if (bmp == null) return null;
        // The ratio makes the longer side 200 and keeps the aspect ratio: a 1000x500 image gives
        // min(0.2, 0.4) = 0.2 and a 200x100 thumbnail, and a 100x50 image is scaled up by 2 to the
        // same 200x100.
        float ratio = Math.min((float) THUMBNAIL_SIZE / bmp.getWidth(), (float) THUMBNAIL_SIZE / bmp.getHeight());
        return Bitmap.createScaledBitmap(bmp, Math.round(ratio * bmp.getWidth()), Math.round(ratio * bmp.getHeight()), true);
    }

    /**
     * Lets EvaModelEditor create its native editor from this model's handle.
     */
    public long getNativeHandle() {
        return nativeHandle;
    }

    private String getTemplatePath(){
        File root_path =TuSdkContext.getAppCacheDir("eva-template", false);
        return root_path.getAbsolutePath();
    }

    /**
     * Static and tied to no model instance; it passes the app cache folder named eva-template to
     * FileHelper.deleteSubs, which is not the eva folder that createFromAsset writes to.
     */
    public static  void ClearTemplatePath(){
        File root_path =TuSdkContext.getAppCacheDir("eva-template", false);
        String path = root_path.getAbsolutePath();

        FileHelper.deleteSubs(new File(path));
    }
}

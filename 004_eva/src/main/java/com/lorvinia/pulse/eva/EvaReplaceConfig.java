/*
 * Holds the parameter objects passed with each resource replacement: Audio for audio swaps and
 * ImageOrVideo for image or video swaps. Both are Parcelable, so they can travel inside a Parcel.
 * Each one writes its fields in a fixed order, and its Parcel constructor reads them back in that
 * same order. A field added to either class must be added to both writeToParcel and the Parcel
 * constructor, at the same position.
 */
package com.lorvinia.pulse.eva;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

/**
 *  Eva替换配置项
 */
public class EvaReplaceConfig {
    /**
     * Settings for replacing an audio track. The public fields start at their defaults and are
     * passed as they are to the native update calls.
     */
    public static class Audio implements Parcelable {
        /**
         * 混音音量
         */
        public float audioMixWeight = 0.5f;
        /**
         * 开始时间
         */
        public long start = 0;
        /**
         * 持续时间，默认 -1
         */
        public long duration = -1;
        /**
         * 重复次数，默认 2
         */
        public int repeat = 2;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order (float, long, long, int) must match the reads in Audio(Parcel). If
            // it does not, every later field is read from shifted bytes.
            dest.writeFloat(this.audioMixWeight);
            dest.writeLong(this.start);
            dest.writeLong(this.duration);
            dest.writeInt(this.repeat);
        }

        public Audio() {
        }

        /**
         * Rebuilds an Audio from a Parcel filled by writeToParcel, reading in the same order. The
         * only caller shown is CREATOR.
         */
        protected Audio(Parcel in) {
            this.audioMixWeight = in.readFloat();
            this.start = in.readLong();
            this.duration = in.readLong();
            this.repeat = in.readInt();
        }

        /**
         * Android's Parcelable mechanism looks up this static CREATOR field to rebuild single
         * Audio objects and arrays of them.
         */
        public static final Creator<Audio> CREATOR = new Creator<Audio>() {
            @Override
            public Audio createFromParcel(Parcel source) {
                return new Audio(source);
            }

            @Override
            public Audio[] newArray(int size) {
                return new Audio[size];
            }
        };
    }

    /**
     * Settings for replacing an image or video. Besides the timing and mix fields it shares with
     * Audio, it carries a crop rectangle, a size limit and a local path.
     */
    public static class ImageOrVideo implements Parcelable {
        /**
         * 资源的裁剪区域 [L, T, R, B]
         * 默认为 [0.0, 0.0, 0.0, 0.0]
         */
        public RectF crop = new RectF(0, 0, 0, 0);

        /**
         * 最大边长，用于管理贴图大小
         */
        public int maxSide = 0;
        /**
         * 混音音量
         */
        public float audioMixWeight = 0.5f;
        /**
         * 开始时间
         */
        public long start = 0;
        /**
         * 持续时间，默认 -1
         */
        public long duration = -1;
        /**
         * 重复次数，默认 2
         */
        public int repeat = 2;
        /**
         * 本地路径
         */
        public String path;

        @Override
        public String toString() {
            // Prints every field and puts path in quotes, so a null path shows as 'null'.
            return "ImageOrVideo{" +
                    "crop=" + crop +
                    ", maxSide=" + maxSide +
                    ", audioMixWeight=" + audioMixWeight +
                    ", start=" + start +
                    ", duration=" + duration +
                    ", repeat=" + repeat +
                    ", path='" + path + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // crop is written as a nested Parcelable with the caller's flags passed through. path
            // goes last and may be null, which writeString accepts.
            dest.writeParcelable(this.crop, flags);
            dest.writeInt(this.maxSide);
            dest.writeFloat(this.audioMixWeight);
            dest.writeLong(this.start);
            dest.writeLong(this.duration);
            dest.writeInt(this.repeat);
            dest.writeString(this.path);
        }

        public ImageOrVideo() {
        }

        protected ImageOrVideo(Parcel in) {
            // Reads crop with RectF's class loader so the nested Parcelable can be created. The
            // reads that follow mirror the order of writeToParcel exactly.
            this.crop = in.readParcelable(RectF.class.getClassLoader());
            this.maxSide = in.readInt();
            this.audioMixWeight = in.readFloat();
            this.start = in.readLong();
            this.duration = in.readLong();
            this.repeat = in.readInt();
            this.path = in.readString();
        }

        /**
         * Rebuilds ImageOrVideo objects and arrays from a Parcel for the Parcelable mechanism.
         */
        public static final Creator<ImageOrVideo> CREATOR = new Creator<ImageOrVideo>() {
            @Override
            public ImageOrVideo createFromParcel(Parcel source) {
                return new ImageOrVideo(source);
            }

            @Override
            public ImageOrVideo[] newArray(int size) {
                return new ImageOrVideo[size];
            }
        };
    }
}

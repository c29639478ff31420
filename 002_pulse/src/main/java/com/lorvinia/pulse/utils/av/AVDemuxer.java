/*
 * Wraps MediaExtractor to read compressed samples from the first video track or the first audio
 * track of a file. openForVideo or openForAudio must succeed before seekTo, readNextPacket or
 * getCodecParam return data, and close resets the object so that it can be opened again. Every
 * packet points into one preallocated array, so the next read overwrites an earlier packet's
 * bytes. seekTo reads one packet ahead and keeps it in cached, and the following readNextPacket
 * returns that packet. Packet pts is in microseconds, while duration and the seekTo result are in
 * milliseconds.
 */
package com.lorvinia.pulse.utils.av;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AVDemuxer {

    /**
     * data and byteData both view the demuxer's shared array; only the first size bytes are valid,
     * and only until the next read.
     */
    public class Packet {
        public long pts = 0;
        public int flags = 0;
        public ByteBuffer data;            /* for decoder */
        public byte[] byteData;                 /* for muxer , using byte array*/
        public int size = 0;
    }

    /**
     * duration is in ms, codec comes from CodecUtil.mimeToCodecCode, and codecSpec is csd-0
     * followed by csd-1.
     */
    public class CodecParam {
        public MediaFormat format = null;
        public int codec = 0;
        public byte[] codecSpec = null;

        public long duration = 0;

        public int width = 0;
        public int height = 0;
        public int rotation = 0;
        public int framerate = 0;

        public int sampleRate = 0;
        public int channels = 0;
    }

    private MediaExtractor mExtractor = null;
    private MediaFormat mFormat = null;
    private int mTrackIndex = -1;
    /**
     * Shared sample buffer used by every read; open sets its size to 2 MiB for video or 1 MiB for
     * audio.
     */
    private byte[] mPktData = null;
    private boolean mEos = false;
    /**
     * Packet already read by seekTo, returned first by the next readNextPacket.
     */
    private Packet cached = null;
    private boolean mReady = false;

    private long mDuration = 0L;

    private CodecParam mCodecParam = null;

    public long getDuration() {
        return mDuration;
    }

    public MediaFormat getFormat() {
        return mFormat;
    }


    /**
     * Does nothing unless open; clears every piece of per-file state so that either open method
     * can run again.
     */
    public void close() {

        if (!mReady) {
            return;
        }

        mFormat = null;
        mExtractor.release();
        mExtractor = null;
        mPktData = null;
        cached = null;
        mTrackIndex = -1;
        mEos = false;
        mCodecParam = null;
        mReady = false;
    }


    /**
     * Returns true at once if already open. Otherwise it picks the first track whose MIME contains
     * "video/"; it returns false and releases the extractor when the source can't be opened or no
     * such track exists.
     */
    public boolean openForVideo(String path) {
        if (mReady) {
            return true;
        }

        // 1024*1024*2 = 2,097,152 bytes, the space available for a single sample.
        int MAX_SAMPLE_SIZE = 1024*1024*2;
        mPktData = new byte[MAX_SAMPLE_SIZE];

        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(path);

        } catch (IOException e) {
            e.printStackTrace();
            mExtractor.release();
            return false;
        }

        mFormat = null;

        int n = mExtractor.getTrackCount();
        for(int i = 0; i < n; i++) {
            MediaFormat format = mExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime == null) {
                continue;
            }

            if (mime.contains("video/")) {
                mFormat = format;
                mTrackIndex = i;
                mExtractor.selectTrack(i);
                break;

            }
        }

        if (mFormat == null) {
            mExtractor.release();
            return false;
        }

        // Must run after mFormat is chosen, because getCodecParam reads from it.
        getCodecParam();
        mDuration = mCodecParam.duration;

        mEos = false;
        cached = null;
        mReady = true;

        return true;
    }

    /**
     * Works like openForVideo but takes the first "audio/" track and uses a 1 MiB sample buffer.
     */
    public boolean openForAudio(String path) {
        if (mReady) {
            return true;
        }

        int MAX_SAMPLE_SIZE = 1024*1024;
        mPktData = new byte[MAX_SAMPLE_SIZE];

        mExtractor = new MediaExtractor();
        try {
            mExtractor.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
            mExtractor.release();
            return false;
        }

        mFormat = null;

        int n = mExtractor.getTrackCount();
        for (int i = 0; i < n; i++) {

            MediaFormat format = mExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime == null) {
                continue;
            }

            if (mime.contains("audio/")) {
                mFormat = format;
                mTrackIndex = i;
                mExtractor.selectTrack(i);
                break;

            }
        }

        if (mFormat == null) {
            mExtractor.release();
            return false;
        }

        getCodecParam();
        mDuration = mCodecParam.duration;

        mEos = false;
        cached = null;
        mReady = true;

        return true;

    }

    /**
     * wantPTS is in microseconds and the result is in ms, or -1 if not open or no sample follows.
     * With keyframes every 2 s, a request for 5,000,000 lands on 4,000,000 and returns 4000.
     * Clearing mEos first lets reading resume after the end of stream was reached.
     */
    public long seekTo(long wantPTS) {
        if (!mReady) {
            return -1;
        }

        mEos = false;
        cached = null;

        Log.i("SDKUTIL.AVDemuxer", "seekTo: pts : " + wantPTS);

        mExtractor.seekTo(wantPTS, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        //  read the first packet
        Packet pkt = readNextPacket();
        if (pkt == null) {
            return -1;
        }
        // Checked only when assertions are enabled.
        assert pkt.pts <= wantPTS;

        //  for next read
        cached = pkt;

        Log.d("SDKUTIL.AVDemuxer", "seekTo: pts : " + wantPTS + ", cache : " + pkt.pts);

        return cached.pts / 1000;
    }


    /**
     * Returns null when not open, after the end of stream, or on a read error, and keeps returning
     * null until seekTo or a reopen.
     */
    public Packet readNextPacket() {
        if (!mReady) {
            return null;
        }

        if (mEos) {
            Log.w("SDKUTIL.AVDemuxer", "already EOS");
            return null;
        }

        if (cached != null) {
            Packet pkt = cached;
            cached = null;
            return pkt;
        }

        // A negative sample time means the extractor has no more samples.
        long pts = mExtractor.getSampleTime();
        if (pts < 0) {
            mEos = true;
            Log.w("SDKUTIL.AVDemuxer", "getSampleTime() EOS");
            return null;
        }
        //TODO: get clean point flag
        int flags = mExtractor.getSampleFlags();

        // wrap does not copy, so the returned packet aliases mPktData.
        ByteBuffer pktData = ByteBuffer.wrap(mPktData);
        int size = mExtractor.readSampleData(pktData, 0);

        //  MUST BE CALLED  after readSampleData()
        mExtractor.advance();
        assert size >= 0;

        if (size < 0) {
            Log.e("SDKUTIL.AVDemuxer", "readSampleData() ERROR");
            mEos = true;
            return  null;
        }

        Packet pkt = new Packet();
        pkt.data = pktData;
        pkt.pts = pts;
        pkt.flags = flags;
        pkt.size = size;

        //  for muxer
        pkt.byteData = mPktData;
        Log.d("SDKUTIL.AVDemuxer", "readNextPacket: pts : " + pkt.pts + " , size : " + pkt.size + " , flags : " + pkt.flags);

        return pkt;
    }


    /**
     * Built on first call and cached until close(). Keys absent from the format leave their
     * fields at 0. Duration converts microseconds to ms, e.g. 5,000,000 gives 5000.
     */
    public CodecParam getCodecParam() {
        if (mCodecParam != null) {
            return mCodecParam;
        }

        mCodecParam = new CodecParam();

        if (mFormat.containsKey(MediaFormat.KEY_MIME)) {
            mCodecParam.codec = CodecUtil.mimeToCodecCode(mFormat.getString(MediaFormat.KEY_MIME));
        }

        if (mFormat.containsKey(MediaFormat.KEY_DURATION)) {

            mCodecParam.duration = mFormat.getLong(MediaFormat.KEY_DURATION) / 1000;
        }

        if (mFormat.containsKey(MediaFormat.KEY_WIDTH)) {
            mCodecParam.width = mFormat.getInteger(MediaFormat.KEY_WIDTH);
        }
        if (mFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
            mCodecParam.height = mFormat.getInteger(MediaFormat.KEY_HEIGHT);
        }

        if (mFormat.containsKey(MediaFormat.KEY_ROTATION)) {
            mCodecParam.rotation = mFormat.getInteger(MediaFormat.KEY_ROTATION);
        }

        // When both keys are present, the operating rate is used and the frame rate is ignored.
        if (mFormat.containsKey(MediaFormat.KEY_OPERATING_RATE)) {
            mCodecParam.framerate = mFormat.getInteger(MediaFormat.KEY_OPERATING_RATE);
        }
        else if (mFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            mCodecParam.framerate = mFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        }
//      fixme: 如果两种都存在并且取值不同，如何确定最终的帧率？

        if (mFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            mCodecParam.sampleRate = mFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }

        if (mFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
        {
            mCodecParam.channels = mFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        mCodecParam.codecSpec = getCSD(mFormat);
        mCodecParam.format = mFormat;

        return mCodecParam;
    }

    /**
     * Concatenates csd-0 then csd-1, either of which may be missing; if both are missing it
     * returns an empty array. Each buffer is rewound after copying so that the format's buffers
     * can be read again later. A 20-byte csd-0 and an 8-byte csd-1 give a 28-byte array, with
     * csd-1 at offset 20.
     */
    private byte[] getCSD(MediaFormat format) {
        int size = 0;

        ByteBuffer cs0 = format.getByteBuffer("csd-0");
        if (cs0 != null) {
            size += cs0.remaining();
        }

        ByteBuffer cs1 = format.getByteBuffer("csd-1");
        if (cs1 != null) {
            size += cs1.remaining();
        }

        byte[] data = new byte[size];
        int offset = 0;
        if (cs0 != null) {
            // size is reused here as the length of one buffer, after having held the total.
            size = cs0.remaining();
            cs0.get(data, offset, cs0.remaining());
            offset += size;
            cs0.rewind();
        }
        if (cs1 != null) {
            size = cs1.remaining();
            cs1.get(data, offset, cs1.remaining());
            offset += size;
            cs1.rewind();
        }

        return data;
    }

}

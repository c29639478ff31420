/*
 * Static helpers for codec setup: mapping between MIME strings and integer codec codes, and
 * loading codec-specific data into a MediaFormat. setupFormatCSD() uses the private search() and
 * match() byte scanners to find AVC start codes and to split that data between csd-0 and csd-1.
 */
package com.lorvinia.pulse.utils.av;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class CodecUtil {
    private final static String TAG = "AVF.CodecUtil";

    /**
     * Returns null for any code other than the three listed.
     */
    public static String getMIME(int codecCode) {
        String mime = null;
        if (codecCode == 17) {
            mime = "video/avc";
        } else if (codecCode == 18) {
            mime = "video/hevc";
        } else if (codecCode == 33) {
            mime = "audio/mp4a-latm";
        }

        return mime;
    }

    /**
     * Returns 0 for an unlisted MIME; a null mime throws NullPointerException, as any switch on a
     * null String does.
     */
    public static int mimeToCodecCode(String mime) {
        int code = 0;
        switch (mime){
            case "video/avc":
                code = 17;
                break;
            case "video/hevc":
                code = 18;
                break;

            case "audio/mp4a-latm":
                code = 49;
                break;
            case "audio/mpeg":
                code = 50;   // 最好是 aac 格式
                break;
            default:
                break;
        }
        return code;
    }

    private static int addADTStoPacket(byte[] packet, int packetLen, int sampleRate, int channels) {
        int profile = 2; // AAC LC
        int freqIdx;    // 4: 44.1KHz
        int chanCfg;    // CPE

        // fill in ADTS data
        switch (sampleRate) {
            case 44100:
                freqIdx = 4;
                break;
            case 48000:
                freqIdx = 3;
                break;
            default:
                freqIdx = 4;
                break;
        }
        chanCfg = channels;
        // ADTS 帧长度包含 7 字节头
        int frameLen = packetLen + 7;
        packet[0] = (byte) 0xFF;
        packet[1] = (byte) 0xF9;
        packet[2] = (byte) (((profile-1)<<6) + (freqIdx<<2) +(chanCfg>>2));
        packet[3] = (byte) (((chanCfg&3)<<6) + (frameLen>>11));
        packet[4] = (byte) ((frameLen&0x7FF) >> 3);
        packet[5] = (byte) (((frameLen&7)<<5) + 0x1F);
        packet[6] = (byte) 0xFC;

        return frameLen;
    }

    /**
     * Returns 0 and changes nothing for null or empty input, -1 for AVC data that does not begin
     * with a 4-byte start code, and otherwise the total csd length.
     */
    public static int setupFormatCSD(MediaFormat format, byte[] csd) {
        if (format == null || csd == null || csd.length == 0) {
            return 0;
        }

        String mime = format.getString(MediaFormat.KEY_MIME);
        if (mime.equals("video/avc")) {
            byte[] startCode = new byte[] { 0, 0, 0, 1 };
            if (CodecUtil.search(csd, startCode, 0) != 0) {
                return -1;
            }
            // AVC data is split at the next start code. Bytes before it go to csd-0, and the rest,
            // start code included, go to csd-1. Example: 30 bytes with the second code at 14 give
            // 14 and 16 bytes. Data with no second start code goes whole to csd-0, with no csd-1.
            int pos = CodecUtil.search(csd, startCode, 4);
            if (pos < 0) {
                pos = csd.length;
            }
            ByteBuffer csd0 = ByteBuffer.allocate(pos);
            csd0.put(csd, 0, pos);
            csd0.flip();
            format.setByteBuffer("csd-0", csd0);

            int length = csd.length - pos;
            if (length > 0) {
                ByteBuffer csd1 = ByteBuffer.allocate(length);
                csd1.put(csd, pos, length);
                csd1.flip();
                format.setByteBuffer("csd-1", csd1);
            }
        } else {
            // Other MIME types store the whole array in csd-0 unchanged.
            ByteBuffer buff = ByteBuffer.allocate(csd.length);
            buff.put(csd);
            buff.flip();
            format.setByteBuffer("csd-0", buff);
        }

        return csd.length;
    }

    /**
     * The length check keeps the loop inside source, so a pattern that would run past the end
     * simply fails to match.
     */
    private static boolean match(byte[] source, byte[] pattern, int index) {
        if (pattern.length + index > source.length) {
            return false;
        }

        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i] != source[i + index]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the first index at or after start where pattern occurs, or -1. A start past the last
     * possible position yields -1 without any comparison.
     */
    private static int search(byte[] source, byte[] pattern, int start) {
        int index = -1;
        for (int i = start; i <= source.length - pattern.length; i ++) {
            if (match(source, pattern, i)) {
                index = i;
                break;
            }
        }
        return index;
    }

}

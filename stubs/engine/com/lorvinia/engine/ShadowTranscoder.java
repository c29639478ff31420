// Stand-in for the native engine (not the real decoders and encoders): Transcoder's natives. The
// output is the input's video and audio tracks remuxed, packet by packet in time order, through the
// project's own AVDemuxer and Muxer, keeping the packets that fall in the output range.
package com.lorvinia.engine;

import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import com.lorvinia.pulse.Transcoder;
import com.lorvinia.pulse.utils.av.AVDemuxer;
import com.lorvinia.pulse.utils.av.Muxer;

@Implements(Transcoder.class)
public class ShadowTranscoder extends ShadowProducer {

    @RealObject
    private Transcoder realTranscoder;

    @Implementation
    protected boolean nativeInit(String inputPath, String outputPath) {
        List<MediaFormat> tracks = ShadowMediaInspector.tracks(inputPath);
        if (tracks.isEmpty())
            return false;
        open(realTranscoder, ShadowMediaInspector.durationMs(tracks), new File(outputPath),
                (out, start, end) -> remux(inputPath, out, start, end));
        return true;
    }

    /** Writes in's packets with times (ms) in [start, end) to out, shifted to start at 0. */
    private static void remux(String in, File out, long start, long end) throws IOException {
        AVDemuxer video = new AVDemuxer();
        AVDemuxer audio = new AVDemuxer();
        Muxer muxer = new Muxer();
        if (!muxer.init(out.getPath()))
            throw new IOException("cannot write " + out);
        try {
            boolean hasVideo = video.openForVideo(in) && muxer.addVideo(video.getFormat()) >= 0;
            boolean hasAudio = audio.openForAudio(in) && muxer.addAudio(audio.getFormat()) >= 0;
            if (!(hasVideo || hasAudio) || !muxer.start())
                throw new IOException("no track the muxer takes in " + in);
            AVDemuxer.Packet v = hasVideo ? video.readNextPacket() : null;
            AVDemuxer.Packet a = hasAudio ? audio.readNextPacket() : null;
            while (v != null || a != null) {
                boolean isVideo = a == null || (v != null && v.pts <= a.pts);
                AVDemuxer.Packet p = isVideo ? v : a;
                long ms = p.pts / 1000;
                if (ms >= start && ms < end) {
                    byte[] bytes = Arrays.copyOf(p.byteData, p.size);
                    if (isVideo)
                        muxer.writeVideo(bytes, ms - start, p.flags);
                    else
                        muxer.writeAudio(bytes, ms - start, p.flags);
                }
                if (isVideo)
                    v = video.readNextPacket();
                else
                    a = audio.readNextPacket();
            }
        } finally {
            muxer.stop();
            video.close();
            audio.close();
        }
    }
}

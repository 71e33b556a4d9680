/*
 * Part of the stand-in for the phone's media hardware (Robolectric decodes no video). Reads the
 * video track of a real H.264 MP4 file with JCodec and decodes its samples; the shadows in this
 * folder serve MediaExtractor, MediaCodec, MediaMetadataRetriever and MediaPlayer from it.
 */
package media;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class Mp4Video {
    /** One encoded sample in Annex B form, with its presentation time. */
    record Sample(long timeUs, byte[] data) {}

    final int width, height, rotation;
    final long durationUs;
    /** Sequence and picture parameter sets in Annex B form, as MediaFormat's csd-0. */
    final byte[] parameterSets;
    /** In storage order, which is also presentation order for the I/P streams read here. */
    final List<Sample> samples = new ArrayList<>();

    private Mp4Video(File file) throws IOException {
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            DemuxerTrack track = MP4Demuxer.createMP4Demuxer(channel).getVideoTrack();
            if (track == null) throw new IOException("No video track");
            DemuxerTrackMeta meta = track.getMeta();
            width = meta.getVideoCodecMeta().getSize().getWidth();
            height = meta.getVideoCodecMeta().getSize().getHeight();
            DemuxerTrackMeta.Orientation orientation = meta.getOrientation();
            rotation = orientation == null ? 0 : Integer.parseInt(orientation.name().substring(2));
            durationUs = Math.round(meta.getTotalDuration() * 1_000_000);
            parameterSets = bytes(meta.getCodecPrivate());
            for (Packet packet; (packet = track.nextFrame()) != null; ) {
                samples.add(new Sample(packet.getPts() * 1_000_000 / packet.getTimescale(),
                        bytes(packet.getData())));
            }
        } catch (RuntimeException e) {
            throw new IOException("Not a readable MP4 video: " + file, e);
        }
    }

    static Mp4Video read(String path) throws IOException {
        if (path.startsWith("file://")) path = path.substring("file://".length());
        return new Mp4Video(new File(path));
    }

    static byte[] bytes(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        byte[] out = new byte[copy.remaining()];
        copy.get(out);
        return out;
    }

    Decoder decoder() {
        return new Decoder(width, height, parameterSets);
    }

    /** Decodes samples in order; the parameter sets go ahead of the first one. */
    static final class Decoder {
        private final H264Decoder decoder = new H264Decoder();
        private final byte[][] buffer;
        private byte[] parameterSets;
        int next;

        Decoder(int width, int height, byte[] parameterSets) {
            buffer = Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J).getData();
            this.parameterSets = parameterSets;
        }

        Picture decode(byte[] sample) {
            ByteBuffer input = ByteBuffer.allocate(parameterSets.length + sample.length);
            input.put(parameterSets).put(sample).flip();
            parameterSets = new byte[0];
            next++;
            Picture picture = decoder.decodeFrame(input, buffer);
            if (picture == null) throw new IllegalStateException("Undecodable sample");
            return picture.cropped();
        }
    }

    /**
     * Full-range YUV 4:2:0 from JCodec (bytes stored as value - 128) to ARGB:
     * R = Y + 1.402 V, G = Y - 0.344 U - 0.714 V, B = Y + 1.772 U.
     */
    static int[] argb(Picture picture) {
        int w = picture.getWidth(), h = picture.getHeight();
        byte[] y = picture.getPlaneData(0), u = picture.getPlaneData(1), v = picture.getPlaneData(2);
        int[] out = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int luma = y[row * w + col] + 128, chroma = (row / 2) * ((w + 1) / 2) + col / 2;
                int cb = u[chroma], cr = v[chroma];
                out[row * w + col] = 0xff000000 | clamp(luma + 1.402 * cr) << 16
                        | clamp(luma - 0.344 * cb - 0.714 * cr) << 8 | clamp(luma + 1.772 * cb);
            }
        }
        return out;
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}

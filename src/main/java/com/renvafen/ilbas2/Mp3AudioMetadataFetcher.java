package com.renvafen.ilbas2;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads an MP3 asset's title and bitrate: the title of its ID3v2.3/2.4 TIT2 frame, else of its
 * ID3v1 tag, and the bitrate of its first MPEG audio frame. An MP3 that can't be read, or that
 * has neither a title nor an audio frame, gives ShoutcastMetadata.empty().
 */
public class Mp3AudioMetadataFetcher extends TrackInfoTask<AssetFileDescriptor> {
    /**
     * Bitrates in kbps by bitrate index, rows: MPEG-1 layer I, II, III; MPEG-2/2.5 layer I,
     * layer II and III.
     */
    private static final int[][] BITRATES = {
            {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
            {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    /**
     * How far after the ID3v2 tag the first audio frame is looked for.
     */
    private static final int FRAME_SEARCH_BYTES = 64 * 1024;
    private static final Charset[] TEXT_ENCODINGS = {Charset.forName("ISO-8859-1"),
            Charset.forName("UTF-16"), Charset.forName("UTF-16BE"), Charset.forName("UTF-8")};

    public Mp3AudioMetadataFetcher(IcyMetadataFetcherListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        try {
            FileChannel channel = new FileInputStream(descriptor.getFileDescriptor()).getChannel();
            long length = descriptor.getLength() != AssetFileDescriptor.UNKNOWN_LENGTH
                    ? descriptor.getLength() : channel.size() - descriptor.getStartOffset();
            return read(channel, descriptor.getStartOffset(), length);
        } catch (IOException e) {
            return ShoutcastMetadata.empty();
        } finally {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reads the MP3 that takes length bytes of the channel from start.
     */
    static ShoutcastMetadata read(FileChannel channel, long start, long length) throws IOException {
        String title = "";
        long audioStart = 0;
        byte[] header = readAt(channel, start, 10);
        if (header.length == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            int version = header[3];
            long tagEnd = 10 + syncsafe(header, 6);
            // A footer (flag 0x10) follows the tag
            audioStart = tagEnd + ((header[5] & 0x10) != 0 ? 10 : 0);
            long position = 10;
            if ((header[5] & 0x40) != 0) {
                // An extended header: in v2.4 its syncsafe size counts itself, in v2.3 it does not
                byte[] size = readAt(channel, start + 10, 4);
                position += version == 4 ? syncsafe(size, 0) : 4 + bigEndian(size, 0);
            }
            while ((version == 3 || version == 4) && position + 10 <= tagEnd) {
                byte[] frame = readAt(channel, start + position, 10);
                if (frame.length < 10 || frame[0] == 0) {
                    break; // padding
                }
                long size = version == 4 ? syncsafe(frame, 4) : bigEndian(frame, 4);
                if (frame[0] == 'T' && frame[1] == 'I' && frame[2] == 'T' && frame[3] == '2') {
                    title = decodeText(readAt(channel, start + position + 10, (int) Math.min(size, tagEnd - position - 10)));
                    break;
                }
                position += 10 + size;
            }
        }
        if (title.length() == 0 && length >= 128) {
            byte[] tag = readAt(channel, start + length - 128, 128);
            if (tag.length == 128 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G') {
                title = trimText(new String(tag, 3, 30, TEXT_ENCODINGS[0]));
            }
        }
        int bitrate = -1;
        byte[] audio = readAt(channel, start + audioStart, (int) Math.max(0, Math.min(FRAME_SEARCH_BYTES, length - audioStart)));
        for (int i = 0; i + 2 < audio.length && bitrate < 0; i++) {
            int b1 = audio[i + 1] & 0xFF;
            int b2 = audio[i + 2] & 0xFF;
            int version = (b1 >> 3) & 3; // 0 MPEG-2.5, 1 reserved, 2 MPEG-2, 3 MPEG-1
            int layer = (b1 >> 1) & 3; // 1 layer III, 2 layer II, 3 layer I, 0 reserved
            int index = b2 >> 4;
            if ((audio[i] & 0xFF) == 0xFF && (b1 & 0xE0) == 0xE0 && version != 1 && layer != 0
                    && index != 0 && index != 15 && ((b2 >> 2) & 3) != 3) {
                bitrate = BITRATES[version == 3 ? 3 - layer : (layer == 3 ? 3 : 4)][index];
            }
        }
        if (title.length() == 0 && bitrate < 0) {
            return ShoutcastMetadata.empty();
        }
        ShoutcastMetadata metadata = new ShoutcastMetadata(title);
        metadata.bitrate = Math.max(bitrate, 0);
        return metadata;
    }

    /**
     * A text frame: an encoding byte, then the text; of several null-separated texts, the first.
     */
    private static String decodeText(byte[] frame) {
        if (frame.length < 1 || frame[0] < 0 || frame[0] >= TEXT_ENCODINGS.length) {
            return "";
        }
        return trimText(new String(frame, 1, frame.length - 1, TEXT_ENCODINGS[frame[0]]));
    }

    private static String trimText(String text) {
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }

    private static long syncsafe(byte[] bytes, int offset) {
        return ((bytes[offset] & 0x7F) << 21) | ((bytes[offset + 1] & 0x7F) << 14)
                | ((bytes[offset + 2] & 0x7F) << 7) | (bytes[offset + 3] & 0x7F);
    }

    private static long bigEndian(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFFL) << 24) | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
    }

    /**
     * Up to count bytes from the position; fewer at the end of the channel.
     */
    private static byte[] readAt(FileChannel channel, long position, int count) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(count);
        while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) > 0) {
            // read on
        }
        return Arrays.copyOf(buffer.array(), buffer.position());
    }
}

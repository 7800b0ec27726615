// Stand-in for Walle (com.meituan.android.walle): reads the channel written into the APK signing block.
package com.meituan.android.walle;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

public final class WalleChannelReader {
    private static final int CHANNEL_BLOCK_ID = 0x71777777;

    private WalleChannelReader() {
    }

    /** The channel of the installed APK, or defaultChannel when the APK carries none. */
    public static String getChannel(Context context, String defaultChannel) {
        try {
            String channel = readChannel(new File(context.getApplicationInfo().sourceDir));
            return channel != null ? channel : defaultChannel;
        } catch (Exception e) {
            return defaultChannel;
        }
    }

    private static String readChannel(File apk) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            // The end of central directory record (with a comment of at most 64 KiB) gives the
            // central directory offset; the signing block ends right before it with its magic.
            long eocd = -1;
            for (long pos = file.length() - 22; pos >= Math.max(0, file.length() - 22 - 0xFFFF); pos--) {
                file.seek(pos);
                if (Integer.reverseBytes(file.readInt()) == 0x06054b50) {
                    eocd = pos;
                    break;
                }
            }
            if (eocd < 0) {
                return null;
            }
            file.seek(eocd + 16);
            long centralDirectory = Integer.toUnsignedLong(Integer.reverseBytes(file.readInt()));
            if (centralDirectory < 32) {
                return null;
            }
            byte[] magic = new byte[16];
            file.seek(centralDirectory - 16);
            file.readFully(magic);
            if (!"APK Sig Block 42".equals(new String(magic, StandardCharsets.US_ASCII))) {
                return null;
            }
            file.seek(centralDirectory - 24);
            long blockSize = Long.reverseBytes(file.readLong());
            // ID-value pairs: 8-byte length, 4-byte ID, value.
            for (long pos = centralDirectory - blockSize; pos + 12 <= centralDirectory - 24; ) {
                file.seek(pos);
                long length = Long.reverseBytes(file.readLong());
                if (Integer.reverseBytes(file.readInt()) == CHANNEL_BLOCK_ID) {
                    byte[] value = new byte[(int) (length - 4)];
                    file.readFully(value);
                    return new JSONObject(new String(value, StandardCharsets.UTF_8)).optString("channel", null);
                }
                pos += 8 + length;
            }
            return null;
        }
    }
}

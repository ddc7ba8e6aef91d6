// Stand-in for the app's server, written from the app's calls: the media files it downloads and streams,
// generated in code (WAV songs and ads, solid-colour PNG images, HLS clips of MP3 segments), with HTTP Range.
package com.ralderex.aydym.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Media {
    /**
     * Songs and ads: 16-bit PCM mono WAV at 8 kHz (the only kind Robolectric's player decodes), 1 s
     * long, or a song's "seconds" in the catalogue.
     */
    static final int RATE = 8000;
    static final int SONG_MS = 1000;
    /** Song downloads come at the pace of a slow mobile link, so a song takes seconds to download. */
    static final int DOWNLOAD_BYTES_PER_S = 3000;
    /** HLS variants (name, MP3 bitrate in kbps) and segments of each clip. */
    static final String[][] VARIANTS = {{"360p", "64"}, {"720p", "128"}};
    static final int SEGMENTS = 3;
    /** MPEG-1 Layer III at 44.1 kHz: 1152 samples per frame, 77 frames per segment (about 2 s). */
    private static final int FRAMES = 77;

    private Media() {
    }

    /** A tone whose pitch comes from the id, faded in and out. */
    static byte[] wav(String id, int ms) {
        int n = RATE * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(wavBytes(ms)).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(RATE).putInt(RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
        double freq = 220 + Math.floorMod(id.hashCode(), 12) * 40;
        for (int i = 0; i < n; i++) {
            double fade = Math.min(1.0, Math.min(i, n - i) / 400.0);
            b.putShort((short) (Math.sin(2 * Math.PI * freq * i / RATE) * 8000 * fade));
        }
        return b.array();
    }

    static int wavBytes(int ms) {
        return 44 + 2 * RATE * ms / 1000;
    }

    /** A 64x64 PNG in a colour taken from the key, its lower half in shadow (a third as bright), as photos have. */
    static byte[] png(String key) {
        int h = key.hashCode() * 0x9E3779B1;
        int r = 0x40 | (h >>> 16) & 0xBF, g = 0x40 | (h >>> 8) & 0xBF, bl = 0x40 | h & 0xBF;
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < 64; y++) {
                    int d = y < 32 ? 1 : 3;
                    z.write(0);
                    for (int x = 0; x < 64; x++) z.write(new byte[]{(byte) (r / d), (byte) (g / d), (byte) (bl / d)});
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(64).putInt(64).put((byte) 8).put((byte) 2).array());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** HLS master playlist: one audio-only variant per VARIANTS entry, beside it in the same folder. */
    static String master() {
        StringBuilder s = new StringBuilder("#EXTM3U\n");
        for (String[] v : VARIANTS) {
            s.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(Integer.parseInt(v[1]) * 1000)
                    .append(",CODECS=\"mp4a.40.34\"\n").append(v[0]).append(".m3u8\n");
        }
        return s.toString();
    }

    /** Media playlist of a variant; segment names "<variant>_NNN.mp3" as the app's offline copy expects. */
    static String mediaPlaylist(String variant) {
        String seconds = String.format(Locale.ROOT, "%.3f", FRAMES * 1152 / 44100.0);
        StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n"
                + "#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < SEGMENTS; i++) {
            s.append("#EXTINF:").append(seconds).append(",\n")
                    .append(String.format(Locale.ROOT, "%s_%03d.mp3\n", variant, i));
        }
        return s.append("#EXT-X-ENDLIST\n").toString();
    }

    /**
     * A packed-audio segment: silent MPEG-1 Layer III mono frames (header, zero side info, zero data).
     * ExoPlayer's HLS extractors parse it; under Robolectric there is no MP3 decoder, so it does not sound.
     */
    static byte[] segment(int kbps) {
        int size = 144 * kbps * 1000 / 44100;
        byte[] data = new byte[size * FRAMES];
        for (int f = 0; f < FRAMES; f++) {
            data[f * size] = (byte) 0xFF;
            data[f * size + 1] = (byte) 0xFB;
            data[f * size + 2] = (byte) ((kbps == 64 ? 5 : 9) << 4);
            data[f * size + 3] = (byte) 0xC0;
        }
        return data;
    }

    /**
     * Sends data, or the part a "Range: bytes=a-b" header asks for (206, or 416 past the end); with a
     * bytesPerSecond above 0 the body goes out at that rate, in quarter-second parts.
     */
    static void send(HttpExchange ex, byte[] data, String type, int bytesPerSecond) throws IOException {
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        int from = 0, to = data.length - 1, code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] p = range.substring(6).split(",")[0].trim().split("-", 2);
            try {
                if (p[0].isEmpty()) {
                    from = Math.max(0, data.length - Integer.parseInt(p[1]));
                } else {
                    from = Integer.parseInt(p[0]);
                    if (p.length > 1 && !p[1].isEmpty()) to = Math.min(to, Integer.parseInt(p[1]));
                }
            } catch (NumberFormatException e) {
                from = data.length;
            }
            if (from > to) {
                h.set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            h.set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        int length = to - from + 1;
        if (ex.getRequestMethod().equals("HEAD")) {
            h.set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length);
        int part = bytesPerSecond > 0 ? bytesPerSecond / 4 : length;
        try (OutputStream out = ex.getResponseBody()) {
            for (int at = from; at <= to; at += part) {
                if (at > from) {
                    out.flush();
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("stopped", e);
                    }
                }
                out.write(data, at, Math.min(part, to + 1 - at));
            }
        }
    }
}

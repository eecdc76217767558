import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Build-time generator (J2SE, run by the build with "java MakeData.java DATA_DIR OUT_DIR") of the
 * resources the game reads, in the formats GameCanvas defines:
 * - Z: the string table from strings.txt (int total size, then 16-bit offsets and ASCII text);
 * - I0..I5: int images from intro.txt (short width, short height, 4-bit ARGB shorts);
 * - one pack per packs/ID.txt, written to the path that string ID names (int count, int total
 *   size, int offsets, then the entries).
 * Pack entry kinds: "png WxH RRGGBB" (plain indexed-colour PNG), "plte RRGGBB" (a whole PLTE
 * chunk), "indexed WxH" (short w, short h, one palette index 1 per pixel), "strip WxHxN"
 * (FrameSprite strip data, N frames of WxH stacked downwards), "palette ARGB..." (short count and
 * 4-bit ARGB shorts), "midi" (a silent one-beat MIDI file). Art is a plain placeholder.
 */
public class MakeData {
    static final int MAX = 90000; // GameCanvas reads at most this many bytes of a resource

    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]), out = Paths.get(args[1]);
        Files.createDirectories(out);
        List<String> strings = new ArrayList<>();
        for (String s : Files.readAllLines(in.resolve("strings.txt"), StandardCharsets.UTF_8)) {
            if (!s.startsWith("#")) strings.add(check(s));
        }
        write(out, "Z", stringTable(strings));
        for (String[] f : lines(in.resolve("intro.txt"))) {
            int[] wh = dims(f[1]);
            Buf d = data();
            d.writeShort(wh[0]);
            d.writeShort(wh[1]);
            for (int i = 0; i < wh[0] * wh[1]; i++) d.writeShort(Integer.parseInt(f[2], 16));
            write(out, f[0], bytes(d));
        }
        try (var packs = Files.list(in.resolve("packs"))) {
            for (Path p : (Iterable<Path>) packs.sorted()::iterator) {
                int id = Integer.parseInt(p.getFileName().toString().replace(".txt", ""));
                List<byte[]> entries = new ArrayList<>();
                for (String[] f : lines(p)) {
                    if (Integer.parseInt(f[0]) != entries.size()) throw new IOException(p + ": entry " + f[0] + " out of order");
                    entries.add(entry(f));
                }
                write(out, strings.get(id).substring(1), pack(entries));
            }
        }
    }

    static String check(String s) throws IOException {
        for (char c : s.toCharArray()) if (c < 32 || c > 126) throw new IOException("not ASCII: " + s);
        return s;
    }

    static List<String[]> lines(Path p) throws IOException {
        List<String[]> r = new ArrayList<>();
        for (String s : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            s = s.replaceAll("#.*", "").trim();
            if (!s.isEmpty()) r.add(s.split("\\s+"));
        }
        return r;
    }

    static int[] dims(String s) {
        String[] p = s.split("x");
        int[] r = new int[p.length];
        for (int i = 0; i < p.length; i++) r[i] = Integer.parseInt(p[i]);
        return r;
    }

    static byte[] entry(String[] f) throws IOException {
        Buf d = data();
        switch (f[1]) {
            case "png": {
                int[] wh = dims(f[2]);
                return png(wh[0], wh[1], Integer.parseInt(f[3], 16));
            }
            case "plte":
                return chunk("PLTE", rgb(Integer.parseInt(f[2], 16)));
            case "indexed": {
                int[] wh = dims(f[2]);
                d.writeShort(wh[0]);
                d.writeShort(wh[1]);
                for (int i = 0; i < wh[0] * wh[1]; i++) d.writeByte(1);
                break;
            }
            case "strip": {
                int[] whn = dims(f[2]);
                d.writeShort(whn[0]);
                d.writeShort(whn[1]);
                d.writeShort(whn[2]);
                for (int i = 0; i < whn[2]; i++) {
                    d.writeShort(0);            // x offset
                    d.writeShort(0);            // y offset
                    d.writeShort(i * whn[1]);   // top row in the image
                    d.writeShort(whn[0]);       // width
                }
                break;
            }
            case "palette":
                d.writeShort(f.length - 2);
                for (int i = 2; i < f.length; i++) d.writeShort(Integer.parseInt(f[i], 16));
                break;
            case "midi":
                // MThd: format 0, one track, 96 ticks a beat; MTrk: end of track after one beat
                d.write(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                        'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0});
                break;
            default:
                throw new IOException("unknown kind " + f[1]);
        }
        return bytes(d);
    }

    static byte[] stringTable(List<String> strings) throws IOException {
        int n = strings.size(), off = 2 * (n + 1);
        Buf table = data(), text = data();
        for (String s : strings) {
            table.writeShort(off);
            text.write(s.getBytes(StandardCharsets.US_ASCII));
            off += s.length();
        }
        table.writeShort(off); // lookupString(n) reads the start of entry n + 1
        if (off > 0xFFFF) throw new IOException("string table too big");
        Buf d = data();
        d.writeInt(4 + off);
        d.write(bytes(table));
        d.write(bytes(text));
        return bytes(d);
    }

    static byte[] pack(List<byte[]> entries) throws IOException {
        int n = entries.size(), off = 8 + 4 * n, end = off;
        for (byte[] e : entries) end += e.length;
        Buf d = data();
        d.writeInt(n);
        d.writeInt(end);
        for (byte[] e : entries) {
            d.writeInt(off);
            off += e.length;
        }
        for (byte[] e : entries) d.write(e);
        return bytes(d);
    }

    /** Indexed-colour PNG: signature, IHDR, PLTE of one colour, IDAT, IEND. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        Buf d = data();
        d.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        Buf ihdr = data();
        ihdr.writeInt(w);
        ihdr.writeInt(h);
        ihdr.write(new byte[] {8, 3, 0, 0, 0}); // 8 bits, palette, no interlace
        d.write(chunk("IHDR", bytes(ihdr)));
        d.write(chunk("PLTE", rgb(rgb)));
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat, new Deflater(9))) {
            z.write(new byte[h * (w + 1)]); // each row: filter 0, then palette index 0
        }
        d.write(chunk("IDAT", idat.toByteArray()));
        d.write(chunk("IEND", new byte[0]));
        return bytes(d);
    }

    static byte[] rgb(int c) {
        return new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c};
    }

    static byte[] chunk(String type, byte[] body) throws IOException {
        Buf d = data();
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        d.writeInt(body.length);
        d.write(t);
        d.write(body);
        d.writeInt((int) crc.getValue());
        return bytes(d);
    }

    static class Buf extends DataOutputStream {
        Buf() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static Buf data() {
        return new Buf();
    }

    static byte[] bytes(Buf d) {
        return d.bytes();
    }

    static void write(Path out, String name, byte[] b) throws IOException {
        if (b.length > MAX) throw new IOException(name + " is " + b.length + " bytes, over " + MAX);
        Files.write(out.resolve(name), b);
    }
}

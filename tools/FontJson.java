// Build step, not part of the app: writes the raw font descriptions that GL.arFileIDs names. Each is a
// copy of one TrueType font of this machine (DejaVu Sans) under the name that tools/fonts.txt gives
// it, in the format GL.readJson reads. Usage: java FontJson.java <font.ttf> <fonts.txt> <raw folder>
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.PathIterator;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class FontJson {
    public static void main(String[] args) throws Exception {
        FontRenderContext frc = new FontRenderContext(null, false, false);
        Font unit = Font.createFont(Font.TRUETYPE_FONT, new File(args[0]));
        LineMetrics lm = unit.deriveFont(1f).getLineMetrics("A", frc);
        // descent..ascent spans 0..120, y up, the baseline at the scaled descent
        float size = 120 / (lm.getAscent() + lm.getDescent());
        Font font = unit.deriveFont(size);
        double base = lm.getDescent() * size;

        StringBuilder data = new StringBuilder();
        for (char c = ' '; c <= '~'; c++) glyph(data, String.valueOf(c), font, frc, c, base);
        // Cyrillic letters are keyed by their windows-1251 code, as GL.unicodes lists them
        Charset cp1251 = Charset.forName("windows-1251");
        StringBuilder cyrillic = new StringBuilder("\u0401\u0451");
        for (char c = '\u0410'; c <= '\u044f'; c++) cyrillic.append(c);
        for (char c : cyrillic.toString().toCharArray()) {
            byte code = String.valueOf(c).getBytes(cp1251)[0];
            glyph(data, String.format("%02X", code & 0xFF), font, frc, c, base);
        }
        String json = data.substring(1) + "}}";
        for (String line : Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (eq < 0) continue;
            String name = line.substring(eq + 1);
            Files.writeString(Path.of(args[2], line.substring(0, eq) + ".json"),
                    "{\"name\":\"" + name + "\",\"data\":{" + json, StandardCharsets.UTF_8);
        }
    }

    /** Appends ,"key":{"b":{...},"l":[...]} with integer coordinates; every contour closes exactly. */
    static void glyph(StringBuilder out, String key, Font font, FontRenderContext frc, char c, double base) {
        GlyphVector gv = font.createGlyphVector(frc, new char[]{c});
        StringBuilder lines = new StringBuilder();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        int[] start = new int[2], cur = new int[2];
        double[] p = new double[6];
        for (PathIterator it = gv.getGlyphOutline(0).getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(p);
            int n = type == PathIterator.SEG_QUADTO ? 2 : type == PathIterator.SEG_CLOSE ? 0 : 1;
            int[] q = new int[4];
            for (int i = 0; i < n; i++) {
                q[2 * i] = (int) Math.round(p[2 * i]);
                q[2 * i + 1] = (int) Math.round(base - p[2 * i + 1]);
                minX = Math.min(minX, q[2 * i]); maxX = Math.max(maxX, q[2 * i]);
                minY = Math.min(minY, q[2 * i + 1]); maxY = Math.max(maxY, q[2 * i + 1]);
            }
            int[] end = n == 0 ? start : new int[]{q[2 * n - 2], q[2 * n - 1]};
            if (type == PathIterator.SEG_MOVETO) {
                start = end;
            } else if (!same(cur, end)) {
                // a curve whose control point fell on an end after rounding is written as a line
                boolean curve = n == 2 && !same(cur, q) && !same(end, q);
                lines.append(lines.length() == 0 ? "{" : ",{").append("\"t\":\"").append(curve ? "Q" : "L")
                        .append("\",\"x1\":").append(cur[0]).append(",\"y1\":").append(cur[1]);
                if (curve) lines.append(",\"x2\":").append(q[0]).append(",\"y2\":").append(q[1])
                        .append(",\"x3\":").append(end[0]).append(",\"y3\":").append(end[1]).append('}');
                else lines.append(",\"x2\":").append(end[0]).append(",\"y2\":").append(end[1]).append('}');
            }
            cur = end;
        }
        if (minX > maxX) minX = minY = maxX = maxY = 0;
        out.append(",\"").append(key.equals("\"") || key.equals("\\") ? "\\" + key : key)
                .append("\":{\"b\":{\"x\":").append(minX).append(",\"y\":").append(minY)
                .append(",\"dx\":").append(maxX).append(",\"dy\":").append(maxY)
                .append(",\"w\":").append(Math.round(gv.getGlyphMetrics(0).getAdvance()))
                .append(",\"h\":120},\"l\":[").append(lines).append("]}");
    }

    static boolean same(int[] a, int[] b) {
        return a[0] == b[0] && a[1] == b[1];
    }
}

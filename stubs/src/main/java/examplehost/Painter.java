// Part of the example host, the stand-in for the game client: its font, drawing and player heads,
// painting a picture of the screen and recording each drawn text.
package examplehost;

import com.mojang.authlib.GameProfile;
import dev.xdark.clientapi.OverlayRenderer;
import dev.xdark.clientapi.render.FontRenderer;
import dev.xdark.clientapi.render.Renderer;
import dev.xdark.clientapi.resource.ResourceLocation;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stands in for the client's renderer and font by painting into an image twice the 640 by 360
 * screen size and logging each visible, non-transparent string with its transformed box in texts,
 * which clear resets for every frame.
 */
class Painter implements Renderer, FontRenderer, OverlayRenderer {
    static final int W = 640, H = 360, K = 2;
    final BufferedImage image = new BufferedImage(W * K, H * K, BufferedImage.TYPE_INT_ARGB);
    private final Graphics2D g = image.createGraphics();
    private final Deque<AffineTransform> stack = new ArrayDeque<>();
    private final Map<String, BufferedImage> textures = new HashMap<>();
    private AffineTransform t = new AffineTransform();
    private Rectangle2D clip;
    List<DrawnText> texts = new ArrayList<>();

    Painter() {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 8));
    }

    /** Clears the picture and the texts for a new frame. */
    void clear() {
        g.setTransform(new AffineTransform());
        g.setClip(null);
        g.setColor(new Color(0x2B3A4A));
        g.fillRect(0, 0, W * K, H * K);
        stack.clear();
        t = new AffineTransform();
        clip = null;
        texts = new ArrayList<>();
    }

    private Graphics2D at(int argb) {
        AffineTransform d = AffineTransform.getScaleInstance(K, K);
        d.concatenate(t);
        g.setTransform(d);
        g.setColor(new Color(argb, true));
        return g;
    }

    @Override public void pushMatrix() { stack.push(new AffineTransform(t)); }

    @Override public void popMatrix() { t = stack.pop(); }

    @Override public void translate(double x, double y, double z) { t.translate(x, y); }

    @Override public void scale(double x, double y, double z) { t.scale(x, y); }

    @Override
    public void rotate(double degrees, double x, double y, double z) {
        if (z != 0) t.rotate(Math.toRadians(z < 0 ? -degrees : degrees));
    }

    @Override
    public void drawRect(double x1, double y1, double x2, double y2, int argb) {
        at(argb).fill(new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1)));
    }

    @Override
    public void drawTexture(ResourceLocation loc, double x, double y, double w, double h, int argb) {
        BufferedImage img = texture(loc, argb);
        at(-1).drawImage(img, new AffineTransform(w / img.getWidth(), 0, 0, h / img.getHeight(), x, y), null);
    }

    private BufferedImage texture(ResourceLocation loc, int argb) {
        String path = "assets/" + loc.getNamespace() + "/" + loc.getPath(), key = path + "#" + argb;
        BufferedImage img = textures.get(key);
        if (img != null) return img;
        if (argb == -1) {
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
                BufferedImage read = in == null ? null : ImageIO.read(in);
                if (read == null) throw new IllegalStateException("missing texture /" + path);
                img = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
                img.createGraphics().drawImage(read, 0, 0, null);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("unreadable texture /" + path, e);
            }
        } else {
            float[] f = {(argb >> 16 & 255) / 255f, (argb >> 8 & 255) / 255f, (argb & 255) / 255f, (argb >>> 24) / 255f};
            img = new RescaleOp(f, new float[4], null).filter(texture(loc, -1), null);
        }
        textures.put(key, img);
        return img;
    }

    @Override
    public void enableScissor(int x, int y, int w, int h) {
        clip = new Rectangle2D.Double(x, y, w, h);
        g.setTransform(new AffineTransform());
        g.setClip(x * K, y * K, w * K, h * K);
    }

    @Override
    public void disableScissor() {
        clip = null;
        g.setClip(null);
    }

    @Override
    public void drawPlayerHead(int x, int y, int w, int h, GameProfile profile) {
        int hash = profile == null || profile.getId() == null ? 0 : profile.getId().hashCode();
        // Unlike the client, which draws the player's head from the skin, this fills a flat square
        // whose hue comes from the profile id's hash, or hue 0 when the profile or id is null.
        drawRect(x, y, x + w, y + h, 0xFF000000 | Color.HSBtoRGB((hash & 255) / 255f, 0.5f, 0.8f));
    }

    // --- font: 6 units a character, narrow ones 2, space 4, private-use glyphs (icons) 9; §x takes none

    static int width(char c) {
        // Widths here are fixed per character class rather than read from the client's font
        // glyphs.
        if (c >= '\uE000' && c <= '\uF8FF') return 9;
        if (c == ' ') return 4;
        return "il.,'!|:;".indexOf(c) >= 0 ? 2 : 6;
    }

    @Override
    public int getStringWidth(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '§') i++;
            else w += width(text.charAt(i));
        }
        return w;
    }

    @Override
    public List<String> listFormattedStringToWidth(String text, int width) {
        List<String> out = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            String line = "";
            for (String word : para.split(" ", -1)) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (getStringWidth(joined) <= width) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) out.add(line);
                while (getStringWidth(word) > width && word.length() > 1) {
                    int n = 1;
                    while (n < word.length() && getStringWidth(word.substring(0, n + 1)) <= width) n++;
                    if (word.charAt(n - 1) == '§') n = Math.max(1, n - 1);
                    out.add(word.substring(0, n));
                    word = word.substring(n);
                }
                line = word;
            }
            out.add(line);
        }
        return out;
    }

    @Override
    public int drawString(String text, float x, float y, int argb, boolean shadow) {
        if (shadow) paint(text, x + 1, y + 1, (argb & 0xFCFCFC) >> 2 | argb & 0xFF000000);
        paint(text, x, y, argb);
        int w = getStringWidth(text);
        String plain = text.replaceAll("§.?", "");
        if (argb >>> 24 != 0 && !plain.isEmpty()) {
            Point2D p = t.transform(new Point2D.Double(x, y), null);
            DrawnText d = new DrawnText(plain, p.getX(), p.getY(), w * Math.hypot(t.getScaleX(), t.getShearY()),
                    getFontHeight() * Math.hypot(t.getShearX(), t.getScaleY()));
            if (clip == null || clip.intersects(d.x, d.y, Math.max(d.w, 0.01), d.h)) texts.add(d);
        }
        return (int) (x + w);
    }

    private void paint(String text, float x, float y, int argb) {
        Graphics2D g = at(argb);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') {
                i++;
                continue;
            }
            // Private-use icon glyphs are painted as plain 8 by 8 squares instead of their icon
            // images.
            if (width(c) == 9) g.fill(new Rectangle2D.Float(x + 0.5f, y, 8, 8));
            else g.drawString(String.valueOf(c), x, y + 7);
            x += width(c);
        }
    }

    @Override public int getFontHeight() { return 9; }
}

// Makes the app's placeholder art: one solid shape with its word per image, and the shutter tone.
// Run from the project root: java tools/MakeArt.java src/main/res
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class MakeArt {
    public static void main(String[] args) throws IOException {
        File res = new File(args[0]);
        image(res, "record_button", 64, 36, 0xD32F2F, Color.WHITE, "REC");
        image(res, "stop_button", 64, 36, 0x212121, new Color(0xFF5252), "STOP");
        image(res, "snapshot_button", 64, 36, 0x1976D2, Color.WHITE, "SNAP");
        image(res, "playback_button", 64, 36, 0x388E3C, Color.WHITE, "FILES");
        image(res, "reverse_button", 64, 36, 0x7B1FA2, Color.WHITE, "FLIP");
        image(res, "settings_button", 64, 36, 0x455A64, Color.WHITE, "SET");
        image(res, "drone_button", 64, 36, 0xE65100, Color.WHITE, "DRONE");
        image(res, "play_button", 56, 40, 0x00796B, Color.WHITE, "PLAY");
        image(res, "setting_edit_inactive", 56, 40, 0x616161, Color.WHITE, "EDIT");
        image(res, "logo", 240, 80, 0x0D47A1, Color.WHITE, "XXZH");
        image(res, "sdcard", 36, 28, 0xF9A825, Color.BLACK, "SD");
        tone(new File(res, "raw/camera2.wav"));
    }

    static void image(File res, String name, int w, int h, int rgb, Color ink, String word) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(rgb));
        g.fillRoundRect(0, 0, w, h, h / 3, h / 3);
        g.setColor(ink);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h * 2 / 5));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(word, (w - fm.stringWidth(word)) / 2, (h - fm.getHeight()) / 2 + fm.getAscent());
        g.dispose();
        ImageIO.write(img, "png", new File(res, "drawable/" + name + ".png"));
    }

    static void tone(File wav) throws IOException {
        int rate = 22050, n = rate / 6;
        DataOutputStream out = new DataOutputStream(new FileOutputStream(wav));
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + n * 2));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(rate));
        out.writeInt(Integer.reverseBytes(rate * 2));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(n * 2));
        for (int i = 0; i < n; i++) {
            double v = Math.sin(2 * Math.PI * 1500 * i / rate) * Math.exp(-6.0 * i / n);
            out.writeShort(Short.reverseBytes((short) (v * 20000)));
        }
        out.close();
    }
}

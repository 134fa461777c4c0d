package top.elvavia.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * 将文字以指定的字体和颜色居中绘制在图片上，并以指定格式写入输出流
     *
     * @throws IOException 没有该格式的写出器，或写出失败
     */
    public static void generateCoverToStream(String text, Font font, BufferedImage image, Color color, String format, OutputStream outputStream) throws IOException {
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.setFont(font);
            graphics.setColor(color);
            FontMetrics metrics = graphics.getFontMetrics();
            int x = (image.getWidth() - metrics.stringWidth(text)) / 2;
            int y = (image.getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
            graphics.drawString(text, x, y);
        } finally {
            graphics.dispose();
        }
        if (!ImageIO.write(image, format, outputStream)) {
            throw new IOException("No image writer for format: " + format);
        }
    }

    public static String generateCoverToBase64(String text, Font font, BufferedImage image, Color color, String format) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        generateCoverToStream(text, font, image, color, format, outputStream);
        return Base64.getEncoder().encodeToString(outputStream.toByteArray());
    }
}

/*
 * Loads a background image over HTTP, sizes a bold serif font to the image width, and prints the
 * Base64 cover that ImageUtils builds from the text, font, image, colour and format.
 */
package zhao.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

import top.elvavia.utils.ImageUtils;

public class MAIN {
    public static void main(String[] args) throws Exception {
        String text = "《你好!》";
        // The images.url system property overrides the default base URL.
        BufferedImage background = ImageIO.read(new URL(System.getProperty("images.url", "https://images.example") + "/image/defAcImage.WebP"));
        // Point size is the image width divided by the five characters, so a 600-pixel-wide image
        // gives size 120.
        Font font = new Font("Serif", Font.BOLD, background.getWidth() / text.length());
        Color textColor = Color.WHITE; // 文字颜色
        String outputFormat = "webp"; // 输出格式

        String base64Image = ImageUtils.generateCoverToBase64(text,
                font, background, textColor, outputFormat);
        System.out.println("Base64编码的封面图片: ");
        System.out.println(base64Image);
    }
}

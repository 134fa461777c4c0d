/*
 * Publishes an article with a generated cover. The constructor loads a default cover image once,
 * from a URL built on the codeBook.url system property. Each call copies it, draws the bracketed
 * title on the copy through ImageUtils, and encodes it as webp in memory. It then saves the
 * article with lyMblApi, sends it by the returned id and returns a link with that id.
 */
package top.elvavia.lyMbl.shell;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import top.elvavia.utils.ImageUtils;
import top.elvavia.utils.dataContainer.KeyValue;

public class SendArticle extends LyMblCommand {

    /**
     * Shared by all calls on this instance, so it is only ever drawn on through a copy.
     */
    private final BufferedImage coverImage;

    protected SendArticle(Api lyMblApi) {
        super(lyMblApi);
        // A failed load throws RuntimeException, so the command cannot be built.
        try {
            coverImage = ImageIO.read(new URL(System.getProperty("codeBook.url", "https://www.codebook.example") + "/image/defAcImage.WebP"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Makes an image of the same size and type and draws the original at the origin.
     */
    public static BufferedImage cloneImage(BufferedImage originalImage) {
        // 创建一个新的BufferedImage实例，它的宽度、高度和类型与原始图像相同
        BufferedImage clonedImage = new BufferedImage(originalImage.getWidth(),
                originalImage.getHeight(),
                originalImage.getType());

        // 获取Graphics2D对象，用于绘制克隆图像
        Graphics2D g2d = clonedImage.createGraphics();

        // 将原始图像的内容绘制到克隆图像中
        g2d.drawImage(originalImage, 0, 0, null);

        // 释放资源
        g2d.dispose();

        return clonedImage;
    }

    @Override
    public void check(String[] args) throws RuntimeException {
        if (args.length < 4) {
            throw new UnsupportedOperationException("请输入完整的 文章标题、文章描述、文章所属专题和内容");
        }
    }

    @Override
    public String help() {
        return "发送一篇文章到码本录中";
    }

    @Override
    public String function(String alias, String[] args) {
        String pageTitle = "《" + args[0] + "》";
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            // Copying keeps titles from piling up on the shared cover across calls.
            final BufferedImage coverImage = cloneImage(this.coverImage);
            ImageUtils.generateCoverToStream(
                    pageTitle,
                    new Font("Serif", Font.BOLD, coverImage.getWidth() / pageTitle.length()),
                    coverImage,
                    Color.WHITE,
                    "webp",
                    byteArrayOutputStream);
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            // Going by check's message, args[1] is the description, args[2] the topic and args[3]
            // the content; the encoded cover goes in as the fifth argument.
            final KeyValue<Long, String> keyValue = lyMblApi.saveArticle(
                    diskMirrorApi, args[0], args[1],
                    2,
                    byteArrayInputStream,
                    args[2],
                    args[3],
                    StandardCharsets.UTF_8,
                    false
            );
            lyMblApi.sendArticle(keyValue.getKey());
            return "文章" + pageTitle + "发布成功！链接：" + System.getProperty("codeBook.url", "https://www.codebook.example") + "/b/Article/" + keyValue.getKey();
        } catch (Exception e) {
            return "发送失败：" + e.getMessage();
        }
    }
}

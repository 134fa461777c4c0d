package top.elvavia.lyMbl.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.elvavia.lyMbl.shell.CodeBookSessionTest.login;
import static top.elvavia.lyMbl.shell.CommandEntryTest.run;

import com.alibaba.fastjson2.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.StandIns;
import top.elvavia.codeBook.api.lyMbl.DiskMirrorApi;
import top.elvavia.codeBook.api.lyMbl.LyMblApi;
import top.elvavia.diskMirror.conf.Config;
import top.elvavia.diskMirror.core.module.ModuleManager;
import top.elvavia.diskMirror.core.module.VerificationModule;
import top.elvavia.diskMirror.exception.CheckException;

/** Articles, the DiskMirror space and the cover program, against the stand-ins. */
class ArticleStorageTest {
    @BeforeAll
    static void start() {
        StandIns.ensureStarted();
    }

    static String get(String url) throws Exception {
        try (var in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static LyMblApi bob() throws Exception {
        return LyMblApi.login("bob", "bob-pw", System.getProperty("lyMbl.systemToken"), System.getProperty("lyMbl.loginToken"));
    }

    @Test
    void sendsArticleWithDrawnCover() throws Exception {
        login("writer", "alice");
        assertTrue(run("writer", "发送文章", "标题").contains("请输入完整的 文章标题、文章描述、文章所属专题和内容"));
        String answer = run("writer", "发送文章", "标题", "描述", "专题", "正文");
        String link = StandIns.URL + "/b/Article/";
        assertTrue(answer.startsWith("文章《标题》发布成功！链接：" + link), answer);
        String page = get(answer.substring(answer.indexOf(link)));
        String coverPrefix = "封面：" + StandIns.URL + "/DiskMirror/1001/Binary/Article/Image/";
        assertTrue(page.startsWith("标题：标题\n描述：描述\n专题：专题\n" + coverPrefix) && page.contains("已发布：true\n\n正文\n"), page);
        String cover = page.lines().filter(line -> line.startsWith("封面：")).findFirst().orElseThrow().substring(3);
        assertTrue(cover.endsWith("/cover.webp"), cover);
        BufferedImage image = ImageIO.read(new URL(cover));
        assertEquals(600, image.getWidth());
        int bright = 0;
        for (int x = 0; x < image.getWidth(); x++) for (int y = 0; y < image.getHeight(); y++) if ((image.getRGB(x, y) & 0xff) > 0xc0) bright++;
        assertTrue(bright > 1000, "the title is drawn in white on the dark placeholder: " + bright);
    }

    @Test
    void savesArticleWithGivenCoverLink() throws Exception {
        try (LyMblApi api = bob()) {
            long id = api.saveArticle("题", "述", 2, "http://cover.example/c.webp", "专", "文", StandardCharsets.UTF_8);
            String page = get(StandIns.URL + "/b/Article/" + id);
            assertTrue(page.startsWith("标题：题\n描述：述\n专题：专\n封面：http://cover.example/c.webp\n已发布：false\n\n文\n"), page);
            assertTrue(page.contains("作者：Bob\n"), page);
        }
    }

    @Test
    void spaceUsedGrowsAfterUpload() throws Exception {
        login("space", "erin");
        assertTrue(run("space", "当前码本盘镜的空间").endsWith("使用详情(单位 MB)：0 / 128"));
        DiskMirrorApi diskMirrorApi = TokenManager.get("space").lyMblApi.getDiskMirrorApi();
        diskMirrorApi.getAdapter().upload(new ByteArrayInputStream(new byte[2 << 20]), diskMirrorApi.getDiskMirrorRequest().setFileName("/big.bin"));
        assertEquals("当前盘镜空间已使用1.5625%，使用详情(单位 MB)：2 / 128", run("space", "当前码本盘镜的空间"));
    }

    @Test
    void writerModuleStopsUpload() throws Exception {
        VerificationModule module = new VerificationModule() {
            public String name() {
                return "noSecrets";
            }

            public String message() {
                return "不能上传 secret";
            }

            public void checkFun(Config request, JSONObject jsonObject) throws CheckException {
                if (request.getString("fileName").contains("secret")) throw new CheckException(message());
            }
        };
        ModuleManager.registerWriter(module);
        assertTrue(module.isWriter());
        assertFalse(module.isRead());
        try (LyMblApi api = bob()) {
            DiskMirrorApi diskMirrorApi = api.getDiskMirrorApi();
            var request = diskMirrorApi.getDiskMirrorRequest().setFileName("/secret.txt");
            CheckException e = assertThrows(CheckException.class, () -> diskMirrorApi.getAdapter().upload(new ByteArrayInputStream(new byte[1]), request));
            assertEquals("不能上传 secret", e.getMessage());
            assertThrows(FileNotFoundException.class, () -> get(diskMirrorApi.getAdapter().downLoadUrl(request)));
        }
    }

    @Test
    void coverProgramPrintsBase64WebP() throws Exception {
        String out = LyMblShellTest.java("zhao.utils.MAIN", "").trim();
        byte[] webp = Base64.getDecoder().decode(out.substring(out.lastIndexOf('\n') + 1));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(webp));
        assertEquals(600, image.getWidth());
        assertEquals(300, image.getHeight());
    }
}

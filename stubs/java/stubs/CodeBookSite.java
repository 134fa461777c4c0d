/*
 * Answers the CodeBook endpoints from in-memory state. /login hands out a random token that later
 * requests present in the CodeBookLyMblCookie header or a form field. Mails and articles go into
 * the public MAILS and ARTICLES, where tests read them. whoAmI records each auth it issues, and
 * /b/auth/check accepts only an exact match of all four fields.
 */
package stubs;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.javalin.Javalin;
import io.javalin.http.Context;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

/**
 * Stand-in for the CodeBook site (a sign-in service, kept plain): the config that LyMblApi loads, login,
 * token lookup, mail, article id/add/send and the article page, third-party auth and its check, and the
 * blank placeholder cover image. Accounts come from stubs/data/accounts.json.
 */
public final class CodeBookSite {
    public static final int DISK_MIRROR_SK = 2024;
    public static final String BACK_END = "/back";
    /** Every mail the site accepted, in order. */
    public static final List<JSONObject> MAILS = new CopyOnWriteArrayList<>();
    /** The saved articles by id. */
    public static final Map<String, JSONObject> ARTICLES = new ConcurrentHashMap<>();
    private static final JSONArray ACCOUNTS = JSON.parseArray(read("/accounts.json"));
    private static final Map<String, JSONObject> TOKENS = new ConcurrentHashMap<>();
    private static final Set<String> ISSUED_AUTHS = ConcurrentHashMap.newKeySet();
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    private static final byte[] COVER = placeholderCover();

    private CodeBookSite() {
    }

    static String read(String resource) {
        try (InputStream inputStream = CodeBookSite.class.getResourceAsStream(resource)) {
            return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static byte[] placeholderCover() {
        BufferedImage image = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.DARK_GRAY);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(image, "webp", outputStream)) throw new IOException("no WebP writer");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return outputStream.toByteArray();
    }

    static JSONObject config() {
        JSONObject config = new JSONObject();
        config.put("WEB_ROOT_URL_SERVER_TERMINAL_HTTP_IP", StandIns.URL);
        config.put("WEB_ROOT_URL_BACK_END_HTTP_IP", StandIns.URL);
        config.put("WEB_ROOT_URL_BACK_END", BACK_END);
        config.put("CONTROLLER_CODE", "code");
        config.put("CONTROLLER_CODE_DECODE_COOKIE", "/decodeCookie");
        config.put("CONTROLLER_CODE_GENERATE_ID", "/generateId");
        config.put("CONTROLLER_MALI", "mail");
        config.put("CONTROLLER_ARTICLE", "article");
        config.put("CONTROLLER_ARTICLE_ADD", "/add");
        config.put("CONTROLLER_ARTICLE_SEND", "/send");
        config.put("RES_RETURN", "RES");
        config.put("RES_RETURN_OK_VALUE", "ok");
        config.put("USER_COOKIE_SPLIT_CHAR", "|");
        config.put("USER_DISK_MIRROR_SK", DISK_MIRROR_SK);
        config.put("ARTICLE_DISk_MIRROR_HTTP", StandIns.URL + DiskMirrorServer.ROOT);
        return config;
    }

    /** The account that the request's CodeBookLyMblCookie header names, or null. */
    static JSONObject user(Context ctx) {
        String token = ctx.header("CodeBookLyMblCookie");
        return token == null ? null : TOKENS.get(token);
    }

    private static JSONObject res(Object value) {
        return JSONObject.of("RES", value);
    }

    static void register(Javalin app) {
        app.post("/config", ctx -> ctx.json(config()));
        app.post("/login", ctx -> {
            for (Object o : ACCOUNTS) {
                JSONObject account = (JSONObject) o;
                if (account.getString("acc").equals(ctx.formParam("userName"))
                        && account.getString("password").equals(ctx.formParam("password"))) {
                    String token = UUID.randomUUID().toString();
                    TOKENS.put(token, account);
                    ctx.json(JSONObject.of("RES", "ok!!!!", "cookie", token));
                    return;
                }
            }
            ctx.json(res("用户名或密码错误"));
        });
        app.post(BACK_END + "/code/decodeCookie", ctx -> {
            JSONObject account = TOKENS.get(String.valueOf(ctx.formParam("str")));
            ctx.json(res(account == null ? "-1|VISITOR|游客"
                    : account.getIntValue("id") + "|" + account.getString("acc") + "|" + account.getString("name")));
        });
        app.post(BACK_END + "/code/generateId", ctx -> ctx.json(res(IDS.incrementAndGet())));
        app.post(BACK_END + "/mail/mailTo", ctx -> {
            JSONObject sender = user(ctx);
            String to = String.valueOf(ctx.formParam("systemUserID"));
            boolean known = to.contains("@") || ACCOUNTS.stream().anyMatch(a -> to.equals(((JSONObject) a).getString("id")));
            if (sender == null || !known) {
                ctx.status(sender == null ? 403 : 404).result(sender == null ? "无效的 token" : "没有这个用户：" + to);
                return;
            }
            JSONObject mail = JSONObject.of("from", sender.getIntValue("id"), "to", to,
                    "title", ctx.formParam("mailTitle"), "content", ctx.formParam("mailDate"));
            MAILS.add(mail);
            System.out.println("[CodeBook site] mail " + mail);
            ctx.result("ok");
        });
        app.post(BACK_END + "/article/add", ctx -> {
            if (user(ctx) == null) {
                ctx.json(res("无效的 token"));
                return;
            }
            JSONObject article = new JSONObject();
            for (String field : List.of("id", "title", "description", "sender", "vis", "cover_src", "topicName", "article_data"))
                article.put(field, ctx.formParam(field));
            article.put("published", false);
            ARTICLES.put(article.getString("id"), article);
            ctx.json(res("ok"));
        });
        app.post(BACK_END + "/article/send", ctx -> {
            JSONObject article = ARTICLES.get(String.valueOf(ctx.formParam("id")));
            if (user(ctx) == null || article == null) {
                ctx.json(res(user(ctx) == null ? "无效的 token" : "没有这篇文章"));
                return;
            }
            article.put("published", true);
            ctx.json(res("ok"));
        });
        app.get("/b/Article/{id}", ctx -> {
            JSONObject article = ARTICLES.get(ctx.pathParam("id"));
            if (article == null) {
                ctx.status(404).result("没有这篇文章");
                return;
            }
            ctx.result("标题：" + article.getString("title")
                    + "\n描述：" + article.getString("description") + "\n专题：" + article.getString("topicName")
                    + "\n封面：" + article.getString("cover_src") + "\n已发布：" + article.getBooleanValue("published")
                    + "\n\n" + article.getString("article_data"));
        });
        app.get("/image/defAcImage.WebP", ctx -> ctx.contentType("image/webp").result(COVER));
        app.post(BACK_END + "/ThirdPartyAuth/whoAmI", ctx -> {
            JSONObject account = TOKENS.get(String.valueOf(ctx.formParam("user_cookie")));
            if (account == null) {
                ctx.json(res("无效的 token"));
                return;
            }
            JSONObject auth = JSONObject.of("RES", "ok", "systemUserID", account.getString("id"),
                    "serviceProviderName", ctx.formParam("ServiceProviderName"),
                    "thirdPartyUserID", UUID.randomUUID().toString(), "thirdPartyKey", UUID.randomUUID().toString());
            ISSUED_AUTHS.add(authKey(auth.getString("systemUserID"), auth.getString("serviceProviderName"),
                    auth.getString("thirdPartyUserID"), auth.getString("thirdPartyKey")));
            ctx.json(auth);
        });
        app.post("/b/auth/check", ctx -> {
            boolean issued = ISSUED_AUTHS.contains(authKey(ctx.formParam("systemUserID"), ctx.formParam("serviceProviderName"),
                    ctx.formParam("thirdPartyUserID"), ctx.formParam("thirdPartyKey")));
            ctx.status(issued ? 200 : 403).result(issued ? "ok" : "认证无效");
        });
    }

    private static String authKey(String... fields) {
        return String.join("\n", fields);
    }
}

/*
 * Wraps authenticated HTTP calls to a remote article site for one user. Construction decodes a
 * Base64 config URL and fetches a JSON config with the user token. It then resolves that token
 * into a User through an endpoint built from the config, and builds every later endpoint URI from
 * the same config. The static login posts credentials to a Base64-encoded login URL and hands the
 * returned cookie to parse, which runs the constructor. Instance methods share the pooled
 * httpClient, the token sent by addCookieTo, and webConfig; close releases the pool.
 */
package top.elvavia.codeBook.api.lyMbl;

import com.alibaba.fastjson2.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import top.elvavia.codeBook.api.shop.CodeBookShopApi;
import top.elvavia.diskMirror.core.Adapter;
import top.elvavia.diskMirror.core.DiskMirrorRequest;
import top.elvavia.utils.CacheUtils;
import top.elvavia.utils.StrUtils;
import top.elvavia.utils.StringFormatter;
import top.elvavia.utils.dataContainer.KeyValue;

public class LyMblApi implements Closeable {
    /**
     * Upper bound for login's per-name counter: the first three calls store 1, 2 and 3, and the
     * fourth finds 3 and throws while the entry is still cached.
     */
    private static final int maxCount = 3;
    private static final CacheUtils CACHE_UTILS = CacheUtils.getCacheUtils("loginCount", 1000 * 60 * 60);
    /**
     * Base URL taken from the lyMbl.url system property, or the built-in default; it is used by
     * the static auth check, the authorization link and sendMailTo's error text.
     */
    private static final String lyMblUrl = System.getProperty("lyMbl.url", "https://www.codebook-site.example");
    private static final URI checkThirdPartyAuthURI;

    static {
        try {
            checkThirdPartyAuthURI = new URI(lyMblUrl + "/b/auth/check");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * JSON loaded by the constructor; it supplies every endpoint path part, the result key and ok
     * value, the user split character and the disk mirror values.
     */
    private final JSONObject webConfig;
    private final User user;
    private final URI thirdPartyPost;
    private final URI mailControllerMailTo;
    private final URI articleAdd;
    private final URI articleSend;
    /**
     * A single request object reused by every generateId call; it carries no cookie header and no
     * body.
     */
    private final HttpPost generateIdPost;
    /**
     * User cookie; addCookieTo sends it as the CodeBookLyMblCookie header and, when a key is
     * given, also as a form field.
     */
    private final String token;
    /**
     * Value checkJsonResponse expects under "RES" for a call to count as successful.
     */
    private final String RES_RETURN_OK_VALUE;
    private final CloseableHttpClient httpClient;
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Footer appended to each saved article; saveArticle passes three values (author name,
     * formatted local time, a place text) for the three %% markers. The time zone id is fixed when
     * the instance is built.
     */
    private final StringFormatter articleFoot = StringFormatter.createFormat("\n\n------\n***操作记录***\n作者：%%\n操作时间：%% 【时区：" + ZoneId.systemDefault().getId() + "】\n事件描述备注：使用码本API，保存/发布\n\ue9e7 %% \n[](如果不需要此记录可以手动删除，每次保存都会自动的追加记录)", Pattern.compile("%+"));
    /**
     * Created on the first getCodeBookShopApi call and reused afterwards.
     */
    private CodeBookShopApi codeBookShopApi;

    /**
     * Uses 200 connections in total and 200 per route.
     */
    private LyMblApi(String token, String systemToken) throws IOException {
        this(token, systemToken, 200, 200);
    }

    /**
     * The order of steps matters: the config must load before the user lookup and the endpoint
     * URIs can be built from it. Redirects are disabled, so any 3xx reply fails the status checks
     * below.
     */
    private LyMblApi(String token, String systemToken, int httpMaxTotal, int httpMaxPerRoute) throws IOException {
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        connManager.setMaxTotal(httpMaxTotal);
        connManager.setDefaultMaxPerRoute(httpMaxPerRoute);
        this.httpClient = HttpClients.custom()
                .setConnectionManager(connManager)
                .disableRedirectHandling()
                .build();
        this.token = token;

        // systemToken holds the config URL in Base64; invalid Base64 throws
        // IllegalArgumentException, and the bytes are read with the platform default charset.
        String url = new String(Base64.getDecoder().decode(systemToken));
        //noinspection resource
        HttpPost request = new HttpPost(url);
        // The token goes both in the header and as form field "cookie".
        addCookieTo(request, "cookie");
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                webConfig = JSONObject.parse(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
            } else {
                throw new IOException("Failed to get config, status code: " + statusCode);
            }
        }

        //获取用户信息
        String userUrl = webConfig.getString("WEB_ROOT_URL_SERVER_TERMINAL_HTTP_IP") + webConfig.getString("WEB_ROOT_URL_BACK_END") + '/'
                + webConfig.getString("CONTROLLER_CODE") + webConfig.getString("CONTROLLER_CODE_DECODE_COOKIE");
        // The user lookup uses the WEB_ROOT_URL_SERVER_TERMINAL_HTTP_IP key, while every URI built
        // further down uses WEB_ROOT_URL_BACK_END_HTTP_IP.
        HttpPost post = new HttpPost(userUrl);
        post.addHeader("User-Agent", "CodeBookApi");
        // Here the token is sent only as form field "str", without the cookie header.
        ArrayList<BasicNameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("str", token));
        post.setEntity(new UrlEncodedFormEntity(data, StandardCharsets.UTF_8));
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                // The reply is read under the key named by the config's RES_RETURN value.
                String returns = JSONObject.parse(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8))
                        .getString(webConfig.getString("RES_RETURN"));
                // Only the first character of USER_COOKIE_SPLIT_CHAR is used. At least three parts
                // are required and parts beyond the third are ignored; a non-numeric first part
                // throws NumberFormatException.
                String[] split = StrUtils.splitBy(returns, webConfig.getString("USER_COOKIE_SPLIT_CHAR").charAt(0));
                if (split.length < 3) throw new IOException("Failed to get user: " + returns);
                user = new User(Integer.parseInt(split[0]), split[1], split[2]);
                // An account of "VISITOR" means the token did not resolve to a real user.
                if ("VISITOR".equals(user.getAcc())) throw new IOException("Failed to get user: 无效的用户 token！");
            } else {
                throw new IOException("Failed to get user, status code: " + statusCode + " from " + userUrl);
            }
        }
        // All endpoints come from config strings; a value that is not a valid URI surfaces as
        // RuntimeException.
        try {
            thirdPartyPost = new URI(webConfig.getString("WEB_ROOT_URL_BACK_END_HTTP_IP") + webConfig.getString("WEB_ROOT_URL_BACK_END") + "/ThirdPartyAuth/whoAmI");
            mailControllerMailTo = new URI(webConfig.getString("WEB_ROOT_URL_BACK_END_HTTP_IP") + webConfig.getString("WEB_ROOT_URL_BACK_END") + '/' + webConfig.getString("CONTROLLER_MALI") + "/mailTo");
            articleAdd = new URI(webConfig.getString("WEB_ROOT_URL_BACK_END_HTTP_IP") + webConfig.getString("WEB_ROOT_URL_BACK_END") + '/' + webConfig.getString("CONTROLLER_ARTICLE") + webConfig.getString("CONTROLLER_ARTICLE_ADD"));
            articleSend = new URI(webConfig.getString("WEB_ROOT_URL_BACK_END_HTTP_IP") + webConfig.getString("WEB_ROOT_URL_BACK_END") + '/' + webConfig.getString("CONTROLLER_ARTICLE") + webConfig.getString("CONTROLLER_ARTICLE_SEND"));
            generateIdPost = new HttpPost(new URI(webConfig.getString("WEB_ROOT_URL_BACK_END_HTTP_IP") + webConfig.getString("WEB_ROOT_URL_BACK_END") + '/' + webConfig.getString("CONTROLLER_CODE") + webConfig.getString("CONTROLLER_CODE_GENERATE_ID")));
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
        RES_RETURN_OK_VALUE = webConfig.getString("RES_RETURN_OK_VALUE");
    }

    /**
     * Uses 200 connections in total and 200 per route.
     */
    public static LyMblApi login(String userName, String password, String systemToken, String loginToken) throws IOException {
        return login(userName, password, systemToken, loginToken, 200, 200);
    }

    /**
     * Counts attempts per user name before any request, so successful and failed logins both use
     * up the allowance.
     */
    public static LyMblApi login(String userName, String password, String systemToken, String loginToken, int httpMaxTotal, int httpMaxPerRoute) throws IOException {
        Object o = CACHE_UTILS.get(userName);
        if (o != null) {
            int i = (int) o;
            if (i >= maxCount)
                throw new IOException("Failed to login: 请您稍等一会或重启应用再登录：" + userName);
            CACHE_UTILS.put(userName, i + 1);
        } else {
            CACHE_UTILS.put(userName, 1);
        }
        // A short-lived default client is used only for the login; the pooled client is created
        // afterwards inside parse.
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            // loginToken is the Base64-encoded login URL, decoded the same way as systemToken.
            String url = new String(Base64.getDecoder().decode(loginToken));
            //noinspection resource
            HttpPost post = new HttpPost(url);
            post.addHeader("User-Agent", "CodeBookApi");
            List<BasicNameValuePair> data = new ArrayList<>();
            data.add(new BasicNameValuePair("userName", userName));
            data.add(new BasicNameValuePair("password", password));
            post.setEntity(new UrlEncodedFormEntity(data, StandardCharsets.UTF_8));
            try (CloseableHttpResponse execute = client.execute(post)) {
                int statusCode = execute.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    JSONObject object = JSONObject.parse(EntityUtils.toString(execute.getEntity(), StandardCharsets.UTF_8));
                    String res = object.getString("RES");
                    // Success is the literal "ok!!!!" under "RES"; the reply's "cookie" field then
                    // becomes the user token.
                    if ("ok!!!!".equals(res))
                        return parse(object.getString("cookie"), systemToken, httpMaxTotal, httpMaxPerRoute);
                    else
                        throw new IOException("Failed to login: " + res);
                } else {
                    throw new IOException("Failed to login, status code: " + statusCode);
                }
            }
        }
    }

    /**
     * Builds an instance from an existing token without touching the login counter.
     */
    public static LyMblApi parse(String userToken, String systemToken) throws IOException {
        return new LyMblApi(userToken, systemToken);
    }

    /**
     * Same as the shorter overload, with caller-chosen connection pool limits.
     */
    public static LyMblApi parse(String userToken, String systemToken, int httpMaxTotal, int httpMaxPerRoute) throws IOException {
        return new LyMblApi(userToken, systemToken, httpMaxTotal, httpMaxPerRoute);
    }

    /**
     * Both values are concatenated as given, so the caller supplies any URL encoding they need.
     */
    public static String getLoginAuthorizationLink(String serviceProviderName, String successUrl) {
        return lyMblUrl + "/b/auth/create?ServiceProviderName=" + serviceProviderName + "&successUrl=" + successUrl;
    }

    /**
     * Uses the caller's client, not an instance pool. This UrlEncodedFormEntity constructor takes
     * no charset and is what declares UnsupportedEncodingException. Any IOException during the
     * call yields false.
     */
    public static boolean checkThirdPartyAuth(HttpClient httpClient, ThirdPartyAuth thirdPartyAuth) throws UnsupportedEncodingException {
        HttpPost checkThirdPartyAuth = new HttpPost(checkThirdPartyAuthURI);
        checkThirdPartyAuth.setEntity(new UrlEncodedFormEntity(Arrays.asList(
                new BasicNameValuePair("systemUserID", thirdPartyAuth.getSystemUserID()),
                new BasicNameValuePair("serviceProviderName", thirdPartyAuth.getServiceProviderName()),
                new BasicNameValuePair("thirdPartyUserID", thirdPartyAuth.getThirdPartyUserID()),
                new BasicNameValuePair("thirdPartyKey", thirdPartyAuth.getThirdPartyKey())
        )));
        //noinspection resource
        try (CloseableHttpResponse execute = (CloseableHttpResponse) httpClient.execute(checkThirdPartyAuth)) {
            return execute.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean sendMailTo(String userIdOrAddress, String mailDataHtml) {
        // The default title is built from the logged-in user's name.
        return sendMailTo(userIdOrAddress, mailDataHtml, "来自 " + user.getName() + " 的邮件");
    }

    public boolean sendMailTo(String userIdOrAddress, String mailDataHtml, String mailTitle) {
        // Without an error handler, failures only show as a false result.
        return sendMailTo(userIdOrAddress, mailDataHtml, mailTitle, null);
    }

    /**
     * Returns true only on status 200. Any other status or I/O failure returns false;
     * errorHandler, if given, receives the exception.
     */
    public boolean sendMailTo(String userIdOrAddress, String mailDataHtml, String mailTitle, Consumer<IOException> errorHandler) {
        // The HTML goes in form field "mailDate"; key null means no "cookie" field, only the
        // header.
        HttpPost request = new HttpPost(mailControllerMailTo);
        addCookieTo(request, null,
                new BasicNameValuePair("systemUserID", userIdOrAddress),
                new BasicNameValuePair("mailDate", mailDataHtml),
                new BasicNameValuePair("mailTitle", mailTitle));

        // The IOException thrown for a non-200 status is caught by the same catch, so the handler
        // sees status failures as well as I/O errors.
        try (CloseableHttpResponse execute = httpClient.execute(request)) {
            int statusCode = execute.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) return true;
            else throw new IOException("Failed to send mail:" + statusCode + "\nError details:" + lyMblUrl + "/b/Article/4013988878370430");
        } catch (IOException e) {
            if (errorHandler != null) errorHandler.accept(e);
        }
        return false;
    }

    public String generateId() throws IOException {
        //noinspection resource
        try (CloseableHttpResponse execute = httpClient.execute(generateIdPost)) {
            int statusCode = execute.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                // No charset is given, so the entity's declared charset or the library default
                // applies. A reply without "RES" throws NullPointerException.
                JSONObject parse = JSONObject.parse(EntityUtils.toString(execute.getEntity()));
                return parse.get("RES").toString();
            } else {
                throw new IOException("Failed to generate id:" + statusCode);
            }
        }
    }

    /**
     * 上传封面后保存文章；coverNeedSk 为 false 时，返回的封面链接不带 sk
     */
    public KeyValue<Long, String> saveArticle(DiskMirrorApi diskMirrorApi, String title, String description, int vis,
                                              InputStream bufferedImage, String topicName, String inputData, Charset charset, boolean coverNeedSk) throws IOException {
        // The id is fetched first so the cover path and the saved article share it, e.g. id 123
        // stores the cover at /Article/Image/123/cover.webp.
        String id = generateId();

        Adapter adapter = diskMirrorApi.getAdapter();
        DiskMirrorRequest diskMirrorRequest = diskMirrorApi.getDiskMirrorRequest()
                .setFileName("/Article/Image/" + id + "/cover.webp");
        // The upload happens with the request's original sk; setting sk to 0 afterwards only
        // changes the link built next.
        adapter.upload(bufferedImage, diskMirrorRequest);
        if (!coverNeedSk) diskMirrorRequest.setSk(0);
        String url = adapter.downLoadUrl(diskMirrorRequest);

        // Pairs the numeric article id with the cover link.
        return new KeyValue<>(saveArticle(title, description, vis, url, topicName, inputData, charset, id), url);
    }

    /**
     * No upload here; cover_src is stored exactly as passed.
     */
    public long saveArticle(String title, String description, int vis, String cover_src, String topicName, String inputData, Charset charset) throws IOException {
        String id = generateId();
        return saveArticle(title, description, vis, cover_src, topicName, inputData, charset, id);
    }

    /**
     * Shared by both public overloads, which supply an id from generateId.
     */
    private long saveArticle(String title, String description, int vis, String cover_src, String topicName, String inputData, Charset charset, String id) throws IOException {
        //noinspection resource
        HttpPost request = new HttpPost(articleAdd);
        // The caller's charset applies to the free-text parts; id, sender, vis and update use the
        // builder's default text type, which is enough for digits and "false".
        ContentType contentType = ContentType.create("text/plain", charset);
        // The form entity set by this call is replaced by the multipart entity below, so only its
        // headers take effect.
        addCookieTo(request, null);
        request.setEntity(MultipartEntityBuilder.create()
                .addTextBody("id", id)
                .addTextBody("title", title, contentType)
                .addTextBody("description", description, contentType)
                .addTextBody("sender", String.valueOf(getUser().getId()))
                .addTextBody("vis", String.valueOf(vis))
                .addTextBody("cover_src", cover_src, contentType)
                .addTextBody("topicName", topicName, contentType)
                .addTextBody("update", "false")
                .addPart("article_data", new StringBody(inputData + articleFoot.function(user.getName(), dateTimeFormatter.format(LocalDateTime.now()), "地球"), contentType))
                .setCharset(charset)
                .build());

        try (CloseableHttpResponse execute = httpClient.execute(request)) {
            checkJsonResponse(execute);
            // The same id string is parsed back; a non-numeric id throws NumberFormatException
            // after the save has already been accepted.
            return Long.parseLong(id);
        }
    }

    public void sendArticle(long id) throws IOException {
        //noinspection resource
        HttpPost request = new HttpPost(articleSend);
        // Only the article id is sent, plus the cookie header.
        addCookieTo(request, null, new BasicNameValuePair("id", String.valueOf(id)));
        try (CloseableHttpResponse execute = httpClient.execute(request)) {
            checkJsonResponse(execute);
        }
    }

    /**
     * Reads the literal "RES" field rather than the config's RES_RETURN key. A missing field
     * compares unequal and throws with the full body. The entity is consumed here, so the caller
     * cannot read it again.
     */
    public void checkJsonResponse(CloseableHttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK) {
            String string = EntityUtils.toString(response.getEntity());
            JSONObject jsonObject = JSONObject.parseObject(string);
            if (RES_RETURN_OK_VALUE.equals(jsonObject.getString("RES"))) return;
            throw new IOException("Failed to get response: " + string);
        } else {
            throw new IOException("Failed to get response: " + statusCode);
        }
    }

    /**
     * The header is always set. The form body holds key=token first, then the extra pairs in
     * order; with no key and no pairs it is an empty form. For example, key "user_cookie" plus one
     * pair gives user_cookie=<token>&ServiceProviderName=<name>.
     */
    public void addCookieTo(HttpPost request, String key, BasicNameValuePair... basicNameValuePairs) {
        request.addHeader("User-Agent", "CodeBookApi");
        request.setHeader("CodeBookLyMblCookie", token);
        List<BasicNameValuePair> data = null;
        if (key != null) {
            data = new ArrayList<>();
            data.add(new BasicNameValuePair(key, token));
        }
        if (basicNameValuePairs != null) {
            // Arrays.asList gives a fixed-size list; it is only read afterwards, so that is
            // enough.
            if (data != null) data.addAll(Arrays.asList(basicNameValuePairs));
            else data = Arrays.asList(basicNameValuePairs);
        }
        if (data == null) data = new ArrayList<>();
        request.setEntity(new UrlEncodedFormEntity(data, StandardCharsets.UTF_8));
    }

    public ThirdPartyAuth thirdPartyAuth(String serviceProviderName) {
        //noinspection resource
        HttpPost httpPost = new HttpPost(thirdPartyPost);
        // The token travels both in the header and as form field "user_cookie".
        addCookieTo(httpPost, "user_cookie", new BasicNameValuePair("ServiceProviderName", serviceProviderName));
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK) {
                JSONObject parse = JSONObject.parse(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
                // Here the result key comes from config, unlike checkJsonResponse; a reply lacking
                // it makes the comparison throw NullPointerException.
                String string = parse.getString(webConfig.getString("RES_RETURN"));
                if (string.equals(webConfig.getString("RES_RETURN_OK_VALUE"))) {
                    return new ThirdPartyAuth(parse.getString("systemUserID"), parse.getString("serviceProviderName"),
                            parse.getString("thirdPartyUserID"), parse.getString("thirdPartyKey"));
                } else {
                    throw new RuntimeException("Failed to third party auth: " + string);
                }
            } else {
                throw new RuntimeException("Failed to third party auth, status code: " + statusCode);
            }
        } catch (IOException e) {
            // All failures, including I/O, reach the caller as unchecked RuntimeException.
            throw new RuntimeException(e);
        }

    }

    private int getDiskMirrorSk() {
        // The value must be an integer JSON number; an absent key throws, and any other type fails
        // the cast.
        Object x = webConfig.get("USER_DISK_MIRROR_SK");
        if (x == null) throw new RuntimeException("Failed to get disk mirror sk");
        return (int) x;
    }

    private String getDiskMirrorSystemToken() {
        return webConfig.getString("ARTICLE_DISk_MIRROR_HTTP");
    }

    public User getUser() {
        return user;
    }

    public DiskMirrorApi getDiskMirrorApi() {
        // Each call builds a new DiskMirrorApi from config values and the current user.
        return new DiskMirrorApi(getDiskMirrorSystemToken(), getDiskMirrorSk(), getUser());
    }

    public CloseableHttpClient getHttpClient() {
        // The shared pooled client; closing it directly also disables this instance.
        return httpClient;
    }

    public CodeBookShopApi getCodeBookShopApi() {
        // The shop API is authorized with this instance on the first call and cached.
        if (codeBookShopApi == null) codeBookShopApi = CodeBookShopApi.authorization(this);
        return codeBookShopApi;
    }

    @Override
    public void close() throws IOException {
        // Shuts the connection pool, so later calls on this instance cannot use the client.
        httpClient.close();
    }
}

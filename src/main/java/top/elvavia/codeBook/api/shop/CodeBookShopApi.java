package top.elvavia.codeBook.api.shop;

import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import top.elvavia.codeBook.api.lyMbl.LyMblApi;
import top.elvavia.codeBook.api.lyMbl.ThirdPartyAuth;
import top.elvavia.utils.StrUtils;

/**
 * Instances are created only by authorization(). The token obtained there is sent with every later
 * request.
 */
public class CodeBookShopApi {
    private static final URI rootUrl = URI.create(System.getProperty("codeBook.shop.url", "https://shop.example/"));
    private static final URI uri = URI.create(rootUrl + "auth/home?urlBase=123");
    private static final String serverStructById = rootUrl + "server/struct/";
    private static final String productById = rootUrl + "product/struct/";
    private static final Base64.Encoder base64Encoder = Base64.getEncoder();
    private final LyMblApi lyMblApi;
    private final String skClientToken;

    /**
     * 私有构造函数，初始化 CodeBookShopApi 实例。
     *
     * @param lyMblApi       LyMblApi 实例，用于进行 HTTP 请求。
     * @param skClientToken  用于认证的 Token。
     */
    private CodeBookShopApi(LyMblApi lyMblApi, String skClientToken) {
        this.lyMblApi = lyMblApi;
        this.skClientToken = skClientToken;
    }

    /**
     * 创建一个用于生成 URL 基础的编码字符串。
     *
     * @param successUrl  成功URL。
     * @param clientToken 客户端Token。
     * @param charset     字符集。
     * @return 生成的 URL 基础字符串。
     */
    public static String createUrlBase(String successUrl, String clientToken, Charset charset) {
        // Encodes "successUrl|clientToken" in the given charset. For example, "s" and "t" become
        // "s|t", which encodes to "c3x0".
        return base64Encoder.encodeToString((successUrl + '|' + clientToken).getBytes(charset));
    }

    /**
     * 发送指定的 HTTP 请求，并返回响应内容。
     *
     * @param httpClient      CloseableHttpClient 实例。
     * @param httpRequestBase HTTP 请求。
     * @param okStatus        期望的状态码。
     * @param clientToken     客户端 Token，用于认证。
     * @return 响应内容。
     */
    private static String curl(CloseableHttpClient httpClient, HttpRequestBase httpRequestBase, int okStatus, String clientToken) {
        // A null token sends no header, which the first unauthenticated request in authorization
        // relies on.
        if (clientToken != null)
            httpRequestBase.addHeader("codeBookShopToken", clientToken);
        return getCurlString(okStatus, httpRequestBase, httpClient);
    }

    /**
     * 通过 HTTP POST 请求访问指定 URL，并返回响应内容。
     *
     * @param httpClient  CloseableHttpClient 实例。
     * @param httpPost    HTTP POST 请求。
     * @param okStatus   期望的状态码。
     * @param clientToken 客户端 Token，用于认证。
     * @param params     请求参数，可以为 JSONObject 或其他可转换为 JSONObject 的对象。
     * @return 响应内容。
     */
    private static String curl(CloseableHttpClient httpClient, HttpPost httpPost, int okStatus, String clientToken, Object params) {
        if (clientToken != null)
            httpPost.addHeader("codeBookShopToken", clientToken);

        if (params != null) {
            JSONObject from;
            // A JSONObject is used as given, and any other object is converted through its
            // properties.
            if (params instanceof JSONObject)
                from = (JSONObject) params;
            else from = JSONObject.from(params);
            ArrayList<NameValuePair> entry = new ArrayList<>();
            for (Map.Entry<String, Object> stringObjectEntry : from.entrySet())
                entry.add(new BasicNameValuePair(stringObjectEntry.getKey(), stringObjectEntry.getValue().toString()));
            httpPost.setEntity(new UrlEncodedFormEntity(entry, StandardCharsets.UTF_8));
        }

        return getCurlString(okStatus, httpPost, httpClient);
    }

    /**
     * 执行 HTTP 请求并返回响应内容。
     *
     * @param okStatus         期望的状态码。
     * @param httpRequestBase  HTTP 请求对象。
     * @param httpClient       用于执行请求的 HttpClient。
     * @return 响应内容。
     * @throws RuntimeException 如果请求失败或状态码不符合预期。
     */
    private static String getCurlString(int okStatus, HttpRequestBase httpRequestBase, CloseableHttpClient httpClient) {
        try {
            // 执行 HTTP 请求并获取响应
            try (CloseableHttpResponse response = httpClient.execute(httpRequestBase)) {
                int statusCode = response.getStatusLine().getStatusCode();

                // 检查响应状态码是否符合预期
                if (okStatus != statusCode) {
                    // The body of the unexpected response is included in the message to help
                    // diagnose the failure.
                    String strResponse = EntityUtils.toString(response.getEntity());
                    throw new RuntimeException("Failed to curl, okStatus != response.getStatusLine().getStatusCode() = "
                            + statusCode + " from " + httpRequestBase.getURI() + "\n\t => " + strResponse);
                }

                // 获取返回的 Token 和内容
                Header firstHeader = response.getFirstHeader("codeBookShopToken");
                // The return value is "token|body" when the response has a codeBookShopToken
                // header, otherwise just the body. For example, header "abc" and body "ok" give
                // "abc|ok".
                String token = "";
                if (firstHeader != null) token = firstHeader.getValue() + '|';

                // Without an explicit charset, the declared content-type charset is used, falling
                // back to ISO-8859-1.
                String strResponse = EntityUtils.toString(response.getEntity());

                // 返回结果，包括 Token 和内容
                return token + strResponse;
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to curl", e);
        }
    }

    /**
     * 认证并获取用户的商店 API。
     *
     * @param lyMblApi LyMblApi 实例，用于进行认证和 HTTP 请求。
     * @return CodeBookShopApi 实例。
     * @throws RuntimeException 如果认证失败或响应内容无法解析。
     */
    public static CodeBookShopApi authorization(LyMblApi lyMblApi) {
        // 获取第三方认证信息
        ThirdPartyAuth thirdPartyAuth = lyMblApi.thirdPartyAuth("codeBookAPI");

        // 创建 GET 请求
        HttpGet httpGet = new HttpGet(uri);
        CloseableHttpClient httpClient = lyMblApi.getHttpClient();

        // 执行请求并获取响应字符串
        String httpUrl = curl(httpClient, httpGet, HttpStatus.SC_MOVED_TEMPORARILY, null);

        // 解析响应字符串中的 skClientToken 和 httpUrl
        String[] tokenAndUrl = StrUtils.splitBy(httpUrl, '|', 2);
        // Fewer than two parts means the response had no codeBookShopToken header.
        if (tokenAndUrl.length != 2)
            throw new RuntimeException("Failed to parse sk and url " + httpUrl);

        String skClientToken = tokenAndUrl[0];
        if (skClientToken.isEmpty())
            throw new RuntimeException("Failed to parse, skClientToken isEmpty!");

        // 解析 httpUrl 中的 successUrl
        httpUrl = tokenAndUrl[1];
        // Only the text after the last "successUrl=" is kept.
        String[] successUrlParts = StrUtils.splitBy(httpUrl, "successUrl=");
        if (successUrlParts.length == 0)
            throw new RuntimeException("Failed to parse successUrl " + httpUrl);

        httpUrl = successUrlParts[successUrlParts.length - 1];
        // The query string is dropped, keeping the part before the first '?'.
        String[] successUrlAndQuery = StrUtils.splitBy(httpUrl, '?', 2);
        if (successUrlAndQuery.length == 0)
            throw new RuntimeException("Failed to parse successUrl " + httpUrl);

        // 构建新的 URL 并发送 POST 请求
        httpUrl = successUrlAndQuery[0] + "?urlBase=" + createUrlBase("codeBookApi",
                skClientToken, StandardCharsets.UTF_8);
        HttpPost httpPost = new HttpPost(httpUrl);
        // The ThirdPartyAuth object is sent as form fields, with the new token in the header.
        String curl = curl(httpClient, httpPost, HttpStatus.SC_MOVED_TEMPORARILY, skClientToken, thirdPartyAuth);

        // 根据响应结果判断认证是否成功
        if ("校验成功！".equals(curl)) {
            return new CodeBookShopApi(lyMblApi, skClientToken);
        }

        throw new RuntimeException("Failed to authorization, curl = " + curl);
    }

    /**
     * 根据 ID 获取服务器结构信息。
     *
     * @param id 服务器 ID。
     * @return 服务器结构信息的 JSONObject。
     */
    public JSONObject getServerStructById(String id) {
        // The string is parsed exactly as getCurlString returns it, including any "token|" prefix.
        return JSONObject.parseObject(curl(lyMblApi.getHttpClient(), new HttpGet(serverStructById + id), HttpStatus.SC_OK, skClientToken));
    }

    /**
     * 根据 ID 获取产品结构信息。
     *
     * @param id 产品 ID。
     * @return 产品结构信息的 JSONObject。
     */
    public JSONObject getProductStructById(String id) {
        return JSONObject.parseObject(curl(lyMblApi.getHttpClient(), new HttpGet(productById + id), HttpStatus.SC_OK, skClientToken));
    }
}

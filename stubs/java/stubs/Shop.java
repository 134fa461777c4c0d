package stubs;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.javalin.Javalin;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import top.elvavia.codeBook.api.lyMbl.LyMblApi;
import top.elvavia.codeBook.api.lyMbl.ThirdPartyAuth;

/**
 * Stand-in for the CodeBook shop at codeBook.shop.url (StandIns.URL + "/shop/"): its authorisation
 * through the CodeBook site's third-party auth, the services a user bought and the product catalogue
 * of stubs/data/products.json. Nobody has bought anything: only a test's own call to recordPurchase
 * records a purchase.
 */
public final class Shop {
    public static final String ROOT = "/shop";
    private static final JSONObject PRODUCTS = JSONObject.parseObject(CodeBookSite.read("/products.json"));
    /** shop token -> CodeBook user id, or "" while the token is not yet authorised */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, List<JSONObject>> PURCHASES = new ConcurrentHashMap<>();
    private static final CloseableHttpClient HTTP_CLIENT = HttpClients.createDefault();

    private Shop() {
    }

    /** Records that a CodeBook user bought a service: for tests only. */
    public static void recordPurchase(int userId, JSONObject service) {
        PURCHASES.computeIfAbsent(String.valueOf(userId), id -> new CopyOnWriteArrayList<>()).add(service);
    }

    static void register(Javalin app) {
        app.get(ROOT + "/auth/home", ctx -> {
            String token = UUID.randomUUID().toString();
            TOKENS.put(token, "");
            ctx.status(302).header("codeBookShopToken", token)
                    .result("请登录：" + StandIns.URL + "/b/auth/create?successUrl=" + StandIns.URL + ROOT + "/auth/success?from=home");
        });
        app.post(ROOT + "/auth/success", ctx -> {
            String token = String.valueOf(ctx.header("codeBookShopToken"));
            ThirdPartyAuth auth = new ThirdPartyAuth(ctx.formParam("systemUserID"), ctx.formParam("serviceProviderName"),
                    ctx.formParam("thirdPartyUserID"), ctx.formParam("thirdPartyKey"));
            if (!TOKENS.containsKey(token) || !LyMblApi.checkThirdPartyAuth(HTTP_CLIENT, auth)) {
                ctx.status(403).result("校验失败！");
                return;
            }
            TOKENS.put(token, auth.getSystemUserID());
            ctx.status(302).result("校验成功！");
        });
        app.get(ROOT + "/server/struct/{id}", ctx -> {
            String userId = TOKENS.get(String.valueOf(ctx.header("codeBookShopToken")));
            if (userId == null || userId.isEmpty()) {
                ctx.status(401).result("请先登录商城");
                return;
            }
            String id = ctx.pathParam("id");
            JSONArray servers = new JSONArray();
            for (JSONObject server : PURCHASES.getOrDefault(userId, List.of()))
                if ("all".equals(id) || id.equals(server.getString("serviceId"))) servers.add(server);
            ctx.json(JSONObject.of("servers", servers));
        });
        app.get(ROOT + "/product/struct/{id}", ctx -> {
            JSONObject product = PRODUCTS.getJSONObject(ctx.pathParam("id"));
            if (product == null) ctx.status(404).result("没有这个商品");
            else ctx.json(product);
        });
    }
}

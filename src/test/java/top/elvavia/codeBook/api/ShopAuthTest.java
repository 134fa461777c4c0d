package top.elvavia.codeBook.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.Shop;
import stubs.StandIns;
import top.elvavia.codeBook.api.lyMbl.LyMblApi;
import top.elvavia.codeBook.api.lyMbl.ThirdPartyAuth;
import top.elvavia.lyMbl.shell.CodeBookShopApiServerCommand;
import top.elvavia.lyMbl.shell.Main;

/** The shop and third-party auth, against the CodeBook site and shop stand-ins. */
class ShopAuthTest {
    static LyMblApi bob;

    @BeforeAll
    static void start() throws Exception {
        StandIns.ensureStarted();
        bob = LyMblApi.login("bob", "bob-pw", System.getProperty("lyMbl.systemToken"), System.getProperty("lyMbl.loginToken"));
    }

    @AfterAll
    static void stop() throws Exception {
        bob.close();
    }

    @Test
    void listsOrderedServices() {
        assertTrue(Main.run("shop", "登录", new String[]{"alice", "alice-pw"}).startsWith("登录成功"));
        assertEquals("查询失败：您还没有购买任何服务！", Main.run("shop", "当前用户订购的服务信息", new String[0]));
        long expiration = 1893456000000L;
        Shop.recordPurchase(1001, JSONObject.of("serviceId", "s1", "serviceName", "盘镜扩容", "remainingResources", 5,
                "billingResourceUnit", "GB", "expirationTime", expiration));
        String answer = Main.run("shop", "当前用户订购的服务信息", new String[0]);
        assertTrue(answer.startsWith("ID：s1\n名称：盘镜扩容\n剩余：5GB\nsk：【保密】\n有效期于："
                + CodeBookShopApiServerCommand.formatMillis(expiration) + "【大约到期时间】\n"), answer);
    }

    @Test
    void checksIssuedThirdPartyAuth() throws Exception {
        ThirdPartyAuth auth = bob.thirdPartyAuth("svc");
        assertEquals("1002", auth.getSystemUserID());
        assertEquals("svc", auth.getServiceProviderName());
        assertTrue(LyMblApi.checkThirdPartyAuth(bob.getHttpClient(), auth));
        ThirdPartyAuth changed = new ThirdPartyAuth(auth.getSystemUserID(), auth.getServiceProviderName(), auth.getThirdPartyUserID(), "other-key");
        assertFalse(LyMblApi.checkThirdPartyAuth(bob.getHttpClient(), changed));
    }

    @Test
    void buildsLoginAuthorizationLink() {
        assertEquals(StandIns.URL + "/b/auth/create?ServiceProviderName=svc&successUrl=http%3A%2F%2Fx",
                LyMblApi.getLoginAuthorizationLink("svc", "http%3A%2F%2Fx"));
    }

    @Test
    void getsKnownProductAndRefusesUnknown() {
        assertEquals("盘镜空间 1 GB", bob.getCodeBookShopApi().getProductStructById("1").getString("productName"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> bob.getCodeBookShopApi().getProductStructById("404"));
        assertTrue(e.getMessage().contains("= 404"), e.getMessage());
    }
}

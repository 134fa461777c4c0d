package top.elvavia.codeBook.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.PayServer;
import stubs.StandIns;
import top.elvavia.codeBook.api.pay.Order;
import top.elvavia.codeBook.api.pay.PayServerApi;
import top.elvavia.codeBook.api.pay.PayType;
import top.elvavia.codeBook.api.pay.StatusOrder;

/** PayServerApi against the pay server stand-in. */
class PayServerApiTest {
    static final String URL = StandIns.URL + PayServer.ROOT;
    static final BlockingQueue<StatusOrder> PAID = new LinkedBlockingQueue<>();
    static final AtomicInteger CONNECTED = new AtomicInteger();
    static PayServerApi api;

    @BeforeAll
    static void start() throws Exception {
        StandIns.ensureStarted();
        api = open("server-1", CONNECTED);
    }

    @AfterAll
    static void stop() {
        api.close();
    }

    static PayServerApi open(String serverId, AtomicInteger connected) throws Exception {
        return new PayServerApi(URL, serverId, PayServer.WEB_SOCKET_SK, PAID::add, Throwable::printStackTrace,
                connected::incrementAndGet, 10, 10, 200, TimeUnit.MILLISECONDS);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    static Order order(String orderId) {
        Order order = new Order();
        order.setOrderId(orderId);
        assertTrue(api.put(order, PayServer.PUT_SK));
        return order;
    }

    @Test
    void connectsAndPings() {
        assertTrue(CONNECTED.get() >= 1);
        assertTrue(api.ping());
        assertThrows(Exception.class, () -> new PayServerApi(URL, "server-1", "wrong", PAID::add, e -> {}, () -> {}));
    }

    @Test
    void putsAndGetsOrder() {
        Order order = order("o-1");
        assertEquals("server-1", order.getServerId());
        Order got = api.get("o-1", PayServer.GET_SK);
        assertEquals("o-1", got.getOrderId());
        assertEquals("server-1", got.getServerId());
        assertFalse(api.put(order, "wrong"));
        assertThrows(RuntimeException.class, () -> api.get("o-1", "wrong"));
        assertThrows(RuntimeException.class, () -> api.get("unknown", PayServer.GET_SK));
    }

    @Test
    void createsPayUrl() throws Exception {
        String payUrl = api.createPayUrl(PayType.ALI_PAY, order("o-2"));
        assertEquals(URL + "/aliPay/pay/o-2", payUrl);
        try (var in = new URL(payUrl).openStream()) {
            assertEquals("订单 o-2（aliPay）：未支付", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void pushesPaymentAsStatusOrder() throws Exception {
        order("o-3");
        PayServer.markPaid("o-3");
        StatusOrder statusOrder = PAID.poll(10, TimeUnit.SECONDS);
        assertEquals("o-3", statusOrder.getOrderId());
        assertEquals("server-1", statusOrder.getServerId());
        assertTrue(statusOrder.isPaid());
    }

    @Test
    void reconnectsAfterEachDropAndPingsGoOn() throws Exception {
        long lastPing = api.getLastPingTime();
        await(() -> api.getLastPingTime() > lastPing);
        for (int drop = 1; drop <= 2; drop++) {
            int connections = CONNECTED.get();
            PayServer.dropConnections();
            await(() -> CONNECTED.get() > connections);
            long reconnected = System.currentTimeMillis();
            await(() -> api.getLastPingTime() > reconnected);
        }
    }

    @Test
    void closeStopsReconnecting() throws Exception {
        AtomicInteger connected = new AtomicInteger();
        PayServerApi closing = open("server-2", connected);
        closing.close();
        assertFalse(closing.isOpen());
        PayServer.dropConnections();
        Thread.sleep(2500);
        assertEquals(1, connected.get());
    }
}

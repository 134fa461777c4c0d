package stubs;

import com.alibaba.fastjson2.JSONObject;

import io.javalin.Javalin;
import io.javalin.http.UnauthorizedResponse;
import io.javalin.websocket.WsContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the pay server (a billing service), HTTP and WebSocket on one port under
 * StandIns.URL + "/payServer": ping, put and get of unpaid orders, the pay page and the cmdGateway
 * WebSocket. Orders stay unpaid: only a test's own call to markPaid pays one, and it is then pushed
 * as StatusOrder JSON to the WebSockets of that order's serverId.
 */
public final class PayServer {
    public static final String ROOT = "/payServer";
    public static final String PUT_SK = "put-sk";
    public static final String GET_SK = "get-sk";
    public static final String WEB_SOCKET_SK = "ws-sk";
    private static final Map<String, JSONObject> ORDERS = new ConcurrentHashMap<>();
    private static final Map<WsContext, String> SOCKETS = new ConcurrentHashMap<>();

    private PayServer() {
    }

    /** Marks an order paid and pushes it to its server: for tests only. */
    public static void markPaid(String orderId) {
        JSONObject order = ORDERS.get(orderId);
        order.put("paid", true);
        SOCKETS.forEach((socket, serverId) -> {
            if (serverId.equals(order.getString("serverId"))) socket.send(order.toJSONString());
        });
    }

    /** Drops every live WebSocket connection. */
    public static void dropConnections() {
        SOCKETS.keySet().forEach(WsContext::closeSession);
    }

    static void register(Javalin app) {
        app.get(ROOT + "/global/ping", ctx -> ctx.result("pong"));
        app.post(ROOT + "/global/put", ctx -> {
            if (!PUT_SK.equals(ctx.queryParam("putNotPayOrderSk"))) {
                ctx.status(403).result("sk 错误");
                return;
            }
            JSONObject order = JSONObject.parseObject(ctx.body());
            order.put("paid", false);
            ORDERS.put(order.getString("orderId"), order);
            ctx.result("ok");
        });
        app.get(ROOT + "/global/get", ctx -> {
            JSONObject order = ORDERS.get(String.valueOf(ctx.queryParam("orderId")));
            if (!GET_SK.equals(ctx.queryParam("getNotPayOrderSk")) || order == null) {
                ctx.status(order == null ? 404 : 403).result(order == null ? "没有这个订单" : "sk 错误");
                return;
            }
            JSONObject notPaid = order.clone();
            notPaid.remove("paid");
            ctx.json(notPaid);
        });
        app.get(ROOT + "/{controller}/pay/{orderId}", ctx -> {
            JSONObject order = ORDERS.get(ctx.pathParam("orderId"));
            if (order == null) ctx.status(404).result("没有这个订单");
            else ctx.result("订单 " + order.getString("orderId") + "（"
                    + ctx.pathParam("controller") + "）：" + (order.getBooleanValue("paid") ? "已支付" : "未支付"));
        });
        app.wsBeforeUpgrade(ROOT + "/cmdGateway", ctx -> {
            if (!WEB_SOCKET_SK.equals(ctx.queryParam("sk"))) throw new UnauthorizedResponse("sk 错误");
        });
        app.ws(ROOT + "/cmdGateway", ws -> {
            ws.onConnect(ctx -> SOCKETS.put(ctx, String.valueOf(ctx.queryParam("serverId"))));
            ws.onMessage(ctx -> {
                if ("ping".equals(ctx.message())) ctx.send("pong");
            });
            ws.onClose(SOCKETS::remove);
            ws.onError(SOCKETS::remove);
        });
    }
}

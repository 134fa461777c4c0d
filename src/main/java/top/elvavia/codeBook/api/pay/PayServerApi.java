package top.elvavia.codeBook.api.pay;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import top.elvavia.codeBook.api.exection.Warn;
import top.elvavia.utils.StrUtils;

/**
 * PayServerApi类实现了与支付服务器进行交互的功能。
 * 该类提供了Ping、提交订单、获取订单等功能，还包括与支付服务器的Websocket连接。
 */
public class PayServerApi implements Closeable {

    private final CloseableHttpClient httpClient; // 用于与支付服务器进行通信的HttpClient实例
    private final String payServerUrl;           // 支付服务器的URL
    private final ObjectMapper objectMapper = new ObjectMapper(); // 用于处理JSON的ObjectMapper对象
    private final String serverId;               // 服务器ID
    private final ScheduledExecutorService scheduler; // Websocket连接的定时任务调度器
    private CmdGatewayClient cmdGatewayClient;   // 维护与支付服务器的Websocket连接的客户端
    private boolean allowReconnect = true; // 控制是否允许重连

    /**
     * 构造函数，初始化PayServerApi实例并连接Websocket。
     * @param payServerUrl 支付服务器的URL
     * @param webSocketSk 用于Websocket身份验证的SK密钥
     * @param onMessageReceived 处理收到Websocket消息的回调
     * @param onError 处理Websocket错误的回调
     * @param onConnected Websocket连接成功后的回调
     * @throws Exception 可能抛出的异常
     */
    public PayServerApi(String payServerUrl, String webSocketSk, Consumer<StatusOrder> onMessageReceived,
                        Consumer<Throwable> onError, Runnable onConnected) throws Exception {
        // Passes the literal "_IP_" as serverId. It goes into the WebSocket query and is set on
        // every order sent by put.
        this(payServerUrl, "_IP_", webSocketSk, onMessageReceived, onError, onConnected);
    }

    /**
     * 构造函数，初始化PayServerApi实例并连接Websocket，允许指定serverId。
     * @param payServerUrl 支付服务器的URL
     * @param serverId 服务器ID
     * @param webSocketSk 用于Websocket身份验证的SK密钥
     * @param onMessageReceived 处理收到Websocket消息的回调
     * @param onError 处理Websocket错误的回调
     * @param onConnected Websocket连接成功后的回调
     * @throws Exception 可能抛出的异常
     */
    public PayServerApi(String payServerUrl, String serverId, String webSocketSk, Consumer<StatusOrder> onMessageReceived,
                        Consumer<Throwable> onError, Runnable onConnected) throws Exception {
        // Defaults are 200 pooled connections in total and 20 per route.
        this(payServerUrl, serverId, webSocketSk, onMessageReceived, onError, onConnected, 200, 20);
    }

    /**
     * 构造函数，允许指定HttpClient的最大连接数和每个路由的最大连接数。
     * @param payServerUrl 支付服务器的URL
     * @param serverId 服务器ID
     * @param webSocketSk 用于Websocket身份验证的SK密钥
     * @param onMessageReceived 处理收到Websocket消息的回调
     * @param onError 处理Websocket错误的回调
     * @param onConnected Websocket连接成功后的回调
     * @param maxTotal HttpClient的最大总连接数
     * @param maxPerRoute HttpClient的每个路由的最大连接数
     * @throws Exception 可能抛出的异常
     */
    public PayServerApi(String payServerUrl, String serverId, String webSocketSk, Consumer<StatusOrder> onMessageReceived,
                        Consumer<Throwable> onError, Runnable onConnected, int maxTotal, int maxPerRoute) throws Exception {
        // By default a WebSocket ping is sent every minute.
        this(payServerUrl, serverId, webSocketSk, onMessageReceived, onError, onConnected, maxTotal, maxPerRoute, 1, TimeUnit.MINUTES);
    }

    /**
     * 构造函数，允许指定HttpClient的连接池设置和定时任务的时间设置。
     * @param payServerUrl 支付服务器的URL
     * @param serverId 服务器ID
     * @param webSocketSk 用于Websocket身份验证的SK密钥
     * @param onMessageReceived 处理收到Websocket消息的回调
     * @param onError 处理Websocket错误的回调
     * @param onConnected Websocket连接成功后的回调
     * @param maxTotal HttpClient的最大总连接数
     * @param maxPerRoute HttpClient的每个路由的最大连接数
     * @param pingInterval Ping的时间间隔
     * @param pingTimeUnit Ping的时间单位
     * @throws Exception 可能抛出的异常
     */
    public PayServerApi(String payServerUrl, String serverId, String webSocketSk, Consumer<StatusOrder> onMessageReceived,
                        Consumer<Throwable> onError, Runnable onConnected, int maxTotal, int maxPerRoute, long pingInterval,
                        TimeUnit pingTimeUnit) throws Exception {
        // Use PoolingHttpClientConnectionManager to manage connections
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        connManager.setMaxTotal(maxTotal);                  // Max total connections
        connManager.setDefaultMaxPerRoute(maxPerRoute);      // Max connections per route
        this.httpClient = HttpClients.custom()
                .setConnectionManager(connManager)
                .build();
        this.payServerUrl = payServerUrl;
        var serverAddress = StrUtils.splitBy(payServerUrl, ':', 2);
        var protocol = serverAddress[0];
        String wsProtocol = protocol.lastIndexOf('s') != -1 ? "wss:" : "ws:";
        String webSocketToPayServerUri = wsProtocol + serverAddress[1] + "/cmdGateway?serverId=" + serverId + "&sk=" + webSocketSk;
        this.serverId = serverId;
        // There are two threads: one for the periodic ping and one for the reconnect task that the
        // client may start.
        scheduler = Executors.newScheduledThreadPool(2);
        // Initialize the WebSocket client and pass the onConnected callback
        cmdGatewayClient = new CmdGatewayClient(webSocketToPayServerUri, onMessageReceived, onError, onConnected,
                () -> {
                    CompletableFuture<ScheduledFuture<?>> retryTask = new CompletableFuture<>();
                    retryTask.complete(scheduler.scheduleAtFixedRate(() -> {
                    // 尝试重新连接的逻辑
                    try {
                        // 如果允许重连就重新连接
                        if (isOpen())
                            cmdGatewayClient.connect();
                        // This is reached when connect() returned without throwing, or when
                        // close() was already called. Only this 2-second retry task is cancelled:
                        // the pings go on, and a later drop schedules a new retry task.
                        retryTask.thenAccept(task -> task.cancel(false)); // 结束本次重连任务
                    } catch (Exception e) {
                        // The exception is caught, so the retry task stays scheduled and tries
                        // again on the next 2-second tick.
                        onError.accept(new Warn("无法与支付服务器通信，但我们正在尝试重新连接~~~", e));
                    }
                }, 0, 2, TimeUnit.SECONDS));
                });

        // The first connection attempt happens in the constructor, before the ping task is
        // scheduled.
        cmdGatewayClient.connect();  // Start the connection

        // Schedule pings to keep the connection alive
        scheduler.scheduleAtFixedRate(() -> {
            // After close() the ticks keep firing until shutdown but send nothing.
            if (isOpen()) {
                try {
                    cmdGatewayClient.sendMessage("ping"); // Send ping message
                } catch (Exception e) {
                    // The failure is caught here because an exception escaping a
                    // scheduleAtFixedRate task would cancel all later pings.
                    onError.accept(new Warn("心跳数据发送失败，时间：" + System.currentTimeMillis(), e));
                }
            }
        }, 0, pingInterval, pingTimeUnit);
    }

    /**
     * 发送Ping请求，检测与支付服务器的连接状态。
     * @return 如果返回200表示支付服务器正常响应，否则返回false
     */
    public boolean ping() {
        // Paths are appended directly, so payServerUrl is used without a trailing '/'.
        HttpGet httpGet = new HttpGet(payServerUrl + "/global/ping");
        // Any non-200 status returns false, while I/O failures throw an unchecked exception.
        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            var statusCode = response.getStatusLine().getStatusCode();
            return statusCode == HttpStatus.SC_OK;
        } catch (IOException e) {
            throw new RuntimeException("Failed to ping pay server", e);
        }
    }

    /**
     * 提交支付订单到支付服务器。
     * @param order 要提交的订单对象
     * @param putSk 用于验证订单提交的密钥
     * @return 如果返回200表示服务器接收订单成功，否则返回false
     */
    public boolean put(Order order, String putSk) {
        HttpPost httpPost = new HttpPost(payServerUrl + "/global/put?putNotPayOrderSk=" + URLEncoder.encode(putSk, StandardCharsets.UTF_8));
        httpPost.setHeader("Content-Type", "application/json");

        try {
            // This changes the caller's order: its serverId is overwritten before it is
            // serialised.
            order.setServerId(serverId);
            String json = objectMapper.writeValueAsString(order);
            httpPost.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                var statusCode = response.getStatusLine().getStatusCode();
                return statusCode == HttpStatus.SC_OK;
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to put order", e);
        }
    }

    /**
     * 从支付服务器获取指定订单的信息。
     * @param orderId 订单ID
     * @param getSk 用于验证订单获取的密钥
     * @return 返回订单对象
     * @throws RuntimeException 如果请求失败，则抛出异常
     */
    public Order get(String orderId, String getSk) {
        HttpGet httpGet = new HttpGet(payServerUrl + "/global/get?orderId=" + URLEncoder.encode(orderId, StandardCharsets.UTF_8)
                + "&getNotPayOrderSk=" + URLEncoder.encode(getSk, StandardCharsets.UTF_8));
        httpGet.setHeader("Accept", "application/json");

        try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
            var statusCode = response.getStatusLine().getStatusCode();
            // Unlike ping and put, a non-200 status throws here instead of returning a flag.
            if (statusCode == HttpStatus.SC_OK) {
                String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                return objectMapper.readValue(responseBody, Order.class);
            } else {
                throw new RuntimeException("Failed to get order, status code: " + statusCode);
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to get order", e);
        }
    }

    /**
     * 根据指定的支付类型和订单信息，生成支付链接。
     * @param payType 支付类型
     * @param order 订单对象
     * @return 返回生成的支付链接
     */
    public String createPayUrl(PayType payType, Order order) {
        // Only builds a string and makes no request. No separator is inserted between payServerUrl
        // and the controller name.
        return payServerUrl + payType.getControllerName() + "/pay/" + order.getOrderId();
    }

    /**
     * 判断是否仍允许重连（即尚未调用 close）。
     * @return true表示允许重连，false表示已关闭
     */
    public boolean isOpen() {
        // This reflects only whether close() has been called, not whether the socket is currently
        // connected.
        return allowReconnect;
    }

    /**
     * 获取与支付服务器的Websocket最后心跳包的时间戳。
     * @return Websocket最后心跳包的时间戳
     */
    public long getLastPingTime() {
        return cmdGatewayClient.getLastPingTime();
    }

    /**
     * 关闭连接和资源。
     */
    @Override
    public void close() {
        // The flag is cleared first so that ping and reconnect ticks running during teardown skip
        // their work.
        allowReconnect = false;
        try {
            // A failure closing the HTTP client is swallowed so that the WebSocket and scheduler
            // are still closed.
            httpClient.close();  // Close the HttpClient
        } catch (IOException e) {
            // Ignore
        }
        cmdGatewayClient.close();  // Close the WebSocket connection
        // shutdown() does not wait for a task that is already running.
        scheduler.shutdown();  // Shutdown the scheduler
    }

}

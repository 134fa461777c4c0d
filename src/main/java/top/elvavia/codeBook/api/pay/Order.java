package top.elvavia.codeBook.api.pay;

/**
 * 支付订单
 */
public class Order {
    private String orderId;
    private String serverId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }
}

package top.elvavia.codeBook.api.pay;

/**
 * 带有支付状态的订单，由支付服务器通过 Websocket 推送
 */
public class StatusOrder extends Order {
    private boolean paid;

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}

package top.elvavia.codeBook.api.pay;

/**
 * 支付方式，每种对应支付服务器上的一个控制器
 */
public enum PayType {
    ALI_PAY("/aliPay"),
    WE_CHAT_PAY("/weChatPay");

    private final String controllerName;

    PayType(String controllerName) {
        this.controllerName = controllerName;
    }

    public String getControllerName() {
        return controllerName;
    }
}

package top.elvavia.codeBook.api.lyMbl;

/**
 * 码本录为第三方服务签发的认证信息
 */
public class ThirdPartyAuth {
    private final String systemUserID;
    private final String serviceProviderName;
    private final String thirdPartyUserID;
    private final String thirdPartyKey;

    public ThirdPartyAuth(String systemUserID, String serviceProviderName, String thirdPartyUserID, String thirdPartyKey) {
        this.systemUserID = systemUserID;
        this.serviceProviderName = serviceProviderName;
        this.thirdPartyUserID = thirdPartyUserID;
        this.thirdPartyKey = thirdPartyKey;
    }

    public String getSystemUserID() {
        return systemUserID;
    }

    public String getServiceProviderName() {
        return serviceProviderName;
    }

    public String getThirdPartyUserID() {
        return thirdPartyUserID;
    }

    public String getThirdPartyKey() {
        return thirdPartyKey;
    }
}

package top.elvavia.lyMbl.shell;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import top.elvavia.codeBook.api.lyMbl.LyMblApi;
import top.elvavia.codeBook.api.lyMbl.User;
import top.elvavia.utils.ASClass;
import top.elvavia.utils.dataContainer.KeyValue;

/**
 * 码本账号的会话管理：每个别名一个会话，过期的会话会被自动关闭
 */
public class TokenManager implements Command {
    private static final CacheUtilsAutoClose SESSIONS = new CacheUtilsAutoClose("lyMblSessions", 1000L * 60 * 60 * 2);
    private static final Map<String, KeyValue<KeyValue<String, String>, String>> LAST_LOGIN_DATA = new ConcurrentHashMap<>();

    public static String login(String userName, String password, String alias) throws IOException {
        LyMblApi lyMblApi = LyMblApi.login(userName, password,
                System.getProperty("lyMbl.systemToken", ""), System.getProperty("lyMbl.loginToken", ""));
        User user = lyMblApi.getUser();
        close(alias);
        SESSIONS.put(alias, new Api(lyMblApi, alias));
        setLast_login_data(String.valueOf(user.getId()), userName, password, alias);
        Main.shutDownnHashMap.put("logout:" + alias, key -> logout(alias));
        return "登录成功！欢迎您：" + user.getName();
    }

    /**
     * @return 别名的会话；没有时使用最后一次登录的信息重新登录，仍失败则为 null
     */
    public static Api get(String alias) {
        Api api = ASClass.transform(SESSIONS.get(alias));
        if (api != null) return api;
        KeyValue<KeyValue<String, String>, String> lastLoginData = getLast_login_data(alias);
        if (lastLoginData == null) return null;
        try {
            login(lastLoginData.getKey().getValue(), lastLoginData.getValue(), alias);
        } catch (IOException e) {
            return null;
        }
        return ASClass.transform(SESSIONS.get(alias));
    }

    /**
     * 退出登录，并删除最后一次登录的信息，使别名不会再被自动登录
     */
    public static String logout(String alias) {
        LAST_LOGIN_DATA.remove(alias);
        return close(alias) ? "已退出登录！" : "当前没有登录码本账号~";
    }

    private static boolean close(String alias) {
        KeyValue<Long, Object> session = ASClass.transform(SESSIONS.remove(alias));
        if (session == null) return false;
        ((Api) session.getValue()).close();
        return true;
    }

    public static void setLast_login_data(String userId, String userName, String password, String alias) {
        LAST_LOGIN_DATA.put(alias, new KeyValue<>(new KeyValue<>(userId, userName), password));
    }

    public static KeyValue<KeyValue<String, String>, String> getLast_login_data(String alias) {
        return LAST_LOGIN_DATA.get(alias);
    }

    @Override
    public void check(String[] args) throws RuntimeException {
    }

    @Override
    public String help() {
        return "查询当前已登录的码本用户列表";
    }

    @Override
    public String function(String alias, String[] args) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : SESSIONS.keySet()) {
            Api api = ASClass.transform(SESSIONS.get(key));
            if (api == null) continue;
            User user = api.lyMblApi.getUser();
            stringBuilder.append(key).append(" -> ").append(user.getId()).append(' ').append(user.getName()).append('\n');
        }
        return stringBuilder.length() == 0 ? "当前没有已登录的码本用户~" : stringBuilder.toString();
    }
}

/*
 * Shows the last login recorded for an alias: only the user name by default, or, with showAll, a
 * JSON object of ID and name with the password masked.
 */
package top.elvavia.lyMbl.shell;

import com.alibaba.fastjson2.JSONObject;

import top.elvavia.utils.dataContainer.KeyValue;

public class LastLoginShowCommand implements Command {
    @Override
    public void check(String[] args) throws RuntimeException {
    }

    @Override
    public String help() {
        return "查询当前用户的最后一次登录使用的信息";
    }

    @Override
    public String function(String alias, String[] args) {
        // The outer key holds the user ID and the user name.
        KeyValue<KeyValue<String, String>, String> lastLoginData = TokenManager.getLast_login_data(alias);
        if (args.length >= 1 && "showAll".equals(args[0])) {
            if (lastLoginData == null) return "{}";
            KeyValue<String, String> key = lastLoginData.getKey();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", key.getKey());
            jsonObject.put("userName", key.getValue());
            jsonObject.put("password", "******");
            return jsonObject.toJSONString();
        }
        // Without showAll, a missing record prints ---- instead of a name.
        return lastLoginData == null ? "----" : lastLoginData.getKey().getValue();
    }
}

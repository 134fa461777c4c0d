/*
 * Command that fetches every service the current user bought from the shop API and renders each
 * one as a text block, hiding secret fields; formatMillis turns each expiry timestamp into an
 * approximate date string for that block.
 */
package top.elvavia.lyMbl.shell;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import top.elvavia.codeBook.api.shop.CodeBookShopApi;

public class CodeBookShopApiServerCommand extends LyMblCommand {
    protected CodeBookShopApiServerCommand(Api lyMblApi) {
        super(lyMblApi);
    }

    @Override
    public void check(String[] args) throws RuntimeException {
    }

    @Override
    public String help() {
        return "查询当前码本用户在码本商城中购买的服务使用情况！";
    }

    /**
     * Builds an approximate UTC calendar date from epoch milliseconds, counting years as 365 days
     * and months as 30 days, with no leap years or real month lengths; for example, 86,400,000 ms
     * is 1 day, which gives 1970-01-02 00:00:00.
     */
    public static String formatMillis(long millis) {
        // 计算总秒数
        long seconds = millis / 1000;
        // 计算分钟
        long minutes = seconds / 60;
        // 计算小时
        long hours = minutes / 60;
        // 计算天数
        long days = hours / 24;

        // 计算年、月、日、小时、分钟、秒
        long year = 1970 + days / 365;
        // Months and days are 1-based, so days 0 to 29 of the year fall in month 1 and day 0
        // prints as 01.
        long month = (days % 365) / 30 + 1;
        long day = (days % 365) % 30 + 1;
        long hour = hours % 24;
        long minute = minutes % 60;
        long second = seconds % 60;

        // 格式化输出
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second);
    }


    @Override
    public String function(String alias, String[] args) {
        try {
            CodeBookShopApi codeBookShopApi = lyMblApi.getCodeBookShopApi();
            // The id "all" asks for every purchased service in one response; a null response is
            // reported as a plain failure.
            JSONObject serverStructById = codeBookShopApi.getServerStructById("all");
            if (serverStructById == null) return "查询失败！";
            JSONArray jsonArray = serverStructById.getJSONArray("servers");
            if (jsonArray.isEmpty()) return "查询失败：您还没有购买任何服务！";
            StringBuilder stringBuilder = new StringBuilder();
            for (Object o : jsonArray) {
                JSONObject server = (JSONObject) o;
                // getLongValue yields 0 when expirationTime is missing, which formats as
                // 1970-01-01 00:00:00.
                long expirationTime = server.getLongValue("expirationTime");
                stringBuilder.append("ID：").append(server.getString("serviceId")).append('\n')
                        .append("名称：").append(server.getString("serviceName")).append('\n')
                        .append("剩余：").append(server.getInteger("remainingResources")).append(server.getString("billingResourceUnit")).append('\n')
                        .append("sk：【保密】\n")
                        .append("有效期于：").append(formatMillis(expirationTime)).append("【大约到期时间】\n")
                        .append("允许的域：【保密】\n")
                        .append("---------------\n\n");
            }
            return stringBuilder.append("查询完毕，若您发现有信息没有展示或查询失败，则是为了保密，请前往商城查询！").toString();
        } catch (Exception e) {
            String message = e.getMessage();
            // Any exception whose message mentions 登录 (login) is treated as an expired session,
            // and the user is told to re-authenticate; other errors echo their message.
            if (message != null && message.contains("登录")) return "查询失败：您的码本账号过期了，请【重新认证】一下哦！";
            return "查询失败！\n--错误信息--\n" + message;
        }
    }
}

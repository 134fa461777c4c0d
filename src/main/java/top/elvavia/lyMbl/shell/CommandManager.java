/*
 * Static registry of shell commands keyed by their Chinese names: commands that need no login are
 * ready instances, while login-only ones are factories that build a command from a user's Api.
 */
package top.elvavia.lyMbl.shell;

import java.util.HashMap;
import java.util.LinkedHashMap;

import top.elvavia.utils.transformation.Transformation;

/**
 * hashMap is a LinkedHashMap, so login commands are listed in insertion order; noLoginHashMap has
 * no defined order.
 */
public final class CommandManager {
    /*
    有登录功能
     */
    public static final HashMap<String, Transformation<Api, Command>> hashMap = new LinkedHashMap<>();

    /*
    无需登录的功能
     */
    public static final HashMap<String, Command> noLoginHashMap = new HashMap<>();


    static {
        // 无需登录的命令
        noLoginHashMap.put("查当前时间", new ShowNowTime());
        noLoginHashMap.put("测试目标网络状态", new PingCommand());
        noLoginHashMap.put("帮助/查看功能列表", new HelpCommand());
        noLoginHashMap.put("设置最后一次登录", new LastLoginSetCommand());
        noLoginHashMap.put("查询最后一次登录", new LastLoginShowCommand());
        noLoginHashMap.put("查询码本用户列表", new TokenManager());
        noLoginHashMap.put("重新认证", new ReLoginCommand());
        // 登录命令
        hashMap.put("定时任务", TimeOut::new);
        hashMap.put("发送邮件给指定用户", SendMail::new);
        hashMap.put("发送邮件给当前用户", SendMailToMe::new);
        // Reuses the mail-to-self factory under a second name, so this line must stay after that
        // entry, or get returns null.
        hashMap.put("提醒当前用户", hashMap.get("发送邮件给当前用户"));
        hashMap.put("发送文章", SendArticle::new);
        hashMap.put("查LY码本录身份", WhoAmI::new);
        hashMap.put("当前码本盘镜的空间", DiskMirrorSpaceSize::new);
        hashMap.put("当前用户订购的服务信息", CodeBookShopApiServerCommand::new);
        hashMap.put("退出登录", LogOutCommand::new);

    }
}

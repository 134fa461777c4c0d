package top.elvavia.lyMbl.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.elvavia.lyMbl.shell.CommandEntryTest.run;

import com.alibaba.fastjson2.JSONObject;

import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.CodeBookSite;
import stubs.StandIns;

/** The CodeBook-account commands, through Main.run against the CodeBook site stand-in. */
class CodeBookSessionTest {
    /**
     * The answer to any account command from an alias with no session; ShutdownTest reuses it.
     */
    static final String NOT_LOGGED_IN = "操作失败了，因为用户还没有登录码本录！";

    @BeforeAll
    static void start() {
        StandIns.ensureStarted();
    }

    /**
     * Logs account in under alias with the password account + "-pw", for example bob and bob-pw,
     * and fails the test unless the answer starts with 登录成功！.
     */
    static void login(String alias, String account) {
        assertTrue(run(alias, "登录", account, account + "-pw").startsWith("登录成功！"));
    }

    /**
     * Polls every 100 ms for at most 100 rounds, about ten seconds, because a mail may reach the
     * site only after the command has answered. It then asserts the exact count and returns the
     * count-th mail, counting from 1.
     */
    static JSONObject awaitMail(int count) throws InterruptedException {
        for (int i = 0; i < 100 && CodeBookSite.MAILS.size() < count; i++) Thread.sleep(100);
        assertEquals(count, CodeBookSite.MAILS.size());
        return CodeBookSite.MAILS.get(count - 1);
    }

    @Test
    void logsInRefusesWrongPasswordAndFourthAttempt() {
        assertEquals("登录成功！欢迎您：Alice", run("login", "登录", "alice", "alice-pw"));
        assertEquals("登录失败了，因为有一些异常：Failed to login: 用户名或密码错误", run("login", "登录", "bob", "nope"));
        // Three wrong passwords for carol are each refused as a wrong password.
        for (int i = 0; i < 3; i++) assertTrue(run("login", "登录", "carol", "nope").contains("用户名或密码错误"));
        // The fourth attempt is refused with a request to wait, even though the password is right
        // this time.
        assertEquals("登录失败了，因为有一些异常：Failed to login: 请您稍等一会或重启应用再登录：carol", run("login", "登录", "carol", "carol-pw"));
    }

    @Test
    void whoAmIAndUserList() {
        login("who", "bob");
        assertEquals("ID：1002\n账号：bob\n名称：Bob", run("who", "查LY码本录身份"));
        login("who2", "erin");
        String list = run("u", "查询码本用户列表");
        // Each logged-in alias is listed as "alias -> id name".
        assertTrue(list.contains("who -> 1002 Bob\n") && list.contains("who2 -> 1005 Erin\n"), list);
        // With a session, an unknown command names the command; without one, CommandEntryTest
        // shows it gets NOT_LOGGED_IN.
        assertEquals("操作失败了，操作【没有这个命令】暂时不支持", run("who", "没有这个命令"));
    }

    @Test
    void reLoginsFromLastLoginDataThenLogsOut() {
        // Stores id, account and password for the alias so that 重新认证 can log in without arguments.
        assertEquals("设置成功", run("re", "设置最后一次登录", "1004", "dave", "dave-pw"));
        assertEquals("重新登录成功，或当前空间已处于登录状态，不需要重新登录！", run("re", "重新认证"));
        assertEquals("ID：1004\n账号：dave\n名称：Dave", run("re", "查LY码本录身份"));
        assertEquals("已退出登录！", run("re", "退出登录"));
        assertEquals(NOT_LOGGED_IN, run("re", "查LY码本录身份"));
        // Logging out also removes the alias's token from TokenManager.
        assertNull(TokenManager.get("re"));
    }

    @Test
    void sendsMailsAndTimedReminder() throws Exception {
        login("mail", "alice");
        assertEquals("发送成功，已尝试发送邮件给 1002 号码本用户~", run("mail", "发送邮件给指定用户", "1002", "标题", "内容"));
        assertEquals(JSONObject.of("from", 1001, "to", "1002", "title", "标题", "content", "内容"), awaitMail(1));
        // The site answers 404 for the unknown id 9999, and the command reports that the mail did
        // not arrive.
        assertEquals("发送失败，请稍后再试试吧; 目标用户：【9999】 未能收到您的邮件~", run("mail", "发送邮件给指定用户", "9999", "标题", "内容"));

        // The reminder fails while the model_codebook_api alias has no session.
        assertTrue(run("mail", "提醒当前用户", "喝水").contains("系统未绑定码本账号/登录过期~"));
        // Once the model account is logged in under that alias, reminders are sent from its id
        // 1000 to the current user alice, 1001.
        login("model_codebook_api", "model");
        assertEquals("发送成功，内容：喝水...", run("mail", "提醒当前用户", "喝水"));
        JSONObject reminder = awaitMail(2);
        assertEquals(JSONObject.of("from", 1000, "to", "1001", "title", "来自 码本模型 的邮件", "content", "喝水"), reminder);
        assertEquals("发送成功，内容：吃饭...", run("mail", "发送邮件给当前用户", "吃饭"));
        awaitMail(3);

        // Two seconds ahead, formatted as the command expects, so the task fires well within
        // awaitMail's ten seconds.
        String soon = ShowNowTime.formatter.format(LocalDateTime.now().plusSeconds(2));
        assertEquals("设置成功，将在 " + soon + " 执行【提醒当前用户】", run("mail", "定时任务", soon, "提醒当前用户", "开会"));
        assertEquals("开会", awaitMail(4).getString("content"));
        // A time already past is rejected, as is text that does not match yyyy-MM-dd HH:mm:ss.
        assertEquals("设置失败：时间【2020-01-01 00:00:00】已经过去了", run("mail", "定时任务", "2020-01-01 00:00:00", "查当前时间"));
        assertEquals("设置失败：时间【明天】的格式应为 yyyy-MM-dd HH:mm:ss", run("mail", "定时任务", "明天", "查当前时间"));
    }
}

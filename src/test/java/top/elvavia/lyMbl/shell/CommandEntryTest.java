/*
 * Exercises the commands that answer without any CodeBook login, calling Main.run directly as the
 * chat platform does and checking the answer strings. The run helper is imported statically by the
 * other test classes.
 */
package top.elvavia.lyMbl.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;

import java.net.ServerSocket;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

/** The commands that need no server, called as the chat platform calls them. */
class CommandEntryTest {
    static String run(String alias, String command, String... args) {
        return Main.run(alias, command, args);
    }

    @Test
    void showsNowTime() {
        String answer = run("u", "查当前时间");
        // Strips the 当前时间： prefix, parses the rest with the command's own formatter and accepts it
        // when it lies within five seconds of now.
        LocalDateTime time = LocalDateTime.parse(answer.substring("当前时间：".length()), ShowNowTime.formatter);
        assertTrue(Math.abs(java.time.Duration.between(time, LocalDateTime.now()).toSeconds()) < 5, answer);
    }

    @Test
    void pingsOpenClosedAndMissingPort() throws Exception {
        int closedPort;
        // Port 0 binds a free port, which answers while the socket is open. After the socket
        // closes, the same port refuses the connection and gives the failure answer.
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            assertEquals("127.0.0.1 可以ping通，网络正常", run("u", "测试目标网络状态", "127.0.0.1", String.valueOf(serverSocket.getLocalPort())));
            closedPort = serverSocket.getLocalPort();
        }
        assertEquals("127.0.0.1 无法ping通, 网络异常或目标不是 tcp", run("u", "测试目标网络状态", "127.0.0.1", String.valueOf(closedPort)));
        // Without a port the command asks for both ip and port.
        assertEquals("请输入完整的目标 ip 和 端口", run("u", "测试目标网络状态", "127.0.0.1"));
    }

    @Test
    void helpListsBothCommandTables() {
        String help = run("u", "帮助/查看功能列表");
        // Every no-login command must appear as "name:help", and every other command as ". name"
        // followed by a newline.
        CommandManager.noLoginHashMap.forEach((name, command) -> assertTrue(help.contains(name + ':' + command.help()), name));
        CommandManager.hashMap.keySet().forEach(name -> assertTrue(help.contains(". " + name + "\n"), name));
    }

    @Test
    void setsAndShowsLastLogin() {
        // "----" is the answer before any last-login data is set; an id and name without a
        // password are refused.
        assertEquals("----", run("last", "查询最后一次登录"));
        assertEquals("请输入完整的用户ID、用户名、密码", run("last", "设置最后一次登录", "1001", "alice"));
        assertEquals("设置成功", run("last", "设置最后一次登录", "1001", "alice", "alice-pw"));
        assertEquals("alice", run("last", "查询最后一次登录"));
        JSONObject all = JSONObject.parseObject(run("last", "查询最后一次登录", "showAll"));
        // showAll returns the stored data as JSON with the password masked; an alias with no data
        // gives {}.
        assertEquals(JSONObject.of("userId", "1001", "userName", "alice", "password", "******"), all);
        assertEquals("{}", run("other", "查询最后一次登录", "showAll"));
    }

    @Test
    void answersWithoutAnyLogin() {
        assertEquals("当前没有已登录的码本用户~", run("u", "查询码本用户列表"));
        assertEquals("重新登录失败！系统中也没有查询到您的账号信息，因此需要您提供用户名和密码！", run("u", "重新认证"));
        assertEquals("操作失败了，因为用户还没有登录码本录！", run("u", "没有这个命令"));
        assertEquals("操作失败了，因为用户还没有登录码本录！", run("u", "查LY码本录身份"));
        assertEquals("登录失败了，请传递码本录的用户名和密码~", run("u", "登录", "alice"));
    }
}

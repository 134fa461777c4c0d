/*
 * Tests the shell program end to end. java starts Main in a child JVM with this JVM's classpath
 * and its model and images URL properties, types the given lines on stdin and returns the merged
 * stdout and stderr. ModelServer keeps the messages of the last chat request for inspection. shell
 * builds an in-process SystemShell aimed at another URL, so tests can use a custom HttpServer or a
 * closed port. The transcripts show the flow: a prompt, the command the model proposes, a y/n
 * question, then the command's output and its exit code.
 */
package top.elvavia.lyMbl.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.ModelServer;
import stubs.StandIns;

/** The lyMbl Shell program, run as a user runs it, against the model chat server stand-in. */
class LyMblShellTest {
    @BeforeAll
    static void start() {
        StandIns.ensureStarted();
    }

    /** Runs a main of this project in its own JVM with the test's settings, typing input; returns its output. */
    static String java(String mainClass, String input, String... args) throws Exception {
        // Uses the same java binary and classpath as the test JVM.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        for (String key : List.of("lyMbl.model.url", "images.url")) command.add("-D" + key + "=" + System.getProperty(key));
        command.add(mainClass);
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing stdin after the input gives the child end of input.
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        // All output is read before waitFor, so the child cannot block on a full pipe; the test
        // fails unless the exit code is 0.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        return output;
    }

    static List<String> roles(JSONArray messages) {
        return messages.stream().map(m -> ((JSONObject) m).getString("role")).toList();
    }

    /** A SystemShell of this JVM whose model chat server is at url; it runs every command. */
    static SystemShell shell(String url) {
        // setProperty returns the previous value, which is restored in finally, so only the
        // constructor call sees url.
        String modelUrl = System.setProperty("lyMbl.model.url", url);
        try {
            // The last argument approves every command without asking.
            return new SystemShell(HttpClients.createDefault(), ModelServer.SK, ModelServer.ID, command -> true);
        } finally {
            System.setProperty("lyMbl.model.url", modelUrl);
        }
    }

    @Test
    void runsTypedLinesWithHistoryUntilExit() throws Exception {
        // The line after exit must never be read. The escaped \\n reaches the shell as \n, so
        // printf prints a and b on two lines.
        String output = java(Main.class.getName(), "echo hello\ny\nprintf 'a\\nb'\ny\nexit\nnot read\n", ModelServer.ID, ModelServer.SK);
        assertTrue(output.contains("请输入要进行的操作：echo hello\n是否执行命令 [/bin/sh, -c, echo hello]？(y/n)：hello\nExit Code: 0\n"), output);
        assertTrue(output.contains("请输入要进行的操作：printf 'a\nb'\n是否执行命令 [/bin/sh, -c, printf 'a\\nb']？(y/n)：a\nb\nExit Code: 0\n"), output);
        assertTrue(output.endsWith("请输入要进行的操作："), output);
        // The last request carries the first command, that command's output as the assistant
        // message, and then the second command.
        assertEquals(List.of("user", "assistant", "user"), roles(ModelServer.LAST_MESSAGES));
        assertEquals("hello\nExit Code: 0", ModelServer.LAST_MESSAGES.getJSONObject(1).getString("content"));
    }

    @Test
    void runsNoCommandTheUserDeclines() throws Exception {
        String output = java(Main.class.getName(), "echo hello\nn\nexit\n", ModelServer.ID, ModelServer.SK);
        // Answering n prints nothing further and goes straight back to the prompt, and only the
        // user message enters the history.
        assertTrue(output.endsWith("是否执行命令 [/bin/sh, -c, echo hello]？(y/n)：请输入要进行的操作："), output);
        assertEquals(List.of("user"), roles(ModelServer.LAST_MESSAGES));
    }

    @Test
    void runsToolCallsOfReplyWithoutContent() throws Exception {
        // A reply with tool_calls but no content, whose arguments are a JSON object holding the
        // command list echo hi.
        byte[] reply = JSONObject.of("message", JSONObject.of("role", "assistant", "tool_calls", JSONArray.of(JSONObject.of("function",
                JSONObject.of("name", "linux", "arguments", JSONObject.of("command", List.of("echo", "hi"))))))).toJSONString().getBytes(StandardCharsets.UTF_8);
        // Port 0 picks a free port; every request to /api/chat/ gets the same bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/chat/", exchange -> {
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            List<String> output = new ArrayList<>();
            shell("http://127.0.0.1:" + server.getAddress().getPort()).executeHumanCommand("say hi", StandardCharsets.UTF_8, output::add, output::add);
            // Only the command's output is reported; a reply with no content adds nothing.
            assertEquals(List.of("hi\nExit Code: 0"), output);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void retriesUnreachableServerOnceWithoutRepeatingTheMessage() throws Exception {
        // The port is closed again before use, so every chat request to it is refused.
        int closedPort;
        try (ServerSocket serverSocket = new ServerSocket(0)) {
            closedPort = serverSocket.getLocalPort();
        }
        SystemShell shell = shell("http://127.0.0.1:" + closedPort);
        List<String> errors = new ArrayList<>();
        shell.executeHumanCommand("echo hello", StandardCharsets.UTF_8, errors::add, errors::add);
        // Two reports, the first a notice that a fix is being tried, show that the request is
        // retried once. The history holds one user message and one assistant message, so the retry
        // does not add the user message again.
        assertEquals(2, errors.size(), errors.toString());
        assertTrue(errors.get(0).startsWith("执行命令出现了错误，我正在尝试修复"), errors.get(0));
        assertEquals(List.of("user", "assistant"), roles(shell.messages));
    }

    @Test
    void wrongSkPrintsError401AndGoesOn() throws Exception {
        String output = java(Main.class.getName(), "echo hello\necho again\nexit\n", ModelServer.ID, "wrong");
        // Counting pieces of split minus one gives the number of Error401 texts, one for each
        // typed line; this count holds because the output ends with the prompt.
        assertEquals(2, output.split("Error401，无法链接到您的模型服务").length - 1, output);
        assertTrue(output.contains("id 或 sk 错误"), output);
        assertTrue(output.endsWith("请输入要进行的操作："), output);
    }

    @Test
    void printsUsageWithoutArgs() throws Exception {
        // Without arguments only the usage line is printed, and the exit code is still 0.
        assertEquals("请输入模型服务id，以及模型服务sk\n", java(Main.class.getName(), ""));
    }

    @Test
    void showsExitCodeOfFailingCommand() throws Exception {
        // The ls error text appears ahead of the exit code, and the code shown is the 3 given to
        // exit, not 0.
        String output = java(Main.class.getName(), "ls /no-such-dir; exit 3\ny\nexit\n", ModelServer.ID, ModelServer.SK);
        assertTrue(output.contains("No such file or directory\nExit Code: 3\n"), output);
    }
}

package top.elvavia.lyMbl.shell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path")));
        for (String key : List.of("lyMbl.model.url", "images.url")) command.add("-D" + key + "=" + System.getProperty(key));
        command.add(mainClass);
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (OutputStream stdin = process.getOutputStream()) {
            stdin.write(input.getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor());
        return output;
    }

    @Test
    void runsTypedLinesWithHistoryUntilExit() throws Exception {
        String output = java(Main.class.getName(), "echo hello\necho again\nexit\nnot read\n", ModelServer.ID, ModelServer.SK);
        assertTrue(output.contains("请输入要进行的操作：echo hello\nhello\nExit Code: 0\n"), output);
        assertTrue(output.contains("请输入要进行的操作：echo again\nagain\nExit Code: 0\n"), output);
        assertTrue(output.endsWith("请输入要进行的操作："), output);
        assertEquals(List.of("user", "assistant", "user"), ModelServer.LAST_MESSAGES.stream().map(m -> ((com.alibaba.fastjson2.JSONObject) m).getString("role")).toList());
        assertEquals("hello\nExit Code: 0", ModelServer.LAST_MESSAGES.getJSONObject(1).getString("content"));
    }

    @Test
    void wrongSkPrintsError401AndGoesOn() throws Exception {
        String output = java(Main.class.getName(), "echo hello\necho again\nexit\n", ModelServer.ID, "wrong");
        assertEquals(2, output.split("Error401，无法链接到您的模型服务").length - 1, output);
        assertTrue(output.contains("id 或 sk 错误"), output);
        assertTrue(output.endsWith("请输入要进行的操作："), output);
    }

    @Test
    void printsUsageWithoutArgs() throws Exception {
        assertEquals("请输入模型服务id，以及模型服务sk\n", java(Main.class.getName(), ""));
    }

    @Test
    void showsExitCodeOfFailingCommand() throws Exception {
        String output = java(Main.class.getName(), "ls /no-such-dir; exit 3\nexit\n", ModelServer.ID, ModelServer.SK);
        assertTrue(output.contains("No such file or directory\nExit Code: 3\n"), output);
    }
}

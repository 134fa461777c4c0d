package stubs;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.javalin.Javalin;

import java.util.List;

/**
 * Stand-in for the model chat server at lyMbl.model.url + "/api/chat/": it checks id and sk against
 * its own (ID, SK; any other pair gets 401) and, a plain stand-in for the model, takes the last user
 * message as the shell command: the reply's content repeats it, and its tool_calls hold one "linux"
 * call running it through /bin/sh -c.
 */
public final class ModelServer {
    public static final String ID = "lyMbl-shell";
    public static final String SK = "shell-sk";
    /** The messages of the last request, history included. */
    public static volatile JSONArray LAST_MESSAGES = new JSONArray();

    private ModelServer() {
    }

    static void register(Javalin app) {
        app.post("/api/chat/", ctx -> {
            if (!ID.equals(ctx.queryParam("id")) || !SK.equals(ctx.queryParam("sk"))) {
                ctx.status(401).result("id 或 sk 错误");
                return;
            }
            JSONArray messages = JSONObject.parseObject(ctx.body()).getJSONArray("messages");
            LAST_MESSAGES = messages;
            String content = "";
            for (int i = messages.size() - 1; i >= 0; i--) {
                if ("user".equals(messages.getJSONObject(i).getString("role"))) {
                    content = messages.getJSONObject(i).getString("content");
                    break;
                }
            }
            JSONObject call = JSONObject.of("type", "function", "function", JSONObject.of("name", "linux",
                    "arguments", JSONObject.of("command", List.of("/bin/sh", "-c", content))));
            ctx.json(JSONObject.of("message", JSONObject.of("role", "assistant", "content", content,
                    "tool_calls", JSONArray.of(call))));
        });
    }
}

package stubs;

import com.alibaba.fastjson2.JSONObject;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.UploadedFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the DiskMirror server: keeps uploaded files per user id (the request's sk must be the
 * CodeBook config's USER_DISK_MIRROR_SK), serves them at the links Adapter.downLoadUrl builds, and
 * answers the bytes used in a user's space and the bytes allowed.
 */
public final class DiskMirrorServer {
    public static final String ROOT = "/DiskMirror";
    public static final long SPACE_MAX_SIZE = 128L << 20;
    private static final Map<String, Map<String, byte[]>> FILES = new ConcurrentHashMap<>();

    private DiskMirrorServer() {
    }

    /** The request's params, or null after answering 403 for a wrong sk. */
    private static JSONObject params(Context ctx) {
        JSONObject params = JSONObject.parseObject(ctx.formParam("params"));
        if (params.getIntValue("sk") == CodeBookSite.DISK_MIRROR_SK) return params;
        ctx.status(403).result("sk 错误");
        return null;
    }

    private static Map<String, byte[]> space(JSONObject params) {
        return FILES.computeIfAbsent(params.getString("userId"), userId -> new ConcurrentHashMap<>());
    }

    static void register(Javalin app) {
        app.post(ROOT + "/upload", ctx -> {
            JSONObject params = params(ctx);
            UploadedFile file = ctx.uploadedFile("file");
            if (params == null) return;
            space(params).put(params.getString("type") + params.getString("fileName"), file.content().readAllBytes());
            ctx.result("ok");
        });
        app.post(ROOT + "/useSize", ctx -> {
            JSONObject params = params(ctx);
            if (params != null)
                ctx.result(String.valueOf(space(params).values().stream().mapToLong(bytes -> bytes.length).sum()));
        });
        app.get(ROOT + "/spaceMaxSize", ctx -> ctx.result(String.valueOf(SPACE_MAX_SIZE)));
        app.get(ROOT + "/{userId}/<path>", ctx -> {
            byte[] bytes = FILES.getOrDefault(ctx.pathParam("userId"), Map.of()).get(ctx.pathParam("path"));
            if (bytes == null) ctx.status(404).result("没有这个文件");
            else ctx.result(bytes);
        });
    }
}

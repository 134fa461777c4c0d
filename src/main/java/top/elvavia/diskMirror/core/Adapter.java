package top.elvavia.diskMirror.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import top.elvavia.diskMirror.core.module.ModuleManager;
import top.elvavia.diskMirror.core.module.VerificationModule;

/**
 * 盘镜服务器的客户端：写入前执行已注册的写模块，读取前执行已注册的读模块
 */
public class Adapter implements Closeable {
    private final String diskMirrorUrl;
    private final CloseableHttpClient httpClient = HttpClients.createDefault();

    public Adapter(String diskMirrorUrl) {
        this.diskMirrorUrl = diskMirrorUrl;
    }

    private static void check(List<VerificationModule> modules, DiskMirrorRequest request) throws IOException {
        for (VerificationModule module : modules) module.checkFun(request, request);
    }

    private String execute(HttpUriRequest request) throws IOException {
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
                throw new IOException("DiskMirror error " + response.getStatusLine().getStatusCode() + ": " + body);
            return body;
        }
    }

    /**
     * 将数据流上传到请求中的用户空间和文件名
     */
    public void upload(InputStream inputStream, DiskMirrorRequest request) throws IOException {
        check(ModuleManager.getWriterModules(), request);
        HttpPost post = new HttpPost(diskMirrorUrl + "/upload");
        post.setEntity(MultipartEntityBuilder.create()
                .addTextBody("params", request.toJSONString(), ContentType.APPLICATION_JSON)
                .addBinaryBody("file", inputStream, ContentType.DEFAULT_BINARY, request.getString("fileName"))
                .build());
        execute(post);
    }

    /**
     * @return 文件的下载链接；只有请求的 sk 不为 0 时才带上 sk
     */
    public String downLoadUrl(DiskMirrorRequest request) throws IOException {
        check(ModuleManager.getReadModules(), request);
        int sk = request.getIntValue("sk");
        return diskMirrorUrl + '/' + request.get("userId") + '/' + request.getString("type")
                + request.getString("fileName") + (sk != 0 ? "?sk=" + sk : "");
    }

    /**
     * @return 用户空间已使用的字节数
     */
    public long getUseSize(DiskMirrorRequest request) throws IOException {
        check(ModuleManager.getReadModules(), request);
        HttpPost post = new HttpPost(diskMirrorUrl + "/useSize");
        post.setEntity(MultipartEntityBuilder.create()
                .addTextBody("params", request.toJSONString(), ContentType.APPLICATION_JSON).build());
        return Long.parseLong(execute(post).trim());
    }

    /**
     * @return 用户空间允许使用的字节数
     */
    public long getSpaceMaxSize(String userId) throws IOException {
        return Long.parseLong(execute(new HttpGet(diskMirrorUrl + "/spaceMaxSize?userId=" + userId)).trim());
    }

    @Override
    public void close() throws IOException {
        httpClient.close();
    }
}

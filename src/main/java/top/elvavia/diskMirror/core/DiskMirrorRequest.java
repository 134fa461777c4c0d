package top.elvavia.diskMirror.core;

import top.elvavia.diskMirror.conf.Config;

/**
 * 一次盘镜调用的参数（userId、type、fileName、sk），以 JSON 形式保存
 */
public class DiskMirrorRequest extends Config {
    public DiskMirrorRequest(int userId, String type, int sk) {
        put("userId", userId);
        put("type", type);
        put("sk", sk);
    }

    public DiskMirrorRequest setFileName(String fileName) {
        put("fileName", fileName);
        return this;
    }

    public DiskMirrorRequest setSk(int sk) {
        put("sk", sk);
        return this;
    }
}

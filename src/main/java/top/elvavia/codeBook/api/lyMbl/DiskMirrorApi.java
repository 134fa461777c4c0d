package top.elvavia.codeBook.api.lyMbl;

import top.elvavia.diskMirror.core.Adapter;
import top.elvavia.diskMirror.core.DiskMirrorRequest;

/**
 * 码本用户的盘镜空间
 */
public class DiskMirrorApi {
    private final int sk;
    private final User user;
    private final Adapter adapter;

    public DiskMirrorApi(String diskMirrorUrl, int sk, User user) {
        this.sk = sk;
        this.user = user;
        this.adapter = new Adapter(diskMirrorUrl);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * @return 一个新的、属于此用户并带有 sk 的请求
     */
    public DiskMirrorRequest getDiskMirrorRequest() {
        return new DiskMirrorRequest(user.getId(), "Binary", sk);
    }
}

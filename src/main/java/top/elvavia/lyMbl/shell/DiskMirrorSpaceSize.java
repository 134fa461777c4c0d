/*
 * Reports the current user's disk-mirror usage as a percentage and as used and maximum megabytes,
 * using the adapter of the command's DiskMirrorApi.
 */
package top.elvavia.lyMbl.shell;

import java.io.IOException;

import top.elvavia.diskMirror.core.DiskMirrorRequest;

public class DiskMirrorSpaceSize extends LyMblCommand {
    protected DiskMirrorSpaceSize(Api lyMblApi) {
        super(lyMblApi);
    }

    @Override
    public void check(String[] args) throws RuntimeException {

    }

    @Override
    public String help() {
        return "获取当前盘镜空间的存储空间使用量！";
    }

    @Override
    public String function(String alias, String[] args) {
        DiskMirrorRequest diskMirrorRequest = diskMirrorApi.getDiskMirrorRequest();
        try {
            long useSize = diskMirrorApi.getAdapter().getUseSize(diskMirrorRequest);
            // The space limit is looked up by the request's userId.
            long spaceMaxSize = diskMirrorApi.getAdapter().getSpaceMaxSize(diskMirrorRequest.get("userId").toString());
            // With a zero limit, the double division gives Infinity, or NaN if nothing is used.
            double percent = (double) useSize / spaceMaxSize * 100;
            // A right shift by 20 divides by 1,048,576 and drops the remainder, so 3,500,000
            // becomes 3.
            return "当前盘镜空间已使用" + percent + "%，使用详情(单位 MB)：" + (useSize >> 20) + " / " + (spaceMaxSize >> 20);
        } catch (IOException e) {
            return "获取下载链接失败，因为发生了错误~";
        }
    }
}

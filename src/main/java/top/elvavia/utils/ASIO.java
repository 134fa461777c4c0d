package top.elvavia.utils;

import java.io.Closeable;

public final class ASIO {
    private ASIO() {
    }

    /**
     * 关闭资源，关闭时的异常会被忽略
     */
    public static void close(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Exception ignore) {
        }
    }
}

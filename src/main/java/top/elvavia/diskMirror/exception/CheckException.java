package top.elvavia.diskMirror.exception;

import java.io.IOException;

/**
 * 校验模块拒绝一次盘镜调用时抛出
 */
public class CheckException extends IOException {
    public CheckException(String message) {
        super(message);
    }
}

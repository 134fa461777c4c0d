/*
 * Contract for a named validation step: checkFun inspects a Config and JSON payload and throws
 * CheckException to reject it, while isRead and isWriter look up registration in ModuleManager by
 * name().
 */
package top.elvavia.diskMirror.core.module;

import com.alibaba.fastjson2.JSONObject;

import top.elvavia.diskMirror.conf.Config;
import top.elvavia.diskMirror.exception.CheckException;

public interface VerificationModule {
    String name();

    String message();

    default boolean isRead() {
        return ModuleManager.checkIsRegisterRead(name());
    }

    default boolean isWriter() {
        return ModuleManager.checkIsRegisterWriter(name());
    }

    void checkFun(Config request, JSONObject jsonObject) throws CheckException;
}

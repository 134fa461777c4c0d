package top.elvavia.diskMirror.core.module;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 校验模块的注册处：读模块在读取之前执行，写模块在写入之前执行
 */
public final class ModuleManager {
    private static final List<VerificationModule> READ_MODULES = new CopyOnWriteArrayList<>();
    private static final List<VerificationModule> WRITER_MODULES = new CopyOnWriteArrayList<>();

    private ModuleManager() {
    }

    public static void registerRead(VerificationModule module) {
        READ_MODULES.add(module);
    }

    public static void registerWriter(VerificationModule module) {
        WRITER_MODULES.add(module);
    }

    public static List<VerificationModule> getReadModules() {
        return READ_MODULES;
    }

    public static List<VerificationModule> getWriterModules() {
        return WRITER_MODULES;
    }

    public static boolean checkIsRegisterRead(String name) {
        return READ_MODULES.stream().anyMatch(module -> module.name().equals(name));
    }

    public static boolean checkIsRegisterWriter(String name) {
        return WRITER_MODULES.stream().anyMatch(module -> module.name().equals(name));
    }
}

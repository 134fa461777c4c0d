package top.elvavia.utils;

public final class ASClass {
    private ASClass() {
    }

    /**
     * 将对象转换为需要的类型（不做检查）
     */
    @SuppressWarnings("unchecked")
    public static <T> T transform(Object o) {
        return (T) o;
    }
}

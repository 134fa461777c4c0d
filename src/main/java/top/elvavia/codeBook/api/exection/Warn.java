package top.elvavia.codeBook.api.exection;

/**
 * 可恢复的问题：交给调用者的 onError，程序继续运行
 */
public class Warn extends Exception {
    public Warn(String message, Throwable cause) {
        super(message, cause);
    }
}

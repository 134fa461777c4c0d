/*
 * Returns the current local date and time in the system default zone, formatted as yyyy-MM-dd
 * HH:mm:ss; it ignores the alias and accepts any arguments.
 */
package top.elvavia.lyMbl.shell;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class ShowNowTime implements Command {

    protected final static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public void check(String[] args) throws RuntimeException {
    }

    @Override
    public String help() {
        return "查询当前时间";
    }

    @Override
    public String function(String alias, String[] args) {
        return "当前时间：" + formatter.format(LocalDateTime.now());
    }
}

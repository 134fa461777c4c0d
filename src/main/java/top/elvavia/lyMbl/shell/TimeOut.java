package top.elvavia.lyMbl.shell;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimeOut extends LyMblCommand {
    private static ScheduledExecutorService scheduler;

    protected TimeOut(Api lyMblApi) {
        super(lyMblApi);
    }

    private static synchronized ScheduledExecutorService scheduler() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            Main.shutDownnHashMap.put("定时任务", key -> stop());
        }
        return scheduler;
    }

    private static synchronized void stop() {
        if (scheduler != null) scheduler.shutdownNow();
        scheduler = null;
    }

    @Override
    public void check(String[] args) throws RuntimeException {
        if (args.length < 2) {
            throw new UnsupportedOperationException("请输入完整的 执行时间(yyyy-MM-dd HH:mm:ss)、命令 和 命令参数");
        }
    }

    @Override
    public String help() {
        return "在指定的时间(yyyy-MM-dd HH:mm:ss)执行一个命令";
    }

    @Override
    public String function(String alias, String[] args) {
        LocalDateTime time;
        try {
            time = LocalDateTime.parse(args[0], ShowNowTime.formatter);
        } catch (DateTimeParseException e) {
            return "设置失败：时间【" + args[0] + "】的格式应为 yyyy-MM-dd HH:mm:ss";
        }
        long delay = Duration.between(LocalDateTime.now(), time).toMillis();
        if (delay < 0) return "设置失败：时间【" + args[0] + "】已经过去了";
        String command = args[1];
        String[] commandArgs = Arrays.copyOfRange(args, 2, args.length);
        scheduler().schedule(() -> System.out.println("定时任务【" + command + "】的结果：" + Main.run(alias, command, commandArgs)),
                delay, TimeUnit.MILLISECONDS);
        return "设置成功，将在 " + args[0] + " 执行【" + command + "】";
    }
}

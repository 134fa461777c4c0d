/*
 * Routes a text command for a user alias to a reply string, and runs an interactive console shell
 * backed by a model service. run tries the login word first, then commands needing no login, then
 * requires an Api from TokenManager and builds the command through a CommandManager factory. Each
 * failure path handled in run returns a message instead of throwing. close runs the registered
 * shutdown callbacks.
 */
package top.elvavia.lyMbl.shell;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Scanner;
import java.util.function.Consumer;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import top.elvavia.utils.StrUtils;
import top.elvavia.utils.transformation.Transformation;

public class Main {

    /**
     * Shutdown callbacks keyed by a string; close hands each consumer its own key, in HashMap
     * order, which is unspecified.
     */
    public static final HashMap<String, Consumer<String>> shutDownnHashMap = new HashMap<>();

    public static String run(String alias, String command, String[] args) {
        // Login is tested before either map lookup, so it works for a user with no token and no
        // map entry can take its name.
        if ("登录".equals(command)) {
            if (args.length < 2) {
                return "登录失败了，请传递码本录的用户名和密码~";
            } else {
                try {
                    return TokenManager.login(args[0], args[1], alias);
                } catch (Exception e) {
                    return "登录失败了，因为有一些异常：" + e.getMessage();
                }
            }
        }
        // These commands run without a token; check runs first so its RuntimeException message
        // becomes the reply.
        final Command noLoginCommand = CommandManager.noLoginHashMap.get(command);
        if (noLoginCommand != null) {
            try {
                noLoginCommand.check(args);
                return noLoginCommand.function(alias, args);
            } catch (RuntimeException e) {
                return e.getMessage();
            }
        }
        final Api lyMblApi = TokenManager.get(alias);
        if (lyMblApi == null) {
            return "操作失败了，因为用户还没有登录码本录！";
        }
        // The map holds factories, so each call builds a fresh Command bound to this user's Api.
        final Transformation<Api, Command> lyMblApiCommandTransformation = CommandManager.hashMap.get(command);
        if (lyMblApiCommandTransformation == null) {
            return "操作失败了，操作【" + command + "】暂时不支持";
        } else {
            try {
                final Command function = lyMblApiCommandTransformation.function(lyMblApi);
                function.check(args);
                return function.function(alias, args);
            } catch (RuntimeException e) {
                // The stack trace is captured as text and returned in a fenced block after passing
                // through StrUtils.replace with '.' and "_".
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();
                return "# 失败：\n" + e.getMessage() + "\n## 堆栈信息：\n\n```\n" + StrUtils.replace(exceptionAsString, '.', "_") + "\n```";
            }
        }
    }

    public static void close() {
        shutDownnHashMap.forEach((s, consumer) -> consumer.accept(s));
    }

    public static void main(String[] args) {
        // args[0] is the model service id and args[1] its sk; SystemShell takes sk before id,
        // hence the swapped order.
        if (args.length < 2) {
            System.out.println("请输入模型服务id，以及模型服务sk");
        } else {
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                Scanner scanner = new Scanner(System.in);
                // Confirmation reads from the same Scanner as the loop, and only an exact "y" lets
                // the command run.
                final SystemShell systemShell = new SystemShell(httpClient, args[1], args[0], command -> {
                    System.out.print("是否执行命令 " + command + "？(y/n)：");
                    return "y".equals(scanner.nextLine());
                });
                while (true) {
                    System.out.print("请输入要进行的操作：");
                    String s = scanner.nextLine();
                    if ("exit".equals(s)) {
                        break;
                    }
                    systemShell.executeHumanCommand(s, Charset.forName("GBK"), System.out::println, System.err::println);
                }
            } catch (IOException e) {
                // The only checked IOException here comes from closing the HTTP client.
                throw new RuntimeException(e);
            }
        }
    }
}

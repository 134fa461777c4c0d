/*
 * Builds the help text: a numbered list of no-login commands with their help() text, then a
 * numbered list of login-only command names.
 */
package top.elvavia.lyMbl.shell;

public class HelpCommand implements Command {
    @Override
    public void check(String[] args) throws RuntimeException {
    }

    @Override
    public String help() {
        return "帮助信息和支持的功能查询";
    }

    @Override
    public String function(String alias, String[] args) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n\n# 若用户码本录账号未登录/登录失败/登录过期，则可以使用的功能如下").append("\n----\n");
        int count = 0;
        // noLoginHashMap is a plain HashMap, so this numbering follows no fixed order.
        for (String s : CommandManager.noLoginHashMap.keySet()) {
            stringBuilder.append(++count).append(". ").append(s).append(':').append(CommandManager.noLoginHashMap.get(s).help()).append("\n");
        }
        count = 0;
        stringBuilder.append("\n===========\n# 若用户已经登录码本录，则可以使用的命令除了上面的之外，还包括如下功能").append("\n----\n");
        // Only names are listed, because these entries are factories and calling help() would need
        // an Api to build each command.
        for (String s : CommandManager.hashMap.keySet()) {
            stringBuilder.append(++count).append(". ").append(s).append("\n");
        }
        return stringBuilder.toString();
    }
}

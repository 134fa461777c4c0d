/*
 * Stores the user ID, name and password given as the first three arguments as the alias's last
 * login in TokenManager.
 */
package top.elvavia.lyMbl.shell;

public class LastLoginSetCommand implements Command {
    @Override
    public void check(String[] args) throws RuntimeException {
        if (args.length < 3) throw new UnsupportedOperationException("请输入完整的用户ID、用户名、密码");
    }

    @Override
    public String help() {
        return "设置当前用户的最后一次登录使用的信息【由系统调用】";
    }

    @Override
    public String function(String alias, String[] args) {
        // Indexes args without checking, relying on check having required at least three.
        TokenManager.setLast_login_data(args[0], args[1], args[2], alias);
        return "设置成功";
    }
}

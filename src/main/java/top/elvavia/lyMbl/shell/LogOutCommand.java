/*
 * Logs out through TokenManager using the alias captured from the Api at construction; the alias
 * argument passed to function is ignored.
 */
package top.elvavia.lyMbl.shell;

public class LogOutCommand extends LyMblCommand{
    protected LogOutCommand(Api lyMblApi) {
        super(lyMblApi);
    }

    @Override
    public void check(String[] args) throws RuntimeException {
    }

    @Override
    public String help() {
        return "退出当前登录的码本账号";
    }

    @Override
    public String function(String alias, String[] args) {
        return TokenManager.logout(this.alias);
    }
}

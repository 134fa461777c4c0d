/*
 * Only reports whether TokenManager still yields an Api for the alias; it takes no credentials,
 * and check accepts any arguments.
 */
package top.elvavia.lyMbl.shell;

public class ReLoginCommand implements Command {
    @Override
    public void check(String[] args) throws RuntimeException {
    }

    @Override
    public String help() {
        return "尝试重新登录！";
    }

    @Override
    public String function(String alias, String[] args) {
        final Api api = TokenManager.get(alias);
        if (api != null) {
            return "重新登录成功，或当前空间已处于登录状态，不需要重新登录！";
        } else {
            return "重新登录失败！系统中也没有查询到您的账号信息，因此需要您提供用户名和密码！";
        }
    }
}

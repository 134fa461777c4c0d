package top.elvavia.lyMbl.shell;

import top.elvavia.codeBook.api.lyMbl.User;

public class WhoAmI extends LyMblCommand {
    protected WhoAmI(Api lyMblApi) {
        super(lyMblApi);
    }

    @Override
    public void check(String[] args) throws RuntimeException {
    }

    @Override
    public String help() {
        return "查询当前登录的码本录身份";
    }

    @Override
    public String function(String alias, String[] args) {
        User user = lyMblApi.getUser();
        return "ID：" + user.getId() + "\n账号：" + user.getAcc() + "\n名称：" + user.getName();
    }
}

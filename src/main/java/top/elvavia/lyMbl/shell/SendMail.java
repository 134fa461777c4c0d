/*
 * Mails another user: args[0] is the target user id, args[1] the title, args[2] the content, and
 * sendMailTo receives them in the order target, content, title.
 */
package top.elvavia.lyMbl.shell;

public class SendMail extends LyMblCommand {
    protected SendMail(Api lyMblApi) {
        super(lyMblApi);
    }

    @Override
    public void check(String[] args) {
        if (args.length < 3) {
            throw new UnsupportedOperationException("发送邮件失败~ 您需要传递参数 目标用户的码本服务ID 邮件标题 邮件内容 三个参数！");
        }
    }

    @Override
    public String help() {
        return "发送一封邮件给一位码本录用户";
    }

    @Override
    public String function(String alias, String[] args) {
        if (lyMblApi.sendMailTo(args[0], args[2], args[1])) {
            return "发送成功，已尝试发送邮件给 " + args[0] + " 号码本用户~";
        } else {
            return "发送失败，请稍后再试试吧; 目标用户：【" + args[0] + "】 未能收到您的邮件~";
        }
    }
}

/*
 * Sends mail from the account logged in under the alias model_codebook_api to the user bound to
 * this command's Api, using the first argument as content.
 */
package top.elvavia.lyMbl.shell;

import top.elvavia.codeBook.api.lyMbl.LyMblApi;

public class SendMailToMe extends LyMblCommand {
    protected SendMailToMe(Api lyMblApi) {
        super(lyMblApi);
    }

    @Override
    public void check(String[] args) {
        final Api modelCodebookApi = TokenManager.get("model_codebook_api");
        if (modelCodebookApi == null) {
            throw new UnsupportedOperationException("发送邮件失败~ 系统未绑定码本账号/登录过期~");
        }
        if (args.length < 1) {
            throw new UnsupportedOperationException("发送邮件失败~ 您需要传递参数 邮件内容！");
        }
    }

    @Override
    public String help() {
        return "以模型的身份发送一封邮件给当前对话的用户";
    }

    @Override
    public String function(String alias, String[] args) {
        // Looked up again because the token may be gone by the time function runs; a null still
        // yields a message.
        final Api modelCodebookApi = TokenManager.get("model_codebook_api");
        if (modelCodebookApi == null) {
            return "发送邮件失败~ 系统未绑定码本账号/登录过期~";
        }
        final LyMblApi model = modelCodebookApi.lyMblApi;
        if (model.sendMailTo(String.valueOf(lyMblApi.getUser().getId()), args[0])) {
            // Shows at most 20 characters: a 50-character text shows its first 20 then "...", a
            // 5-character one shows all 5 then "...".
            return "发送成功，内容：" + args[0].substring(0, Math.min(20, args[0].length())) + "...";
        } else {
            return "发送失败";
        }
    }
}

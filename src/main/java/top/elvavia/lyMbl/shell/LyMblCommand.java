/*
 * Base for login-only commands: copies the LyMblApi and alias out of the Api it is built from and
 * fetches the DiskMirrorApi once.
 */
package top.elvavia.lyMbl.shell;

import top.elvavia.codeBook.api.lyMbl.DiskMirrorApi;
import top.elvavia.codeBook.api.lyMbl.LyMblApi;

public abstract class LyMblCommand implements Command {
    protected final LyMblApi lyMblApi;
    protected final String alias;
    protected final DiskMirrorApi diskMirrorApi;

    protected LyMblCommand(Api lyMblApi) {
        this.lyMblApi = lyMblApi.lyMblApi;
        this.alias = lyMblApi.alias;
        this.diskMirrorApi = this.lyMblApi.getDiskMirrorApi();
    }

}

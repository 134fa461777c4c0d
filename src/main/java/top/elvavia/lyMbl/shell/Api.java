/*
 * Bundles a logged-in LyMblApi with the alias it belongs to and a disk-mirror Adapter, and closes
 * both together; commands read these fields directly when they are built.
 */
package top.elvavia.lyMbl.shell;

import java.io.Closeable;

import top.elvavia.codeBook.api.lyMbl.LyMblApi;
import top.elvavia.diskMirror.core.Adapter;
import top.elvavia.utils.ASIO;

public class Api implements Closeable {
    protected final LyMblApi lyMblApi;
    protected final String alias;
    protected final Adapter adapter;

    public Api(LyMblApi lyMblApi, String alias) {
        // Without an explicit adapter, the adapter of the LyMblApi's disk-mirror API is used.
        this(lyMblApi, alias, lyMblApi.getDiskMirrorApi().getAdapter());
    }

    public Api(LyMblApi lyMblApi, String alias, Adapter adapter) {
        this.lyMblApi = lyMblApi;
        this.alias = alias;
        this.adapter = adapter;
    }

    @Override
    public void close() {
        // The adapter is closed before the LyMblApi.
        ASIO.close(adapter);
        ASIO.close(lyMblApi);
    }
}

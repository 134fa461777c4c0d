/*
 * Cache lookup that treats entries past their deadline as absent, removing each one and closing
 * the Api it holds on the first read after expiry.
 */
package top.elvavia.lyMbl.shell;

import top.elvavia.utils.ASClass;
import top.elvavia.utils.CacheUtils;
import top.elvavia.utils.dataContainer.KeyValue;

public class CacheUtilsAutoClose extends CacheUtils {
    /**
     * @param cacheName 缓存名
     * @param time      缓存时长
     */
    public CacheUtilsAutoClose(String cacheName, long time) {
        super(cacheName, time);
    }

    @Override
    public Object get(String key) {
        KeyValue<Long, Object> keyValue = ASClass.transform(super.getOrDefault(key, null));
        if (keyValue == null) return null;
        // Entries pair a deadline in epoch milliseconds with the value; an expired value must be
        // an Api, and any error from closing it is swallowed, so the caller just gets null as for
        // a missing key.
        if (keyValue.getKey() < System.currentTimeMillis()) {
            KeyValue<Long, Object> remove = (KeyValue<Long, Object>) super.remove(key);
            Api api = ASClass.transform(remove.getValue());
            try {
                api.close();
            } catch (Exception ignore) {
            }
            return null;
        }
        return keyValue.getValue();
    }
}

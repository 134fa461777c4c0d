package top.elvavia.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import top.elvavia.utils.dataContainer.KeyValue;

/**
 * 命名的缓存：每个条目在被放入 time 毫秒后过期；条目以 KeyValue(过期时间, 值) 的形式保存
 */
public class CacheUtils {
    private static final ConcurrentHashMap<String, CacheUtils> CACHES = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, KeyValue<Long, Object>> data = new ConcurrentHashMap<>();
    private final long time;

    /**
     * @param cacheName 缓存名
     * @param time      缓存时长
     */
    public CacheUtils(String cacheName, long time) {
        this.time = time;
    }

    public static CacheUtils getCacheUtils(String cacheName, long time) {
        return CACHES.computeIfAbsent(cacheName, name -> new CacheUtils(name, time));
    }

    /**
     * @return 值，已过期或不存在时为 null
     */
    public Object get(String key) {
        KeyValue<Long, Object> keyValue = data.get(key);
        if (keyValue == null) return null;
        if (keyValue.getKey() < System.currentTimeMillis()) {
            data.remove(key, keyValue);
            return null;
        }
        return keyValue.getValue();
    }

    public void put(String key, Object value) {
        data.put(key, new KeyValue<>(System.currentTimeMillis() + time, value));
    }

    /**
     * @return 保存的 KeyValue(过期时间, 值)，不存在时为 defaultValue
     */
    public Object getOrDefault(String key, Object defaultValue) {
        return data.getOrDefault(key, ASClass.transform(defaultValue));
    }

    /**
     * @return 被移除的 KeyValue(过期时间, 值)
     */
    public Object remove(String key) {
        return data.remove(key);
    }

    public Set<String> keySet() {
        return data.keySet();
    }
}

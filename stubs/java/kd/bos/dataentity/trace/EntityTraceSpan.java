// Stand-in for the host platform: a trace span; the stand-in keeps its tags and reports nothing.
package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityTraceSpan implements AutoCloseable {

    private final Map<String, Object> tags = new LinkedHashMap<>();

    public boolean isRealtime() {
        return false;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public void addLocaleTag(String key, Object value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        tags.clear();
    }
}

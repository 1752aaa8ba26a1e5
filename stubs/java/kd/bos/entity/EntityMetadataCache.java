// Stand-in for the host platform: entity types, read once from the definitions file (format in README).
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final String DEFINITIONS = "entities.txt";

    private static Map<String, MainEntityType> types;

    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = types().get(entityNumber);
        if (type == null) {
            throw new KDException("unknown entity: " + entityNumber);
        }
        return type;
    }

    static Collection<MainEntityType> all() {
        return types().values();
    }

    private static synchronized Map<String, MainEntityType> types() {
        if (types == null) {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(DEFINITIONS)) {
                if (in == null) {
                    throw new KDException("no entity definitions: " + DEFINITIONS);
                }
                types = parse(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new KDException(e.getMessage(), e);
            }
        }
        return types;
    }

    private static Map<String, MainEntityType> parse(BufferedReader reader) throws IOException {
        Map<String, MainEntityType> result = new LinkedHashMap<>();
        MainEntityType entity = null;
        DynamicObjectType entry = null;
        String line;
        while ((line = reader.readLine()) != null) {
            int comment = line.indexOf('#');
            String text = (comment >= 0 ? line.substring(0, comment) : line).stripTrailing();
            if (text.isBlank()) {
                continue;
            }
            int indent = text.length() - text.stripLeading().length();
            String[] t = text.trim().split("\\s+");
            if (indent == 0) {
                entity = newType(t);
                entry = null;
                result.put(entity.getName(), entity);
            } else if (indent == 2 && t.length >= 5 && "entry".equals(t[1])) {
                entry = new DynamicObjectType(t[0], t[2], entity.getDBRouteKey(), t[4]);
                entry.getProperties().put("id", new DynamicProperty("id", t[3], null, null));
                entity.getProperties().put(t[0], new DynamicProperty(t[0], t[2], null, entry));
            } else {
                DynamicObjectType owner = indent > 2 ? entry : entity;
                if (indent == 2) {
                    entry = null;
                }
                owner.getProperties().put(t[0], newProperty(t, entity.getName()));
            }
        }
        return result;
    }

    private static MainEntityType newType(String[] t) {
        Map<String, String> options = new HashMap<>();
        for (int i = 2; i < t.length; i++) {
            String[] kv = t[i].split("=", 2);
            options.put(kv[0], kv.length > 1 ? kv[1] : "true");
        }
        String table = options.get("table");
        String route = options.getOrDefault("route", "sys");
        switch (t[0]) {
            case "basedata":
                return new BasedataEntityType(t[1], table, route, options);
            case "bill":
                return new BillEntityType(t[1], table, route, options);
            default:
                return new MainEntityType(t[1], table, route, options);
        }
    }

    /** "name column", "name column -> entity", "... -> entity org=function" or "... -> entity group". */
    private static DynamicProperty newProperty(String[] t, String owner) {
        if (t.length >= 4 && "->".equals(t[2])) {
            if (t.length >= 5 && t[4].startsWith("org=")) {
                return new OrgProp(t[0], t[1], t[3], t[4].substring(4));
            }
            if (t.length >= 5 && "group".equals(t[4])) {
                return new GroupProp(t[0], t[1], t[3], owner);
            }
            return new DynamicProperty(t[0], t[1], t[3], null);
        }
        return new DynamicProperty(t[0], t[1], null, null);
    }
}

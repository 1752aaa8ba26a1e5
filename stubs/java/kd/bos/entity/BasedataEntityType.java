// Stand-in for the host platform: a base-data entity type.
package kd.bos.entity;

import java.util.Map;

public class BasedataEntityType extends BillEntityType {

    public BasedataEntityType(String name, String alias, String dbRouteKey, Map<String, String> options) {
        super(name, alias, dbRouteKey, options);
    }

    public String getNameProperty() {
        return options.get("name");
    }

    public boolean isEnableNameVersion() {
        return "true".equals(options.get("nameversion"));
    }
}

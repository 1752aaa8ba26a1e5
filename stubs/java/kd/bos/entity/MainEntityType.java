// Stand-in for the host platform: a main entity type, with the options its definition gives.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    /** The key=value options of the definition (app, caption, billno, billstatus, name, masterid, ...). */
    protected final Map<String, String> options;

    public MainEntityType(String name, String alias, String dbRouteKey, Map<String, String> options) {
        super(name, alias, dbRouteKey, null);
        this.options = options;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return getProperties();
    }

    /** The stand-in identifies an app by its number. */
    public String getAppId() {
        return options.get("app");
    }

    public String getBizAppNumber() {
        return options.get("app");
    }

    public String getCaption() {
        return options.getOrDefault("caption", getName());
    }

    /** The property that holds the master id, "id" when the definition names none. */
    public String getMasterIdPropName() {
        return options.getOrDefault("masterid", "id");
    }
}

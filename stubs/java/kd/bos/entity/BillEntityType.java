// Stand-in for the host platform: an entity type with a bill number and a bill status.
package kd.bos.entity;

import java.util.Map;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, String alias, String dbRouteKey, Map<String, String> options) {
        super(name, alias, dbRouteKey, options);
    }

    public String getBillNo() {
        return options.get("billno");
    }

    public String getBillStatus() {
        return options.get("billstatus");
    }
}

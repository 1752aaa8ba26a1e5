// Stand-in for the host platform: a reference to an org, with the org function it asks for.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrgProp extends DynamicProperty {

    private final String orgFunc;

    public OrgProp(String name, String alias, String refEntity, String orgFunc) {
        super(name, alias, refEntity, null);
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}

// Stand-in for the host platform: an org property with its org function.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class OrgProp implements IDataEntityProperty {
    public String getAlias() {
        throw new UnsupportedOperationException("filled by #3");
    }

    public boolean isDbIgnore() {
        throw new UnsupportedOperationException("filled by #3");
    }

    public String getOrgFunc() {
        throw new UnsupportedOperationException("filled by #3");
    }
}

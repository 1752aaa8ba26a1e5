// Stand-in for the host platform: what an org tree is built from.
package kd.bos.org.model;

import java.util.List;

public class OrgTreeParam {
    public void setOrgRangeList(List<Long> orgRangeList) {
        throw new UnsupportedOperationException("filled by #4");
    }

    public void setOrgViewId(long orgViewId) {
        throw new UnsupportedOperationException("filled by #4");
    }

    public void setTreeBuildType(OrgTreeBuildType type) {
        throw new UnsupportedOperationException("filled by #4");
    }
}

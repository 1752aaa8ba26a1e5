// Stand-in for the host platform: what an org tree is built from.
package kd.bos.org.model;

import java.util.List;

public class OrgTreeParam {

    private long orgViewId;

    private List<Long> orgRangeList;

    private OrgTreeBuildType treeBuildType;

    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
        this.treeBuildType = treeBuildType;
    }
}

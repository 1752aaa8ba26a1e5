// Stand-in for the host platform: checks of a cancel-assign request on the new control model; the new control model is not rebuilt.
package kd.bos.bd.validator;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.entity.basedata.CancelAssignResult;

public class BaseDataCancelAssignAPIValidator {
    public BaseDataCancelAssignAPIValidator(String entity) {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }

    public Map<Long, Set<Long>> getCancelData() {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }

    public List<CancelAssignResult> getResult() {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }

    public boolean validate(Set<Long> dataIds, Set<Long> orgIds) {
        throw new UnsupportedOperationException("new control model is not part of this stand-in");
    }
}

// Stand-in for the host platform: checks of a cancel-assign request on the new control model.
package kd.bos.bd.validator;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.entity.basedata.CancelAssignResult;

public class BaseDataCancelAssignAPIValidator {
    public BaseDataCancelAssignAPIValidator(String entity) {
        throw new UnsupportedOperationException("filled by #6");
    }

    public Map<Long, Set<Long>> getCancelData() {
        throw new UnsupportedOperationException("filled by #6");
    }

    public List<CancelAssignResult> getResult() {
        throw new UnsupportedOperationException("filled by #6");
    }

    public boolean validate(Set<Long> dataIds, Set<Long> orgIds) {
        throw new UnsupportedOperationException("filled by #6");
    }
}

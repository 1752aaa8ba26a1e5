// Stand-in for the host platform: extension that replaces the use-range filter of an entity.
package kd.bos.bd.ext;

import kd.bos.orm.query.QFilter;

public interface IBaseDataUseRangeExtService {
    QFilter getBaseDataFilter(String entity, Long orgId);
}

/*
 * Checks which entities isNoneCustomEntity reports, and when isEnableNameVersion is true. An
 * enabled row in t_bd_versioncfg is needed but is not enough on its own: bd_material still gives
 * false with one.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.service;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class EntityFlagsTest {

    @Test
    void noneCustomEntities() {
        assertTrue(service().isNoneCustomEntity("bd_material"));
        assertFalse(service().isNoneCustomEntity("bd_ctrlassistdata"));
    }

    @Test
    void nameVersionNeedsTheEntityFlagAndAnEnabledConfiguration() {
        assertFalse(service().isEnableNameVersion("bd_ctrlassistdata"));
        // A configuration row with fenable '0' leaves the result false.
        sql("insert into t_bd_versioncfg(fid, fbasedataid, fenable) values (?, ?, '0')", id(), "bd_ctrlassistdata");
        assertFalse(service().isEnableNameVersion("bd_ctrlassistdata"));
        // bd_material gets an enabled row yet stays false, so the configuration row alone does not
        // turn the flag on.
        sql("insert into t_bd_versioncfg(fid, fbasedataid, fenable) values (?, ?, '1')", id(), "bd_material");
        assertFalse(service().isEnableNameVersion("bd_material"));
        // Once bd_ctrlassistdata has an enabled row beside its disabled one, the result is true.
        sql("insert into t_bd_versioncfg(fid, fbasedataid, fenable) values (?, ?, '1')", id(), "bd_ctrlassistdata");
        assertTrue(service().isEnableNameVersion("bd_ctrlassistdata"));
        // Unknown and empty entity numbers give false and do not throw.
        assertFalse(service().isEnableNameVersion("no_such_entity"));
        assertFalse(service().isEnableNameVersion(""));
        // The configuration rows are removed so later tests see both entities without
        // configuration.
        sql("delete from t_bd_versioncfg where fbasedataid in ('bd_material', 'bd_ctrlassistdata')");
    }
}

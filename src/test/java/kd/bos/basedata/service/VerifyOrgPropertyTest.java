/*
 * Checks how the org property that is verified for an operation is found in t_bd_entityoporgview.
 * The entity's own row is used first, then the row of its parent entity through fparentid in
 * t_meta_entity, and otherwise the result is null. The test also pins down that results are
 * cached, including a null result.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.service;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class VerifyOrgPropertyTest {

    @Test
    void ownRowThenParentEntityThenNothing() {
        String parent = "e" + id(), child = "e" + id(), lonely = "e" + id();
        sql("insert into t_meta_entity(fid, fnumber) values (?, ?)", parent, parent);
        sql("insert into t_meta_entity(fid, fnumber, fparentid) values (?, ?, ?)", child, child, parent);
        sql("insert into t_meta_entity(fid, fnumber) values (?, ?)", lonely, lonely);
        // Only parent gets a row for audit, naming useorg. child reaches it through its fparentid,
        // and lonely has neither a row nor a parent.
        sql("insert into t_bd_entityoporgview(fid, fbasedataid, foperation, forgproperty) values (?, ?, ?, ?)",
                id(), parent, "audit", "useorg");

        assertEquals("useorg", service().getVerifyOrgPropertyName(parent, "audit"));
        assertEquals("useorg", service().getVerifyOrgPropertyName(child, "audit"));
        // lonely is asked before it has any row, and it is this null result that the later check
        // expects to be kept.
        assertNull(service().getVerifyOrgPropertyName(lonely, "audit"));

        // answers are cached: a row added later is not seen, and the negative answer stays
        sql("insert into t_bd_entityoporgview(fid, fbasedataid, foperation, forgproperty) values (?, ?, ?, ?)",
                id(), lonely, "audit", "createorg");
        assertNull(service().getVerifyOrgPropertyName(lonely, "audit"));
    }
}

/*
 * Tests the full-text lookups of BaseDataServiceImpl for a fresh entity that is registered in
 * t_meta_entity and has one t_bas_fulltextindex row listing two fields.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FullTextIndexTest {

    @Test
    void indexFieldsOfAnEntity() {
        String entity = "e" + id();
        sql("insert into t_meta_entity(fid, fnumber) values (?, ?)", entity, entity);
        sql("insert into t_bas_fulltextindex(fid, fentitynumber, ffieldname) values (?, ?, ?)", id(), entity, "fName,fNumber");

        // The stored field list comes back exactly as written.
        assertEquals("fName,fNumber", BaseDataServiceImpl.getFullTextIndex(entity));
        // 'NUMBER' is found in the list that holds fNumber; masterid is not listed, so it is
        // false.
        assertTrue(BaseDataServiceImpl.isDBFulltext(entity, "NUMBER"));
        assertFalse(BaseDataServiceImpl.isDBFulltext(entity, "masterid"));
        // An entity with no index row gives null.
        assertNull(BaseDataServiceImpl.getFullTextIndex("e" + id()));
    }
}

/*
 * Checks the two static filters of BaseDataServiceImpl for controlled assistant data. type and
 * data insert a type row and a data row straight into their tables. The first test shows which
 * types an org low in a view may use, its own and those of the top of the view, and the second
 * shows that the filter of a type also takes the data of subtypes whose long number extends the
 * type's and that share its create org.
 */
package kd.bos.basedata.service;

import static kd.bos.basedata.service.TestSupport.id;
import static kd.bos.basedata.service.TestSupport.ids;
import static kd.bos.basedata.service.TestSupport.org;
import static kd.bos.basedata.service.TestSupport.sql;
import static kd.bos.basedata.service.TestSupport.view;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ControlledAssistantDataTest {

    private static long type(long createOrg, long view, String longNumber) {
        long type = id();
        sql("insert into t_bd_ctrlassistdatatype(fid, fnumber, flongnumber, fcreateorgid, FCtrlViewID) values (?, ?, ?, ?, ?)",
                type, longNumber, longNumber, createOrg, view);
        return type;
    }

    private static long data(long type) {
        long data = id();
        sql("insert into t_bd_ctrlassistdata(fid, fnumber, fmasterid, fdatatypeid) values (?, ?, ?, ?)", data, "D" + data, data, type);
        return data;
    }

    @Test
    void typesOfTheOrgAndOfTheTopOfItsViews() {
        long view = view();
        long top = org(view, 0, true);
        long middle = org(view, top, true);
        long leaf = org(view, middle, false);
        long ofTop = type(top, view, "T" + top);
        long ofLeaf = type(leaf, view, "T" + leaf);
        type(middle, view, "T" + middle);

        // leaf gets its own type and the top org's type, but not middle's, although middle lies
        // between them.
        assertEquals(Set.of(ofTop, ofLeaf), ids("bd_ctrlassistdatatype", BaseDataServiceImpl.getBdCtrlAssistantDataFilter(leaf)));
        // A null org gives a null filter.
        assertNull(BaseDataServiceImpl.getBdCtrlAssistantDataFilter(null));
    }

    @Test
    void dataOfATypeAndOfItsSubtypesOfTheSameCreator() {
        long view = view(), org = org(view, 0, true), other = org(view, 0, true);
        String root = "A" + id();
        long type = type(org, view, root);
        long subtype = type(org, view, root + ".01");
        long foreign = type(other, view, root + ".02");
        long inType = data(type), inSubtype = data(subtype);
        // Data of a subtype made by another org, and of an unrelated root type of the same org,
        // are left out.
        data(foreign);
        data(type(org, view, "B" + id()));

        assertEquals(Set.of(inType, inSubtype), ids("bd_ctrlassistdata", BaseDataServiceImpl.getBdCtrlAssistDataFilter(type)));
        // An id with no type row gives null rather than an empty filter.
        assertNull(BaseDataServiceImpl.getBdCtrlAssistDataFilter(id()));
    }
}

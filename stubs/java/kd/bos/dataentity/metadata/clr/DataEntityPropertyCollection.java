// Stand-in for the host platform: the properties of an entity type by name.
package kd.bos.dataentity.metadata.clr;

public class DataEntityPropertyCollection {
    public boolean containsKey(String name) {
        throw new UnsupportedOperationException("filled by #3");
    }
}

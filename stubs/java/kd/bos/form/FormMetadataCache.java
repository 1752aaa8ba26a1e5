// Stand-in for the host platform: the form of an entity, captioned as its definition says.
package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formNumber) {
        return new FormConfig(new Caption(EntityMetadataCache.getDataEntityType(formNumber).getCaption()));
    }
}

// Stand-in for the host platform: form configurations by number.
package kd.bos.form;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formNumber) {
        throw new UnsupportedOperationException("filled by #3");
    }
}

// Stand-in for the host platform: a localized caption.
package kd.bos.form;

public class Caption {
    public String getLocaleValue() {
        throw new UnsupportedOperationException("filled by #3");
    }
}

// Stand-in for the host platform: the configuration of a form.
package kd.bos.form;

public class FormConfig {
    public Caption getCaption() {
        throw new UnsupportedOperationException("filled by #3");
    }
}

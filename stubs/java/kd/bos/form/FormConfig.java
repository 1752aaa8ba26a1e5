// Stand-in for the host platform: the configuration of a form.
package kd.bos.form;

public class FormConfig {

    private final Caption caption;

    FormConfig(Caption caption) {
        this.caption = caption;
    }

    public Caption getCaption() {
        return caption;
    }
}

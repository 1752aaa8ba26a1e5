// Stand-in for the host platform: a caption; the stand-in has one language.
package kd.bos.form;

public class Caption {

    private final String value;

    Caption(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }
}

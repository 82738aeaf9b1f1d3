/*
 * Stand-in for the host platform's field control: the field's metadata, and what a plugin set on
 * it (text, caption, mandatory input).
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private DynamicProperty property;
    private String text;
    private LocaleString caption;
    private boolean mustInput;

    public DynamicProperty getProperty() {
        return property;
    }

    public void setProperty(DynamicProperty property) {
        this.property = property;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}

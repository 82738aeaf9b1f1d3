/*
 * Stand-in for the host platform's list column, built from the list's form file.
 */
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.ListVisible;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private LocaleString caption;
    private int visible = ListVisible.DEFAULT.getVisible();

    public ListColumn(String listFieldKey, LocaleString caption) {
        this.listFieldKey = listFieldKey;
        this.caption = caption;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }
}

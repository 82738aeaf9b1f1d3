/*
 * Stand-in for the host platform's operation that moves the selected entry rows to the top.
 */
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class SetEntryTop extends EntryMove {
    public SetEntryTop(String entryKey, IFormView view) {
        super(entryKey, view, true);
    }
}

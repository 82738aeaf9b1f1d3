/*
 * Stand-in for the host platform's operation that moves the selected entry rows to the bottom.
 */
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class SetEntryBottom extends EntryMove {
    public SetEntryBottom(String entryKey, IFormView view) {
        super(entryKey, view, false);
    }
}

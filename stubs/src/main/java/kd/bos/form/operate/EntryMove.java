/*
 * Stand-in base of the host platform's entry moves: the selected rows of the entry grid go, in
 * their order, to the top or the bottom of the entry, and stay selected.
 */
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class EntryMove {
    private final String entryKey;
    private final IFormView view;
    private final boolean top;

    protected EntryMove(String entryKey, IFormView view, boolean top) {
        this.entryKey = entryKey;
        this.view = view;
        this.top = top;
    }

    public void invokeOperation() {
        EntryGrid grid = view.getControl(entryKey);
        int[] selected = grid.getEntryState().getSelectedRows();
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        List<DynamicObject> moved = new ArrayList<>();
        for (int index : selected) {
            moved.add(rows.get(index));
        }
        rows.removeAll(moved);
        rows.addAll(top ? 0 : rows.size(), moved);
        int[] newSelection = new int[moved.size()];
        for (int i = 0; i < newSelection.length; i++) {
            newSelection[i] = top ? i : rows.size() - moved.size() + i;
        }
        grid.selectRows(newSelection, newSelection.length == 0 ? -1 : newSelection[0]);
    }
}

/*
 * Stand-in for the host platform's entry grid: the rows the user selected.
 */
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectedRows = new int[0];

    /** The grid's client state. */
    public class EntryState {
        public int[] getSelectedRows() {
            return selectedRows;
        }
    }

    public EntryState getEntryState() {
        return new EntryState();
    }

    public int[] getSelectRows() {
        return selectedRows;
    }

    public void selectRows(int[] rows, int focusRow) {
        this.selectedRows = rows.clone();
    }

    public void selectRows(int row) {
        this.selectedRows = new int[] {row};
    }
}

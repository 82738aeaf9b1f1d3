/*
 * Stand-in for the host platform's entry grid: the rows the user selected.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
    private int[] selectedRows = new int[0];
    private final Map<String, List<Integer>> rowBackcolors = new LinkedHashMap<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** The user clicks a row: it becomes the selection. */
    public void clickRow(int row) {
        selectRows(row);
        request(() -> {
            for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
                listener.entryRowClick(new RowClickEvent(this, row));
            }
        });
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        rowClickListeners.clear();
    }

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

    /** Rows coloured by the client, as colour -> row indexes in the order set. */
    public void setRowBackcolor(String color, int[] rows) {
        rowBackcolors.computeIfAbsent(color, k -> new ArrayList<>());
        for (int row : rows) {
            rowBackcolors.get(color).add(row);
        }
    }

    public Map<String, List<Integer>> getRowBackcolors() {
        return rowBackcolors;
    }
}

/*
 * Stand-in for the host platform's tab container: its pages (from the form file) and the active one.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<Control> items = new ArrayList<>();
    private String currentTab;
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public String getCurrentTab() {
        return currentTab == null && !items.isEmpty() ? items.get(0).getKey() : currentTab;
    }

    public void activeTab(String key) {
        this.currentTab = key;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** The user selects a page. */
    public void select(String key) {
        activeTab(key);
        request(() -> {
            for (TabSelectListener listener : new ArrayList<>(tabSelectListeners)) {
                listener.tabSelected(new TabSelectEvent(this, key));
            }
        });
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        tabSelectListeners.clear();
    }
}

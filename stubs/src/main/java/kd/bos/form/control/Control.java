/*
 * Stand-in for the host platform's control: a key on a view, with click listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.host.FormView;

public class Control {
    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The client id of the control, from its key. */
    public String getId() {
        return "id_" + key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    /** Listeners of the control's items (a toolbar's or a tab's). */
    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    /** Drops the listeners of the plugins of the last request, before new plugins register theirs. */
    public void clearListeners() {
        clickListeners.clear();
        itemClickListeners.clear();
    }

    /** Runs a user's event on the control as a request to its form. */
    protected void request(Runnable event) {
        if (view instanceof FormView) {
            ((FormView) view).request(event);
        } else {
            event.run();
        }
    }
}

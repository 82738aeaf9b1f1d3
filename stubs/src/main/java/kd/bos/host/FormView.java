/*
 * Part of the host stand-in: the view of one opened form. It runs the registered plugins' life
 * cycle, hands out controls by key, dispatches the user's events, and records what it showed
 * (notifications, messages, opened forms, visibility and enable state) for a caller to read.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BizDataEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final Map<String, Object> form;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final DataModel model;
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, Object> clientProperties = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;

    @SuppressWarnings("unchecked")
    protected FormView(FormShowParameter parameter, Map<String, Object> form, FormView parent) {
        this.parameter = parameter;
        this.form = form;
        this.parent = parent;
        this.model = new DataModel(Metadata.model(parameter.getFormId(), form));
        for (String className : (List<String>) form.getOrDefault("plugins", Collections.emptyList())) {
            AbstractFormPlugin plugin = Host.instantiate(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    /** Runs the life cycle of opening: initialize, listeners, pre-open, data, binding. */
    protected void open() {
        fire(AbstractFormPlugin::initialize);
        fire(plugin -> plugin.registerListener(new EventObject(this)));
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        fire(plugin -> plugin.preOpenForm(preOpen));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            model.setDataEntity(BusinessDataServiceHelper.loadSingle(pk, model.getDataEntityType().getName()));
            fire(plugin -> plugin.afterLoadData(new EventObject(this)));
        } else {
            BizDataEventArgs data = new BizDataEventArgs();
            fire(plugin -> plugin.createNewData(data));
            if (data.getDataEntity() != null) {
                model.setDataEntity((DynamicObject) data.getDataEntity());
            } else {
                model.createNewData();
            }
            fire(plugin -> plugin.afterCreateNewData(new EventObject(this)));
        }
        beforeBind();
        fire(plugin -> plugin.beforeBindData(new EventObject(this)));
        fire(plugin -> plugin.afterBindData(new EventObject(this)));
    }

    /** A hook for views that prepare more before binding (lists build their columns). */
    protected void beforeBind() {
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : plugins) {
            event.accept(plugin);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            Map<String, String> declared = (Map<String, String>) form.getOrDefault("controls", Collections.emptyMap());
            String type = declared.get(key);
            if (type == null) {
                return null;
            }
            control = Host.instantiate((type.contains(".") ? "" : "kd.bos.form.control.") + type);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (key, property, value) -> clientProperties.put(key + "." + property, value);
        }
        throw new IllegalArgumentException("No service " + type.getName());
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        setEnable(enable, -1, keys);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            this.enable.put(row < 0 ? key : key + "#" + row, enable);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(Host.open(parameter, this));
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        this.closed = true;
    }

    @Override
    public void updateView(String key) {
        // the stand-in has no client to refresh
    }

    /** The user clicks a button or other control. */
    public void click(String key) {
        Control control = getControl(key);
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.click(new EventObject(control));
        }
    }

    /** The user clicks an item of a toolbar. */
    public void itemClick(String toolbarKey, String itemKey) {
        Toolbar toolbar = getControl(toolbarKey);
        for (ItemClickListener listener : new ArrayList<>(toolbar.getItemClickListeners())) {
            listener.itemClick(new ItemClickEvent(toolbar, itemKey, itemKey));
        }
    }

    /** The user enters a text in a search box. */
    public void search(String key, String text) {
        Search search = getControl(key);
        for (SearchEnterListener listener : new ArrayList<>(search.getEnterListeners())) {
            listener.search(new SearchEnterEvent(search, text));
        }
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    /** The visibility a plugin set on a key, or null when none was set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** The enable state a plugin set on a key (on a row: key#row), or null when none was set. */
    public Boolean getEnable(String key) {
        return enable.get(key);
    }

    /** The property a plugin set on a client control (key.property), and whether one was set. */
    public Map<String, Object> getClientProperties() {
        return clientProperties;
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public FormView getParent() {
        return parent;
    }
}

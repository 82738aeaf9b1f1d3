/*
 * Part of the host stand-in: the view of one opened form. It runs the registered plugins' life
 * cycle, creates them anew for each user request as the platform does, hands out controls by key
 * (declared in the form file, or a field control for a model field), dispatches the user's events
 * (clicks, toolbar items, value changes, pickers, message box answers, operations, closing with
 * the opener's close callback), and records what it showed (notifications, messages, opened
 * forms, visibility and enable state) for a caller to read.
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
import java.util.function.Supplier;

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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.FormOperate;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.OrgProp;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.ListView;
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
    private final PageCache pageCache;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, Object> clientProperties = new LinkedHashMap<>();
    private final List<ConfirmCallBackListener> pendingConfirms = new ArrayList<>();
    private final List<OperationResult> operationResults = new ArrayList<>();
    private LocaleString formTitle;
    private Object returnData;
    private boolean closed;
    private boolean opened;
    private int requests;

    public FormView(FormShowParameter parameter, Map<String, Object> form, FormView parent) {
        this.parameter = parameter;
        this.form = form;
        this.parent = parent;
        this.pageCache = new PageCache(parameter.getPageId());
        this.model = new DataModel(Metadata.model(parameter.getFormId(), form));
        this.model.createNewData();
        this.model.setChangeListener((property, change) -> request(() -> {
            PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[] {change});
            fire(plugin -> plugin.propertyChanged(args));
        }));
        createPlugins();
    }

    @SuppressWarnings("unchecked")
    private void createPlugins() {
        plugins.clear();
        for (String className : (List<String>) form.getOrDefault("plugins", Collections.emptyList())) {
            AbstractFormPlugin plugin = Host.instantiate(className);
            plugin.setView(this);
            plugins.add(plugin);
        }
    }

    /**
     * Runs a user's request to the opened form with plugins created anew for it, as the platform
     * does (what outlives a request lives in the page cache): they are initialized and register
     * their listeners again. What a plugin does during a request belongs to that request.
     */
    public <T> T request(Supplier<T> action) {
        if (requests == 0 && opened) {
            createPlugins();
            controls.values().forEach(Control::clearListeners);
            fire(AbstractFormPlugin::initialize);
            registerListeners();
        }
        requests++;
        try {
            return action.get();
        } finally {
            requests--;
        }
    }

    public void request(Runnable action) {
        request(() -> {
            action.run();
            return null;
        });
    }

    /** The plugin of this request that stands for one of an earlier request (of the same class). */
    @SuppressWarnings("unchecked")
    private <T> T current(T plugin) {
        for (AbstractFormPlugin candidate : plugins) {
            if (candidate.getClass() == plugin.getClass()) {
                return (T) candidate;
            }
        }
        return plugin;
    }

    /** The plugins register their listeners on the controls. */
    protected void registerListeners() {
        fire(plugin -> plugin.registerListener(new EventObject(this)));
    }

    /** Runs the life cycle of opening: initialize, listeners, pre-open, data, binding. */
    public void open() {
        request(this::lifeCycle);
        opened = true;
    }

    private void lifeCycle() {
        fire(AbstractFormPlugin::initialize);
        registerListeners();
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        fire(plugin -> plugin.preOpenForm(preOpen));
        beforeData();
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

    /** A hook for views that prepare more before their data (tree lists build their tree). */
    protected void beforeData() {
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
            Object declared = ((Map<String, Object>) form.getOrDefault("controls", Collections.emptyMap())).get(key);
            DynamicProperty property = field(key);
            String type = declared instanceof Map ? (String) ((Map<String, Object>) declared).get("type") : (String) declared;
            if (type == null && property == null) {
                return null;
            }
            if (type == null) {
                type = property instanceof OrgProp ? "OrgEdit" : property.isRef() ? "BasedataEdit" : "FieldEdit";
            }
            control = Host.instantiate(type.contains(".") ? type : CONTROL_PACKAGES.getOrDefault(type, "kd.bos.form.control.") + type);
            control.setKey(key);
            control.setView(this);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setProperty(property);
            }
            if (control instanceof Tab) {
                for (String item : (List<String>) ((Map<String, Object>) declared).get("items")) {
                    Control page = new Control();
                    page.setKey(item);
                    ((Tab) control).getItems().add(page);
                }
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    private static final Map<String, String> CONTROL_PACKAGES = Map.of("FieldEdit", "kd.bos.form.field.", "BasedataEdit", "kd.bos.form.field.",
            "OrgEdit", "kd.bos.form.field.", "ComboEdit", "kd.bos.form.field.", "Tab", "kd.bos.form.container.", "BillList", "kd.bos.list.");

    private DynamicProperty field(String key) {
        return model.getProperty(key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void setFieldProperty(String key, String property, Object value) {
                    clientProperties.put(key + "." + property, value);
                }

                @Override
                public void addAction(String action, Object param) {
                    clientProperties.put(action, param);
                }
            };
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
    public void showTipNotification(String message, int milliseconds) {
        notifications.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add(message);
        pendingConfirms.add(listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames) {
        showConfirm(message, options, listener);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public void showOperationResult(OperationResult result) {
        operationResults.add(result);
    }

    @Override
    public void showLoading(LocaleString message) {
        // the stand-in has no client to show it
    }

    @Override
    public void hideLoading() {
        // the stand-in has no client to show it
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.formTitle = title;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /** An open view anywhere in the session (its openers and the forms they opened) by page id. */
    @Override
    public IFormView getView(String pageId) {
        FormView top = this;
        while (top.parent != null) {
            top = top.parent;
        }
        return top.find(pageId);
    }

    private FormView find(String pageId) {
        if (!closed && pageId.equals(getPageId())) {
            return this;
        }
        for (FormView shown : shownForms) {
            FormView found = shown.find(pageId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        clientProperties.put(key, metadata);
    }

    @Override
    public void activate() {
        // the stand-in has no client whose tabs it could switch
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the stand-in has no client to send to
    }

    /** Runs an operation of the form's entity on its data, with the plugins' before and after events. */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        return request(() -> operate(operationKey));
    }

    private OperationResult operate(String operationKey) {
        String entityName = model.getDataEntityType().getName();
        Map<String, Object> registration = Metadata.operation(entityName, operationKey);
        String type = registration == null ? operationKey : (String) registration.getOrDefault("type", operationKey);
        FormOperate operate = "save".equals(type) ? new Save(operationKey) : new Donothing(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = Operations.execute(operationKey, entityName, new DynamicObject[] {model.getDataEntity()}, operate.getOption());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        fire(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    /** The user answers the last message box that asked for a callback. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirms.remove(pendingConfirms.size() - 1);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        request(() -> {
            if (listener.getPlugin() != null) {
                current(listener.getPlugin()).confirmCallBack(event);
            } else {
                fire(plugin -> plugin.confirmCallBack(event));
            }
        });
    }

    /** The user opens the picker (F7) of a base-data field: its list opens as a lookup. */
    public ListView openF7(String key) {
        return request(() -> f7(key));
    }

    private ListView f7(String key) {
        BasedataEdit edit = getControl(key);
        ListShowParameter list = new ListShowParameter();
        list.setBillFormId(edit.getProperty().getRefEntity());
        list.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, edit.getProperty(), list);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(event);
        }
        showForm(list);
        return (ListView) shownForms.get(shownForms.size() - 1);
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

    /** Closes the form; the opener's close callback gets the data returned to it. */
    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        request(() -> fire(plugin -> plugin.beforeClosed(event)));
        if (event.isCancel()) {
            return;
        }
        this.closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ClosedCallBackEvent closedEvent = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            parent.request(() -> parent.current((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(closedEvent));
        }
    }

    @Override
    public void updateView(String key) {
        // the stand-in has no client to refresh
    }

    /** The user clicks a button or other control; a button bound to an operation runs it. */
    public void click(String key) {
        request(() -> clickControl(key));
    }

    private void clickControl(String key) {
        Control control = getControl(key);
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.beforeClick(new BeforeClickEvent(control));
        }
        for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
            listener.click(new EventObject(control));
        }
        runBoundOperation(key);
    }

    /** Runs the operation a button or toolbar item is bound to in the form file, if any. */
    @SuppressWarnings("unchecked")
    private void runBoundOperation(String key) {
        String operationKey = ((Map<String, String>) form.getOrDefault("items", Collections.emptyMap())).get(key);
        if (operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /** The user clicks an item of a toolbar; an item bound to an operation in the form file runs it. */
    public void itemClick(String toolbarKey, String itemKey) {
        request(() -> clickItem(toolbarKey, itemKey));
    }

    @SuppressWarnings("unchecked")
    private void clickItem(String toolbarKey, String itemKey) {
        Control toolbar = getControl(toolbarKey);
        String operationKey = ((Map<String, String>) form.getOrDefault("items", Collections.emptyMap())).get(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, operationKey);
        for (ItemClickListener listener : new ArrayList<>(toolbar.getItemClickListeners())) {
            listener.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ItemClickListener listener : new ArrayList<>(toolbar.getItemClickListeners())) {
            listener.itemClick(new ItemClickEvent(toolbar, itemKey, operationKey));
        }
        runBoundOperation(itemKey);
    }

    /** The user enters a text in a search box. */
    public void search(String key, String text) {
        request(() -> {
            Search search = getControl(key);
            for (SearchEnterListener listener : new ArrayList<>(search.getEnterListeners())) {
                listener.search(new SearchEnterEvent(search, text));
            }
        });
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

    public List<OperationResult> getOperationResults() {
        return operationResults;
    }

    public LocaleString getFormTitle() {
        return formTitle;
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

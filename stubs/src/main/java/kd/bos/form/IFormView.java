/*
 * Stand-in for the host platform's form view (implemented by kd.bos.host.FormView).
 */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends FormShowParameter> T getFormShowParameter();

    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    IPageCache getPageCache();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void returnDataToParent(Object data);

    void close();

    void updateView(String key);

    void showTipNotification(String message, int milliseconds);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            java.util.Map<Integer, String> buttonNames);

    String getPageId();

    void showOperationResult(OperationResult result);

    void showLoading(LocaleString message);

    void hideLoading();

    void setFormTitle(LocaleString title);

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    IFormView getView(String pageId);

    void activate();

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operationKey);
}

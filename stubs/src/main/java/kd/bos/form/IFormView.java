/*
 * Stand-in for the host platform's form view (implemented by kd.bos.host.FormView).
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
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
}

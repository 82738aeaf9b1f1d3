/*
 * Steps a wizard through the tab pages of the guidecontent tab control using next and previous
 * buttons. Next moves to the following tab, with two exceptions. On a tab whose key starts with
 * "savestep" it asks to save, unless the form is in view mode. On the last tab it asks to exit.
 * Answers come back through confirmCallBack. A successful save switches the form to view mode and
 * calls next again, and the wizard now advances because view mode skips the save prompt.
 */
package kd.bos.org.change;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;

public class OrgChangeWizardPlugin extends AbstractFormPlugin implements ClickListener, IConfirmCallBack {

    private static final String TAB_KEY = "guidecontent";
    protected static final String BTN_NEXT = "btnnext";
    protected static final String BTN_PREV = "btnprev";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(new String[]{BTN_NEXT, BTN_PREV});
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch(key) {
            case BTN_NEXT:
                this.next();
                break;
            case BTN_PREV:
                this.previous();
                break;
            default:
                break;
        }
    }

    private void next() {
        Tab tab = this.getControl(TAB_KEY);
        List<Control> items = tab.getItems();
        String currentTab = tab.getCurrentTab();
        boolean isSaveStep = currentTab.startsWith("savestep");
        boolean isLastTab = currentTab.equals(items.get(items.size() - 1).getKey());
        boolean isViewStatus = OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus());
        // The save and last-tab checks do not depend on i, so they act on the first pass.
        // Otherwise the loop finds the current tab and activates the one after it. Because the
        // last tab breaks out first, i + 1 never runs past the list.
        for(int i = 0; i < items.size(); i++) {
            // The save check comes before the last-tab check, so a final save step asks to save
            // first and offers exit only after the form is in view mode.
            if (isSaveStep && !isViewStatus) {
                this.getView().showConfirm(
                    ResManager.getKDString("OrgChangeWizardPlugin_0", "bos-org-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("saveCallBack"));
                break;
            }

            if (isLastTab) {
                this.getView().showConfirm(
                    ResManager.getKDString("OrgChangeWizardPlugin_1", "bos-org-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("exitGuideCallBack"));
                break;
            }
            Control control = items.get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(items.get(i + 1).getKey());
                break;
            }
        }
    }

    private void previous() {
        Tab tab = this.getControl(TAB_KEY);
        List<Control> items = tab.getItems();
        String currentTab = tab.getCurrentTab();
        // Returning on the first tab guarantees that i - 1 below is never negative.
        if (currentTab.equals(items.get(0).getKey())) {
            this.getView().showTipNotification(ResManager.getKDString("OrgChangeWizardPlugin_2", "bos-org-formplugin", new Object[0]));
            return;
        }

        for(int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(items.get(i -1).getKey());
                break;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Only a Yes answer acts. No, or closing the box, leaves the wizard where it is.
        if (!MessageBoxResult.Yes.equals(e.getResult())) {
            return;
        }

        String callBackId = e.getCallBackId();
        if ("saveCallBack".equals(callBackId)) {
            OperationResult operationResult = this.getView().invokeOperation("save");
            if (operationResult == null) {
                this.getView().showErrorNotification(
                    ResManager.getKDString("OrgChangeWizardPlugin_3", "bos-org-formplugin", new Object[0]));
                return;
            }

            // The wizard advances only when the save succeeded and produced no error or validation
            // info. Otherwise it stays on the save step.
            if (operationResult.isSuccess() && CollectionUtils.isEmpty(operationResult.getAllErrorOrValidateInfo())) {
                // View mode must be set before next() is called, or next would ask to save again.
                // It also stops every later save step from prompting.
                this.getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
                next();
            }
        } else if ("exitGuideCallBack".equals(callBackId)) {
            // Answering Yes to the exit prompt closes the whole wizard view.
            this.getView().close();
        }
    }
}

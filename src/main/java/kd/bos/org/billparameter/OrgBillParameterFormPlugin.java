/*
 * Fills a new parameter form with one entry row for structure.fullname, copying its combo-list,
 * search and width settings from the fuzzy-search configuration of the form named by the
 * bindformid custom parameter. afterCreateNewData triggers the row creation, which first scans the
 * existing entry rows so the field is never added twice.
 */
package kd.bos.org.billparameter;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.utils.BaseUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 参数设置，新建时默认添加全称
 *
 */
public class OrgBillParameterFormPlugin extends AbstractFormPlugin {

	// 新增单据默认添加的字段
	private static final String STRUCTURE_FULLNAME = "structure.fullname";
	private static final String FIELDID = "fieldid";
	private static final String FIELDNAME = "fieldname";
	private static final String ISCOMBOLISTSHOW = "iscombolistshow";
	private static final String ISSEARCH = "issearch";
	private static final String FIELDWIDTH = "fieldwidth";
	// 获取form中的表单id
	private static final String PARAM_BINDFORMID = "bindformid";

	@Override
	public void afterCreateNewData(EventObject e) {
		createNewEntryRowWithDefault();
	}

	private void createNewEntryRowWithDefault() {
		// This guard keeps the entry from getting a second structure.fullname row when the new
		// data already carries one.
		if (isFullNameAdded()) {
			return;
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 获取所绑定的表单id
		Object bindFormId = formShowParameter.getCustomParam(PARAM_BINDFORMID);
		// 获取该对象中的可模糊查询单据配置的字段配置信息。
		Map<String, Map<String, Object>> field2ComboConfig = BaseUtils.getFuzzySearchPropConfig((String) bindFormId);
		// 获取structure.fullname的配置
		Map<String, Object> comboConfig = field2ComboConfig.get(STRUCTURE_FULLNAME);
		// These are the defaults used when the bound form has no configuration for
		// structure.fullname. If the map has entries but lacks one of these keys, that value
		// becomes null instead.
		Boolean isComboListShow = Boolean.FALSE;
		Boolean isSearch = Boolean.FALSE;
		BigDecimal fieldWidth = new BigDecimal("255");
		if (comboConfig != null && comboConfig.size() > 0) {
			isComboListShow = (Boolean) comboConfig.get(ISCOMBOLISTSHOW);
			isSearch = (Boolean) comboConfig.get(ISSEARCH);
			fieldWidth = (BigDecimal) comboConfig.get(FIELDWIDTH);
		}

		// createNewEntryRow returns the new row's index, and every following setValue and
		// setEnable call targets that index.
		int index = getModel().createNewEntryRow("entryentity");
		getModel().setValue(FIELDID, STRUCTURE_FULLNAME, index);
		getModel().setValue(FIELDNAME, ResManager.getKDString("OrgBillParameterFormPlugin_0", "bos-org-formplugin", new Object[0]), index);
		getModel().setValue(ISCOMBOLISTSHOW, isComboListShow, index);
		getModel().setValue(ISSEARCH, isSearch, index);
		getModel().setValue(FIELDWIDTH, fieldWidth, index);
		// Only the issearch cell of this row is locked, so other rows stay editable.
		getView().setEnable(false, index, ISSEARCH);
	}

	private boolean isFullNameAdded() {
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
		// A null entry collection counts as no row added, so the default row is still created.
		if (entryEntity == null) {
			return false;
		}
		for (DynamicObject object : entryEntity) {
			if (Objects.equals(STRUCTURE_FULLNAME, object.getString(FIELDID))) {
				return true;
			}
		}
		return false;
	}
}

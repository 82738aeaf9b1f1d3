/*
 * Deletes organization types. A validator refuses any type whose structure already places an
 * organization under a parent. Before the transaction, the structure rows and view schemas tied to
 * each type are removed. onAddValidators also sets the ignorerefentityids option to the
 * view-schema form ids before it registers the validator.
 */
package kd.bos.org.biz.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @Description: 组织类型的删除插件
 */
public class OrgBizDeleteOperationPlugin  extends AbstractOperationServicePlugIn {
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		
		String pages = "bos_org_viewschema_main,bos_org_viewschema,"
				+ "bos_org_viewschema_ou,bos_org_viewschema_biz";
		this.getOption().setVariableValue("ignorerefentityids", pages);
		e.addValidator(new OrgBizDeleteValidator());
	}
    
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		
		// The primary keys of all entities in the batch feed a single in filter for each delete.
		List<Object> ids = new ArrayList<>(dataEntities.length);
		for (DynamicObject bizObj : dataEntities) {
			ids.add(bizObj.getPkValue());
		}
		
		// 删除对应的组织结构和视图方案数据
		QFilter treetypeFilter = new QFilter("view.treetypeid", "in", ids);
		QFilter[] filters = new QFilter[] { treetypeFilter };
		DeleteServiceHelper.delete("bos_org_structure", filters);
		
		treetypeFilter = new QFilter("treetypeid", "in", ids);
		filters = new QFilter[] { treetypeFilter };
		DeleteServiceHelper.delete("bos_org_viewschema", filters);
	}

	/**
	 * @Description: 组织类型的删除校验类
	 */
	private static class OrgBizDeleteValidator extends AbstractValidator {

		@Override
		public void validate() {
			for (ExtendedDataEntity dataEntity : dataEntities) {
				validateOrgStructure(dataEntity);
			}
		}

		/**
		 * 组织类型删除时，其对应的组织域结构配置不能含有任何组织
		 * @param dataEntity 扩展实体，存储删除前的参数信息，比如，dataEntity,pkId等
		 */
		private void validateOrgStructure(ExtendedDataEntity dataEntity) {
			DynamicObject orgBizObj = dataEntity.getDataEntity();
			QFilter viewFilter = new QFilter("view.treetypeid", "=", orgBizObj.getPkValue());
			// parent != 0 picks only rows that place an organization under a parent, so rows
			// without one do not block deletion.
			QFilter orgFilter = new QFilter("parent", "!=", 0L);
			QFilter[] filters = new QFilter[] { viewFilter, orgFilter };
			
			DynamicObject structObj = QueryServiceHelper.queryOne("bos_org_structure", 
					"view.name view,org.name org", filters);
			// queryOne returns at most one row, so the message names only the first view and
			// organization found.
			if (structObj != null) {
				this.addErrorMessage(dataEntity, OrgMessage.getMessage(
						"M00133", structObj.getString("view"), structObj.getString("org")));
			}
		}
	}	
	
}

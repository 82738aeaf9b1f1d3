/*
 * Checks a batch of organization entities before they are saved and reports each failure through
 * the context's validator handler instead of throwing. validate first runs
 * OrgValidatorPreparation, which registers every entity in the context's data-entity map by id.
 * Later messages find their target entity through that map, so preparation must run first. Inside
 * the loop, the per-entity number, name, status, date, view and pattern checks fill two batch
 * maps: number to org id, and corporation id to business-unit ids. After the loop, two
 * database-backed checks read those maps, with the structure check running between them.
 */
package kd.bos.org.opplugin.save;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

public class OrgValidator {

	private final static Log logger = LogFactory.getLog(OrgValidator.class);
	private final OrgOpContext orgOpContext;
	private final ExtendedDataEntity[] dataEntities;
	/**
	 * True when validation comes before a real save. Existing orgs then skip the number and name
	 * checks unless those fields changed, and status only has to be non-blank. False means
	 * validate-only, and status must then be C.
	 */
	private final boolean validateAndSave;
	private final IOrgOpValidatorHandler validatorHandler;

	public OrgValidator(OrgOpContext orgOpContext, ExtendedDataEntity[] dataEntities, boolean validateAndSave) {
		this.orgOpContext = orgOpContext;
		this.dataEntities = dataEntities;
		this.validateAndSave = validateAndSave;
		this.validatorHandler = this.orgOpContext.getValidatorHandler();
	}

	public void validate() {
		logger.info("【组织保存操作】执行组织合法性校验：" + dataEntities.length);
		// 保存前准备
		OrgValidatorPreparation prepare = new OrgValidatorPreparation(orgOpContext, dataEntities, validateAndSave);
		prepare.execute();
		// 组织属性校验
		Map<String, Long> numberOrgMap = new HashMap<>(dataEntities.length);
		OrgSeparation orgSeparation = this.orgOpContext.getConfigProvider().getOrgSeparation();
		String longNumberSep = orgSeparation.getLongNumberSep();
		String fullNameSep = orgSeparation.getFullNameSep();
		Map<String, String> enableLangMap = this.orgOpContext.getDataProvider().getLanguageNameMap();
		Lang currentLang = RequestContext.get().getLang();
		// API建立组织视图关系不校验业务属性
		boolean isValidateOrgProperty = !this.orgOpContext.isOrgApiBuildView();
		Map<Long, List<Long>> belongCorporationOrgMap = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			if (isValidateOrgProperty) {
				// 编码规则校验
				numberValidate(dataEntity, numberOrgMap, longNumberSep);
				// 名称规则校验
				nameValidate(dataEntity, fullNameSep, enableLangMap, currentLang);
				// 状态校验
				statusValidate(dataEntity);
				// 营业期限大于成立日期校验
				businessTermValidate(dataEntity);
				// 业务单元组织所属法人校验
				final DynamicObject orgObj = dataEntity.getDataEntity();
				DynamicObject belongCorporationObj = orgObj.getDynamicObject("belongcorporation");
				// Only business units with a corporation set are recorded, listed by corporation
				// id. corporationValidate later sends its messages to the business units.
				if (belongCorporationObj != null && orgObj.getBoolean("isbizorg")) {
					belongCorporationOrgMap.computeIfAbsent(belongCorporationObj.getLong("id"), k -> new ArrayList<>()).add(orgObj.getLong("id"));
				}
			}
			// 视图建立规则校验
			OrgViewValidator viewValidator = new OrgViewValidator(this.orgOpContext, dataEntity);
			// The view structure map returned by the view check is passed to the pattern check, so
			// these two run in this order for each entity.
			Map<Long, DynamicObject> viewStructureMap = viewValidator.validate();
			// 建立视图模式校验
			OrgPatternValidator patternValidator = new OrgPatternValidator(this.orgOpContext, dataEntity,
					viewStructureMap);
			patternValidator.validate();
		}
		// 编码唯一性校验
		numberUniqueValidate(numberOrgMap);
		// 组织机构关系校验
		OrgStructureValidator structureValidator = new OrgStructureValidator(this.orgOpContext, validateAndSave);
		structureValidator.validate();
		//法人关联组织 启用﹑冻结校验
		corporationValidate(belongCorporationOrgMap);
	}

	/**
	 * 编码校验
	 *
	 * @param dataEntity    当前组织
	 * @param numberOrgMap  在当前批次内，已经检验通过的编码集合
	 * @param longNumberSep 长编码分隔符
	 */
	private void numberValidate(final ExtendedDataEntity dataEntity, final Map<String, Long> numberOrgMap,
			final String longNumberSep) {
		final DynamicObject orgObj = dataEntity.getDataEntity();
		long id = orgObj.getLong("id");
		// 对于旧组织，如果编码没有发生变化 直接跳过
		if (this.validateAndSave && orgObj.getDataEntityState().getFromDatabase()) {
			OrgChangeData orgChangeData = this.orgOpContext.getChangeDataProvider().getOrgProperty(id, "number");
			if (orgChangeData == null) {
				return;
			}
		}
		// 当前组织的编码
		String number = orgObj.getString("number");
		if (StringUtils.isBlank(number)) {
			this.validatorHandler.handle(dataEntity, BaseMessage.getMessage("M00003"));
			return;
		} else {
			// 当前组织的编码合法性校验
			String errorMsg = OrgViewUtils.isOrgNumberValid(number, longNumberSep);
			if (StringUtils.isNotBlank(errorMsg)) {
				this.validatorHandler.handle(dataEntity, errorMsg);
				return;
			}

			// 检查当前批次内的其他组织编码是否与当前编码重复
			Long existsOrgId = numberOrgMap.get(number);
			// Seeing the same id again is accepted. If a second org has a number already mapped to
			// another id, it gets the duplicate message and is left out of the map, so the first
			// org keeps the number for the database check.
			if (existsOrgId != null && !existsOrgId.equals(id)) {
				this.validatorHandler.handle(dataEntity, BaseMessage.getMessage("M00012"));
				return;
			} else {
				numberOrgMap.put(number, id);
			}
		}
	}

	/**
	 * 编码唯一性校验
	 *
	 * @param numberOrgMap 编码与组织映射
	 */
	private void numberUniqueValidate(final Map<String, Long> numberOrgMap) {
		logger.info("【组织保存操作】执行编码唯一性校验：" + numberOrgMap);
		if (CollectionUtils.isEmpty(numberOrgMap)) {
			return;
		}
		// 按配置决定编码查找是否大小写不敏感
		Map<String, Long> numberLookup = this.orgOpContext.isNameCaseInsensitive() ? new CaseInsensitiveMap(numberOrgMap)
				: new HashMap(numberOrgMap);

		QFilter numberFilter = new QFilter("number", "in", numberOrgMap.keySet());
		QFilter[] filters = new QFilter[] { numberFilter };
		String selectProperties = "id,number,fisadministrative,isbizorg";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgValidator.numberUniqueValidate", "bos_org",
				selectProperties, filters, "")) {
			for (Row row : dataSet) {
				Long id = row.getLong("id");
				String number = row.getString("number");
				Long numberOrgId = numberLookup.get(number);
				// A row whose id equals the batch org that holds this number is that org's own
				// stored record, not a clash.
				if (Objects.equals(id, numberOrgId)) {
					// 自身
					continue;
				}
				ExtendedDataEntity dataEntity = this.orgOpContext.getDataEntityMap().get(numberOrgId);
				// The message depends on whether the clashing row is of the caller's own kind.
				// Saves from admin orgs test the administrative flag, and other saves test the
				// business-unit flag. A row of the same kind gets the generic duplicate message.
				if (this.orgOpContext.isFromAdminOrg()) {
					if (row.getBoolean("fisadministrative")) {
						this.validatorHandler.handle(dataEntity, BaseMessage.getMessage("M00012"));
					} else {
						// 编码已被非行政组织使用
						this.validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00203"));
					}

				} else {
					if (row.getBoolean("isbizorg")) {
						this.validatorHandler.handle(dataEntity, BaseMessage.getMessage("M00012"));
					} else {
						// 编码已被非业务单元组织使用
						this.validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00204"));
					}
				}
			}
		}
	}

	/**
	 * 名称校验
	 *
	 * @param dataEntity      当前组织
	 * @param fullNameSep     全名分隔符
	 * @param enableLangMap   启用语言
	 * @param currentLangCode 登录语言
	 */
	private void nameValidate(final ExtendedDataEntity dataEntity, final String fullNameSep,
			final Map<String, String> enableLangMap, final Lang currentLangCode) {
		final DynamicObject orgObj = dataEntity.getDataEntity();
		long id = orgObj.getLong("id");
		// 对于旧组织，如果名称没有发生变化 直接跳过
		if (this.validateAndSave && orgObj.getDataEntityState().getFromDatabase()) {
			OrgChangeData orgChangeData = this.orgOpContext.getChangeDataProvider().getOrgProperty(id, "name");
			if (orgChangeData == null) {
				return;
			}
		}
		// 当前组织的名称合法性校验
		String errorMsg = OrgViewUtils.isOrgNameValid(orgObj.getLocaleString("name"), fullNameSep, enableLangMap,
				currentLangCode);
		if (StringUtils.isNotBlank(errorMsg)) {
			this.validatorHandler.handle(dataEntity, errorMsg);
		}
	}

	private void statusValidate(final ExtendedDataEntity dataEntity) {
		final DynamicObject orgObj = dataEntity.getDataEntity();
		// 状态不能为空；仅校验不保存时状态必须为C
		String status = orgObj.getString("status");
		// A blank status always fails. Otherwise a status other than C fails only in validate-only
		// mode: status A passes when validateAndSave is true and fails when it is false.
		if (StringUtils.isBlank(status) || !this.validateAndSave && !"C".equals(status)) {
			this.validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00162"));
		}
	}

	/**
	 * 营业期限日期>成立日期
	 * 
	 * @param dataEntity 当前组织
	 */
	private void businessTermValidate(final ExtendedDataEntity dataEntity) {
		final DynamicObject orgObj = dataEntity.getDataEntity();
		// 营业期限
		final Date businessTerm = orgObj.getDate("businessterm");
		if (businessTerm == null) {
			return;
		}
		// 成立日期
		final Date establishmentDate = orgObj.getDate("establishmentdate");
		if (establishmentDate == null) {
			return;
		}
		// Equal dates also fail, because the business term must be strictly later. If either date
		// is missing, the check is skipped by the returns above.
		if (businessTerm.compareTo(establishmentDate) <= 0) {
			this.validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00163"));// 营业日期必须大于成立日期。
		}
	}

	/**
	 * 业务单元的所属法人校验
	 * 
	 * @param belongCorporationOrgMap <所属法人,业务单元>
	 */
	private void corporationValidate(final Map<Long, List<Long>> belongCorporationOrgMap) {
		if (belongCorporationOrgMap.isEmpty()) {
			return;
		}
		QFilter idFilter = new QFilter("id", "in", belongCorporationOrgMap.keySet());
		// 只查询法人视图（17）下的组织
		QFilter corporationFilter = new QFilter("structure.view", "=", 17L);
		QFilter[] filters = new QFilter[] { idFilter, corporationFilter };
		String selectProperties = "id,name,enable,structure.isfreeze isfreeze";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgValidator.corporationValidate", "bos_org",
				selectProperties, filters, "")) {
			for (Row row : dataSet) {
				// 法人ID
				final Long id = row.getLong("id");
				// 业务单元组织ID
				List<Long> orgIds =belongCorporationOrgMap.remove(id);
				if(orgIds == null) {
					continue;
				}
				//法人本身 不需要校验
				orgIds.remove(id);
				boolean enable;
				boolean isFreeze = false;
				ExtendedDataEntity dataEntity =this.orgOpContext.getDataEntityMap().get(id);
				// When the corporation is also in this batch, its unsaved values take precedence
				// over the stored ones. enable comes from the entity, and the freeze flag comes
				// from its view-17 structure entry; if there is no such entry, the flag stays
				// false.
				if(dataEntity != null) {
					//法人在本次保存的数据中  取保存数据中的值
					final DynamicObject obj = dataEntity.getDataEntity();
					enable =  obj.getBoolean("enable");
					DynamicObjectCollection structureCollection = obj.getDynamicObjectCollection("structure");
					for (DynamicObject structureObj : structureCollection) {
						if(Objects.equals(structureObj.getLong("view_id"), 17L)) {
							//取法人视图结构上的冻结状态
							isFreeze =  structureObj.getBoolean("isfreeze");
							break;
						}
					}
				}else {
					//法人不在本次保存的数据中  取查询结果中的值
					enable =  row.getBoolean("enable");
					isFreeze =  row.getBoolean("isfreeze");
				}
				for (Long orgId : orgIds) {
					if(!enable) {
						// The message is attached to the business unit, not the corporation. Disabled
						// is checked first and then continues, so a corporation that is both disabled
						// and frozen yields a single message.
						dataEntity =this.orgOpContext.getDataEntityMap().get(orgId);
						// 所属法人不允许被禁用
						this.validatorHandler.handle(dataEntity,
								ResManager.getKDString("BosOrgFormplugin_50", "bos-org-formplugin",
										row.getString("name")));
						continue;
					}
					// The freeze test is skipped for corporation id 100000.
					if(isFreeze && !Objects.equals(id, 100000L)) {
						//非平台法人  所属法人不允许被冻结
						dataEntity =this.orgOpContext.getDataEntityMap().get(orgId);
						this.validatorHandler.handle(dataEntity,
								ResManager.getKDString("BosOrgFormplugin_51", "bos-org-formplugin",
										row.getString("name")));
					}
				}
			}
		}
		// Corporations still in the map had no view-17 row, so each business unit pointing at one
		// is told its corporation was not found.
		for(Map.Entry<Long, List<Long>> entry : belongCorporationOrgMap.entrySet()) {
			for (Long orgId : entry.getValue()) {
				//所属法人未在法人视图中找到
				ExtendedDataEntity dataEntity =this.orgOpContext.getDataEntityMap().get(orgId);
				this.validatorHandler.handle(dataEntity,
						ResManager.getKDString("BosOrgFormplugin_52", "bos-org-formplugin"));
			}
		}
	}

}

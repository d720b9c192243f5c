/*
 * Fills the base-data reference fields of imported multi-entity rows with records looked up
 * through a BasedataContianer. It writes per-row messages for missing, ambiguous or unpermitted
 * references, then links each sub-entity to its row's main entity. For each row, setBasedataValues
 * walks every entity and field pair and finds the Excel JSON cell for each value. It copies the
 * container's candidates into a mutable list, runs handleBaseDataPerm (which can narrow that list
 * by use organization), asks the caller's function whether to proceed, and only then writes
 * through handleBasedata, which separates single-select from multi-select and top-level fields
 * from entry fields. Once all rows are filled, rows without a main-entity object are removed from
 * the list, and the rest get that object as their operation entity.
 */
package kd.hr.hbp.formplugin.web.multimport;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntryType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.BasedataContianer;
import kd.hr.hbp.formplugin.web.imp.BasedataQueryDesc;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;

public class HRMultiEntityQueryBaseData {
	/**
	 * Shared logger, used only by the use-organization narrowing in handleBaseDataPerm.
	 */
	private static final Log LOG = LogFactory.getLog(HRMultiEntityQueryBaseData.class);

	/**
	 * 查询开始
	 * 
	 * @param contianer 容器
	 */
	public static void queryBaseDataRef(BasedataContianer contianer) {

		// Only forwards to the container; this class keeps no state of its own.
		contianer.queryBaseDataRef();
	}

	/**
	 * 将基础资料的值设置到导入的数据包中
	 * 
	 * @param importLoggerMap 导入日志实体
	 * @param rowDataList     行数据包
	 * @param contianer       基础资料容器
	 */
	public static void setDynamicObjValues(Map<String, ImportLogger> importLoggerMap,
			List<MultiEntityRowData> rowDataList, BasedataContianer contianer,
			Function<Map<String, Object>, Boolean> function) {

		// Two passes: every row is filled and linked before any is removed, so the caller's
		// function always receives the full row list.
		rowDataList.forEach(rowData -> {
			// The logger is looked up by the row's main entity number and is used only by the two
			// repeat-tip messages.
			ImportLogger importLogger = importLoggerMap.get(rowData.getMainEntity());
			// 将查询到的基础资料值设置到对应的唯一标识的dy上
			setBasedataValues(rowData, importLogger, contianer, rowDataList, function);
			// 将组装好的每一行的数据如果不是主实体则进行关联
			DynamicObject mainDy = rowData.getMainEntityDy();
			rowData.getEntityMap().forEach((key, importEntity) -> {
				// Only entities that are neither the main entity nor a base-data reference get a
				// back-link: the property named by the import entity is set to the row's main
				// entity object.
				if (!importEntity.isMainEntity() && !importEntity.isBaseRef()) {
					// set每一个实体中唯一标识的关联属性值
					DynamicObject subDy = (DynamicObject) rowData.getRowDynamicObject().get(key);
					subDy.set(importEntity.getProperty(), mainDy);
				}
			});
		});
		// An explicit iterator is needed because rows are removed during the walk; removing
		// through the list inside a for-each loop would fail fast on standard lists.
		Iterator<MultiEntityRowData> iterator = rowDataList.iterator();
		while (iterator.hasNext()) {
			MultiEntityRowData rowData = iterator.next();
			// 根据配置的主实体信息获取对应的主实体
			DynamicObject dynamicObject = convertToOpEntity(rowData);
			if (Objects.isNull(dynamicObject)) {
				// A row with no main-entity object has nothing to operate on, so it is removed
				// from the caller's own list in place.
				iterator.remove();
			} else {
				rowData.setOpEntity(dynamicObject);
			}
		}
	}

	/**
	 * 按实体和基础资料字段查询基础资料，校验权限后赋值到行数据包
	 * 
	 * @param rowData
	 * @param importLogger
	 * @param contianer
	 * @param rowDataList
	 * @param function
	 */
	private static void setBasedataValues(MultiEntityRowData rowData, ImportLogger importLogger,
			BasedataContianer contianer, List<MultiEntityRowData> rowDataList,
			Function<Map<String, Object>, Boolean> function) {
		// entries() yields one pair per entity number and field key, so an entity with several
		// base-data fields is visited once for each field.
		rowData.getEntityBasedataMap().entries().forEach(entry -> {
			String entityNumber = entry.getKey();
			String fieldKey = entry.getValue();
			// Takes the name of any EntryProp collection on the entity; if there is none, the
			// fixed name "entryrntity" is used, which matters only for the JSON lookup below.
			String entryrntityKey = ((DynamicObject) rowData.getRowDynamicObject().get(entityNumber))
					.getDataEntityType().getProperties().getCollectionProperties(true).stream()
					.filter(prop -> prop instanceof EntryProp).map(prop -> prop.getName()).findAny()
					.orElse("entryrntity");

			// For this field, maps each base-data entity number to the cell values read from
			// Excel, and each value is resolved separately.
			Map<String, List<String>> baseDataRefMap = rowData.getEntityBaseDataRefMap().get(fieldKey);
			baseDataRefMap.forEach((String baseDataNum, List<String> baseDataValues) -> {

				for (String baseDataValue : baseDataValues) {

					JSONObject jsonObject = rowData.getEntityJson().get(entityNumber);
					String useOrgValue = "";
					JSONObject baseDataImportJson = new JSONObject();
					// A top-level field has its JSON directly under the field key, with the use
					// organization stored under "useorgvalue".
					if (jsonObject.containsKey(fieldKey)) {
						baseDataImportJson = jsonObject.getJSONObject(fieldKey);
						useOrgValue = baseDataImportJson.getOrDefault("useorgvalue", "").toString();
					} else if (jsonObject.containsKey(entryrntityKey) && StringUtils.isEmpty(useOrgValue)) {
						JSONObject finalBaseDataImportJson = baseDataImportJson;
						baseDataImportJson = jsonObject.getJSONArray(entryrntityKey).stream()
								.filter(ob -> Objects.nonNull(((JSONObject) ob).getJSONObject(fieldKey))
										&& ((JSONObject) ob).getJSONObject(fieldKey).containsValue(baseDataValue))
								.map(ob -> ((JSONObject) ob).getJSONObject(fieldKey)).findAny()
								.orElseGet(() -> finalBaseDataImportJson);
						useOrgValue = baseDataImportJson.getOrDefault("useorgvalue", "").toString();
					}

					// A mutable copy is required because handleBaseDataPerm removes candidates
					// from it in place.
					List<DynamicObject> baseDataList = Lists.newArrayListWithCapacity(16);
					baseDataList.addAll(contianer.getBasedata(baseDataNum, baseDataValue));
					// The descriptor depends on the use organization, so the same field can
					// resolve differently from cell to cell.
					BasedataQueryDesc basedataQueryDesc = contianer.getBasedataProperty(fieldKey, useOrgValue);
					// 系统中不存在的信息提示
					if (CollectionUtils.isEmpty(baseDataList)) {
						// A value with no candidates is logged and skipped; nothing is assigned
						// for it.
						nonExistsInfo(rowData, baseDataValue, basedataQueryDesc);
						continue;
					}

					// Permission failures are only written to the row and do not stop assignment
					// here, but the list may shrink to empty, which blocks the write below.
					handleBaseDataPerm(rowData, contianer, entityNumber, baseDataNum, baseDataList, baseDataImportJson,
							basedataQueryDesc);
					// 重复数据特行特殊功能校验
					HashMap<String, Object> functionParams = constructFunctionParams(rowData, rowDataList, entityNumber,
							fieldKey, baseDataNum, baseDataList, baseDataList);
					// A false result leaves the field unset for this value.
					boolean validatePass = function.apply(functionParams);
					// 赋值
					if (!CollectionUtils.isEmpty(baseDataList) && validatePass && basedataQueryDesc != null) {
						DynamicObject entityDy = rowData.getRowDynamicObject().get(entityNumber);
						// For entry fields the write is tried on every row of the entry named by
						// the field's parent; handleBasedata then selects rows by their id and
						// Excel value.
						if (checkIsEntryBaseData(basedataQueryDesc)) {
							DynamicObjectCollection entityCol = entityDy.getDynamicObjectCollection(
									((DynamicProperty) basedataQueryDesc.getProp()).getParent().getName());
							for (DynamicObject entityObj : entityCol) {
								handleBasedata(rowData, importLogger, fieldKey, baseDataValue, baseDataList, entityObj,
										basedataQueryDesc);
							}
						} else {
							handleBasedata(rowData, importLogger, fieldKey, baseDataValue, baseDataList, entityDy,
									basedataQueryDesc);
						}
					}
				}
			});
		});
	}

	/**
	* @description  基础资料数据权限校验
	*/
	private static void handleBaseDataPerm(MultiEntityRowData rowData, BasedataContianer contianer, String entityNumber,
			String baseDataNum, List<DynamicObject> baseDataList, JSONObject baseDataImportJson,
			BasedataQueryDesc basedataQueryDesc) {
		// Both are null when no JSON cell was found; the message writers then take their name-only
		// branch.
		String number = baseDataImportJson.getString("number");
		String name = baseDataImportJson.getString("name");
		// Only the first candidate's id is checked against the permitted set, and an empty set
		// counts as no permission.
		Set<Long> permBasedata = contianer.getPermBasedata(entityNumber, baseDataNum);

		// 校验基础资料是否有权限
		if (CollectionUtils.isEmpty(permBasedata) || !permBasedata.contains(baseDataList.get(0).getLong("id"))) {
			nonPermInfo(rowData, number, name);
		}
		// 校验业务组织基础资料是否有权限
		String useOrg = basedataQueryDesc.getUseOrg();
		// The use-organization checks run only when the descriptor carries a use organization.
		if (HRStringUtils.isNotEmpty(useOrg)) {
			List<Long> strategyPermBasedata = contianer.getStrategyPermBasedata(baseDataNum, useOrg);
			LOG.info("HRMultiEntityQueryBaseData--handleBaseDataPerm(),baseDataNum:{},useOrg:{},strategyPermBasedata:{}",
					baseDataNum, useOrg, strategyPermBasedata);
			// 管控策略：存在多个编码或名称相同：保留业务组织为excel中填写的
			if (baseDataList.size() > 1) {
				LOG.info("HRMultiEntityQueryBaseData--handleBaseDataPerm(),baseDataList:{}", baseDataList);
				// Keeps only candidates whose value at the path "useorgfieldkey.importprop" equals
				// the Excel organization. For example, with "useorg" and "number", candidates
				// under organizations A and B and an Excel organization of B leave only the B
				// record.
				baseDataList
						.removeAll(baseDataList.stream()
								.filter(dy -> !dy.getString(basedataQueryDesc.getUseOrgJson().getString("useorgfieldkey")
										+ "." + basedataQueryDesc.getUseOrgJson().getString("importprop"))
										.equals(useOrg))
								.collect(Collectors.toList()));
				LOG.info("HRMultiEntityQueryBaseData--handleBaseDataPerm(),baseDataList.size:{}", baseDataList.size());
			}
			// When no candidate remains, the row is flagged and the later checks are skipped,
			// since they read the first candidate.
			if (baseDataList.size() == 0) {
				nonStrategyPermInfo(rowData, number, name);
				return;
			}
			// The surviving first candidate must also appear in the strategy-permitted list.
			if (CollectionUtils.isEmpty(strategyPermBasedata)
					|| !strategyPermBasedata.contains(baseDataList.get(0).getLong("id"))) {
				nonStrategyPermInfo(rowData, number, name);
			}
		}
		// 校验业务组织权限：根据实体和字段获取对应的作用组织范围
		List<Long> orgPermScopeBasedata = contianer.getPermScopeBasedata(entityNumber,
				basedataQueryDesc.getProp().getName());
		// 如果不为空，则进行判断是否在作用组织范围内
		if (!CollectionUtils.isEmpty(orgPermScopeBasedata)
				&& !orgPermScopeBasedata.contains(baseDataList.get(0).getLong("id"))) {
			// An empty scope list means no restriction; the first candidate is flagged only when a
			// non-empty scope excludes it.
			nonOrgPermScope(rowData, number, name);
		}

	}

	/**
	 * 系统中不存在的信息提示
	 * 
	 * @param rowData           行数据包
	 * @param baseEntryValue    基础资料值
	 * @param basedataProperty  基础资料属性描述
	 */
	private static void nonExistsInfo(MultiEntityRowData rowData, String baseEntryValue,
			BasedataQueryDesc basedataProperty) {
		// The message names the field by its localized display name and quotes the raw cell value.
		rowData.writeImportLogger(String.format(Locale.ROOT,
				ResManager.loadKDString("查询关联引用基础资料不存在“%1$s.编码或名称”=%2$s", "HRBatchImportPlugin_12",
						"hrmp-hbp-formplugin", new Object[0]),
				basedataProperty.getProp().getDisplayName().getLocaleValue(), baseEntryValue));
	}

	/**
	 * 
	 * @Description 对于基础资料无权限校验做出的统一校验
	 * @param rowData            单元格行数据信息
	 * @param baseDataNumValue   编码
	 * @param baseDataNameValue  名称
	 */
	private static void nonPermInfo(MultiEntityRowData rowData, String baseDataNumValue, String baseDataNameValue) {
		String msg;
		// A missing number selects the name-only text, a missing name the number-only text, and
		// both present the combined text; when both are missing the name-only text is used.
		if (StringUtils.isEmpty(baseDataNumValue)) {
			msg = String.format(Locale.ROOT, ResManager.loadKDString("没有“%s”名称的数据权限。", "HRBatchImportPlugin_23",
					"hrmp-hbp-formplugin", new Object[0]), baseDataNameValue);
		} else if (StringUtils.isEmpty(baseDataNameValue)) {
			msg = String.format(Locale.ROOT, ResManager.loadKDString("没有“%s”编码的数据权限。", "HRBatchImportPlugin_24",
					"hrmp-hbp-formplugin", new Object[0]), baseDataNumValue);
		} else {
			msg = String.format(Locale.ROOT, ResManager.loadKDString("没有“%1$s”编码、“%2$s”名称的数据权限。", "HRBatchImportPlugin_19",
					"hrmp-hbp-formplugin", new Object[0]), baseDataNumValue, baseDataNameValue);
		}
		rowData.writeImportLogger(msg);
	}

	/**
	 * 
	 * @Description: 对于作用组织没有权限的统一提示
	 * @param rowData            单元格行数据信息
	 * @param baseDataNumValue   编码
	 * @param baseDataNameValue  名称
	 */
	private static void nonOrgPermScope(MultiEntityRowData rowData, String baseDataNumValue, String baseDataNameValue) {
		String msg;
		// Uses the same branch choice as nonPermInfo, with its own resource keys.
		if (StringUtils.isEmpty(baseDataNumValue)) {
			msg = String.format(Locale.ROOT, ResManager.loadKDString("没有“%s”业务组织的数据权限。", "HRBatchImportPlugin_25",
					"hrmp-hbp-formplugin", new Object[0]), baseDataNameValue);
		} else if (StringUtils.isEmpty(baseDataNameValue)) {
			msg = String.format(Locale.ROOT, ResManager.loadKDString("没有“%s”编码的数据权限。", "HRBatchImportPlugin_26",
					"hrmp-hbp-formplugin", new Object[0]), baseDataNumValue);
		} else {
			msg = String.format(Locale.ROOT, ResManager.loadKDString("没有“%1$s”编码、“%2$s”名称的数据权限。", "HRBatchImportPlugin_27",
					"hrmp-hbp-formplugin", new Object[0]), baseDataNumValue, baseDataNameValue);
		}
		rowData.writeImportLogger(msg);
	}

	/**
	 * 
	 * @Description: 对于管控策略校验做出的统一校验
	 * @param rowData            单元格行数据信息
	 * @param baseDataNumValue   编码
	 * @param baseDataNameValue  名称
	 */
	private static void nonStrategyPermInfo(MultiEntityRowData rowData, String baseDataNumValue,
			String baseDataNameValue) {
		String msg;
		// Uses the same branch choice, with templates that cite the control strategy.
		if (StringUtils.isEmpty(baseDataNumValue)) {
			msg = String.format(Locale.ROOT, ResManager.loadKDString("根据管控策略，没有“%s”名称的基础资料使用权限。", "HRBatchImportPlugin_21",
					"hrmp-hbp-formplugin", new Object[0]), baseDataNameValue);
		} else if (StringUtils.isEmpty(baseDataNameValue)) {
			msg = String.format(Locale.ROOT, ResManager.loadKDString("根据管控策略，没有“%s”编码的基础资料使用权限。", "HRBatchImportPlugin_22",
					"hrmp-hbp-formplugin", new Object[0]), baseDataNumValue);
		} else {
			msg = String.format(Locale.ROOT, ResManager.loadKDString("根据管控策略，没有“%1$s”编码、“%2$s”名称的基础资料使用权限。",
					"HRBatchImportPlugin_20", "hrmp-hbp-formplugin", new Object[0]), baseDataNumValue, baseDataNameValue);
		}
		rowData.writeImportLogger(msg);
	}

	/**
	 * 将基础资料赋值给对应的字段
	 * 
	 * @param rowData           行数据包
	 * @param importLogger      导入异常日志，回写excel
	 * @param fieldKey          字段唯一标识
	 * @param baseEntryValue    基础资料值
	 * @param filterRefList     filterRefList 过滤后的基础资料dy
	 * @param entityDy          实体的dy
	 * @param basedataProperty  基础资料属性描述
	 */
	private static void handleBasedata(MultiEntityRowData rowData, ImportLogger importLogger, String fieldKey,
			String baseEntryValue, List<DynamicObject> filterRefList, DynamicObject entityDy,
			BasedataQueryDesc basedataProperty) {
		// 处理基础资料
		if (basedataProperty.getProp() instanceof MulBasedataProp) {

			// A multi-select cell lists values separated by commas, so "A,B" gives two lookups;
			// nothing is trimmed, so "A, B" looks up " B".
			String[] excelValues = baseEntryValue.split(",");
			MulBasedataDynamicObjectCollection mulBasedataCollection = (MulBasedataDynamicObjectCollection) entityDy
					.get(fieldKey);

			// Groups candidates by their import-key value, using the localized text for
			// multilingual values, so each Excel value maps to its matching records.
			Map<Object, List<DynamicObject>> grouped = filterRefList.stream()
					.collect(Collectors.groupingBy(dynamicObject -> {
						Object value = dynamicObject.get(basedataProperty.getImportKey());
						if (value instanceof ILocaleString) {
							return ((ILocaleString) value).getLocaleValue();
						}
						return value;
					}));
			for (String excelValue : excelValues) {
				// If any listed value has no match, it is logged and the field is left unchanged
				// for the whole cell.
				if (!grouped.containsKey(excelValue)) {
					nonExistsInfo(rowData, excelValue, basedataProperty);
					return;
				}
			}
			// 判断是单据体的基础资料
			if (checkIsEntryBaseData(basedataProperty)) {
				// 获取单据体的数据
				JSONArray entityArray = rowData.getEntityJson().get(rowData.getMainEntity())
						.getJSONArray(entityDy.getDataEntityType().getName());
				// 遍历找到id与当前分录相同的行,并对该行的多选基础资料赋值
				String dbEntityId = String.valueOf(entityDy.getPkValue());
				// Scans the entry's rows in the main entity's JSON for the one whose "<entry
				// name>.id" equals this entry object's primary key.
				for (int index = 0; index < entityArray.size(); index++) {
					JSONObject entityObj = entityArray.getJSONObject(index);
					String entityId = entityObj.getString(entityDy.getDataEntityType().getName() + "." + "id");
					if (HRStringUtils.isNotEmpty(entityId) && entityId.equals(dbEntityId)) {
						JSONObject excelEntityObj = entityObj.getJSONObject(fieldKey);
						// 单据体一行中存在多种行列
						if (Objects.nonNull(excelEntityObj)) {
							String excelEntityDataValue = excelEntityObj.getString(basedataProperty.getImportKey());
							// The collection is rebuilt only when the row's cell holds exactly
							// this whole value; clearing first replaces any earlier selection
							// instead of appending to it.
							if (baseEntryValue.equals(excelEntityDataValue)) {
								mulBasedataCollection.clear();
								grouped.forEach((key, value) -> setMultiBaseDataValue(value, rowData, importLogger,
										baseEntryValue, mulBasedataCollection, basedataProperty));
								return;
							}
						}
						// Once the matching row is found, the method ends whether or not anything
						// was written.
						return;
					}
				}
			} else {// 不是单据体基础资料
				// Top-level multi-select fields are appended to without clearing, one record per
				// group.
				grouped.forEach((key, value) -> setMultiBaseDataValue(value, rowData, importLogger, baseEntryValue,
						mulBasedataCollection, basedataProperty));
			}
		} else {
			// 判断是单据体的基础资料
			if (checkIsEntryBaseData(basedataProperty)) {
				// 获取单据体的数据
				JSONArray entityArray = rowData.getEntityJson().get(rowData.getMainEntity())
						.getJSONArray(entityDy.getDataEntityType().getName());
				// 遍历找到id与当前分录相同的行,并对给entity中的字段赋值
				String dbEntityId = String.valueOf(entityDy.getPkValue());
				// Uses the same id match as the multi-select branch, and the first matching row
				// ends the search.
				for (int index = 0; index < entityArray.size(); index++) {
					JSONObject entityObj = entityArray.getJSONObject(index);
					String entityId = entityObj.getString(entityDy.getDataEntityType().getName() + "." + "id");
					if (HRStringUtils.isNotEmpty(entityId) && entityId.equals(dbEntityId)) {
						// 配置多个基础资料字段的情况的处理
						updateEntityDyBaseDataField(entityObj, fieldKey, filterRefList, entityDy);
						break;
					}
				}
			} else {
				// With several candidates the first one is still set; the repeat tip below reports
				// the ambiguity.
				entityDy.set(fieldKey, filterRefList.get(0));
			}
			// This applies to both branches, so an entry field with several candidates logs the
			// tip once for each entry row visited.
			if (filterRefList.size() > 1) {
				baseDataRepeatTip(rowData, importLogger, baseEntryValue, basedataProperty);
			}
		}
	}

	/**
	 * 设置多选基础资料的值
	 *
	 * @param value                 基础资料值
	 * @param rowData               行数据包
	 * @param importLogger          导入异常日志
	 * @param baseEntryValue        基础资料值
	 * @param mulBasedataCollection 多选基础资料集合
	 * @param basedataProperty      基础资料属性描述
	 */
	private static void setMultiBaseDataValue(List<DynamicObject> value, MultiEntityRowData rowData,
			ImportLogger importLogger, String baseEntryValue,
			MulBasedataDynamicObjectCollection mulBasedataCollection, BasedataQueryDesc basedataProperty) {
		// A value that matches several records is not added; only an unambiguous match is added.
		if (value.size() > 1) {
			multiBaseDataRepeatTip(rowData, importLogger, baseEntryValue, basedataProperty);
		} else {
			DynamicObject basedata = value.get(0);
			// Each selection becomes a new row in the multi-select collection with a fresh id from
			// DB.genLongId, keyed by the row type's alias, and holds both the referenced id and
			// the object.
			DynamicObject dynamicObject = mulBasedataCollection.addNew();
			dynamicObject.set("pkid", DB.genLongId(dynamicObject.getDataEntityType().getAlias()));
			dynamicObject.set("fbasedataid_id", basedata.getPkValue());
			dynamicObject.set("fbasedataid", basedata);
		}
	}

	// 配置多个基础资料字段的情况的处理
	private static void updateEntityDyBaseDataField(JSONObject entityObj, String fieldKey,
			List<DynamicObject> filterRefList, DynamicObject entityDy) {
		// The entry row's JSON cell for this field; rows without that cell are left untouched.
		JSONObject excelEntityObj = entityObj.getJSONObject(fieldKey);
		// 单据体一行中存在多种基础资料字段
		if (Objects.nonNull(excelEntityObj)) {
			// 获取当前基础资料字段的匹配规则（编码或名称）
			String importProp = excelEntityObj.getString("importprop");
			// Without an import property there is nothing to compare against, so the field stays
			// unset.
			if (StringUtils.isEmpty(importProp)) {
				return;
			}
			DynamicObject baseData = filterRefList.get(0);
			// 通过匹配规则获取数据库中对应该值
			String baseDataKeyValue = baseData.getString(importProp);
			String excelValue = excelEntityObj.getString(importProp);
			// 取出excel中对应的行数据的字段值，如果相同，则进行赋值
			if (baseDataKeyValue.equalsIgnoreCase(excelValue)) {
				// Set only after a case-insensitive match between the first candidate's value
				// under that property and the Excel value, so "abc" matches "ABC". This way each
				// entry row receives only the value typed in its own cell.
				entityDy.set(fieldKey, baseData);
			}

		}
	}

	/**
	 * 构造方法参数
	 * 
	 * @param rowData
	 * @param rowDataList    行数据包
	 * @param entityNumber
	 * @param fieldKey       基础资料字段唯一标识
	 * @param baseDataEntityNum
	 * @param filterRefList  过滤重复数据的数量则则使用
	 * @return
	 */
	private static HashMap<String, Object> constructFunctionParams(MultiEntityRowData rowData,
			List<MultiEntityRowData> rowDataList, String entityNumber, String fieldKey, String baseDataEntityNum,
			List<DynamicObject> baseDataList, List<DynamicObject> filterRefList) {
		// The same list object is passed as both baseDataList and filterRefList, so any change the
		// function makes to it affects the assignment that follows.
		HashMap<String, Object> functionParams = Maps.newHashMapWithExpectedSize(16);
		functionParams.put("baseDataList", baseDataList);
		functionParams.put("fieldKey", fieldKey);
		functionParams.put("entityNumber", entityNumber);
		functionParams.put("baseDataEntityNum", baseDataEntityNum);
		functionParams.put("currentRow", rowData);
		functionParams.put("rowDataList", rowDataList);
		functionParams.put("filterRefList", filterRefList);
		return functionParams;
	}

	/**
	 * 多个收集信息的处理方法
	 * 
	 * @param rowData           行数据包
	 * @param importLogger      导入异常日志
	 * @param baseEntryValue    基础资料值
	 * @param basedataProperty  基础资料属性描述
	 */
	private static void multiBaseDataRepeatTip(MultiEntityRowData rowData, ImportLogger importLogger,
			String baseEntryValue, BasedataQueryDesc basedataProperty) {
		// Logged through the ImportLogger against the row number, unlike the permission messages,
		// which are written to the row.
		importLogger.log(rowData.getRownum(),
				String.format(Locale.ROOT,
						ResManager.loadKDString("系统中存在多个编码或名称“%1$s”的{%2$s}，请重新填写。", "HRBatchImportPlugin_11",
								"hrmp-hbp-formplugin", new Object[0]),
						baseEntryValue, basedataProperty.getProp().getDisplayName().getLocaleValue()));
	}

	/**
	 * 根据基础资料的唯一值excel一行填写了多个字段值而收集的错误信息
	 * 
	 * @param rowData           行数据包
	 * @param importLogger      导入异常日志
	 * @param baseEntryValue    基础资料值
	 * @param basedataProperty  基础资料属性描述
	 */
	private static void baseDataRepeatTip(MultiEntityRowData rowData, ImportLogger importLogger, String baseEntryValue,
			BasedataQueryDesc basedataProperty) {
		// Uses the same channel as multiBaseDataRepeatTip; the text also covers a single-select
		// cell filled with several values.
		importLogger.log(rowData.getRownum(),
				String.format(Locale.ROOT,
						ResManager.loadKDString("系统中存在多个编码或名称“%1$s”的{%2$s}或单选基础资料字段填写了多个编码和名称，请重新填写。",
								"HRBatchImportPlugin_17", "hrmp-hbp-formplugin", new Object[0]),
						baseEntryValue, basedataProperty.getProp().getDisplayName().getLocaleValue()));
	}

	/**
	 * 根据主实体标识获取对应的主实体数据包
	 * 
	 * @param rowData
	 * @return
	 */
	private static DynamicObject convertToOpEntity(MultiEntityRowData rowData) {
		// Returns null when the row has no object for its main entity, which causes
		// setDynamicObjValues to remove the row.
		return (DynamicObject) rowData.getRowDynamicObject().get(rowData.getMainEntity());
	}

	/**
	 * 判断是否是单据体的基础资料字段
	 * 
	 * @param queryDesc
	 * @return
	 */
	private static boolean checkIsEntryBaseData(BasedataQueryDesc queryDesc) {
		// A field counts as an entry field when its property's parent is an EntryType; that
		// parent's name is then used as the entry collection name.
		return ((DynamicProperty) queryDesc.getProp()).getParent() instanceof EntryType;
	}

}

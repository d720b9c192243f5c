/*
 * Builds a mapping from spreadsheet columns to the properties of a DynamicObjectType, then turns
 * each data row into a JSONObject while collecting readable error messages. A create method parses
 * the header row or rows into ColInfo records keyed by property name, and createMapping or the
 * create loop attaches each record to the matching property, recursing into entry properties to
 * build child mappings. push then fills the root fields through pushData and getVal, and appends
 * one object per child mapping to that entry's JSON array. isEntryRow, isSameEntryOne and
 * isSameData compare the root columns of adjacent rows, so a caller can decide whether a row
 * continues the previous record.
 */
package kd.hr.hbp.formplugin.web.imp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ORMUtil;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.impt.SheetHandler;

/**
 * 导入字段映射表管理
 */
public class ImportEntityMapping {

	/**
	 * 多语言资源所属项目标识
	 */
	private static final String HRMP_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";
	/**
	 * 字段列映射
	 * <b>key:</b> 列属性对象标记
	 * <b>value:</b> 列数据信息{@link ColInfo}
	 */
	private Map<String, ColInfo> cols = new HashMap<>();

	/**
	 * 子实体映射
	 * <b>key:</b> 子实体标记
	 * <b>value:</b> 子实体映射对象{@link ImportEntityMapping}
	 */
	private Map<String, ImportEntityMapping> entries = new HashMap<>();
	/**
	 * 字典为是类型(已经转化为小写)
	 */
	private Set<String> TRUE = Sets.newHashSet(ResManager.loadKDString("\u662f", "ImportEntityMapping_0", HRMP_HBP_FORMPLUGIN, new Object[0]), ResManager.loadKDString("\u771f", "ImportEntityMapping_1", HRMP_HBP_FORMPLUGIN, new Object[0]), ResManager.loadKDString("\u52fe\u9009", "ImportEntityMapping_2", HRMP_HBP_FORMPLUGIN, new Object[0]), ResManager.loadKDString("\u5bf9", "ImportEntityMapping_3", HRMP_HBP_FORMPLUGIN, new Object[0]), "true", "yes", "ok");

	/**
	 * 实体类型
	 */
	private DynamicObjectType entityType;

	/**
	 * 创建字段映射
	 *
	 * @param entityType 实体类型
	 * @param nameRow    字段标识行
	 * @param titleRow   字段标题行
	 * @return 字段映射
	 */
	public static ImportEntityMapping create(DynamicObjectType entityType, Map<Integer, String> nameRow, Map<Integer, String> titleRow) {
		// Header cells are grouped by the text before the first dot. For example, name
		// "org.number" at column 3 with title "*Org" and "org.name" at column 4 give one ColInfo:
		// index 3, required, import prop "number", and extra column {4: ["name", "Org name"]}.
		Map<String, ColInfo> names = getEntityPropertyNames(nameRow, titleRow);
		return createMapping(entityType, names);
	}

	/**
	 * 创建字段映射
	 *
	 * @param entityType 实体类型
	 * @param names      字段名
	 * @return 字段映射
	 */
	private static ImportEntityMapping createMapping(DynamicObjectType entityType, Map<String, ColInfo> names) {
		ImportEntityMapping mapping = new ImportEntityMapping();
		mapping.entityType = entityType;
		// A property with no matching header column is left out of cols, so pushData never writes
		// it.
		for (IDataEntityProperty prop : entityType.getProperties()) {
			String propName = prop.getName();
			// 创建子实体归集属性
			if (prop instanceof EntryProp) {
				// The same names map is passed down, so child properties are looked up by the same
				// header names as the root ones. A child mapping is kept only if at least one of
				// its properties has a column.
				ImportEntityMapping entry = createMapping((((EntryProp) prop).getDynamicCollectionItemPropertyType()), names);
				if (!entry.cols.isEmpty()) {
					mapping.entries.put(propName, entry);
				}
				continue;
			}
			// An entry's id would clash with the root id, so the header must name it "<entry>_id".
			// It is then stored under the key "<entry>.id".
			boolean isEntryId = entityType instanceof EntryType && "id".equalsIgnoreCase(propName);
			//特殊处理，子实体的id属性 如果和父实体根属性，都有id，则进行下分组处理
			if (isEntryId) propName = entityType.getName() + "_" + propName;
			ColInfo colInfo = names.get(propName);
			//记录列数据
			if (colInfo!=null) {
				// The flex column's own index is added to its extra-column map, so putFlexValItem
				// reads the main column together with the other columns.
				if (prop instanceof FlexProp){
					//弹性域列，记录本列的引入属性和显示名称
					String displayName = colInfo.getDisplayName();
					Map<Integer,String[]> colIdx = colInfo.getFlexColIndex();
					colIdx.put(colInfo.getIndex(),new String[]{colInfo.getBasedataProp(), displayName});
				}
				colInfo.setProperty(prop);
				// The cols key is also the key that pushData uses when writing the value into the
				// JSON.
				mapping.cols.put(isEntryId ? entityType.getName() + "." + "id" : propName, colInfo);
			}
		}
		return mapping;
	}

	/**
	 * Only non-blank name cells count. The first column seen for a property becomes its main
	 * column, and every later column with the same leading segment is added to that ColInfo's
	 * extra columns.
	 */
	private static Map<String, ColInfo> getEntityPropertyNames(Map<Integer, String> nameRow, Map<Integer, String> titleRow) {
		Map<String, ColInfo> names = new HashMap<>();
		for (Map.Entry<Integer, String> entry : nameRow.entrySet()) {
			Integer integer = entry.getKey();
			String fullName = entry.getValue();
			String fullTitle = titleRow.get(integer);
			if (StringUtils.isNotBlank(fullName)) {
				String[] tempNameSplit = fullName.split("\\.");
				// A leading "*" in the title marks a required column, and every "*" is removed
				// from the display name.
				String propertyDisplayName = fullTitle.replace("*", "");
				String propertyName = tempNameSplit[0];
				// The import prop is everything after the first dot: "org.number" gives "number",
				// "a.b.c" gives "b.c", and "org" gives "".
				String endFix = tempNameSplit.length > 1 ? getMultiSelectField(tempNameSplit) : "";
				ColInfo colInfo = names.get(propertyName);
				if (colInfo != null) {
					//记录同一属性其他列的位置及引入属性
					Map<Integer, String[]> idx = colInfo.getFlexColIndex();
					idx.put(integer, new String[]{endFix, propertyDisplayName});
				} else {
					// A title that is blank after stripping falls back to the property name.
					names.put(propertyName, new ColInfo(integer, StringUtils.isNotBlank(propertyDisplayName) ? propertyDisplayName : propertyName, fullTitle.startsWith("*"), endFix));
				}
			}
		}
		return names;
	}


	/**
	 * 创建字段映射
	 *
	 * @param entityType 实体类型
	 * @param nameRow    字段标识行
	 * @return 字段映射
	 */
	public static ImportEntityMapping create(DynamicObjectType entityType, Map<Integer, String> nameRow) {
		// This variant reads single header cells of the form "Title # prop.importprop". Cells
		// without " # " are ignored.
		Map<String, ColInfo> names = new HashMap<>();
		for (Map.Entry<Integer, String> entry : nameRow.entrySet()) {
			String fullName = entry.getValue();
			putPropertyName(names, entry, fullName);
		}
		ImportEntityMapping mapping = new ImportEntityMapping();
		mapping.entityType = entityType;
		for (IDataEntityProperty prop : entityType.getProperties()) {
			String propName = prop.getName();
			// 创建子实体归集属性
			if (prop instanceof EntryProp) {
				// Recursion re-parses the whole name row for the entry type. Unlike createMapping,
				// it applies no special key for an entry's id.
				ImportEntityMapping entry = create(((EntryProp) prop).getDynamicCollectionItemPropertyType(), nameRow);
				if (!entry.cols.isEmpty()) {
					mapping.entries.put(propName, entry);
				}
				continue;
			}
			//记录列数据
			if (names.get(propName) != null) {
				if (prop instanceof FlexProp){
					//弹性域列，记录本列的引入属性和显示名称
					ColInfo colInfo = names.get(propName);
					// The flex display name is the title part before " # ", with "*" removed.
					String displayName = nameRow.get(colInfo.getIndex()).split(" # ")[0].replace("*","");
					Map<Integer,String[]> colIdx = colInfo.getFlexColIndex();
					colIdx.put(colInfo.getIndex(),new String[]{colInfo.getBasedataProp(), displayName});
				}
				names.get(propName).setProperty(prop);
				mapping.cols.put(propName, names.get(propName));
			}
		}
		return mapping;
	}

	private static void putPropertyName(Map<String, ColInfo> names, Map.Entry<Integer, String> entry, String fullName) {
		if (StringUtils.isNotBlank(fullName) && fullName.contains(" # ")) {
			String[] propertyName = fullName.split(" # ");
			String[] propertyNameSplit = propertyName[1].split("\\.");
			// Later cells for an already-seen property become extra columns of the form [import
			// prop, title].
			if (names.get(propertyNameSplit[0]) != null) {
				//记录同一属性其他列的位置及引入属性
				ColInfo colInfo = names.get(propertyNameSplit[0]);
				Map<Integer, String[]> idx = colInfo.getFlexColIndex();
				idx.put(entry.getKey(), new String[]{propertyNameSplit.length > 1 ? propertyNameSplit[1] : "", propertyName[0].replace("*", "")});
			} else {
				// The required flag comes from a leading "*" on the whole cell. This constructor
				// leaves displayName null, so error messages built from it show no field name.
				names.put(propertyNameSplit[0], new ColInfo(entry.getKey(), fullName.startsWith("*"), propertyNameSplit.length > 1 ? propertyNameSplit[1] : ""));
			}
		}
	}

	public Map<String, ColInfo> getCols() {
		return cols;
	}

	public Map<String, ImportEntityMapping> getEntries() {
		return entries;
	}

	/**
	 * 获取映射关联实体id
	 *
	 * @return 实体id
	 */
	public String getEntityTypeId() {
		return entityType.getName();
	}


	/**
	 * 推送行数据至管理数据中
	 *
	 * @param row  行数据
	 * @param data 待添加的数据
	 * @return 错误信息
	 */
	public List<String> push(Map<Integer, String> row, JSONObject data) {
		List<String> logs = new ArrayList<>();
		//推送根实体数据
		pushData(row, data, logs);
		//推送子实体数据
		for (Map.Entry<String, ImportEntityMapping> entry : entries.entrySet()) {
			// The entry key is created in data even when this row adds nothing to it, which leaves
			// an empty array.
			JSONArray entryRows = getEntryRows(data, entry.getKey());
			JSONObject entryRow = new JSONObject();
			ImportEntityMapping entryMapping = entry.getValue();
			// Each child mapping reads the same flat row, but only through its own column indexes.
			boolean entryRowEmpty = entryMapping.pushData(row, entryRow, logs);
			if (!entryRowEmpty) {
				//推送数据不为空
				entryRows.add(entryRow);
				data.put(entry.getKey(), entryRows);
			}
		}
		return logs;
	}

	/**
	 * 获取子实体数据行
	 *
	 * @param data 数据行
	 * @param key  子实体映射标识
	 * @return 子实体数据
	 */
	private JSONArray getEntryRows(JSONObject data, String key) {
		JSONArray entry;
		if (data.containsKey(key)) {
			// An existing array is reused, so repeated push calls on one data object add entry
			// rows to the same list.
			entry = data.getJSONArray(key);
		} else {
			entry = new JSONArray();
			data.put(key, entry);
		}
		return entry;
	}

	/**
	 * 推送行到数据中
	 *
	 * @param row  行对象
	 * @param data 待添加json数据
	 * @param logs 错误日志
	 * @return true 未推送任何数据（行为空）
	 */
	private boolean pushData(Map<Integer, String> row, JSONObject data, List<String> logs) throws KDBizException {
		// The return value is true when nothing was written. Callers treat true as an empty row.
		boolean rowEmpty = true; //数据行是否为空，默认为空
		boolean needInput = false;
		boolean hasval = false;
		//行中不包含当前实体的任何列时直接返回
		boolean isEntryEntity = isEntryEntity(row);
		// A row whose key set holds none of this mapping's columns is reported as empty without
		// any required-field check.
		if (isEntryEntity) {
			return true;
		}
		Map<Integer, String[]> colname = Maps.newHashMapWithExpectedSize(0);
		List<String> mustErrorLogs = Lists.newArrayListWithExpectedSize(10);//收集导入字段必录性校验错误
		List<String> valErrorLogs = Lists.newArrayListWithExpectedSize(10);//收集导入字段格式校验错误
		for (Map.Entry<String, ColInfo> col : cols.entrySet()) {
			ColInfo colInfo = col.getValue();
			// A message is added only when the main cell is absent (null) and the column is
			// required. A blank but present cell does not trigger it.
			setErrorMsg(mustErrorLogs, Objects.nonNull(row.get(colInfo.index)), colInfo.isMustInput(), colInfo.getDisplayName());
			int index = -1;
			// When the import prop has at least two characters, index becomes any extra column
			// with a non-blank value, otherwise -1. colname keeps the extra-column map of the last
			// such column for getVal.
			if (colInfo.getBasedataProp().length() > 1) {
				Optional<Integer> indexopt = colInfo.getFlexColIndex().keySet().stream().filter(key -> StringUtils.isNotBlank(row.get(key))).findAny();
				index = indexopt.orElse(index);
				colname = colInfo.getFlexColIndex();
			}
			IDataEntityProperty prop = colInfo.getProperty();
			boolean isFlexProp = prop instanceof FlexProp;
			// A non-flex field is skipped when its main cell is blank and no extra column supplied
			// a value.
			if (!isFlexProp && StringUtils.isBlank(row.get(colInfo.getIndex()))) {
				needInput = needInput || colInfo.isMustInput();
				if (index == -1 || (index > -1 && StringUtils.isBlank(row.get(index)))) {
					// 主列及其他列均无值，跳到下一个字段
					continue;
				}
			}
			Object val = null;
			Map<String, Object> flexVal = null;
			// A flex value is a map built from all of its columns. It stays null when every cell
			// is blank.
			if (isFlexProp) {
				//扩展属性行信息
				flexVal = new HashMap<>();
				Map<Integer, String[]> colIndex = colInfo.getFlexColIndex();
				putFlexValItem(row, flexVal, colIndex);
				if (!flexVal.isEmpty()) {
					val = flexVal;
				}
			} else {
				val = row.get(colInfo.getIndex());
				// hasval tells getVal that the value came from an extra column, so the import prop
				// is taken from that column.
				if (StringUtils.isBlank((String) val)) {
					//主列为空时取其他列的值
					hasval = true;
					val = row.get(index);
				}
			}
			//值不为空时按属性类型转换
			if (StringUtils.isNotBlank(val)) {
				// Conversion errors go into valErrorLogs. The converted or raw value is still
				// written under the cols key.
				val = getVal(row, valErrorLogs, hasval, colname, colInfo, index, prop, isFlexProp, val);
				// 存在数据
				data.put(col.getKey(), val);
				rowEmpty = false;
				// 重置标识
				hasval = false;
			} else {
				if (colInfo.isMustInput()) {
					needInput = true;
				}
			}
		}
		// All missing required fields form one log entry, such as "<message>A,B". Format errors
		// form a second entry.
		if (!mustErrorLogs.isEmpty()) {
			logs.add(String.join(",", mustErrorLogs));
		}
		if (!valErrorLogs.isEmpty()) {
			logs.add(String.join(",", valErrorLogs));
		}
		return rowEmpty;
	}

	/**
	 * Returns true only when the row's key set contains neither the main index nor any extra index
	 * of any column.
	 */
	private boolean isEntryEntity(Map<Integer, String> row) {
		Set<Integer> integers = row.keySet();
		for (Map.Entry<String, ColInfo> col : cols.entrySet()) {
			ColInfo colInfo = col.getValue();
			Set<Integer> flexColIndexSet = colInfo.getFlexColIndex().keySet();
			if (integers.contains(colInfo.getIndex())) {
				return false;
			}
			for (Integer flexColIndex : flexColIndexSet) {
				if (integers.contains(flexColIndex)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 是否为相同子实体行
	 *
	 * @param prevRow 上一行数据
	 * @param currRow 当前行数据
	 * @return true 为相同子实体行
	 */
	public boolean isEntryRow(SheetHandler.ParsedRow prevRow, SheetHandler.ParsedRow currRow) {
		if (prevRow == null || currRow == null) {
			return false;
		}
		// Rows must be physically adjacent: a row numbered 7 after a row numbered 5 is never a
		// continuation.
		return currRow.getRowNum() - prevRow.getRowNum() == 1 && isSameEntryOne(prevRow, currRow);
	}


	/**
	 * 判断当前行数据是否与前一行数据属于同一子实体行中数据
	 *
	 * @param prevRow 上一行数据
	 * @param currRow 当前行数据
	 * @return true 与上一行数据属于同一子实体
	 */
	public boolean isSameEntryOne(SheetHandler.ParsedRow prevRow, SheetHandler.ParsedRow currRow) {
		if (prevRow == null || entries.isEmpty()) {
			// 无上一行或当前根实体不存在子实体时，直接返回
			return false;
		}
		// The loop compares only the root main columns, using equalsString. entityEmpty stays true
		// while every current root cell is blank.
		boolean entityEmpty = true;
		boolean sameOne = true;
		for (Iterator<Map.Entry<String, ColInfo>> iterator = cols.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<String, ColInfo> entry = iterator.next();
			Integer index = entry.getValue().getIndex();
			if (entityEmpty && StringUtils.isNotBlank(currRow.get(index))) {
				//判断根实体字段值是否为空
				entityEmpty = false;
			}
			// Once rows differ, continue skips the break check for this column. The loop stops on
			// a later column once a non-blank root cell is also known.
			if (sameOne && !equalsString(prevRow.get(index), currRow.get(index))) {
				//判断前后两行数据是否相同
				sameOne = false;
				continue;
			}
			if (!entityEmpty && !sameOne) {
				//根实体有值且与上一行不同，结果已确定
				break;
			}
		}
		//根实体数据为空，或者与上一行相同且存在子实体数据
		return entityEmpty || (sameOne && hasEntryData(currRow.getData()));
	}

	/**
	 * Returns true as soon as any child mapping finds a non-blank main or extra cell in the row.
	 */
	private boolean hasEntryData(Map<Integer, String> data) {
		for (Map.Entry<String, ImportEntityMapping> entry : entries.entrySet()) {
			ImportEntityMapping entryMapping = entry.getValue();
			if (!entryMapping.isEntityEmpty(data)) {
				// 只要有一个实体属性存在，则认为整体行是存在的
				return true;
			}
		}
		return false;
	}

	/**
	 * The first missing field produces the localized template formatted with its name. Later
	 * fields add only their name, and blank names are dropped.
	 */
	private void setErrorMsg(List<String> logs, boolean rowEmpty, boolean needInput, String fieldName) {
		if (!rowEmpty && needInput) {
			if (logs.size() == 0) {
				logs.add(ResManager.loadKDString("\u6570\u636e\u884c\u6709\u5fc5\u586b\u9879\u672a\u586b\u5199:%s", "ImportEntityMapping_8", HRMP_HBP_FORMPLUGIN, new Object[]{fieldName}));
			} else {
				if (StringUtils.isNotBlank(fieldName)) {
					logs.add(fieldName);
				}
			}
		}
	}

	/**
	 * 获取值，按属性类型转换单元格值
	 * 1、行政区划属性，按名称查询行政区划
	 * 2、基础资料属性，组装引入属性及其值
	 * 3、下拉、数值、布尔、多语言文本属性分别转换
	 *
	 * @param row        行数据
	 * @param logs       错误日志
	 * @param hasval     值是否取自其他列
	 * @param colname    其他列索引信息
	 * @param colInfo    字段列映射
	 * @param index      有值的其他列索引
	 * @param prop       实体属性
	 * @param isFlexProp 是否为弹性域属性
	 * @param val        原始值
	 * @return 值
	 */
	private Object getVal(Map<Integer, String> row, List<String> logs, boolean hasval, Map<Integer, String[]> colname, ColInfo colInfo, int index, IDataEntityProperty prop, boolean isFlexProp, Object val) {
		// Flex values pass through unchanged. Other values are converted by property type, and
		// unmatched types keep the raw string.
		if (!isFlexProp) {
			if (prop instanceof AdminDivisionProp) {
				val = getAdminId(logs, val);
			} else if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
				JSONObject jsonData = new JSONObject();
				String key;
				// The import prop comes from the chosen extra column only when the main cell was
				// blank.
				if(index > -1 && hasval){
					key = colname.get(index)[0];
				}else{
					key = colInfo.getBasedataProp();
				}
				// Example: main "org.number"="1001" and "org.name"="HQ" give
				// {"importprop":"number","number":"1001","name":"HQ"}.
				jsonData.put("importprop", key);//记录引入属性
				jsonData.put(key,val);
				putJsondata(row, colInfo, jsonData);
				val = jsonData;
			} else if (prop instanceof ComboProp) {
				val = getComboProp(logs, prop, val);
			} else if (prop instanceof DecimalProp) {
				val = getDecimalProp(logs, prop, val);
			} else if (prop instanceof BooleanProp) {
				if (val != null) {
					// Matching is case-insensitive against the lowercase TRUE set, so "Yes" gives
					// true and any other text gives false.
					val = TRUE.contains(((String) val).toLowerCase());
				}
			}else if(prop instanceof MuliLangTextProp){
				// The main value is stored under its import prop, and each extra column present in
				// the row is stored under its own import prop, even when blank.
				Map<String,Object> mulValue = Maps.newHashMapWithExpectedSize(16);
				mulValue.put(colInfo.getBasedataProp(),val);
				colInfo.getFlexColIndex().entrySet().forEach(mulCol->{
					if(row.containsKey(mulCol.getKey())){
						mulValue.put(mulCol.getValue()[0],row.get(mulCol.getKey()));
					}
				});
				val=mulValue;
			}
		}
		return val;
	}

	private Object getDecimalProp(List<String> logs, IDataEntityProperty prop, Object val) {
		try {
			if (val == null) return null;
			// BigIntProp and IntegerProp are tested before the generic Double parse. A failed
			// parse logs the field name and the raw text, and returns the original string
			// unchanged.
			if (prop instanceof BigIntProp) {
				val = Long.parseLong((String) val);
			} else if (prop instanceof IntegerProp) {
				val = Integer.parseInt((String) val);
			} else {
				val = Double.parseDouble((String) val);
			}

		} catch (NumberFormatException e) {
			String msgFld = String.format(ResManager.loadKDString("\u6570\u503c\u5b57\u6bb5 %s", "ImportEntityMapping_6", HRMP_HBP_FORMPLUGIN, new Object[0]), prop.getDisplayName());
			String msgFmt = String.format(ResManager.loadKDString("\u683c\u5f0f\u5f02\u5e38\uff1a%s", "ImportEntityMapping_7", HRMP_HBP_FORMPLUGIN, new Object[0]), val);
			logs.add(msgFld + msgFmt);
		}
		return val;
	}

	private Object getComboProp(List<String> logs, IDataEntityProperty prop, Object val) {
		List<ValueMapItem> items = ((ComboProp) prop).getComboItems();
		// With no combo items defined, or a null value, the raw text is kept.
		if (items != null && !items.isEmpty() && val != null) {
			val = setObjectValue(logs, prop, val, items);
		}
		return val;
	}

	private Object setObjectValue(List<String> logs, IDataEntityProperty prop, Object val, List<ValueMapItem> items) {
		// Multi-select cells are split on commas without trimming, so "A, B" looks for " B".
		// Matched values follow the order of the items, not of the cell.
		List<String> cellValueSplit = Arrays.asList(((String) val).split(","));
		List<String> values = new ArrayList<>();
		boolean isMulCombo = prop instanceof MulComboProp;
		for (ValueMapItem item : items) {
			// Example for a multi-select: the cell "A,B" with items A→1 and B→2 gives "1,2". A
			// single-select uses the first item whose name equals the whole cell.
			if (isMulCombo ? cellValueSplit.contains(item.getName().toString()): item.getName().toString().equals(val)) {
				values.add(item.getValue());
				if(!isMulCombo) {
					break;
				}
			}
		}
		// When nothing matches, an error is logged and the method returns the empty join, "".
		if (StringUtils.isNotBlank(val) && values.isEmpty()) {
			String msg = ResManager.loadKDString("\u5339\u914d\u4e0d\u5230\u4e0b\u62c9\u9009\u9879\uff1a", "ImportEntityMapping_9", HRMP_HBP_FORMPLUGIN, new Object[0]);
			logs.add(prop.getDisplayName() + msg + val);
			val = null;
		}
		val = String.join(",", values);
		return val;
	}

	private void putJsondata(Map<Integer, String> row, ColInfo colInfo, JSONObject jsonData) {
		for (Map.Entry<Integer, String[]> splitCol : colInfo.getFlexColIndex().entrySet()) {
			Object splitVal = row.get(splitCol.getKey());
			// Only non-blank extra cells are added, each under its import prop.
			if (StringUtils.isNotBlank(splitVal)) {
				jsonData.put(splitCol.getValue()[0], splitVal);
			}
		}
	}

	private Object getAdminId(List<String> logs, Object val) {
		Object adminId = null;
		// "/" in the cell is replaced by "_" before the lookup by name.
		if (val != null) {
			//将/替换成_后按名称查询行政区划
			adminId = ORMUtil.getAdminDivisionByName(((String) val).replace('/', '_'));
		}
		// A blank lookup result logs a "not found" message and keeps the original text as the
		// value.
		if (StringUtils.isNotBlank(adminId)) {
			val = adminId;
		} else {
			String msgF = ResManager.loadKDString("\u884c\u653f\u533a\u5212\u201c", "ImportEntityMapping_4", HRMP_HBP_FORMPLUGIN, new Object[0]);
			String msgD = ResManager.loadKDString("\u201d\u4e0d\u5b58\u5728", "ImportEntityMapping_5", HRMP_HBP_FORMPLUGIN, new Object[0]);
			logs.add(msgF + val + msgD);
		}
		return val;
	}

	/**
	 * Each non-blank column is keyed by the text after the first dot of its display name. Example:
	 * [number, "Dim.Dept"]="D01" and [name, "Dim.Dept"]="Sales" give
	 * {"Dept":{"importprop":"number","number":"D01","name":"Sales"}}.
	 */
	private void putFlexValItem(Map<Integer, String> row, Map<String, Object> flexVal, Map<Integer, String[]> colIndex) {
		for (Map.Entry<Integer, String[]> entry : colIndex.entrySet()) {
			Object object = row.get(entry.getKey());
			if (StringUtils.isNotBlank(object)) {
				String[] columnInfoArray = entry.getValue();
				String flexColName = "";
				String importProp = "";
				if (columnInfoArray != null && columnInfoArray.length > 1) {
					String[] columnArray = columnInfoArray[1].split("\\.");
					if (columnArray.length > 1) {
						flexColName = columnArray[1];
					}
					importProp = columnInfoArray[0];
				}
				if (StringUtils.isNotBlank(importProp)) {
					// The importprop entry is set by whichever column of the group is iterated
					// first. Later columns only add their own value.
					Map<String, Object> item = (Map<String, Object>) flexVal.get(flexColName);
					if (item == null) {
						item = new HashMap<>();
						//记录引入属性
						item.put("importprop", importProp);
						flexVal.put(flexColName, item);
					}
					item.put(entry.getValue()[0], object);
				} else {
					// A column with no import prop is stored as a plain value, and a later column
					// with the same name replaces it.
					flexVal.put(flexColName, object);
				}
			}
		}
	}

	/**
	 * 当前实体是否为空
	 * 实体属性均为空时，则返回true
	 *
	 * @param row 行数据
	 * @return true 当前实体均为空
	 */
	public boolean isEntityEmpty(Map<Integer, String> row) {
		// The inner break leaves only the extra-column loop, but isEmpty stays false, so the
		// result is still correct.
		boolean isEmpty = true;
		for (Map.Entry<String, ColInfo> entry : cols.entrySet()) {
			Map<Integer, String[]> flexColIndexMap = entry.getValue().getFlexColIndex();
			if (StringUtils.isNotBlank(row.get(entry.getValue().getIndex()))) {
				isEmpty = false;
				break;
			}
			for (Integer flexColIndex : flexColIndexMap.keySet()) {
				if (StringUtils.isNotBlank(row.get(flexColIndex))) {
					isEmpty = false;
					break;
				}
			}
		}
		return isEmpty;
	}


	/**
	 * 判断行数据，是否为相同数据
	 *
	 * @param prevRow 上一行数据
	 * @param currRow 当前行数据
	 * @return true 相邻两行的根实体列数据相同
	 */
	public boolean isSameData(SheetHandler.ParsedRow prevRow, SheetHandler.ParsedRow currRow) {
		if (prevRow == null || currRow == null) {
			return false;
		}
		boolean sameOne = true;
		boolean isNearRow = currRow.getRowNum() - prevRow.getRowNum() == 1;
		// This returns false for rows that are not adjacent, or when there are no child mappings.
		if (!isNearRow || entries.isEmpty()) {
			return false;
		}
		for (Iterator<Map.Entry<String, ColInfo>> iterator = cols.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<String, ColInfo> next = iterator.next();
			int index = next.getValue().getIndex();
			// Only main root columns are compared. Extra columns and child columns are ignored.
			if (sameOne && !equalsString(prevRow.get(index), currRow.get(index))) {
				//判断前后两行数据是否相同
				sameOne = false;
				break;
			}
		}
		return sameOne;
	}


	/**
	 * 比较两个字符串去除首尾空白后是否相同，null与空白视为相同
	 *
	 * @param v1 字符串1
	 * @param v2 字符串2
	 * @return boolean
	 */
	private boolean equalsString(String v1, String v2) {
		// Values are compared after trimming, and null counts as blank: " a" equals "a ", and null
		// equals "  ".
		if (v1 != null && !(v1 = v1.trim()).isEmpty()) {
			return v2 != null && v1.equals(v2.trim());
		}
		return v2 == null || v2.trim().isEmpty();
	}

	/**
	 * Joins every segment after the first: ["org","number"] gives "number".
	 */
	private static String getMultiSelectField(String[] tempNameSplit) {
		List<String> names = Lists.newArrayListWithExpectedSize(tempNameSplit.length);
		names.addAll(Arrays.asList(tempNameSplit).subList(1, tempNameSplit.length));
		return String.join(".", names);
	}

	/**
	 * 列信息
	 */
	public static class ColInfo {

		/**
		 * 列号（字段显示列索引）
		 */
		private int index;

		/**
		 * 字段显示名称；
		 */
		private String displayName;

		/**
		 * 是否必录
		 */
		private boolean mustInput;

		/**
		 * 基础资料属性，存放的字符串为引入方案属性
		 */
		private String basedataProp;

		/**
		 * 实体属性
		 */
		private IDataEntityProperty property;

		/**
		 * 扩展列的索引集合，因为基础资料扩展属性字段可能会有多种属性值，比如从属公司.名称，从属公司.编码等；
		 * <b>key:</b> 扩展列索引
		 * <b>value:</b>0 引入属性
		 * 1 字段显示名称
		 */
		private Map<Integer, String[]> flexColIndex = new HashMap<>();

		/**
		 * Instantiates a new Col info.
		 *
		 * @param index         列索引
		 * @param mustInput     是否必录项
		 * @param basedataProp  基础资料属性
		 */
		@Deprecated
		public ColInfo(int index, boolean mustInput, String basedataProp) {
			// displayName stays null here.
			this.index = index;
			this.mustInput = mustInput;
			this.basedataProp = basedataProp;
		}

		public ColInfo(int index, String displayName, boolean mustInput, String basedataProp) {
			this.index = index;
			this.displayName = displayName;
			this.mustInput = mustInput;
			this.basedataProp = basedataProp;
		}

		public int getIndex() {
			return index;
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public boolean isMustInput() {
			return mustInput;
		}

		public void setMustInput(boolean mustInput) {
			this.mustInput = mustInput;
		}

		public String getBasedataProp() {
			return basedataProp;
		}

		public void setBasedataProp(String basedataProp) {
			this.basedataProp = basedataProp;
		}

		public IDataEntityProperty getProperty() {
			return property;
		}

		public void setProperty(IDataEntityProperty property) {
			this.property = property;
		}

		/**
		 * Returns the live map. createMapping and the header parsers add entries to it in place.
		 */
		public Map<Integer, String[]> getFlexColIndex() {
			return flexColIndex;
		}

		public void setFlexColIndex(Map<Integer, String[]> flexColIndex) {
			this.flexColIndex = flexColIndex;
		}

		public String getDisplayName() {
			return displayName;
		}

		public void setDisplayName(String displayName) {
			this.displayName = displayName;
		}
	}
}

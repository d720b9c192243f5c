/*
 * Embeds the "hbp_functiontemplate" expression editor in a container of the host page and acts as
 * the bridge between the two pages. afterBindData reads the container key, the field list, the
 * expression and a service class name from the host page cache, then hands them to
 * initFuncPageView. initFuncPageView builds "$number$"-keyed lookup maps, opens the child form and
 * caches the child's page id. The later helpers find the child through that cached id to read or
 * push data, and they pass parsing and trial execution to FunctionSubPageService. Because of this,
 * initFuncPageView has to run before any helper that looks up "functionViewPageId".
 */
package kd.hr.hbp.formplugin.web.function;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.function.FunctionSubPageService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.CloseCheckFormPlugin;

/**
 * Base class for pages that host the function editor; subclasses call the protected helpers after
 * the child page has been opened.
 */
public class ReportFunctionSubPagePlugin extends CloseCheckFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(ReportFunctionSubPagePlugin.class);

    protected static final String FUNCTION_FORM_ID = "hbp_functiontemplate";
    protected static final String FUNCTION_VIEW_PAGE_ID = "functionViewPageId";
    protected static final String ENTRY_FIELD = "fieldentry";
    protected static final String FIELD_NAME = "fieldName";
    protected static final String FIELD_NUMBER = "fieldNumber";
    protected static final String FIELD_TYPE = "valueType";
    protected static final String BASE_DATA_NUM = "baseDataNum";
    protected static final String FIELDS = "fields";
    protected static final String METHOD_KEY = "method";
    protected static final String METHOD_CHANGE = "change";
    protected static final String UPDATE_TYPE = "updateType";
    protected static final String UPDATE_TYPE_REPLACE_ALL = "replaceAll";
    protected static final String DISPLAY_FUNCTION_TEXT = "displayfunctiontext";
    protected static final String KEY_DISPLAY_EXPR = "displayExpression";
    protected static final String CONTROL_EXPRESSION = "expressioncontrol";
    protected static final String CACHE_KEY_FIELD_MAP = "fieldMapKey";

    /**
     * Holds operator and punctuation characters; the double quote is listed twice, and the Set
     * keeps a single copy of it.
     */
    protected final Set<Character> specialChar = Stream.of('[', ']', '+', '-', '*', '/', '(', ')', '"', ',', ' ', '=', '>', '<', '!', '"').collect(Collectors.toSet());
    /**
     * Accepts an optional sign, then digits, then an optional fraction with at least one digit, so
     * "-12.5" and "7" match while ".5" and "3." do not.
     */
    protected final static Pattern numberPattern = Pattern.compile("^([-+])?\\d+(\\.\\d+)?$");

    FunctionSubPageService functionSubPageService = new FunctionSubPageService();

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The child editor is built only when an earlier step has cached "contentKey"; without it
        // nothing is opened and "functionViewPageId" is never set.
        String contentKey = (String)this.getPageCache().get("contentKey");
        if (HRStringUtils.isNotEmpty(contentKey)) {
            String fieldsStr = (String)this.getPageCache().get("fields");
            List<Map<String, Object>> fields;
            if (HRStringUtils.isNotEmpty(fieldsStr)) {
                // The cached field list is JSON of field maps; a missing or empty entry becomes an
                // empty list, so initFuncPageView still opens the editor with no fields.
                fields = (List)SerializationUtils.fromJsonString(fieldsStr, List.class);
            } else {
                fields = Collections.emptyList();
            }

            String expr = (String)this.getPageCache().get("expr");
            String functionExecuteServiceClassName = (String)this.getPageCache().get("functionExecuteServiceClassName");
            this.initFuncPageView(contentKey, fields, functionExecuteServiceClassName, expr);
        }
    }

    /**
     * When fields is null, no lookup maps or "fieldMapKey" are cached, and the raw expr is shown
     * unchanged instead of going through replaceFieldName.
     */
    protected void initFuncPageView(String contentControlNum, List<Map<String, Object>> fields, String functionExecuteServiceClassName, String expr) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_functiontemplate");
        formShowParameter.getOpenStyle().setTargetKey(contentControlNum);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        if (fields != null) {
            Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(fields.size());
            Map<String, String> enumEntityNumMap = Maps.newHashMapWithExpectedSize(fields.size());

            for (Map<String, Object> map : fields) {
                Object nameObj = map.get("fieldName");
                String name;
                if (nameObj instanceof String) {
                    name = (String)nameObj;
                } else {
                    LocaleString nameLocaleStr = (LocaleString)SerializationUtils.fromJsonString(JSONObject.toJSONString(nameObj), LocaleString.class);
                    name = nameLocaleStr.getLocaleValue();
                }

                map.put("fieldName", name);
                String number = (String)map.get("fieldNumber");
                String baseDataNum = (String)map.get("baseDataNum");
                // Only reference fields ending in ".name" or ".number" that carry a baseDataNum
                // are recorded; the key is wrapped in dollars, so "dept.name" with "bd_dept"
                // becomes "$dept.name$" -> "bd_dept".
                if ((number.endsWith(".name") || number.endsWith(".number")) && HRStringUtils.isNotEmpty(baseDataNum)) {
                    baseDataMap.put("$" + number + "$", baseDataNum);
                }

                String enumEntityNum = (String)map.get("enumEntityNum");
                if (HRStringUtils.isNotEmpty(enumEntityNum)) {
                    enumEntityNumMap.put("$" + number + "$", enumEntityNum);
                }
            }

            this.getPageCache().put("baseDataMap", SerializationUtils.toJsonString(baseDataMap));
            this.getPageCache().put("enumEntityNumMap", SerializationUtils.toJsonString(enumEntityNumMap));
        }

        formShowParameter.setCustomParam("fields", fields);
        String displayExpr = expr;
        if (fields != null) {
            // Indexes the field maps by fieldNumber; when two fields share a number, the merge
            // function keeps the first, so the entries ("age", A) and ("age", B) yield "age" -> A.
            Map<String, Map<String, Object>> fieldMap = (Map)fields.stream().collect(Collectors.toMap((field) -> {
                return field.get("fieldNumber");
            }, Function.identity(), (k1, k2) -> {
                return k1;
            }));
            this.getPageCache().put("fieldMapKey", SerializationUtils.toJsonString(fieldMap));
            // The service rewrites the stored expression into its display form using the field
            // list before it is handed to the child as displayfunctiontext.
            displayExpr = this.replaceFieldName(expr, fields);
        }

        formShowParameter.setCustomParam("displayfunctiontext", displayExpr);
        formShowParameter.setCustomParam("functionExecuteServiceClassName", functionExecuteServiceClassName);
        // The host's "status" parameter and app id are forwarded so the child opens with the same
        // status and business app as the host.
        formShowParameter.setCustomParam("status", this.getView().getFormShowParameter().getCustomParam("status"));
        formShowParameter.setCustomParam("bizAppNumber", this.getView().getFormShowParameter().getAppId());
        this.getView().showForm(formShowParameter);
        this.getPageCache().put("functionExecuteServiceClassName", functionExecuteServiceClassName);
        // The child's page id is read back from the show parameter after showForm; every later
        // helper relies on this cache entry to find the child view.
        this.getPageCache().put("functionViewPageId", formShowParameter.getPageId());
    }

    /**
     * Returns null when the child view cannot be found. Otherwise it reads the edited text from
     * the child's model and the name-to-number "fields" JSON from the child's page cache, which
     * updateFunctionViewForFields writes. The service then receives the host's cached lookup maps,
     * with empty maps as the defaults, and appends any messages to errorMsg.
     */
    protected Map<String, Object> parseFunctionExpr(StringBuilder errorMsg) {
        String functionViewPageId = (String)this.getPageCache().get("functionViewPageId");
        IFormView functionView = this.getView().getView(functionViewPageId);
        if (null != functionView) {
            String expr = (String)functionView.getModel().getValue("displayfunctiontext");
            String fieldStr = (String)functionView.getPageCache().get("fields");
            String baseDataMapStr = (String)this.getPageCache().get("baseDataMap");
            Map<String, String> baseDataMap = Maps.newHashMapWithExpectedSize(16);
            if (HRStringUtils.isNotEmpty(baseDataMapStr)) {
                baseDataMap = (Map)SerializationUtils.fromJsonString(baseDataMapStr, Map.class);
            }

            String enumEntityNumMapStr = (String)this.getPageCache().get("enumEntityNumMap");
            Map<String, String> enumEntityNumMap = Maps.newHashMapWithExpectedSize(16);
            if (HRStringUtils.isNotEmpty(baseDataMapStr)) {
                enumEntityNumMap = (Map)SerializationUtils.fromJsonString(enumEntityNumMapStr, Map.class);
            }

            // This map stays null unless something has cached "enumItemMap" on the host page; the
            // service receives the null as it is.
            Map<String, List<String>> fileSourceEnumItemMap = null;
            String enumItemMapStr = (String)this.getPageCache().get("enumItemMap");
            if (HRStringUtils.isNotEmpty(enumItemMapStr)) {
                fileSourceEnumItemMap = (Map)SerializationUtils.fromJsonString(enumItemMapStr, Map.class);
            }

            return this.functionSubPageService.parseFunctionExpr(errorMsg, expr, fieldStr, (Map)baseDataMap, (Map)enumEntityNumMap, (Map)fileSourceEnumItemMap);
        } else {
            return null;
        }
    }

    @ExcludeFromJacocoGeneratedReport
    protected String getFunctionViewExpr() {
        String functionViewPageId = (String)this.getPageCache().get("functionViewPageId");
        IFormView functionView = this.getView().getView(functionViewPageId);
        return null != functionView ? (String)functionView.getModel().getValue("displayfunctiontext") : null;
    }

    @ExcludeFromJacocoGeneratedReport
    protected void updateFunctionViewForFields(List<Map<String, Object>> fields) {
        String functionViewPageId = (String)this.getPageCache().get("functionViewPageId");
        IFormView functionView = this.getView().getView(functionViewPageId);
        if (null != functionView) {
            // All existing editor rows are deleted by passing every index 0..n-1 from getIntArray;
            // the code then creates exactly fields.size() rows and fills them by the same index.
            int entryCount = functionView.getModel().getEntryRowCount("fieldentry");
            functionView.getModel().deleteEntryRows("fieldentry", this.getIntArray(entryCount));
            functionView.getModel().batchCreateNewEntryRow("fieldentry", fields.size());
            Map<String, String> fieldsMap = Maps.newHashMapWithExpectedSize(fields.size());

            for(int i = 0; i < fields.size(); ++i) {
                functionView.getModel().setValue("fieldName", ((Map)fields.get(i)).get("fieldName"), i);
                functionView.getModel().setValue("fieldNumber", ((Map)fields.get(i)).get("fieldNumber"), i);
                functionView.getModel().setValue("valueType", ((Map)fields.get(i)).get("valueType"), i);
                // The key is the display name, so two fields that share a name keep the number of
                // the later one.
                fieldsMap.put((String)((Map)fields.get(i)).get("fieldName"), (String)((Map)fields.get(i)).get("fieldNumber"));
            }

            // This JSON is the "fields" value that parseFunctionExpr later reads from the child
            // cache, so it has to be rewritten each time the field list changes.
            functionView.getPageCache().put("fields", SerializationUtils.toJsonString(fieldsMap));
            Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
            // The custom control receives only the field names, together with the "change" method,
            // and sendFormAction pushes the update to the child's client.
            dataMap.put("fields", fieldsMap.keySet());
            dataMap.put("method", "change");
            CustomControl control = (CustomControl) functionView.getControl("expressioncontrol");
            control.setData(dataMap);
            this.getView().sendFormAction(functionView);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    protected void updateFunctionViewForExpr(String expr) {
        String functionViewPageId = (String)this.getPageCache().get("functionViewPageId");
        IFormView functionView = this.getView().getView(functionViewPageId);
        if (null != functionView) {
            Map<String, Object> dataMap = Maps.newHashMapWithExpectedSize(16);
            // The "replaceAll" update type combined with displayExpression tells the control to
            // swap its whole expression for expr, and the current time is sent along with it.
            dataMap.put("updateType", "replaceAll");
            dataMap.put("displayExpression", expr);
            dataMap.put("now", new Date());
            CustomControl control = (CustomControl) functionView.getControl("expressioncontrol");
            control.setData(dataMap);
            this.getView().sendFormAction(functionView);
        }
    }

    protected Object preExecuteExpr(String expr, Map<String, Object> paramMap, StringBuilder errorMsg) {
        // The service class name comes from the value cached by initFuncPageView; the service uses
        // it to pick the executor for the trial run.
        String functionExecuteServiceClassName = (String)this.getPageCache().get("functionExecuteServiceClassName");
        return this.functionSubPageService.preExecuteExpr(expr, paramMap, errorMsg, functionExecuteServiceClassName);
    }

    @ExcludeFromJacocoGeneratedReport
    protected boolean isExprChanged() {
        String subPageId = (String)this.getPageCache().get("functionViewPageId");
        IFormView functionView = this.getView().getView(subPageId);
        // Reports the dirty flag of the child's data entity, which shows whether the editor model
        // has changed since it was loaded.
        return functionView.getModel().getDataEntity().getDataEntityState().getDataEntityDirty();
    }

    private String replaceFieldName(String parsedExpr, List<Map<String, Object>> fields) {
        return this.functionSubPageService.replaceFieldName(parsedExpr, fields);
    }

    @ExcludeFromJacocoGeneratedReport
    private int[] getIntArray(int rowCount) {
        // Builds the row indexes 0..rowCount-1; for example, 3 gives {0, 1, 2} and 0 gives an
        // empty array.
        int[] intArray = new int[rowCount];

        for(int rowI = 0; rowI < intArray.length; ++rowI) {
            intArray[rowI] = rowI;
        }

        return intArray;
    }
}

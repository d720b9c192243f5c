/*
 * Loads HR function rows from hbp_function as FunctionItem objects and runs expressions that call
 * them. executeFunction rewrites each call written as code( into JEXL's namespace form
 * code:funkey( and leaves quoted text untouched. It then passes the script to execute, which binds
 * each function code to its implementation class as a JEXL namespace. execute allows those
 * classes, and the data grade object's class when one is given, beyond JEXL's default permissions,
 * and runs the script in strict mode. groupFunctions builds the two-level group tree that
 * getFuncItemList returns and that getFunctionItem searches.
 */
package kd.hr.hbp.business.function.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ParamItem;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * HR函数：函数（实体 hbp_function）按分组列出、查找与执行。每个函数由实现类 classname 的静态方法 funkey 实现；
 * 表达式中写作 编码(参数, ...)，执行时以 JEXL 的 编码:方法(参数, ...) 调用。
 */
public class HRFunctionHelper {

    public static final String FUNCTION_ENTITY = "hbp_function";

    /** 表达式中的函数调用 编码(：第 1 组为编码；引号内的文本整段匹配，第 1 组为空 */
    public static final Pattern FUNCTION_CALL = Pattern.compile("\"[^\"]*\"|([A-Za-z_]\\w*)\\s*\\(");

    /**
     * Shared engine for scripts with no namespaces. It is strict and not silent, so undefined
     * variables and failed calls raise JexlException instead of yielding null.
     */
    private static final JexlEngine ENGINE = new JexlBuilder().strict(true).silent(false).create();

    private HRFunctionHelper() {
    }

    /** 应用（及公共应用 hbp）的函数，按分组（group）组成两级 */
    public static Optional<List<FunctionItem>> getFuncItemList(String bizAppNumber) {
        // The Optional is never empty here, though the list inside it may be.
        return Optional.of(groupFunctions(loadFunctions(bizAppNumber, null, null)));
    }

    /**
     * 应用（为null时全部应用）的函数，另加给定编码或分组名称的函数
     */
    public static List<FunctionItem> loadFunctions(String bizAppNumber, java.util.Set<String> extNumbers,
        java.util.Set<String> extGroupNames) {
        List<FunctionItem> functions = new ArrayList<>();
        // Loads every function row and filters them in memory. With a null app every row passes;
        // otherwise a row is kept when it has no app, has app hbp, has the given app, or has a
        // number or group in the extra sets. For example, with app "a1", rows for "hbp" and "a1"
        // are kept, and a row for "a2" is kept only if its number or group is listed.
        for (DynamicObject row : new HRBaseServiceHelper(FUNCTION_ENTITY).loadDynamicObjectArray(new QFilter[0])) {
            String app = row.getString("bizapp");
            if (bizAppNumber == null || HRStringUtils.isEmpty(app) || "hbp".equals(app) || app.equals(bizAppNumber)
                || (extNumbers != null && extNumbers.contains(row.getString("number")))
                || (extGroupNames != null && extGroupNames.contains(row.getString("group")))) {
                functions.add(toFunctionItem(row));
            }
        }
        return functions;
    }

    /** 分组或函数中id相同的项 */
    public static Optional<FunctionItem> getFunctionItem(List<FunctionItem> groups, String id) {
        // Each group is checked before its own children, and the first hit in list order is
        // returned; only these two levels are searched.
        for (FunctionItem group : groups) {
            if (Objects.equals(group.getId(), id)) {
                return Optional.of(group);
            }
            for (FunctionItem function : group.getChildren()) {
                if (Objects.equals(function.getId(), id)) {
                    return Optional.of(function);
                }
            }
        }
        return Optional.empty();
    }

    /** 执行函数表达式，参数按名称取值 */
    public static Object executeFunction(String exp, Map<String, Object> params) {
        if (HRStringUtils.isEmpty(exp)) {
            throw new KDBizException("function expression is empty");
        }
        // Functions from all apps are loaded, so any code defined in the entity can be called from
        // the expression.
        List<FunctionItem> functions = loadFunctions(null, null, null);
        StringBuilder code = new StringBuilder();
        Matcher matcher = FUNCTION_CALL.matcher(exp);
        int last = 0;
        // Text between matches is copied as it is, and a quoted string or a name that is not a
        // function code is copied as matched. For example, "ROUND(a, 2)" with code ROUND and
        // funkey round becomes "ROUND:round(a, 2)".
        while (matcher.find()) {
            Optional<FunctionItem> function = matcher.group(1) == null ? Optional.empty()
                : functions.stream().filter(item -> matcher.group(1).equals(item.getUniqueCode())).findFirst();
            code.append(exp, last, matcher.start());
            code.append(function.isPresent() ? callOf(function.get()) + "(" : matcher.group());
            last = matcher.end();
        }
        // Appends whatever follows the last match.
        code.append(exp.substring(last));
        // params is copied into a new map, so variables the script assigns do not reach the
        // caller's map. No data grade namespace is given on this path.
        return execute(code.toString(), new MapContext(new LinkedHashMap<>(params)), functions, null);
    }

    /** JEXL中的调用写法：编码:方法 */
    public static String callOf(FunctionItem function) {
        return function.getUniqueCode() + ":" + function.getFunkey();
    }

    /** 以函数编码为命名空间执行 JEXL 脚本；给了数据分级时其为命名空间 DG。函数抛出的 KDBizException 原样抛出 */
    public static Object execute(String script, MapContext context, List<FunctionItem> functions, DataGradeFunction dataGrades) {
        // Each code is bound to its class, so code:method(...) calls that class's static method. A
        // class that cannot be loaded stops the run with a business error before any script is
        // compiled.
        Map<String, Object> namespaces = new LinkedHashMap<>();
        for (FunctionItem function : functions) {
            try {
                namespaces.put(function.getUniqueCode(), Class.forName(function.getClassName()));
            } catch (ClassNotFoundException e) {
                throw new KDBizException("function " + function.getUniqueCode() + " has no class " + function.getClassName());
            }
        }
        // The data grade object is bound as an instance, so DG:grade(...) calls its instance
        // method.
        if (dataGrades != null) {
            namespaces.put(FormulaTreeNodeUtils.DATA_GRADE_CATEGORY, dataGrades);
        }
        // The function classes (and the data grades' class) are allowed beside JEXL's restricted default set.
        JexlEngine engine = namespaces.isEmpty() ? ENGINE : new JexlBuilder().strict(true).silent(false).namespaces(namespaces)
            .permissions(new JexlPermissions.ClassPermissions(namespaces.values().stream()
                .map(space -> space instanceof Class ? (Class<?>) space : space.getClass()).toArray(Class<?>[]::new))).create();
        // The script is compiled again on every call and run against the given context.
        try {
            return engine.createScript(script).execute(context);
        } catch (JexlException e) {
            // A function's own refusal (JEXL keeps it as the cause) is shown as the function gave it.
            if (e.getCause() instanceof KDBizException) {
                throw (KDBizException) e.getCause();
            }
            // Any other JEXL error loses its text up to and including the first "@". For example,
            // "x@1:5 undefined variable a" becomes "1:5 undefined variable a".
            throw new KDBizException(e.getMessage().replaceFirst("^[^@]*@", ""));
        }
    }

    /** 函数分组，各组下为其函数 */
    public static List<FunctionItem> groupFunctions(List<FunctionItem> functions) {
        // Groups keep the order in which they are first seen. A group node is created for the
        // first function with a given parentId: its id and code are that parentId, and its name is
        // the text after the first underscore, so "group_Date" gets the name "Date".
        Map<String, FunctionItem> groups = new LinkedHashMap<>();
        for (FunctionItem function : functions) {
            FunctionItem group = groups.computeIfAbsent(function.getParentId(), id -> {
                FunctionItem item = new FunctionItem();
                item.setId(id);
                item.setUniqueCode(id);
                item.setName(id.substring(id.indexOf('_') + 1));
                item.setItemCategory(FormulaTreeNodeUtils.FUNCTION_CATEGORY);
                item.setParentId(FormulaTreeNodeUtils.FUNCTION_CATEGORY);
                item.setHasChild(true);
                return item;
            });
            group.getChildren().add(function);
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * Maps one hbp_function row. The parent id is "group_" plus the group field, and
     * groupFunctions strips that prefix again for the group name.
     */
    private static FunctionItem toFunctionItem(DynamicObject row) {
        FunctionItem item = new FunctionItem();
        item.setId(row.getString("id"));
        item.setUniqueCode(row.getString("number"));
        item.setName(row.getString("name"));
        item.setItemCategory(FormulaTreeNodeUtils.FUNCTION_CATEGORY);
        item.setParentId("group_" + row.getString("group"));
        item.setFunkey(row.getString("funkey"));
        item.setClassName(row.getString("classname"));
        item.setReturnType(row.getString("returntype"));
        item.setFuncDescription(row.getString("description"));
        // params is a comma list of name:type pairs. The split limit of 2 keeps any further colons
        // inside the type, and a name with no colon gets a null type. For example, "a:int, b"
        // gives (a, int) and (b, null).
        String params = row.getString("params");
        if (HRStringUtils.isNotEmpty(params)) {
            for (String param : params.split(",")) {
                String[] nameAndType = param.trim().split(":", 2);
                item.getParams().add(new ParamItem(nameAndType[0], nameAndType.length > 1 ? nameAndType[1] : null));
            }
        }
        return item;
    }
}

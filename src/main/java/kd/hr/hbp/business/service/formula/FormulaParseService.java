/*
 * Turns formula text into a JEXL script and records what the formula depends on. The text is split
 * into nodes. Item nodes are looked up by their written text among the given functions, data
 * grades and calculation items. All other text is translated token by token by the inner
 * Translation, which carries the open-bracket stack, the pending call and the if/while state from
 * one node to the next. Calculation items become their unique code used as a variable, functions
 * become their call, and data grades become one shared grade call keyed by the grade's unique
 * code. A unique-code expression and the dependency groups in FormulaInfo are built in the same
 * pass, and the finished script is compiled once so that syntax errors surface as KDBizException;
 * parseFormula takes its items from the page cache, while parseFormulaDy takes them as arguments
 * and writes the results back into the formula object.
 */
package kd.hr.hbp.business.service.formula;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.Item;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.business.service.formula.helper.FormulaDataServiceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaReplaceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaSplitHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaListUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 公式解析：公式文本（项 分类[名称]、函数 FC[名称](参数)、数据分级 DG[名称](参数, 结果列)、运算符、
 * if/then/elseif/else/endif 与 while/then/endwhile、and/or/not/like、result = 结果）译为可执行的 JEXL 脚本，
 * 项以其唯一编码为变量；同时得到唯一编码表达式与各类依赖项。语法错误以 KDBizException 报出。
 */
public class FormulaParseService {

    /**
     * Used only to compile the translated script so syntax errors are found; the compiled script
     * is thrown away and nothing is executed here.
     */
    private static final JexlEngine SYNTAX_CHECKER = new JexlBuilder().create();

    /**
     * Declared type names: the translator writes each one as var, and drops a [] token that comes
     * straight after one, so int[] x becomes var x.
     */
    private static final Set<String> TYPE_WORDS = Set.of("text", "int", "num", "boolean", "date", "datetime", "object");

    /** 按页面缓存中的函数、数据分级、计算项解析公式数据的 originalexp；formulaId 非0（保存）时须有结果项 */
    public FormulaInfo parseFormula(DynamicObject formula, long formulaId, IFormView view) {
        // All three item sets come from maps in the view's page cache; a formula item absent from
        // them makes find throw during parse.
        FormulaInfo info = parse(formula.getString("originalexp"),
            FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view, "formula_fuc_map_cache_key", FunctionItem.class).values(),
            FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view, "formula_data_grade_map_cache_key", DataGradeItem.class).values(),
            FormulaCacheUtils.getMapCustValueFromFormulaPageCache(view, "formula_cal_item_map_cache_key", CalItem.class).values());
        DynamicObject resultItem = formula.getDynamicObject("resultitem");
        // A result item already in the page cache is preferred over the row, so its cached
        // settings win; otherwise a fresh one is built from the row's fields.
        if (resultItem != null) {
            ResultItem cached = FormulaCacheUtils.findResultItemById(resultItem.getString("id"), view);
            info.setResultItem(cached != null ? cached : toResultItem(resultItem));
        } else if (formulaId != 0) {
            throw new KDBizException(ResManager.loadKDString("请选择结果项。", "FormulaParseService_0", "hrmp-hbp-business"));
        }
        return info;
    }

    /**
     * 按给定的项重新解析已存的公式：显示表达式由 uniquecodeexp 以项的现名称重建，解析结果写回公式数据
     */
    public DynamicObject parseFormulaDy(DynamicObject formula, long boId, String bizAppNumber,
        List<TreeNodeItem> calItems, List<ResultItem> resultItems, List<TreeNodeItem> dataGradeItems, boolean isDraft) {
        // An absent function list becomes an empty one, and only FunctionItem entries are kept.
        List<FunctionItem> functions = FormulaDataServiceHelper.getFuncList(bizAppNumber, null, null).orElseGet(ArrayList::new)
            .stream().filter(FunctionItem.class::isInstance).map(FunctionItem.class::cast).collect(Collectors.toList());
        List<CalItem> cals = only(calItems, CalItem.class);
        List<DataGradeItem> dataGrades = only(dataGradeItems, DataGradeItem.class);
        String original = formula.getString("originalexp");
        String uniqueCodeExp = formula.getString("uniquecodeexp");
        // When a unique-code expression is stored, the display text is rebuilt from it using the
        // items' current names, so items renamed since the last save still resolve instead of
        // failing on the stale originalexp.
        if (HRStringUtils.isNotEmpty(uniqueCodeExp)) {
            original = FormulaReplaceHelper.transfer(new FormulaSplitHelper().getOriginalNodes(uniqueCodeExp, null),
                FormulaReplaceHelper.getUniqueCodeToDisplayNameMap(null, functions, dataGrades, cals));
        }
        FormulaInfo info = parse(original, functions, dataGrades, cals);
        String resultCode = formula.getString("resultitemuniquecode");
        // The result item is matched on the stored unique code; with no match the info keeps no
        // result item and the method still succeeds.
        only(resultItems, ResultItem.class).stream().filter(item -> Objects.equals(item.getUniqueCode(), resultCode))
            .findFirst().ifPresent(info::setResultItem);
        // Every derived column is overwritten from the fresh parse, including originalexp, which
        // now holds the rebuilt display text.
        formula.set("executeexp", info.getExecuteCode());
        formula.set("uniquecodeexp", info.getUniqueKeyCode());
        formula.set("originalexp", info.getOriginalCode());
        formula.set("isdraft", isDraft);
        formula.set("dependentfunc", FormulaListUtils.join(info.getFcUniqueCodeSet(), ","));
        formula.set("dependentcalitem", FormulaListUtils.join(info.getCalUniqueCodeKeyMap().keySet(), ","));
        formula.set("dependentcustitem", FormulaListUtils.join(info.getCalCustomUniqueCodeSet(), ","));
        formula.set("dependentcalitemforfunc", FormulaListUtils.join(info.getCalForFuncUniqueCodeKeyMap().keySet(), ","));
        formula.set("dependentcalitemfordg", FormulaListUtils.join(info.getCalForDataGradeUniqueCodeKeyMap().keySet(), ","));
        formula.set("dependentdatagrade", FormulaListUtils.join(info.getDataGradeUniqueCodeSet(), ","));
        formula.set("dependentbasedata", FormulaListUtils.join(info.getBaseDataUniqueCodeSet(), ","));
        formula.set("dependentenum", FormulaListUtils.join(info.getEnumUniqueCodeSet(), ","));
        // Exported items are the union of ordinary and custom assigned items, joined into one
        // comma-separated list.
        Set<String> outputs = new HashSet<>(info.getOutputCalItemMap().keySet());
        outputs.addAll(info.getOutputCustomCalItemMap().keySet());
        formula.set("exportitem", FormulaListUtils.join(outputs, ","));
        return formula;
    }

    /** 解析公式文本 */
    public FormulaInfo parse(String original, Collection<FunctionItem> functions, Collection<DataGradeItem> dataGrades,
        Collection<CalItem> calItems) {
        // Null, empty and whitespace-only text are rejected before any splitting.
        if (HRStringUtils.isEmpty(original) || original.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("没有维护公式配置。", "FormulaParseService_1", "hrmp-hbp-business"));
        }
        Map<String, Item> functionMap = FormulaUtils.itemListToMap(new ArrayList<>(functions));
        Map<String, Item> dataGradeMap = FormulaUtils.itemListToMap(new ArrayList<>(dataGrades));
        Map<String, Item> calMap = FormulaUtils.itemListToMap(new ArrayList<>(calItems));
        // The splitter gets every category that may head an item (each calculation-item category
        // plus the function and data-grade categories), so only text under these becomes an item
        // node.
        Set<String> categories = new HashSet<>(FormulaUtils.getItemCategorySet(new ArrayList<>(calItems)));
        categories.add(FormulaTreeNodeUtils.FUNCTION_CATEGORY);
        categories.add(FormulaTreeNodeUtils.DATA_GRADE_CATEGORY);
        List<OriginalNode> nodes = new FormulaSplitHelper().getOriginalNodes(original, categories);
        // One Translation spans the whole loop, because a bracket opened in one text node may
        // close in another, and the call set for an item is completed by the ( in the following
        // text node.
        Translation translation = new Translation();
        FormulaInfo info = new FormulaInfo();
        StringBuilder uniqueKeyCode = new StringBuilder();
        for (int i = 0; i < nodes.size(); i++) {
            OriginalNode node = nodes.get(i);
            // Plain text goes unchanged into the unique-code expression but translated into the
            // script.
            if (!node.isItem()) {
                translation.text(node.getText());
                uniqueKeyCode.append(node.getText());
                continue;
            }
            // next is the trimmed following node when that node is plain text, else empty. For
            // example, following text " = 1" gives "= 1" and " == 1" gives "== 1".
            String next = i + 1 < nodes.size() && !nodes.get(i + 1).isItem() ? nodes.get(i + 1).getText().trim() : "";
            Item item;
            if (FormulaTreeNodeUtils.FUNCTION_CATEGORY.equals(node.getCategory())) {
                item = find(functionMap, node);
                // A function must be followed by its argument bracket, since the call written now
                // is only completed when Translation meets that (.
                requireCall(node, next);
                info.getFcUniqueCodeSet().add(item.getUniqueCode());
                translation.call(HRFunctionHelper.callOf((FunctionItem) item), FormulaTreeNodeUtils.FUNCTION_CATEGORY, "", List.of());
            } else if (FormulaTreeNodeUtils.DATA_GRADE_CATEGORY.equals(node.getCategory())) {
                item = find(dataGradeMap, node);
                requireCall(node, next);
                info.getDataGradeUniqueCodeSet().add(item.getUniqueCode());
                // Every data grade uses the same grade call, with its quoted unique code as the
                // first argument; its result-column names become quoted texts directly inside
                // these brackets, so DG[name](x, col) with code g1 and result column col gives
                // roughly DG:grade('g1', x, 'col').
                translation.call("DG:grade", FormulaTreeNodeUtils.DATA_GRADE_CATEGORY, "'" + item.getUniqueCode() + "', ",
                    ((DataGradeItem) item).getResultNames());
            } else {
                item = find(calMap, node);
                // An item counts as assigned only when the next text starts with a single =, so ==
                // is a comparison, and >= or <= never start with = at all.
                addCalItem(info, (CalItem) item, node.getText(), translation, next.startsWith("=") && !next.startsWith("=="));
            }
            // Items enter the unique-code expression by the map key built from category and unique
            // code, so the stored expression does not depend on item names.
            uniqueKeyCode.append(FormulaUtils.getItemMapKey(node.getCategory(), item.getUniqueCode()));
        }
        // finish throws on unclosed brackets or on a condition without then before anything is
        // stored.
        info.setExecuteCode(translation.finish());
        info.setUniqueKeyCode(uniqueKeyCode.toString());
        info.setOriginalCode(original);
        try {
            // Compiling catches what token translation does not, such as an extra endif leaving a
            // stray }.
            SYNTAX_CHECKER.createScript(info.getExecuteCode());
        } catch (JexlException e) {
            // The JEXL message is cut up to and including its first @; a message with no @ is kept
            // whole.
            throw new KDBizException(ResManager.loadKDString("公式语法错误：", "FormulaParseService_2", "hrmp-hbp-business")
                + e.getMessage().replaceFirst("^[^@]*@", ""));
        }
        return info;
    }

    /**
     * Puts a read calculation item into one usage group and writes its unique code straight into
     * the script as a variable; key is the item's written text, used in messages and as the map
     * value.
     */
    private static void addCalItem(FormulaInfo info, CalItem item, String key, Translation translation, boolean assigned) {
        String code = item.getUniqueCode();
        // The unique code becomes a JEXL variable name, so it must be an ASCII identifier:
        // base_pay1 passes, while 1pay or pay-rate is rejected.
        if (!code.matches("[A-Za-z_$][\\w$]*")) {
            throw new KDBizException(String.format(Locale.ROOT,
                ResManager.loadKDString("公式项%s的唯一编码%s不能用于计算。", "FormulaParseService_3", "hrmp-hbp-business"), key, code));
        }
        // Assigned items go only to an output map; they land in a dependency group only if they
        // are also read somewhere else in the formula.
        if (assigned) {
            if (!item.isCanAssignment()) {
                throw new KDBizException(String.format(Locale.ROOT,
                    ResManager.loadKDString("公式项%s不能赋值。", "FormulaParseService_4", "hrmp-hbp-business"), key));
            }
            (item.isCustomItem() ? info.getOutputCustomCalItemMap() : info.getOutputCalItemMap()).put(code, item);
        } else if (translation.inside(FormulaTreeNodeUtils.FUNCTION_CATEGORY)) {
            // The first match wins: inside any open function bracket (even with a data grade
            // nested in it) the function group is used, then data-grade brackets, then custom
            // items, then ordinary items.
            info.getCalForFuncUniqueCodeKeyMap().put(code, key);
        } else if (translation.inside(FormulaTreeNodeUtils.DATA_GRADE_CATEGORY)) {
            info.getCalForDataGradeUniqueCodeKeyMap().put(code, key);
        } else if (item.isCustomItem()) {
            info.getCalCustomUniqueCodeSet().add(code);
        } else {
            info.getCalUniqueCodeKeyMap().put(code, key);
        }
        // Base-data and enum flags are set independently of the group chosen above, including for
        // assigned items.
        if (item.getItemType() == CalItemTypeEnum.BASE_DATA || item.getDataType() == DataTypeEnum.BASE) {
            info.getBaseDataUniqueCodeSet().add(code);
        } else if (item.getItemType() == CalItemTypeEnum.ENUM) {
            info.getEnumUniqueCodeSet().add(code);
        }
        // The code bypasses token translation, so it is never taken for a keyword or a result
        // column.
        translation.out.append(code);
    }

    /**
     * Looks the item up by the node's written text; an unknown item stops parsing and puts that
     * text in the message.
     */
    private static Item find(Map<String, Item> items, OriginalNode node) {
        Item item = items.get(node.getText());
        if (item == null) {
            throw new KDBizException(String.format(Locale.ROOT,
                ResManager.loadKDString("公式项%s不存在。", "FormulaParseService_5", "hrmp-hbp-business"), node.getText()));
        }
        return item;
    }

    private static void requireCall(OriginalNode node, String next) {
        // next is already trimmed, so whitespace before ( is allowed, but an item right after the
        // name leaves next empty and fails.
        if (!next.startsWith("(")) {
            throw new KDBizException(String.format(Locale.ROOT,
                ResManager.loadKDString("%s后缺少参数括号。", "FormulaParseService_6", "hrmp-hbp-business"), node.getText()));
        }
    }

    /**
     * Keeps only the elements of the given type; a null list yields an empty mutable list.
     */
    private static <T> List<T> only(List<?> items, Class<T> type) {
        return items == null ? new ArrayList<>() : items.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /**
     * Used when the result item is not cached; a null datatype stays null instead of being looked
     * up.
     */
    private static ResultItem toResultItem(DynamicObject row) {
        ResultItem item = new ResultItem();
        item.setId(row.getString("id"));
        item.setName(row.getString("name"));
        item.setItemCategory(row.getString("itemcategory"));
        item.setUniqueCode(row.getString("uniquecode"));
        item.setDataType(row.get("datatype") == null ? null : DataTypeEnum.getDataType(row.getString("datatype")));
        item.setDataLength(row.getInt("datalength"));
        item.setScale(row.getInt("scale"));
        return item;
    }

    /** 非公式项文本逐记号译为 JEXL */
    private static final class Translation {
        /**
         * Also written by addCalItem, which appends item codes directly.
         */
        private final StringBuilder out = new StringBuilder();
        /** 未闭合的括号：函数、数据分级或普通括号 */
        private final Deque<String> parens = new ArrayDeque<>();
        /**
         * Kind of the call whose ( has not been seen yet; null means the next ( is a plain
         * bracket.
         */
        private String pendingCall;
        private String pendingArgs = "";
        /** 各层括号内写作名称的结果列（数据分级调用的结果列），译为文本 */
        private final Deque<List<String>> columns = new ArrayDeque<>();
        private List<String> pendingColumns = List.of();
        /**
         * True from if, elseif or while until then. While it is set, newlines do not end
         * statements, and finish rejects the script.
         */
        private boolean inCondition;
        /**
         * Set by a type word so that a [] token coming right after it is dropped; the next
         * translated word resets it.
         */
        private boolean typed;

        /** A call whose "(" comes next; firstArgs go right after it; inside it the names in columnNames are texts. */
        void call(String jexlCall, String kind, String firstArgs, List<String> columnNames) {
            // The call name is written now; the bracket and firstArgs follow when token meets the
            // (, which pushes kind so that inside can report it.
            out.append(jexlCall);
            pendingCall = kind;
            pendingArgs = firstArgs;
            pendingColumns = columnNames;
        }

        boolean inside(String kind) {
            // Checks every enclosing bracket, not only the innermost one.
            return parens.contains(kind);
        }

        void text(String text) {
            // Tokens update the shared state in order, so text spread over several nodes
            // translates as if it were one.
            for (String token : FormulaSplitHelper.getTokens(text)) {
                token(token);
            }
        }

        private void token(String token) {
            String word = token.toLowerCase(Locale.ROOT);
            if (token.isBlank()) {
                // Whitespace holding a newline ends a statement with ; only at top level and
                // outside a condition; inside brackets or an if condition it is a space, so
                // arguments and conditions may span lines.
                out.append(token.contains("\n") && parens.isEmpty() && !inCondition ? ";\n" : " ");
            } else if (token.startsWith("//") || token.startsWith("/*")) {
                // Comments become a single space and never reach the script.
                out.append(' ');
            } else if ("(".equals(token)) {
                // A ( takes the pending call's kind, or ( when no call is pending, writes the
                // pending first arguments and opens a column scope; clearing the pending state
                // afterwards makes any later ( plain.
                parens.push(pendingCall == null ? "(" : pendingCall);
                out.append('(').append(pendingArgs);
                columns.push(pendingColumns);
                pendingCall = null;
                pendingArgs = "";
                pendingColumns = List.of();
            } else if (")".equals(token)) {
                // A ) with nothing open is rejected; both stacks are popped together so columns
                // always matches parens.
                if (parens.isEmpty()) {
                    throw syntax(ResManager.loadKDString("括号不匹配。", "FormulaParseService_7", "hrmp-hbp-business"));
                }
                parens.pop();
                columns.pop();
                out.append(')');
            } else if ("then".equals(word)) {
                if (!inCondition) {
                    throw syntax(ResManager.loadKDString("then 前缺少 if、elseif 或 while。", "FormulaParseService_8", "hrmp-hbp-business"));
                }
                inCondition = false;
                out.append(") {");
            } else if ("if".equals(word) || "elseif".equals(word) || "while".equals(word)) {
                // elseif first closes the previous branch's block. For example, the tokens if, a,
                // <>, 1, then become if ( a != 1 ) {, with the blank tokens supplying the spaces.
                out.append("if".equals(word) ? "if (" : "while".equals(word) ? "while (" : "} else if (");
                inCondition = true;
            } else if (!columns.isEmpty() && columns.peek().contains(token)) {
                out.append('\'').append(token).append('\'');
            } else if ("[]".equals(token) && typed) {
                typed = false;
            } else {
                typed = TYPE_WORDS.contains(word);
                out.append(translate(token, word));
            }
        }

        /**
         * Keywords match on the lower-cased word, so IF and If also work, but any other token is
         * returned in its original case.
         */
        private static String translate(String token, String word) {
            switch (word) {
                case "else":
                    return "} else {";
                case "endif":
                case "endwhile":
                    return "}";
                case "and":
                    return "&&";
                case "or":
                    return "||";
                case "not":
                    return "!";
                case "like":
                    return "=~";
                case "exit":
                    return "return";
                case "<>":
                    return "!=";
                default:
                    return TYPE_WORDS.contains(word) ? "var" : token;
            }
        }

        /**
         * Checks the state left after the last token; trimming removes leading or trailing blanks
         * from the translation.
         */
        String finish() {
            if (!parens.isEmpty()) {
                throw syntax(ResManager.loadKDString("括号不匹配。", "FormulaParseService_7", "hrmp-hbp-business"));
            }
            if (inCondition) {
                throw syntax(ResManager.loadKDString("条件后缺少 then。", "FormulaParseService_9", "hrmp-hbp-business"));
            }
            return out.toString().trim();
        }

        private static KDBizException syntax(String message) {
            return new KDBizException(ResManager.loadKDString("公式语法错误：", "FormulaParseService_2", "hrmp-hbp-business") + message);
        }
    }
}

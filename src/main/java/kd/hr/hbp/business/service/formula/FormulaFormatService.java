/*
 * Reformats a formula. FormulaSplitHelper splits the text into nodes; item nodes are kept whole
 * and other text is cut into tokens. The Lines builder then decides spacing and line breaks for
 * each token. then and else end their line and indent what follows by one level; else, elseif,
 * endif and endwhile first close the current line one level back; comments and source newlines
 * also end a line. Null or blank input gives an empty string.
 */
package kd.hr.hbp.business.service.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.helper.FormulaSplitHelper;

/**
 * 公式格式标准化：记号间单个空格，语句各占一行，then/else 之后的语句缩进四格，endif/endwhile 收回
 */
public class FormulaFormatService {

    /**
     * A token that follows one of these is written with no space before it.
     */
    private static final Set<String> NO_SPACE_AFTER = Set.of("(", ".", "!");

    /**
     * Tokens written with no space before them; "(" gets a space only when it does not open a
     * call.
     */
    private static final Set<String> NO_SPACE_BEFORE = Set.of(")", ",", ".", "(");

    /**
     * Words after which "(" groups rather than calls, and after which "-" is a sign.
     */
    private static final Set<String> KEYWORDS = Set.of("if", "elseif", "while", "and", "or", "not", "like", "return");

    private FormulaFormatService() {
    }

    public static String formatFormulaExp(String exp, IFormView view) {
        if (exp == null || exp.trim().isEmpty()) {
            return exp == null ? "" : exp.trim();
        }
        List<String> tokens = new ArrayList<>();
        // Item nodes stay single tokens, so their text is never split or respaced.
        for (OriginalNode node : new FormulaSplitHelper().getOriginalNodes(exp, null)) {
            if (node.isItem()) {
                tokens.add(node.getText());
            } else {
                tokens.addAll(FormulaSplitHelper.getTokens(node.getText()));
            }
        }
        Lines lines = new Lines();
        for (String token : tokens) {
            // Case is ignored, so THEN indents like then. For example, "if a then b else c endif"
            // becomes "if a then", "    b", "else", "    c", "endif".
            switch (token.toLowerCase(Locale.ROOT)) {
                case "then":
                    lines.add(token);
                    lines.endLine(1);
                    break;
                case "else":
                    lines.endLine(-1);
                    lines.add(token);
                    lines.endLine(1);
                    break;
                // elseif stays on one line with its condition until the next then closes it.
                case "elseif":
                    lines.endLine(-1);
                    lines.add(token);
                    break;
                case "endif":
                case "endwhile":
                    lines.endLine(-1);
                    lines.add(token);
                    lines.endLine(0);
                    break;
                default:
                    // Whitespace tokens are dropped. Only a whitespace token containing a newline
                    // ends the line, which keeps the source's line breaks.
                    if (token.isBlank()) {
                        if (token.contains("\n")) {
                            lines.endLine(0);
                        }
                    } else {
                        lines.add(token);
                        // A comment runs to the end of its line, so the line must close here or
                        // the next token would join the comment.
                        if (token.startsWith("//")) {
                            lines.endLine(0);
                        }
                    }
            }
        }
        // Writes out the last line.
        lines.endLine(0);
        return String.join("\n", lines.done);
    }

    /**
     * Tracks the finished lines, the line being built, the last token written, whether that token
     * was a sign minus, and the current indent.
     */
    private static final class Lines {
        private final List<String> done = new ArrayList<>();
        private final StringBuilder line = new StringBuilder();
        private String previous = "";
        private boolean unaryMinus;
        private int indent;

        void add(String token) {
            // "(" is a call when the previous token ends in a letter, digit, "]" or ")" and is not
            // a keyword. For example, max followed by "(" gives "max(", while if followed by "("
            // gives "if (".
            boolean call = "(".equals(token) && !KEYWORDS.contains(previous.toLowerCase(Locale.ROOT))
                && !previous.isEmpty() && (Character.isLetterOrDigit(previous.charAt(previous.length() - 1))
                || previous.endsWith("]") || previous.endsWith(")"));
            // No space is written at the start of a line, after "(", "." or "!", or after a sign
            // minus.
            boolean space = line.length() > 0 && !NO_SPACE_AFTER.contains(previous) && !unaryMinus
                && (!NO_SPACE_BEFORE.contains(token) || "(".equals(token) && !call);
            // A minus after an operator, a keyword or at a line's start is a sign: the number follows it closely.
            unaryMinus = "-".equals(token) && (previous.isEmpty() || KEYWORDS.contains(previous.toLowerCase(Locale.ROOT))
                || !previous.isEmpty() && !Character.isLetterOrDigit(previous.charAt(previous.length() - 1))
                && !previous.endsWith("]") && !previous.endsWith(")") && !previous.endsWith("\""));
            line.append(space ? " " : "").append(token);
            previous = token;
        }

        /** Ends the line at the present indent, then changes the indent of the lines after it. */
        void endLine(int indentChange) {
            if (line.length() > 0) {
                done.add("    ".repeat(indent) + line);
                line.setLength(0);
            }
            // The indent never drops below zero, even after an unmatched endif. Clearing previous
            // makes the next token behave as the start of a line.
            indent = Math.max(0, indent + indentChange);
            previous = "";
        }
    }
}

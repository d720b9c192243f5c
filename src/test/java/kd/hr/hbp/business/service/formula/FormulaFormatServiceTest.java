/*
 * Checks that formatFormulaExp puts each statement and branch keyword on its own line and indents
 * nested blocks four spaces per level. It also puts single spaces around operators and after
 * commas, and leaves string literals and trailing comments as written.
 */
package kd.hr.hbp.business.service.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FormulaFormatServiceTest {

    @Test
    void putsStatementsOnLinesIndentsBlocksAndSpacesTokens() {
        // Spaces inside the call's parentheses are dropped, and the space inside the quoted "x y"
        // is kept.
        assertEquals("if S[a] > 1 then\n    if FC[最大值](S[b], 2) == 3 then\n        S[c] = (1 + 2) * 3\n    endif\n"
                + "elseif S[a] < 0 then\n    result = -1 // 注释\nelse\n    result = \"x y\"\nendif",
            FormulaFormatService.formatFormulaExp("if S[a]>1 then if FC[最大值]( S[b],2)==3 then S[c]=(1+2)*3 endif "
                + "elseif S[a]<0 then result=-1 // 注释\nelse result=\"x y\" endif", null));
    }
}

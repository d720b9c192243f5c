/*
 * Checks how a "#"-joined import header code is split into its parts, and which date strings
 * parse.
 */
package kd.hr.hbp.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

class HRMultiEntityImptUtilTest {

    @Test
    void theHeaderCodeGivesSheetEntityAndTemplateCodesAndBlankForAMissingPart() {
        // The index picks a part of the code split on "#": 0 is the sheet name, 1 the entity, 3
        // the template.
        assertEquals("员工", HRMultiEntityImptUtil.getEntityId("员工#hrtest_staff#A01#T01", 0));
        assertEquals("hrtest_staff", HRMultiEntityImptUtil.getEntityId("员工#hrtest_staff#A01#T01", 1));
        assertEquals("T01", HRMultiEntityImptUtil.getEntityId("员工#hrtest_staff#A01#T01", 3));
        // The code has only three parts, so index 3 gives "" and no exception.
        assertEquals("", HRMultiEntityImptUtil.getEntityId("员工#hrtest_staff#A01", 3));
    }

    @Test
    void datesParseInTheCommonFormsAndAnInvalidDayIsRefused() throws ParseException {
        // Compared at minute precision; a date without a time parses as midnight.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals("2024-03-01 00:00", format.format(HRDateTimeUtils.parseDate("2024-03-01")));
        assertEquals("2024-03-01 08:30", format.format(HRDateTimeUtils.parseDate("2024/03/01 08:30:00")));
        // Month 13 and trailing text are refused instead of rolled over or ignored.
        assertThrows(ParseException.class, () -> HRDateTimeUtils.parseDate("2024-13-45"));
        assertThrows(ParseException.class, () -> HRDateTimeUtils.parseDate("2024-03-01x"));
    }
}

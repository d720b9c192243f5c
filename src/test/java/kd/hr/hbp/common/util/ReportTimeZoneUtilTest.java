/*
 * Checks the user date format and the date-time format in a given zone against one fixed instant.
 */
package kd.hr.hbp.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class ReportTimeZoneUtilTest {

    @Test
    void dateTimesFollowTheUsersDateFormatAndTheGivenZone() {
        // 1709294400000 ms is 2024-03-01 12:00:00 UTC.
        Date noonUtc = new Date(1709294400000L);
        assertEquals("2024-03-01", ReportTimeZoneUtil.getUserDateFormat().format(noonUtc));
        // Tokyo is UTC+9, so 12:00 UTC reads as 21:00 the same day.
        assertEquals("2024-03-01 21:00:00", ReportTimeZoneUtil.getUserDateTimeFormat(TimeZone.getTimeZone("Asia/Tokyo")).format(noonUtc));
        assertEquals("2024-03-01 12:00:00", ReportTimeZoneUtil.getUserDateTimeFormat(TimeZone.getTimeZone("UTC")).format(noonUtc));
    }
}

/*
 * Pins the date helpers: 14-digit timestamps, their conversion to a readable form, and whole-day
 * differences.
 */
package roman10.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateTimeUtilsStaticTest {
	@Test
	public void formatsDatesAndTimes() {
		assertTrue(DateTimeUtilsStatic.get_current_date_time_format1_str().matches("\\d{14}"));
		assertTrue(DateTimeUtilsStatic.get_current_date_time_format2_str().matches("\\d{4} \\S+ \\d{2}, \\d{2}:\\d{2}:\\d{2}"));
		assertEquals("2011 Mar 16 20:32:30", DateTimeUtilsStatic.convert_date_in_format1_str_to_format3_str("20110316203230"));
	}

	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void monthZeroIsRejected() {
		// A month field of 00 makes the conversion throw.
		DateTimeUtilsStatic.convert_date_in_format1_str_to_format3_str("20110016203230");
	}

	@Test
	public void dayDifferencesTruncateTowardZero() {
		// From the 15th at 20:30 to the 17th at 08:30 is 1.5 days, giving 1; swapping the two
		// gives -1.5, which becomes -1 and not -2. A string that cannot be parsed gives 0.
		assertEquals(1, DateTimeUtilsStatic.get_time_different_format1("20110317083000", "20110315203000"));
		assertEquals(-1, DateTimeUtilsStatic.get_time_different_format1("20110315203000", "20110317083000"));
		assertEquals(0, DateTimeUtilsStatic.get_time_different_format1("not a date", "20110315203000"));
	}
}

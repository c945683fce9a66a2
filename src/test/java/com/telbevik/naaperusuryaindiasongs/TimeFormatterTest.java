/*
 * Checks that TimeFormatter.format gives m:ss or h:mm:ss from milliseconds, negatives becoming
 * 0:00; 36125000 ms is 10 h 2 min 5 s.
 */
package com.telbevik.naaperusuryaindiasongs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {

	@Test
	public void formatsMinutesAndHours() {
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("59:59", TimeFormatter.format(3599999));
		assertEquals("10:02:05", TimeFormatter.format(36125000));
	}
}

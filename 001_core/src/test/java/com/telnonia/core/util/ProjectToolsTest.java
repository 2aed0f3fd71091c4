/*
 * Checks ProjectTools: D maps to device23, a numeric iccid to iccid12, and one with letters to
 * iccid0. A six-character iccid throws StringIndexOutOfBoundsException. Iccid prefixes map to
 * operator names, and an unknown prefix maps to an empty string.
 */
package com.telnonia.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ProjectToolsTest {

	@Test
	void tableNamesAndOperator() {
		assertEquals("device23", ProjectTools.getTableNameBySN("866447060064983"));
		assertEquals("iccid12", ProjectTools.getTableNameByIccid("89860321234567890123"));
		assertEquals("iccid0", ProjectTools.getTableNameByIccid("8986032123456789ABCD"));
		assertThrows(StringIndexOutOfBoundsException.class, () -> ProjectTools.getTableNameByIccid("898603"));
		assertEquals("中国移动", ProjectTools.getOprtStr("898607"));
		assertEquals("中国联通", ProjectTools.getOprtStr("898609"));
		assertEquals("中国电信", ProjectTools.getOprtStr("898611"));
		assertEquals("", ProjectTools.getOprtStr("898605"));
	}
}

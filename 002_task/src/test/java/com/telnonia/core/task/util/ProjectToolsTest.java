/*
 * Checks ProjectTools' string rules: what counts as empty, the device and ICCID shard table names,
 * including their failures on bad input, and the operator code taken from an ICCID.
 */
package com.telnonia.core.task.util;

import static com.telnonia.core.task.util.ProjectTools.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ProjectToolsTest {

	@Test
	void rules() {
		// The literal text "null" counts as empty, like null and "".
		assertTrue(isEmptyStr(null) && isEmptyStr("") && isEmptyStr("null"));
		// Blank is not empty: a single space is a value.
		assertFalse(isEmptyStr(" "));
		// sn % 32; iccid characters 16..18 % 32, iccid0 when they are no number
		assertEquals("device31", getTableNameBySN("861323160007039"));
		// A serial number that is not all digits throws rather than falling back to a default
		// table.
		assertThrows(NumberFormatException.class, () -> getTableNameBySN("86a"));
		assertEquals("iccid27", getTableNameByIccid("89860312345678901234"));
		// An ICCID whose characters 16..18 are not digits falls back to iccid0 instead of
		// throwing.
		assertEquals("iccid0", getTableNameByIccid("8986031234567890AB34"));
		// An ICCID shorter than 19 characters throws, since characters 16..18 do not exist.
		assertThrows(StringIndexOutOfBoundsException.class, () -> getTableNameByIccid("898603"));
		assertEquals("46000", getOprtStr("89860712345678901234"));
		assertEquals("46001", getOprtStr("89860912345678901234"));
		assertEquals("46003", getOprtStr("89861112345678901234"));
		// An unmatched operator code gives an empty string, not null.
		assertEquals("", getOprtStr("89865012345678901234"));
	}
}

package com.telnonia.core.task.act;

import static com.telnonia.core.task.JobDb.day;
import static com.telnonia.core.task.JobDb.exec;
import static com.telnonia.core.task.JobDb.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * ActionClear, CdrClear and UCdrClear: dated tables prefix + MMdd + N. Old days are made here; today's
 * tables are only counted, never touched.
 */
class TableRollTest {

	static int count(String schema, String prefix, String mmdd) {
		return Integer.parseInt(get("mifi", "select count(*) from information_schema.tables where table_schema='"
				+ schema + "' and table_name regexp '^" + prefix + mmdd + "[0-9]{1,2}$'"));
	}

	/** Tables of the day `back` days ago and all but the last of tomorrow's are there before main runs. */
	static void roll(String source, String schema, int back, int n, Runnable main, String... prefixes) {
		String old = day(-back, "MMdd"), tmr = day(1, "MMdd"), today = day(0, "MMdd");
		int[] todays = new int[prefixes.length];
		for (int p = 0; p < prefixes.length; p++) {
			todays[p] = count(schema, prefixes[p], today);
			for (int i = 0; i < n; i++) {
				exec(source, "create table if not exists " + prefixes[p] + old + i + " (id int)");
			}
			exec(source, "drop table if exists " + prefixes[p] + tmr + (n - 1));
		}
		main.run();
		for (int p = 0; p < prefixes.length; p++) {
			assertEquals(0, count(schema, prefixes[p], old));
			assertEquals(n, count(schema, prefixes[p], tmr));
			assertEquals(todays[p], count(schema, prefixes[p], today));
		}
	}

	@Test
	void actionClear() {
		roll("action", "telnonia_action", 3, 6, () -> ActionClear.main(null), "sysaction", "devloction");
	}

	@Test
	void cdrClear() {
		roll("cdr", "telnonia_cdr", 7, 32, () -> CdrClear.main(null), "flowcdr");
	}

	@Test
	void uCdrClear() {
		roll("uficdr", "ufi_cdr", 7, 32, () -> UCdrClear.main(null), "flowcdr");
	}

	/** A second run the same day finds every table by TABLE_NAME: it creates nothing twice (that would throw). */
	@Test
	void secondRunLeavesTablesAsTheyAre() {
		String tmr = day(1, "MMdd");
		for (int run = 0; run < 2; run++) {
			ActionClear.main(null);
			CdrClear.main(null);
			UCdrClear.main(null);
		}
		assertEquals(6, count("telnonia_action", "devloction", tmr));
		assertEquals(32, count("telnonia_cdr", "flowcdr", tmr));
		assertEquals(32, count("ufi_cdr", "flowcdr", tmr));
	}
}

package com.telnonia.core.task.cmp;

import static com.telnonia.core.task.JobDb.exec;
import static com.telnonia.core.task.JobDb.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class IccidSyncTest {

	/** Cards of account 39 in iccidtemp get kasid 39 in their iccidN row, matched on the first 19 characters. */
	@Test
	void iccidSync() {
		exec("ufiiccid", "delete from iccid2", "delete from iccid3", "insert into iccid2(iccid,kasid) values ('89860112345678900661',12)",
				"insert into iccid3(iccid,kasid) values ('89860112345678900331',12)", "delete from iccidtemp",
				"insert into iccidtemp(iccid,kasid) values ('898601123456789006619',39),('89860112345678900331',38)");
		IccidSync.main(null);
		assertEquals("39,12", get("ufiiccid", "select concat_ws(',',(select kasid from iccid2),(select kasid from iccid3))"));
	}
}

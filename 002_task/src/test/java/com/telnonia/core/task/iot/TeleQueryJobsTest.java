/*
 * Runs the telecom query jobs and the helpers in TeleTools and ISPuse against web stubs. WebStubs
 * starts before each test and stops after it. The kas accounts are seeded once for the whole
 * class. The job tests write cards into the ufiiccid or mifi databases, run a job's main, and
 * compare the columns the job writes with the usage the stubs report. queryApiRules calls the
 * helpers directly, with a refused account and a valid one.
 */
package com.telnonia.core.task.iot;

import static com.telnonia.core.task.JobDb.clearShards;
import static com.telnonia.core.task.JobDb.col;
import static com.telnonia.core.task.JobDb.exec;
import static com.telnonia.core.task.JobDb.out;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.task.cmp.CmpJobsTest;
import com.telnonia.core.task.iot.telecom.Operator;
import com.telnonia.core.task.iot.telecom.TeleTools;
import com.telnonia.stubs.WebStubs;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs on the telecom query API against the stand-in of stubs/telequery.json and kas rows matching its accounts. */
public class TeleQueryJobsTest {

    /**
     * Characters 16..18 of these ICCIDs are 101, 102, 104 and 105. Taken mod 32, as
     * ProjectToolsTest checks, they give shards iccid5, 6, 8 and 9, the tables that
     * ispUseWritesTheMonthUse inserts into.
     */
    static final String A = "89861100000000001012", B = "89861100000000001020", D = "89861100000000001046", E = "89861100000000001053";

    @BeforeAll
    static void accounts() {
        // Runs once, before any test, so every test reads the same account rows, including account
        // 10, which queryApiRules expects to be accepted.
        CmpJobsTest.seedKas();
    }

    @BeforeEach
    void start() throws Exception {
        // Starting the stubs per test means every test, including the refusal checks, finds the
        // stubbed API up.
        WebStubs.start();
    }

    @AfterEach
    void stop() {
        WebStubs.stop();
    }

    @Test
    void cpe5gPrintsTheMonthUseInMB() {
        // out captures what the job prints. Each line pairs an access number with its month use.
        String out = out(() -> CPE5G.main(new String[0]));
        assertTrue(out.contains("key = 1410000000001, value = 300") && out.contains("key = 1410000000002, value = 50"), out);
    }

    @Test
    void ispUseWritesTheMonthUse() {
        // Removes rows left by earlier runs, by kasid or by ICCID, so the inserts below cannot hit
        // a duplicate.
        clearShards("ufiiccid", "iccid", " WHERE kasid IN (1,6,8) OR iccid IN ('" + A + "','" + B + "','" + D + "','" + E + "')");
        // A and B are under kasid 1, D under 6 and E under 8. Each sits in the shard its ICCID
        // maps to.
        exec("ufiiccid", "INSERT INTO iccid5 (iccid, kasid, access_number) VALUES ('" + A + "',1,'1410000000001')",
                "INSERT INTO iccid6 (iccid, kasid, access_number) VALUES ('" + B + "',1,'1410000000002')",
                "INSERT INTO iccid8 (iccid, kasid, access_number) VALUES ('" + D + "',6,'1410000000004')",
                "INSERT INTO iccid9 (iccid, kasid, access_number) VALUES ('" + E + "',8,'1410000000005')");
        ISPuse.main(new String[0]);
        // 300 and 50 are the same month uses that CPE5G prints for access numbers 1410000000001
        // and 1410000000002.
        assertEquals(List.of(300L), col("ufiiccid", "SELECT ispused FROM iccid5 WHERE iccid='" + A + "'"));
        assertEquals(List.of(50L), col("ufiiccid", "SELECT ispused FROM iccid6 WHERE iccid='" + B + "'"));
        // kasid 6 through account 4, kasid 8 through account 5
        assertEquals(List.of(100L), col("ufiiccid", "SELECT ispused FROM iccid8 WHERE iccid='" + D + "'"));
        assertEquals(List.of(200L), col("ufiiccid", "SELECT ispused FROM iccid9 WHERE iccid='" + E + "'"));
    }

    @Test
    void simRealNameCheckMarksRealNamedCards() {
        // Resets uid 320 to two unmarked cards, so a 1 afterwards can only come from the job.
        exec("mifi", "DELETE FROM appusericcid WHERE uid=320",
                "INSERT INTO appusericcid (uid, devid, iccid3, state3) VALUES (320,'d1','" + A + "',0),(320,'d2','" + B + "',0)");
        SimRealNameCheck.main(new String[0]);
        // Ordered by iccid3, A sorts before B. So A is expected real-named and B left at 0.
        assertEquals(List.of(1, 0), col("mifi", "SELECT state3 FROM appusericcid WHERE uid=320 ORDER BY iccid3"));
    }

    @Test
    void queryApiRules() {
        // a wrong password and sign are refused
        Operator bad = new Operator();
        bad.setUser("tq-user-10");
        bad.setSecretkey("wrong");
        bad.setCustNumber("");
        TeleTools.account.put(99, bad);
        // Passes the first 19 of A's 20 digits. With the wrong secret, the result is 0.
        assertEquals(0, TeleTools.getrealName(99, A.substring(0, 19)));
        // The month is the first six characters of longtime, year then month. A refused account
        // yields an empty map.
        assertEquals(Map.of(), ISPuse.syc(99, "1410000000001", DateTimeUtil.longtime().substring(0, 6)));
        // Removes account 99 from the shared static map, so it does not reach later tests.
        TeleTools.account.remove(99);
        assertEquals(1, TeleTools.getrealName(10, A.substring(0, 19)));
        // pages of 20 numbers
        List<String> l = IntStream.range(0, 45).mapToObj(String::valueOf).toList();
        // Page 1 of size 20 holds elements 20..39. Page 2 holds only the 5 left over, 40..44.
        assertEquals(l.subList(20, 40), ISPuse.getaccess_number20(20, 1, l));
        assertEquals(l.subList(40, 45), ISPuse.getaccess_number20(20, 2, l));
    }
}

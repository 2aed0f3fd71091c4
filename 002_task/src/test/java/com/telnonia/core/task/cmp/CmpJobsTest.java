/*
 * Runs the telecom card platform jobs against the endpoints that WebStubs serves, with kas rows
 * seeded to match their accounts. WebStubs is started before each test and stopped after it, and
 * seedKas runs once for the class. Tests seed card and device rows, run a job's main, some of them
 * through runCut, and then read the rows back with col and row. Several tests then change the
 * state and run the job again, to show what a failed call or a missing row leaves behind.
 */
package com.telnonia.core.task.cmp;

import static com.telnonia.core.task.JobDb.cdrTables;
import static com.telnonia.core.task.JobDb.col;
import static com.telnonia.core.task.JobDb.exec;
import static com.telnonia.core.task.JobDb.out;
import static com.telnonia.core.task.JobDb.row;
import static com.telnonia.core.task.JobDb.runCut;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnonia.core.task.act.UCdrClear;
import com.telnonia.core.task.iot.telecom.Operator;
import com.telnonia.core.task.util.ProjectTools;
import com.telnonia.stubs.WebStubs;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The telecom card platform jobs against the stand-in of stubs/cmp.json and kas rows matching its accounts. */
public class CmpJobsTest {

    /**
     * The first 19 characters of A are what AuthStatus is asked about.
     */
    static final String A = "89861100000000001012", B = "89861100000000001020", C = "89861100000000001038";

    @BeforeAll
    static void accounts() {
        seedKas();
    }

    @BeforeEach
    void start() throws Exception {
        WebStubs.start();
    }

    @AfterEach
    void stop() {
        WebStubs.stop();
    }

    @Test
    void telecomCmpMarksRealNamedCards() {
        exec("mifi", "DELETE FROM appusericcid WHERE uid=324",
                "INSERT INTO appusericcid (uid, devid, iccid3, state3) VALUES (324,'d1','" + A + "',0),(324,'d2','" + B + "',0)");
        exec("simp", "DELETE FROM sim WHERE iccid IN ('" + A + "','" + B + "')", "INSERT INTO sim (iccid) VALUES ('" + A + "'),('" + B + "')");
        // Only A is expected to turn state3 to 1 and get the real-name remark in sim; B keeps
        // state3 0 and a NULL remark.
        TelecomCMP.main(new String[0]);
        assertEquals(List.of(1, 0), col("mifi", "SELECT state3 FROM appusericcid WHERE uid=324 ORDER BY iccid3"));
        assertEquals(Arrays.asList("个人实名", null), col("simp", "SELECT remks FROM sim WHERE iccid IN ('" + A + "','" + B + "') ORDER BY iccid"));
        WebStubs.stop(); // the platform unreachable: B stays as it is
        // With the endpoints down, the second run must leave both state3 values where the first
        // run put them.
        TelecomCMP.main(new String[0]);
        assertEquals(List.of(1, 0), col("mifi", "SELECT state3 FROM appusericcid WHERE uid=324 ORDER BY iccid3"));
    }

    @Test
    void mainPrintsTheFlowOfAnEarlierMonth() {
        // Main's printed output is captured, and the flow reported for this access number must
        // appear in it.
        assertTrue(out(() -> Main.main(new String[0])).contains("1410000000001=812.5"));
    }

    @Test
    void ispQryFlowBillsTheFlowSinceTheLastQuery() throws Exception {
        seedTemp();
        String a = seedDevice("860000000000101", A), b = seedDevice("860000000000102", B), c = seedDevice("860000000000103", C);
        runCut(() -> ISPQryFlow.main(new String[0]));
        // A: 300.5 MB now, 100 before, so 200.5 MB; B: 50 now, 80 before: the month began again, so all 50
        assertEquals(List.of(100.0, 205312.0), row("uficdr", "SELECT lastdata, datause FROM " + a + " WHERE devid='860000000000101'"));
        assertEquals(List.of(80.0, 51200.0), row("uficdr", "SELECT lastdata, datause FROM " + b + " WHERE devid='860000000000102'"));
        // C's flowAmount is 0 both before and after, so no billing row is written for it.
        assertEquals(List.of(), col("uficdr", "SELECT id FROM " + c + " WHERE devid='860000000000103'"));
        assertEquals(List.of(300.5, 50.0, 0.0), col("ufiiccid", "SELECT flowAmount FROM iccidtemp WHERE kasid=1 ORDER BY iccid"));
        // A's iccid row, deleted by seedDevice, is rebuilt with the device's orgid 7, its devid
        // and kasid 1.
        assertEquals(List.of(7, "860000000000101", 1), row("ufiiccid", "SELECT orgid, devid, kasid FROM iccid5 WHERE iccid='" + A + "'"));
        // A's device row gone: A is passed over, the others still run
        exec("mifidevice", "DELETE FROM " + ProjectTools.getTableNameBySN("860000000000101") + " WHERE devid='860000000000101'");
        // B is set to 10, so getting 50 back proves the second run still reached B after skipping
        // A.
        exec("ufiiccid", "UPDATE iccidtemp SET flowAmount=10 WHERE iccid='" + B + "'");
        runCut(() -> ISPQryFlow.main(new String[0]));
        assertEquals(List.of(300.5, 50.0, 0.0), col("ufiiccid", "SELECT flowAmount FROM iccidtemp WHERE kasid=1 ORDER BY iccid"));
    }

    @Test
    void qryRealNameWritesRealState() throws Exception {
        seedTemp();
        // The argument "1" selects kas account 1; B's NULL realstate and C's must be filled from
        // the platform's answer.
        runCut(() -> QryRealName.main(new String[] {"1"}));
        assertEquals(List.of("已实名", "未实名", "已实名"), col("ufiiccid", "SELECT realstate FROM iccidtemp WHERE kasid=1 ORDER BY iccid"));
    }

    @Test
    void qrySimInfoWritesCardState() throws Exception {
        seedTemp();
        runCut(() -> QrySimInfo.main(new String[] {"1"}));
        assertEquals(List.of("在用", "在用", "停机"), col("ufiiccid", "SELECT cardstate FROM iccidtemp WHERE kasid=1 ORDER BY iccid"));
    }

    @Test
    void telecomSimTaskStopsResumesAndClears() throws Exception {
        seedTemp();
        exec("mifi", "DELETE FROM simtask", "INSERT INTO simtask (iccid, accessNumber, optask, kasid) VALUES ('" + A + "','1410000000001',1,1)");
        exec("ufiiccid", "DELETE FROM simtask", "INSERT INTO simtask (iccid, accessNumber, optask, kasid) VALUES "
                + "('" + C + "','1410000000003',2,1),('" + A + "','1410000000001',3,1)");
        runCut(() -> TelecomSimTask.main(new String[0]));
        // Every task row, in both simtask tables, must end with state 1 and result 1.
        assertEquals(List.of("11"), col("mifi", "SELECT CONCAT(state, resut) FROM simtask"));
        assertEquals(List.of("11", "11"), col("ufiiccid", "SELECT CONCAT(state, resut) FROM simtask"));
        // A's realstate was seeded as 已实名 and must read 未实名 after the tasks run.
        assertEquals(List.of("未实名"), col("ufiiccid", "SELECT realstate FROM iccidtemp WHERE iccid='" + A + "'"));
        // Statuses come back in the order the access numbers were asked for.
        assertEquals("[停机, 在用]", TelecomCMP.batchQrySimInfo(1, List.of("1410000000001", "1410000000003")).stream().map(m -> m.get("simStatus")).toList().toString());
        assertEquals(30001, TelecomCMP.AuthStatus(1, A.substring(0, 19)));
    }

    @Test
    void platformRules() {
        // a wrong sign is refused and changes nothing
        Operator bad = new Operator();
        bad.setUser("cmp-key-1");
        bad.setSecretkey("wrong");
        bad.setCustNumber("C0001");
        // TelecomCMP.account is static and shared, so entry 99 is removed again once its calls are
        // done.
        TelecomCMP.account.put(99, bad);
        // With the right key and customer number but a wrong secret, each call returns an empty
        // list or 0.
        assertEquals(List.of(), TelecomCMP.qryRealNameStatus(99, List.of("1410000000001")));
        assertEquals(0, TelecomCMP.disabledNumberService(99, "1410000000002", 19));
        assertEquals(0, TelecomCMP.ClearAuth(99, A));
        TelecomCMP.account.remove(99);
        // The same card gives 30005 here but 30001 at the end of
        // telecomSimTaskStopsResumesAndClears, where the tasks ran first.
        assertEquals(30005, TelecomCMP.AuthStatus(1, A.substring(0, 19)));
        // pages of 100 numbers
        List<String> l = IntStream.range(0, 250).mapToObj(String::valueOf).toList();
        // Page numbers count from 0: page 1 is items 100 to 199, and page 2 holds only the
        // remaining 50.
        assertEquals(l.subList(100, 200), ISPQryFlow.getaccess_number100(100, 1, l));
        assertEquals(l.subList(200, 250), ISPQryFlow.getaccess_number100(100, 2, l));
    }

    static void seedTemp() {
        // The flowAmount values are the earlier readings that ISPQryFlow subtracts from: 100 for
        // A, 80 for B and 0 for C.
        exec("ufiiccid", "DELETE FROM iccidtemp WHERE kasid=1", "INSERT INTO iccidtemp (iccid, access_number, kasid, flowAmount, realstate) VALUES "
                + "('" + A + "','1410000000001',1,100,'已实名'),('" + B + "','1410000000002',1,80,NULL),('" + C + "','1410000000003',1,0,NULL)");
    }

    /** The kas rows of the accounts in stubs/cmp.json (1, 38) and stubs/telequery.json (2, 3, 4, 5, 10). */
    public static void seedKas() {
        // Accounts 1 and 38 carry a customer number and simtype 1 or 2; the others have an empty
        // customer number and simtype 0. All are isp 3.
        exec("mifi", "DELETE FROM kas WHERE id IN (1,2,3,4,5,10,38)", "INSERT INTO kas (id, app_key, app_screct, custnumber, simtype, isp) VALUES "
                + "(1,'cmp-key-1','cmp-secret-1','C0001',1,3),(38,'cmp-key-38','cmp-secret-38','C0038',2,3),(2,'tq-user-2','tq-secret-2','',0,3),"
                + "(3,'tq-user-3','tq-secret-3','',0,3),(4,'tq-user-4','tq-secret-4','',0,3),(5,'tq-user-5','tq-secret-5','',0,3),(10,'tq-user-10','tq-secret-10','',0,3)");
    }

    /** A device sn (orgid 7, devgrpid 3) holding card iccid, with no iccidN row; returns its flowcdr table of today (all 32 emptied). */
    public static String seedDevice(String sn, String iccid) throws Exception {
        // The device's shard table is chosen from its sn.
        String dev = ProjectTools.getTableNameBySN(sn);
        exec("mifi", "DELETE FROM smd WHERE sn='" + sn + "' OR iccid='" + iccid + "'", "INSERT INTO smd (sn, iccid) VALUES ('" + sn + "','" + iccid + "')");
        exec("mifidevice", "DELETE FROM " + dev + " WHERE devid='" + sn + "'", "INSERT INTO " + dev + " (devid, orgid, devgrpid) VALUES ('" + sn + "',7,3)");
        // The card's iccid row is deleted so that ISPQryFlow has to write it.
        exec("ufiiccid", "DELETE FROM " + ProjectTools.getTableNameByIccid(iccid) + " WHERE iccid='" + iccid + "'");
        // The suffix is sn mod 32: 860000000000101 % 32 = 5, since 86 × 10^13 divides by 32 and
        // 101 − 96 = 5.
        return "flowcdr" + cdrTables("uficdr", UCdrClear.class) + Long.parseLong(sn) % 32;
    }
}

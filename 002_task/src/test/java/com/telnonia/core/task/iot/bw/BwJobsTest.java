/*
 * Runs the BW card platform jobs against web stubs started before each test and stopped after it.
 * Each test begins with three cards in iccidtemp, under kasid 23, 25 and 26, with flows 20, 40 and
 * 0. Each job's main runs through runCut. The test then reads back the flow, real-name state or
 * card state that the job wrote. The flow test also checks the per-device usage rows and the
 * iccid1 shard row the job fills.
 */
package com.telnonia.core.task.iot.bw;

import static com.telnonia.core.task.JobDb.col;
import static com.telnonia.core.task.JobDb.exec;
import static com.telnonia.core.task.JobDb.out;
import static com.telnonia.core.task.JobDb.row;
import static com.telnonia.core.task.JobDb.runCut;
import static com.telnonia.core.task.cmp.CmpJobsTest.seedDevice;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnonia.core.task.util.ProjectTools;
import com.telnonia.stubs.WebStubs;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The BW card platform jobs against the stand-in of stubs/bw.json. */
public class BwJobsTest {

    /**
     * The ICCIDs sort D, E, F, so every ORDER BY iccid result lists them in that order.
     */
    static final String D = "89860000000000000019", E = "89860000000000000029", F = "89860000000000000039";

    @BeforeEach
    void start() throws Exception {
        WebStubs.start();
        // Deleting by kasid before inserting gives each test the same three cards. F starts with
        // zero flow.
        exec("ufiiccid", "DELETE FROM iccidtemp WHERE kasid IN (23,25,26)", "INSERT INTO iccidtemp (iccid, access_number, kasid, flowAmount, cardstate) VALUES "
                + "('" + D + "','b1',23,20,'在用'),('" + E + "','b2',25,40,'在用'),('" + F + "','b3',26,0,'停机')");
    }

    @AfterEach
    void stop() {
        WebStubs.stop();
    }

    @Test
    void bwPrintsTheCardStatus() {
        // Only the end of the output is checked: the last card state followed by the platform's
        // line separator.
        assertTrue(out(() -> BW.main(new String[0])).endsWith("在用" + System.lineSeparator()));
    }

    @Test
    void bwQryFlowBillsTheFlowSinceTheLastQuery() throws Exception {
        // seedDevice returns the name of the table holding the device's usage row, which the
        // queries below select from.
        String d = seedDevice("860000000000201", D), e = seedDevice("860000000000202", E);
        runCut(() -> BWQryFlow.main(new String[0]));
        // D: 120 MB now, 20 before, so 100; E: 30 now, 40 before: the month began again, so all 30
        assertEquals(List.of(20.0, 102400.0), row("uficdr", "SELECT lastdata, datause FROM " + d + " WHERE devid='860000000000201'"));
        assertEquals(List.of(40.0, 30720.0), row("uficdr", "SELECT lastdata, datause FROM " + e + " WHERE devid='860000000000202'"));
        // The cards take the platform's new flows, 120 and 30. F stays at 0.
        assertEquals(List.of(120.0, 30.0, 0.0), col("ufiiccid", "SELECT flowAmount FROM iccidtemp WHERE kasid IN (23,25,26) ORDER BY iccid"));
        // D's characters 16..18 are 001, so its row is in iccid1. It gets the device's orgid and
        // devid and the card's kasid.
        assertEquals(List.of(7, "860000000000201", 23), row("ufiiccid", "SELECT orgid, devid, kasid FROM iccid1 WHERE iccid='" + D + "'"));
        // D's device row gone, then the platform unreachable: the cards keep their last flow
        exec("mifidevice", "DELETE FROM " + ProjectTools.getTableNameBySN("860000000000201") + " WHERE devid='860000000000201'");
        // E is set to 10, so the next run, made with the stubs still up, must write 30 back.
        exec("ufiiccid", "UPDATE iccidtemp SET flowAmount=10 WHERE iccid='" + E + "'");
        runCut(() -> BWQryFlow.main(new String[0]));
        // Stopping here leaves the third run without the platform. @AfterEach still calls stop
        // afterwards.
        WebStubs.stop();
        runCut(() -> BWQryFlow.main(new String[0]));
        assertEquals(List.of(120.0, 30.0, 0.0), col("ufiiccid", "SELECT flowAmount FROM iccidtemp WHERE kasid IN (23,25,26) ORDER BY iccid"));
    }

    @Test
    void bwQryRealNameWritesRealState() throws Exception {
        runCut(() -> BWQryRealName.main(new String[0]));
        // The real-name states for D, E and F, in ICCID order.
        assertEquals(List.of("已实名", "未实名", "已实名"), col("ufiiccid", "SELECT realstate FROM iccidtemp WHERE kasid IN (23,25,26) ORDER BY iccid"));
    }

    @Test
    void bwQrySimInfoWritesCardState() throws Exception {
        // Clearing cardstate first shows that the values asserted below come from the job.
        exec("ufiiccid", "UPDATE iccidtemp SET cardstate=NULL WHERE kasid IN (23,25,26)");
        runCut(() -> BWQrySimInfo.main(new String[0]));
        assertEquals(List.of("在用", "在用", "停机"), col("ufiiccid", "SELECT cardstate FROM iccidtemp WHERE kasid IN (23,25,26) ORDER BY iccid"));
    }
}

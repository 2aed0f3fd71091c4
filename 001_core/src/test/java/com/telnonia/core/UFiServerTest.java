package com.telnonia.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSONObject;
import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.util.CodecUtil;
import com.nianzai.util.DateTimeUtil;
import com.telnonia.core.tools.SKeyEnum;
import com.telnonia.core.util.ProjectTools;
import com.telnonia.stubs.RpcServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** UFiServer's main on a thread and the remote service tier stand-in, against MariaDB (device23, flowcdrMMdd23). */
class UFiServerTest {
	/**
	 * NEW is far later than the reptm 20200101000000 that device() seeds, so a report carrying it
	 * counts as newer than the stored one.
	 */
	static final String D = "866447060064983", IC = "89860321234567890123", NEW = "20991231000000";
	static Thread server;

	@BeforeAll
	static void start() throws Exception {
		RpcServer.start();
		// main runs on a thread of its own so that start can go on to poll the port. An exception
		// from main is dropped here; it shows up only as the poll timing out.
		server = new Thread(() -> {
			try {
				UFiServer.main(new String[0]);
			} catch (Exception e) {
			}
		});
		server.start();
		// Polls up to 100 times, 100 ms apart (about 10 seconds), and returns on the first
		// connection that succeeds; try-with-resources closes that probe socket at once.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", 1771)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		fail("UFiServer did not open port 1771");
	}

	@AfterAll
	static void stop() {
		// An interrupt only asks the server thread to stop; nothing waits for it to end.
		server.interrupt();
	}

	@BeforeEach
	void clean() {
		// Deletes D's rows from every table the tests write. Action rows with an empty devid are
		// also removed, because acts() counts them too.
		DAOHelper.execute("mifidevice", "delete from device23 where devid='" + D + "'");
		for (String t : new String[] {"usersuit", "devstatus", "devcrond"}) {
			DAOHelper.execute("mifi", "delete from " + t + " where devid='" + D + "'");
		}
		// For IC the iccid shard is iccid12, as ProjectToolsTest asserts.
		DAOHelper.execute("ufiiccid", "delete from " + ProjectTools.getTableNameByIccid(IC) + " where iccid='" + IC + "'");
		DAOHelper.execute("action", "delete from " + actTable() + " where devid in ('" + D + "','')");
		DAOHelper.execute("uficdr", "delete from " + cdrTable() + " where devid='" + D + "'");
	}

	static String actTable() {
		// The action table changes every four hours, so there are six a day: at 14:00 on 03-07 the
		// name is sysaction0307 followed by 14/4 = 3, that is sysaction03073.
		return "sysaction" + DateTimeUtil.currentDate("MMdd") + Integer.parseInt(DateTimeUtil.currentDate("HH")) / 4;
	}

	static String cdrTable() {
		// The fixed suffix 23 is D's shard, the same one that gives device23.
		return "flowcdr" + DateTimeUtil.currentDate("MMdd") + "23";
	}

	/**
	 * Replaces D's device row. lastdata 10 is the baseline that traffic is measured from: an
	 * Update with flow 12.5 is asserted to record 2.5, and an LZ report with monthTs 30 to record
	 * 20.0.
	 */
	static void device(int devstat, int iflimt, int limtval, int mode) {
		DAOHelper.execute("mifidevice", "delete from device23 where devid='" + D + "'");
		DAOHelper.execute("mifidevice", "insert into device23 (devid,orgid,devstat,iflimt,limtval,mode,lastdata,reptm) values ('" + D + "',5,"
				+ devstat + "," + iflimt + "," + limtval + "," + mode + ",10,20200101000000)");
	}

	/**
	 * The package runs from 2000 to 2999, so it is in effect whenever the test runs. Rows are not
	 * removed between calls within a test, so suits accumulate.
	 */
	static void suit(double remain, int limitval) {
		DAOHelper.execute("mifi", "insert into usersuit (devid,effect,invalid,remain,limitval) values ('" + D + "',20000101000000,29991231000000," + remain + "," + limitval + ")");
	}

	/**
	 * Queues a pending operation with state 0; pendingOperation shows that delivering it sets
	 * state to 1.
	 */
	static void crond(int operate, String assist) {
		DAOHelper.execute("mifi", "insert into devcrond (devid,operate,assist,state) values ('" + D + "'," + operate + ",'" + assist + "',0)");
	}

	static Map<String, Object> dev() {
		return DAOHelper.find("mifidevice", "select * from device23 where devid='" + D + "'").get(0);
	}

	static List<Object> acts() {
		// Each action row as reqact:respcd in insert order. Tests compare this list with the exact
		// sequence of calls they made.
		return DAOHelper.findOneFiled("action", "select concat(reqact,':',respcd) from " + actTable() + " where devid in ('" + D + "','') order by id");
	}

	static List<Object> cdrs() {
		return DAOHelper.findOneFiled("uficdr", "select datause from " + cdrTable() + " where devid='" + D + "' order by id");
	}

	/**
	 * Each endpoint signs a different field: Open and Get sign the devid, UpdateInfo devid plus
	 * wificount, Update and Update2 the sessid, and Close devid plus reptm.
	 */
	static String sign(String s) {
		return CodecUtil.str2md5(SKeyEnum.getSkey("ufi") + s);
	}

	/**
	 * Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException.
	 * JSONObject(true) keeps the keys in insertion order.
	 */
	static String m(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) {
			o.put(kv[i].toString(), kv[i + 1]);
		}
		return o.toJSONString();
	}

	static String open(String sign) {
		return m("c", "ufi", "devid", D, "iccid", IC, "mcc", "460", "mnc", "11", "lac", "1", "ci", "2", "hardvers", "V1.0", "mode", "2", "sign", sign);
	}

	static String update(long sessid, double flow, String reptm, String sign) {
		return m("c", "ufi", "sessid", sessid, "devid", D, "iccid", IC, "flow", flow, "reptm", reptm, "db", "-85", "ssid", "s1", "wificount", 2, "sign", sign);
	}

	/**
	 * NX and LZ reports carry no c and no sign. nx's daily_usage of 20480 is asserted to become
	 * lastdata 20.0 and a traffic record of 10.0 (20 minus the baseline of 10).
	 */
	static String nx(String sim) {
		return m("imei", D, "iccid", IC, "multi_sim", m("current_sim_id", sim), "daily_usage", 20480, "rsrp", "-90", "client_number", 1, "ssid", "nx", "password", "p");
	}

	static String lz(int slot) {
		return m("deviceId", D, "iccid", IC, "slotCurr", slot, "monthTs", 30, "network", m("signal", "-80"), "wlan", m("ssid", "lz", "key", "cGFzcw=="), "connNum", 2);
	}

	/** The answer to m as header of url (as body of /api/device/report; none when url has it as parameter). */
	static JSONObject call(String url, String m) throws Exception {
		// Paths under /api take m as the POST body. Other paths send it in header m, and nothing
		// is sent when m is null, as in get(), which puts m in the query string.
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:1771" + url));
		if (url.startsWith("/api")) {
			b.POST(HttpRequest.BodyPublishers.ofString(m));
		} else if (m != null) {
			b.header("m", m);
		}
		return JSONObject.parseObject(HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(b.build(), HttpResponse.BodyHandlers.ofString()).body());
	}

	static int code(String url, String m) throws Exception {
		return call(url, m).getIntValue("code");
	}

	@Test
	void open() throws Exception {
		device(1, 0, 0, 4);
		suit(100, 0);
		// The reply carries the mode stored on the device (4), not the mode in the report (2). The
		// card is registered under the device's orgid 5.
		JSONObject r = call("/MiFi/Open", open(sign(D)));
		assertEquals(0, r.getIntValue("code"));
		assertEquals("4", r.getJSONObject("json").getString("mode"));
		Map<String, Object> d = dev();
		assertEquals(IC, d.get("iccid"));
		assertEquals("V1.0", d.get("hardvers"));
		assertTrue(d.get("cellid").toString().contains("\"mcc\":\"460\""));
		assertEquals(5, DAOHelper.find("ufiiccid", "select orgid from " + ProjectTools.getTableNameByIccid(IC) + " where iccid='" + IC + "' and devid='" + D + "'").get(0).get("orgid"));
		assertEquals(List.of("get:0"), acts());
	}

	@Test
	void get() throws Exception {
		device(1, 0, 0, 4);
		suit(100, 0);
		// The card is already held by org 1 for device x. The Get moves it to D under orgid 5 and
		// stores the report's mode 2.
		DAOHelper.execute("ufiiccid", "insert into " + ProjectTools.getTableNameByIccid(IC) + " (iccid,orgid,devid) values ('" + IC + "',1,'x')");
		JSONObject r = call("/MiFi/Get?m=" + URLEncoder.encode(open(sign(D)), StandardCharsets.UTF_8), null);
		assertEquals(0, r.getIntValue("code"));
		assertEquals("0", r.getJSONObject("json").getString("sessid"));
		Map<String, Object> d = dev();
		assertEquals(2, d.get("mode"));
		assertEquals(IC, d.get("esim"));
		assertEquals(List.of(D), DAOHelper.findOneFiled("ufiiccid", "select devid from " + ProjectTools.getTableNameByIccid(IC) + " where iccid='" + IC + "' and orgid=5"));
		assertEquals(List.of("get:0"), acts());
	}

	@Test
	void updateInfo() throws Exception {
		device(1, 0, 0, 2);
		// After Java and JSON unescaping, the name reaches the server as literal backslash-u text.
		// apnname must hold the decoded characters.
		String apn = "{\"apn\":\"cmnet\",\"name\":\"\\\\u79fb\\\\u52a8\"}";
		assertEquals(0, code("/MiFi/UpdateInfo", m("c", "ufi", "devid", D, "iccid", IC, "wificount", 3, "ssid", "s1", "battery", 80, "apn", apn, "sign", sign(D + 3))));
		assertEquals(List.of("移动"), DAOHelper.findOneFiled("mifi", "select apnname from devstatus where devid='" + D + "' and ssid='s1' and wificount=3 and battery=80"));
		assertTrue((Long) dev().get("lastcntm") > 0);
		assertEquals(List.of("info:0"), acts());
		assertEquals(List.of("apn:cmnet"), DAOHelper.findOneFiled("action", "select pubip from " + actTable() + " where devid='" + D + "'"));
	}

	@Test
	void update() throws Exception {
		device(1, 0, 0, 2);
		DAOHelper.execute("mifi", "insert into devstatus (devid) values ('" + D + "')");
		// sessid 7 becomes lastcn, and flow 12.5 against the baseline 10 gives a traffic record of
		// 2.5.
		assertEquals(0, code("/MiFi/Update", update(7, 12.5, NEW, sign("7"))));
		assertEquals(List.of(2.5), cdrs());
		assertEquals(12.5, dev().get("lastdata"));
		assertEquals(7L, dev().get("lastcn"));
		assertEquals(List.of("-85"), DAOHelper.findOneFiled("mifi", "select sigint from devstatus where devid='" + D + "'"));
		assertEquals(List.of("update:0"), acts());
	}

	@Test
	void update2() throws Exception {
		device(1, 0, 0, 2);
		assertEquals(0, code("/MiFi/Update2", update(0, 12.5, NEW, sign("0"))));
		assertEquals(List.of("s1"), DAOHelper.findOneFiled("mifi", "select ssid from devstatus where devid='" + D + "'"));
		assertEquals(Long.valueOf(NEW), dev().get("reptm"));
		// a report not newer than the last one writes no traffic
		assertEquals(0, code("/MiFi/Update2", update(0, 20, NEW, sign("0"))));
		assertEquals(List.of(2.5), cdrs());
		assertEquals(List.of("update:0", "update:0"), acts());
	}

	@Test
	void nxUpdate() throws Exception {
		device(1, 0, 0, 2);
		assertEquals(Map.of(), call("/MiFi/NXUpdate", nx("0")));
		assertEquals(List.of(10.0), cdrs());
		assertEquals(List.of("nx"), DAOHelper.findOneFiled("mifi", "select ssid from devstatus where devid='" + D + "'"));
		assertEquals(20.0, dev().get("lastdata"));
		assertEquals(List.of("update:0"), acts());
	}

	@Test
	void lzReport() throws Exception {
		device(1, 0, 0, 2);
		// Captures System.err to check the log, and restores it in finally so that later tests
		// write to the real stream.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			assertEquals(Map.of(), call("/api/device/report", lz(1)));
		} finally {
			System.setErr(err);
		}
		// the report is logged without its Wi-Fi key
		assertTrue(log.toString().contains("LZ:updateFlow") && !log.toString().contains("cGFzcw=="));
		assertEquals(List.of(20.0), cdrs());
		assertEquals(List.of("pass"), DAOHelper.findOneFiled("mifi", "select wifipsw from devstatus where devid='" + D + "' and ssid='lz'"));
		assertEquals(List.of("update:0"), acts());
	}

	@Test
	void quoteInSsid() throws Exception {
		device(1, 0, 0, 2);
		String info = m("c", "ufi", "devid", D, "iccid", IC, "wificount", 3, "ssid", "Tom's", "sign", sign(D + 3));
		// Each of the four report formats carries an ssid containing an apostrophe. It is sent
		// twice after devstatus is emptied, so the second report meets the row the first one left.
		String[][] reports = {{"/MiFi/UpdateInfo", info}, {"/MiFi/Update2", update(0, 12.5, NEW, sign("0")).replace("s1", "Tom's")},
				{"/MiFi/NXUpdate", nx("0").replace("\"nx\"", "\"Tom's\"")}, {"/api/device/report", lz(1).replace("lz", "Tom's")}};
		for (String[] r : reports) {
			DAOHelper.execute("mifi", "delete from devstatus where devid='" + D + "'");
			call(r[0], r[1]);
			call(r[0], r[1]);
			assertEquals(List.of("Tom's"), DAOHelper.findOneFiled("mifi", "select ssid from devstatus where devid='" + D + "'"), r[0]);
		}
	}

	@Test
	void close() throws Exception {
		device(1, 0, 0, 2);
		assertEquals(0, code("/MiFi/Close", m("c", "ufi", "devid", D, "iccid", IC, "reptm", NEW, "sign", sign(D + NEW))));
		assertEquals(List.of("close:0"), acts());
	}

	@Test
	void unknownDeviceAndBadSign() throws Exception {
		// With no device row, signed Open and Update answer 501, while NX answers with action 3.
		assertEquals(501, code("/MiFi/Open", open(sign(D))));
		assertEquals(501, code("/MiFi/Update", update(0, 1, NEW, sign("0"))));
		assertEquals("3", call("/MiFi/NXUpdate", nx("0")).getString("action"));
		device(1, 0, 0, 2);
		suit(100, 0);
		// Once the device exists, every wrong signature answers 101: a bad string, a signature
		// over the wrong field, or, for Close with c other, the key of another client.
		assertEquals(101, code("/MiFi/Open", open("bad")));
		assertEquals(101, code("/MiFi/Get", open(sign(D + 1))));
		assertEquals(101, code("/MiFi/UpdateInfo", m("c", "ufi", "devid", D, "wificount", 3, "sign", sign(D))));
		assertEquals(101, code("/MiFi/Update", update(0, 1, NEW, sign("1"))));
		assertEquals(101, code("/MiFi/Update2", update(0, 1, NEW, "bad")));
		assertEquals(101, code("/MiFi/Close", m("c", "ufi", "devid", D, "reptm", NEW, "sign", sign(D))));
		assertEquals(101, code("/MiFi/Close", m("c", "other", "devid", D, "reptm", NEW, "sign", sign(D + NEW))));
		assertEquals(List.of("get:501", "update:501", "update:501", "get:101", "get:101", "info:101", "update:101", "update:101", "close:101", "close:101"), acts());
		assertEquals(List.of(), cdrs());
	}

	@Test
	void disabledAndStoppedDevice() throws Exception {
		// devstat 0 answers 502, and LZ is answered with a setnet command. devstat 2 answers 201,
		// yet the Get still stores the report's mode 2 in place of the seeded 4.
		device(0, 0, 0, 2);
		assertEquals(502, code("/MiFi/Open", open(sign(D))));
		assertEquals(502, code("/MiFi/Update", update(0, 12.5, NEW, sign("0"))));
		assertEquals("setnet", call("/api/device/report", lz(1)).getString("cmdName"));
		device(2, 0, 0, 4);
		assertEquals(201, code("/MiFi/Get", open(sign(D))));
		assertEquals(2, dev().get("mode"));
		assertEquals(201, code("/MiFi/Update2", update(0, 12.5, NEW, sign("0"))));
		assertEquals("3", call("/MiFi/NXUpdate", nx("0")).getString("action"));
		assertEquals(201, code("/MiFi/Open", open(sign(D))));
		assertEquals(2, dev().get("devstat"));
		assertEquals(List.of("get:502", "update:502", "update:502", "get:201", "update:201", "update:201", "get:201"), acts());
	}

	@Test
	void packageCheck() throws Exception {
		device(1, 0, 0, 2);
		// With no package the Open answers 201 and sets devstat to 2.
		assertEquals(201, code("/MiFi/Open", open(sign(D))));
		assertEquals(2, dev().get("devstat"));
		device(1, 0, 0, 2);
		suit(0, 64);
		assertEquals(0, code("/MiFi/Open", open(sign(D))));
		assertEquals(List.of(1, 64), List.of(dev().get("iflimt"), dev().get("limtval")));
		// From here both suits exist, since device() does not remove them. Traced results: iflimt
		// 6 becomes 5, and iflimt 2 becomes 3 with limtval 0.
		suit(100, 0);
		device(1, 6, 64, 2);
		assertEquals(0, code("/MiFi/Get", open(sign(D))));
		assertEquals(5, dev().get("iflimt"));
		device(1, 2, 64, 2);
		assertEquals(0, code("/MiFi/Open", open(sign(D))));
		assertEquals(List.of(3, 0), List.of(dev().get("iflimt"), dev().get("limtval")));
		assertEquals(List.of("get:201", "get:0", "get:0", "get:0"), acts());
	}

	@Test
	void speedLimitAndRelease() throws Exception {
		// Traced by the asserts: iflimt 1 answers 506 with info 128 and becomes 2; iflimt 5
		// answers 506 and becomes 6; iflimt 3 answers 507 and becomes 0.
		device(1, 1, 128, 2);
		JSONObject r = call("/MiFi/Update", update(0, 12.5, NEW, sign("0")));
		assertEquals(506, r.getIntValue("code"));
		assertEquals("128", r.getJSONObject("json").getString("info"));
		assertEquals(2, dev().get("iflimt"));
		device(1, 5, 128, 2);
		assertEquals(506, code("/MiFi/Update2", update(0, 12.5, NEW, sign("0"))));
		assertEquals(6, dev().get("iflimt"));
		device(1, 3, 0, 2);
		assertEquals(507, code("/MiFi/Update", update(0, 12.5, NEW, sign("0"))));
		assertEquals(0, dev().get("iflimt"));
		assertEquals(List.of("update:506", "update:506", "update:507"), acts());
	}

	@Test
	void pendingOperation() throws Exception {
		device(1, 0, 0, 2);
		crond(3, "pw2");
		// Operation 3 is delivered as 511 with its assist value in info, and its row goes to state
		// 1. The next report therefore answers 0.
		JSONObject r = call("/MiFi/Update", update(0, 12.5, NEW, sign("0")));
		assertEquals(511, r.getIntValue("code"));
		assertEquals("pw2", r.getJSONObject("json").getString("info"));
		assertEquals(List.of(1), DAOHelper.findOneFiled("mifi", "select state from devcrond where devid='" + D + "'"));
		assertEquals(0, code("/MiFi/Update", update(0, 12.5, NEW, sign("0"))));
		crond(0, "");
		// Each Update2 moves reptm one second forward, so every report is newer than the last one
		// stored.
		assertEquals(508, code("/MiFi/Update2", update(0, 13, "20991231000001", sign("0"))));
		crond(9, "");
		assertEquals(515, code("/MiFi/Update2", update(0, 13, "20991231000002", sign("0"))));
		// Each crond(5) call queues one operation, and each one answers 503 once.
		crond(5, "");
		assertEquals(503, code("/MiFi/Update", update(0, 13, NEW, sign("0"))));
		crond(5, "");
		assertEquals(503, code("/MiFi/Update2", update(0, 13, "20991231000003", sign("0"))));
		assertEquals(List.of("update:511", "update:0", "update:508", "update:515", "update:503", "update:503"), acts());
	}

	@Test
	void nxAndLzModeSwitchAndCommands() throws Exception {
		device(1, 0, 0, 4);
		// The seeded mode 4 against the reported sim 0 asks NX for action 81 with master sim 1,
		// and asks LZ to switch to slot 2.
		assertEquals(Map.of("action", "81", "master_sim_id", "1"), call("/MiFi/NXUpdate", nx("0")));
		assertEquals(JSONObject.parseObject("{cmdName:'switch',cmdParam:{slot:2}}"), call("/api/device/report", lz(1)));
		device(1, 0, 0, 2);
		// A queued operation 8 reaches NX as action 21 with the new ssid, operation 3 reaches LZ
		// as setwifi with the key, and operation 9 reaches NX as action 2.
		crond(8, "ssid2");
		assertEquals(Map.of("action", "21", "ssid", "ssid2"), call("/MiFi/NXUpdate", nx("0")));
		crond(3, "pw3");
		assertEquals(JSONObject.parseObject("{cmdName:'setwifi',cmdParam:{key:'pw3'}}"), call("/api/device/report", lz(1)));
		crond(9, "");
		assertEquals(Map.of("action", "2"), call("/MiFi/NXUpdate", nx("0")));
		assertEquals(List.of("update:514", "update:511", "update:515"), acts());
	}
}

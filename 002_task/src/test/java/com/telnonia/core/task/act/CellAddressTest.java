package com.telnonia.core.task.act;

import static com.telnonia.core.task.JobDb.clearShards;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nianzai.base.dao.util.DAOHelper;
import com.sun.net.httpserver.HttpServer;
import com.telnonia.stubs.CellService;
import com.telnonia.stubs.WebStubs;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Celladr and MiFiCelladdress against the cell-address stand-ins and the cells of stubs/cells.csv. */
public class CellAddressTest {

	@BeforeAll
	public static void start() throws Exception {
		WebStubs.start();
	}

	@AfterAll
	public static void stop() {
		WebStubs.stop();
	}

	@BeforeEach
	public void clear() {
		DAOHelper.execute("mifi", "truncate device");
		DAOHelper.execute("tools", "truncate station");
		// Only shard rows that have a cellid are deleted; the others stay.
		clearShards("mifidevice", "device", " where cellid is not null");
	}

	/** Lookup service, fallback (with a station row), lac -2 skipped, a cell nobody knows. */
	@Test
	public void celladr() {
		// Four devices: the first is answered by the lookup service, the second only by the
		// fallback, the third has lac -2, and the fourth is a cell that neither service knows. The
		// last two keep a null address.
		DAOHelper.execute("mifi", "insert into device (devid,cellid) values ('861000000000001','{\"lac\":\"4301\",\"ci\":\"20571\"}'),"
				+ "('861000000000002','{\"lac\":\"9517\",\"ci\":\"60123\"}'),('861000000000003','{\"lac\":\"-2\",\"ci\":\"20572\"}'),"
				+ "('861000000000004','{\"lac\":\"4399\",\"ci\":\"1\"}')");
		Celladr.main(new String[0]);
		assertEquals("[北京市海淀区中关村大街27号, 上海市黄浦区人民大道200号, null, null]",
				DAOHelper.findOneFiled("mifi", "select celladdress from device order by devid").toString());
		// Only the fallback's answer is stored in station, with its coordinates and mccmnc 46000.
		assertEquals("[{mccmnc=46000, lac=9517, cell=60123, lng=121.473701, lat=31.230416, address=上海市黄浦区人民大道200号}]",
				DAOHelper.find("tools", "select mccmnc,lac,cell,lng,lat,address from station").toString());
	}

	/** The lookup service answering an error with no body: Celladr asks the fallback. */
	@Test
	public void celladrLookupFails() throws Exception {
		DAOHelper.execute("mifi", "insert into device (devid,cellid) values ('861000000000001','{\"lac\":\"4301\",\"ci\":\"20571\"}')");
		WebStubs.stop();
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		s.createContext("/cell/", new CellService());
		s.createContext("/cell/getAddress.do", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
		s.start();
		try {
			Celladr.main(new String[0]);
		} finally {
			s.stop(0);
			WebStubs.start();
		}
		// The fallback gives the same address the lookup service gave in celladr.
		assertEquals("[北京市海淀区中关村大街27号]", DAOHelper.findOneFiled("mifi", "select celladdress from device").toString());
	}

	/** The same in device0..31, and a repeated URL (the same device twice) is asked for once. */
	@Test
	public void miFiCelladdress() {
		DAOHelper.execute("mifidevice", "insert into device11 (devid,cellid) values ('861000000000011','{\"lac\":\"4301\",\"ci\":\"20572\"}')");
		// device12 holds the same device twice, and so the same URL. Both rows get the address,
		// while station gets one row.
		DAOHelper.execute("mifidevice", "insert into device12 (devid,cellid) values ('861000000000012','{\"lac\":\"9517\",\"ci\":\"60124\"}'),"
				+ "('861000000000012','{\"lac\":\"9517\",\"ci\":\"60124\"}')");
		DAOHelper.execute("mifidevice", "insert into device13 (devid,cellid) values ('861000000000013','{\"lac\":\"-2\",\"ci\":\"60123\"}')");
		MiFiCelladdress.main(new String[0]);
		assertEquals("[北京市海淀区北四环西路66号]", DAOHelper.findOneFiled("mifidevice", "select celladdress from device11").toString());
		assertEquals("[上海市黄浦区南京东路300号, 上海市黄浦区南京东路300号]",
				DAOHelper.findOneFiled("mifidevice", "select celladdress from device12").toString());
		// lac -2 is skipped, so the address stays null.
		assertEquals("[null]", DAOHelper.findOneFiled("mifidevice", "select celladdress from device13").toString());
		List<Map<String, Object>> station = DAOHelper.find("tools", "select lac,cell,address,remk from station");
		// remk holds the answer's comma-joined fields, with the address in quotes.
		assertEquals("[{lac=9517, cell=60124, address=上海市黄浦区南京东路300号, remk=0,121.480539,31.235929,650,\"上海市黄浦区南京东路300号\"}]",
				station.toString());
	}
}

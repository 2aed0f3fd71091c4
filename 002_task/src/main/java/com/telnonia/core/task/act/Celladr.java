/*
 * Fills device.celladdress from the cell each device reports. Every device row with a cellid holds
 * JSON whose lac and ci fields are sent to a first lookup service. A reply with code 0 supplies
 * the address directly. Otherwise a second service returns CSV; a good reply is stored as a
 * station row on the tools source and its address written to the device.
 */
package com.telnonia.core.task.act;

import com.alibaba.fastjson.JSONObject;
import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.http.HttpUtil;
import com.nianzai.util.Tools;
import com.telnonia.core.task.dao.MifiBaseDao;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Celladr {
	
	private static final Log log = LogFactory.getLog(Celladr.class);
	
	public static void main(String[] args) {
		
		String sql = "select devid,cellid from device where cellid is not null";
		log.info(sql);
		List<Map<String, Object>> list = MifiBaseDao.getMapList(sql);
		
		log.info(list.size()+"条");
		cell(list);
	}
	
	public static void cell(List<Map<String, Object>> list){
		
		int k = 0;
		for(Map<String, Object> map: list){
			k++;
			// Prints a running count of processed rows to standard output.
			System.out.println(k);
			String devid = map.get("devid").toString();
			String cell = map.get("cellid").toString();
			JSONObject json = JSONObject.parseObject(cell);
			String lac = json.getString("lac");
			String cellid = json.getString("ci");
			// -2 in either field means no usable cell id, so no request is made for that device.
			if(lac.equals("-2") || cellid.equals("-2")){
				continue;
			}
			String ke = lac+","+cellid;
			String url = "http://cell.example/cell/getAddress.do?devid="+devid+"&lac="+ke;
			
			JSONObject cells = null;
			try {
				cells = JSONObject.parseObject(HttpUtil.getContent(url, "utf-8").trim());
			} catch (RuntimeException e) {
				// No answer, or no JSON in it: the fallback is asked as for an unknown cell.
				log.warn(url + ": " + e);
			}
			// A missing reply, a body that is not JSON, or a code other than 0 all fall through to
			// the second service.
			if(cells != null && 0 == cells.getIntValue("code"))
			{
				String address = cells.getString("data");
				String sued = "update device set celladdress='"+sqlEscape(address)+"' where devid='"+sqlEscape(devid)+"'";
				MifiBaseDao.execSql(sued);
				continue;
			}
			url = "http://vip.cellocation.com/cell/YOUR_API_KEY.php?mcc=460&mnc=0&lac="+lac+"&ci="+cellid+"&output=csv";
			// Unlike the first request this one is not wrapped, so an exception here ends the
			// whole loop.
			String html = HttpUtil.getContent(url, "utf-8").trim();
			if(!Tools.isEmpty(html)){
				String[] cc = html.split(",");
				// The reply must start with status 0 and have at least five fields; fields 1 and 2
				// are taken as longitude and latitude and field 4 as the address.
				if(cc.length > 4 && cc[0].equals("0")){
					String lng = cc[1];
					String lat = cc[2];
					
					String address = cc[4].replaceAll("\"", "");
					String ins = "insert station(mccmnc,lac,cell,lng,lat,address,remk) VALUES ('46000','"+sqlEscape(lac)+"','"+sqlEscape(cellid)+"','"+sqlEscape(lng)+"','"+sqlEscape(lat)+"','"+sqlEscape(address)+"','"+sqlEscape(html)+"')";
					DAOHelper.execute("tools", ins);
					String sued = "update device set celladdress='"+sqlEscape(address)+"' where devid='"+sqlEscape(devid)+"'";
					MifiBaseDao.execSql(sued);
				}
			}
		}
	}
	
	// Escapes text from devices and the location services for use inside a quoted SQL literal
	private static String sqlEscape(String value){
		// Backslashes are doubled before quotes, so a'b becomes a''b and a\b becomes a\\b; null
		// passes through and is then concatenated as the text null.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}

}

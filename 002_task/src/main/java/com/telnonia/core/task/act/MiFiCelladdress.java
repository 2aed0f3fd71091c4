/*
 * Fills device celladdress from stored cell identifiers. main reads each numbered device table on
 * mifidevice and passes rows with a non-null cellid to cell. cell parses lac and ci from that JSON
 * and asks a first HTTP lookup for the address. If that gives none, it uses a CSV lookup whose
 * result is also stored as a station row on the tools source.
 */
package com.telnonia.core.task.act;

import com.alibaba.fastjson.JSONObject;
import com.nianzai.base.dao.util.DAOHelper;
import com.nianzai.http.HttpUtil;
import com.nianzai.util.Tools;
import com.telnonia.core.task.util.ProjectConstants;
import com.telnonia.core.task.util.ProjectTools;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MiFiCelladdress {

	private static final Log log = LogFactory.getLog(MiFiCelladdress.class);
	/**
	 * Values are always empty strings, and the map lives for the whole run, so it spans every
	 * table main visits.
	 */
	private static Map<String, String> usedurl = new TreeMap<String, String>(); // 记录已经使用的URL，避免重复，key=urlinfo
	public static void main(String[] args) {
		for (int i = 0; i < ProjectConstants.CDR_NUM; i++) {
			String sql = "select devid,cellid from device" + i + " where cellid is not null";
			log.info(sql);
			List<Map<String,Object>> list = DAOHelper.find("mifidevice",sql);
			log.info(list.size() + "条");
			if(list.size() > 0){
				cell(list);
			}
		}
	}

	/**
	 * 根据基站信息查询地址并更新设备的celladdress
	 */
	public static void cell(List<Map<String,Object>> list){
		// k only numbers rows on standard output. An exception in one row, including a failed
		// second lookup, is logged and the loop moves on.
		int k = 0;
		for(Map<String,Object> map : list){
			k++;
			System.out.println(k);
			String devid = map.get("devid").toString();
			String cell = map.get("cellid").toString();
			try{
				JSONObject json=JSONObject.parseObject(cell);
				String lac=json.getString("lac");
				String cellid=json.getString("ci");
				// lac and ci must both be non-empty and not '0', 'null' or '-2', and devids with
				// the listed prefixes are never looked up.
				if(lac!=null&&!lac.equals("")&&!lac.equals("0")&&!lac.equals("null")&&!lac.equals("-2")
						&&cellid!=null&&!cellid.equals("")&&!cellid.equals("0")&&!cellid.equals("null")&&!cellid.equals("-2")
						&& !devid.startsWith("86822705") && !devid.startsWith("8639200") && !devid.startsWith("86164505")){
					String ke=lac+","+cellid;
					String url = "http://cell.lookup.example/cell/getAddress.do?devid="+devid+"&lac="+ke;
					// The key holds devid, lac and ci, so one device with one cell is looked up
					// only once per run.
					if(usedurl.containsKey(url)){
						log.info("重复URL:"+url);
						continue;
					}else{
						usedurl.put(url, "");
					}
					JSONObject cells=null;
					try{
						cells=JSONObject.parseObject(HttpUtil.getContent(url, "utf-8").trim());
					}catch(RuntimeException e){
						// 第一个接口无应答或返回的不是JSON时同样改查cellocation
						log.warn(url+": "+e);
					}
					// Code 0 means the data field holds the address written to the device's
					// numbered table.
					if(cells!=null&&0==cells.getIntValue("code")){
						String address = cells.getString("data");
						String sued = "update "+ProjectTools.getTableNameBySN(devid)+" set celladdress='"+sqlEscape(address)+"' where devid='"+devid+"'";
						DAOHelper.execute("mifidevice",sued);
					}else{
						// 第一个接口未返回地址时改查cellocation
						url = "http://vip.cellocation.com/cell/API_KEY.php?mcc=460&mnc=0&lac="+lac+"&ci="+cellid+"&output=csv";
						String html = HttpUtil.getContent(url, "utf-8").trim();
						log.info(url);
						if(!Tools.isEmpty(html)){
							String[] cc=html.split(",");
							// The reply needs more than four comma-separated fields with '0'
							// first. Fields 1, 2 and 4 become lng, lat and address, the last with
							// double quotes removed; e.g. '0,a,b,c,"d"' gives address d.
							if(cc.length>4&&cc[0].equals("0")){
								String lng=cc[1];
								String lat=cc[2];
								String address=cc[4].replaceAll("\"", "");
								String ins ="insert station(mccmnc,lac,cell,lng,lat,address,remk) VALUES ('46000',"+
										"'"+sqlEscape(lac)+"','"+sqlEscape(cellid)+"','"+sqlEscape(lng)+"','"+sqlEscape(lat)+"','"+sqlEscape(address)+"','"+sqlEscape(html)+"')";
								DAOHelper.execute("tools",ins);
								String sued = "update "+ProjectTools.getTableNameBySN(devid)+" set celladdress='"+sqlEscape(address)+"' where devid='"+devid+"'";
								DAOHelper.execute("mifidevice",sued);
							}
						}
					}
				}
			}catch(Exception e){
				log.error(Tools.getExceptionMessage(e));
			}
		}
	}

	/**
	 * 转义外部返回内容中的反斜杠和单引号，以便放入SQL字符串
	 */
	private static String sqlEscape(String value){
		// Doubles backslashes and single quotes, so it's becomes it''s; null is returned as is.
		if(value==null){
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}
}

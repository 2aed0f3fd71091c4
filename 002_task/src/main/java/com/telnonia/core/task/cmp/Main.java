/*
 * Makes one TelecomCMP.batchQryFlowByMonth call with index 38, one fixed access number and a fixed
 * month string, then prints each returned accessNumber=flowAmount pair. Nothing is written to any
 * database.
 */
package com.telnonia.core.task.cmp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Main {
	public static void main(String[] args) {
		List<String> accessNumbers=new ArrayList<String>();
		accessNumbers.add("1410000000001");
		List<Map<String,String>> fllist=TelecomCMP.batchQryFlowByMonth(38, accessNumbers, "202406");
		for (Map<String, String> m : fllist) {
			String accessNumber=m.get("accessNumber");
			String flowAmount=m.get("flowAmount");
			System.out.println(accessNumber+"="+flowAmount);
		}
	}
}

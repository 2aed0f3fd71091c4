/*
 * Sends a fixed comma-separated list of access numbers with the current month to ISPuse.syc under
 * index 3, then prints each returned number with its value divided by 1024.
 */
package com.telnonia.core.task.iot;

import com.nianzai.util.DateTimeUtil;

import java.util.Map;

public class CPE5G {

	public static void main(String[] args) {

		String monthDate = DateTimeUtil.longtime().substring(0, 6);

		// 接入号码中间用逗号“,”隔开
		String access_number = "1410000000001,1410000000002,1410000000003,1410000000004,1410000000005,1410000000006,1410000000007,1410000000008";

		Map<String, String> resu = ISPuse.syc(3, access_number, monthDate);
		for (Map.Entry<String, String> entry : resu.entrySet()) {
			String an = entry.getKey();
			String v = entry.getValue();
			// Integer division truncates, so a value of 3000 prints as 2.
			v = String.valueOf(Long.parseLong(v) / 1024);
			System.out.println("key = " + an + ", value = " + v);
		}

	}

}

/*
 * Declares one operation: take a JSON traffic report and return a View.
 */
package com.telnonia.core.service;

import com.telnonia.core.entity.View;

public interface BillService {
	/**
	 * 上报流量
	 */
	public View updateFlow(String json);
}

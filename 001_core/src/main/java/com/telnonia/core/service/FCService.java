package com.telnonia.core.service;

import com.telnonia.core.entity.View;

/**
 * Declares four operations, each taking JSON text and returning a View.
 */
public interface FCService {
	public View getSimCard(String json);
	
	public View updateInfo(String json);

	public View close(String json);
	
	public View open(String json);
}

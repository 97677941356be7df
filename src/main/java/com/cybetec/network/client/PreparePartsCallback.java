package com.cybetec.network.client;

import com.cybetec.network.client.part.Part;

import java.util.List;

public interface PreparePartsCallback {
	/**
	 * Called inside the task's run, before the request is sent.
	 */
	List<Part> prepareParts();
}

/*
 * Holds three fixed identifiers in a public, mutable static list that is filled when the class
 * first loads.
 */
package com.telnonia.core.task.act;

import java.util.ArrayList;
import java.util.List;

public class Monitor {
	public static List<String> notclose=new ArrayList<String>();
	static{
		notclose.add("50012304150075");
		notclose.add("50012304150085");
		notclose.add("50012304150045");
	}
}

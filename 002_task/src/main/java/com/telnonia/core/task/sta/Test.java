/*
 * Holds an empty main method that does nothing when run.
 */
package com.telnonia.core.task.sta;

public class Test {
	public static void main(String[] args) {
	}
}

// Stand-in for the engine's script VM (not rebuilt): it records and prints each call it is handed.
package com.quadetia.engine.script;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ScriptVM {
	/** Each call as {func, param}, in order. */
	public static final List<int[]> calls = new CopyOnWriteArrayList<int[]>();

	public static void call(int func, int param) {
		calls.add(new int[] { func, param });
		System.out.println("script call " + func + "(" + param + ")");
	}
}

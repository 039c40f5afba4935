/*
 * Debug launcher that runs the debugger with input/debugconf.json, resolved under
 * datanet-router-backend unless the working directory path already contains that name; any failure
 * prints a stack trace.
 */
package org.syrorio.datanet;

import java.io.File;

import org.syrorio.sc.debugger.DebugMain;

public class DebugGlobalRouter {
	public static void main(String[] args) {
		try {
			File f = new File("./");
			if (!f.getAbsolutePath().contains("datanet-router-backend"))
				f = new File("./datanet-router-backend");
			DebugMain.runWithConf(new File(f, "./input/debugconf.json").getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

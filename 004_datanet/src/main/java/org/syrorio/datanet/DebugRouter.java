/*
 * Debug launcher that runs the debugger with batchDeploy/Router-single.json, resolved under
 * datanet-router-backend unless the working directory path already contains that name.
 */
package org.syrorio.datanet;

import java.io.File;

import org.syrorio.sc.debugger.DebugMain;

public class DebugRouter {
	public static void main(String[] args) {
		try {
			File f = new File("./");
			if (!f.getAbsolutePath().contains("datanet-router-backend"))
				f = new File("./datanet-router-backend");
			DebugMain.runWithConf(new File(f, "./batchDeploy/Router-single.json").getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

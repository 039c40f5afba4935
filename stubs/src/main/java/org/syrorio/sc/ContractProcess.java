// Stand-in for the contract engine's running process: the contract host (sc.debugger.DebugMain)
// sets the name of this contract's data folder from its conf.
package org.syrorio.sc;

public class ContractProcess {
    public static String contractDir = "contract";

    public static String getContractDir() {
        return contractDir;
    }
}

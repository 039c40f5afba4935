// Stand-in for the contract engine's join rule of a DDO operation, read by Gson from the
// "joinInfo" access rules: a built-in merge (useDefault) or a script join function, and how many
// answers to wait for (joinCount, 0 for all, or a script that counts).
package org.syrorio.sc.bean;

public class JoinInfo {
    public enum JoinType { add, multiply }

    public JoinType useDefault;
    public String joinFuncName;
    public String joinCountFuncName;
    public int joinCount;
}

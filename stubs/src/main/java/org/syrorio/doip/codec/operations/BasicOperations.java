// Stand-in for the DOIP library's standard operations; getName() is the operation name carried in
// messages and used as the key of access rules.
package org.syrorio.doip.codec.operations;

public enum BasicOperations {
    Hello("0.DOIP/Op.Hello"),
    ListOps("0.DOIP/Op.ListOperations"),
    Create("0.DOIP/Op.Create"),
    Retrieve("0.DOIP/Op.Retrieve"),
    Update("0.DOIP/Op.Update"),
    Delete("0.DOIP/Op.Delete"),
    Search("0.DOIP/Op.Search"),
    Publish("0.DOIP/Op.Publish"),
    Subscribe("0.DOIP/Op.Subscribe"),
    Unknown("0.DOIP/Op.Unknown");

    private final String name;

    BasicOperations(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The operation named op (its full name, or the part after its last "." as in "op.Create"). */
    public static BasicOperations getDoOp(String op) {
        if (op != null) {
            String shortName = op.substring(op.lastIndexOf('.') + 1);
            for (BasicOperations operation : values()) {
                if (operation.name.equals(op) || operation.name().equalsIgnoreCase(shortName)) {
                    return operation;
                }
            }
        }
        return Unknown;
    }
}

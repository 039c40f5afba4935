package org.syrorio.crdt.basic;

// Identity holds the replica (node) id and the id of the CRDT instance (param);
// deltas are built with a null nodeId
public abstract class Identity {
    protected String nodeId;
    protected String paramId;

    /**
     * Both ids are stored as given, without checks; subclasses can reassign the protected fields.
     */
    public Identity(String nodeId, String paramId) {
        this.nodeId = nodeId;
        this.paramId = paramId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getParamId() {
        return paramId;
    }
}

package org.syrorio.crdt.basic;

// Interface CausalCRDT represents the types for a causal CRDT
public interface CausalCRDT extends JoinableCRDT {
    DotContext<String> context();

    CausalCRDT reset();

    /**
     * Implementations build an empty instance on top of the given causal context.
     */
    CausalCRDT newEmptyInstance(String nodeId, DotContext<String> dotContext);
}

package org.syrorio.crdt.basic;

// JoinableCRDT interface represents the methods of a JoinableCRDT
// a Joinable function is one type of lattice Join which is to commutative associative idempotent operation
// Key point of the JoinableCRDT is to ensure convergence and causal consistency of a CRDT
public interface JoinableCRDT {
    String getNodeId();

    String getParamId();

    /**
     * Merges another replica's state into this one; implementations cast o to their own type.
     */
    void join(Object o);
}

package org.syrorio.doip.cluster.engine;

import java.util.List;

import org.syrorio.doip.cluster.entity.DDOEntity;

public class IdentifierUtil {
    DDOEntity ddoEntity;

    public IdentifierUtil(DDOEntity ddoEntity) {
        this.ddoEntity = ddoEntity;
    }

    public String[] getMembers() {
        return ddoEntity.getBDOList();
    }

    /**
     * An index outside the BDO list throws ArrayIndexOutOfBoundsException.
     */
    public String getMember(int i) {
        return ddoEntity.getBDOList()[i];
    }
    public int getMembersSize() {
        return ddoEntity.getBDOList().length;
    }
    /**
     * True when the DDO lists at least one BDO.
     */
    public boolean isCluster() {
        return getMembersSize() > 0;
    }

    public void setMembers(List<String> doipServers) {
        // Always throws. Members come only from the DDOEntity.
        throw new IllegalStateException("StubOnly");
    }
}

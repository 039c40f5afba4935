// Stand-in for the IRP library's identifier record: a DOID and its handle values.
package org.syrorio.irp.stateinfo;

import com.google.gson.JsonObject;

public class StateInfoBase {
    public String identifier;
    public JsonObject handleValues;

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setHandleValues(JsonObject handleValues) {
        this.handleValues = handleValues;
    }
}

// Stand-in for the DOIP library's digital object: its id, type and attributes.
package org.syrorio.doip.codec.digitalObject;

import com.google.gson.JsonObject;

public class DigitalObject {
    public String id;
    public String type;
    public JsonObject attributes;
}

// Stand-in for the DOIP library's digital object: its id.
package org.syrorio.doip.codec.digitalObject;

public class DigitalObject {
    public String id;
}

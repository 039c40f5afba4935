// Stand-in for the DOIP library's response codes.
package org.syrorio.doip.codec.doipMessage;

public enum DoipResponseCode {
    Success("0.DOIP/Status.001"),
    Invalid("0.DOIP/Status.101"),
    Declined("0.DOIP/Status.103"),
    DelegateRequired("0.DOIP/Status.301"),
    MoreThanOneErrors("0.DOIP/Status.400"),
    UnKnownError("0.DOIP/Status.500");

    private final String name;

    DoipResponseCode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The code whose text or constant name is given; UnKnownError for any other. */
    public static DoipResponseCode getDoResponse(String text) {
        for (DoipResponseCode code : values()) {
            if (code.name.equals(text) || code.name().equals(text)) {
                return code;
            }
        }
        return UnKnownError;
    }
}

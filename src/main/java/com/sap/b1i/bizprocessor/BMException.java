package com.sap.b1i.bizprocessor;

/**
 * Conversion error that carries the source and target of the conversion
 * and appends them to the message.
 */
public class BMException extends BizProcException {

    /**
     * Set only by the from/to constructors. Otherwise fromTo() returns "?->?".
     */
    private String fT;
    private String tT;
    private boolean isFromTo = false;

    public BMException(int errIndex, String fT, String tT) {
        super(errIndex);
        isFromTo = true;
        this.fT = fT;
        this.tT = tT;
    }

    public BMException(Throwable other, int errIndex, String fT, String tT) {
        this(errIndex, fT, tT);
        initCause(other);
    }

    public BMException(int errIndex) {
        super(errIndex);
    }

    public BMException(Throwable other) {
        super(other);
    }

    public BMException(BizProcException other) {
        super(other);
    }

    public String fromTo() {
        if (isFromTo) {
            return fT + "->" + tT;
        } else {
            return "?->?";
        }
    }

    /**
     * Always appends the conversion, e.g. "<message> Conv.: xml->csv".
     */
    @Override
    public String getMessage() {
        return super.getMessage() + " Conv.: " + fromTo();
    }
}

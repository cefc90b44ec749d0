/*
 * Exception for a failed conversion that can record source and target type names and adds them to
 * every message. Only the two constructors that take both types set them; the others report
 * "?->?".
 */
package com.sap.b1i.bizprocessor;

/**
 * Conversion error that carries the source and target of the conversion
 * and appends them to the message.
 */
public class BMException extends BizProcException {

    private String fromType;
    private String toType;
    private boolean isFromTo = false;

    public BMException(int errIndex, String fromType, String toType) {
        super(errIndex);
        isFromTo = true;
        this.fromType = fromType;
        this.toType = toType;
    }

    public BMException(Throwable other, int errIndex, String fromType, String toType) {
        this(errIndex, fromType, toType);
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

    /**
     * Gives "fromType->toType" only when built with both types; a null type prints as "null".
     */
    public String fromTo() {
        if (isFromTo) {
            return fromType + "->" + toType;
        } else {
            return "?->?";
        }
    }

    @Override
    public String getMessage() {
        // Example: fromType "A" and toType "B" append " Conv.: A->B" to the base message.
        return super.getMessage() + " Conv.: " + fromTo();
    }
}

package jp.co.cydalor.polymorphicads.exception;

/**
 * Unchecked counterpart that carries only a message, so callers need not declare it.
 */
public class PolymorphicAdsRuntimeException extends RuntimeException {

    /**
     * Creates a new instance of PolymorphicAdsRuntimeException.
     * @param detailMessage the detail message.
     */
    public PolymorphicAdsRuntimeException(String detailMessage) {
        super(detailMessage);
    }
}

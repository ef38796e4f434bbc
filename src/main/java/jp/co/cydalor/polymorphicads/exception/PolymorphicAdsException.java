package jp.co.cydalor.polymorphicads.exception;

/**
 * Checked exception that carries only a message; no cause is attached.
 */
public class PolymorphicAdsException extends Exception {

    /**
     * Creates a new instance of PolymorphicAdsException.
     * @param detailMessage the detail message.
     */
    public PolymorphicAdsException(String detailMessage) {
        super(detailMessage);
    }
}

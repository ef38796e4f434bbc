/*
 * Marker interface with no methods; ApiRequestTask checks whether an instance is a ClickRequest to
 * choose GET.
 */
package jp.co.cydalor.polymorphicads.network;

public interface Request {
}

/*
 * Adds nothing to DefaultApiResponse; ViewConfirmProtocol.createResponse returns it for the
 * view-confirm call.
 */
package jp.co.cydalor.polymorphicads.network.viewconfirm;

import jp.co.cydalor.polymorphicads.network.DefaultApiResponse;

public class ViewConfirmResponse extends DefaultApiResponse {
}

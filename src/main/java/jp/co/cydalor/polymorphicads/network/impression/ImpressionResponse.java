/*
 * Adds nothing to DefaultApiResponse; ImpressionProtocol.createResponse returns it for the
 * impression call.
 */
package jp.co.cydalor.polymorphicads.network.impression;

import jp.co.cydalor.polymorphicads.network.DefaultApiResponse;

public class ImpressionResponse extends DefaultApiResponse {
}

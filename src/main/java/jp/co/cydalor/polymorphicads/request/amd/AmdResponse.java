/*
 * Response type for AmdCodec; it adds nothing to DefaultApiResponse.
 */
package jp.co.cydalor.polymorphicads.request.amd;

import jp.co.cydalor.polymorphicads.network.DefaultApiResponse;

public class AmdResponse extends DefaultApiResponse {
}

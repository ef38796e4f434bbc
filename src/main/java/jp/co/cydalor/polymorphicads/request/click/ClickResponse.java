/*
 * Response type for ClickCodec; it adds nothing to DefaultApiResponse.
 */
package jp.co.cydalor.polymorphicads.request.click;

import jp.co.cydalor.polymorphicads.network.DefaultApiResponse;

public class ClickResponse extends DefaultApiResponse {

}

/*
 * Adds nothing to DefaultApiResponse; DetectProtocol.createResponse returns it as the detect
 * call's response type.
 */
package jp.co.cydalor.polymorphicads.network.detect;

import jp.co.cydalor.polymorphicads.network.DefaultApiResponse;

public class DetectResponse extends DefaultApiResponse {
}

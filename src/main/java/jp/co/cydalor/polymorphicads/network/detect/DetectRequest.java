/*
 * Holds the idfa and the AppInfo list for a detect call, filled through DetectRequestBuilder and
 * read by DetectProtocol.buildBody.
 */
package jp.co.cydalor.polymorphicads.network.detect;

import java.util.List;

import jp.co.cydalor.polymorphicads.dto.app.AppInfo;
import jp.co.cydalor.polymorphicads.network.BaseRequest;

public class DetectRequest extends BaseRequest {

  private List<AppInfo> results;

  /**
   * Copies the builder's references, so the list is shared rather than copied and later changes to
   * it show in the request; fields never set stay null.
   */
  public DetectRequest(DetectRequestBuilder builder) {
    this.idfa = builder.idfa;
    this.results = builder.results;
  }

  public List<AppInfo> getResults() {
    return this.results;
  }

  public static class DetectRequestBuilder {

    private String idfa;
    private List<AppInfo> results;

    public DetectRequestBuilder setIdfa(String idfa) {
      this.idfa = idfa;
      return this;
    }

    public DetectRequestBuilder setResults(List<AppInfo> result) {
      this.results = result;
      return this;
    }

    public DetectRequest build() {
      return new DetectRequest(this);
    }
  }
}

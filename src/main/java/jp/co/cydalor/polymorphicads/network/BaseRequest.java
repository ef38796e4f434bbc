package jp.co.cydalor.polymorphicads.network;

/**
 * Base for requests; requestName stays null unless a subclass sets it.
 */
public class BaseRequest implements Request {

  protected String requestName;

  public BaseRequest() {
  }

  public String getRequestName() {

    return requestName;
  }
}

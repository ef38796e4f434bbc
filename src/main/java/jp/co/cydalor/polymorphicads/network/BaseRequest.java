package jp.co.cydalor.polymorphicads.network;

/**
 * Base for requests; idfa stays null unless a subclass sets it.
 */
public class BaseRequest implements Request {

  protected String idfa;

  public BaseRequest() {
  }

  public String getIdfa() {

    return idfa;
  }
}

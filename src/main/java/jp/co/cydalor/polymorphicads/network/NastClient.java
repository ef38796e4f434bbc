/*
 * Fetches a NAST ad response as a string. The builder sets the base URL and SDK key, and each
 * execute call runs a new NastRequestTask on this client's thread pool. It waits up to one minute
 * for the result, throwing TimeoutException past that.
 */
package jp.co.cydalor.polymorphicads.network;

import android.content.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class NastClient {

  private Context context;
  private boolean secure;
  private String url;
  private String sdkKey;

  private final int retryCount = 1;
  private final ExecutorService executor = Executors.newCachedThreadPool();

  public NastClient(NastClientBuilder builder) {

    this.context = builder.context;
    this.secure = builder.secure;
    this.url = builder.url;
    this.sdkKey = builder.sdkKey;
  }

  @SuppressWarnings("unchecked")
  public String execute() throws InterruptedException, ExecutionException, TimeoutException {

    final Future<String> future = this.executor.submit(new NastRequestTask(context, url, sdkKey));

    return future.get(1L, TimeUnit.MINUTES);
  }

  public static class NastClientBuilder {

    private Context context;
    private boolean secure;
    private String url;
    private String sdkKey;

    /**
     * url and sdkKey default to empty strings. With an empty url, the task builds a query-only URL
     * that is malformed; it catches this as an IOException and answers with an empty string.
     */
    public NastClientBuilder(Context context) {

      this.context = context;
      this.secure = false;
      this.url = "";
      this.sdkKey = "";
    }

    public NastClientBuilder withUrl(String url) {

      this.url = url;
      return this;
    }

    public NastClientBuilder withSdkKey(String sdkKey) {

      this.sdkKey = sdkKey;
      return this;
    }

    public NastClient build() {

      return new NastClient(this);
    }
  }
}

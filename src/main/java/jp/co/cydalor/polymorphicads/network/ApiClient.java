/*
 * Runs one configured API call on its own cached thread pool. The builder collects the context,
 * endpoint, request and parser. Each execute or executeAsync call wraps them in a fresh
 * ApiRequestTask, so one client can be run repeatedly. execute blocks until the ApiResponse
 * arrives, and executeAsync does not wait.
 */
package jp.co.cydalor.polymorphicads.network;

import android.content.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ApiClient {

  private Context context;
  private Endpoint endpoint;
  private Request request;
  private ResponseParser parser;
  private boolean secure;

  private final int retryCount = 1;
  private final ExecutorService executor = Executors.newCachedThreadPool();

  public ApiClient(ApiClientBuilder builder) {

    this.context = builder.context;
    this.endpoint = builder.endpoint;
    this.request = builder.request;
    this.parser = builder.parser;
    this.secure = builder.secure;
  }

  /**
   * The unchecked suppression covers treating the raw Callable's Future as Future<ApiResponse>.
   * get waits at most one minute and throws TimeoutException past that; a failure inside the task,
   * such as an unparseable body, is rethrown as ExecutionException.
   */
  @SuppressWarnings("unchecked")
  public ApiResponse execute() throws InterruptedException, ExecutionException, TimeoutException {

    final Future<ApiResponse> future = this.executor.submit(new ApiRequestTask(context, endpoint, request, parser));

    return future.get(1L, TimeUnit.MINUTES);
  }

  /**
   * The Future is discarded, so the response and any exception from the task never reach the
   * caller.
   */
  public void executeAsync() {

    this.executor.submit(new ApiRequestTask(context, endpoint, request, parser));
  }

  public static class ApiClientBuilder {

    private Context context;
    private Endpoint endpoint;
    private Request request;
    private ResponseParser parser;
    private boolean secure;

    public ApiClientBuilder(Context context) {

      this.context = context;
      this.secure = false;
    }

    public ApiClientBuilder withEndpoint(Endpoint endpoint) {

      this.endpoint = endpoint;
      return this;
    }

    public ApiClientBuilder withRequest(Request request) {

      this.request = request;
      return this;
    }

    public ApiClientBuilder withParser(ResponseParser parser) {

      this.parser = parser;
      return this;
    }

    public ApiClient build() {

      return new ApiClient(this);
    }
  }
}

/*
 * Sends a body-less POST to a URL the caller supplies and returns the reply text. Each execute
 * call runs a new PostRequestTask on this client's cached pool and blocks up to one minute. It
 * throws TimeoutException past that limit and wraps task failures in ExecutionException.
 */
package jp.co.cydalor.polymorphicads.network;

import android.content.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PostClient {

  private Context context;
  private boolean secure;

  private final int retryCount = 1;
  private final ExecutorService executor = Executors.newCachedThreadPool();

  public PostClient(PostClientBuilder builder) {

    this.context = builder.context;
    this.secure = builder.secure;
  }

  @SuppressWarnings("unchecked")
  public String execute(String url) throws InterruptedException, ExecutionException, TimeoutException {

    final Future<String> future = this.executor.submit(new PostRequestTask(context, url));

    return future.get(1L, TimeUnit.MINUTES);
  }

  public static class PostClientBuilder {

    private Context context;
    private boolean secure;

    /**
     * The builder takes only a context; the URL is passed with each execute call.
     */
    public PostClientBuilder(Context context) {

      this.context = context;
      this.secure = false;
    }

    public PostClient build() {

      return new PostClient(this);
    }
  }
}

/*
 * Performs one POST with no request body and returns the response text. The request is logged
 * under the NAST tag. A non-200 status or a caught IOException yields an empty string, while other
 * failures, such as a missing timeout resource, propagate out of call.
 */
package jp.co.cydalor.polymorphicads.network;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import jp.co.cydalor.polymorphicads.util.LogUtil;

public class PostRequestTask implements Callable {

  private Context context;
  private String url;
  private String tag;

  @Override
  public Object call() throws Exception {

    return sendPost();
  }

  public PostRequestTask(final Context context, final String urlStr) {

    this.context = context;
    this.url = urlStr;
    this.tag = "NAST";
  }

  public String sendPost() throws Exception {

    HttpURLConnection conn = null;
    StringBuffer raw = new StringBuffer();
    try {

      Log.d("NAST", "++ request URL : " + this.url);
      URL urlToRequest = new URL(url);
      conn = (HttpURLConnection) urlToRequest.openConnection();
      conn.setRequestMethod("POST");
      conn.setDoInput(true);
      // Output stays disabled, so nothing is written; any parameters must already be in the URL.
      conn.setDoOutput(false);
      // The connect timeout comes from the integer resource named connection_timeout_millis_sec;
      // no read timeout is set here.
      int integer_id = context.getResources().getIdentifier("connection_timeout_millis_sec", "integer", context.getPackageName());
      conn.setConnectTimeout(context.getResources().getInteger(integer_id));
      conn.connect();
      LogUtil.logRequest(context, null, this.url, this.tag);
      if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String inputLine;
        while ((inputLine = reader.readLine()) != null) {
          raw.append(inputLine);
        }
        reader.close();
      }
    } catch (IOException e) {
      LogUtil.logError(context, e.getMessage());
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }

    return raw.toString();
  }
}

/*
 * Performs one HTTP exchange with an API endpoint and turns the reply into an ApiResponse. The
 * constructor fixes the secure URL from the Endpoint. send then picks GET with a query string for
 * click requests, or POST with a JSON body built by the parser. It reads method names, headers and
 * the timeout from app resources looked up by name, then feeds the body it read to the parser.
 * IOExceptions are logged and leave the body empty.
 */
package jp.co.cydalor.polymorphicads.network;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import jp.co.cydalor.polymorphicads.request.click.ClickRequest;
import jp.co.cydalor.polymorphicads.util.LogUtil;

import org.json.JSONObject;

public class ApiRequestTask implements Callable {

  private Context context;
  private String url;
  private String endpointName;
  private Request request;
  private ResponseParser parser;

  @Override
  public Object call() throws Exception {

    return send();
  }

  /**
   * buildUrl(true) always asks for the https base. The endpoint is read here, so a null endpoint
   * fails when the task is built.
   */
  public ApiRequestTask(Context context, Endpoint endpoint, Request request, ResponseParser parser) {

    this.context = context;
    this.url = endpoint.buildUrl(true);
    this.request = request;
    this.parser = parser;
    this.endpointName = endpoint.name();
  }

  public ApiResponse send() throws Exception {

    HttpURLConnection conn = null;
    StringBuffer raw = new StringBuffer();
    // Click requests go out as GET with a query string; all others POST a JSON body.
    boolean isGetRequest = this.request instanceof ClickRequest;

    try {
      // getIdentifier returns 0 for a missing resource name, and getString(0) then throws
      // Resources.NotFoundException, which the catch below does not handle.
      int str_id_get = context.getResources().getIdentifier("request_method_get", "string", context.getPackageName());
      int str_id_post = context.getResources().getIdentifier("request_method_post", "string", context.getPackageName());
      int str_id_key_content = context.getResources().getIdentifier("request_property_key_content_type", "string", context.getPackageName());
      int str_id_value_content = context.getResources().getIdentifier("request_property_value_content_type_json", "string", context.getPackageName());
      int str_id_key_user = context.getResources().getIdentifier("request_property_key_user_agent", "string", context.getPackageName());
      int str_id_value_user = context.getResources().getIdentifier("request_property_value_user_agent", "string", context.getPackageName());

      String parameter = "";
      if (isGetRequest) {
        parameter = ((ClickRequest)this.request).toQueryString();
      }
      // The field itself is extended, so a second send on the same task would append the query
      // again; ApiClient builds a new task for each call.
      this.url = this.url + parameter;

      URL urlToRequest = new URL(this.url);
      conn = (HttpURLConnection) urlToRequest.openConnection();
      conn.setRequestMethod(isGetRequest ? context.getString(str_id_get) : context.getString(str_id_post));
      conn.setRequestProperty(context.getString(str_id_key_content), context.getString(str_id_value_content));
      conn.setRequestProperty(context.getString(str_id_key_user), context.getString(str_id_value_user));
      // Output is enabled only for POST; GET sends no body.
      conn.setDoInput(true);
      conn.setDoOutput(!isGetRequest);
      int integer_id = context.getResources().getIdentifier("connection_timeout_millis_sec", "integer", context.getPackageName());
      conn.setConnectTimeout(context.getResources().getInteger(integer_id));
      JSONObject requestJsonObj = null;
      if (!isGetRequest) {
        requestJsonObj = this.parser.buildBody(this.request);
        // The length must be set before getOutputStream, and it is the byte count of the same JSON
        // string written below.
        conn.setFixedLengthStreamingMode(requestJsonObj.toString().getBytes().length);
        int str_id_utf8 = context.getResources().getIdentifier("charset_utf8", "string", context.getPackageName());
        OutputStream outputStream = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, context.getString(str_id_utf8)));
        writer.write(requestJsonObj.toString());
        writer.close();
        outputStream.close();
      }
      // For POST, getOutputStream has already connected, so this call has no further effect; for
      // GET it opens the connection.
      conn.connect();
      LogUtil.logRequest(context, requestJsonObj, this.url, this.endpointName);
      // Only a 200 body is read, and other statuses leave raw empty. Lines are joined without
      // their line breaks.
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
    // An empty raw, from a non-200 status or a logged IOException, makes the JSONObject
    // constructor throw JSONException. That exception leaves send and reaches ApiClient.execute as
    // an ExecutionException.
    return this.parser.parseResponse(new JSONObject(raw.toString()));
  }
}

/*
 * Sends one GET for a NAST ad and returns the raw body as a string. sendGet appends a query built
 * from the SDK key, app and device details from DeviceUtil, the idfa stored in preferences, and
 * fixed format, platform, size and video flags. It then reads a 200 reply line by line.
 * IOExceptions are logged and yield an empty string.
 */
package jp.co.cydalor.polymorphicads.network;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import jp.co.cydalor.polymorphicads.util.DeviceUtil;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.util.PrefUtil;

public class NastRequestTask implements Callable {

  private Context context;
  private String url;
  private String sdkKey;
  private String tag;

  @Override
  public Object call() throws Exception {

    return sendGet();
  }

  public NastRequestTask(final Context context, final String url, final String sdkKey) {

    this.context = context;
    this.url = url;
    this.sdkKey = sdkKey;
    this.tag = "NAST";
  }

  public String sendGet() throws Exception {

    HttpURLConnection conn = null;
    StringBuffer raw = new StringBuffer();
    try {

      // Spaces are removed from the model name because it is appended to the query without
      // encoding.
      String model = DeviceUtil.SystemInfo.getDeviceInfo().getName().replace(" ", "");
      String networkStr = "Not Found";
      // URLEncoder encodes spaces as '+', so replacing them gives Not%20Found.
      String network = URLEncoder.encode(networkStr, "UTF-8").replace("+", "%20");
      // The idfa is read from preferences under the key named by the pref_key_idfa string
      // resource.
      int str_id_idfa = context.getResources().getIdentifier("pref_key_idfa", "string", context.getPackageName());
      String parameter = "?" +
              "sdk_key=" + this.sdkKey + "&" +
              "package_name=" + DeviceUtil.SystemInfo.getAppInfo(context).getBundleId() + "&" +
              "format=nast&" +
              "platform=android&" +
              "size=NATIVE&" +
              "idfa=" + PrefUtil.getString(context, str_id_idfa) + "&" +
              "model=" + model + "&" +
              "brand=" + DeviceUtil.SystemInfo.getDeviceInfo().getMaker() + "&" +
              "os=" + DeviceUtil.SystemInfo.getOsApiLevel() + "&" +
              "device_ip=" + DeviceUtil.SystemInfo.getLocalIpAddress() + "&" +
              "dnt=0&" +
              "network=" + network + "&" +
              "accept=video&" +
              "require=video&" +
              "gender=f";
      // The field itself is extended, so calling sendGet twice on one task appends the query
      // twice.
      this.url = this.url + parameter;
      Log.d("NAST", "++ request URL : " + this.url);
      URL urlToRequest = new URL(this.url);
      conn = (HttpURLConnection) urlToRequest.openConnection();
      conn.setRequestMethod("GET");
      conn.setDoInput(true);
      conn.setDoOutput(false);
      int integer_id = context.getResources().getIdentifier("connection_timeout_millis_sec", "integer", context.getPackageName());
      conn.setConnectTimeout(context.getResources().getInteger(integer_id));
      conn.connect();
      // The log entry carries a null body and uses NAST as its name.
      LogUtil.logRequest(context, null, this.url, this.tag);
      // A non-200 reply returns an empty string, as does an IOException caught below; the line
      // breaks between lines are dropped.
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

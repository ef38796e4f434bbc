/*
 * Registers this device's push token with an Amazon SQS queue through one shared instance, and
 * shows a rich-push page in a dialog. One of the initAws overloads must run first so the SQS
 * client exists. setToken compares the token and locale with encrypted stored copies and, when
 * either differs, builds a JSON message that an AsyncTask sends in the background; the token is
 * stored only after that send succeeds. changeNotificationState stores the on/off state and
 * resends it the same way, and results go to an optional XadPushResultsInterface listener.
 */
package jp.weldelor.Library;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class XadPush {
	public final static String DEV_QUEUE_URL = "https://sqs.us-east-1.amazonaws.com/YOUR_AWS_ACCOUNT_ID/pns_dev";
	public final static String PRD_QUEUE_URL = "https://sqs.us-east-1.amazonaws.com/YOUR_AWS_ACCOUNT_ID/pns_prd";
	public final static String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";

	// パラメータ系
	public final static String PARAM_DEVICE_TOKEN = "deviceToken";
	public final static String PARAM_LAST_DEVICE_TOKEN = "lastDeviceToken";
	public final static String PARAM_PLATFORM_CODE = "platformCode";
	public final static String PARAM_LANGUAGE_CODE = "languageCode";
	public final static String PARAM_COUNTRY_CODE = "countryCode";
	public final static String PARAM_OS_VERSION = "os";
	public final static String PARAM_APPLICATION_ID = "appliId";
	public final static String PARAM_NOTIFICATION_STATE = "state";

	public final static String PLATFORM_CODE = "2";

	// 保存キー
	public final static String KEY_DEVICE_TOKEN = "salkd12ma4s";
	public final static String KEY_LAUNGAGE_CODE = "4dgw25bs2sw";

	/**
	 * The single shared instance; sharedInstance creates it on first use, and
	 * changeNotificationState and show act on it whatever object they are called on.
	 */
	private static XadPush instance = null;
	public String richPushUrl = null;

	public int stackCounter = 0;

	// WebView
	private CustomDialog exDialog = null;

	// デバッグ用
	private DebugCustomDialog debugDialog = null;
	private String debugJson = null;
	private String debugTokenText = null;

	private String senderID =null;
	private String applicationID =null;
	private AmazonSQSClient sqs =null;

	/**
	 * Picks the queue URL in postDeviceToken: false until an initAwsPrd overload runs.
	 */
	private Boolean isPrd = false;

	/**
	 * "1" means notifications on and "0" means off; this default is what setToken stores when no
	 * state has been saved yet.
	 */
	private String state = "1";
	public final static String KEY_NOTIFICATION_STATE = "notificationState";

	// 結果通知先
	private XadPushResultsInterface resultListener = null;

	// コンストラクタ
	private XadPush() {
	}

	// インスタンス作成
	public static XadPush sharedInstance() {
		if (instance == null) {
			instance = new XadPush();
		}
		return instance;
	}

	// (AWS テスト環境使用時)
	public void initAwsDev(Context applicationContext, String applicationId) {

		applicationID = applicationId;

		isPrd = false;

		initAws(applicationContext,
				COGNITO_POOL_ID,
				Regions.US_EAST_1,
				Regions.US_EAST_1
		);
	}

	// (AWS テスト環境使用時) 結果通知あり
	public void initAwsDev(Context applicationContext, String applicationId, XadPushResultsInterface resultListener) {

		this.resultListener = resultListener;
		applicationID = applicationId;

		isPrd = false;

		initAws(applicationContext,
				COGNITO_POOL_ID,
				Regions.US_EAST_1,
				Regions.US_EAST_1
		);
	}

	// (AWS本番環境使用時)
	public void initAwsPrd(Context applicationContext, String applicationId) {

		applicationID = applicationId;

		isPrd = true;

		initAws(applicationContext,
				COGNITO_POOL_ID,
				Regions.US_EAST_1,
				Regions.US_EAST_1
		);
	}

	// (AWS本番環境使用時) 結果通知あり
	public void initAwsPrd(Context applicationContext, String applicationId, XadPushResultsInterface resultListener) {

		this.resultListener = resultListener;
		applicationID = applicationId;

		isPrd = true;

		initAws(applicationContext,
				COGNITO_POOL_ID,
				Regions.US_EAST_1,
				Regions.US_EAST_1
		);
	}

	// awsの環境設定
	private void initAws(Context context,
						 String cognitoPoolId,
						 Regions cognitoRegion,
						 Regions sqsRegion) {
		// If Cognito or SQS setup throws, sqs keeps its old value (null on first use), and later
		// sends then report false because doInBackground skips a null client.
		try{
			CognitoCachingCredentialsProvider credentialsProvider = AwsUtil.initializeCognito(context, cognitoPoolId, cognitoRegion);
			sqs = AwsUtil.initializeSqs(credentialsProvider, sqsRegion);
			if (resultListener != null) {
				resultListener.xadDidReceiveResultInitAws(true);
			}
		}
		catch (Exception e){
			if (resultListener != null) {
				resultListener.xadDidReceiveResultInitAws(false);
			}
		}
	}

	// queueへの接続と送信処理
	private void sendQueue(final Context context, final String queueUrl, final String message, final String token) {
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Any exception from sendMessage leaves this false, so it is reported as a failed
				// send.
				boolean result = false;
				if (sqs!=null){
				 try {
					result = AwsUtil.sendMessage(sqs, queueUrl, message);
				 }catch (Exception ex){
				 }
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				boolean saveResult = false;
				// onPostExecute runs on the UI thread. The token is saved only on success, so
				// after a failed send the old token stays stored and the next setToken with the
				// new token tries again.
				if(result) {
					 try {
						// AWS　Queueに送信成功したらデバイストークンを保存
						save(context, token, KEY_DEVICE_TOKEN);
						saveResult = true;
					 } catch (Exception ex) {  }

				}
				if (resultListener != null) {
					// true only when both the send and the token save succeeded.
					resultListener.xadDidReceiveResultSendQueue(saveResult);
				}
			}
		};
		task.execute();
	}

	// Queueに送信するjson文字列
	private String createJson(String deviceToken, String lastDeviceToken, String platformCode, String languageCode, String os, String appliId, String state) throws JSONException {
		// Result looks like
		// {"deviceToken":"abc","lastDeviceToken":"","platformCode":"2","languageCode":"ja_JP","os":"33","appliId":"x","state":"1"},
		// though JSONObject does not fix the key order.
		JSONObject json = new JSONObject();
		try {
			json.put(PARAM_DEVICE_TOKEN, deviceToken);
			json.put(PARAM_LAST_DEVICE_TOKEN, lastDeviceToken);
			json.put(PARAM_PLATFORM_CODE, platformCode);
			json.put(PARAM_LANGUAGE_CODE, languageCode);
			json.put(PARAM_OS_VERSION, os);
			json.put(PARAM_APPLICATION_ID, appliId);
			json.put(PARAM_NOTIFICATION_STATE, state);
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}
		return json.toString();
	}

	public void changeNotificationState(Context context, boolean enabled)
	{
		sharedInstance().changeState(context,enabled);
	}

	private void changeState(Context context, boolean enabled){
		try {
			if (enabled) {
				state = "1";
			}else{
				state = "0";
			}
			// Saved before posting because postDeviceToken reads the state back from storage
			// rather than from the field.
			save(context, state, KEY_NOTIFICATION_STATE);

			String token = load(context, KEY_DEVICE_TOKEN);
			String last = load(context, KEY_DEVICE_TOKEN);

			postDeviceToken(context, token, last);

			// true here means only that the send was started; the send's own outcome arrives later
			// through xadDidReceiveResultSendQueue.
			if (resultListener != null) {
				resultListener.xadDidReceiveResultChangeState(true);
			}

		}catch (Exception e) {
			if (resultListener != null) {
				resultListener.xadDidReceiveResultChangeState(false);
			}
		}
	}

	// 渡されたtokenの比較を行う
	public void setToken(Context context, String token) throws Exception {
		try{
		 String lastToken = load(context, KEY_DEVICE_TOKEN);
		 String lastLangage = load(context, KEY_LAUNGAGE_CODE);

		 boolean isUpdate = true;
		 debugTokenText = token;

		 // No update only when both the token and the locale match the stored values; on first run
		 // load returns "", so any non-empty token counts as new and is sent with an empty
		 // lastDeviceToken.
		 if ( lastToken.equals(token) == true && lastLangage.equals(getLanguageCode())) {
			isUpdate = false;
		 }

		 if ( isUpdate ) {
			// The language is stored before the send result is known. The state is stored only
			// when none is, so a state the user set earlier stays.
			if (load(context, KEY_NOTIFICATION_STATE).isEmpty()) {
				save(context, state, KEY_NOTIFICATION_STATE);
			}
			save(context, getLanguageCode(), KEY_LAUNGAGE_CODE);
			postDeviceToken(context, token, lastToken);
			if (resultListener != null) {
				resultListener.xadDidReceiveResultSetToken(true);
			}
		 }

		}catch (Exception e) {
			if (resultListener != null) {
				resultListener.xadDidReceiveResultSetToken(false);
			}
			// The failure is reported to the listener and then still thrown to the caller.
			throw e;
		}
	}

	private void postDeviceToken(Context context, String token, String lastToken) throws Exception{

		// -Dxadpush.queue.dev / -Dxadpush.queue.prd=<url> point the queues elsewhere (a local stand-in).
		String queUrl = System.getProperty("xadpush.queue.dev", DEV_QUEUE_URL);
		// System properties, when set, override the built-in queue URLs for either environment.
		if ( isPrd )
		{
			queUrl = System.getProperty("xadpush.queue.prd", PRD_QUEUE_URL);
		}

		try {
			// Queueへ送信するメッセージをJSON形式で作成&送信
            state = load(context, KEY_NOTIFICATION_STATE);
            // applicationID is null unless an init overload has run.
            String json = createJson(token, lastToken, PLATFORM_CODE, getLanguageCode(), getOS(), applicationID, state);
			debugJson = json;
			sendQueue(context, queUrl, json, token);
		} catch (Exception e) {
			throw e;
		}
	}

	// このアプリを起動させたPushのintent
	public void handleRichPush(Context context, Intent intent){

		// Cleared first so a launch intent without the "richurl" extra does not leave the previous
		// URL to be shown.
		richPushUrl = null;

		CharSequence cs = intent.getCharSequenceExtra("richurl");
		if (cs != null) {
			richPushUrl = cs.toString();
		}
	}

	// 使用言語の取得
	private String getLanguageCode() {
		Locale locale = Locale.getDefault();
		// Locale's toString form, e.g. "ja_JP" or "en_US", so a change of region alone also
		// triggers a resend in setToken.
		return locale.toString();
	}

	// OSの取得
	private String getOS() {
		// SDK level as a decimal string, e.g. 33 becomes "33".
		return "" + Build.VERSION.SDK_INT;
	}

	// 保存メソッド
	private void save(Context context, String value, String key) throws Exception {

		try {
			// Stored form is UTF-8 bytes, encrypted by CryptUtil, then Base64 text handed to
			// IOUtil under the key; load undoes the steps in reverse order.
			byte[] saveData = CryptUtil.encrypt(value.getBytes("UTF-8"));
			String saveString = Base64.encodeToString(saveData, Base64.DEFAULT);
			IOUtil.save(context, saveString, key );
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	// ロード
	private String load(Context context, String key) throws Exception {

		String load = "";
		try {
			String loadString = IOUtil.load(context, key);

			// An empty stored string skips decryption and returns "", which callers treat as
			// "nothing saved yet".
			if (loadString.equalsIgnoreCase("") == false) {
				byte[] loadData = CryptUtil.decrypt(Base64
						.decode(loadString.getBytes("UTF-8"), Base64.DEFAULT));
				load = new String(loadData, "UTF-8");
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return load;
	}

	// ダイアログ表示
	public void show() {
		sharedInstance().showDialog();
	}

	public void showDialog() {

		// A dialog opens only for a non-empty URL and while no dialog is held; setNull must clear
		// exDialog before another can open.
		if (richPushUrl != null && richPushUrl.length() != 0) {
			if (exDialog == null) {
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					public void run() {
						exDialog = new CustomDialog(UnityPlayer.currentActivity, richPushUrl);
						exDialog.show();
					}
				});
			}
		}
	}

	// デバッグ用ダイアログ表示
	public void debugShowDialog() {

		if (debugDialog == null) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Either section shows a "not generated" message until setToken or
					// postDeviceToken has filled in its text.
					debugDialog = new DebugCustomDialog(UnityPlayer.currentActivity,
							dialogTemplate(debugJson, "JSON"),
							dialogTemplate(debugTokenText, "トークン"));
					debugDialog.show();
				}
			});
		}
	}

	// デバッグ表示用文字列 (未生成ならその旨を返す)
	private String dialogTemplate(String debugStr, String name) {
		// Fallback text naming the missing item, e.g. "JSONデータが生成されていません" when no JSON has been
		// built yet.
		String temp = name + "データが生成されていません";
		if (debugStr != null) {
			temp = debugStr;
		}
		return temp;
	}

	// セッターとゲッター
	public void setSenderID(String senderId){
		senderID = senderId;
	}
	public String getSenderID(){
		return senderID;
	}

	/**
	 * Drops both dialog references so showDialog and debugShowDialog can create new dialogs.
	 */
	public void setNull() {
		exDialog = null;
		debugDialog = null;
	}

}

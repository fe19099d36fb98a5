/*
 * Exposes the tamper and rooting checks to the WebView's JavaScript. wn2PluginPreventionFraud
 * first checks its JSON arguments, the network state and the configured prevention server. It may
 * then run the rooting check and show a progress dialog before starting PreventionWNHandler on the
 * UI thread, and it returns a PROCESSING status at once. The final result arrives later as a call
 * to the named JavaScript function. wn2PluginPreventionRooting runs the rooting check
 * synchronously and returns its result directly, while the progress dialog field is shared between
 * the start of a check and the callbacks that dismiss it.
 */
package m.client.library.plugin.prevention;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfacePrevention extends PluginInterface{

	public static final int ACTY_PREVENTION = 0xFF01 + WNInterfacePrevention.class.hashCode();
	
	public static final String TAG = WNInterfacePrevention.class.getSimpleName();
	
	// Plug-In 정보
	String version = "version [ 2.1.0.1 ]";
	String date = "release_date\t[ 2015.05.10 ]";
	String name = "name\t[ Plug-In Prevention ]";
	
	/**
	 * Used only by wn2PluginPreventionRooting, which sets it and resets it to false before
	 * returning.
	 */
	private boolean isRooting = false;
	
	/**
	 * Set when an indicator is requested and cleared by progressClear from either result callback.
	 */
	private ProgressDialog progressDialog = null;
	
	public WNInterfacePrevention(AbstractActivity callerObject, WebView webView) {
		 super(callerObject, webView);
	}

	@Override
	public void onPluginCreate(Activity activity) {
		Logger.w(new StringBuilder()
				.append("==================================\n")
				.append(name).append("\n").append(version).append("\n")
				.append(date).toString());
	}

	@Override
	public void onPluginActivityResult(int requestCode, int resultCode, String intentJsonString) {
	}

	/**
	 * 어플리케이션의 위변조를 체크하기 위한 javascript 인터페이스.
	 */
	@JavascriptInterface
	public String wn2PluginPreventionFraud(String jsonString) {
		
		// The keys rooting, indicator and callback are required, and a missing one throws
		// JSONException, which returns a FAIL string. indicatorMsg is optional and replaces the
		// default message.
		JSONObject jsonObject = null;
		String rooting = "N";
		String indicator = null;
		String finish = null;
		String indicatorMsg = "\uc704\ubcc0\uc870 \uccb4\ud06c\uc911\uc785\ub2c8\ub2e4.";
		try {
			jsonObject = new JSONObject(jsonString);
			rooting = jsonObject.getString("rooting");
			indicator = jsonObject.getString("indicator");
			finish = jsonObject.getString("callback");
			if (jsonObject.has("indicatorMsg")) {
				indicatorMsg = jsonObject.getString("indicatorMsg");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return "{\"status\":\"FAIL\",\"error\":\"Json Exception!!\"}";
		}
		
		final JSONObject processingResult = new JSONObject();
		
		// 네트워크 상태 체크
		PreventionConnectivityManager connectManager = new PreventionConnectivityManager(callerObject);
		// Both pre-checks show a toast and return FAIL before any dialog or task is created, so
		// neither result callback is ever invoked for them.
		if (!connectManager.isConnected()) {
			Toast.makeText(callerObject, "Network Error: Not connected.", Toast.LENGTH_SHORT).show();
			try {
				processingResult.put("status", "FAIL");
				processingResult.put("error", "Network Error.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return processingResult.toString();
		}
		
		// 매니페스트에 위변조 서버 정의 검사
		if( TextUtils.isEmpty(commHandle.g_preventionServer) ){
			Toast.makeText(callerObject, "Manifest Settings Error.", Toast.LENGTH_SHORT).show();
			try {
				processingResult.put("status", "FAIL");
				processingResult.put("error", "Manifest Settings Error.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return processingResult.toString();
		}
		
		// 디버깅시 메시지 출력
		if (!TextUtils.isEmpty(commHandle.g_debugHashForPrevention)) {
			Toast.makeText(callerObject, "\uc571 \uc704\ubcc0\uc870 \ub514\ubc84\uae45\uc911\uc785\ub2c8\ub2e4.", Toast.LENGTH_SHORT).show();
		}
		
		// 루팅검사
		boolean isRooting = false;
		if (rooting.equals("Y")) {
			isRooting = PreventionUtil.isRootingCheck();
		}
		final boolean rootingResult = isRooting;
		
		// 인디게이터 메시지 출력
		if (!TextUtils.isEmpty(indicator) && !indicator.equalsIgnoreCase("undefine") && indicator.equals("Y")) {
			progressDialog = ProgressDialog.show(callerObject, null, indicatorMsg, true, false);
		}
		
		final String finishCallback = finish;
		
		final PreventionWNHandler.FraudPreventionInterface callback = new PreventionWNHandler.FraudPreventionInterface() {
			
			@Override
			public void onSuccess(String status, boolean valid) {

				// 프로그래스 종료
				progressClear();
				
				// The result is delivered by loading "javascript:" + callback + "(" + JSON + ");".
				// For example, the callback name done gives
				// javascript:done({"status":"SUCCESS","valid":true,"rooting":false}); with loadUrl
				// posted to the UI thread. The status argument is ignored here in favour of
				// STR_SUCCESS.
				final JSONObject successValue = new JSONObject();
				try {
					successValue.put("status", PreventionWNHandler.STR_SUCCESS);
					successValue.put("valid", valid);
					successValue.put("rooting", rootingResult);
					final StringBuffer sbuff = new StringBuffer();
					sbuff.append("javascript:");
					sbuff.append(finishCallback);
					sbuff.append("(");
					sbuff.append(successValue.toString());
					sbuff.append(");");
					Log.d(TAG, sbuff.toString());
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl(sbuff.toString());
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String status, String message, boolean valid, String data) {
				
				// 프로그래스 종료
				progressClear();
				
				final JSONObject failValue = new JSONObject();
				try {
					failValue.put("status", status);
					failValue.put("error", message);
					failValue.put("valid", valid);
					// data is already a JSON array string, so files reaches JavaScript as a string
					// that must be parsed again, not as a nested array.
					failValue.put("files", data);
					failValue.put("rooting", rootingResult);
					final StringBuffer sbuff = new StringBuffer();
					sbuff.append("javascript:");
					sbuff.append(finishCallback);
					sbuff.append("(");
					sbuff.append(failValue.toString());
					sbuff.append(");");
					Log.d(TAG, sbuff.toString());
					callerObject.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl(sbuff.toString());
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		
		// 위변조 검출 시작
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.i("wn2PluginPreventionFraud");
				PreventionWNHandler.getInstance().startPreventionFraud(callerObject, callback);
			}
		});
		
		// This is returned immediately; the actual outcome comes only through the JavaScript
		// callback.
		try {
			processingResult.put("status", "PROCESSING");
		} catch (Exception e) {
			try {
				progressClear();
				processingResult.put("status", "FAIL");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		return processingResult.toString();
	}
	
	/**
	 * 루팅 상태 체크
	 */
	@JavascriptInterface
	public String wn2PluginPreventionRooting() {
		
		final JSONObject jsonObject = new JSONObject();
		
		try {
			// 결과를 바로 반환해야 하므로 호출 스레드에서 검사한다
			Logger.i("wn2PluginPreventionRooting");
			isRooting = PreventionUtil.isRootingCheck();
			jsonObject.put("status", "SUCCESS");
			jsonObject.put("rooting", isRooting);
		} catch (JSONException e) {
			try {
				jsonObject.put("status", "FAIL");
				jsonObject.put("error", "Json Exception!!");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		// The field is reset so it holds no result between calls, since the returned JSON already
		// carries the value.
		isRooting = false;
		return jsonObject.toString();
	}
	
	/**
	 * 인디게이터 종료
	 */
	private void progressClear() {
		// Setting the field to null makes a second call do nothing, so both callbacks can call
		// this without checking.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}

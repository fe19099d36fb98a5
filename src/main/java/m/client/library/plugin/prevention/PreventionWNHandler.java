/*
 * Runs a tamper check of the app off the main thread and reports the outcome through a two-method
 * callback. startPreventionFraud starts a PreventionCheckTask. Its background step fetches a
 * token, builds a hash map of the app's bundle and resource data through PreventionUtil, and sends
 * the combined hash code with the token to the server. It then compares the local map with the
 * server's "bundles" and "resources" maps. The shared CommonLibHandler value
 * g_debugVersionForPrevention changes both the flow and the result: when it is set, the first
 * failing step ends the check, and a failure is still reported with status SUCCESS and valid true.
 */
package m.client.library.plugin.prevention;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import m.client.android.library.core.common.CommonLibHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreventionWNHandler {
	
	// 반환코드
	public static final String STR_SUCCESS = "SUCCESS";
	public static final String STR_FAIL = "FAIL";
	public static final String STR_ERROR = "ERROR";
	
	/**
	 * The task calls these methods from onPostExecute, so they run on the main thread. onSuccess
	 * always receives valid true; onFail receives the status, the message, a validity flag and a
	 * JSON array string of mismatched files.
	 */
	public interface FraudPreventionInterface {
		public void onSuccess(String status, boolean valid);
		public void onFail(String status, String message, boolean valid, String data);
	}
	
	/**
	 * A shared library handler whose g_debugVersionForPrevention value is read after every check
	 * step and again when the result is reported.
	 */
	protected CommonLibHandler commHandle = CommonLibHandler.getInstance();
	
	private static PreventionWNHandler preventionInstance = null;
	
	private PreventionWNHandler() {
		
	}
	
	/**
	 * The single instance is created on the first call, and every later call returns that same
	 * object.
	 */
	public static PreventionWNHandler getInstance() {
		if (preventionInstance == null) preventionInstance = new PreventionWNHandler();
		return preventionInstance;
	}
	
	/**
	 * Each call creates a new task, so repeated calls run independent checks. AsyncTask must be
	 * started on the main thread, which is why the JavaScript bridge calls this inside
	 * runOnUiThread.
	 */
	public void startPreventionFraud(Context context, FraudPreventionInterface callback) {
		// 위변조 검사 수행
		new PreventionCheckTask(context, callback).execute();
	}
	
	// 위변조 체크 비동기 태스크
	private class PreventionCheckTask extends AsyncTask< Void, Integer, Boolean>{

		private Context mContext = null;
		private FraudPreventionInterface mCallback = null;
		
		/**
		 * These start as FAIL and UNKNOWN ERROR, so an exception thrown before any step sets them
		 * still reports a failure with a message.
		 */
		private String mStatus = STR_FAIL;
		private String mMessage = "UNKNOWN ERROR";
		
		// 번들검사결과
		private Map<String, PreventionData> mBundleResult = null;
		private Map<String, PreventionData> mResourceResult = null;
		
		public PreventionCheckTask(Context context, FraudPreventionInterface callback) {
			mContext = context;
			mCallback = callback;
		}
		
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void...arg0) {

        	// Without the debug value, a failing step only records its status and message and the
        	// check continues, so the reported message comes from the last failing step. With the
        	// debug value set, the first failure returns at once. For example, an empty token in
        	// debug mode returns false with EMPTY TOKEN ERROR before any hashing.
        	boolean isSuccess = true;
        	
        	try {

	       		// 토큰요청
	        	String token = requestTokenToServer(mContext);
	        	if (TextUtils.isEmpty(token)) {
	        		mStatus = STR_FAIL;
	        		mMessage = "EMPTY TOKEN ERROR";
	        		isSuccess = false;
	        		if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)) return false;
	        	}
	        	
	        	// Hash 생성
	        	HashMap<String, PreventionData> hashMapFromApk = generateHashCodeMap(mContext);
	        	if (hashMapFromApk == null || hashMapFromApk.isEmpty()) {
	        		mStatus = STR_FAIL;
	        		mMessage = "EMPTY HASHMAP ERROR";
	        		isSuccess = false;
	        		if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)) return false;
	        	}
	        	
	        	// Hash Code 생성
	        	String hashCode = generateHashCode(hashMapFromApk);
	        	if (TextUtils.isEmpty(hashCode)) {
	        		mStatus = STR_FAIL;
	        		mMessage = "INVALID HASHCODE ERROR";
	        		isSuccess = false;
	        		if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)) return false;
	        	}
	        	
	        	// 정상 HashCodeMap 요청
	        	HashMap<String, HashMap<String, PreventionData>> resultHashMapFromServer = requestHashCodeToServer(mContext, hashCode, token);
	        	if (resultHashMapFromServer == null || resultHashMapFromServer.isEmpty()) {
	        		mStatus = STR_FAIL;
	        		mMessage = "EMPTY HASHMAP ERROR";
	        		isSuccess = false;
	        		if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)) return false;
	        	}
	        	
	        	// hashMap 비교
	        	mBundleResult = checkBundleFiles(hashMapFromApk, resultHashMapFromServer.get("bundles"));
	        	if (!mBundleResult.isEmpty()) {
	        		mStatus = STR_ERROR;
	        		mMessage = "BUNDLE PREVENTION CHECK ERROR";
	        		isSuccess = false;
	        		if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)) return false;
	        	}
	        	mResourceResult = checkResourceFiles(hashMapFromApk, resultHashMapFromServer.get("resources"));
	        	if (!mResourceResult.isEmpty()) {
	        		mStatus = STR_ERROR;
	        		mMessage = "RESOURCE PREVENTION CHECK ERROR";
	        		isSuccess = false;
	        		if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)) return false;
	        	}

        	} catch(Exception e) {
        		e.printStackTrace();
        		isSuccess = false;
        	}
			
            return isSuccess;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int percentage = 100 * (values[1] / values[0]);
            
        }

        @Override
        protected void onPostExecute(Boolean result) {
        	if (result) {
        		mCallback.onSuccess(mStatus, true);
        	} else {
        		
        		// Builds one {name, source} object per mismatched entry, bundles first and then
        		// resources. If no comparison ran, the array stays empty and onFail receives "[]".
        		JSONArray files = new JSONArray();
        		
        		try {
        			
		    		if (mBundleResult != null) {
		    			for (String key : mBundleResult.keySet()) {
		    				JSONObject object = new JSONObject();
		    				object.put("name", mBundleResult.get(key).getName());
		    				object.put("source", mBundleResult.get(key).getPath());
		    				files.put(object);
		    			}
		    		}
		    		
		    		if (mResourceResult != null) {
		    			for (String key : mResourceResult.keySet()) {
		    				JSONObject object = new JSONObject();
		    				object.put("name", mResourceResult.get(key).getName());
		    				object.put("source", mResourceResult.get(key).getPath());
		    				files.put(object);
		    			}
		    		}
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        		
        		// With the debug value set, a failure still goes through onFail but carries status
        		// SUCCESS and valid true. For example, a bundle mismatch in debug mode returns
        		// before the resource check and yields onFail("SUCCESS", "BUNDLE PREVENTION CHECK
        		// ERROR", true, "[{...}]") with bundle entries only.
        		boolean isValid = false;
        		if (!TextUtils.isEmpty(commHandle.g_debugVersionForPrevention)) {
        			mStatus = STR_SUCCESS;
        			isValid = true;
        		}
        		
        		mCallback.onFail(mStatus, mMessage, isValid, files.toString());
        	}
        }
	}
	
	/**
	 * 서버에 토큰요청을 위한 통신을 담당한다.
	 */
	private String requestTokenToServer(Context context) {
		// Each request uses a new PreventionNetworkManager; these private wrappers only delegate
		// and are called from doInBackground on the background thread.
		return new PreventionNetworkManager().requestTokenToServer(context);
	}

	/**
	 * 생성한 HashCode로 정상 HashMap을 요청하기 위한 통신을 담당한다.
	 */
	private HashMap<String, HashMap<String, PreventionData>> requestHashCodeToServer(Context context, String hashKey, String token) {
		return new PreventionNetworkManager().requestHashCodeToServer(context, hashKey, token);
	}
	
	/**
	 * 번들과 리소스 데이터를 해시데이터화 하여 리스트화 한 후 해시 코드를 생성한다.
	 */
	private String generateHashCode(HashMap<String, PreventionData> hashMapFromApk) {
		return PreventionUtil.generateHashCode(hashMapFromApk);
	}
	
	/**
	 * 번들과 리소스 데이터를 해시 코드 map 형태로 생성한다.
	 */
	private HashMap<String, PreventionData> generateHashCodeMap(Context context) {
		return PreventionUtil.generateHashCodeMap(context);
	}
	
	/**
	 * 생성한 번들 해시코드 데이터와 정상 앱의 번들 데이터와 비교를 한다.
	 */
	private Map<String, PreventionData> checkBundleFiles(HashMap<String, PreventionData> mapFromApk, HashMap<String, PreventionData> mapFromServer) {
		// The bundle and resource checks share one comparison; only the server sub-map passed to
		// it differs.
		return PreventionUtil.compareHashCodeMap(mapFromApk, mapFromServer);
	}
	
	/**
	 * 생성한 리소스 해시코드 데이터와 정상 앱의 리소스 데이터와 비교를 한다.
	 */
	private Map<String, PreventionData> checkResourceFiles(HashMap<String, PreventionData> mapFromApk, HashMap<String, PreventionData> mapFromServer) {
		return PreventionUtil.compareHashCodeMap(mapFromApk, mapFromServer);
	}
}

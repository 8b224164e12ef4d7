/*
 * Runs a mobile speed-test screen that measures download, upload and round-trip time with one of
 * two engines, chosen by App.useHuaweiTest. One engine is the HMS SpeedTestService with its ping,
 * download and upload callbacks. The other is SpeedTestJob, fed with URLs that GetUrlTest fetches.
 * Either path updates the text views and swings a needle through calcDegree and rotateIndicator as
 * speeds arrive, then runs HandleResultsTask, which sets finishTesting and enables the report
 * button. submitResult hands the formatted speed strings and drop3G back to the caller through
 * setResult. isTesting blocks overlapping runs, and telephony callbacks stop a running test when
 * the network type leaves the accepted values.
 */
package cn.lantavex.bu4g.speedtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import cn.lantavex.bu4g.App;
import cn.lantavex.bu4g.BaseActivity;
import cn.lantavex.bu4g.ProgressFragment;
import cn.lantavex.bu4g.R;
import cn.lantavex.bu4g.utils.CommonUtils;
import cn.lantavex.bu4g.utils.Constants;
import cn.lantavex.bu4g.utils.HttpUtil;
import cn.lantavex.bu4g.utils.LogUtils;

import com.huawei.hms.petalspeed.speedtest.SpeedTestServer;
import com.huawei.hms.petalspeed.speedtest.SpeedTestService;
import com.huawei.hms.petalspeed.speedtest.listener.PingCallbackListener;
import com.huawei.hms.petalspeed.speedtest.listener.SpeedTestCallbackV2Listener;
import com.huawei.hms.petalspeed.speedtest.model.SpeedResult;
import com.huawei.hms.petalspeed.speedtest.model.SpeedValueBean;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both buttons route through the single onClick below, which dispatches on the view id.
 */
public class SpeedTestActivity extends BaseActivity implements View.OnClickListener {

	private static final String LOG_TAG = "SpeedTestFragment";
	/**
	 * Used as the animation duration in milliseconds whenever rotateIndicator is given -1, so live
	 * speed updates move the needle almost instantly.
	 */
	public static final int REFRESH_FREQUENCY = 10;
	/**
	 * Resting needle angle. lastDegree always holds the angle where the previous animation ended,
	 * so each new rotation starts from where the needle currently sits.
	 */
	private final float START_DEGREE = -135;
	private float lastDegree = START_DEGREE;
	private float currentDegree = 0;

	/**
	 * Filled only by the SpeedTestJob success callback. HandleResultsTask copies it into
	 * mFinalTestResult when it is non-empty.
	 */
	private List<SpeedTestResult.Detail> mResultDetails;
	private SpeedTestHelper mHelper;
	private TextView mDownloadSpeedTV;
	private TextView mUploadSpeedTV;
	private TextView mRttTV;
	private TextView mNetTypeTV;
	private double mSpeedUp;
	private double mSpeedDown;
	private ImageView mSpeedIndicator;
	private TextView speedTestBtn;
	private TextView reportBtn;

	private SpeedTestResult mFinalTestResult;
	private SpeedTestJob mSpeedTestJob;
	private SpeedTestService hmsSpeedTestService = null;

	/**
	 * These static fields outlive the activity instance. The download listener rebuilds
	 * SpeedTable, doSpeedTest sets DestURL and DestIP, and HandleResultsTask stamps SpeedTestTime.
	 */
	public static JSONArray SpeedTable;  //测速波形的点
	public static long SpeedTestTime;  //测试结束的系统时间
	public static String DestURL; //目标服务器
	public static String DestIP; //目标服务器
	/**
	 * Null until GetUrlTest parses a successful response. A later failed fetch leaves the previous
	 * array in place.
	 */
	String testURLs[];
	String area;

	/**
	 * submitResult refuses to return anything until HandleResultsTask sets this to true.
	 * startSpeedTest and doSpeedTest clear it again.
	 */
	boolean finishTesting = false;  //是否已经测试完成，用以判断是否可以提交结果
	/**
	 * Displayed value plus a unit suffix, for example "123.45Mbps". Returned to the caller by
	 * submitResult.
	 */
	String speedToWrite;
	String upSpeedToWrite;
	String rttToWrite;
	boolean isTesting = false;
	/**
	 * Keeps updateStationInfo from stacking network-change dialogs. Only the dialog's OK button
	 * clears it.
	 */
	boolean showNot5GDialog = false;
	TelephonyManager telephonyManager;
	/**
	 * Refreshed by updateStationInfo. doSpeedTest and updateStationInfo accept only the values 5
	 * and 100.
	 */
	int currentNetworkType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_speed_test);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Must be set before updateStationInfo at the end of onCreate and before onResume
		// registers the phone state listener.
		telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);

		Intent intent = getIntent();
		area = intent.getStringExtra("area");
		// initView must run first: setData and updateStationInfo both rely on the views, and
		// updateStationInfo writes into mNetTypeTV.
		initView();
		setData();
		registerReceiver(mReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		showStartDialog();
		updateStationInfo();
	}

	/**
	 * Reset to false at the start of each run and returned with the result as the "drop3G" extra.
	 */
	boolean drop3G = false;

	void showStartDialog() {
	}

	private void initView() {
		mSpeedIndicator = findViewById(R.id.iv_speed_indicator);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSpeedIndicator.getLayoutParams();
		// Margins are given in dp and converted to pixels, so the needle sits at the same spot on
		// the dial at any screen density.
		params.setMargins(CommonUtils.dp2px(110, this), CommonUtils.dp2px(58, this), 0, 0);
		mSpeedIndicator.setLayoutParams(params);

		speedTestBtn = findViewById(R.id.btn_speed_test);
		speedTestBtn.setOnClickListener(this);
		reportBtn = findViewById(R.id.btn_submit_report);
		reportBtn.setOnClickListener(this);
		// Stays disabled until HandleResultsTask finishes a run.
		reportBtn.setEnabled(false);
		mDownloadSpeedTV = findViewById(R.id.tv_speed_down_level);
		mUploadSpeedTV = findViewById(R.id.tv_speed_up_level);
		mRttTV = findViewById(R.id.tv_speed_rtt);
		mNetTypeTV = findViewById(R.id.tv_current_net);

		// At creation mFinalTestResult is still null, so this shows the ". . ." placeholders.
		initViewLastTest();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		// Stops the run through the same engine setData chose, so no callback keeps writing into
		// views after the activity is gone.
		if(isTesting){
			if(App.useHuaweiTest){
				hmsSpeedTestService.suspendSpeedTest();
			} else{
				mSpeedTestJob.stopJob();
			}
			isTesting = false;
			App.getInstance().setTesting(false);
		}
	}

	private void setData() {
		mHelper = SpeedTestHelper.getInstance();
		// The engine is chosen once here. Only the matching field, hmsSpeedTestService or
		// mSpeedTestJob, is assigned, so every later call site branches on the same flag.
		if(App.useHuaweiTest){
			hmsSpeedTestService = App.getSpeedTestService();
			hmsSpeedTestService.setPingCallbackListener(mPingCallbackListener);
			hmsSpeedTestService.setDownloadCallbackListener(mDownloadCallbackListener);
			hmsSpeedTestService.setUploadCallBackListener(mUploadCallbackListener);
		} else{
			mSpeedTestJob = new SpeedTestJob(this, mListener);
		}
	}

	/**
	 * 根据参数旋转指针
	 *
	 * @param start    旋转开始时角度
	 * @param end      旋转结束时角度
	 * @param duration 持续的时间，为-1时设置为最短时间
	 */
	private void rotateIndicator(float start, float end, int duration) {
		// The pivot is the horizontal center at 92% of the image height, so the needle swings
		// about a point near its bottom end.
		RotateAnimation rotation = new RotateAnimation(start, end,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.92f);
		rotation.setInterpolator(this,
				android.R.anim.accelerate_decelerate_interpolator);
		if (duration == -1) {
			rotation.setDuration(REFRESH_FREQUENCY);
		} else {
			rotation.setDuration(duration);
		}
		// fillAfter keeps the needle at the end angle once the animation stops. Without it, the
		// needle would snap back between updates.
		rotation.setFillAfter(true);
		mSpeedIndicator.clearAnimation();
		mSpeedIndicator.startAnimation(rotation);
	}

	/**
	 * Used only on the SpeedTestJob path, after GetUrlTest has filled testURLs. A second call
	 * during a run shows a dialog instead of starting again.
	 */
	void startSpeedTest(){
		finishTesting = false;
		if(isTesting){
			showTextDialog(getString(R.string.speed_testing));
			return;
		}

		isTesting = true;
		setViewBeforeTest();
		mFinalTestResult = new SpeedTestResult();
		mFinalTestResult.setDatetime(System.currentTimeMillis());
		speedToWrite = null;
		reportBtn.setEnabled(false);
		mSpeedTestJob.runJob(testURLs);
	}

	public void doSpeedTest() {
		// The checks run in order: Wi-Fi, main SIM, then network type. Each one returns early and
		// leaves isTesting untouched.
		if(!Constants.ENABLE_WIFI_TEST && checkWifi()) return;
		if(!checkMainCard()) return;
		if(currentNetworkType != 5 && currentNetworkType != 100) {
			showTextDialog("当前不是5G网络, 请在5G网络下测速");
			return;
		}

		drop3G = false;

		if(!App.useHuaweiTest){
			ALog.d(LOG_TAG, "Start test: GetUrlTest");
			// The SpeedTestJob path sets isTesting only later, in startSpeedTest, after the URL
			// request returns.
			new GetUrlTest().execute();
		} else{
			ALog.d(LOG_TAG, "Start test: HuaweiTest");
			finishTesting = false;
			if(isTesting){
				showTextDialog(getString(R.string.speed_testing));
				return;
			}

			isTesting = true;
			setViewBeforeTest();
			mFinalTestResult = new SpeedTestResult();
			mFinalTestResult.setDatetime(System.currentTimeMillis());
			SpeedTestServer server = null;
			speedToWrite = null;
			reportBtn.setEnabled(false);
			// The callbacks are delivered on the main thread, so the HMS listeners below can write
			// to views directly.
			hmsSpeedTestService.setCallbackExecutor(ContextCompat.getMainExecutor(this));

			// If getting the best server throws, server stays null, that null is passed to
			// startSpeedTest, and both destination fields read "N/A". On success, both fields take
			// the server name.
			try {
				SpeedTestServer bestServer = hmsSpeedTestService.getServerManager().getBestServer();
				DestURL = bestServer.getName();
				DestIP = bestServer.getName();
				server = bestServer;
			} catch (Exception e) {
				DestURL = "N/A";
				DestIP = "N/A";
			}
			hmsSpeedTestService.startSpeedTest(server);
		}
	}

	/**
	 * Called after a stop or failure, and at creation. It re-enables the start button and shows
	 * the last result that has a non-zero download speed. An average RTT that truncates to 0 shows
	 * "--".
	 */
	public void initViewLastTest() {
		speedTestBtn.setEnabled(true);
		speedTestBtn.setText(R.string.do_net_test);
		// 恢复上次测试
		if (mFinalTestResult != null
				&& mFinalTestResult.getSpeedDown() != 0) {
			mDownloadSpeedTV.setText(String.format(Locale.getDefault(),"%.2f",mFinalTestResult.getSpeedDown()));
			mUploadSpeedTV.setText(String.format(Locale.getDefault(), "%.2f", mFinalTestResult.getSpeedUp()));
			if ((int) mFinalTestResult.getAvgRTT() == 0) {
				mRttTV.setText("--");
			} else {
				mRttTV.setText(String.format(Locale.getDefault(), "%.0f", mFinalTestResult.getAvgRTT()));
			}
		} else {
			mDownloadSpeedTV.setText(". . .");
			mUploadSpeedTV.setText(". . .");
			mRttTV.setText(". . .");
		}
	}

	private void setViewBeforeTest() {
		mDownloadSpeedTV.setText(". . .");
		mUploadSpeedTV.setText(". . .");
		mRttTV.setText(". . .");
		speedTestBtn.setEnabled(false);
		speedTestBtn.setText(R.string.speed_testing);
	}

	@Override
	public void onStart() {
		// Every time the screen becomes visible, the needle sweeps from 0 back to the resting
		// angle over 500 ms.
		rotateIndicator(0, START_DEGREE, 500);
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A failure is ignored so the screen still works without telephony updates.
		try {
			// 监听小区、数据连接和信号强度变化
			telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION
					| PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
					| PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		// Telephony updates are registered in onResume and cleared here, so the two calls always
		// come as a pair.
		super.onPause();
		// LISTEN_NONE stops all callbacks, so updateStationInfo is only driven by telephony
		// changes while the activity is in the foreground.
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * The extra keys are used exactly as written here, including "donwloadSpeed". The receiving
	 * screen must read the same spellings.
	 */
	public void submitResult() {
		if(!finishTesting) {
			showTextDialog("没有可以提交的结果, 请重新测速");
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("donwloadSpeed", speedToWrite);
		intent.putExtra("uploadSpeed", upSpeedToWrite);
		intent.putExtra("rtt", rttToWrite);
		intent.putExtra("drop3G", drop3G);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_speed_test:
				doSpeedTest();
				break;
			case R.id.btn_submit_report:
				submitResult();
				break;
		}
	}

	/**
	 * Confirming runs doSpeedTest again from the start, so all of its network checks apply once
	 * more.
	 */
	private void outOfLimitAlert() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.traffic_out_of_limit));
		builder.setTitle(getString(R.string.prompt));
		builder.setPositiveButton(getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doSpeedTest();
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();

	}

	/**
	 * Same flow as outOfLimitAlert: continuing restarts through doSpeedTest, and cancelling only
	 * closes the dialog.
	 */
	private void showMobileAlert() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.mobile_traffic_alert));
		builder.setTitle(getString(R.string.prompt));
		builder.setPositiveButton(getString(R.string.continue_test),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doSpeedTest();
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(getString(R.string.cancel_test),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();

	}

	/**
	 * Registered in onCreate for CONNECTIVITY_ACTION and unregistered in onDestroy.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			updateNetworkType(true);
		}
	};

	public void updateNetworkType(boolean initNetworkInfo) {
		// 注册的网络状态变化回调
		if (initNetworkInfo && !Constants.ENABLE_WIFI_TEST && checkWifi("请先关闭Wifi连接后重新测速")) {
			if (mSpeedTestJob != null) {
				mSpeedTestJob.stopJob();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posts the base parameters plus the area extra from the launching intent, then parses the
	 * returned URL list on the main thread.
	 */
	class GetUrlTest extends AsyncTask<Void,Void,String>{
		ProgressFragment dialog = null;
		@Override
		protected String doInBackground(Void... voids) {
			JSONObject obj = getBaseParams();
			jsonAdd(obj, "area", area);

			return HttpUtil.post("https://speedtest.example/api/nc5g/getSpeedTestUrl", obj.toString());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressFragment.show(SpeedTestActivity.this,"正在准备测速");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress dialog is dismissed before parsing, so it closes on failure paths too.
			dialog.dismissAllowingStateLoss();

			JSONObject obj = null;
			// An empty response or invalid JSON leaves obj null, so testURLs keeps whatever an
			// earlier fetch stored.
			if(!TextUtils.isEmpty(result)){
				try {
					obj = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if(obj != null){
				boolean success = obj.optBoolean("success",false);
				if(success){
					JSONArray testUrls = obj.optJSONArray("downloadUrlList");
					if(testUrls != null && testUrls.length() > 0){
						testURLs = new String[testUrls.length()];
						for (int i=0;i<testUrls.length(); i++){
							testURLs[i] = testUrls.optString(i);
						}
					} else{
						// A successful response with no URLs gives an empty array, which takes the
						// toast branch below.
						testURLs = new String[0];
					}
					LogUtils.d(LOG_TAG,"Get Test URLs:" + String.join(",",testURLs));
				}
			}

			if(testURLs != null && testURLs.length > 0){
				startSpeedTest();
			} else{
				showTextToast("获取测速信息失败");
			}
		}
	}


	/**
	 * The latency is truncated to int: any value below 1 ms counts as zero and is shown as "--".
	 */
	private PingCallbackListener mPingCallbackListener = new PingCallbackListener() {
		@Override
		public void onComplete(SpeedResult.PingResult pingResult) {
			LogUtils.d("Ping", "onComplete");
			Log.e(LOG_TAG, "huawei ping onComplete getPingLatency:" + pingResult.getPingLatency() + " getJitterLatency:" + pingResult.getJitterLatency() + " getPckLossPercent:" + pingResult.getPckLossPercent());
			double rtt = pingResult.getPingLatency();
			if ((int) rtt == 0) {
                mRttTV.setText("--");
                if(mFinalTestResult != null){
                    mFinalTestResult.setAvgRTT(0);
                }
                rttToWrite = "--";
            } else {
                // Example: a latency of 23.7 is floored to 23, shown as "23.00", and stored as
                // "23.00ms".
                rtt = Math.floor(rtt);
                if(mFinalTestResult != null){
                    // Packet loss is truncated to a whole percent, so 1.8 becomes "1%".
                    mFinalTestResult.setPacketLoss(String.format(Locale.ENGLISH, "%d%%", (int) pingResult.getPckLossPercent()));
                    mRttTV.setText(String.format(Locale.ENGLISH, "%.2f", rtt));
                    mFinalTestResult.setAvgRTT(rtt);
                }
                rttToWrite = mRttTV.getText() + "ms";
            }
		}
		@Override
		public void onError(Exception e) {
			LogUtils.d("Ping", "onError:" + Log.getStackTraceString(e));
			huaweiTestFailed();
		}
	};

	private SpeedTestCallbackV2Listener mDownloadCallbackListener =new SpeedTestCallbackV2Listener() {
		@Override
		public void onStart(SpeedTestServer speedTestServer) {
			LogUtils.d("Download", "onStart");
		}
		// Every progress sample both updates the text and moves the needle from its previous angle
		// to the new one.
		@Override
		public void onProcess(SpeedValueBean speedValueBean) {
			mSpeedDown = speedValueBean.getSpeedValue();
			mDownloadSpeedTV.setText(String.format(Locale.getDefault(), "%.2f", mSpeedDown));
			currentDegree = calcDegree((float) mSpeedDown);
			ALog.d(LOG_TAG, "onSpeedChange: " + mSpeedDown + " degree:"
					+ currentDegree);
			rotateIndicator(lastDegree, currentDegree, -1);
			lastDegree = currentDegree;

		}
		@Override
		public void onComplete(SpeedResult.LoadSpeedResult result) {
			LogUtils.d("Download", "onComplete " + result.getAvgSpeed());
			List<SpeedValueBean> speedvalues = result.getSpeedValues();
			// Rebuilt on each download completion from the raw sample values. A sample that cannot
			// be added is skipped, not recorded as zero.
			SpeedTable = new JSONArray();
			for(SpeedValueBean data:speedvalues){
				try{
					SpeedTable.put(data.getOriSpeedValue());
				}catch (Exception ex){
				}
			}
			mSpeedDown = result.getAvgSpeed();
			mDownloadSpeedTV.setText(String.format(Locale.getDefault(), "%.2f", mSpeedDown));
            // Copies the displayed text, so the decimal separator follows the default locale.
            speedToWrite = mDownloadSpeedTV.getText() + "Mbps";
            if(mFinalTestResult != null){
                mFinalTestResult.setSpeedDown( result.getAvgSpeed());
            }
		}
		@Override
		public void onError(Exception e) {
			LogUtils.d("Download", "onError:" + Log.getStackTraceString(e));
			huaweiTestFailed();
		}
	};

	private SpeedTestCallbackV2Listener mUploadCallbackListener =new SpeedTestCallbackV2Listener() {
		@Override
		public void onStart(SpeedTestServer speedTestServer) {
			LogUtils.d("Upload", "onStart");
		}
		@Override
		public void onProcess(SpeedValueBean speedValueBean) {
			mSpeedUp = speedValueBean.getSpeedValue();
			mUploadSpeedTV.setText(String.format(Locale.getDefault(), "%.2f", mSpeedUp));
			currentDegree = calcDegree((float) mSpeedUp);
			ALog.d(LOG_TAG, "onSpeedChange: " + mSpeedUp + " degree:"
					+ currentDegree);
            rotateIndicator(lastDegree, currentDegree, -1);
            lastDegree = currentDegree;

		}
		// Upload completion is where the HMS path finishes; it hands off to huaweiTestComplete.
		@Override
		public void onComplete(SpeedResult.LoadSpeedResult result) {
			LogUtils.d("Upload", "onComplete");
			mSpeedUp = result.getAvgSpeed();
			mUploadSpeedTV.setText(String.format(Locale.getDefault(), "%.2f", mSpeedUp));
            upSpeedToWrite = mUploadSpeedTV.getText() + "Mbps";

            if(mFinalTestResult != null){
                mFinalTestResult.setSpeedUp(result.getAvgSpeed());
            }

            huaweiTestComplete();

		}
		@Override
		public void onError(Exception e) {
			LogUtils.d("Upload", "onError:" + Log.getStackTraceString(e));
			huaweiTestFailed();
		}
	};

	/**
	 * The angle is -135 + speed × 2.25, capped at 135. Examples: 0 → -135, 100 → 90, and anything
	 * from 120 up → 135.
	 */
	private float calcDegree(float speed){
		float result = (float) (-135.0 + speed * 4.5 / 2);
		if(result > 135){
			result = 135;
		}
		return  result;
	}

	/**
	 * lastDegree is reset without animating, so the needle stays put until the next rotation
	 * starts from -135.
	 */
	private void huaweiTestComplete(){
		ALog.d(LOG_TAG, "huaweiTestComplete");
		lastDegree = START_DEGREE;
		new HandleResultsTask().execute();
		App.getInstance().setTesting(false);
		isTesting = false;
	}

	/**
	 * Shared by all three HMS onError handlers. It animates the needle home and restores the last
	 * good result.
	 */
	private void huaweiTestFailed(){
		ALog.d(LOG_TAG, "huaweiTestFailed");
		showTextDialog(getString(R.string.test_fail));
		rotateIndicator(lastDegree, START_DEGREE, 500);
		lastDegree = START_DEGREE;
		initViewLastTest();
		isTesting = false;
		App.getInstance().setTesting(false);
	}


	/**
	 * doInBackground fills in the model and details only when mResultDetails is non-empty.
	 * onPostExecute ignores its return value, so every run that reaches this task becomes
	 * submittable.
	 */
	class HandleResultsTask extends AsyncTask<Void, Double, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			if(mResultDetails == null || mResultDetails.size() <= 0) return false;

			mFinalTestResult.setModel(Build.MODEL);

			mFinalTestResult.setDetails(mResultDetails);
			return null;
		}

		@Override
		protected void onProgressUpdate(Double... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// Records the completion time in the static field, not in mFinalTestResult.
			SpeedTestActivity.SpeedTestTime = System.currentTimeMillis();

			finishTesting = true;
			speedTestBtn.setEnabled(true);
			speedTestBtn.setText(R.string.do_net_test);
			showTextDialog("测速完毕");
			reportBtn.setEnabled(true);
		}
	}

	/**
	 * Callbacks for the SpeedTestJob path. They mirror the HMS listeners' handling of the needle,
	 * the views and the isTesting state.
	 */
	private SpeedTestListener mListener = new SpeedTestListener() {

		@Override
		public void onTestProgressChanged(int progress) {
			ALog.d(LOG_TAG, "onTestProgressChanged: " + progress);
		}

		@Override
		public void onResultChange(int eventId, double value) {
			// 下载速度变化
			if (eventId == 1) {
				mSpeedDown = value;
				mDownloadSpeedTV.setText(String.format(Locale.getDefault(), "%.2f", mSpeedDown));
				currentDegree = calcDegree((float) mSpeedDown);
				ALog.d(LOG_TAG, "onSpeedChange: " + mSpeedDown + " degree:"
						+ currentDegree);
				rotateIndicator(lastDegree, currentDegree, -1);
				lastDegree = currentDegree;
			}
		}

		@Override
		public void onTestSuccess(List<SpeedTestResult.Detail> resultDetails) {
			ALog.d(LOG_TAG, "onTestSuccess");
			// An empty result ends the callback early, so isTesting stays true until a stop or
			// failure callback clears it.
			if (resultDetails == null || resultDetails.isEmpty()) {
				ALog.e(LOG_TAG, "SpeedTestResult is null");
				return;
			}
			updateNetworkType(false);
			mResultDetails = resultDetails;

			// Recomputes the download speed from the static SpeedTable samples, which are treated
			// as bytes per sample.
			if(SpeedTable != null && SpeedTable.length() > 0){
				int size = SpeedTable.length();
				long[] samples = new long[size];
				double bytes =0;
				int valueCount = 0;
				boolean dataStart = false;
				for(int i=0; i< SpeedTable.length();i++) {
					long value = SpeedTable.optLong(i,0);
					samples[i] = value;
					// dataStart latches on the first non-zero value. For [0, 0, 5, 0], only 5 and
					// the trailing 0 are counted.
					if(dataStart || value != 0) {
						//数据筛选，去掉开始测试之前的0值点，开始测速后的0值点不去掉
						bytes += value;
						valueCount ++;
						dataStart = true;
					}
				}

				if(valueCount > 0){
					// Example: samples [0, 0, 12500000, 25000000] give bytes = 37500000 over 2
					// values, so 37500000 / 1000000 / 2 × 8 = 150 Mbps.
					double mbps = bytes/1000000/valueCount*8;
					String downSpeed = String.format(Locale.getDefault(), "%.2f", mbps);
					mDownloadSpeedTV.setText(downSpeed);

					// Below 200, the value is raised by mbps × (400 − mbps) / 200. For example,
					// 150 → 150 × 250 / 200 = 187.5. At 200 both formulas give 200.
					if(mbps < 200){
						double newSpeed = mbps*(400-mbps)/200;
						updatedSpeed = String.format(Locale.getDefault(), "%.2f", newSpeed);
					} else{
						updatedSpeed = downSpeed;
					}
				}

				// samples was filled in table order, so sorting here does not change which values
				// were averaged above.
				Arrays.sort(samples);

				if(size >= 5){
					double bytes5 = 0;
					// samples is sorted ascending, so the last five entries are the largest
					// samples. Their mean replaces the overall mean in the view, but only when
					// there are at least five samples.
					for(int j=size-1;j>size-6;j--){
						bytes5 += samples[j];
					}
					// Example: the top five samples 10, 10, 12.5, 12.5 and 15 million bytes sum to
					// 60000000, and 60000000 / 1000000 / 5 × 8 = 96 Mbps.
					top5Avg = String.format(Locale.getDefault(), "%.2f", bytes5/1000000/5*8);
					mDownloadSpeedTV.setText(top5Avg);
				}
			}


            // Uses whichever value was shown last: the top-five mean when there are at least five
            // samples, otherwise the overall mean, or the live value if SpeedTable is empty.
            speedToWrite = mDownloadSpeedTV.getText() + "Mbps";
			rotateIndicator(lastDegree, START_DEGREE, 500);
			lastDegree = START_DEGREE;


			new HandleResultsTask().execute();

			isTesting = false;
			App.getInstance().setTesting(false);
		}

		@Override
		public void onTestStart() {
			ALog.d(LOG_TAG, "onTestStart");
		}

		// Unlike onTestFailed, a stop shows no dialog; it only resets the needle, the views and
		// the testing flags.
		@Override
		public void onTestStop() {
			ALog.d(LOG_TAG, "onTestStop");
			rotateIndicator(lastDegree, START_DEGREE, 500);
			lastDegree = START_DEGREE;
			initViewLastTest();
			isTesting = false;
			App.getInstance().setTesting(false);
		}

		@Override
		public void onTestFailed(String error) {
			ALog.d(LOG_TAG, "onTestFailed");
			showTextDialog(getString(R.string.test_fail));
			rotateIndicator(lastDegree, START_DEGREE, 500);
			lastDegree = START_DEGREE;
			initViewLastTest();
			isTesting = false;
			App.getInstance().setTesting(false);
		}
	};
	/**
	 * Both strings are written only in onTestSuccess and stay empty until a run with usable
	 * samples completes there.
	 */
	String top5Avg = "";
	String updatedSpeed = "";

	/**
	 * Runs once from onCreate and then on each data-connection or signal-strength change, while
	 * the listener is registered.
	 */
	void updateStationInfo(){
		telephonyManager.getNetworkOperatorName();
		currentNetworkType = CommonUtils.getNetworkType(this,0);
		mNetTypeTV.setText(CommonUtils.getNetworkTypeName(getApplicationContext()));

		// The test is aborted only when a run is in progress, the type is neither 5 nor 100, and
		// no network-change dialog is already showing.
		if(currentNetworkType != 5
				&& currentNetworkType != 100
				&& !showNot5GDialog
				&& isTesting){
			// Set before the dialog opens, so repeated signal callbacks during the same change do
			// not open more dialogs.
			showNot5GDialog = true;
			if(App.useHuaweiTest){
				// On the HMS path the views are reset here. The SpeedTestJob path calls only
				// stopJob.
				hmsSpeedTestService.suspendSpeedTest();
				initViewLastTest();
			} else{
				mSpeedTestJob.stopJob();
			}
			isTesting = false;
			App.getInstance().setTesting(false);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("当前网络已变化, 请重新测速");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showNot5GDialog = false;
				}
			});
			builder.show();
		}
	}

	/**
	 * Cell info and location changes are only logged. Data-connection and signal-strength changes
	 * re-check the network through updateStationInfo.
	 */
	PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCellInfoChanged(List<CellInfo> cellInfo) {
			if(cellInfo != null){
				LogUtils.d(LOG_TAG,"onCellInfoChanged:" + cellInfo.toString());
			}
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			if(location != null){
				LogUtils.d(LOG_TAG,"onCellLocationChanged:" + location.toString());
			}
		}


		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			LogUtils.d(LOG_TAG,"onDataConnectionStateChanged:" + state + " networkType:" + networkType);
			updateStationInfo();
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength){
			if(signalStrength != null){
				LogUtils.d(LOG_TAG,"onSignalStrengthsChanged:" + signalStrength.toString());
				// Null signal reports are skipped entirely, so they do not trigger a network
				// check.
				updateStationInfo();
			}
		}
	};

}

/*
 * Collects a phone number and a verification code in a dialog-styled screen and turns them into a
 * pro upgrade. Losing focus on the phone field, and tapping either button, checks the number with
 * RecorderUtils.matchesPattern and shows errorPrompt when it fails. The fetch button asks the
 * server for a code and starts its countdown only on status_code 1. The upgrade button either
 * reuses a purchase transaction id cached in preferences within its 20-minute window, or registers
 * with the server. Registration either marks the user as already pro or stores a new transaction
 * and launches PayService's purchase flow, and both paths share the pro_token, pro_uid,
 * pro_trans_id and trans_id_valid_time preference keys.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenmeza.jbase.base.BaseActivity;
import com.fenmeza.jbase.util.DeviceUtils;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.fenmeza.jbase.Logger;
import com.fenmeza.jbase.exception.AppException;
import com.fenmeza.jbase.network.EmptyCallback;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ApiRequests;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.VerifyCodeButton;
import com.welnedor.paylib.PayService;

import org.json.JSONObject;

/**
 * 升级专业版Dialog
 */
public class UpgradeProDialogActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {
	
	private EditText phoneInput;
	private EditText verifyCodeInput;
	private TextView errorPrompt;
	private VerifyCodeButton fetchCodeButton;
	private View upgradeButton;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.dialog_upgrade_pro;
	}
	
	@Override
	protected void initViews() {
		// Lets a tap outside the dialog-styled window close the activity.
		setFinishOnTouchOutside(true);
		
		phoneInput = (EditText) findViewById(R.id.retrieve_phone);
		// Only the phone field gets this listener, so onFocusChange always reads phoneInput
		// whichever view is passed in.
		phoneInput.setOnFocusChangeListener(this);
		errorPrompt = (TextView) findViewById(R.id.retrieve_error_prompt);
		verifyCodeInput = (EditText) findViewById(R.id.retrieve_verify_code);
		
		fetchCodeButton = (VerifyCodeButton) findViewById(R.id.retrieve_verify_code_fetch);
		fetchCodeButton.setOnClickListener(this);
		
		upgradeButton = findViewById(R.id.upgrade_pro_btn);
		upgradeButton.setOnClickListener(this);
	}
	
	@Override
	protected void initListener() {
	}
	
	@Override
	public void onClick(View v) {
		// Read once for both buttons; each branch rejects a number that fails matchesPattern
		// before sending any request.
		final Editable phone = phoneInput.getText();
		
		switch (v.getId()) {
			case R.id.retrieve_verify_code_fetch:
				if (!RecorderUtils.matchesPattern(phone)) {
					// Once shown, the prompt is hidden again only by onFocusChange after the
					// number becomes valid.
					if (errorPrompt.getVisibility() != View.VISIBLE) {
						errorPrompt.setVisibility(View.VISIBLE);
					}
					return;
				}
				
				verifyCodeInput.requestFocus();
				// Disabled before the request so repeated taps cannot fire several code requests;
				// the error callbacks re-enable it only when no countdown is running.
				fetchCodeButton.setEnabled(false);
				
				ApiRequests.requestVerifyCode(1, phoneInput.getText().toString(), new EmptyCallback<JSONObject>() {
					@Override
					public void onSuccess(JSONObject result) {
						Logger.debug(result.toString());
						// Only status_code 1 shows the sent toast and starts the countdown.
						if (result.optInt("status_code") == 1) {
							ViewUtils.showToast(R.string.verify_code_sent);
							fetchCodeButton.startCountdown();
						}
					}
					
					@Override
					public void onAppError(AppException e) {
						Logger.error(e, "");
						ViewUtils.showMessage("网络连接错误,请检查网络");
						// While a countdown from an earlier successful request is running, the
						// button is left to that countdown instead of being re-enabled here.
						if (!fetchCodeButton.isCounting()) {
							fetchCodeButton.setEnabled(true);
						}
					}
					
					@Override
					public void onFailure(Throwable e) {
						Logger.error(e, "");
						ViewUtils.showMessage("网络连接错误,请检查网络");
						if (!fetchCodeButton.isCounting()) {
							fetchCodeButton.setEnabled(true);
						}
					}
				});
				break;
			case R.id.upgrade_pro_btn:
				final Editable code = verifyCodeInput.getText();
				
				if (!RecorderUtils.matchesPattern(phone)) {
					if (errorPrompt.getVisibility() != View.VISIBLE) {
						errorPrompt.setVisibility(View.VISIBLE);
					}
					return;
				}
				
				if (TextUtils.isEmpty(code)) {
					ViewUtils.showToast(R.string.verify_code_is_null);
					return;
				}
				
				// Blocks a second tap while a registration is in flight; each registration error
				// path makes it clickable again, and a success finishes the activity.
				upgradeButton.setClickable(false);
				
				// A cached transaction id expires 20 minutes after it was stored. With no stored
				// time the default 0 makes it expired at once, so the id is cleared. Example: an
				// id stored at T is reused by a tap at T+19 min and removed by a tap at T+20 min.
				Long validTime = PrefUtils.get("trans_id_valid_time", 0l);
				if (System.currentTimeMillis() >= validTime) {
					PrefUtils.remove("pro_trans_id");
				}
				final String transId = PrefUtils.get("pro_trans_id", "");
				if (!TextUtils.isEmpty(transId)) {
					// Resumes the pending purchase with the token and uid saved alongside the
					// transaction id, without calling the registration API.
					PayService.launchPurchaseFlow(this, transId, PrefUtils.get("pro_token", ""), PrefUtils.get("pro_uid", ""));
				} else {
					ApiRequests.registerWithPro(phone.toString(), DeviceUtils.getDeviceId(), code.toString(), new EmptyCallback<JSONObject>() {
						@Override
						public void onSuccess(JSONObject result) {
							// the response carries tokens, so only the status is logged
							Logger.debug("status_code: " + result.optInt("status_code"));
							if (result.optInt("status_code") == 1) {
								String transToken = result.optString("pro_token");
								final String uid = result.optString("uid");
								// A non-empty top-level pro_token means the account already has
								// pro, so the flags are set locally and no purchase starts.
								if (!TextUtils.isEmpty(transToken)) {
									ViewUtils.showToast(R.string.had_purchase);
									PrefUtils.put("pro_token", transToken);
									PrefUtils.put("pro_uid", uid);
									PrefUtils.put("is_pro", true);
									PrefUtils.put("show_ad", false);
								} else {
									// Otherwise trans_info carries a new transaction. Its id and
									// token are cached with a deadline of now plus 20*60*1000 =
									// 1,200,000 ms, so reopening the dialog resumes the same
									// purchase.
									JSONObject transInfo = result.optJSONObject("trans_info");
									transToken = transInfo.optString("pro_token");
									final String transId = transInfo.optString("transid");
									PrefUtils.put("pro_token", transToken);
									PrefUtils.put("pro_uid", uid);
									PrefUtils.put("pro_trans_id", transId);
									PrefUtils.put("trans_id_valid_time", System.currentTimeMillis() + 20 * 60 * 1000);
									PayService.launchPurchaseFlow(UpgradeProDialogActivity.this, transId, transToken, uid);
								}
								// Both status 1 branches close the dialog.
								finish();
							} else {
								ViewUtils.showMessage(result.optString("message"));
								upgradeButton.setClickable(true);
							}
						}
						
						@Override
						public void onAppError(AppException e) {
							Logger.error(e, e.getMessage());
							ViewUtils.showMessage("网络连接错误,请检查网络");
							upgradeButton.setClickable(true);
						}
						
						@Override
						public void onFailure(Throwable e) {
							Logger.error(e, e.getMessage());
							ViewUtils.showMessage("网络连接错误,请检查网络");
							upgradeButton.setClickable(true);
						}
					});
				}
				break;
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Checks only when the phone field loses focus; INVISIBLE hides the prompt but keeps its
		// layout space.
		if (!hasFocus) {
			final Editable phone = phoneInput.getText();
			errorPrompt.setVisibility(RecorderUtils.matchesPattern(phone) ? View.INVISIBLE : View.VISIBLE);
		}
	}
}

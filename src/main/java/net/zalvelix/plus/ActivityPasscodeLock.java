/*
 * Runs a four-digit PIN screen in two modes picked by an intent extra: a login check against the
 * stored PIN, and a setup mode where a switch turns the lock on and a new PIN is typed twice
 * before saving. Keystrokes go to one hidden EditText, and a TextWatcher mirrors its length into
 * four masked boxes. At four characters the watcher posts the current step as a delayed message to
 * a Handler that acts on it. The step, the enabled flag, the hidden input and
 * ActivityMain.passcode are shared by all these callbacks; the stored passcode is an enable-flag
 * digit followed by the PIN.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

public class ActivityPasscodeLock extends Activity {
	/**
	 * Display-only boxes: afterTextChanged and the delete-key listener write them, and touching
	 * one moves focus to hiddenInput.
	 */
	private EditText[]		pinBoxes			= new EditText[4];	// 記錄畫面上輸入的pin code

	EditText				hiddenInput;
	TextView				tipsText;

	CheckBox				passcodeCheckBox;
	private Switch			enableSwitch;

	Button					backButton;
	LinearLayout			inputLayout;

	/**
	 * Mirrors the switch and is set only by its listener; step 3 records a first PIN only while
	 * this is true.
	 */
	Boolean					enabled				= false;

	private String			firstPin			= "";							// 記錄設定pin第一次輸入的值
	/**
	 * Count of filled boxes, 0..4; the delete listener decrements it to find the box to clear.
	 */
	private int				pinIndex			= 0;							// 當前輸入的pin code的索引0~3
	/**
	 * Set by the delete listener after it clears a box itself, so the next afterTextChanged
	 * returns without redrawing.
	 */
	private boolean			skipTextChange		= false;

	/**
	 * The step value is also the Message.what posted to messageHandler, so each constant below
	 * doubles as a message code; 999 cannot collide with steps 1 to 4.
	 */
	private int				step				= 3;							// 處理不同pin code登錄步驟

	final private int		STEP_LOGGING_1		= 1;							// pin驗證
	final private int		STEP_VERIFY_PIN_2	= 2;							// 驗證舊Pin code
	final private int		STEP_CHANGE_PIN_3	= 3;							// 設定新Pin code 第1次輸入
	final private int		STEP_CHANGE_PIN_4	= 4;							// 設定新Pin code 第2次輸入
	final private int		MESSAGE_DELAY_999	= 999;							// 畫面各自處理init

	@Override
	protected void onCreate(Bundle myBundle) {

		super.onCreate(myBundle);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		setContentView(R.layout.passcodelock);
		// bindViews must run before setListeners, because PinTextWatcher's constructor and the
		// listeners use the views it looks up.
		bindViews();
		setListeners();

		Intent intent = getIntent();
		// Any nonzero extra selects login mode; a missing extra yields 0 and setup mode.
		int verifyMode = intent.getIntExtra("DO_MODE_VERIFY_toLogin", 0);
		if (verifyMode != 0) { // 進入畫面為pin code驗證模式
			step = STEP_LOGGING_1; // 1次pin驗證
			tipsText.setText(getText(R.string.fet_pin_lock_verify));
			passcodeCheckBox.setVisibility(View.GONE);
			backButton.setVisibility(View.GONE);
			enableSwitch.setVisibility(View.GONE);

			Log.d("Lyon", "驗證POP1");

			setTitle(R.string.fet_pin_lock_verify_title);
		} else { // 進入畫面為pin code設定模式
			int passcodeLen = ActivityMain.passcode.length();
			step = STEP_CHANGE_PIN_3;
			if (passcodeLen != 0) {
				passcodeCheckBox.setVisibility(View.GONE);

				Log.d("Lyon", "驗證POP2 onCreate");
				System.out.println(" onCreate");
				// A leading '1' means the lock is on, e.g. "11234". If the switch was off,
				// checking it and the checkbox runs their listeners, which set enabled, schedule
				// the reset to step 3 and re-save the same PIN with the flag on.
				if (ActivityMain.passcode.charAt(0) == '1') {
					passcodeCheckBox.setChecked(true);
					enableSwitch.setChecked(true);

					tipsText.setVisibility(View.VISIBLE);
					inputLayout.setVisibility(View.VISIBLE);

					pinBoxes[0].setFocusable(true);
					pinBoxes[0].requestFocus();// 取得鍵盤第一次的焦點
				} else {
					passcodeCheckBox.setChecked(false);
					enableSwitch.setChecked(false);
					// Clears only the in-memory copy; nothing is written to the database in this
					// branch.
					ActivityMain.passcode = "";
					tipsText.setVisibility(View.GONE);
					inputLayout.setVisibility(View.GONE);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				}

			} else {
				passcodeCheckBox.setChecked(false);
				enableSwitch.setChecked(false);
				tipsText.setVisibility(View.GONE);
				inputLayout.setVisibility(View.GONE);
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		}

	}

	/**
	 * pinIndex is reset before the boxes so it matches the empty display. Emptying hiddenInput
	 * last fires afterTextChanged with length 0, which returns early, so clearing never posts a
	 * step message.
	 */
	private void clearPinBoxes() {
		pinIndex = 0;
		for (int i = 0; i < 4; i++) {
			pinBoxes[i].setText("");
		}
		hiddenInput.setText("");
	}

	// 隱藏鍵盤並關閉activity
	private void hideKeyboardAndFinish() {
		// The keyboard is hidden through hiddenInput's window token; the soft-input mode is then
		// set to hidden as well before the activity finishes.
		if (hiddenInput != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(hiddenInput.getWindowToken(), 0);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		finish();
	}

	// 顯示設定失敗之類的訊息
	private AlertDialog createMessageDialog(String title, String message) {
		// Returns the dialog unshown so the caller calls show(); OK only dismisses it, so the
		// screen stays on its current step.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	/**
	 * Built without a Looper argument, so it is bound to the thread creating the activity and
	 * handleMessage runs there with the views. Each message arrives 200 ms after the fourth
	 * character.
	 */
	private Handler	messageHandler	= new Handler() {
										@Override
										public void handleMessage(Message msg) {

											switch (msg.what) {
												case STEP_LOGGING_1: { // pin驗證
													// The passcode length check keeps substring(1) from
													// throwing on an empty passcode. Example: stored
													// "11234" gives "1234", which must equal the typed
													// text exactly.
													String strPinCode = hiddenInput.getText().toString();

													// 檢查輸入的pin code正確性（第1個字元為啟用旗標）
													boolean pinOk = ActivityMain.passcode.length() > 0
															&& ActivityMain.passcode.substring(1).equals(strPinCode);
													if (!pinOk) {
														// 輸入的pin code錯誤

														clearPinBoxes();
														// step stays 1, so the next four digits are checked
														// again.
														MessageUtils.showToast(ActivityPasscodeLock.this,
																getText(R.string.fet_pin_lock_wrong_pin).toString());
													} else {
														// 輸入的pin code正確
														ActivityMain.unlocked = true;
														hideKeyboardAndFinish();

														// ActivityMain is started only after unlocked is
														// set, and the fade animations replace the default
														// transition.
														Intent intent = new Intent(ActivityPasscodeLock.this,
																ActivityMain.class);

														startActivity(intent);
														ActivityPasscodeLock.this.finish();
														ActivityPasscodeLock.this.overridePendingTransition(
																R.anim.fadein, R.anim.fadeout);

													}
													break;
												}

												case STEP_VERIFY_PIN_2: { // 驗證舊Pin code
													String strPinCode = hiddenInput.getText().toString();

													boolean pinOk = ActivityMain.passcode.length() > 0
															&& ActivityMain.passcode.substring(1).equals(strPinCode);
													if (!pinOk) {
														// 輸入的pin code錯誤
														clearPinBoxes();
														// A wrong old PIN keeps step 2 and shows a dialog
														// rather than a toast.
														MessageUtils.showAlertDialog(ActivityPasscodeLock.this,
																getText(R.string.tips),
																getText(R.string.fet_pin_lock_wrong_pin),
																getText(R.string.btn_ok));
													} else {
														// 輸入的pin code正確，開始設定新Pin code
														tipsText.setText(getText(R.string.fet_pin_lock_enter1));
														clearPinBoxes();
														// From here the next four digits are taken as the
														// first entry of the new PIN.
														step = STEP_CHANGE_PIN_3;
													}
													break;
												}

												case STEP_CHANGE_PIN_3: { // 設定新Pin code 第1次輸入

													// With the switch off, four digits leave step at 3
													// and nothing is recorded.
													if (enabled) {
														tipsText.setText(getText(R.string.fet_pin_lock_enter2));
														tipsText.setTextColor(Color.RED);

														// Read before clearPinBoxes, which empties the
														// hidden input this value comes from.
														firstPin = hiddenInput.getText().toString();
														System.out.println(" m_strPinCodeFirst recorded");
														clearPinBoxes();

														step = STEP_CHANGE_PIN_4;// 繼續輸入新pin
													}

													break;
												}

												case STEP_CHANGE_PIN_4: { // 設定新Pin code 第2次輸入
													String strPinCode = hiddenInput.getText().toString();

													// The checkbox, kept in step with the switch,
													// supplies the flag: first "1234", second "1234",
													// checked, stores "11234". step stays 4 until the
													// exit dialog's OK closes the screen.
													if (strPinCode.equals(firstPin)) {
														savePinCode(ActivityPasscodeLock.this,
																passcodeCheckBox.isChecked(), firstPin);
														createExitDialog(getString(R.string.tips),
																getString(R.string.app_lockpassword_set_success))
																.show(); // 顯示設定完成
														// 退回main screen
														System.out.println("Twice PIN code is OK");
													} else { // 二次輸入的pin code不一致
														clearPinBoxes();

														tipsText.setText(getText(R.string.fet_pin_lock_enter1));
														tipsText.setTextColor(Color.BLACK);

														// firstPin is left as is; the next step-3 message
														// overwrites it.
														step = STEP_CHANGE_PIN_3;// 設定新Pin code 第一次輸入

														createMessageDialog(getString(R.string.tips),
																getString(R.string.fet_pin_lock_dont_match)).show();
													}

													break;
												}

												// Posted when the switch turns on and, while it is
												// off, on every edit in setup mode.
												case MESSAGE_DELAY_999: { // 畫面各自處理init
													tipsText.setText(getText(R.string.fet_pin_lock_enter1));
													tipsText.setTextColor(Color.BLACK);

													step = STEP_CHANGE_PIN_3;
													clearPinBoxes();
													break;
												}

											} // end of switch

										} // end of handleMessage

									};	// end of Handler

	/**
	 * Returns true for every key, so every key-down reaching the activity is reported handled;
	 * back closes the screen in both modes without opening ActivityMain.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hideKeyboardAndFinish();
		}
		return true;
	}

	public class PinTextWatcher implements TextWatcher {	// 監聽隱藏輸入框的文字變化，並在pinBoxes顯示遮罩

		public PinTextWatcher() {							// constructor用來得到focus

			// The watcher is created in setListeners, after bindViews has set hiddenInput.
			hiddenInput.requestFocus(); 					// 取得鍵盤第一次的焦點
		}

		@Override
		public void afterTextChanged(Editable s) {

			// Empty text comes from clearPinBoxes and is ignored before the skip flag is examined.
			if (s.length() == 0) {
				return;
			}

			if (skipTextChange) { 						// 跳過這次
				skipTextChange = false;
				return;
			}

			String strVal = s.toString();

			int len = strVal.length();

			if (len <= 4) {
				// The boxes are redrawn from the hidden input's length, each character shown as a
				// mask "0" rather than the digit, and pinIndex is set to that length; with len
				// above 4 no box is written, which keeps pinIndex within 0..4.
				for (int i = 0; i < 4; i++) {
					pinBoxes[i].setText(i < len ? "0" : "");
				}
				pinIndex = len;
			}

			// 輸入到第4個數字後延遲一段時間再處理
			if (len == 4) {
				// The step is read when posting: typing the fourth digit at step 3 delivers
				// message 3 after 200 ms.
				messageHandler.sendEmptyMessageDelayed(step, 200);
			}

		}

		// beforeTextChanged(CharSequence s, int start, int count, int after)
		// 在text被改變之前被呼叫。
		// s是輸入框中的內容，start是每次輸入字的位置，count表示一次輸入多少字，after表示被改變的字串長度
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			Log.d("Lyon", "isEnableLock=" + enabled);
			// While the lock is switched off, any typing in the setup screen schedules a reset to
			// the first-entry step after 10 ms, so a half-typed PIN never carries over. The login
			// check hides the switch (off), so it is left out: the reset would clear its PIN.
			if (!enabled && step != STEP_LOGGING_1) {
				try {
					messageHandler.sendEmptyMessageDelayed(MESSAGE_DELAY_999, 10);
				} catch (Exception e) {
				}
			}

		}

		// onTextChanged(CharSequence s, int start, int before, int count)在text被改變時被呼叫。
		// s是輸入框中的內容，start是每次輸入字的位置，before表示刪除了多少字串，count表示增加了多少字串
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

	}

	/**
	 * Saves the PIN in oldPin with a leading flag digit, e.g. enable true and "1234" give "11234".
	 * The value is encoded by CameraDatabase.encodeName and written to the row
	 * ActivityMain.tabParaId. Returns false for a null PIN or any exception from the update.
	 */
	public static boolean savePinCode(Context c, boolean enable, String oldPin) {

		if (oldPin == null) {
			return false;
		}

		String newPin = "";

		// 第1個字元為啟用旗標
		newPin = String.format("%d%s", enable ? 1 : 0, oldPin);

		Log.d("Lyon", "savePinCode");

		ContentValues cv = new ContentValues();

		cv.put("pin_code", CameraDatabase.encodeName(newPin));

		try {
			CameraDatabase.updateParaById(
					c,
					cv,
					(int) ActivityMain.tabParaId);
			// Reached only when updateParaById returns without throwing, so a failed write leaves
			// the in-memory passcode unchanged.
			ActivityMain.passcode = newPin;
		} catch (Exception ex) {

			ex.printStackTrace();
			return false;
		}

		return true;
	}

	private void setListeners() {
		backButton.setOnClickListener(backListener);

		passcodeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				// With no stored PIN there is nothing to re-flag; otherwise substring(1) drops the
				// old flag, so "01234" checked becomes "11234".
				if (ActivityMain.passcode.length() == 0) {
					return;
				}

				savePinCode(ActivityPasscodeLock.this, isChecked,
						ActivityMain.passcode.substring(1));

			}
		});

		hiddenInput.addTextChangedListener(new PinTextWatcher());

		// 監聽刪除鍵的按鈕事件
		hiddenInput.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Acts on ACTION_DOWN only, so one press clears one box: pinIndex 3 becomes 2 and
				// pinBoxes[2] is cleared. Returning false lets the EditText still delete the
				// character, and the skip flag makes the watcher ignore that change.
				if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
					pinIndex--;
					if (pinIndex < 0) {
						skipTextChange = false;
						pinIndex = 0;
					} else {
						pinBoxes[pinIndex].setText("");
						skipTextChange = true;
					}
				}

				return false;

			}
		});

		// 觸碰4個文字輸入框時，強制focus切換到文字隱藏輸入框
		int len = pinBoxes.length;
		// Each touch listener returns false, so the box still handles the touch after focus and
		// the keyboard move to hiddenInput.
		for (int i = 0; i < len; i++) {
			pinBoxes[i].setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					hiddenInput.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(hiddenInput.findFocus(), InputMethodManager.SHOW_FORCED);
					return false;

				}
			});

		}

	}

	private void bindViews() {
		passcodeCheckBox = (CheckBox) findViewById(R.id.passlock_chk);
		inputLayout = (LinearLayout) findViewById(R.id.app_password_input_layout);

		passcodeCheckBox.setVisibility(View.GONE);// 隱藏

		enableSwitch = (Switch) findViewById(R.id.enable_lock_switch);

		enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean switchState) {

				// Set first so the watcher and handler see the new state before the reset message
				// arrives.
				enabled = switchState;
				Log.d("Lyon", "switch=" + switchState);
				if (switchState) { // switchState=true show view for set pin code
					// Switching on schedules the reset to step 3 after 10 ms, showing the
					// first-entry prompt with empty boxes.
					messageHandler.sendEmptyMessageDelayed(MESSAGE_DELAY_999, 10);
					tipsText.setVisibility(View.VISIBLE);
					inputLayout.setVisibility(View.VISIBLE);
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

					im.toggleSoftInput(R.id.passlock_editText1, 0);

					pinBoxes[0].setFocusable(true);	// 取得鍵盤第一次的焦點
					pinBoxes[0].requestFocus();

					Log.d("Lyon", "key board=" + im.isActive());

				} else { // switchState=false，隱藏輸入畫面並關閉鍵盤
					tipsText.setVisibility(View.GONE);
					inputLayout.setVisibility(View.GONE);
					InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(compoundButton.getWindowToken(), 0);
				}

				// Keeps the checkbox in step with the switch for the step-4 save; its own listener
				// also re-saves the stored PIN with this flag.
				passcodeCheckBox.setChecked(switchState);
				if (ActivityMain.passcode.length() == 0) {
					return;
				}
				// Re-saves the current PIN under the new flag, so turning the switch off keeps the
				// PIN but stores flag 0.
				savePinCode(ActivityPasscodeLock.this, switchState, ActivityMain.passcode.substring(1));

			}

		});

		tipsText = (TextView) findViewById(R.id.passlock_tips);

		pinBoxes[0] = (EditText) findViewById(R.id.passlock_editText1);
		pinBoxes[1] = (EditText) findViewById(R.id.passlock_editText2);
		pinBoxes[2] = (EditText) findViewById(R.id.passlock_editText3);
		pinBoxes[3] = (EditText) findViewById(R.id.passlock_editText4);

		// The only field that takes keyboard input; its text is what each step compares or
		// records.
		hiddenInput = (EditText) findViewById(R.id.passlock_editTextHide); // 隱藏底層輸入框：==驗證用密碼==
		backButton = (Button) findViewById(R.id.passlock_back);

	}

	private View.OnClickListener	backListener	= new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													// Same path as the back key: the keyboard is hidden
													// and the screen closes with no other action.
													hideKeyboardAndFinish();
												}
											};

	// 顯示設定完成的訊息，按下確定後關閉activity
	private AlertDialog createExitDialog(String title, String message) {

		AlertDialog.Builder	builder	= new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);

		// OK both dismisses and closes the activity, ending setup once the PIN has been saved.
		builder.setPositiveButton(getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				hideKeyboardAndFinish();
			}
		});

		return builder.create();
	}

}

package com.ralnoro.iwawahome2.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.enums.Role;
import com.ralnoro.iwawahome2.services.TimeLimitService;
import com.ralnoro.iwawahome2.ui.widget.NumberKeyboard;
import com.ralnoro.iwawahome2.utils.SoundPlayer;

import java.util.Calendar;
import java.util.Random;

public class NumberLoginLayout extends RelativeLayout implements View.OnClickListener, NumberKeyboard.KeyboardListener {

	private static final String TAG = NumberLoginLayout.class.getSimpleName();

	public interface NumberLoginListener {		
		public void onListener();
		public void onFastTrackListener();
	}

	private boolean isMathChallenge = false;
	public boolean resetPassword = false;
	private int operandA, operandB;
	private String inputPassword = "";
	private String parentPassword;
	private String maskedText;
	private boolean allowFastTrack;
	private boolean loadKid;
	private boolean inErrorState;
	private char lastChar;

	private NumberLoginListener numberLoginListener;
	
	private RelativeLayout loginLayout;
	private TextView titleView;
	private TextView additionText;
	private TextView andText;
	private ViewGroup equationLayout;
	private LinearLayout randomPasswordsLayout;
	private NumberKeyboard keyboard;
	
	private Context context;

	private LinearLayout equation3Layout;
	private TextView passwordView;
	private TextView leftButton;
	private TextView rightButton;
	private String role;
	private String restriction;
	private BroadcastReceiver receiver;
	private int rangeStart = -1;
	private int rangeEnd = -1;
	private String[] hints;
	private Kid kid;
	private SoundPlayer soundPlayer;
	public interface CustomPasswordListener {
		public void onPasswordSetted(String newPassword);
		public void onColse();
	}
	private String firstPassword = "";
	private boolean awaitingFirstEntry = false;
	private CustomPasswordListener customPasswordListener;
	private int remainingSeconds;
	private String state = "state";
	private String stateCreatePassword = "create_password";
	private String stateForgetPassword = "forget_password";
	private String statePasswordResetCode = "pwd_password_reset_code_note";
	private String stateCancel = "cancel";
    private int captionSize;
    private int buttonSize;
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (inputPassword.length() > 0) {
					maskedText = "";
					for (int charIndex = 0; charIndex < inputPassword.length(); charIndex++) {
						maskedText += "\u2022";
					}
				}
				passwordView.setText(maskedText);
			case 1:
				if (inputPassword.length() > 0) {
					maskedText = "";
					for (int charIndex = 0; charIndex < inputPassword.length(); charIndex++) {
						maskedText += "\u2022";
					}
				}
				passwordView.setText(maskedText);
				break;
			case 2:
				if (inputPassword.length() > 0) {
					maskedText = "";
					for (int charIndex = 0; charIndex < inputPassword.length(); charIndex++) {
						maskedText += "\u2022";
					}
				}
				andText.setText(maskedText);
				break;
			}
		}
	};


	public NumberLoginLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}   

	public void show(String role, String restriction, String identifier, boolean fastTrackAllowed) {
		this.awaitingFirstEntry = true;
		this.inputPassword = "";
		applyParams(role, restriction, identifier, fastTrackAllowed);
		setVisibility(VISIBLE);		
	}

	public void show(String role, String restriction, String identifier, boolean fastTrackAllowed, String state) {
		this.state = this.stateCancel;
		this.awaitingFirstEntry = true;
		this.inputPassword = "";
		applyParams(role, restriction, identifier, fastTrackAllowed);
		setVisibility(VISIBLE);
	}

	private void applyParams(String role, String restriction,
			String identifier, boolean fastTrackAllowed) {
		this.role = role;
		this.restriction = restriction;
		this.allowFastTrack = fastTrackAllowed;
		loadKid = false;
		this.inputPassword = "";
		rightButton.setVisibility(View.GONE);
		leftButton.setVisibility(View.VISIBLE);
		refreshPasswordDisplay();
		if (loadKid) {
			kid = ((BaseActivity) context).getDatabase().loadActiveKid();
		}
		if ("custom_passwrod".equals(this.restriction)) {
			hints = getStringArray(R.array.count_pwd);
			titleView.setText(hints[0]);
			titleView.setVisibility(VISIBLE);
			isMathChallenge = false;
			equationLayout.setVisibility(View.VISIBLE);
			equation3Layout.setVisibility(View.GONE);
			leftButton.setText(context.getString(R.string.pwd_cancel));
			state = statePasswordResetCode;
			
		} else {
			parentPassword = ((BaseActivity) context).getDatabase().getParentLoginPassword();
			System.out.println("--mPassword set:" + (parentPassword != null));
			if (parentPassword == null || (Role.PARENT.toString().equals(this.role) && "0".equals(parentPassword))) {
				hints = getStringArray(R.array.count_pwd);
				titleView.setText(hints[0]);
				titleView.setVisibility(VISIBLE);
				isMathChallenge = true;
				equationLayout.setVisibility(View.GONE);
				equation3Layout.setVisibility(View.VISIBLE);
				generateMathChallenge();
				leftButton.setText(context.getString(R.string.pwd_set_my_own_password));
				state = stateCreatePassword;				
			} else {
				hints = getStringArray(R.array.oneself_pwd);
				titleView.setText(hints[0]);
				titleView.setVisibility(VISIBLE);
				isMathChallenge = false;
				equationLayout.setVisibility(View.VISIBLE);
				equation3Layout.setVisibility(View.GONE);
				leftButton.setText(context.getString(R.string.pwd_forgot_password));
				state = stateForgetPassword;
			} 		
			
		}

		// A receiver from an earlier show is dropped before a new one is registered.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
		if (this.restriction != null) {
			if (this.restriction.equals("rest") || (rangeStart != -1 && rangeEnd != -1 && this.restriction.equals("not_in_range"))) {
				receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
							if (NumberLoginLayout.this.restriction.equals("rest")) {
								NumberLoginLayout.this.remainingSeconds--;
								if (NumberLoginLayout.this.remainingSeconds < 0) {
									NumberLoginLayout.this.remainingSeconds = 0;
								}
								try {
									String string = NumberLoginLayout.this.context.getString(R.string.the_rest_of_the_time_is_not_enough, NumberLoginLayout.this.remainingSeconds);
									NumberLoginLayout.this.titleView.setText(string);
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (NumberLoginLayout.this.remainingSeconds <= 0) {
									hide();
								}
							} else {
								Calendar c = Calendar.getInstance();
								int hour = c.get(Calendar.HOUR_OF_DAY);
								int minute = c.get(Calendar.MINUTE);
								int nowMinutes = hour * 60 + minute;
								if (nowMinutes >= rangeStart && nowMinutes <= rangeEnd) {
									hide();
								}
							}
						}
					}
				};
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_TIME_TICK);
				context.registerReceiver(receiver, filter);
			} else if (this.restriction.equals("exceed_time")) {
				receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)) {
							hide();
						}
					}
				};
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_DATE_CHANGED);
				context.registerReceiver(receiver, filter);
			}
		}
	}

	public void setTitle(int title) {
		titleView.setText(title);
	}

	public boolean isShowing() {
		return getVisibility() == VISIBLE;
	}

	public void hide() {
		Animation fade_out = AnimationUtils.loadAnimation(getContext(), R.anim.animation_fade_out);
		setAnimation(fade_out);	
		setVisibility(INVISIBLE);
	}

	public void setNumberLoginListener(NumberLoginListener listener) {
		this.numberLoginListener = listener;
	}

	public void setOnCustomPasswordSettingListener(CustomPasswordListener listener) {
		this.customPasswordListener = listener;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {	
		case R.id.mbtn_ok:
			soundPlayer.playSound(R.raw.password_key);
			if (inputPassword.length() > 0) {
				verifyPassword();					
			}
			break;
		}		
	}

	@Override
	protected  void onFinishInflate() {
		super.onFinishInflate();
		if (isInEditMode())return;
		loginLayout = (RelativeLayout) findViewById(R.id.rl_numberlogin);
		titleView = (TextView) findViewById(R.id.title);
		additionText = (TextView) findViewById(R.id.tv_addition);
		andText = (TextView) findViewById(R.id.tv_and);
		randomPasswordsLayout = (LinearLayout) findViewById(R.id.llyt_random_passwords);
		equationLayout = (ViewGroup) findViewById(R.id.llyt_equation);
		RelativeLayout keyboard_frame = (RelativeLayout) findViewById(R.id.keyboard_frame);
		keyboard = (NumberKeyboard) findViewById(R.id.number_keyborad);
		keyboard.setEnterText(R.string.pwd_cancel);
		keyboard.setOnNumberKeyboardListener(this);
		equation3Layout = (LinearLayout) findViewById(R.id.llyt_equation3);
		passwordView = (TextView) findViewById(R.id.mtv_pwd);
		leftButton = (TextView) findViewById(R.id.mtv_random_pwd1);
		rightButton = (TextView) findViewById(R.id.mtv_random_pwd2);
		
		leftButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (state.equals(statePasswordResetCode)) {
					if (customPasswordListener != null) {
						customPasswordListener.onColse();
					} else {
						hide();
						TimeLimitService.setInterval(false);
					}
				} else if (state.equals(stateForgetPassword)) {
					rightButton.setVisibility(View.VISIBLE);
					leftButton.setVisibility(View.GONE);
					resetPassword = true;
					equation3Layout.setVisibility(View.GONE);
					equationLayout.setVisibility(View.VISIBLE);
					hints = getStringArray(R.array.reset_pwd);
					titleView.setText(hints[0]);
					inputPassword = "";
					refreshPasswordDisplay();
				} else if (state.equals(stateCreatePassword)) {
					show(role, "", "", false);
					leftButton.setText(context.getString(R.string.pwd_cancel));
					hints = getStringArray(R.array.prevention_pwd);
					titleView.setText(hints[0]);
					state = stateCancel;
				} else if (state.equals(stateCancel)) {
					hide();
					TimeLimitService.setInterval(false);
				}
			}
		});
		
		final ImageView okButton = (ImageView) findViewById(R.id.mbtn_ok);
		okButton.setOnClickListener(this);
		
		soundPlayer = new SoundPlayer(context, true, false,
				new int[] { R.raw.click, R.raw.password_key, R.raw.password_error}, null);
		
		captionSize = context.getResources().getDimensionPixelSize(R.dimen.Caption);
        buttonSize = context.getResources().getDimensionPixelSize(R.dimen.Button);
	}
	
	@Override
	public boolean dispatchTouchEvent (MotionEvent ev) {
		switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	if (!isTouchInView(ev, loginLayout)) {
        		hide();
        		resetPassword = false;
        		TimeLimitService.setInterval(false);
        		return true;
        	}
        default:
            return super.dispatchTouchEvent(ev);
		}
	}
	
	public boolean isTouchInView(MotionEvent ev,View view){
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		float x = ev.getRawX();
		float y = ev.getRawY();
		if (x >= location[0] && x <= location[0] + view.getWidth() && y >= location[1] && y <= location[1] + view.getHeight()){
			return true;
		}
		return false;
	}

	@Override
	public void onBackSpaceClick() {
		soundPlayer.playSound(R.raw.password_key);
		if (inErrorState) {
			clearError();
		} else {
			if (inputPassword.length() > 0) {
				inputPassword = inputPassword
						.substring(0, inputPassword.length() - 1);
				lastChar = '\n';
				refreshPasswordDisplay();
			}
		}
	}

	@Override
	public void onEnterClick() {
		hide();
		TimeLimitService.setInterval(false);
	}

	@Override
	public void onKey(char key) {
		clearError();
		inputPassword = inputPassword + key;
		lastChar = key;
		refreshPasswordDisplay();
	}

	private void refreshPasswordDisplay() {
		if (resetPassword) {
			setPassword(passwordView, 1);
		} else if (isMathChallenge) {
			if (inputPassword.length() == 0) {
				maskedText = "";
				andText.setText("");
				handler.removeMessages(2);
			} else if (inputPassword.length() > 4) {
				inputPassword = "" + lastChar;
				maskedText = "";
				andText.setText("" + lastChar);
				handler.removeMessages(2);
				handler.sendEmptyMessageDelayed(2, 1000L);
			} else {
				setPassword(andText, 2);
			}		
		} else {
			if (this.inputPassword.length() > 20) {
				this.inputPassword = "";
				this.maskedText = "";
				this.passwordView.setText("");
			} else {
				setPassword(this.passwordView, 1);	
			}
		}

	}

	private void finishAuthentication() {
		inErrorState = false;
		if (state.equals(stateCancel)) {		
			show(role, "custom_passwrod", "", false);
			hints = getStringArray(R.array.setup_pwd);
			titleView.setText(hints[0]);
			awaitingFirstEntry = true;
		} else {
			if (resetPassword) {
				((BaseActivity) context).getDatabase().saveParentLoginPassword("0");
				show(role, restriction, "", false);
				equationLayout.setVisibility(View.GONE);
				equation3Layout.setVisibility(View.VISIBLE);
				isMathChallenge = true;
				resetPassword = false;
				refreshPasswordDisplay();
			} else {
				hide();
				if (restriction == null) {
					numberLoginListener.onFastTrackListener();
				} else {
					numberLoginListener.onListener();
				}
				
			}
		}
	}

	private void showError(String text) {
		inErrorState = true;
		titleView.setText(text);		
		soundPlayer.playSound(R.raw.password_error);
		if (isMathChallenge) {
			handler.removeMessages(2);
			handler.sendEmptyMessage(2);
			andText.setBackgroundResource(R.color.number_pasword_text_bg);
		} else {
			handler.removeMessages(1);
			handler.sendEmptyMessage(1);
			passwordView.setBackgroundResource(R.color.number_pasword_text_bg);
		}
	}

	private void clearError() {
		if (inErrorState) {
			inErrorState = false;
			inputPassword = "";
			passwordView.setBackgroundResource(R.color.transparent);
			andText.setBackgroundResource(R.color.transparent);
			passwordView.setText("");
			andText.setText("");
			try {
				titleView.setText(hints[0]);
			} catch (Exception e) {
			}
		}
	}

	private void generateMathChallenge() {
		Random challengeRandom = new Random();
		while (true) {
			operandA = 1 + challengeRandom.nextInt(30);
			operandB = 1 + challengeRandom.nextInt(30);
			if (operandA + operandB >= 10 && operandA + operandB <= 30) break;
		}
		additionText.setText(operandA + " + " + operandB + " = ");
		if (inErrorState) {
			andText.setBackgroundResource(R.color.number_pasword_text_bg);
		} else {
			andText.setText("");
		}
	}

	public void setIsResetPassword(boolean reset) {
		resetPassword = reset;
	}

	private void verifyPassword() {
		if (resetPassword) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (inputPassword.equals("257518")) {
						finishAuthentication();
					} else {						
						showError(hints[1]);
					}
				}
			}, 250L);
		} else {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (isMathChallenge) {
						int soll = 0;
						try {
							soll = Integer.valueOf(inputPassword);
						} catch (Exception e) {						
							e.printStackTrace();
						}
						if (operandA + operandB == soll)
							finishAuthentication();
						else {
							showError(context.getString(R.string.pwd_wrong_result));
						}
					} else {
						if ("custom_passwrod".equals(restriction)) {
							if (inputPassword.length() >= 4) {
								if (customPasswordListener != null && inputPassword != null) {
									if (awaitingFirstEntry) {
										awaitingFirstEntry = false;
										firstPassword = inputPassword;
										inputPassword = "";
										refreshPasswordDisplay();
										hints = getStringArray(R.array.confirm_pwd);
										titleView.setText(hints[0]);	
									} else {
										if (inputPassword.equals(firstPassword)) {
											customPasswordListener.onPasswordSetted(inputPassword);
										} else {
											showError(hints[1]);
										}									
									}
								} else {								
									if (awaitingFirstEntry) {
										awaitingFirstEntry = false;
										firstPassword = inputPassword;
										inputPassword = "";
										refreshPasswordDisplay();
										hints = getStringArray(R.array.confirm_pwd);
										titleView.setText(hints[0]);										
									} else {
										if (inputPassword.equals(firstPassword)) {
											((BaseActivity) context).getDatabase().saveParentLoginPassword(firstPassword);
											System.out.println("confirmPassword--firstPassword saved");
											hide();
										} else {
											showError(hints[1]);
										}
									}
								}
							} else {
								if (awaitingFirstEntry) {
									hints = getStringArray(R.array.setup_pwd);
								} else {
									hints = getStringArray(R.array.confirm_pwd);										
								}
								showError(hints[1]);
							}
						} else {
							if (inputPassword.equals(parentPassword)) {
								inputPassword = "";
								finishAuthentication();
							} else {
								if (inputPassword.length() >= 4) {
									showError(context.getString(R.string.pwd_wrong_password));
								} else {
									showError(context.getString(R.string.pwd_wrong_password));
								}
							}
						}
					}
				}
			}, 250L);
		}
	}


	
	public String[] getStringArray(int id) {
		return context.getResources().getStringArray(id);
	}
	
	public void setPassword(TextView pwdTv, int what) {
		maskedText = "";
		if (inputPassword.length() > 0) {
			// every character but the last is masked; the last is shown until the delayed message masks it
			for (int charIndex = 0; charIndex < inputPassword.length(); charIndex++) {
				if (inputPassword.length() - 1 != charIndex) {
					maskedText += "\u2022";
				}
			}

			if (lastChar != '\n') {
				maskedText += lastChar;
			} else {
				maskedText += "\u2022";
			}
		}
		pwdTv.setText(maskedText);
		handler.removeMessages(what);
		handler.sendEmptyMessageDelayed(what, 1000L);
	}
}

package com.ralnoro.iwawahome2.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.enums.Role;
import com.ralnoro.iwawahome2.ui.widget.NumberKeyboard;
import com.ralnoro.iwawahome2.utils.KidPreferences;
import com.ralnoro.iwawahome2.utils.SoundPlayer;
import com.ralnoro.iwawahome2.utils.TimeLimitUtils;

import java.util.Calendar;
import java.util.Random;

public class NumberLoginPasswordActivity extends ThemedHomeActivity implements
		NumberKeyboard.KeyboardListener {
	
	private static final String TAG=NumberLoginPasswordActivity.class.getSimpleName();

	private TextView titleText;
	private TextView secondaryTitle;
	private TextView messageView;
	private TextView forgotPasswordText;
	private ViewGroup passwordsLayout;
    private NumberKeyboard keyboard;
    private RelativeLayout keyboardFrame;
    private ViewGroup equationLayout;
    private TextView equationText;
    private TextView sumText;
    private String password;
    private boolean equationMode = false;
    private String input = "";
    private SoundPlayer soundPlayer;
    private Kid kid;
    private boolean dynamicAuth;
    private BroadcastReceiver receiver;
    private int rangeStartMinute = -1;
    private int rangeEndMinute = -1;
    private int factorA;
    private int factorB;
    private Handler handler=new Handler();
    private String role;
    private String passwordInfo;
    private boolean fastChannel;
    private int restLength;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_number_login_password);
		
		password = getIntent().getStringExtra("iwawahome2.intent.extra.password");
		
		if(password == null || "".equals(password)) {
			finish();
			return;
		}

        titleText = (TextView) findViewById(R.id.title);
		secondaryTitle = (TextView)findViewById(R.id.title1);
		messageView=(TextView)findViewById(R.id.txt_message2);

        passwordsLayout = (ViewGroup) findViewById(R.id.llyt_passwords);
        
        equationLayout = (ViewGroup) findViewById(R.id.llyt_equation);
        equationText = (TextView) findViewById(R.id.txt_equation);
        sumText = (TextView) findViewById(R.id.txt_sum);

        keyboardFrame = (RelativeLayout)findViewById(R.id.keyboard_frame);
        keyboard = (NumberKeyboard) findViewById(R.id.number_keyborad);
        keyboard.setEnterText(R.string.cancel);
        keyboard.setOnNumberKeyboardListener(this);

        forgotPasswordText = (TextView) findViewById(R.id.txt_forgot_password);
        forgotPasswordText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        forgotPasswordText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startThemeActivity("reset_password");
			}
		});

        View back = findViewById(R.id.iv_back);
        back.setSoundEffectsEnabled(false);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if(isPortrait()){
            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            RelativeLayout.LayoutParams lp_kf = new RelativeLayout.LayoutParams(-1, (int)(metric.heightPixels*0.5f));
            lp_kf.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            keyboardFrame.setLayoutParams(lp_kf);

            RelativeLayout.LayoutParams lp_ft = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp_ft.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            forgotPasswordText.setLayoutParams(lp_ft);
        }

        role=getIntent().getStringExtra("iwawahome2.intent.extra.role");
        passwordInfo=getIntent().getStringExtra("iwawahome2.intent.extra.password_info");
        fastChannel=getIntent().getBooleanExtra("iwawahome2.intent.extra.fast_channel", false);
        dynamicAuth=getIntent().getBooleanExtra("iwawahome2.intent.extra.dynamic_auth", false);
        if(fastChannel){
            if(passwordInfo!=null){
                boolean timeValid;
                String str=getString(R.string.please_have_a_rest);
                if(passwordInfo.equals("rest")){
                    restLength=getIntent().getIntExtra("rest_length",0);
                    try {
                        str = getString(R.string.the_rest_of_the_time_is_not_enough);
                        timeValid=true;
                    }catch (Exception e){
                        timeValid=false;
                        e.printStackTrace();
                        str=getString(R.string.please_have_a_rest);
                    }
                }else if(passwordInfo.equals("not_in_range")){
                    String start=getIntent().getStringExtra("start_time");
                    String end=getIntent().getStringExtra("end_time");
                    if(start!=null&&end!=null){
                        rangeStartMinute=TimeLimitUtils.timeToMinute(start);
                        rangeEndMinute=TimeLimitUtils.timeToMinute(end);
                        try {
                            str = getString(R.string.not_available_for_the_time_period, start, end);
                            timeValid=true;
                        }catch (Exception e){
                            timeValid=false;
                            e.printStackTrace();
                            str=getString(R.string.please_have_a_rest);
                        }
                    }else{
                        timeValid=false;
                    }
                }else if(passwordInfo.equals("exceed_time")){
                    int session_times=getIntent().getIntExtra("session_times",0);
                    if(session_times!=0){
                        String s = getString(R.string.exceeds_the_number_available);
                        try {
                            str = String.format(s, Integer.valueOf(session_times));
                            timeValid=true;
                        }catch (Exception e){
                            timeValid=false;
                            e.printStackTrace();
                            str=getString(R.string.please_have_a_rest);
                        }
                    }else{
                        timeValid=false;
                    }
                }else if(passwordInfo.equals("forbid")){
                    str=getString(R.string.you_can_not_use_today);
                    timeValid=true;
                }else{
                    timeValid=false;
                }

                if(timeValid){
                    titleText.setVisibility(View.GONE);
                    secondaryTitle.setText(str);
                    secondaryTitle.setVisibility(View.VISIBLE);
                }else{
                    titleText.setText(str);
                    titleText.setTextColor(getResources().getColor(R.color.white));
                }
                messageView.setText(R.string.if_must_continue_to_use_30_minutes);
                messageView.setVisibility(View.VISIBLE);
            }else{
                titleText.setVisibility(View.GONE);
                secondaryTitle.setText(R.string.if_must_continue_to_use_30_minutes);
                secondaryTitle.setTextColor(getResources().getColor(R.color.black));
                secondaryTitle.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
            }
        }else if(role.equals(Role.PARENT.toString())){
            titleText.setText(R.string.parents_password);
            if(passwordInfo!=null&&passwordInfo.equals("exit_app")){
                messageView.setVisibility(View.VISIBLE);
            }
        }

        if(dynamicAuth){
            kid=getDatabase().loadActiveKid();
        }

        if(role.equals(Role.PARENT.toString())&&password.equals("0")){
            passwordsLayout.setVisibility(View.GONE);
            equationLayout.setVisibility(View.VISIBLE);
            equationMode = true;
            startHideBarsTimer();
        }else{
            passwordsLayout.setVisibility(View.VISIBLE);
            equationLayout.setVisibility(View.GONE);
        }
        if(equationMode||role.equals(Role.KID.toString())){
            forgotPasswordText.setVisibility(View.GONE);
        }else{
            forgotPasswordText.setVisibility(View.VISIBLE);
        }

        if(passwordInfo!=null){
            if(passwordInfo.equals("rest")||(rangeStartMinute!=-1&&rangeEndMinute!=-1&&passwordInfo.equals("not_in_range"))){
                receiver=new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if(intent.getAction().equals(Intent.ACTION_TIME_TICK)){
                            if(passwordInfo.equals("rest")){
                                restLength--;
                                if(restLength<0){
                                    restLength=0;
                                }
                                String str;
                                try {
                                    str = getString(R.string.the_rest_of_the_time_is_not_enough);
                                    secondaryTitle.setText(str);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                if(restLength<=0){
                                    onBackPressed();
                                }
                            }else{
                                Calendar calendar=Calendar.getInstance();
                                int totalMinute=calendar.get(Calendar.HOUR_OF_DAY)*60+calendar.get(Calendar.MINUTE);
                                if(totalMinute>=rangeStartMinute&&totalMinute<=rangeEndMinute){
                                    onBackPressed();
                                }
                            }
                        }
                    }
                };
                IntentFilter filter=new IntentFilter();
                filter.addAction(Intent.ACTION_TIME_TICK);
                registerReceiver(receiver,filter);
            }else if(passwordInfo.equals("exceed_time")){
                receiver=new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if(intent.getAction().equals(Intent.ACTION_DATE_CHANGED)){
                            onBackPressed();
                        }
                    }
                };
                IntentFilter filter=new IntentFilter();
                filter.addAction(Intent.ACTION_DATE_CHANGED);
                registerReceiver(receiver,filter);
            }
        }

        soundPlayer = new SoundPlayer(this, true, false, new int[]{R.raw.click, R.raw.password_key, R.raw.password_error}, null);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        LinearLayout.LayoutParams equationTextLp = (LinearLayout.LayoutParams) equationText.getLayoutParams();
        LinearLayout.LayoutParams sumTextLp = (LinearLayout.LayoutParams) sumText.getLayoutParams();
        if (isGamedroid()) {
            equationTextLp.bottomMargin = 8;
            sumTextLp.bottomMargin = 8;
        } else {
            equationTextLp.bottomMargin = 0;
            sumTextLp.bottomMargin = 0;
        }
        equationText.setLayoutParams(equationTextLp);
        sumText.setLayoutParams(sumTextLp);
	}

    @Override
    protected void onStart() {
        if(dynamicAuth){
            boolean enable= KidPreferences.getBooleanPreference(this ,kid, "sound_effect", true);
            soundPlayer.setEnable(enable, false);
        }
        soundPlayer.initialize();
        if(!equationMode&&role.equals(Role.PARENT.toString())){
            password=getDatabase().getParentLoginPassword();
            if("0".equals(password)){
                // reset_password has set the password back to "0": the question stands in for it
                passwordsLayout.setVisibility(View.GONE);
                equationLayout.setVisibility(View.VISIBLE);
                forgotPasswordText.setVisibility(View.GONE);
                equationMode = true;
                startHideBarsTimer();
            }
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        soundPlayer.release();
        super.onStop();
    }

    // Shows a new random multiplication question whose product is at least 10.
	private void startHideBarsTimer() {

        Random random = new Random();

        factorA = random.nextInt(8) + 2;
        do {
            factorB = random.nextInt(8) + 2;
        } while (factorA * factorB < 10);

        equationText.setText("" + factorA + " x " + factorB + " = ");
        sumText.setText("?");
    }

    @Override
    public void onBackPressed() {
        soundPlayer.playSound(R.raw.click);
        if(dynamicAuth){
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivity(intent);
        }else{
            startThemeActivity("kid_login_page");
        }
        finish();
        transitionAnimation();
    }

    @Override
    public void onBackSpaceClick() {
        soundPlayer.playSound(R.raw.password_key);
        if (input.length() > 0) {
            input = input.substring(0, input.length() - 1);
            updateIndicators();
            return;
        }

    }

    @Override
    public void onEnterClick() {
        onBackPressed();
    }

    @Override
    public void onKey(char key) {
        soundPlayer.playSound(R.raw.password_key);
        boolean condition;
        condition = equationMode ? input.length() < 2 : input.length() < 4;
        if (condition) {
            input = input + key;
            condition = equationMode ? input.length() >= 2 || factorA * factorB == Integer.valueOf(input) : input.length() >= 4;
            if(condition){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean condition;
                        if (equationMode) {
                            int inputInt=0;
                            try{
                                inputInt=Integer.valueOf(input);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            condition = factorA * factorB == inputInt;
                            if (condition) {
                                stopHideBarsTimer();
                            } else if (input.length() >= 2) {
                                showPermissionDialog();
                            }
                        } else {
                            condition = input.equals(password);
                            if (condition) {
                                stopHideBarsTimer();
                            } else if (input.length() >= 4) {
                                showPermissionDialog();
                            }
                        }
                    }
                }, 250);
            }
            updateIndicators();
        }
    }

    @Override
    protected void onDestroy() {
        if(receiver!=null){
            unregisterReceiver(receiver);
            receiver=null;
        }
        super.onDestroy();
    }

    private void stopHideBarsTimer() {
		if(dynamicAuth){
			Intent intent = new Intent("iwawahome2.intent.action.DYNAMIC_AUTH_SUCCESS");
			intent.putExtra("iwawahome2.intent.extra.package_name", getIntent().getStringExtra("iwawahome2.intent.extra.package_name"));
			sendBroadcast(intent);	
		}else{
			setResult(Activity.RESULT_OK);
		}
		finish();
    }

    private void showPermissionDialog() {

        soundPlayer.playSound(R.raw.password_error);
        input = "";
        if (equationMode) {
            startHideBarsTimer();
        } else {
            updateIndicators();
        }
    }

	private void updateIndicators() {
		if (equationMode) {
			if (input.length() == 0) {
				sumText.setText("?");
			} else {
				sumText.setText(input);
			}
		} else {
			for (int i = 0; i < 4; i++) {
				if (i < input.length()) {
					passwordsLayout.getChildAt(i).setSelected(true);
				} else {
					passwordsLayout.getChildAt(i).setSelected(false);
				}
			}
		}
	}

}

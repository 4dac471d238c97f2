/*
 * Shows the kid's rest or sleep screen while a time limit blocks use, and sends the kid back to
 * the kid login page once use is allowed again or a rest countdown ends. onCreate reads the limit
 * status and the remaining rest minutes, and onStart's isAllowUse picks the message and image and
 * can start the countdown runnable on the main-thread handler. checkTime, the inherited periodic
 * hook, re-checks the status and can leave the page early. The static
 * ApplicationImpl.loginHomeActive flag is shared with the runnable: onCreate clears it and
 * onDestroy sets it, so ticks pending after destruction do nothing.
 */
package com.ralnoro.iwawahome2.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnoro.iwawa.iwawahome_lite.R;
import com.ralnoro.iwawahome2.beans.Kid;
import com.ralnoro.iwawahome2.enums.HomeArea;
import com.ralnoro.iwawahome2.enums.PasswordType;
import com.ralnoro.iwawahome2.enums.Role;
import com.ralnoro.iwawahome2.utils.HomeApplication;
import com.ralnoro.iwawahome2.utils.PrefsUtils;
import com.ralnoro.iwawahome2.utils.TimeLimitUtils;

public class KidRestPageActivity extends HomeBaseActivity implements OnClickListener {
    
    /**
     * Last result of TimeLimitUtils.timeLimitCheck; 0 means leave for the login page, and negative
     * codes pick which screen is shown.
     */
    private int timeLimitStatus;
    private Kid kid;
    private int restMinutesRemaining;
    
    private TextView timeView;
    private TextView messageView;
    private ImageView desktopBackView;
    private ImageView restImageView;
    private ImageView fastChannelsView;   
    
    /**
     * Countdown in seconds, seeded once in showPermissionDialog from restMinutesRemaining and
     * decremented by countdownRunnable.
     */
    private long remainingSeconds;
    /**
     * Keeps isAllowUse from posting a second runnable when onStart runs again, which would make
     * the clock tick twice per second.
     */
    private boolean timerRunning;
    private String jumpTarget = "Jump";
    
    Handler handler = new Handler();
    Runnable countdownRunnable = new Runnable() {
        
        @Override
        public void run() {
            // When the flag is set the runnable neither ticks nor reposts itself, so the countdown
            // stops for good.
            if(!ApplicationImpl.loginHomeActive) {
                // Decrementing before display means 5 minutes (300 s) first shows 00:04:59.
                remainingSeconds--;
                String time = formatLongToTimeStr(remainingSeconds);
                timeView.setText(time);
                if(remainingSeconds > 0 ) {
                    //try next
                    handler.postDelayed(this, 1000);
                } else {
                    //time to jump to the login page
                    timerRunning = false;
                    Log.d("HomeBaseActivity", "12startService--false");
                    PrefsUtils.saveHomeArea(KidRestPageActivity.this, HomeArea.LOGINHOME.toString());
                    switchToPage("kid_login_page");
                }
            }
        };
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsUtils.saveHomeArea(this, HomeArea.LOGINHOME.toString());
        setContentView(R.layout.activity_kid_restpage);
        initManagementsLayout();
        showPermissionDialog();
        // Cleared after setup so countdownRunnable will tick; onDestroy sets it again.
        ApplicationImpl.loginHomeActive = false;
    }
    
	@SuppressLint({ "NewApi", "NewApi" })
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showPermissionDialog() {
		timeLimitStatus = TimeLimitUtils.timeLimitCheck(getDatabase(), getDatabase().getActiveKidId());
		messageView = (TextView) findViewById(R.id.txt_msgs);
		timeView = (TextView) findViewById(R.id.txt_time);
		desktopBackView = (ImageView) findViewById(R.id.iv_kid_desktop_back);
		restImageView = (ImageView)findViewById(R.id.iv_rest_img);
		fastChannelsView = (ImageView) findViewById(R.id.iv_fastchannels);
		fastChannelsView.setOnClickListener(this);
		desktopBackView.setOnClickListener(this);
		
		kid = getKid();
    	// Read once here, so the countdown does not follow later changes to the stored rest time.
    	restMinutesRemaining = TimeLimitUtils.getRestTimeRemaining(getDatabase(), kid.getId());
    	// Whole minutes become seconds, for example 5 minutes gives 300.
    	remainingSeconds = restMinutesRemaining * 60;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_kid_desktop_back:
			onBackPressed();
			break;
		case R.id.iv_fastchannels:
			//Jump to parents login
			passwordDialog.show(Role.PARENT.toString(), null, PasswordType.NUMBER.toString(), true);
			
		default:
			break;
		}
	}
	
	@Override
	protected void onStart() {
		// Runs before super.onStart so the page is redirected or filled in as soon as it becomes
		// visible; kid is already set by onCreate.
		isAllowUse(); 
		super.onStart();
	}
	   
	public void isAllowUse() {
	    if (TimeLimitUtils.timeLimitCheck(getDatabase(), kid.getId()) == 0) {
	        Log.d("HomeBaseActivity", "11startService--false");
	        PrefsUtils.saveHomeArea(this, HomeArea.LOGINHOME.toString());
	        switchToPage("kid_login_page");
	    } else if (!isPromptVisible){
	        TimeLimitUtils.getTodayTimeLimit(getDatabase(), kid.getId());
	        timeLimitStatus = TimeLimitUtils.timeLimitCheck(getDatabase(), kid.getId());
	        if (timeLimitStatus == -1) {
	            messageView.setText(R.string.timeout_sleep);
	            restImageView.setBackgroundResource(R.drawable.img_time_sleep0);
            } else if (timeLimitStatus == -6) {
                messageView.setText(R.string.timeout_sleep);
                restImageView.setBackgroundResource(R.drawable.img_time_sleep0);
            } else if (timeLimitStatus == -2 || timeLimitStatus == -3) {
	            String msg = getString(R.string.timeout_sleep);
	            messageView.setText(msg);
	            restImageView.setBackgroundResource(R.drawable.img_time_sleep0);
	        } else if (timeLimitStatus == -4 || timeLimitStatus == -5) {
	            messageView.setText(R.string.timeout_rest);
	            timeView.setVisibility(View.VISIBLE);
	            if(!timerRunning) {
	                handler.postDelayed(countdownRunnable, 0);
	                timerRunning = true;
	            }
	            restImageView.setBackgroundResource(R.drawable.img_time_rest0);
	        }
	    }
	 }
	
	@Override
	public void checkTime(boolean isHeartbeat){
	    timeLimitStatus = TimeLimitUtils.timeLimitCheck(getDatabase(), getDatabase().getActiveKidId());
	    if (timeLimitStatus == 0) {
    	        if (!HomeApplication.isRunning) {
    	            Log.d("HomeBaseActivity", "9startService--false");
    	            PrefsUtils.saveHomeArea(this, HomeArea.LOGINHOME.toString());
    	            switchToPage("kid_login_page");
    	        }
	    } else if (timeLimitStatus == -4) {
                // Lowers only the minute counter; remainingSeconds and the shown clock are not
                // changed here.
                if (restMinutesRemaining > 0) {
                    restMinutesRemaining--;
                }
	    } else if (timeLimitStatus == -2) {
	        Time date = new Time();
	        date.setToNow();
            int timeLimitMinute = TimeLimitUtils.timeToMinute(TimeLimitUtils.getTodayTimeLimit(getDatabase(),
                    getDatabase().getActiveKidId()).getStartTime());
            int nowMinute = date.hour * 60 + date.minute ;
            if (timeLimitMinute <= nowMinute) {
                Log.d("HomeBaseActivity", "10startService--false");
                PrefsUtils.saveHomeArea(this, HomeArea.LOGINHOME.toString());
                switchToPage("kid_login_page");
                // Returning here skips super.checkTime once the page has been switched.
                return;
            }
	    }
	    super.checkTime(isHeartbeat);
	}
	
	/**
	 * Splits seconds into hours, minutes and seconds by division and remainder, padding minutes
	 * and seconds to two digits, so 3725 gives 01:02:05.
	 */
	public String formatLongToTimeStr(Long l) {
        int hour = 0;
        int minute = 0;
        int second = l.intValue();
        StringBuffer sb = new StringBuffer();

        if (second >= 60) {
            minute = second / 60;
            second = second % 60;
         }
        if (minute >= 60) {
            hour = minute / 60;
            minute = minute % 60;
        }
        // The hour always gets one leading zero, whatever its size.
        sb.append("0" + hour + ":");
        if (minute / 10 >= 1) {
            sb.append(minute + ":");
        } else {
            sb.append("0" + minute + ":");
        }
        if (second / 10 >= 1) {
            sb.append(second);
        } else {
            sb.append("0" + second);
        }       
        return sb.toString();        
    }
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Set after super.onDestroy so any tick still queued on the handler does nothing.
	    ApplicationImpl.loginHomeActive = true;
	}
	
	@Override
	public void onBackPressed() {
	    PrefsUtils.saveHomeArea(this, HomeArea.LOGINHOME.toString());
	    switchToPage("kid_login_page");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        onBackPressed();
	        result = true;
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
	
}

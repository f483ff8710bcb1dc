/*
 * An activity with a form whose time row opens a dialog for choosing weekdays and a time of day.
 * onCreate binds the form views and attaches the listener that builds the dialog. Each dialog
 * rebuilds its seven day buttons from the states array, so selections persist between openings,
 * and onDayClick flips one entry along with its button's look. Confirming writes the selected days
 * into contentEdit and the time into timeEdit.
 */
package cn.com.alnevex.kaicheng.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import cn.com.alnevex.kaicheng.R;

import com.ixnodor.agent.app.mobile.events.MobileDispatcher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class customTimeDialog extends Activity {

	private EditText titleEdit, dateEdit, timeEdit, contentEdit;
	private LinearLayout layoutDate, layoutTime, layoutCancel, layoutSave;

	private String day = "";
	/**
	 * One flag per day button, indexed 0 to 6; the flags survive the dialog closing, including
	 * when it is cancelled.
	 */
	private boolean[] states = new boolean[7];
	/**
	 * Holds the buttons of the most recently opened dialog and is refilled each time the dialog is
	 * built.
	 */
	private Button[] dayBtns = new Button[7];
	private int mHour;
	private int mMinute;
	private Calendar calendar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onCreate");
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.custome_time_picker);
		titleEdit = (EditText) findViewById(R.id.showtitle);
		dateEdit = (EditText) findViewById(R.id.showdate);
		timeEdit = (EditText) findViewById(R.id.showtime);
		contentEdit = (EditText) findViewById(R.id.editText1);

		layoutDate = (LinearLayout) findViewById(R.id.layout_date);
		layoutTime = (LinearLayout) findViewById(R.id.layout_time);
		layoutCancel = (LinearLayout) findViewById(R.id.layout_cancel);
		layoutSave = (LinearLayout) findViewById(R.id.layout_save);

		// Created once and reused by every opening of the dialog.
		calendar = Calendar.getInstance();
		
		layoutTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				List<Object> object = new ArrayList<Object>();object.add(view);MobileDispatcher.monitorListener(object, "cn/com/alnevex/kaicheng/activity/customTimeDialog$1", "onClick", "onClick(Landroid/view/View;)V");
				AlertDialog.Builder builder = new AlertDialog.Builder(customTimeDialog.this);
				View view1 = getLayoutInflater().inflate(R.layout.time_dialog,null);
				// The seven ids map in order to indexes 0 to 6, which are stored as each button's
				// tag so one handler can serve all of them.
				int[] array = { R.id.button1, R.id.button2, R.id.button3,
						R.id.button4, R.id.button5, R.id.button6, R.id.button7, };
				for (int i = 0; i < array.length; i++) {
					dayBtns[i] = (Button) view1.findViewById(array[i]);
					dayBtns[i].setTag(i);
					// A new button has the layout's look, so a day still selected gets its mark back.
					if (states[i]) {
						dayBtns[i].setBackgroundResource(R.drawable.buttonstyle1);
					}
					dayBtns[i].setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
						List<Object> object = new ArrayList<Object>();object.add(view);MobileDispatcher.monitorListener(object, "cn/com/alnevex/kaicheng/activity/customTimeDialog$1$1", "onClick", "onClick(Landroid/view/View;)V");
							// The tag, read back as an Integer, is the index that onDayClick
							// toggles.
							onDayClick((Integer) view.getTag());
						}
					});
				}
				TimePicker timePicker = (TimePicker) view1.findViewById(R.id.time_picker);
				// Refreshed to now so the picker opens at the current time.
				calendar.setTimeInMillis(System.currentTimeMillis());
				timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
				builder.setView(view1);
				builder.setPositiveButton("确  定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								// The string is rebuilt from scratch so deselected days drop out;
								// days are 1-based with a trailing comma, so selecting the first
								// and third gives "1,3,".
								day = "";
								for (int i1 = 0; i1 < 7; i1++) {
									if (states[i1]) {
										day += i1 + 1 + ",";
									}
								}
								contentEdit.setText(day);
								// The picker is read only on confirm, so mHour and mMinute keep
								// the last confirmed time.
								mHour = timePicker.getCurrentHour();
								mMinute = timePicker.getCurrentMinute();
								// Hour and minute are padded to two digits and fixed seconds are
								// appended, so 9 and 5 give "09:05:00".
								timeEdit.setText(new StringBuilder().append((mHour < 10) ? "0" + mHour : mHour)
												.append(":")
												.append((mMinute < 10) ? "0"
														+ mMinute : mMinute)
												.append(":00"));
								dialog.cancel();
							}
						});
				// Cancel leaves the text fields untouched, but any day toggles made in the dialog
				// remain in states.
				builder.setNegativeButton("取  消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								dialog.cancel();
							}
						});
				builder.create().show();
			}
		});

		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onCreate");
	}

	protected void onDayClick(Integer dayIndex) {
		// The look is chosen from the old state before it is flipped: an unselected day gets
		// buttonstyle1, and a selected one goes back to buttonstyle.
		if (!states[dayIndex]) {
			dayBtns[dayIndex].setBackgroundResource(R.drawable.buttonstyle1);
		} else {
			dayBtns[dayIndex].setBackgroundResource(R.drawable.buttonstyle);
		}
		states[dayIndex] = !states[dayIndex];
	}

	@Override
	public void onStart() {
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onStart");
		super.onStart();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStart");
	}

	@Override
	public void onStop() {
		MobileDispatcher.enterActivityLifeCycleMethod(this, "onStop");
		super.onStop();
		MobileDispatcher.insertActivityLifeCycleMethod(this, false, "onStop");
	}

}

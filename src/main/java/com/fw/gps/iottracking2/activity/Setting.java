/*
 * Shows the remote settings for the selected tracking device and turns each chosen entry into a
 * dialog whose confirm button sends a command through the web service. onCreate works out the
 * device's model number and serial, builds the visible entries from them, and calls loadData; the
 * reply arrives in onWebServiceReceive and fills the stored values that later prefill the dialogs.
 * A submitted command returns an id. The activity then shows a blocking wait dialog, starts a
 * 50-second timeout timer and polls GetResponse up to three times, five seconds apart. The Handler
 * fields run those steps on the main thread, and every finishing path clears the shared timer and
 * loadingProgressDialog.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.Application;
import com.fw.gps.iottracking2.util.ToastUtils;
import com.fw.gps.iottracking2.util.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the web service listener so that all three kinds of request made here report back
 * through onWebServiceReceive. They are told apart by the id given to each WebService: 0 for the
 * settings load, 1 for a command and 2 for a response poll.
 */
public class Setting extends Activity implements WebService.WebServiceListener
{
	/**
	 * Holds the list view; its row clicks pass only a position, and showAlertDialog turns that
	 * position back into a label through list.
	 */
	private ListView listView;
	private MyListAdapter myListAdapter;
	/**
	 * Labels of the visible settings, in display order. The adapter renders it, and
	 * showAlertDialog dispatches on the label text at the clicked position, so positions and texts
	 * must stay in step. It is filled only in onCreate.
	 */
	private List<String> list;

	/**
	 * Device model number that drives which entries appear. It stays 0 when the selected device is
	 * not found in the device list, and 0 takes the general, non-93 branch of the menu building.
	 */
	private int model;

	/**
	 * Serial number of the selected device. It can stay null, so each serial prefix test below
	 * checks for null first.
	 */
	private String sn;

	/**
	 * Current device values from GetDeviceSetInfo, used only to prefill dialogs. Each starts null
	 * and keeps its previous value when a reply lacks its key.
	 */
	private String sos1, sos2, centerPhone, TIM, VOX, POW, SPOF;
	/**
	 * Upload interval shown in its dialog. It reads 0 until a reply carries a non-empty
	 * uploadTime, so the dialog then shows "0".
	 */
	private int uploadTime;
	/**
	 * Stored OBD values under the same names the server returns and the matching commands are sent
	 * with. For example, OBD0033 prefills the dialog that sends command OBD0033.
	 */
	private String OBD0033, OBD0031, OBD0032, OBD0055, OBD0057, OBD0034, OBD0059, OBD0030, OBD0027, OBD0022;

	/**
	 * Id returned by SendCommandByAPP for the command being awaited; getResponseHandler sends it
	 * as CommandID on every poll.
	 */
	private int commandId;
	/**
	 * Count of GetResponse polls made for the current command. It is set to 1 for the first poll
	 * and raised only while it is below 3, so at most three polls are made.
	 */
	private int getResponseTimes;

	/**
	 * Set while the wait dialog is showing and nulled by the dismiss handler. The timeout task
	 * relies on this to tell whether the wait is still open.
	 */
	private ProgressDialog loadingProgressDialog;

	/**
	 * Shared by both time fields of the timer-switch dialog. Each tap first resets it from the
	 * tapped field's text, so a time picked in one field does not carry over to the other.
	 */
	private Calendar calendar = Calendar.getInstance();
	/**
	 * 24-hour pattern used both to read a field's text into calendar and to write the picked time
	 * back; for example, 7:05 pm is shown as "19:05".
	 */
	SimpleDateFormat sdftime = new SimpleDateFormat("HH:mm");

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, so the title bar is removed
		// before the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);

		Application application = (Application) getApplication();

		// Login type 0 looks the device up by id in the shared device list. Any other login type
		// reads the model and serial that AppData already holds for the selected device.
		if (AppData.GetInstance(this).getLoginType() == 0)
		{
			// Linear scan that stops at the first entry whose id matches the selected device. An
			// entry that fails to parse is logged and skipped. With no match, model stays 0 and sn
			// stays null.
			for (int i = 0; i < Application.GetDeviceListArray().length(); i++)
			{
				try
				{
					JSONObject object = Application.GetDeviceListArray().getJSONObject(i);

					if (AppData.GetInstance(this).getSelectedDevice() == object.getInt("id"))
					{
						model = object.getInt("model");

						sn = object.getString("sn");

						break;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			model = AppData.GetInstance(this).getSelectedDeviceModel();

			sn = AppData.GetInstance(this).getSelectedDeviceSN();
		}

		// The back button only finishes the activity; it sends nothing to the server.
		View button = findViewById(R.id.button_back);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// The order of the adds below is the order the rows appear in. Every branch ends with the
		// shared change-password entry.
		list = new LinkedList<String>();
		// Model 93 gets only the ten OBD-style entries, followed by change password; none of the
		// general entries built in the else branch apply to it.
		if (model == 93)
		{
			if (model == 93)
			{
				list.add(getResources().getString(R.string.Idle_alarm_setting));
				list.add(getResources().getString(R.string.Water_temperature_setting));
				list.add(getResources().getString(R.string.Low_voltage_alarm_setting));
				list.add(getResources().getString(R.string.Speed_alarm_setting));
				list.add(getResources().getString(R.string.obd_distance_set));
				list.add(getResources().getString(R.string.Continuous_driving_time));
				list.add(getResources().getString(R.string.Minimum_break_time));
				list.add(getResources().getString(R.string.Inflection_point));
				list.add(getResources().getString(R.string.ACC_closed_interval));
				list.add(getResources().getString(R.string.ACC_open_interval));
			}
		}
		else
		{
			// Models 72, 106, 109 and 381 to 389 (the bounds are exclusive) get no oil entries.
			// Worked case for model 72: the tests below leave setfence, centernumber, penetrate,
			// slope angle, remote restart and change password, six rows in all.
			if (model != 72 && model != 106 && model != 109 && !(model > 380 && model < 390))
			{
				list.add(getResources().getString(R.string.oilon));
				list.add(getResources().getString(R.string.oiloff));
			}

			// Only 106, 109 and 381 to 389 lose the set-fence entry; model 72 keeps it, even
			// though it gets no remove-fence entry.
			if (model != 106 && model != 109 && !(model > 380 && model < 390))
			{
				list.add(getResources().getString(R.string.setfence));
			}

			if (model != 72 && model != 106 && model != 109 && !(model > 380 && model < 390))
			{
				list.add(getResources().getString(R.string.removefence));
			}

			// The 106, 109 and 381 to 389 group gets the two shock-alarm entries in place of the
			// fence pair. showAlertDialog sends them through the same branches and commands as set
			// fence and remove fence.
			if (model == 106 || model == 109 || (model > 380 && model < 390))
			{
				list.add(getResources().getString(R.string.open_shock_alarm));
				list.add(getResources().getString(R.string.close_shock_alarm));
			}

			// Every model except 93 shows the center number and the pass-through entries; only
			// model 72 drops the SOS numbers.
			list.add(getResources().getString(R.string.centernumber));

			if (model != 72)
			{
				list.add(getResources().getString(R.string.sosnumber));
			}

			list.add(getResources().getString(R.string.penetrate));

			// Model 102 alone adds the single-job and boot-interval entries; both send their
			// number through a TOUCHUAN variant.
			if (model == 102)
			{
				list.add(getResources().getString(R.string.single_job_setting));
				list.add(getResources().getString(R.string.boot_interval_setting));
			}

			if (model == 72)
			{
				list.add(getResources().getString(R.string.slope_angel_setting));
			}

			// The same model group gets the work-mode, VOX, name-upload and upload-interval
			// entries.
			if (model == 106 || model == 109 || (model > 380 && model < 390))
			{
				list.add(getResources().getString(R.string.intelligent_mode));
				list.add(getResources().getString(R.string.normal_mode));
				list.add(getResources().getString(R.string.power_saving_mode));
				list.add(getResources().getString(R.string.VOX));
				list.add(getResources().getString(R.string.name_upload));
				list.add(getResources().getString(R.string.upload_interval));
				// indexOf(...) == 0 is a starts-with test, so only serials beginning with 8019
				// also get the timer-switch entry.
				if (sn != null && sn.indexOf("8019") == 0)
				{
					list.add(getResources().getString(R.string.timer_switch));
				}
			}

			// Remote restart is shown to every model except 90, 92 and 94, including model 0 when
			// the device was not found.
			if (model != 90 && model != 92 && model != 94)
			{
				list.add(getResources().getString(R.string.remote_restart));
			}

			// Remote shutdown needs the model group and a non-null serial that does not start with
			// 7018; a null serial hides it.
			if ((model == 106 || model == 109 || (model > 380 && model < 390)) && sn != null && sn.indexOf("7018") != 0)
			{
				list.add(getResources().getString(R.string.remote_shutdown));
			}
		}

		// Added for every model, so the list is never empty and this entry is always last.
		list.add(getResources().getString(R.string.change_password));

		listView = (ListView) findViewById(R.id.listView);
		myListAdapter = new MyListAdapter(this);
		listView.setAdapter(myListAdapter);
		// A transparent cache colour hint keeps the list from painting a solid colour behind its
		// rows while scrolling.
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		// The click passes only the position; the label at that position in list picks the dialog.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				showAlertDialog(position);
			}
		});

		// Opens the SettingRecord screen; nothing is passed to it through the intent.
		button = findViewById(R.id.button_list);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent();
				intent.setClass(Setting.this, SettingRecord.class);
				startActivity(intent);
			}
		});

		// Starts the settings load. A dialog opened before the reply arrives shows empty or zero
		// prefill.
		loadData();
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling here stops a pending 50-second timeout task from running its UI work after
		// the screen has closed.
		if (timer != null)
		{
			timer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Requests GetDeviceSetInfo for the selected device with request id 0, passing the loading
	 * text as the third argument. The reply is applied in onWebServiceReceive. It runs at startup
	 * and again through loadDateHandler after a command is confirmed.
	 */
	private void loadData()
	{
		WebService webService = new WebService(this, 0, (String) getResources().getText(R.string.loading), "GetDeviceSetInfo");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		webService.addWebServiceListener(this);
		webService.SyncGet(map);
	}

	/**
	 * Picks the dialog by comparing the clicked label with each setting's resource text, and the
	 * first match wins. Branches with an input field call this method again with the same position
	 * when the input fails its check. That opens a new dialog prefilled with the stored value, not
	 * the rejected text.
	 */
	private void showAlertDialog(final int position)
	{
		if (list.get(position).equals(getResources().getString(R.string.timer_switch)))
		{
			String[] ss = null;
			// SPOF holds the stored boot and shutdown times joined by '-'. For example,
			// "07:30-22:00" splits into "07:30" and "22:00". The fields are prefilled only when
			// exactly two parts result.
			if (SPOF != null && SPOF.length() >= 2)
			{
				ss = SPOF.split("-");
			}
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.f);
			// One listener serves both time fields; v is whichever field was tapped, and it also
			// receives the picked time.
			View.OnClickListener onClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					final EditText et = (EditText) v;
					try
					{
						// Empty or unparsable text, such as a field emptied by Clear, throws
						// ParseException. The picker then opens at 00:00 of the current day.
						calendar.setTime(sdftime.parse(et.getText().toString()));
					}
					catch (ParseException e)
					{
						e.printStackTrace();
						Date date = new Date();
						date.setHours(0);
						date.setMinutes(0);
						date.setSeconds(0);
						calendar.setTime(date);
					}

					// The picked hour and minute go into the shared calendar and are formatted
					// back into the field; for example, 6 and 5 become "06:05". The picker opens
					// at the calendar's current time in 24-hour view.
					TimePickerDialog timePickerDialog = new TimePickerDialog(Setting.this, new TimePickerDialog.OnTimeSetListener()
					{
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute)
						{
							calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							calendar.set(Calendar.MINUTE, minute);
							et.setText(sdftime.format(calendar.getTime()));
						}
					}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
					// Replaces the picker's negative button with Clear, which empties the field.
					// That field then contributes an empty part to the SPOF value.
					timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.clear), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							if (which == DialogInterface.BUTTON_NEGATIVE)
							{
								et.setText("");
							}
						}
					});
					timePickerDialog.show();
				}
			};

			TextView textView = new TextView(this);
			textView.setText(R.string.boot_time);
			layout.addView(textView);

			final EditText editText1 = new EditText(this);
			editText1.setHint(getResources().getString(R.string.boot_time));
			// The field cannot take focus, so a tap reaches the click listener and opens the time
			// picker instead of the keyboard.
			editText1.setCursorVisible(false);
			editText1.setFocusable(false);
			editText1.setFocusableInTouchMode(false);
			layout.addView(editText1, layoutParams);

			textView = new TextView(this);
			textView.setText(R.string.shutdown_time);
			layout.addView(textView);

			final EditText editText2 = new EditText(this);
			editText2.setHint(getResources().getString(R.string.shutdown_time));
			editText2.setCursorVisible(false);
			editText2.setFocusable(false);
			editText2.setFocusableInTouchMode(false);
			layout.addView(editText2, layoutParams);

			// Prefills only a well-formed two-part value; otherwise both fields start empty and
			// show their hints.
			if (ss != null && ss.length == 2)
			{
				editText1.setText(ss[0]);
				editText2.setText(ss[1]);
			}
			editText1.setOnClickListener(onClickListener);
			editText2.setOnClickListener(onClickListener);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Sends both texts joined by '-' without any check, so a cleared field gives
					// values such as "07:30-" or just "-".
					sendCommand("SPOF", editText1.getText().toString() + "-" + editText2.getText().toString());
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		else
			if (list.get(position).equals(getResources().getString(R.string.remote_shutdown)))
			{
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);

				// The item index is also the value that is sent: 0 for shutdown and 1 for boot.
				String[] items = new String[] { getResources().getString(R.string.shutdown), getResources().getString(R.string.boot) };
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
				final Spinner spinner = new Spinner(this);
				spinner.setAdapter(adapter);
				// Preselects boot only when the stored POW is "1"; a null or any other value
				// leaves shutdown selected.
				if (POW != null && POW.equals("1"))
				{
					spinner.setSelection(1);
				}
				layout.addView(spinner);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Sends the spinner index as text, "0" or "1".
						sendCommand("POW", String.valueOf(spinner.getSelectedItemPosition()));
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
			else
				if (list.get(position).equals(getResources().getString(R.string.oilon)))
				{
					// AppData's command string is a '-'-separated list of flags. When it is at
					// least 10 characters and has at least 4 parts, field 1 must equal 1, or the
					// click is ignored without a message. For example, "1-0-1-1-1" has field 1
					// equal to 0, so nothing opens. A string shorter than 10 characters skips the
					// check.
					if (AppData.GetInstance(Setting.this).getCommand().length() >= 10)
					{
						String[] ss = AppData.GetInstance(Setting.this).getCommand().split("-");
						if (ss.length >= 4)
						{
							if (Integer.parseInt(ss[1]) != 1)
							{
								return;
							}
						}
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(list.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Confirm-only command: the parameter is sent as an empty string.
							sendCommand("HFY", "");
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
				else
					if (list.get(position).equals(getResources().getString(R.string.oiloff)))
					{
						// Same gate as the entry above, but on field 0 of the command string; it
						// sends DY with no parameter.
						if (AppData.GetInstance(Setting.this).getCommand().length() >= 10)
						{
							String[] ss = AppData.GetInstance(Setting.this).getCommand().split("-");
							if (ss.length >= 4)
							{
								if (Integer.parseInt(ss[0]) != 1)
								{
									return;
								}
							}
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(list.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								sendCommand("DY", "");
							}
						});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
					}
					else
						if (list.get(position).equals(getResources().getString(R.string.setfence)) || list.get(position).equals(getResources().getString(R.string.open_shock_alarm)))
						{
							if (AppData.GetInstance(Setting.this).getCommand().length() >= 10)
							{
								String[] ss = AppData.GetInstance(Setting.this).getCommand().split("-");
								if (ss.length >= 4)
								{
									if (Integer.parseInt(ss[2]) != 1)
									{
										return;
									}
								}
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setTitle(list.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									dialog.dismiss();
								}
							}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									sendCommand("SF", "");
								}
							});
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
						}
						else
							if (list.get(position).equals(getResources().getString(R.string.removefence)) || list.get(position).equals(getResources().getString(R.string.close_shock_alarm)))
							{
								if (AppData.GetInstance(Setting.this).getCommand().length() >= 10)
								{
									String[] ss = AppData.GetInstance(Setting.this).getCommand().split("-");
									if (ss.length >= 4)
									{
										if (Integer.parseInt(ss[3]) != 1)
										{
											return;
										}
									}
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setTitle(list.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										sendCommand("CF", "");
									}
								});
								AlertDialog alertDialog = builder.create();
								alertDialog.show();
							}
							else
								if (list.get(position).equals(getResources().getString(R.string.centernumber)))
								{
									// The center-number gate reads field 8, so the check applies
									// only when the command string has at least 9 parts. With
									// fewer parts, the dialog opens regardless of the flags.
									if (AppData.GetInstance(Setting.this).getCommand().length() >= 10)
									{
										String[] ss = AppData.GetInstance(Setting.this).getCommand().split("-");
										if (ss.length >= 9)
										{
											if (Integer.parseInt(ss[8]) != 1)
											{
												return;
											}
										}
									}
									LinearLayout layout = new LinearLayout(this);
									layout.setOrientation(LinearLayout.VERTICAL);
									final EditText editText = new EditText(this);
									editText.setHint(getResources().getString(R.string.centernumber));
									editText.setFocusable(true);
									// Prefills the stored center number, which is null until a
									// load reply carries centerPhone.
									editText.setText(centerPhone);
									editText.setInputType(InputType.TYPE_CLASS_PHONE);
									layout.addView(editText);
									AlertDialog.Builder builder = new AlertDialog.Builder(this);
									builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											dialog.dismiss();
										}
									}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											String phone = editText.getText().toString();
											// An empty number reopens the dialog instead of
											// sending; any non-empty text is sent unchanged under
											// S7101.
											if (phone.length() == 0)
											{
												showAlertDialog(position);
											}
											else
											{
												sendCommand("S7101", phone);
											}
										}
									});
									AlertDialog alertDialog = builder.create();
									alertDialog.show();
								}
								else
									if (list.get(position).equals(getResources().getString(R.string.sosnumber)))
									{
										// The SOS gate reads field 9 and needs at least 10 parts,
										// for example "1-1-1-1-1-1-1-1-1-1".
										if (AppData.GetInstance(Setting.this).getCommand().length() >= 10)
										{
											String[] ss = AppData.GetInstance(Setting.this).getCommand().split("-");
											if (ss.length >= 10)
											{
												if (Integer.parseInt(ss[9]) != 1)
												{
													return;
												}
											}
										}
										LinearLayout layout = new LinearLayout(this);
										layout.setOrientation(LinearLayout.VERTICAL);
										final EditText editText1 = new EditText(this);
										editText1.setHint(getResources().getString(R.string.sosnumber) + "1");
										editText1.setFocusable(true);
										editText1.setText(sos1);
										editText1.setInputType(InputType.TYPE_CLASS_PHONE);
										layout.addView(editText1);
										final EditText editText2 = new EditText(this);
										editText2.setHint(getResources().getString(R.string.sosnumber) + "2");
										editText2.setFocusable(true);
										editText2.setText(sos2);
										editText2.setInputType(InputType.TYPE_CLASS_PHONE);
										layout.addView(editText2);
										AlertDialog.Builder builder = new AlertDialog.Builder(this);
										builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												dialog.dismiss();
											}
										}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												String phone1 = editText1.getText().toString();
												String phone2 = editText2.getText().toString();
												// Only the first number is required. The pair is
												// sent as "first-second", so an empty second number
												// gives a value such as "123-".
												if (phone1.length() == 0)
												{
													showAlertDialog(position);
												}
												else
												{
													sendCommand("S7102", phone1 + "-" + phone2);
												}
											}
										});
										AlertDialog alertDialog = builder.create();
										alertDialog.show();
									}
									else
										if (list.get(position).equals(getResources().getString(R.string.penetrate)))
										{
											LinearLayout layout = new LinearLayout(this);
											layout.setOrientation(LinearLayout.VERTICAL);
											final EditText editText = new EditText(this);
											editText.setHint(getResources().getString(R.string.penetrate));
											editText.setFocusable(true);
											editText.setInputType(InputType.TYPE_CLASS_TEXT);
											layout.addView(editText);
											AlertDialog.Builder builder = new AlertDialog.Builder(this);
											builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													dialog.dismiss();
												}
											}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													String content = editText.getText().toString();
													// Free text is sent unchanged under TOUCHUAN; only
													// empty text is refused, and it reopens the dialog.
													if (content.length() == 0)
													{
														showAlertDialog(position);
													}
													else
													{
														sendCommand("TOUCHUAN", content);
													}
												}
											});
											AlertDialog alertDialog = builder.create();
											alertDialog.show();
										}
										else
											if (list.get(position).equals(getResources().getString(R.string.single_job_setting)))
											{
												LinearLayout layout = new LinearLayout(this);
												layout.setOrientation(LinearLayout.VERTICAL);
												final EditText editText = new EditText(this);
												editText.setHint(getResources().getString(R.string.single_job_setting_hint));
												editText.setFocusable(true);
												editText.setInputType(InputType.TYPE_CLASS_NUMBER);
												layout.addView(editText);
												TextView textView = new TextView(this);
												textView.setText(R.string.single_job_setting_desc);
												layout.addView(textView);
												AlertDialog.Builder builder = new AlertDialog.Builder(this);
												builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														dialog.dismiss();
													}
												}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														String content = editText.getText().toString();
														// Accepts whole numbers from 0 to 300 inclusive; for
														// example, 300 is sent and 301 reopens the dialog.
														if (content.length() == 0 || Integer.parseInt(content) < 0 || Integer.parseInt(content) > 300)
														{
															showAlertDialog(position);
														}
														else
														{
															sendCommand("TOUCHUAN1", content);
														}
													}
												});
												AlertDialog alertDialog = builder.create();
												alertDialog.show();
											}
											else
												if (list.get(position).equals(getResources().getString(R.string.boot_interval_setting)))
												{
													LinearLayout layout = new LinearLayout(this);
													layout.setOrientation(LinearLayout.VERTICAL);
													final EditText editText = new EditText(this);
													editText.setHint(getResources().getString(R.string.boot_interval_setting_hint));
													editText.setFocusable(true);
													editText.setInputType(InputType.TYPE_CLASS_NUMBER);
													layout.addView(editText);
													TextView textView = new TextView(this);
													textView.setText(R.string.boot_interval_setting_desc);
													layout.addView(textView);
													AlertDialog.Builder builder = new AlertDialog.Builder(this);
													builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
													{
														@Override
														public void onClick(DialogInterface dialog, int which)
														{
															dialog.dismiss();
														}
													}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
													{
														@Override
														public void onClick(DialogInterface dialog, int which)
														{
															String content = editText.getText().toString();
															// Accepts 1 to 99 inclusive; 0 or 100 reopens the
															// dialog.
															if (content.length() == 0 || Integer.parseInt(content) < 1 || Integer.parseInt(content) > 99)
															{
																showAlertDialog(position);
															}
															else
															{
																sendCommand("TOUCHUAN2", content);
															}
														}
													});
													AlertDialog alertDialog = builder.create();
													alertDialog.show();
												}
												else
													if (list.get(position).equals(getResources().getString(R.string.slope_angel_setting)))
													{
														LinearLayout layout = new LinearLayout(this);
														layout.setOrientation(LinearLayout.VERTICAL);
														final EditText editText = new EditText(this);
														editText.setHint(getResources().getString(R.string.slope_angel_setting_hint));
														editText.setFocusable(true);
														editText.setInputType(InputType.TYPE_CLASS_NUMBER);
														layout.addView(editText);
														AlertDialog.Builder builder = new AlertDialog.Builder(this);
														builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
														{
															@Override
															public void onClick(DialogInterface dialog, int which)
															{
																dialog.dismiss();
															}
														}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
														{
															@Override
															public void onClick(DialogInterface dialog, int which)
															{
																String content = editText.getText().toString();
																// Empty input reopens the dialog and returns before
																// the parse below, which needs at least one digit.
																if (TextUtils.isEmpty(content))
																{
																	showAlertDialog(position);
																	return;
																}
																int num = Integer.valueOf(content);
																// Accepts 1 to 100 inclusive and sends the text as
																// typed; for example, "45" is sent as ANGLE 45.
																if (num < 1 || num > 100)
																{
																	showAlertDialog(position);
																}
																else
																{
																	sendCommand("ANGLE", content);
																}
															}
														});
														AlertDialog alertDialog = builder.create();
														alertDialog.show();
													}
													else
														if (list.get(position).equals(getResources().getString(R.string.intelligent_mode)))
														{
															LinearLayout layout = new LinearLayout(this);
															layout.setOrientation(LinearLayout.VERTICAL);
															final EditText editText = new EditText(this);
															editText.setHint(R.string.intelligent_mode_hint);
															editText.setFocusable(true);
															editText.setInputType(InputType.TYPE_CLASS_NUMBER);
															// Prefills the stored TIM value, which stays null
															// until a load reply carries it.
															editText.setText(TIM);
															layout.addView(editText);
															TextView textView = new TextView(this);
															textView.setText(R.string.ak_work_model_ps);
															layout.addView(textView);
															AlertDialog.Builder builder = new AlertDialog.Builder(this);
															builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
															{
																@Override
																public void onClick(DialogInterface dialog, int which)
																{
																	dialog.dismiss();
																}
															}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
															{
																@Override
																public void onClick(DialogInterface dialog, int which)
																{
																	String content = editText.getText().toString();
																	if (TextUtils.isEmpty(content))
																	{
																		showAlertDialog(position);
																		return;
																	}
																	int num = Integer.valueOf(content);
																	// Accepts 3 to 720 inclusive; for example, 2 or 721
																	// reopens the dialog and 60 is sent as TIM.
																	if (num < 3 || num > 720)
																	{
																		showAlertDialog(position);
																		return;
																	}
																	sendCommand("TIM", content);
																}
															});
															AlertDialog alertDialog = builder.create();
															alertDialog.show();
														}
														else
															if (list.get(position).equals(getResources().getString(R.string.normal_mode)))
															{
																AlertDialog.Builder builder = new AlertDialog.Builder(this);
																// The message shows the mode description above the
																// usual confirmation text; confirming sends NOR with
																// no parameter.
																builder.setTitle(list.get(position)).setMessage(getString(R.string.ak_normal_model_ps) + "\n" + getString(R.string.sure_send_command)).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
																{
																	@Override
																	public void onClick(DialogInterface dialog, int which)
																	{
																		dialog.dismiss();
																	}
																}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
																{
																	@Override
																	public void onClick(DialogInterface dialog, int which)
																	{
																		sendCommand("NOR", "");
																	}
																});
																AlertDialog alertDialog = builder.create();
																alertDialog.show();
															}
															else
																if (list.get(position).equals(getResources().getString(R.string.power_saving_mode)))
																{
																	AlertDialog.Builder builder = new AlertDialog.Builder(this);
																	// Same layout as normal mode; confirming sends SAV
																	// with no parameter.
																	builder.setTitle(list.get(position)).setMessage(getString(R.string.ak_simple_model_ps) + "\n" + getString(R.string.sure_send_command)).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
																	{
																		@Override
																		public void onClick(DialogInterface dialog, int which)
																		{
																			dialog.dismiss();
																		}
																	}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
																	{
																		@Override
																		public void onClick(DialogInterface dialog, int which)
																		{
																			sendCommand("SAV", "");
																		}
																	});
																	AlertDialog alertDialog = builder.create();
																	alertDialog.show();
																}
																else
																	if (list.get(position).equals(getResources().getString(R.string.VOX)))
																	{
																		LinearLayout layout = new LinearLayout(this);
																		layout.setOrientation(LinearLayout.VERTICAL);
																		// Padding values are raw pixels, not
																		// density-independent units.
																		layout.setPadding(50, 20, 50, 0);
																		String[] items = new String[] { getResources().getString(R.string.close), getResources().getString(R.string.open) };
																		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
																		final Spinner spinner = new Spinner(this);
																		spinner.setAdapter(adapter);
																		if (!TextUtils.isEmpty(VOX))
																		{
																			// Any stored VOX other than "1" selects index 0; a
																			// null or empty value leaves the spinner at its
																			// default first item.
																			spinner.setSelection(VOX.equals("1") ? 1 : 0);
																		}
																		layout.addView(spinner);
																		AlertDialog.Builder builder = new AlertDialog.Builder(this);
																		builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
																		{
																			@Override
																			public void onClick(DialogInterface dialog, int which)
																			{
																				dialog.dismiss();
																			}
																		}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
																		{
																			@Override
																			public void onClick(DialogInterface dialog, int which)
																			{
																				// Sends the spinner index as "0" or "1", the same
																				// index-as-value scheme as remote shutdown.
																				sendCommand("VOX", String.valueOf(spinner.getSelectedItemPosition()));
																			}
																		});
																		AlertDialog alertDialog = builder.create();
																		alertDialog.show();
																	}
																	else
																		if (list.get(position).equals(getResources().getString(R.string.name_upload)))
																		{
																			AlertDialog.Builder builder = new AlertDialog.Builder(this);
																			builder.setTitle(list.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
																			{
																				@Override
																				public void onClick(DialogInterface dialog, int which)
																				{
																					dialog.dismiss();
																				}
																			}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
																			{
																				@Override
																				public void onClick(DialogInterface dialog, int which)
																				{
																					// Sends a fixed payload through the same TOUCHUAN
																					// command used by the pass-through entry.
																					sendCommand("TOUCHUAN", "DMSC#");
																				}
																			});
																			AlertDialog alertDialog = builder.create();
																			alertDialog.show();
																		}
																		else
																			if (list.get(position).equals(getResources().getString(R.string.upload_interval)))
																			{
																				LinearLayout layout = new LinearLayout(this);
																				layout.setOrientation(LinearLayout.VERTICAL);
																				final EditText editText = new EditText(this);
																				editText.setHint(R.string.unit_second);
																				editText.setFocusable(true);
																				// Shows the stored interval, which is "0" when no
																				// load reply has carried uploadTime.
																				editText.setText(String.valueOf(uploadTime));
																				editText.setInputType(InputType.TYPE_CLASS_NUMBER);
																				layout.addView(editText);
																				AlertDialog.Builder builder = new AlertDialog.Builder(this);
																				builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
																				{
																					@Override
																					public void onClick(DialogInterface dialog, int which)
																					{
																						dialog.dismiss();
																					}
																				}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
																				{
																					@Override
																					public void onClick(DialogInterface dialog, int which)
																					{
																						// This local string hides the uploadTime field,
																						// which is not updated here; the field changes only
																						// when the next settings load after a confirmed
																						// command replies.
																						String uploadTime = editText.getText().toString();
																						if (uploadTime.length() == 0)
																						{
																							showAlertDialog(position);
																						}
																						else
																						{
																							sendCommand("D1", uploadTime);
																						}
																					}
																				});
																				AlertDialog alertDialog = builder.create();
																				alertDialog.show();
																			}
																			else
																				if (list.get(position).equals(getResources().getString(R.string.remote_restart)))
																				{
																					AlertDialog.Builder builder = new AlertDialog.Builder(this);
																					builder.setTitle(list.get(position)).setMessage(R.string.sure_send_command).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
																					{
																						@Override
																						public void onClick(DialogInterface dialog, int which)
																						{
																							dialog.dismiss();
																						}
																					}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
																					{
																						@Override
																						public void onClick(DialogInterface dialog, int which)
																						{
																							// Remote restart also goes through TOUCHUAN, with
																							// its own fixed payload.
																							sendCommand("TOUCHUAN", "CQ");
																						}
																					});
																					AlertDialog alertDialog = builder.create();
																					alertDialog.show();
																				}
																				else
																					if (list.get(position).equals(getResources().getString(R.string.Idle_alarm_setting)))
																					{
																						LinearLayout layout = new LinearLayout(this);
																						layout.setOrientation(LinearLayout.VERTICAL);
																						final EditText editText = new EditText(this);
																						editText.setHint(R.string.obd_pls_input_1);
																						editText.setFocusable(true);
																						// Every OBD entry follows this pattern: prefill the
																						// stored value, then send the text as typed under
																						// that entry's own command name, empty text
																						// included, with no range check.
																						editText.setText(OBD0033);
																						editText.setInputType(InputType.TYPE_CLASS_NUMBER);
																						layout.addView(editText);
																						AlertDialog.Builder builder = new AlertDialog.Builder(this);
																						builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
																						{
																							@Override
																							public void onClick(DialogInterface dialog, int which)
																							{
																								dialog.dismiss();
																							}
																						}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
																						{
																							@Override
																							public void onClick(DialogInterface dialog, int which)
																							{
																								String content = editText.getText().toString();
																								sendCommand("OBD0033", content);
																							}
																						});
																						AlertDialog alertDialog = builder.create();
																						alertDialog.show();
																					}
																					else
																						if (list.get(position).equals(getResources().getString(R.string.Water_temperature_setting)))
																						{
																							LinearLayout layout = new LinearLayout(this);
																							layout.setOrientation(LinearLayout.VERTICAL);
																							final EditText editText = new EditText(this);
																							editText.setHint(R.string.obd_pls_input_2);
																							editText.setFocusable(true);
																							editText.setText(OBD0031);
																							editText.setInputType(InputType.TYPE_CLASS_NUMBER);
																							layout.addView(editText);
																							AlertDialog.Builder builder = new AlertDialog.Builder(this);
																							// A null negative listener still closes the dialog,
																							// because an AlertDialog dismisses on any button
																							// press.
																							builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
																							{
																								@Override
																								public void onClick(DialogInterface dialog, int which)
																								{
																									String content = editText.getText().toString();
																									sendCommand("OBD0031", content);
																								}
																							});
																							AlertDialog alertDialog = builder.create();
																							alertDialog.show();
																						}
																						else
																							if (list.get(position).equals(getResources().getString(R.string.Low_voltage_alarm_setting)))
																							{
																								LinearLayout layout = new LinearLayout(this);
																								layout.setOrientation(LinearLayout.VERTICAL);
																								final EditText editText = new EditText(this);
																								editText.setHint(R.string.obd_pls_input_3);
																								editText.setFocusable(true);
																								editText.setText(OBD0032);
																								editText.setInputType(InputType.TYPE_CLASS_NUMBER);
																								layout.addView(editText);
																								AlertDialog.Builder builder = new AlertDialog.Builder(this);
																								builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
																								{
																									@Override
																									public void onClick(DialogInterface dialog, int which)
																									{
																										String content = editText.getText().toString();
																										sendCommand("OBD0032", content);
																									}
																								});
																								AlertDialog alertDialog = builder.create();
																								alertDialog.show();
																							}
																							else
																								if (list.get(position).equals(getResources().getString(R.string.Speed_alarm_setting)))
																								{
																									LinearLayout layout = new LinearLayout(this);
																									layout.setOrientation(LinearLayout.VERTICAL);
																									final EditText editText = new EditText(this);
																									editText.setHint(R.string.obd_pls_input_1);
																									editText.setFocusable(true);
																									editText.setText(OBD0055);
																									editText.setInputType(InputType.TYPE_CLASS_NUMBER);
																									layout.addView(editText);
																									AlertDialog.Builder builder = new AlertDialog.Builder(this);
																									builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
																									{
																										@Override
																										public void onClick(DialogInterface dialog, int which)
																										{
																											String content = editText.getText().toString();
																											sendCommand("OBD0055", content);
																										}
																									});
																									AlertDialog alertDialog = builder.create();
																									alertDialog.show();
																								}
																								else
																									if (list.get(position).equals(getResources().getString(R.string.Continuous_driving_time)))
																									{
																										LinearLayout layout = new LinearLayout(this);
																										layout.setOrientation(LinearLayout.VERTICAL);
																										final EditText editText = new EditText(this);
																										editText.setHint(R.string.obd_pls_input_4);
																										editText.setFocusable(true);
																										editText.setText(OBD0057);
																										editText.setInputType(InputType.TYPE_CLASS_NUMBER);
																										layout.addView(editText);
																										AlertDialog.Builder builder = new AlertDialog.Builder(this);
																										builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
																										{
																											@Override
																											public void onClick(DialogInterface dialog, int which)
																											{
																												String content = editText.getText().toString();
																												sendCommand("OBD0057", content);
																											}
																										});
																										AlertDialog alertDialog = builder.create();
																										alertDialog.show();
																									}
																									else
																										if (list.get(position).equals(getResources().getString(R.string.obd_distance_set)))
																										{
																											LinearLayout layout = new LinearLayout(this);
																											layout.setOrientation(LinearLayout.VERTICAL);
																											final EditText editText = new EditText(this);
																											editText.setHint(R.string.obd_distance_setP_pls);
																											editText.setFocusable(true);
																											editText.setText(OBD0034);
																											editText.setInputType(InputType.TYPE_CLASS_NUMBER);
																											layout.addView(editText);
																											AlertDialog.Builder builder = new AlertDialog.Builder(this);
																											builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
																											{
																												@Override
																												public void onClick(DialogInterface dialog, int which)
																												{
																													String content = editText.getText().toString();
																													sendCommand("OBD0034", content);
																												}
																											});
																											AlertDialog alertDialog = builder.create();
																											alertDialog.show();
																										}
																										else
																											if (list.get(position).equals(getResources().getString(R.string.Minimum_break_time)))
																											{
																												LinearLayout layout = new LinearLayout(this);
																												layout.setOrientation(LinearLayout.VERTICAL);
																												final EditText editText = new EditText(this);
																												editText.setHint(R.string.obd_pls_input_4);
																												editText.setFocusable(true);
																												editText.setText(OBD0059);
																												editText.setInputType(InputType.TYPE_CLASS_NUMBER);
																												layout.addView(editText);
																												AlertDialog.Builder builder = new AlertDialog.Builder(this);
																												builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
																												{
																													@Override
																													public void onClick(DialogInterface dialog, int which)
																													{
																														String content = editText.getText().toString();
																														sendCommand("OBD0059", content);
																													}
																												});
																												AlertDialog alertDialog = builder.create();
																												alertDialog.show();
																											}
																											else
																												if (list.get(position).equals(getResources().getString(R.string.Inflection_point)))
																												{
																													LinearLayout layout = new LinearLayout(this);
																													layout.setOrientation(LinearLayout.VERTICAL);
																													final EditText editText = new EditText(this);
																													editText.setHint(R.string.obd_pls_input_5);
																													editText.setFocusable(true);
																													editText.setText(OBD0030);
																													editText.setInputType(InputType.TYPE_CLASS_NUMBER);
																													layout.addView(editText);
																													AlertDialog.Builder builder = new AlertDialog.Builder(this);
																													builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
																													{
																														@Override
																														public void onClick(DialogInterface dialog, int which)
																														{
																															String content = editText.getText().toString();
																															sendCommand("OBD0030", content);
																														}
																													});
																													AlertDialog alertDialog = builder.create();
																													alertDialog.show();
																												}
																												else
																													if (list.get(position).equals(getResources().getString(R.string.ACC_closed_interval)))
																													{
																														LinearLayout layout = new LinearLayout(this);
																														layout.setOrientation(LinearLayout.VERTICAL);
																														final EditText editText = new EditText(this);
																														editText.setHint(R.string.obd_pls_input_6);
																														editText.setFocusable(true);
																														editText.setText(OBD0027);
																														editText.setInputType(InputType.TYPE_CLASS_NUMBER);
																														layout.addView(editText);
																														AlertDialog.Builder builder = new AlertDialog.Builder(this);
																														builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
																														{
																															@Override
																															public void onClick(DialogInterface dialog, int which)
																															{
																																String content = editText.getText().toString();
																																sendCommand("OBD0027", content);
																															}
																														});
																														AlertDialog alertDialog = builder.create();
																														alertDialog.show();
																													}
																													else
																														if (list.get(position).equals(getResources().getString(R.string.ACC_open_interval)))
																														{
																															LinearLayout layout = new LinearLayout(this);
																															layout.setOrientation(LinearLayout.VERTICAL);
																															final EditText editText = new EditText(this);
																															editText.setHint(R.string.obd_pls_input_6);
																															editText.setFocusable(true);
																															editText.setText(OBD0022);
																															editText.setInputType(InputType.TYPE_CLASS_NUMBER);
																															layout.addView(editText);
																															AlertDialog.Builder builder = new AlertDialog.Builder(this);
																															builder.setTitle(list.get(position)).setView(layout).setNegativeButton(getString(R.string.cancel), null).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener()
																															{
																																@Override
																																public void onClick(DialogInterface dialog, int which)
																																{
																																	String content = editText.getText().toString();
																																	sendCommand("OBD0022", content);
																																}
																															});
																															AlertDialog alertDialog = builder.create();
																															alertDialog.show();
																														}
																														else
																															if (list.get(position).equals(getResources().getString(R.string.change_password)))
																															{
																																// Opens the Password screen; unlike the other
																																// entries, it sends no device command.
																																startActivity(new Intent(this, Password.class));
																															}
	}

	/**
	 * Posts SendCommandByAPP with request id 1, passing true where loadData passes loading text.
	 * Only DeviceID identifies the device; SN is sent empty and Model as 0. The reply, a negative
	 * status code or a command id, is handled in the id 1 branch of onWebServiceReceive.
	 */
	private void sendCommand(String command, String parameter)
	{
		WebService webService = new WebService(this, 1, true, "SendCommandByAPP");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("SN", "");
		map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		map.put("CommandType", command);
		map.put("Model", 0);
		// The parameter is always included, as an empty string for the confirm-only commands.
		map.put("Paramter", parameter);
		webService.addWebServiceListener(this);
		webService.SyncGet(map);
	}

	/**
	 * Reads the activity's list on every call rather than keeping its own copy, so its row count
	 * and labels always match what showAlertDialog indexes.
	 */
	private class MyListAdapter extends BaseAdapter
	{
		private Context mContext;

		public MyListAdapter(Context context)
		{
			mContext = context;
		}

		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position rather than the label; the click handling uses the position
			// directly and reads labels from list.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RelativeLayout view;
			// Reuses a recycled row when the list view offers one and inflates a new row only when
			// it does not; either way the label is reset for this position.
			if (convertView == null)
			{
				// Inflating with the parent and false applies the row's layout parameters without
				// attaching it; the list view attaches the returned row itself.
				view = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.setting_item, parent, false);
			}
			else
			{
				view = (RelativeLayout) convertView;
			}
			TextView textView_name = (TextView) view.findViewById(R.id.textView_name);
			textView_name.setText(list.get(position));
			return view;
		}
	}

	/**
	 * A single callback handles all three requests. Id 0 fills the stored values, id 1 starts the
	 * wait for a submitted command, and id 2 handles one response poll, which may schedule the
	 * next poll.
	 */
	@Override
	public void onWebServiceReceive(String methodName, int id, String content)
	{
		if (id == 0)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(content);
				// Values are applied only when state is 0; any other state, or unparsable content,
				// leaves every stored field unchanged, and only the parse error is logged.
				if (jsonObject.getInt("state") == 0)
				{
					if (jsonObject.has("sos1"))
					{
						sos1 = jsonObject.getString("sos1");
					}
					if (jsonObject.has("sos2"))
					{
						sos2 = jsonObject.getString("sos2");
					}
					if (jsonObject.has("centerPhone"))
					{
						centerPhone = jsonObject.getString("centerPhone");
					}
					// uploadTime is parsed only when it is non-empty; for example, "" keeps the
					// previous value and "30" sets 30.
					if (jsonObject.has("uploadTime") && jsonObject.getString("uploadTime").length() > 0)
					{
						uploadTime = Integer.parseInt(jsonObject.getString("uploadTime"));
					}

					if (jsonObject.has("TIM"))
					{
						TIM = jsonObject.getString("TIM");
					}
					if (jsonObject.has("VOX"))
					{
						VOX = jsonObject.getString("VOX");
					}
					if (jsonObject.has("POW"))
					{
						POW = jsonObject.getString("POW");
					}
					if (jsonObject.has("SPOF"))
					{
						SPOF = jsonObject.getString("SPOF");
					}
					if (jsonObject.has("OBD0033"))
					{
						OBD0033 = jsonObject.getString("OBD0033");
					}
					if (jsonObject.has("OBD0031"))
					{
						OBD0031 = jsonObject.getString("OBD0031");
					}
					if (jsonObject.has("OBD0032"))
					{
						OBD0032 = jsonObject.getString("OBD0032");
					}
					if (jsonObject.has("OBD0055"))
					{
						OBD0055 = jsonObject.getString("OBD0055");
					}
					if (jsonObject.has("OBD0057"))
					{
						OBD0057 = jsonObject.getString("OBD0057");
					}
					if (jsonObject.has("OBD0034"))
					{
						OBD0034 = jsonObject.getString("OBD0034");
					}
					if (jsonObject.has("OBD0059"))
					{
						OBD0059 = jsonObject.getString("OBD0059");
					}
					if (jsonObject.has("OBD0030"))
					{
						OBD0030 = jsonObject.getString("OBD0030");
					}
					if (jsonObject.has("OBD0027"))
					{
						OBD0027 = jsonObject.getString("OBD0027");
					}
					if (jsonObject.has("OBD0022"))
					{
						OBD0022 = jsonObject.getString("OBD0022");
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
			if (id == 1)
			{
				// Negative codes end the command with a toast and start no wait or poll. The codes
				// map to the device_notexist, device_offline, command_send_failed, command_invalid
				// and commandsave messages.
				if (content.equals("-1"))
				{
					ToastUtils.showShortToast(this, getResources().getString(R.string.device_notexist));
				}
				else
					if (content.equals("-2"))
					{
						ToastUtils.showShortToast(this, getResources().getString(R.string.device_offline));
					}
					else
						if (content.equals("-3"))
						{
							ToastUtils.showShortToast(this, getResources().getString(R.string.command_send_failed));
						}
						else
							if (content.equals("-4"))
							{
								ToastUtils.showShortToast(this, getResources().getString(R.string.command_invalid));
							}
							else
								if (content.equals("-5"))
								{
									ToastUtils.showShortToast(this, getResources().getString(R.string.commandsave));
								}
								else
								{
									// Any other content is taken as the new command id. The wait
									// dialog is shown through its handler so that it is created on
									// the main thread.
									loadingDialogHandler.sendEmptyMessage(0);
									// Cancels any earlier timer so that only one timeout is
									// pending. A cancelled Timer cannot take new tasks, so a fresh
									// one is created each time.
									if (timer != null)
									{
										timer.cancel();
										timer.purge();
									}
									timer = new Timer();
									// After 50 seconds, if the wait dialog is still open, this
									// task shows the timeout toast and closes the dialog. The
									// TimerTask runs on the timer's own thread, so the UI work is
									// posted with runOnUiThread. A poll that finishes first has
									// already cancelled the timer.
									timer.schedule(new TimerTask()
									{
										@Override
										public void run()
										{
											runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													if (loadingProgressDialog != null)
													{
														ToastUtils.showShortToast(Setting.this, getResources().getString(R.string.commandsendtimeout));
														loadingDialogDismissHandler.sendEmptyMessage(0);
													}
													// Cancelling after the single task lets the timer's
													// thread end.
													timer.cancel();
												}
											});
										}
									}, 50000L);

									try
									{
										// Delays the first poll by five seconds from submission.
										Thread.sleep(5000);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
									// Counting starts at 1 for this first poll. Not-responded
									// replies at counts 1 and 2 trigger polls 2 and 3, and a third
									// not-responded reply ends with the timeout toast, about 15
									// seconds after submission plus request time.
									getResponseTimes = 1;
									commandId = Integer.parseInt(content);
									// The poll is started through its handler so the request is
									// built on the main thread.
									getResponseHandler.sendEmptyMessage(0);
								}
			}
			else
				if (id == 2)
				{
					try
					{
						JSONObject jsonObject = new JSONObject(content);
						switch (jsonObject.getInt("state"))
						{
						case 0:
							// isResponse 0 means the device has not answered yet; any other value
							// counts as success.
							if (jsonObject.getInt("isResponse") == 0)
							{
								if (getResponseTimes < 3)
								{
									try
									{
										Thread.sleep(5000);
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
									getResponseTimes++;
									getResponseHandler.sendEmptyMessage(0);
								}
								else
								{
									// Three polls have gone unanswered. The wait is ended the same
									// way the 50-second timer would end it: timeout toast, timer
									// cancelled, dialog closed.
									ToastUtils.showShortToast(Setting.this, getResources().getString(R.string.commandsendtimeout));
									if (timer != null)
									{
										timer.cancel();
										timer.purge();
									}
									loadingDialogDismissHandler.sendEmptyMessage(0);
								}
							}
							else
							{
								ToastUtils.showShortToast(this, getResources().getString(R.string.commandsendsuccess));
								if (timer != null)
								{
									timer.cancel();
									timer.purge();
								}
								loadingDialogDismissHandler.sendEmptyMessage(0);
								// After success, the settings are reloaded so that later dialogs
								// prefill the values the device now holds.
								loadDateHandler.sendEmptyMessage(0);
							}
							break;
						// State 2002 ends the wait with the no_result message instead of retrying.
						case 2002:
							if (timer != null)
							{
								timer.cancel();
								timer.purge();
							}
							loadingDialogDismissHandler.sendEmptyMessage(0);
							ToastUtils.showShortToast(this, getResources().getString(R.string.no_result));
							break;
						// Any other state ends the wait with the getdataerror message. Every
						// branch of this switch except a retry cancels the timer and closes the
						// dialog.
						default:
							if (timer != null)
							{
								timer.cancel();
								timer.purge();
							}
							loadingDialogDismissHandler.sendEmptyMessage(0);
							ToastUtils.showShortToast(this, getResources().getString(R.string.getdataerror));
							break;
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
	}

	/**
	 * Timeout timer for the command being awaited. It is null until the first command, replaced
	 * for each command, and cancelled by onDestroy and by every branch that ends a wait.
	 */
	Timer timer;

	/**
	 * These handlers are created along with the activity, so their messages are handled on the
	 * main thread's looper. This one shows a spinner wait dialog that cannot be cancelled, so only
	 * the dismiss handler closes it.
	 */
	private Handler loadingDialogHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				loadingProgressDialog = new ProgressDialog(Setting.this);
				loadingProgressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				// Not cancelable, so the back key cannot close it; success, error states, three
				// unanswered polls or the 50-second timeout are the ways it closes.
				loadingProgressDialog.setCancelable(false);
				loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingProgressDialog.show();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Closes the wait dialog and clears the reference. A second message finds null and does
	 * nothing, so the timer task and a poll result may both send it.
	 */
	private Handler loadingDialogDismissHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				if (loadingProgressDialog != null)
				{
					loadingProgressDialog.dismiss();
					loadingProgressDialog = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reloads the settings through loadData after a command is confirmed.
	 */
	private Handler loadDateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				loadData();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Builds a GetResponse request with id 2, carrying the command id and the user's time zone,
	 * and sends it with SyncGetReturnByThread. The reply reaches the id 2 branch of
	 * onWebServiceReceive, which may send this message again.
	 */
	private Handler getResponseHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				WebService webservice = new WebService(Setting.this, 2, false, "GetResponse");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("CommandID", commandId);
				map.put("TimeZones", AppData.GetInstance(Setting.this).getTimeZone());
				webservice.addWebServiceListener(Setting.this);
				webservice.SyncGetReturnByThread(map);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
}

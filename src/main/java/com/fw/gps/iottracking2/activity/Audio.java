package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.audio.AudioAdapter;
import com.fw.gps.iottracking2.audio.AudioModel;
import com.fw.gps.iottracking2.audio.MListView;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.Application;
import com.fw.gps.iottracking2.util.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Audio extends Activity implements View.OnClickListener, WebService.WebServiceListener {

	private ProgressDialog loadingProgressDialog;
	private Handler loadingDialogHandler;
	private Handler loadingDialogDismissHandler;

	private Handler getResponseHandler;
	private int commandId;
	private int getResponseTimes;
	Timer timer;

	private List<AudioModel> mDataArrays = new ArrayList<AudioModel>();
	private AudioAdapter mAdapter;
	private MListView mListView;
	private Activity mContext;
	private int lastVoiceId = -1;
	private Thread getThread = null;
	private int pageIndex = 1;
	private boolean downRefresh = false;
	private final int _GetVoiceList = 0, _GetVoiceNew = 2, _SendCommand = 5, _GetResponse = 4;
	private int DeviceID;
	Button btn_confirm;
	Button btn_cancel;
	private int model = 0;
	private long lastClickTime = 0;
	private static final int FAST_CLICK_DELAY_TIME = 60 * 1000;  // 快速点击间隔

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.audio);

		Application app = (Application) getApplication();
		if (AppData.GetInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
				try {
					JSONObject obj = Application.GetDeviceListArray().getJSONObject(i);
					if (AppData.GetInstance(this).getSelectedDevice() == obj.getInt("id")) {
						model = obj.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = AppData.GetInstance(Audio.this)
					.getSelectedDeviceModel();
		}

		mContext = this;
		findViewById(R.id.btn_left).setOnClickListener(Audio.this);
		findViewById(R.id.btn_command).setOnClickListener(Audio.this);
		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(Audio.this);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(Audio.this);
		Uri uri = getIntent().getData();
		if (uri != null) {
			DeviceID = Integer.parseInt(uri.getQueryParameter("objId"));
		} else {
			DeviceID = this.getIntent().getIntExtra("DeviceID", -1);
		}

		if (DeviceID == -1) {
			DeviceID = AppData.GetInstance(mContext).getSelectedDevice();
		}

		GetVoiceList();

		mListView = (MListView) findViewById(R.id.listview);
		mAdapter = new AudioAdapter(this, mDataArrays);
		mListView.setAdapter(mAdapter);
		mListView.setSelection(mListView.getCount() - 1);
		mListView.setOnRefreshListener(new MListView.OnRefreshListener() {

			@Override
			public void toRefresh() {
				pageIndex++;
				GetVoiceList();
				downRefresh = true;
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				mAdapter.setBatchDel(true);
				btn_confirm.setText(R.string.confirm);
				btn_cancel.setVisibility(View.VISIBLE);
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_cancel:
			mAdapter.setBatchDel(false);
			btn_confirm.setText(R.string.del_all);
			btn_cancel.setVisibility(View.GONE);
			break;
		case R.id.btn_confirm:
			if (btn_cancel.getVisibility() == View.VISIBLE) {// 执行批量删除
				final String ids = mAdapter.getBatchDelId();
				if (ids != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this,
							AlertDialog.THEME_HOLO_LIGHT);
					builder.setTitle(R.string.notice).setMessage(getString(R.string.sure_delete))
							.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									mAdapter.setBatchDel(false);
									btn_confirm.setText(R.string.del_all);
									btn_cancel.setVisibility(View.GONE);
									dialog.dismiss();
								}
							}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									WebService webservice = new WebService(
											Audio.this, 1, true, "DelManyVoice");
									HashMap<String, Object> hashMap = new HashMap<String, Object>();
									hashMap.put("DeviceID", DeviceID);
									hashMap.put("VoiceIDs", ids);
									webservice
											.addWebServiceListener(new WebService.WebServiceListener() {

												@Override
												public void onWebServiceReceive(
														String methodName,
														int what, String value) {

													if (value.equals("1")) {
														mAdapter.RemoveBatchDel();
														btn_confirm
																.setText(R.string.del_all);
														btn_cancel
																.setVisibility(View.GONE);
														Toast.makeText(Audio.this, R.string.del_suc, 3000).show();
													} else {
														Toast.makeText(Audio.this, R.string.del_failed, 3000).show();
													}
												}
											});
									webservice.SyncGet(hashMap);
								}
							});
					builder.create();
					builder.show();
				} else {
					mAdapter.setBatchDel(false);
					btn_confirm.setText(R.string.del_all);
					btn_cancel.setVisibility(View.GONE);
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle(R.string.del_all).setMessage(getString(R.string.sure_delete))
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								WebService webservice = new WebService(Audio.this,
										1, true, "DelDeviceAllVoice");
								HashMap<String, Object> hashMap = new HashMap<String, Object>();
								hashMap.put("DeviceID", DeviceID);

								webservice
										.addWebServiceListener(new WebService.WebServiceListener() {

											@Override
											public void onWebServiceReceive(
													String methodName, int what,
													String value) {
												if (value.equals("1")) {
													mDataArrays.clear();
													mAdapter.notifyDataSetChanged();
													Toast.makeText(Audio.this, R.string.del_suc, 3000).show();
												} else {
													Toast.makeText(Audio.this, R.string.del_failed, 3000).show();
												}
											}
										});
								webservice.SyncGet(hashMap);
							}
						});
				builder.create();
				builder.show();
			}
			break;
		case R.id.btn_command:
			//判断两次点击间隔时间，防止用户重复发送指令
			long curClickTime = System.currentTimeMillis();
			if (curClickTime - lastClickTime < FAST_CLICK_DELAY_TIME) {
				Toast.makeText(this, R.string.record_notes, Toast.LENGTH_LONG).show();
				return;
			}
			if (model == 182) {
				SendCommand("REC", "");
			} else {
				LinearLayout ll = new LinearLayout(Audio.this);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setPadding(50, 20, 50, 0);
				String[] args = { 30 + getString(R.string.second), 1 + getString(R.string.minute) };
				ArrayAdapter<String> aadapter = new ArrayAdapter<String>(Audio.this,
						android.R.layout.simple_spinner_item, args);
				final Spinner sp = new Spinner(Audio.this);
				sp.setAdapter(aadapter);// 把下拉框的样式和选项内容加载进来
				ll.addView(sp);
				AlertDialog.Builder builder = new AlertDialog.Builder(Audio.this);
				builder.setTitle(R.string.long_audio).setView(ll)
						.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								String time = "30";
								switch(sp.getSelectedItemPosition()) {
								case 0:
									time = "30";
									break;
								case 1:
									time = "60";
									break;
								}
								SendCommand("SREC", time);
							}
						});
				builder.create();
				builder.show();
			}
			break;

		default:
			break;
		}
	}

	private void GetVoiceList() {

		WebService webservice = new WebService(this, _GetVoiceList, null,
				"GetVoiceList");

		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("DeviceID", DeviceID);
		hashMap.put("PageNo", pageIndex);
		hashMap.put("PageCount", 30);
		webservice.addWebServiceListener(this);
		webservice.SyncGet(hashMap);
	}

	private void GetVoiceNew() {
		if (lastVoiceId == -1) {
			return;
		}
		WebService webservice = new WebService(this, _GetVoiceNew, false,
				"GetVoiceNew");
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("DeviceID", DeviceID);
		hashMap.put("VoiceId", lastVoiceId);
		webservice.addWebServiceListener(this);
		webservice.SyncGet(hashMap);
	}

	private void SendCommand(String command, String time) {
		WebService webservice = new WebService(this, _SendCommand, true,
				"SendCommandByAPP");
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		hashMap.put("SN", "");
		hashMap.put("DeviceID", DeviceID);
		hashMap.put("CommandType", command);
		hashMap.put("Model", 0);
		hashMap.put("Paramter", time);
		webservice.addWebServiceListener(this);
		webservice.SyncGet(hashMap);

	}

	@Override
	public void onWebServiceReceive(String methodName, int what, String value) {
		try {
			if (what == _GetVoiceList) {
				JSONObject o = new JSONObject(value);
				int state = o.getInt("state");
				if (state == 0) {
					JSONArray arr = o.getJSONArray("arr");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						AudioModel data = new AudioModel();
						data.setId(obj.getString("VoiceId"));
						if (mDataArrays.size() == 0) {
							lastVoiceId = Integer.parseInt(data.getId());
						}
						data.setPath(obj.getString("Path"));
						data.setDate(obj.getString("CreateTime"));
						if (obj.has("Address"))
							data.setAddress(obj.getString("Address"));
						data.setTime(obj.getString("Length"));
						if (obj.getString("Source").equals("1")) {
							data.setFromMe(false);
						} else {
							data.setFromMe(true);
						}
						if (mDataArrays.size() == 0) {
							lastVoiceId = Integer.parseInt(data.getId());
						}
						mDataArrays.add(0, data);
					}
					mAdapter.notifyDataSetChanged();
					if (downRefresh) {
						mListView.onRefreshFinished();
						downRefresh = false;
					} else {
						mListView.setSelection(mListView.getCount() - 1);
					}
				} else if (state == 2002) {
					Toast.makeText(this, R.string.no_result, 3000).show();
					if (downRefresh) {
						mListView.onRefreshFinished();
						downRefresh = false;
					}
					if (lastVoiceId == -1) {
						lastVoiceId = 0;
					}
				}
			} else if (what == _GetVoiceNew) {
				JSONObject o = new JSONObject(value);
				int state = o.getInt("state");
				if (state == 0) {
					JSONArray arr = o.getJSONArray("arr");
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = arr.getJSONObject(i);
						AudioModel data = new AudioModel();
						data.setId(obj.getString("VoiceId"));
						data.setPath(obj.getString("Path"));
						data.setDate(obj.getString("CreateTime"));
						if (obj.has("Address"))
							data.setAddress(obj.getString("Address"));
						if (obj.getString("Source").equals("1")) {
							data.setFromMe(false);
						} else {
							data.setFromMe(true);
						}
						data.setTime(obj.getString("Length"));
						lastVoiceId = Integer.parseInt(data.getId());
						mDataArrays.add(data);
					}
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getCount() - 1);
				}
			} else if (what == _SendCommand) {
				if (value.equals("-1")) {
					Toast.makeText(this, R.string.device_notexist, 3000).show();
				} else if (value.equals("-2")) {
					Toast.makeText(this, R.string.device_offline, 3000).show();
				} else if (value.equals("-3")) {
					Toast.makeText(this, R.string.command_send_failed, 3000).show();
				} else if (value.equals("-4")) {
					Toast.makeText(this, R.string.command_invalid, 3000).show();
				} else if (value.equals("-5")) {
					// 保存指令
					lastClickTime = System.currentTimeMillis();
					Toast.makeText(this, R.string.commandsave, 3000).show();
				} else {
					//记录发送指令的最后时间，防止用户重复发送指令
					lastClickTime = System.currentTimeMillis();
					loadingDialogHandler.sendEmptyMessage(0);
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					timer = new Timer();
					TimerTask task = new TimerTask() {

						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (loadingProgressDialog != null) {
										Toast.makeText(Audio.this, R.string.commandsendtimeout, 3000)
												.show();
										loadingDialogDismissHandler.sendEmptyMessage(0);
									}
									timer.cancel();
									timer.purge();
								}
							});
						}
					};
					timer.schedule(task, 50000);
					getResponseTimes = 0;
					commandId = Integer.parseInt(value);
					
					getResponseHandler.sendEmptyMessage(0);
				}
			} else if (what == _GetResponse) {
				JSONObject o = new JSONObject(value);
				int state = o.getInt("state");
				if (state == 0) {
					int isResponse = o.getInt("isResponse");
					if (isResponse == 0) {
						if (getResponseTimes < 3) {
							getResponseTimes++;
							try {
								Thread.sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							getResponseHandler.sendEmptyMessage(0);
						} else {
							Toast.makeText(this, R.string.commandsendtimeout, 3000).show();
							if (timer != null) {
								timer.cancel();
								timer.purge();
							}
							loadingDialogDismissHandler.sendEmptyMessage(0);
						}
					} else {
						Toast.makeText(this, R.string.commandsendsuccess, 3000).show();
						if (timer != null) {
							timer.cancel();
							timer.purge();
						}
						loadingDialogDismissHandler.sendEmptyMessage(0);
					}
				} else if (state == 2002) {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.no_result, 3000).show();
				} else {
					if (timer != null) {
						timer.cancel();
						timer.purge();
					}
					loadingDialogDismissHandler.sendEmptyMessage(0);
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (what == _GetVoiceList && downRefresh) {
				mListView.onRefreshFinished();
				downRefresh = false;
			}
		}
	}

	Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				GetVoiceNew();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onResume() {
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(5000);
					}

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		getThread.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (getThread != null)
			getThread.interrupt();
		mAdapter.stopPlay();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	{
		loadingDialogHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);

					loadingProgressDialog = new ProgressDialog(Audio.this);
					loadingProgressDialog.setMessage(getResources().getString(
							R.string.commandsendwaitresponse));
					loadingProgressDialog.setCancelable(false);
					loadingProgressDialog
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					loadingProgressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		loadingDialogDismissHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);
					if (loadingProgressDialog != null) {
						loadingProgressDialog.dismiss();
						loadingProgressDialog = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		getResponseHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					super.handleMessage(msg);
					WebService webservice = new WebService(Audio.this, _GetResponse,
							false, "GetResponse");
					HashMap<String, Object> hashMap = new HashMap<String, Object>();
					hashMap.put("CommandID", commandId);
					hashMap.put("TimeZones", AppData.GetInstance(Audio.this).getTimeZone());
					webservice.addWebServiceListener(Audio.this);
					webservice.SyncGetReturnByThread(hashMap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
}

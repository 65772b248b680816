/*
 * Shows a device's photos as a large main image above pages of thumbnails, loaded from the web
 * service for the device selected in AppData. getPotos requests the list with request code 0, and
 * onWebServiceReceive stores the JSON array in imgList before setPhotos rebuilds the thumbnail
 * pages. The index field ties the highlighted thumbnail, the main image and the delete request to
 * the same entry of imgList. Deleting sends request code 100, and a successful reply triggers a
 * fresh getPotos. Paging happens through the prev/next buttons or through horizontal flings, which
 * reach the gesture detector from both the activity and each thumbnail's touch listener.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.ImageManager2;
import com.fw.gps.iottracking2.util.WebService;
import com.fw.gps.iottracking2.util.WebService.WebServiceListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pic extends Activity implements WebServiceListener,
		OnGestureListener, OnTouchListener {

	/**
	 * Fed both from onTouchEvent and from each thumbnail's onTouch, so a swipe that starts on a
	 * thumbnail can still reach onFling and change page.
	 */
	private GestureDetector detector;

	private ViewFlipper flipper;

	/**
	 * Parallel to imgList: entry i is the thumbnail for photo i, and each view's id is set to i so
	 * a click can recover its position.
	 */
	private ImageView[] listImage;
	/**
	 * Stays 0 until the first load, which the focus and resume handlers use to tell the first load
	 * from a reload after the selection changed.
	 */
	private int deviceId = 0;
	TextView textView_Title;
	DisplayMetrics dm;

	private ImageView imageView_Main;

	private ImageManager2 imageManager;

	private Button button_pre;
	private Button button_next;
	private Button button_del;
	private JSONArray imgList;
	/**
	 * Position in imgList of the highlighted photo; setPhotos resets it to 0, and the delete
	 * button reads it.
	 */
	private int index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pic);
		imageView_Main = (ImageView) findViewById(R.id.imageView_Main);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Keeps the main image at a 4:3 ratio of the screen width, with integer division done
		// first; for example 1080 px gives 1080 / 4 * 3 = 810 px high.
		LayoutParams layoutParams = new LayoutParams(dm.widthPixels, dm.widthPixels / 4 * 3);
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		imageView_Main.setLayoutParams(layoutParams);

		textView_Title = (TextView) findViewById(R.id.textView_Title);
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		detector = new GestureDetector(this);

		imageManager = ImageManager2.from(this);

		findViewById(R.id.button_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.button_refresh).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						getPotos();
					}
				});
		
		
		button_del = (Button) findViewById(R.id.button_del);
		
		button_pre = (Button) findViewById(R.id.button_pre);
		button_pre.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				flipper.setInAnimation(AnimationUtils.loadAnimation(Pic.this,
						R.anim.push_right_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(Pic.this,
						R.anim.push_right_out));
				flipper.showPrevious();
			}
		});

		button_next = (Button) findViewById(R.id.button_next);
		button_next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				flipper.setInAnimation(AnimationUtils.loadAnimation(Pic.this,
						R.anim.push_left_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(Pic.this,
						R.anim.push_left_out));
				flipper.showNext();
			}
		});
		
		
		button_del.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing before any list has loaded, when the list is empty, or when index
				// no longer points into the current list.
				if(imgList==null || imgList.length()<=0 ||index>=imgList.length()){
						return;
				}
				AlertDialog.Builder builder = new Builder(Pic.this);
				builder.setMessage(R.string.sure_to_delete);
				builder.setTitle(R.string.notice);
				builder.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									JSONObject json = imgList.getJSONObject(index);
									// Request code 100 sends the reply to the delete branch of
									// onWebServiceReceive rather than the list branch.
									WebService webService = new WebService(Pic.this,100,true,"DelDevicePhoto");
									
									HashMap<String, Object> params = new HashMap<String, Object>();
									
									params.put("PhotoID", json.getString("id"));

									webService.addWebServiceListener(Pic.this);
									webService.SyncGet(params);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs only while nothing has been loaded yet, so repeated focus changes after the first
		// load do not re-fetch.
		if (deviceId == 0
				&& deviceId != AppData.GetInstance(this).getSelectedDevice()) {
			deviceId = AppData.GetInstance(this).getSelectedDevice();
			textView_Title.setText(AppData.GetInstance(this)
					.getSelectedDeviceName());
			getPotos();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Covers returning to this screen after another screen changed the selected device; the
		// first load is left to onWindowFocusChanged.
		if (deviceId != 0
				&& deviceId != AppData.GetInstance(this).getSelectedDevice()) {
			deviceId = AppData.GetInstance(this).getSelectedDevice();
			textView_Title.setText(AppData.GetInstance(this)
					.getSelectedDeviceName());
			getPotos();
		}
	}

	private void getPotos() {
		// Resets the main image to the placeholder so the previous device's photo is not shown
		// while the new list loads.
		imageView_Main.setImageResource(R.drawable.main_pic);
		WebService webService = new WebService(this, 0, true, "GetDevicePhoto");

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		params.put("TimeZones", AppData.GetInstance(this).getTimeZone());

		webService.addWebServiceListener(this);
		webService.SyncGet(params);
	}

	@Override
	public void onWebServiceReceive(String tag, int requestCode,
			String resultString) {
		try {
			// Request code 0 is the photo list; 100 is a delete reply.
			if (requestCode == 0) {
				JSONObject jsonResult = new JSONObject(resultString);
				int state = jsonResult.getInt("state");

				if (state == 0) {
					if (requestCode == 0) {
						imgList = jsonResult.getJSONArray("photos");
						setPhotos();
					}
				} else if (state == 2002) {
					// State 2002 gets the no-result message; any other non-zero state gets the
					// generic error.
					Toast.makeText(this, R.string.no_result, 3000).show();
				} else {
					Toast.makeText(this, R.string.getdataerror, 3000).show();
				}
			}else if(requestCode == 100){
				// The delete reply is read as a bare integer, not JSON; 1 counts as success and
				// reloads the list so the thumbnails and imgList match again.
				if(Integer.parseInt(resultString)==1){
					Toast.makeText(this,  R.string.deleteSuccess, 3000).show();
					 getPotos();
				}else{
					Toast.makeText(this,  R.string.deleteFailed, 3000).show();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setPhotos() {
		flipper.removeAllViews();

		// Three thumbnails per page at a 3:2 ratio; a 720 px wide flipper gives width 240 and
		// height 160.
		int width = flipper.getWidth() / 3;
		int height = (int) (width / 3.0f * 2);

		Log.i("width", String.valueOf(width));

		LayoutParams layoutparams = new LayoutParams(width, height);
		layoutparams.gravity = Gravity.CENTER_HORIZONTAL;

		// The old highlight must be cleared while the old listImage and index still agree, before
		// both are replaced below.
		if (listImage != null && listImage.length > 0) {
			listImage[index].setBackgroundResource(R.drawable.pic_bg);
		}

		index = 0;

		listImage = new ImageView[imgList.length()];

		LinearLayout linearLayout = null;

		for (int i = 0; i < imgList.length(); i++) {

			try {
				JSONObject json = imgList.getJSONObject(i);
				// The first photo fills the main image and time label, matching the initial
				// selection at index 0.
				if (i == 0) {
					imageManager.displayImage(imageView_Main,
							json.getString("url"), R.drawable.main_pic);
					((TextView) findViewById(R.id.textView_Time))
							.setText(json.getString("createTime"));
				}

				// Starts a new horizontal page at every third photo, so 7 photos make pages of 3,
				// 3 and 1.
				if (i % 3 == 0) {
					linearLayout = new LinearLayout(this);
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					flipper.addView(linearLayout);
				}

				ImageView imageView = new ImageView(this);
				imageView.setPadding(10, 10, 10, 10);
				imageView.setLayoutParams(layoutparams);
				imageView.setScaleType(ScaleType.FIT_XY);
				imageView.setAdjustViewBounds(true);
				imageView.setMaxHeight(height);
				imageView.setMaxWidth(width);
				imageView.setId(i);
				imageView.setOnTouchListener(this);

				listImage[i] = imageView;

				imageView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							listImage[index].setBackgroundResource(R.drawable.pic_bg); // 重置之前的选择
							index = v.getId();
							JSONObject json;
							json = imgList.getJSONObject(index);
							((TextView) findViewById(R.id.textView_Time))
									.setText(json.getString("createTime"));
							imageManager.displayImage(imageView_Main,
									json.getString("url"), R.drawable.main_pic);
							listImage[index]
									.setBackgroundResource(R.drawable.pic_bg_selected); // 重置之后的选择
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});

				imageManager.displayImage(imageView, json.getString("url"),
						R.drawable.pic_bg, width, height);

				// linearLayout is never null here because i == 0 always creates the first page.
				linearLayout.addView(imageView);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// With an empty photo list there is nothing to highlight, and listImage[0] would not
		// exist.
		if (listImage.length > 0) {
			listImage[index].setBackgroundResource(R.drawable.pic_bg_selected); // 初始化为第一个.
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Lets swipes over areas outside the thumbnails page the flipper too.
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true marks the down event as handled, so onTouchEvent reports the gesture
		// consumed and the detector keeps receiving it.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	private static final int FLING_MIN_DISTANCE = 100;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Compares only the horizontal start and end points: starting at x=400 and ending at x=250
		// gives 150 > 100, so the next page is shown; a change within ±100 px is ignored.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
			// fling left
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_out));
			flipper.showNext();
			return true;
		} else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
			// fling right
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			flipper.showPrevious();
			return true;
		}
		return false;
	}

	private float x1 = 0;
	private float x2 = 0;
	private float y1 = 0;
	private float y2 = 0;

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// The down point is recorded and the detector is fed, but false is returned so the
		// thumbnail's click listener can still fire.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			x1 = event.getX();
			y1 = event.getY();
			detector.onTouchEvent(event);
			return false;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			x2 = event.getX();
			y2 = event.getY();
			// Less than 6 px of horizontal movement counts as a tap: the up event bypasses the
			// detector and is left to the click listener.
			if (Math.abs(x1 - x2) < 6) {
				return false;
			}
			if (Math.abs(x1 - x2) > 60) {
				return detector.onTouchEvent(event);
			}
		}

		// Move events, and ups with larger movement, go to the detector, which may report a fling
		// and page the flipper.
		return detector.onTouchEvent(event);
	}
}

/*
 * A ListView that keeps an inflated header hidden above the first row with a negative top padding
 * equal to its measured height, and reveals it as the user drags down from the top. onTouchEvent
 * tracks the drag from a recorded start Y, moves a state field among DONE, PULL_TO_REFRESH,
 * RELEASE_TO_REFRESH and REFRESHING, and sets the header padding from a third of the drag
 * distance. changeHeadView updates the tip text and loading animation for each state, and two
 * Runnables posted on this view animate the padding toward hidden or toward fully shown. Releasing
 * in RELEASE_TO_REFRESH calls the registered listener, and the caller must then call
 * onRefreshFinished to return to DONE and hide the header.
 */
package com.fw.gps.iottracking2.audio;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.iottracking2.R;

/**
 * ListView with a pull-to-refresh header.
 */
public class MListView extends ListView implements AbsListView.OnScrollListener {

	private static final String TAG = "MyCusListView===>";

	private static final int DONE = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int PULL_TO_REFRESH = 3;
	private static final int REFRESHING = 4;
	/**
	 * Drag distance is divided by this to get padding, so a 300 px drag moves the header 100 px.
	 */
	private static final int RATIO = 3;

	private LinearLayout headView;

	private TextView txtHeadTip;

	private ImageView loadingImageView;

	private int headContentWidth;

	private int headContentHeight;

	/**
	 * Y where the current drag began being tracked; every padding on ACTION_MOVE is computed from
	 * tempY - startY.
	 */
	private int startY;

	/**
	 * Kept up to date by onScroll; a pull is tracked only while this is 0, meaning the header row
	 * is at the top.
	 */
	private int firstItemIndex;

	private int refreshState;

	/**
	 * True while a drag that reached the top is being tracked; cleared on ACTION_UP and in the
	 * DONE branch of changeHeadView.
	 */
	private boolean isRecored = false;

	private boolean isBack = false;

	private OnRefreshListener refreshListener;

	AnimationDrawable animationDrawable;

	/**
	 * disPadding is the last header padding clamped to at least -headContentHeight and is where
	 * the hide animation starts; disPadding2 is clamped to at least 0 and is where the show
	 * animation starts.
	 */
	private int disPadding;
	private int disPadding2;

	/**
	 * One reference of each kind is kept so a new animation can stop the previous one before it is
	 * posted.
	 */
	private MorePaddingSetRunnable morePaddingSetRunnable;
	private LessPaddingSetRunnable lessPaddingSetRunnable;

	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		Log.i(TAG, "init()...");
		headView = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.head_cus_listview, null);
		loadingImageView = (ImageView) headView
				.findViewById(R.id.loadingImageView);
		txtHeadTip = (TextView) headView.findViewById(R.id.txtHeadTip);

		measureView(headView);

		headContentWidth = headView.getMeasuredWidth();
		headContentHeight = headView.getMeasuredHeight();
		Log.i(TAG, "headView宽:[" + headContentWidth + "],高:["
				+ headContentHeight + "]");

		// A top padding of minus the full height places the whole header above the list's top
		// edge.
		headView.setPadding(0, -(headContentHeight), 0, 0);
		headView.invalidate();

		addHeaderView(headView, null, false);
		setOnScrollListener(this);

		// The loading image's background must be an AnimationDrawable, or this cast throws.
		animationDrawable = (AnimationDrawable) loadingImageView
				.getBackground();

		refreshState = DONE;
	}

	private void measureView(View v) {
		Log.i(TAG, "measureView()...");
		ViewGroup.LayoutParams p = v.getLayoutParams();

		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		// Width spec is derived from the layout width with no parent size; height is exact if a
		// positive height is set, otherwise unspecified, so the header reports its natural height
		// before it is attached.
		int width = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int height = p.height;
		int childHeightSpec;
		if (height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(height,
					MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}

		v.measure(width, childHeightSpec);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisiableItem,
			int visibleItemCount, int totalItemCount) {
		firstItemIndex = firstVisiableItem;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (firstItemIndex == 0) {
				isRecored = true;
				startY = (int) event.getY();
				Log.i(TAG, "从首次触摸点就开始记录...");
			} else {
				Log.i(TAG, "首次触摸时firstItemIndex不为0,不执行下拉刷新");
			}
			Log.i(TAG, "记录状态isRecored:" + isRecored);

			break;

		case MotionEvent.ACTION_UP:
			isRecored = false;
			Log.i(TAG, "停止记录...,isRecored:" + isRecored);

			if (refreshState == PULL_TO_REFRESH) {
				Log.i(TAG, "PULL_TO_REFRESH状态松手,回到原始状态");
				refreshState = DONE;
				changeHeadView();

			} else if (refreshState == RELEASE_TO_REFRESH) {
				Log.i(TAG, "RELEASE_TO_REFRESH状态松手,进入REFRESHING状态");
				refreshState = REFRESHING;
				changeHeadView();
				if (morePaddingSetRunnable != null) {
					morePaddingSetRunnable.stop();
				}
				// Animates from the overshoot padding down to 0 so the header rests fully visible
				// while refreshing.
				morePaddingSetRunnable = new MorePaddingSetRunnable(disPadding2);
				post(morePaddingSetRunnable);

				onRefreshing();

			} else if (refreshState == REFRESHING) {
				// Only when the list is back at the top is the header shown again; otherwise it
				// stays scrolled out of view.
				if (firstItemIndex == 0) {
					Log.i(TAG, "REFRESHING状态松手,保持该状态,headView仍在顶部");
					if (morePaddingSetRunnable != null) {
						morePaddingSetRunnable.stop();
					}
					if (lessPaddingSetRunnable != null) {
						lessPaddingSetRunnable.stop();
					}
					morePaddingSetRunnable = new MorePaddingSetRunnable(disPadding2);
					post(morePaddingSetRunnable);
				} else {
					Log.i(TAG, "REFRESHING状态松手,保持该状态,headView被推出顶部");
				}

			}

			break;

		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();

			// A drag that began below the top starts being tracked once the list reaches the top,
			// with startY reset so the pull counts from here.
			if (!isRecored && firstItemIndex == 0) {
				isRecored = true;
				Log.i(TAG, "从移动状态执行下拉刷新,开始记录...,isRecored:" + isRecored);
				startY = tempY;
			}

			if (isRecored) {

				// 下拉时
				if (refreshState == DONE && tempY - startY > 0) {
					refreshState = PULL_TO_REFRESH;
					changeHeadView();
				}
				if (refreshState == PULL_TO_REFRESH) {
					setSelection(0);
					// Example with headContentHeight 60: a 90 px drag gives 30 - 60 = -30, so half
					// the header is visible.
					headView.setPadding(0, (tempY - startY) / RATIO
							- headContentHeight, 0, 0);
					disPadding = (tempY - startY) / RATIO - headContentHeight;
					if (disPadding <= -headContentHeight) {
						disPadding = -headContentHeight;
					}

					// With height 60, a drag of 180 px or more gives 60 and switches to
					// RELEASE_TO_REFRESH.
					if ((tempY - startY) / RATIO >= headContentHeight) {
						refreshState = RELEASE_TO_REFRESH;
						isBack = true;
						changeHeadView();

						
					} else if (tempY - startY <= 0) {
						refreshState = DONE;
						changeHeadView();
					}
				}

				if (refreshState == RELEASE_TO_REFRESH) {
					setSelection(0);
					headView.setPadding(0, (tempY - startY) / RATIO
							- headContentHeight, 0, 0);
					disPadding = (tempY - startY) / RATIO - headContentHeight;
					if (disPadding <= -headContentHeight) {
						disPadding = -headContentHeight;
					}
					// The overshoot past a fully shown header, e.g. a 240 px drag gives 80 - 60 =
					// 20.
					disPadding2 = (tempY - startY) / RATIO - headContentHeight;
					if (disPadding2 <= 0) {
						disPadding2 = 0;
					}

					// 往上推了，推到了屏幕足够掩盖head的程度，但是还没有推到全部掩盖的地步
					if ((tempY - startY) / RATIO < headContentHeight) {
						refreshState = PULL_TO_REFRESH;
						changeHeadView();
					}
				}

				if (refreshState == REFRESHING && tempY - startY > 0) {
					// While refreshing the header is already fully shown, so padding is drag/3
					// without subtracting the height.
					headView.setPadding(0, (tempY - startY) / RATIO, 0, 0);
					disPadding = (tempY - startY) / RATIO;
					if (disPadding <= -headContentHeight) {
						disPadding = -headContentHeight;
					}
					disPadding2 = (tempY - startY) / RATIO;
					if (disPadding2 <= 0) {
						disPadding2 = 0;
					}
				}

			}
			break;
		}
		
		// Every event still reaches the base class so normal list scrolling keeps working.
		return super.onTouchEvent(event);
	}

	private void onRefreshing() {
		if (refreshListener != null) {
			refreshListener.toRefresh();
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public interface OnRefreshListener {
		public void toRefresh();
	}

	public void onRefreshFinished() {
		// Entering DONE through changeHeadView posts the animation that hides the header again.
		refreshState = DONE;

		changeHeadView();
	}

	private void changeHeadView() {

		switch (refreshState) {
		case DONE:
			Log.i(TAG, "当前状态:" + "DONE");

			// Outside a tracked drag, a padding of 0 or more is reset to 0 so the hide animation
			// starts from the fully shown position.
			if (isRecored) {
				isRecored = false;
			} else {
				if (disPadding >= 0) {
					disPadding = 0;
				}
			}
			
			isBack = false;
			animationDrawable.stop();

			txtHeadTip.setText(R.string.down_load);
			
			if (lessPaddingSetRunnable != null) {
				lessPaddingSetRunnable.stop();
			}
			if (morePaddingSetRunnable != null) {
				morePaddingSetRunnable.stop();
			}
			lessPaddingSetRunnable = new LessPaddingSetRunnable(disPadding);
			post(lessPaddingSetRunnable);

			break;

		case RELEASE_TO_REFRESH:
			Log.i(TAG, "当前状态:" + "RELEASE_TO_REFRESH");

			txtHeadTip.setText(R.string.loosen_load);

			break;

		case PULL_TO_REFRESH:
			Log.i(TAG, "当前状态:" + "PULL_TO_REFRESH");

			Log.i(TAG, "是否从松开刷新回到下拉刷新...isBack:" + isBack);

			txtHeadTip.setText(R.string.down_load);

			break;

		case REFRESHING:
			Log.i(TAG, "当前状态:" + "REFRESHING");

			animationDrawable.start();

			txtHeadTip.setText(R.string.load);

			break;
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	/**
	 * Animates the header padding from disP down to -headContentHeight over 200 ms with
	 * deceleration, re-posting itself every 16 ms.
	 */
	private class LessPaddingSetRunnable implements Runnable {
		private long startTime = -1;
		private int currentPadding = -1;
		private boolean canRunning = true;
		private Interpolator interpolator = new DecelerateInterpolator();
		private int disP;

		public LessPaddingSetRunnable(int disP) {
			super();
			this.disP = disP;
		}

		@Override
		public void run() {
			if (startTime == -1) {
				startTime = System.currentTimeMillis();
			} else {
				// Elapsed time is scaled so 200 ms maps to 1000 and clamped to 0..1000; e.g. disP
				// 0, height 60, at 100 ms: 500 gives interpolation 0.75, change 45, padding -45.
				long newRunTime = (System.currentTimeMillis() - startTime) * 1000 / 200;
				newRunTime = Math.max(Math.min(newRunTime, 1000), 0);
				int changePadding = Math.round((disP + headContentHeight)
						* interpolator.getInterpolation(newRunTime / 1000f));
				currentPadding = disP - changePadding;
				headView.setPadding(0, currentPadding, 0, 0);
			}
			
			// The first run only records startTime; currentPadding is still -1 then, so it reposts
			// unless the header is at most 1 px tall.
			if (canRunning && currentPadding > -headContentHeight) {
				postDelayed(this, 16L);
			} else {
				stop();
			}

		}

		/**
		 * Clearing canRunning stops a run in progress from re-posting, and removeCallbacks drops
		 * any pending one.
		 */
		public void stop() {
			canRunning = false;
			removeCallbacks(this);
		}

	}

	/**
	 * Animates the header padding from disP down to 0 over 200 ms with deceleration, re-posting
	 * itself every 16 ms.
	 */
	private class MorePaddingSetRunnable implements Runnable {
		private long startTime = -1;
		/**
		 * Starts at 1 so the first run, which only records startTime, still reposts; with disP 0
		 * the next run sets padding 0 and stops.
		 */
		private int currentPadding = 1;
		private boolean canRunning = true;
		private Interpolator interpolator = new DecelerateInterpolator();
		private int disP;
		
		public MorePaddingSetRunnable(int disP) {
			super();
			this.disP = disP;
		}

		@Override
		public void run() {
			if (startTime == -1) {
				startTime = System.currentTimeMillis();
			} else {
				long newRunTime = (System.currentTimeMillis() - startTime) * 1000 / 200;
				newRunTime = Math.max(Math.min(newRunTime, 1000), 0);
				int changePadding = Math.round(disP * interpolator.getInterpolation(newRunTime / 1000f));
				currentPadding = disP - changePadding;
				headView.setPadding(0, currentPadding, 0, 0);
			}
			
			if (canRunning && currentPadding > 0) {
				postDelayed(this, 16L);
			} else {
				stop();
			}

		}
		
		public void stop() {
			canRunning = false;
			removeCallbacks(this);
		}
		
	}

}

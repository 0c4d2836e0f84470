/*
 * Drives swipe paging of a ViewFlipper. flipWithAnimation consumes touch events and measures the
 * raw distance between down and up. When the swipe is longer than 120 pixels along the axis
 * allowed by flipMode, it installs the matching pair of translate animations and calls showNext or
 * showPrevious. An optional OnFlipListener can veto each flip and is told when some in-animations
 * finish. Progress lives in TouchStatus, whose static fields are shared by every instance: 0 idle,
 * 1 finger down, 2 animating. The animation listeners set 2 on start and 0 on end, and a new
 * touch-down is only recorded while the status is 0.
 */
package jp.co.velbemex.android.elenote.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import jp.co.velbemex.android.elenoteutils.R;

/**
 * Util:アニメーション
 * 
 */
public class AnimationHelper {

	private final static String TAG = "AnimationHelper";
	/**
	 * Time of the last right-to-left flip, written just before showNext; being static, it is
	 * shared by all instances.
	 */
	static long start;
	/**
	 * Duration in milliseconds applied to all eight animations.
	 */
	private static final int ANIMATION_SPEED = 300;
	/**
	 * Axis selectors for flipMode; any other value, such as the field's default of 0, makes
	 * flipWithAnimation never flip.
	 */
	public static final int FLIP_MODE_RIGHT_LEFT = 1;
	public static final int FLIP_MODE_TOP_BOTTOM = 2;

	private int flipMode = 0;

	private final ViewFlipper vf;
	private final int FP = ViewGroup.LayoutParams.FILL_PARENT;
	private OnFlipListener flipListener = null;

	/**
	 * Touch state shared across all helpers through static fields. x and y hold the raw screen
	 * coordinates of the accepted ACTION_DOWN.
	 */
	public static final class TouchStatus {
		private TouchStatus(){}
		public static int status = 0; /* 0;ダウンしてない 1;ダウン中 2:アニメーション実行中 */
		public static int x;
		public static int y;
	}
	
	public void setFlipListener(OnFlipListener flipListener) {
		this.flipListener = flipListener;
	}

	public OnFlipListener getFlipListener() {
		return flipListener;
	}

	/**
	 * These initialisers run before the constructor body. Their listeners capture this helper and
	 * read vf and flipListener only when an animation plays, by which time both are set.
	 */
	public final Animation inFromBottom = inFromBottomAnimation();// 下からスクロールin
	public final Animation outToBottom = outToBottomAnimation();// 下にスクロールout
	public final Animation inFromTop = inFromTopAnimation();// 上からスクロールin
	public final Animation outToTop = outToTopAnimation();// 上にスクロールout
	public final Animation inFromLeft = inFromLeftAnimation();// 左からスクロールin
	public final Animation outToRight = outToRightAnimation();// 右にスクロールout
	public final Animation inFromRight = inFromRightAnimation();// 右からスクロールin
	public final Animation outToLeft = outToLeftAnimation();// 左にスクロールout


	/**
	 * コンストラクタ　初期化
	 * @param vf             ViewFlipper
	 * @param flipMode       スクロールモード
	 */
	public AnimationHelper(ViewFlipper vf, int flipMode) {
		// vf must not be null, because the horizontal in-animation end handlers call
		// vf.getCurrentView().
		this.vf = vf;
		this.flipMode = flipMode;
	}

	/**
	 * 右からスクロールinするアニメーションを生成
	 */
	public Animation inFromRightAnimation() {
		// Slides from one parent width to the right back to 0; on a 480-pixel-wide parent it
		// starts offset by 480 and ends at 0 after 300 ms.
		Animation inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(ANIMATION_SPEED);
		inFromRight.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				LogWriter.d(TAG, "inFromRight onAnimationEnd status=" + TouchStatus.status);
				TouchStatus.status = 0;
				// The current view is the one just flipped in. The listener is only notified if
				// that view contains a CalendarView; otherwise the end passes silently.
				View v = vf.getCurrentView();
				View cal = v.findViewById(R.id.CalendarView);
				if(flipListener != null && cal != null) {
					flipListener.onAnimationEnd();
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				// Status 2 blocks recording a new ACTION_DOWN and stops ACTION_UP handling from
				// resetting the state.
				TouchStatus.status = 2;
				LogWriter.d(TAG, "inFromRight onAnimationStart");
			}
		});
		return inFromRight;
	}

	public Animation outToLeftAnimation() {
		// Moves from 0 to one parent width left. Out-animations never notify flipListener and only
		// reset the status.
		Animation outtoLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				-1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoLeft.setDuration(ANIMATION_SPEED);
		outtoLeft.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// In and out animations run as a pair, and either one ending returns the status to
				// idle.
				TouchStatus.status = 0;
				LogWriter.d(TAG, "outToLeft onAnimationEnd status=" + TouchStatus.status);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				TouchStatus.status = 2;
				LogWriter.d(TAG, "outToLeft onAnimationStart");
			}
		});
		return outtoLeft;
	}

	public Animation inFromLeftAnimation() {
		// Mirror of inFromRight: starts one parent width to the left and ends in place.
		Animation inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromLeft.setDuration(ANIMATION_SPEED);
		inFromLeft.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				TouchStatus.status = 0;
				LogWriter.d(TAG, "inFromLeft onAnimationEnd status=" + TouchStatus.status);
				View v = vf.getCurrentView();
				View cal = v.findViewById(R.id.CalendarView);
				if(flipListener != null && cal != null) {
					flipListener.onAnimationEnd();
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				TouchStatus.status = 2;
				LogWriter.d(TAG, "inFromLeft onAnimationStart");
			}
		});
		return inFromLeft;
	}

	public Animation outToRightAnimation() {
		// Mirror of outToLeft: ends one parent width to the right.
		Animation outtoRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				+1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		outtoRight.setDuration(ANIMATION_SPEED);
		outtoRight.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				TouchStatus.status = 0;
				LogWriter.d(TAG, "outToRight onAnimationEnd status=" + TouchStatus.status);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				TouchStatus.status = 2;
				LogWriter.d(TAG, "outToRight onAnimationStart");
			}
		});
		return outtoRight;
	}

	public Animation inFromBottomAnimation() {
		// Vertical counterpart: starts one parent height below and ends in place.
		Animation inFromBottom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromBottom.setDuration(ANIMATION_SPEED);
		inFromBottom.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				TouchStatus.status = 0;
				LogWriter.d(TAG, "inFromBottom onAnimationEnd status=" + TouchStatus.status);
				// Unlike the horizontal in-animations, the vertical ones notify the listener
				// without checking for a CalendarView.
				if(flipListener != null) {
					flipListener.onAnimationEnd();
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				TouchStatus.status = 2;
				LogWriter.d(TAG, "inFromBottom onAnimationStart");
			}
		});
		return inFromBottom;
	}

	public Animation outToTopAnimation() {
		// Moves the outgoing view up by one parent height.
		Animation outToTop = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f);
		outToTop.setDuration(ANIMATION_SPEED);
		outToTop.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				TouchStatus.status = 0;
				LogWriter.d(TAG, "outToTop onAnimationEnd status=" + TouchStatus.status);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				TouchStatus.status = 2;
				LogWriter.d(TAG, "outToTop onAnimationStart");
			}
		});
		return outToTop;
	}

	public Animation inFromTopAnimation() {
		// Starts one parent height above and ends in place.
		Animation inFromTop = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromTop.setDuration(ANIMATION_SPEED);
		inFromTop.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				TouchStatus.status = 0;
				LogWriter.d(TAG, "inFromTop onAnimationEnd status=" + TouchStatus.status);
				if(flipListener != null) {
					flipListener.onAnimationEnd();
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				TouchStatus.status = 2;
				LogWriter.d(TAG, "inFromTop onAnimationStart");
			}
		});
		return inFromTop;
	}

	public Animation outToBottomAnimation() {
		// Moves the outgoing view down by one parent height.
		Animation outtoBottom = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f);
		outtoBottom.setDuration(ANIMATION_SPEED);
		outtoBottom.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				TouchStatus.status = 0;
				LogWriter.d(TAG, "outtoBottom onAnimationEnd status=" + TouchStatus.status);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				TouchStatus.status = 2;
				LogWriter.d(TAG, "outtoBottom onAnimationStart");				
			}
		});
		return outtoBottom;
	}

	/**
	 * ViewFlipperでスクロール可能ListViewを使った場合のリスナー
	 * リスナーでモードに応じてスクロールさせる
	 */
	public final boolean flipWithAnimation(View v, MotionEvent event, Context context) {
		// Returns true when it takes an idle touch-down or completes a swipe beyond the threshold,
		// and false otherwise, so the caller can pass the event on.
		boolean ret = true;
		LogWriter.d(TAG, "flipWithAnimation event=" + event.getAction() + " status=" + TouchStatus.status + " flipMode=" + flipMode + " flipListener=" + flipListener);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN :
				// A touch-down while the status is 1 or 2 is ignored and falls through to return
				// false.
				if (TouchStatus.status == 0) {
					TouchStatus.x = (int) event.getRawX();
					TouchStatus.y = (int) event.getRawY();
					TouchStatus.status = 1;
					return ret;
				}
				break;
	
			case MotionEvent.ACTION_CANCEL :
				// Cancel only clears status 1; during an animation, status 2 is left for
				// onAnimationEnd to clear.
				if (TouchStatus.status == 1) {
					TouchStatus.status = 0;
				}
				break;
	
			case MotionEvent.ACTION_UP :
				if (TouchStatus.status == 1) {
					// A positive x means the finger moved left. For example, down at 400 and up at
					// 250 gives x = 150, which passes the threshold and shows the next view.
					int x = (int) (TouchStatus.x - event.getRawX());
					int y = (int) (TouchStatus.y - event.getRawY());
	
					// Horizontal handling needs the horizontal distance to strictly exceed the
					// vertical one and the right-left mode; equal distances take neither branch.
					if (Math.abs(x) > Math.abs(y) && flipMode == FLIP_MODE_RIGHT_LEFT) {
						// The threshold is 120 raw pixels, with no scaling for screen density.
						if (Math.abs(x) > 120) {
							float eventX = event.getRawX();
							if (TouchStatus.x > eventX) {
								boolean flip = true;
								// The animations are installed before the listener is asked, so
								// they stay set on the flipper even when the flip is vetoed.
								vf.setInAnimation(inFromRight);// アニメーションをセット
								vf.setOutAnimation(outToLeft);
								if (flipListener != null) {
									// A false return from the listener cancels the flip.
									flip = flipListener.onNextFlip();
								}
								if (flip) {
									start = System.currentTimeMillis();
									vf.showNext();// 次の画面を表示
									LogWriter.d("Calendar", "vf showNext end");
								}
							}
	
							// With a distance above 120, the down and up positions differ, so
							// exactly one of the two direction branches runs.
							if (TouchStatus.x < eventX) {
								boolean flip = true;
								vf.setInAnimation(inFromLeft);
								vf.setOutAnimation(outToRight);
								if (flipListener != null) {
									flip = flipListener.onPreviewFlip();
								}
								if (flip) {
									vf.showPrevious();
								}
							}
							// Returns to idle unless an animation listener has already marked the
							// flipper as animating.
							if (TouchStatus.status != 2) {
								TouchStatus.status = 0;
							}
							return ret;
						}
					} else if (Math.abs(x) < Math.abs(y) && flipMode == FLIP_MODE_TOP_BOTTOM) {
						if (Math.abs(y) > 120) {
							float eventY = event.getRawY();
							// The finger moved up, so the next view comes in from the bottom and
							// onUpFlip is asked.
							if (TouchStatus.y > eventY) {
								boolean flip = true;
								vf.setInAnimation(inFromBottom);// アニメーションをセット
								vf.setOutAnimation(outToTop);
								if (flipListener != null) {
									flip = flipListener.onUpFlip();
								}
								if (flip) {
									vf.showNext();// 次の画面を表示
								}
							}
	
							// The finger moved down, so the previous view comes in from the top
							// and onDownFlip is asked.
							if (TouchStatus.y < eventY) {
								boolean flip = true;
								vf.setInAnimation(inFromTop);
								vf.setOutAnimation(outToBottom);
								if (flipListener != null) {
									flip = flipListener.onDownFlip();
								}
								if (flip) {
									vf.showPrevious();
								}
							}
							if (TouchStatus.status != 2) {
								TouchStatus.status = 0;
							}
							return ret;
						}
					}
					
					// A swipe that is too short or on the wrong axis ends here, returning to idle
					// and then returning false.
					if (TouchStatus.status != 2) {
						TouchStatus.status = 0;
					}
				}
	
				break;
			}
		return false;
	}
}

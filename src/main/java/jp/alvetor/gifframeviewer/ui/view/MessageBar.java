/*
 * Shows one message in a bar that starts hidden and appears or disappears with optional
 * animations. Its visibility is the only state; isMessageVisible reads it, and so does
 * MainActivity for back presses and retained text. setAnimations must run before show or hide can
 * animate. hideRunnable is posted on each show and removed when the view leaves the window.
 */
package jp.alvetor.gifframeviewer.ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import jp.alvetor.gifframeviewer.R;

public class MessageBar extends FrameLayout {

	private TextView messageText;
	HorizontalScrollView scrollView;
	/**
	 * Zero means no width cap and plain measuring.
	 */
	private int maxWidth;
	private Animation showAnimation;
	private Animation hideAnimation;

	private final Runnable hideRunnable = new HideMessageRunnable(this);

	/**
	 * Told each time the bar is hidden.
	 */
	public interface OnDismissListener {
		void onDismiss(MessageBar messageBar);
	}

	private OnDismissListener dismissListener;

	public MessageBar(Context context) {
		super(context);
		init(context, null, 0);
	}

	public MessageBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

	public MessageBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * With a non-zero maxWidth the width spec is capped: for maxWidth 600, a spec of 800 becomes
	 * 600 in the same mode, and 400 stays 400.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (maxWidth == 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthValue = MeasureSpec.getSize(widthMeasureSpec);
		// A spec of exactly 0 (UNSPECIFIED with size 0) is turned into AT_MOST maxWidth.
		if (widthMeasureSpec == 0) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
		} else if (widthValue > maxWidth) {
			super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, widthMode), heightMeasureSpec);
		} else {
			super.onMeasure(MeasureSpec.makeMeasureSpec(widthValue, widthMode), heightMeasureSpec);
		}
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		setVisibility(GONE);
		// Clickable, so touches on the bar are consumed by it instead of reaching the views
		// beneath.
		setClickable(true);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.message_bar, this);
		scrollView = findViewById(R.id.messageScroll);
		messageText = findViewById(R.id.message);
		findViewById(R.id.closeMessage).setOnClickListener(new CloseMessageClickListener(this));
	}

	/**
	 * Any running old animations are cancelled before being replaced.
	 */
	public void setAnimations(Animation showAnimation, Animation hideAnimation) {
		if (this.showAnimation != null) {
			this.showAnimation.cancel();
		}
		if (this.hideAnimation != null) {
			this.hideAnimation.cancel();
		}
		this.showAnimation = showAnimation;
		this.hideAnimation = hideAnimation;
	}

	/**
	 * メッセージを表示
	 *
	 * @param text 表示するメッセージ
	 * @param showAnimation true:アニメーションする
	 */
	public void show(CharSequence text, boolean showAnimation) {
		// getHandler is null while the view is detached, so hideRunnable is posted only when
		// attached.
		Handler handler = getHandler();
		if (handler != null) {
			handler.post(hideRunnable);
		}
		messageText.setText(text);
		// An animation plays only when asked for and one was set through setAnimations.
		if (showAnimation && this.showAnimation != null) {
			startAnimation(this.showAnimation);
		}
		setVisibility(View.VISIBLE);
	}

	/**
	 * メッセージを非表示
	 *
	 * @param showAnimation true:アニメーションする
	 */
	public void hide(boolean showAnimation) {
		// The bar always ends up GONE; the flag only decides whether hideAnimation plays first.
		if (showAnimation && hideAnimation != null) {
			startAnimation(hideAnimation);
		}
		setVisibility(GONE);
		if (dismissListener != null) {
			dismissListener.onDismiss(this);
		}
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	public boolean isMessageVisible() {
		return getVisibility() == VISIBLE;
	}

	public CharSequence getMessage() {
		return messageText.getText();
	}

	/**
	 * Removes a pending hideRunnable so it does not run after the view is detached.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Handler handler = getHandler();
		if (handler != null) {
			handler.removeCallbacks(hideRunnable);
		}
	}
}

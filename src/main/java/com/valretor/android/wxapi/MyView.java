/*
 * A FrameLayout shows a centered TextView under a full-size fingerprint ImageView, which stays
 * hidden until the view is pressed. setData fills in the text and puts a drawable either above it
 * or to its left. onTouchEvent shrinks the view to 95% on press and shows the fingerprint. It
 * restores the view on release or cancel, or when the finger leaves the bounds recorded at press
 * time. Only a release whose gesture never left those bounds reports a click to the listener, and
 * isOut carries that state from MOVE events to the UP event.
 */
package com.valretor.android.wxapi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valretor.android.R;

/**
 * 自定义view，继承FrameLayout
 **/
public class MyView extends FrameLayout {
	//文字
	private TextView textView;
	//图片
	private ImageView imageView;
	//按下时的缩小动画
	private ScaleAnimation animaIn;
	//恢复原大小的动画
	private ScaleAnimation animaOut;
	//绑定数据
	private ItemBean[] itemBeans;
	//记录手指是否移出了view范围
	private boolean isOut = false;
	//记录view的宽，高
	private int viewHeight, viewWith;
	private Class<?> clazz;
	//记录点击回调
	private OnViewClickListener onViewClickListener;

	
	/**
	 * Both constructors end in init, so the children and animations exist before any setData call
	 * or touch.
	 */
	public MyView(Context context) {
		super(context);
		init();
	}
	
	public MyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 初始化数据
	 */
	@SuppressLint("ResourceAsColor")
	private void init() {
		// The text is added first and the image second, so the image draws on top of the text.
		textView = new TextView(getContext());
		textView.setTextColor(getResources().getColor(R.color.black));
		textView.setTextSize(19);
		textView.setGravity(Gravity.CENTER);
		imageView = new ImageView(getContext());
		imageView.setImageResource(R.drawable.fingerprint);

		addView(textView);
		// The image fills the frame and covers the text whenever it is visible.
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		imageView.setVisibility(View.GONE);
		initAnim();
	}
	
	/**
	 * 初始化动画
	 */
	private void initAnim() {
		// Scales from 0.95 back to 1 around the view's center over 200 ms; fillAfter keeps the
		// final scale once the animation ends.
		animaOut = new ScaleAnimation(0.95f, 1f, 0.95f, 1f, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animaOut.setDuration(200);
		animaOut.setFillAfter(true);
		// fillAfter keeps the view at 0.95 after the press until animaOut runs.
		animaIn = new ScaleAnimation(1f, 0.95f, 1f, 0.95f, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animaIn.setDuration(200);
		animaIn.setFillAfter(true);
	}
	
	/**
	 * 设置数据
	 * @param itemBean
	 */
	public void setData(ItemBean itemBean) {
		textView.setText(itemBean.getText());
		Drawable drawable = getResources().getDrawable(itemBean.getDrawableID());
		// Any state other than 1, such as 0 or 2, puts the drawable on the left.
		if(itemBean.getState() == 1) {  // 状态为1时图片在文字上方，否则在左侧
			textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
		} else {
			textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		}
		textView.setPadding(0, 5, 0, 0);
	}

	public void setOnViewClickListener(OnViewClickListener onViewClickListener) {
		this.onViewClickListener = onViewClickListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 监听事件
		//判断手势，做对应的操作
		switch (event.getAction()) {
		//按下
		case MotionEvent.ACTION_DOWN:
			//显示指纹
			imageView.setVisibility(View.VISIBLE);
			//view缩小
			startAnimation(animaIn);
			//记录view的宽、高
			viewHeight = getHeight();
			viewWith = getWidth();
			break;
		//抬起
		case MotionEvent.ACTION_UP:
			// The listener receives this view.
			if(!isOut) {  //如果没有移出view范围的话
				startAnimation(animaOut);
				imageView.setVisibility(View.GONE);
				onViewClickListener.setViewClick(this);
			}
			// Reset so the next gesture starts as inside.
			isOut = false;
			break;
		//取消
		case MotionEvent.ACTION_CANCEL:
			startAnimation(animaOut);
			imageView.setVisibility(View.GONE);
			isOut = false;
			break;
		//移动
		case MotionEvent.ACTION_MOVE:
			// Once set, isOut stays true even if the finger moves back inside, and animaOut
			// restarts on every MOVE that is out of bounds.
			if (event.getX() < 0 || event.getY() < 0 || event.getX() > viewWith || event.getY() > viewHeight) {
				isOut = true;
				startAnimation(animaOut);
				imageView.setVisibility(View.GONE);
			}
			break;
		}
		// Returning true for every action keeps MOVE and UP events coming to this view after DOWN.
		return true;
	}
	
	/**
	 * 回调
	 */
	public interface OnViewClickListener {
		void setViewClick(View view);
	}
}

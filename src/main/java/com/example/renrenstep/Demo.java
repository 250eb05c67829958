/*
 * Runs a set of property-animation examples on the views of activity_demo, all wired up in
 * onCreate. View.animate() drives btn1 to btn4, a property the view lacks feeds an update listener
 * that fades and shrinks image1, and PropertyValuesHolder pulses btn6. A ValueAnimator slides btn1
 * down, an AnimatorSet chains scale and x moves of demo1, and a custom TypeEvaluator moves image2
 * along a parabola. The listener-only animators show callback wiring.
 */
package com.example.renrenstep;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import manager.Toast;

/**
 * Sandbox for property animations. Every animation is started in onCreate, or once the views
 * are laid out where it reads their size or position.
 */
public class Demo extends Activity {
	List<String> sources = new ArrayList<String>();
	ListView mlist;

	class DemoAdapter extends BaseAdapter {
		LayoutInflater flater = LayoutInflater.from(Demo.this);

		public DemoAdapter() {
		}

		@Override
		public int getCount() {
			return sources.size();
		}

		@Override
		public Object getItem(int position) {
			return sources.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return flater.inflate(R.layout.group_mem_item, null);
		}

	}

	Bitmap drawable2Bitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else if (drawable instanceof NinePatchDrawable) {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demo);
		/**
		 * 属性动画示例：ValueAnimator、ObjectAnimator、AnimatorSet 等。</br>
		 * View 的 alpha、scaleX、scaleY、rotation、x、y 等已封装为属性，可以直接通过 animate() 设置动画效果。
		 */
		Button btn1 = (Button) findViewById(R.id.btn1);
		// 5秒内将其透明度改为0.5f
		btn1.animate().alpha(0.5f).setDuration(5000).start();
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(Demo.this, "123", 2000).show();
			}
		});

		Button btn2 = (Button) findViewById(R.id.btn2);
		// 360 degrees over 10 s is one full turn, about 36 degrees per second.
		btn2.animate().rotation(360).setDuration(10000).start();
		Button btn3 = (Button) findViewById(R.id.btn3);
		// Scaling both axes to 2 doubles the button's drawn size without changing its layout
		// bounds.
		btn3.animate().scaleX(2).scaleY(2).setDuration(10000).start();
		Button btn4 = (Button) findViewById(R.id.btn4);
		// Translation is an offset from the laid-out position: 100 px right and 200 px down,
		// reached after 3 s.
		btn4.animate().translationX(100).translationY(200).setDuration(3000).start();
		Button btn5 = (Button) findViewById(R.id.btn5);
		final ImageView image1 = (ImageView) findViewById(R.id.image1);
		btn5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click builds a new animator from 0 to 360, so a click during a flip
				// restarts it from 0 about the horizontal axis.
				ObjectAnimator.ofFloat(image1, "rotationX", 0.0f, 360.0f).setDuration(500).start();
			}
		});

		/**
		 * ObjectAnimator
		 * </br>可以直接改变 View 的属性（如 alpha、rotation 等）并形成动画。
		 * 这里的属性名在 View 中不存在，动画只用来驱动更新监听器中的 alpha 和缩放。
		 */
		ObjectAnimator anim = ObjectAnimator.ofFloat(image1, "zhy", 1f, 0f).setDuration(5000);
		anim.start();
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float cVal = (Float) animation.getAnimatedValue();
				image1.setAlpha(cVal);
				image1.setScaleX(cVal);
				image1.setScaleY(cVal);
			}
		});

		/**
		 * PropertyValuesHolder
		 * </br>不写动画集时，可以用 ofPropertyValuesHolder() 同时改变多个属性。</br>
		 */
		PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("alpha", 1f, 0, 1);
		PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleX", 1f, 0, 1);
		PropertyValuesHolder pvhZ = PropertyValuesHolder.ofFloat("scaleY", 1f, 0, 1);
		ObjectAnimator.ofPropertyValuesHolder(findViewById(R.id.btn6), pvhX, pvhY, pvhZ).setDuration(10000).start();

		/**
		 * ValueAnimator </br>
		 * 只产生数值，由更新监听器把数值应用到 View 上。</br>
		 */
		final ImageView mBlueBall = (ImageView) findViewById(R.id.image2);
		// setTarget does not apply the value. The listener below moves btn1 down by it, from 0 to
		// 800 minus the ball's height, which is known once the ball is laid out.
		mBlueBall.post(new Runnable() {
			@Override
			public void run() {
				// For a ball 100 px high the range is 0 to 700 px; before layout the height would
				// read as 0.
				ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 800 - mBlueBall.getHeight());
				valueAnimator.setTarget(btn1);
				valueAnimator.setDuration(10000).start();
				valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					public void onAnimationUpdate(ValueAnimator animation) {
						// ofFloat produces boxed Float values, hence the cast.
						btn1.setTranslationY((Float) animation.getAnimatedValue());
					}
				});
			}
		});
		// 动画的添加监听器。

		/**
		 * AnimatorListener </br>
		 * onAnimationStart、onAnimationEnd、onAnimationCancel、onAnimationRepeat 分别在动画开始、结束、取消、重复时回调。</br>
		 */
		ObjectAnimator animaterobj = new ObjectAnimator();
		animaterobj.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		/**
		 * AnimatorListenerAdapter </br>
		 * AnimatorListener 的适配器，只需要实现需要的方法。
		 */
		animaterobj.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
			}
		});

		/**
		 * AnimatorSet use</br>
		 * play() 返回 AnimatorSet.Builder，可用 with() 同时执行、after() 在传入的动画之后执行。
		 */
		final Button demo1 = (Button) findViewById(R.id.demo1);
		// The set reads demo1's x, which is known once it is laid out.
		demo1.post(new Runnable() {
			@Override
			public void run() {
				// Read inside post, so cx is demo1's laid-out x, not 0.
				float cx = demo1.getX();
				PropertyValuesHolder pvhX1 = PropertyValuesHolder.ofFloat("alpha", 1f, 0, 1);
				PropertyValuesHolder pvhY1 = PropertyValuesHolder.ofFloat("scaleX", 1f, 0, 1);
				PropertyValuesHolder pvhZ1 = PropertyValuesHolder.ofFloat("scaleY", 1f, 0, 1);
				ObjectAnimator anim1 = ObjectAnimator.ofFloat(demo1, "scaleX", 1f, 2f);
				ObjectAnimator anim2 = ObjectAnimator.ofFloat(demo1, "scaleY", 1f, 2f);
				ObjectAnimator anim3 = ObjectAnimator.ofFloat(demo1, "x", cx, 0);
				ObjectAnimator anim4 = ObjectAnimator.ofFloat(demo1, "x", cx);
				AnimatorSet animSet = new AnimatorSet();
				// play(anim1).with(anim2) and play(anim2).with(anim3) make anim1, anim2 and anim3
				// start together.
				animSet.play(anim1).with(anim2);
				animSet.play(anim2).with(anim3);
				// anim4 has a single value, so it starts from x's current value (0 after anim3)
				// and returns demo1 to cx; nothing resets the doubled scale.
				animSet.play(anim4).after(anim3);
				// AnimatorSet's duration overrides each child's, so this runs 10 s for the first
				// group and 10 s for anim4, 20 s in all.
				animSet.setDuration(10000);
				animSet.start();
			}
		});

		/**
		 * TypeEvaluator </br>
		 * 根据动画进度 fraction（0~1）计算当前的属性值。<br/>
		 * 这里用它实现抛物线运动效果。
		 */
		ValueAnimator va = new ValueAnimator();
		va.setDuration(3000);
		final float x = 200;
		final float y = 100;
		// The evaluator ignores its start and end values, so only the fraction shapes the path.
		va.setObjectValues(new PointF(0, 0));
		// 线性插值器
		va.setInterpolator(new LinearInterpolator());
		va.setEvaluator(new TypeEvaluator<PointF>() {
			@Override
			public PointF evaluate(float fraction, PointF startValue, PointF endValue) {
				PointF point = new PointF();
				// x grows at 200 px per second and y as 100 times the elapsed seconds squared; at
				// fraction 0.5 the point is (300, 225), and it ends at (600, 900).
				point.x = x * 3 * fraction;
				point.y = y * (3 * fraction) * (3 * fraction);
				return point;
			}
		});
		va.start();
		va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				PointF point = (PointF) animation.getAnimatedValue();
				// setX and setY position the ball absolutely within its parent, overriding its
				// laid-out location on every frame.
				mBlueBall.setX(point.x);
				mBlueBall.setY(point.y);
			}
		});
	}
}

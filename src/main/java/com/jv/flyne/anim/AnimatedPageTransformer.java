package com.jv.flyne.anim;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.view.View;

public class AnimatedPageTransformer implements ViewPager.PageTransformer {

	private static final float SCALE_MAX = 0.9f;
	private static float MIN_SCALE = 0.85f;
	private static float MIN_ALPHA = 0.5f;


	private Matrix mMatrix = new Matrix();
	private Camera mCamera = new Camera();
	private float[] mTempFloat2 = new float[2];

	private static float MIN_SCALE_ROTATE = 0.95f;

	@Override
	public void transformPage(View view, float position) {
		// Only pages within [-1, 1] are transformed, and only animateCard is applied.
		if (position < -1) { // [-Infinity,-1) This page is way off-screen to the left.
		} else if (position <= 1) { // [-1,1] Page is (partly) visible
			animateCard(view, position);
		}
	}


	/**
	 * A page leaving to the left keeps the default slide. A page at p >= 0 is moved back by
	 * width*p, cancelling the pager's offset. Example: width 1080, p 0.5 gives -540, so it stays
	 * put while the current page slides over it.
	 */
	private void animateCard(View view, float position) {
		if (position < 0) {
			// the page leaving to the left keeps the default slide
		}
		else if (position >= 0) {
			float width = view.getMeasuredWidth();
			view.setTranslationX(-(width*position));
		}
	}


	private void animateTablet(View view, float position) {
		int pageWidth = view.getMeasuredWidth();
		int pageHeight = view.getMeasuredHeight();

		// Modify the default slide transition to shrink the page as well
		float scaleFactor = Math.max(MIN_SCALE_ROTATE, 1 - Math.abs(position));
		float horzMargin = pageWidth * (1 - scaleFactor) / 2;
		// -30 degrees per page of offset; position 1 gives -30.
		float mRot = -30*position;
		float mTrans = getOffsetXForRotation(mRot, pageWidth, pageHeight);

		// Rotate around the center of the view
		view.setPivotX(pageWidth * 0.5f);
		view.setPivotY(pageHeight * 0.5f);

		// Apply translation across the pivot that allows rotation around the center of the view
		if (position < 0) {
			mTrans += -horzMargin;
		} else {
			mTrans += horzMargin;
		}
		view.setTranslationX(mTrans);
		// Apply rotation
		view.setRotationY(mRot);
	}

	private void animateStack(View view, float positionOffset) {
		int pageWidth = view.getMeasuredWidth();
		int pageHeight = view.getMeasuredHeight();

		final float SCALE_STACK_MAX = 0.9f;
		// Position 0 gives full size; ±1 gives 1 - 0.9 = 0.1.
		final float mScale = 1f - Math.abs(positionOffset) * SCALE_STACK_MAX;

		view.setScaleX(mScale);
		view.setScaleY(mScale);
	}


	/**
	 * Calculate the horizontal rotation offset required to return a view rotated
	 * by {@code degrees} to the untransformed left x edge.
	 */
	protected float getOffsetXForRotation(float degrees, int width, int height) {
		// Rotates about the view centre by |degrees|, maps the bottom-right corner and returns its
		// x shift, signed by the rotation direction. The matrix, camera and point buffer are
		// shared instance fields.
		mMatrix.reset();
		mCamera.save();
		mCamera.rotateY(Math.abs(degrees));
		mCamera.getMatrix(mMatrix);
		mCamera.restore();

		mMatrix.preTranslate(-width * 0.5f, -height * 0.5f);
		mMatrix.postTranslate(width * 0.5f, height * 0.5f);
		mTempFloat2[0] = width;
		mTempFloat2[1] = height;
		mMatrix.mapPoints(mTempFloat2);
		return (width - mTempFloat2[0]) * (degrees > 0.0f ? 1.0f : -1.0f);
	}


}

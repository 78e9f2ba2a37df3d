/*
 * An Animation that the framework calls through initialize once, then through applyTransformation
 * once per frame. Each frame interpolates the angle linearly and builds a rotation plus a depth
 * shift on the Camera. It then copies the result into the frame's matrix and shifts that matrix so
 * the turn happens about (centerX, centerY) instead of the view's top-left corner.
 */
package com.torrelix.compass.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about its X or Y axis through the given centre, moving it back by depthZ over the
 * run (reverse true, the first half of a flip) or forward from depthZ (reverse false).
 */
public class Rotate3dAnimation extends Animation {

	public enum Rotate_Axis { X_AXIS, Y_AXIS }

	private final float mFromDegrees;
	private final float mToDegrees;
	private final float mCenterX;
	private final float mCenterY;
	private final float mDepthZ;
	private final boolean mReverse;
	private final Rotate_Axis mRotateAxis;
	private Camera mCamera;

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY,
			float depthZ, boolean reverse, Rotate_Axis rotateAxis) {
		mFromDegrees = fromDegrees;
		mToDegrees = toDegrees;
		mCenterX = centerX;
		mCenterY = centerY;
		mDepthZ = depthZ;
		mReverse = reverse;
		mRotateAxis = rotateAxis;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// The Camera is created here rather than in the constructor, so applyTransformation relies
		// on initialize having run first.
		mCamera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Linear in interpolated time: from 0 to 90 degrees at time 0.5 gives 45.
		float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
		Matrix matrix = t.getMatrix();

		// save and restore keep one frame's translation and rotation from piling onto the next.
		mCamera.save();
		// With depthZ 300 and reverse true, z runs 0, 150, 300 at times 0, 0.5, 1; with reverse
		// false it runs 300 down to 0.
		mCamera.translate(0.0f, 0.0f, mDepthZ * (mReverse ? interpolatedTime : 1.0f - interpolatedTime));
		if (mRotateAxis == Rotate_Axis.X_AXIS) {
			mCamera.rotateX(degrees);
		} else {
			mCamera.rotateY(degrees);
		}
		mCamera.getMatrix(matrix);
		mCamera.restore();

		// preTranslate moves the centre to the origin before the rotation, and postTranslate moves
		// it back afterwards, so the view pivots on that point.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}

package com.torrelix.compass.animation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;

/**
 * Flips between the children of a container in two halves of a 3D rotation and tracks the index of
 * the shown child.
 */
public class View3DFlipper {

	private View mCurrentView;
    private View mNextView;
    private int mCurrentViewIndex = 0;
    /**
     * 100 for a real flip, 10 for the shallow bounce at either end of the children.
     */
    private float mDepthZ;
    private boolean mApplyReverse;
    private boolean mInitialized;
    private int mRotationAngle = 0;
    private boolean mSwitchViews = false;
    private float mAnimationSpeed;

    private final Rotate3dAnimation.Rotate_Axis mRotationAxis;
    
    private ViewGroup mContainer;

    /*
     * Constructor, initialize various stuff here
     */
    public View3DFlipper(ViewGroup container, int currentpage,
            Rotate3dAnimation.Rotate_Axis rotateAxis) {

        mContainer = container;
        // Expected to be a valid child index; it is not checked here.
        mCurrentViewIndex = currentpage;

        // keep the drawing cache of the children after animations
        mContainer.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);

        // modify depth-z coordinates for additional 3d effect
        mDepthZ = 100;

        // use slower speed for transitions,
        mAnimationSpeed = 200;

        mRotationAxis = rotateAxis;
    }
    
    public int getCurrentIndex(){
    	return mCurrentViewIndex;
    }

    /*
     * Show previous view
     */
    public void ShowPreviousView() {
    	
    	mSwitchViews = false;
        // Reset because the start-of-list bounce lowers the depth to 10.
        mDepthZ = 100;
    	
        // At the first child there is nothing to go back to: the container tips -30 degrees and
        // returns, with no swap and the index unchanged.
        if (mCurrentViewIndex <= 0) {
            mRotationAngle = -30;
            mDepthZ = 10;
        } else {
        	mSwitchViews = true;
            mRotationAngle = -90;
            mCurrentView = mContainer.getChildAt(mCurrentViewIndex);
            // The index moves before the animation starts, so getCurrentIndex already reports the
            // new child during the flip.
            mNextView = mContainer.getChildAt(--mCurrentViewIndex);
        }
    	prepareContainer();
        mContainer.clearAnimation();
        // First half turns 0 to the angle in mAnimationSpeed / 2, 100 ms; DisplayNextView then
        // starts the second half, 200 ms in total.
        applyRotation(0, mRotationAngle,	(long) (mAnimationSpeed / 2), true, new DisplayNextView());
    }


    /*
     * Show Next view
     */
    public void ShowNextView() {

        prepareContainer();
        mSwitchViews = false;
        // Reset because the end-of-list bounce lowers the depth to 10.
        mDepthZ = 100;

        int totalViews = mContainer.getChildCount();
        // At the last child there is no next view, so it only bounces +30 degrees.
        if (mCurrentViewIndex >= totalViews-1) {
            mRotationAngle = 30;
            mDepthZ = 10;
        }
        else {
        	mSwitchViews = true;
            mRotationAngle = 90;
            mCurrentView = mContainer.getChildAt(mCurrentViewIndex);
            mNextView = mContainer.getChildAt(++mCurrentViewIndex);
        }
        mContainer.clearAnimation();
        applyRotation(0, mRotationAngle, (long) (mAnimationSpeed / 2), true, new DisplayNextView());
    }

    /*
     * Just make sure that based upon its current state, prepare the container
     */
    private void prepareContainer(){
    	if(!mInitialized){
    		mInitialized =true;
    	}
    }
    
    /*
     * This class swaps the views, so it appears like
     * the next view is rotating into the screen and old
     * view rotating out. Without this, both views would
     * seem to rotate at the same time and swap at same
     * time 
     */
    private final class SwapViews implements Runnable {

        public SwapViews() {
        }

        public void run() {
        	// Visibility is swapped only when a neighbour exists; a bounce just rotates back.
        	if(mSwitchViews){
	            mCurrentView.setVisibility(View.GONE);
	            mNextView.setVisibility(View.VISIBLE);
        	}
            if (mApplyReverse) {
                // The second half returns from the angle to 0 and has no listener, which ends the
                // chain.
                applyRotation(mRotationAngle, 0, (long) (mAnimationSpeed / 2),	false, null);
            } else {
                applyRotation(mRotationAngle, 0, (long) (mAnimationSpeed / 2),	false, null);
            }
        }
    }

    /*
     * This class listens for the end of the first half of the animation. It
     * then posts a new action that effectively swaps the views when the
     * container is rotated 90 degrees and thus invisible.
     */
    private final class DisplayNextView implements Animation.AnimationListener {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // Posted so the swap and the second half run on the UI thread after the first
            // animation's end callback has returned.
            mContainer.post(new SwapViews());
        }

        public void onAnimationRepeat(Animation animation) {
        }
    }

    /*
     * Setup a new 3D rotation on the container view. both 'from' and 'to'
     * rotation values are passed in, along with duration of rotation and setting
     * whether to reverse or not.
     */
    private void applyRotation(float from, float to) {
    	applyRotation(from, to, 0, true, null);
    }
    private void applyRotation(float from, float to, long duration, boolean reverse, Animation.AnimationListener animListner) {
    	// Find the center of image
        final float centerX = mContainer.getWidth() / 2.0f;
        final float centerY = mContainer.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation = new Rotate3dAnimation(from, to,
                centerX, centerY, mDepthZ, reverse, mRotationAxis);
        rotation.setDuration(duration);
        // Keeps the end transform, so at 90 degrees the container stays edge-on until the second
        // half starts.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateDecelerateInterpolator());
        if(animListner != null)
        	rotation.setAnimationListener(animListner);
        mContainer.startAnimation(rotation);
    }
}

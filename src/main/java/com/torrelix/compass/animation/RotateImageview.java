/*
 * An ImageView that draws its image turned by a stored angle, in degrees, about the view's center.
 * setDirection stores a new angle and invalidates the view, so the next onDraw applies it.
 */
package com.torrelix.compass.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateImageview extends ImageView {

	Paint paint;
	float direction = 0;
	
	public RotateImageview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RotateImageview(Context context){
		super(context);
	}
	
	@Override
	public void onDraw(Canvas canvas){
		
		float centerY = this.getHeight()/2.0f;
		float centerX = this.getWidth()/2.0f;
		
		// The canvas is rotated before super.onDraw so that the image itself is drawn turned.
		canvas.rotate(direction,centerX,centerY);
		super.onDraw(canvas);
	
	}
	
	public void setDirection(float newDir){
		
		direction = newDir;
		
		invalidate();
	}
	
}

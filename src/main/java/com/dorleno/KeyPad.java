/*
 * Places a set of on-screen touch keys over a FrameLayout and turns touches on them into key
 * events. The constructor builds six KeyLayout views once. showKeys attaches a subset chosen by
 * GameActivity.keyLayoutType, sized and spaced in proportion to the screen width, and records them
 * in keyLayouts; hideKeys detaches exactly those views. While a key is attached, each touch down,
 * up or cancel toggles its pressed state, resizes it, and sends a KeyCommand through the shared
 * GameHandler.
 */
package com.dorleno;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.champion.archer.R;

import java.util.ArrayList;
import java.util.List;

public final class KeyPad {
	/**
	 * The keys are added to and removed from this container, and are positioned by margins from
	 * its bottom corners.
	 */
	private FrameLayout container;
	private GameActivity.GameHandler callback;
	/**
	 * Captured once at construction; showKeys scales key size and offset from it.
	 */
	private int screenWidth;
	/**
	 * True while keys are attached. showKeys returns at once when it is set and hideKeys when it
	 * is clear, so a view is only re-added after it was removed, because adding a view that
	 * already has a parent throws.
	 */
	public boolean laidOut = false;
	/**
	 * Holds exactly the keys added by the last showKeys, so hideKeys removes those and no others.
	 */
	public List<KeyLayout> keyLayouts= new ArrayList<KeyLayout>();
	/**
	 * Inner class, so every key posts through the outer callback.
	 */
	public class KeyLayout extends FrameLayout {
		private boolean pressed = false;
        public float xOffset, yOffset;
        public int keyCode = -1, backgroundRes = -1, lastState = -1;

        public KeyLayout(Context context, int key, int background) {
            super(context);
            keyCode = key;
            backgroundRes = background;
            setBackgroundResource(background);
        }
        
        /**
         * Changes only the flag, so the next toggle acts on the new value. For example, after
         * setClick(true) on a released key, a touch down grows it by 4 pixels and sends a release.
         */
        public void setClick(boolean state) {pressed = state;}

        // A touch down presses the key; lifting the finger, or a cancel, releases it.
        @Override
        public boolean onTouchEvent(MotionEvent event) {
        	// Returning true on DOWN is what lets the view receive the later UP or CANCEL; any
        	// other action, such as a move, is consumed but changes nothing.
        	int action = event.getActionMasked();
        	if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        		toggle();
        	return true;
        }
        
        // Grows or shrinks the key by 4 pixels and sends the matching key up/down event
        public final void toggle() {
        	// Edits the key's current params in place; setLayoutParams is called again so the new
        	// size takes effect.
        	FrameLayout.LayoutParams p = (FrameLayout.LayoutParams)getLayoutParams();
        	if(pressed){
        		p.width += 4;
        		p.height += 4;
        		setLayoutParams(p);
        		// A pressed value of 0 means release and 1 means press; x and y are 0 and count is
        		// 1 for every on-screen key.
        		new KeyCommand(0,0, keyCode, 1, 0).send(callback);
        		pressed = false;
        	}else{
        		p.width -= 4;
        		p.height -= 4;
        		setLayoutParams(p);
        		new KeyCommand(0,0, keyCode, 1, 1).send(callback);
        		pressed = true;
        	}
        }
	}
	private KeyLayout leftKey, rightKey, upKey, downKey, test0Key, test1Key;
	 /**
	  * Only creates the views and stores the handler; nothing is attached to the container until
	  * showKeys runs.
	  */
	 public KeyPad(Context context, FrameLayout container, GameActivity.GameHandler callback, DisplayMetrics metrics) {
	        this.container = container;
	        this.rightKey = new KeyLayout(context, 100, R.drawable.key_right);
	        this.leftKey  = new KeyLayout(context, 97, R.drawable.key_left);
	        this.upKey    = new KeyLayout(context, 119, R.drawable.key_up);
	        this.downKey  = new KeyLayout(context, 115, R.drawable.key_down);
	        this.test0Key  = new KeyLayout(context, 51, R.drawable.key_test0);
	        this.test1Key  = new KeyLayout(context, 47, R.drawable.key_test1);
	        this.screenWidth = metrics.widthPixels;
	        this.callback = callback;
	
	 }
	 public void showKeys() {
	        if (!this.laidOut) {
	            this.keyLayouts.clear();
	            // key size and offset are given for a 1280 pixel wide screen
	            int w = GameActivity.keySize * this.screenWidth / 1280;
	            int off = GameActivity.keyOffset * this.screenWidth / 1280;
	            switch (GameActivity.keyLayoutType) {
	                case 0:
	                	// With w=150 and off=30: left sits at left 30, bottom 180, and right at
	                	// left 330 on the same row. Up sits at left 180, bottom 330, and down at
	                	// left 180, bottom 30, so the four keys form a cross around an empty cell.
	                	// test0 sits 30 from the right edge, directly above test1, at bottom 210
	                	// against test1's 30.
	                	this.container.addView(this.leftKey, createLeftParams(w, w, off, w+off));
		                this.keyLayouts.add(this.leftKey);
		
		                this.container.addView(this.rightKey, createLeftParams(w, w, w*2+off, w+off));
		                this.keyLayouts.add(this.rightKey);
		
		                this.container.addView(this.upKey, createLeftParams(w, w, w+off, w*2+off));
		                this.keyLayouts.add(this.upKey);
		
		                this.container.addView(this.downKey, createLeftParams(w, w, w+off, off));
		                this.keyLayouts.add(this.downKey);
	                		                
	                	this.container.addView(this.test0Key, createRightParams(w, w, off, off*2+w));
		                this.keyLayouts.add(this.test0Key);
		                
		                this.container.addView(this.test1Key, createRightParams(w, w, off, off));
		                this.keyLayouts.add(this.test1Key);
		                
	                    break;
	                case 1:
	                	// Same cross as case 0, but test0 moves beside test1 on the bottom row;
	                	// its right margin of off*2+w leaves a gap of off between them.
	                	this.container.addView(this.leftKey, createLeftParams(w, w, off, w+off));
		                this.keyLayouts.add(this.leftKey);
		
		                this.container.addView(this.rightKey, createLeftParams(w, w, w*2+off, w+off));
		                this.keyLayouts.add(this.rightKey);
		
		                this.container.addView(this.upKey, createLeftParams(w, w, w+off, w*2+off));
		                this.keyLayouts.add(this.upKey);
		
		                this.container.addView(this.downKey, createLeftParams(w, w, w+off, off));
		                this.keyLayouts.add(this.downKey);
		                
		                this.container.addView(this.test0Key, createRightParams(w, w, off*2+w, off));
		                this.keyLayouts.add(this.test0Key);
		                
		                this.container.addView(this.test1Key, createRightParams(w, w, off, off));
		                this.keyLayouts.add(this.test1Key);
		                
		                break;
	                case 2:
	                	// The cross from case 0, raised by one key height, with no test keys.
	                	this.container.addView(this.leftKey, createLeftParams(w, w, off, w*2+off));
		                this.keyLayouts.add(this.leftKey);
		
		                this.container.addView(this.rightKey, createLeftParams(w, w, w*2+off, w*2+off));
		                this.keyLayouts.add(this.rightKey);
		
		                this.container.addView(this.upKey, createLeftParams(w, w, w+off, w*3+off));
		                this.keyLayouts.add(this.upKey);
		
		                this.container.addView(this.downKey, createLeftParams(w, w, w+off, off+w));
		                this.keyLayouts.add(this.downKey);
		                		                	                
		                break;
	                case 3:
	                	// Left sits above right against the left edge, and test0 above test1
	                	// against the right edge, all with zero side margin; there is no up or
	                	// down key.
	                	this.container.addView(this.leftKey, createLeftParams(w, w, 0, off+w));
		                this.keyLayouts.add(this.leftKey);
		
		                this.container.addView(this.rightKey, createLeftParams(w, w, 0, off));
		                this.keyLayouts.add(this.rightKey);
		
		                this.container.addView(this.test0Key, createRightParams(w, w, 0, off+w));
		                this.keyLayouts.add(this.test0Key);
		                
		                this.container.addView(this.test1Key, createRightParams(w, w, 0, off));
		                this.keyLayouts.add(this.test1Key);
		                break;
	                case 4:
	                	// Left and right share one row with half a key of gap, since right starts
	                	// at w+w/2+off while left ends at off+w; the test keys stack on the right
	                	// as in case 0.
	                	this.container.addView(this.leftKey, createLeftParams(w, w, off, off));
		                this.keyLayouts.add(this.leftKey);
		
		                this.container.addView(this.rightKey, createLeftParams(w, w, w+w/2+off, off));
		                this.keyLayouts.add(this.rightKey);
		
	                		                
	                	this.container.addView(this.test0Key, createRightParams(w, w, off, off*2+w));
		                this.keyLayouts.add(this.test0Key);
		                
		                this.container.addView(this.test1Key, createRightParams(w, w, off, off));
		                this.keyLayouts.add(this.test1Key);
		                
	                    break;
	                case 5:
		                // Left and right sit off apart on a row raised by off*2. test0 goes on the
		                // left side above them, starting half a key in, and test1 sits alone at
		                // the right.
		                this.container.addView(this.leftKey, createLeftParams(w, w, off, off*2));
		                this.keyLayouts.add(this.leftKey);
		
		                this.container.addView(this.rightKey, createLeftParams(w, w, off*2+w, off*2));
		                this.keyLayouts.add(this.rightKey);	                		                
		                
		                this.container.addView(this.test0Key, createLeftParams(w, w, w/2+off, off*2+w));
		                this.keyLayouts.add(this.test0Key);
		                
		                this.container.addView(this.test1Key, createRightParams(w, w, off, off*2));
		                this.keyLayouts.add(this.test1Key);
		                
	                    break;
	                case 6:
		                // Only left, right and test0 are used, with test0 on the right at margin
		                // w+off; case 7 places the same keys at the same positions.
		                this.container.addView(this.leftKey, createLeftParams(w, w, off, off*2));
		                this.keyLayouts.add(this.leftKey);
		
		                this.container.addView(this.rightKey, createLeftParams(w, w, off*2+w, off*2));
		                this.keyLayouts.add(this.rightKey);	                		                
		                
		                this.container.addView(this.test0Key, createRightParams(w, w, w+off, off*2));
		                this.keyLayouts.add(this.test0Key);
		                
	                    break;
	                case 7:
		                this.container.addView(this.leftKey, createLeftParams(w, w, off, off*2));
		                this.keyLayouts.add(this.leftKey);
		
		                this.container.addView(this.rightKey, createLeftParams(w, w, off*2+w, off*2));
		                this.keyLayouts.add(this.rightKey);	                		                
		                
		                this.container.addView(this.test0Key, createRightParams(w, w, w+off, off*2));
		                this.keyLayouts.add(this.test0Key);
		                
	                    break;
	                case 8:
		                // Left sits above right along the left edge. Up goes on the right side, at
		                // margin off*2+w, which leaves a gap of off beside the stacked test0 and
		                // test1.
		                this.container.addView(this.leftKey, createLeftParams(w, w, off, off*2+w));
		                this.keyLayouts.add(this.leftKey);
		
		                this.container.addView(this.rightKey, createLeftParams(w, w, off, off));
		                this.keyLayouts.add(this.rightKey);	                		                
		                
		                this.container.addView(this.upKey, createRightParams(w, w, off*2+w, off));
		                this.keyLayouts.add(this.upKey);
		                
		                this.container.addView(this.test0Key, createRightParams(w, w, off, off*2+w));
		                this.keyLayouts.add(this.test0Key);
		                
		                this.container.addView(this.test1Key, createRightParams(w, w, off, off));
		                this.keyLayouts.add(this.test1Key);
		                
	                    break;
	                case 9:
		                // Only left and test0, one in each bottom corner with no side margin,
		                // raised by off*4.
		                this.container.addView(this.leftKey, createLeftParams(w, w, 0, off*4));
		                this.keyLayouts.add(this.leftKey);
		                
		                this.container.addView(this.test0Key, createRightParams(w, w, 0, off*4));
		                this.keyLayouts.add(this.test0Key);
	                    break;
	                // An unknown type adds no keys but still sets laidOut, so any later showKeys
	                // does nothing until hideKeys runs.
	                default: break;
	            }
	            this.laidOut = true;
	        }
	    }

	    /**
	     * A key hidden while held keeps its pressed flag. The next showKeys gives it fresh
	     * full-size params, so its next touch down grows it past w and sends a release.
	     */
	    public void hideKeys() {
	            if(this.laidOut){
	            this.laidOut = false;
	            for (int i = 0; i < this.keyLayouts.size(); i++) {
	                KeyLayout child = this.keyLayouts.get(i);
	                this.container.removeView(child);
	            }
	            this.keyLayouts.clear();
	        }
	    }

	    /**
	     * Builds width-by-height params anchored at the bottom-left corner, with left and bottom
	     * measured from those container edges.
	     */
	    private static FrameLayout.LayoutParams createLeftParams(int width, int height, int left, int bottom) {
	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
	        params.leftMargin = left;
	        params.bottomMargin = bottom;
	        // Bottom left, so leftMargin and bottomMargin take effect.
	        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
	        return params;
	    }

	    /**
	     * Mirror of createLeftParams for the bottom-right corner; right is measured from the
	     * container's right edge.
	     */
	    private static FrameLayout.LayoutParams createRightParams(int width, int height, int right, int bottom) {
	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
	        params.rightMargin = right;
	        params.bottomMargin = bottom;
	        // Bottom right, so rightMargin and bottomMargin take effect.
	        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
	        return params;
	    }
	    
	    
}

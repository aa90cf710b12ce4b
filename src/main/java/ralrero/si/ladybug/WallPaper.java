/*
 * A live wallpaper that paints a background and one animated bug that wanders between random
 * target points, turns gradually, pauses, and now and then plays a wing-opening sequence. Each
 * engine redraws itself by posting mDrawBug to its Handler every 40 ms while visible, and
 * drawFrame chooses between the walking sprite and the wing frames. Position, heading, stop
 * countdown and frame indexes are shared by setMatrixBug, drawBug, drawBugWings and onTouchEvent.
 * The sprite sets come from resource arrays named by the "bug_type" preference and are reloaded
 * whenever preferences change.
 */
package ralrero.si.ladybug;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public class WallPaper extends WallpaperService {

	/**
	 * SharedPreferences file that holds "bug_type" and whose changes the engine listens to.
	 */
	public static final String SHARED_PREFS_NAME="bug_settings";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		// Each engine gets its own bug state and sprite bitmaps.
		return new BugEngine();
	}

	class BugEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		private final Handler mHandler=new Handler();
		private final Paint mPaint=new Paint();

		private float mTouchX=-1;
		private float mTouchY=-1;
		/**
		 * Time of the previous movement step; distance moved is proportional to the time since it.
		 */
		private long mStartTime;
		
		/**
		 * bugX and bugY are the sprite centre in pixels; bugRot is the heading in degrees,
		 * clockwise from up (0 moves toward smaller y, 90 toward larger x); all three at zero mark
		 * the not-yet-placed bug.
		 */
		private float bugX=0;
		private float bugY=0;
		private float bugRot=0;
		/**
		 * Divisor of the step length: elapsed/100 * height/bugSpeed, so with height 800 and 40 ms
		 * the bug moves 0.4*800/160 = 2 px.
		 */
		private float bugSpeed=160.0f;
		/**
		 * Target point the bug steers toward.
		 */
		private float newBugX=0;
		private float newBugY=0;
		private float bugWidth=0;
		private float bugHeight=0;
		/**
		 * Display size read once in the constructor; onSurfaceChanged's parameters shadow these
		 * fields and do not change them.
		 */
		private int width=0;
		private int height=0;
		/**
		 * showWings is set while the wing effect is pending or running; hideWings is set once the
		 * last wing frame is reached, so the frames then play backward.
		 */
		private boolean showWings=false;
		private boolean hideWings=false;
		/**
		 * Frames to stand still; while above zero the bug neither moves nor advances its walking
		 * frame.
		 */
		private int bugStopFrames=0;
		/**
		 * Paces sprite changes: every 2nd draw while walking, every 5th during the wing effect.
		 */
		private int countFrames=0;
		
		/**
		 * Index into bug or bugWings, depending on which set drawFrame is drawing; reset to 0 when
		 * the wing effect starts.
		 */
		private int bugPic=0;
		private int numBugPic=0;
		private int numBugSpecialEffectPics=0;
			
		private Bitmap background=null;
		private Bitmap[] bug=null;
		private Bitmap[] bugWings=null;
		
		private boolean mVisible;
		private SharedPreferences mPrefs;

		BugEngine() {
			mPaint.setColor(0xffff0000);
			mPaint.setAntiAlias(true);
			mPaint.setStrokeCap(Paint.Cap.ROUND);

			Display display=((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			width=display.getWidth();
			height=display.getHeight();

			background=BitmapFactory.decodeResource(getResources(), R.drawable.bg);
			// Scaled once to the display size; drawBackground then stretches it to the surface
			// frame.
			background=Bitmap.createScaledBitmap(background, width, height, true);
						
			mStartTime=SystemClock.elapsedRealtime();

			mPrefs=WallPaper.this.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// Calling the listener with a null key loads the initial sprites, so bug and bugWings
			// exist before the first draw.
			onSharedPreferenceChanged(mPrefs, null);

		}

		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// A change to any key reloads the sprites; the default reads the arrays
			// ladybug_red_pics and ladybug_red_specialeffect.
			String bugType=prefs.getString("bug_type", "ladybug_red");
			readBug(bugType);
		}

		private void readBug(String bugType) {
			// getIdentifier returns 0 for an unknown name, so a bug_type without both arrays makes
			// getStringArray throw.
			int picID=getResources().getIdentifier(bugType+"_pics", "array", getPackageName());
			int specialEffectID=getResources().getIdentifier(bugType+"_specialeffect", "array", getPackageName());

			String[] pics=getResources().getStringArray(picID);
			numBugPic=pics.length;
			bug=new Bitmap[numBugPic];
			for(int i=0; i<numBugPic; i++) {
				bug[i]=BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(pics[i], "drawable", "ralrero.si.ladybug"));
			}
			// The first frame's size is used for hit tests, edge checks and target ranges for
			// every frame; an empty array would throw here.
			bugWidth=bug[0].getWidth();
			bugHeight=bug[0].getHeight();
			
			String[] specialEffectPics=getResources().getStringArray(specialEffectID);
			numBugSpecialEffectPics=specialEffectPics.length;
			bugWings=new Bitmap[numBugSpecialEffectPics];
			for(int i=0; i<numBugSpecialEffectPics; i++) {
				bugWings[i]=BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(specialEffectPics[i], "drawable", "ralrero.si.ladybug"));					
			}
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mDrawBug);
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			// Resetting mStartTime keeps the first step after being hidden from covering the
			// hidden time; drawFrame restarts the redraw loop.
			mVisible=visible;
			if(visible) {
				mStartTime=SystemClock.elapsedRealtime();				
				drawFrame();
			}
			else {
				mHandler.removeCallbacks(mDrawBug);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Cleared so a drawFrame still running does not post another redraw.
			mVisible=false;
			mHandler.removeCallbacks(mDrawBug);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			// Offsets are ignored; scrolling the home screen only triggers a redraw.
			drawFrame();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN) {
				mTouchX=event.getX();
				mTouchY=event.getY();
				if(!showWings) {
					// Hit when the touch is within half the sprite size plus 10 px of its centre,
					// e.g. a 60x60 sprite within 40 px on each axis; a hit starts the wing effect
					// after 5 to 14 still frames, a miss only stops the bug for 5 to 14 frames.
					if(Math.abs(mTouchX-bugX)<bugWidth/2.0f+10.0f && Math.abs(mTouchY-bugY)<bugHeight/2.0f+10.0f) {						
						bugStopFrames=(int)((Math.random()*10.0)+5);
						showWings=true;
						bugPic=0;
						countFrames=0;
					}
					else {
						bugStopFrames=(int)((Math.random()*10.0)+5);						
					}
				}
			}
			else {
				mTouchX=-1;
				mTouchY=-1;
			}
			super.onTouchEvent(event);
		}

		private final Runnable mDrawBug=new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		void drawFrame() {
			final SurfaceHolder holder=getSurfaceHolder();

			final Rect frame=holder.getSurfaceFrame();

			Canvas c=null;
			try {
				c=holder.lockCanvas();
				if(c!=null) {
					drawBackground(c, frame);					
					// Wings are drawn only once the stop countdown reaches zero, so the bug pauses
					// before opening them.
					if(showWings && bugStopFrames==0) {
						drawBugWings(c);
					}
					else {
						drawBug(c);
					}
				}
			}
			finally {
				if(c!=null) {
					holder.unlockCanvasAndPost(c);
				}
			}
			// Removing first leaves at most one pending redraw even though several callbacks call
			// drawFrame; 1000/25 gives 40 ms, about 25 frames per second.
			mHandler.removeCallbacks(mDrawBug);
			if(mVisible) {
				mHandler.postDelayed(mDrawBug, 1000/25);
			}
		}
		
		/******* BUG *******/
		private Matrix setMatrixBug() {
			// Moves the bug one step and returns the matrix that places the current walking frame
			// at bugX, bugY with heading bugRot.
			final Matrix m=new Matrix();			
			float tmpX=bugX;
			float tmpY=bugY;
			long newTime=SystemClock.elapsedRealtime();
			
			// First call places the bug at three quarters of width and height, heading 315 (up and
			// left), and picks a target.
			if(bugX==0 && bugY==0 && bugRot==0) {
				bugX=width-width/4.0f;
				bugY=height-height/4.0f;
				bugRot=315.0f;
				setNewPoint();
			}
			else if(bugStopFrames>0) {
				bugStopFrames--;
				// At the end of a pause there is a one-in-two chance of a new target, so the bug
				// may change direction after stopping.
				if(bugStopFrames==1 && Math.random()>0.5) {
					setNewPoint();
				}
			}
			else {
				// Per frame: 0.5% chance to stop for 3 to 12 frames, else about 0.05% chance to
				// start the wing effect, otherwise walk.
				if(Math.random()<0.005) {
					bugStopFrames=(int)((Math.random()*10.0)+3);
				}
				else if(Math.random()<0.0005) {
					bugStopFrames=(int)((Math.random()*10.0)+5);
					showWings=true;
					bugPic=0;
					countFrames=0;					
				}
				else {					
					if(Math.abs(bugX-newBugX)<30.0f && Math.abs(bugY-newBugY)<30.0f) {
						setNewPoint();
					}				
					setBugOrientation();				
					// The quadrant branches apply the signs explicitly; the result equals x +=
					// d*sin(bugRot) and y -= d*cos(bugRot).
					if(bugRot<90.0f) {
						tmpX=bugX+(float)(((newTime-mStartTime)/100.0f)*Math.abs(Math.sin(Math.toRadians(bugRot)))*height/bugSpeed);
						tmpY=bugY-(float)(((newTime-mStartTime)/100.0f)*Math.abs(Math.cos(Math.toRadians(bugRot)))*height/bugSpeed);
					}
					else if(bugRot<180.0f){
						tmpX=bugX+(float)(((newTime-mStartTime)/100.0f)*Math.abs(Math.sin(Math.toRadians(bugRot)))*height/bugSpeed);
						tmpY=bugY+(float)(((newTime-mStartTime)/100.0f)*Math.abs(Math.cos(Math.toRadians(bugRot)))*height/bugSpeed);
					}
					else if(bugRot<270.0f) {
						tmpX=bugX-(float)(((newTime-mStartTime)/100.0f)*Math.abs(Math.sin(Math.toRadians(bugRot)))*height/bugSpeed);
						tmpY=bugY+(float)(((newTime-mStartTime)/100.0f)*Math.abs(Math.cos(Math.toRadians(bugRot)))*height/bugSpeed);
					}
					else {
						tmpX=bugX-(float)(((newTime-mStartTime)/100.0f)*Math.abs(Math.sin(Math.toRadians(bugRot)))*height/bugSpeed);
						tmpY=bugY-(float)(((newTime-mStartTime)/100.0f)*Math.abs(Math.cos(Math.toRadians(bugRot)))*height/bugSpeed);
					}				
				}		
				// An edge crossing snaps the bug back inside and reverses its heading;
				// horizontally half the sprite may leave the screen, vertically it lands 50 px in,
				// e.g. a 60 px tall bug passing above y 30 is put at y 95.
				if(tmpX<(0-bugWidth/2.0f)) {
					tmpX=(3.0f*bugWidth)/4.0f;
					bugRot=(bugRot+180.0f)%360.0f;
				}
				if(tmpX>(width+bugWidth/2.0f)) {
					tmpX=width-(3.0f*bugWidth)/4.0f;
					bugRot=(bugRot+180.0f)%360;
				}
				if(tmpY<(0+bugHeight/2.0f)) {
					tmpY=(3.0f*bugHeight)/4.0f+50;
					bugRot=(bugRot+180.0f)%360.0f;
				}
				if(tmpY>(height+bugHeight/2.0f)) {
					tmpY=height-(3.0f*bugHeight)/4.0f-50;
					bugRot=(bugRot+180.0f)%360.0f;
				}
				bugX=tmpX;
				bugY=tmpY;
			}			
			// Updated every frame, including while still, so each step covers only the time since
			// the previous frame.
			mStartTime=newTime;
			
			// Rotate about the sprite centre, then translate so that centre lands on bugX, bugY.
			m.postRotate(bugRot, bug[bugPic].getWidth()/2, bug[bugPic].getHeight()/2);
			m.postTranslate(bugX-bug[bugPic].getWidth()/2, bugY-bug[bugPic].getHeight()/2);
			
			return m;
		}	
		
		/**
		 * Computes the heading from bug to target in the same clockwise-from-up convention, takes
		 * the shorter turn, and turns 4 to 8 degrees toward it when off by more than 8.
		 */
		private void setBugOrientation() {
			float dx=Math.abs(bugX-newBugX);
			float dy=Math.abs(bugY-newBugY);
			float dorn=0.0f;
			
			// first calculate the direction from the bug to its target point
			if(newBugY>bugY) {
				if(newBugX>bugX) {
					// Target below and right: with dx equal to dy this gives 180-45 = 135, down
					// and right.
					dorn=180.0f-(float)Math.toDegrees(Math.atan(dx/dy));
				}
				else {
					dorn=180.0f+(float)Math.toDegrees(Math.atan(dx/dy));
				}
			}
			else {
				if(newBugX>bugX) {
					dorn=(float)Math.toDegrees(Math.atan(dx/dy));
				}
				else {
					dorn=360.0f-(float)Math.toDegrees(Math.atan(dx/dy));
				}
			}
			
			dorn=dorn-bugRot;			
			// Folds the difference into -180..180, e.g. bugRot 350 toward heading 10 gives -340,
			// folded to 20, so the bug turns right through 0.
			if(Math.abs(dorn)>180.0f) {
				if(dorn>0) {
					dorn=Math.abs(dorn)-360.0f;
				}
				else {
					dorn=360.0f-Math.abs(dorn);
				}
			}
			
			// then turn the bug towards it by a small random angle
			if(dorn>8.0f) {
				bugRot+=(float)((Math.random()*4.0)+4.0);
			}
			else if(dorn<-8.0f) {
				bugRot-=(float)((Math.random()*4.0)+4.0);
				if(bugRot<0.0f) {
					bugRot+=360.0f;
				}
			}
			
			// Keeps bugRot in 0..360 after a right turn past 360.
			bugRot=bugRot%360.0f;			
		}
		
		/**
		 * Picks a target on the far side: a narrow edge strip one tenth of the screen wide or
		 * tall, chosen by the bug's quarter; e.g. width 480 and bugWidth 40 give a left strip x in
		 * [20, 48).
		 */
		private void setNewPoint() {			
			// pick a target point depending on which quarter of the screen the bug is in
			if(bugY>height/2) {
				if(bugX>width/2) {
					// bug in lower right quarter
					if(Math.random()>0.5) {						
						newBugX=(float)(Math.random()*((width/10-bugWidth/2.0f))+(bugWidth/2.0f));
						newBugY=(float)(Math.random()*((height-bugHeight-height/10-20.0f))+(bugHeight/2.0f)+20);
					}
					else {						
						newBugX=(float)(Math.random()*((width-bugWidth))+(bugWidth/2.0f));
						newBugY=(float)(Math.random()*((height/10-20))+(bugHeight/2.0f)+20);
					}
				}
				else {
					// bug in lower left quarter
					if(Math.random()>0.5) {						
						newBugX=(float)(Math.random()*((width-bugWidth))+(bugWidth/2.0f));
						newBugY=(float)(Math.random()*((height/10-20))+(bugHeight/2.0f)+20);
					}
					else {
						newBugX=(float)(Math.random()*((width/10))+(width-bugWidth/2.0f-width/10));
						newBugY=(float)(Math.random()*((height-bugHeight-height/10-20.0f))+(bugHeight/2.0f)+20);
					}
				}
			}
			else {
				if(bugX>width/2) {
					// bug in upper right quarter
					if(Math.random()>0.5) {						
						newBugX=(float)(Math.random()*(width-bugWidth)+(bugWidth/2.0f));
						newBugY=(float)(Math.random()*50+(height-bugHeight/2.0f-50.0f-height/10));
					}
					else {
						newBugX=(float)(Math.random()*((width/10-bugWidth/2.0f))+(bugWidth/2.0f));
						newBugY=(float)(Math.random()*((height-bugHeight-height/10-20.0f))+(bugHeight/2.0f)+20);
					}
				}
				else {
					// bug in upper left quarter
					if(Math.random()>0.5) {
						newBugX=(float)(Math.random()*(width/10)+(width-bugWidth/2.0f-width/10));
						newBugY=(float)(Math.random()*((height-bugHeight-height/10-20.0f))+(bugHeight/2.0f)+20);
					}
					else {						
						newBugX=(float)(Math.random()*(width-bugWidth)+(bugWidth/2.0f));
						newBugY=(float)(Math.random()*50+(height-bugHeight/2.0f-50.0f-height/10));
					}
				}
			}
			
			// pick again if the new point is too close to the bug
			if(Math.abs(newBugX-bugX)<50.0f || Math.abs(newBugY-bugY)<50.0f) {
				// Repeats until the target is at least 50 px from the bug on both axes.
				setNewPoint();
			}
		}
		
		void drawBug(Canvas c) {			
			c.save();

			final Matrix m=setMatrixBug();
			c.drawBitmap(bug[bugPic], m, mPaint);
			
			// The walking frame advances every second draw only while moving; the modulo wraps it
			// to 0 after the last frame.
			if(bugStopFrames==0 && !showWings) {
				countFrames++;
				if(countFrames%2==0) {					
					bugPic++;
					countFrames=0;
				}				
				bugPic=bugPic%numBugPic;
			}				

			c.restore();
		}
		
		/******* BUG WINGS *******/
		private Matrix setMatrixBugWings() {			
			final Matrix m=new Matrix();			
			// Keeping mStartTime current means walking resumes without a catch-up step for the
			// time spent on wings.
			mStartTime=SystemClock.elapsedRealtime();
			
			m.postRotate(bugRot, bugWings[bugPic].getWidth()/2, bugWings[bugPic].getHeight()/2);
			m.postTranslate(bugX-bugWings[bugPic].getWidth()/2, bugY-bugWings[bugPic].getHeight()/2);
						
			return m;
		}

		/**
		 * Each wing frame is held for 5 draws, forward to the last index and then backward; with 4
		 * frames the order is 0,1,2,3,2,1,0.
		 */
		void drawBugWings(Canvas c) {			
			c.save();
			
			final Matrix m=setMatrixBugWings();
			c.drawBitmap(bugWings[bugPic], m, mPaint);
			
			countFrames++;
			if(countFrames%5==0) {
				if(hideWings) {
					// wings folded back: end the effect and let the bug rest a little
					if(bugPic==0){
						showWings=false;
						hideWings=false;
						countFrames=0;
						// Set to 1 so the decrement below leaves walking at frame 0, followed by a
						// 5 to 9 frame rest.
						bugPic=1;
						bugStopFrames=(int)((Math.random()*5.0)+5);
					}
					bugPic--;
				}
				else {
					bugPic++;				
				}
			}
			
			if(bugPic==numBugSpecialEffectPics-1) {
				hideWings=true;
			}
			
			c.restore();
		}

		void drawBackground(Canvas c, Rect r) {			
			// A null source rectangle draws the whole bitmap, stretched to the surface frame r.
			c.drawBitmap(background, null, r, mPaint);			
		}		
	}	
}

/*
 * Draws a horizontal tuning scale and lets the user drag it to pick a frequency. Three fields
 * drive the picture: mFreqValue is the committed frequency, and mMoveFreq is the one drawn at x
 * position mPosition, from which drawScaleLine lays ticks outward. Values below 6500 use the AM
 * limits and one unit per tick; others use the FM limits and ten units per tick, labelled in
 * hundreds. Touch works only after setState(true) and reports through the listener on release,
 * while setValue updates the display from outside, animating small AM changes on a Timer thread
 * under the view's lock.
 */
package com.brimevik.radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class TuneWheel extends View
{
     private static TuneWheel instance = null;
     
     //文字大小
     private static int TEXT_SIZE;
     
     //刻度的间距
     private static int ITEM_ONE_DIVIDER;

     private static int ITEM_MAX_HEIGHT;

     private static int ITEM_MID_HEIGHT;

     private float mDensity;
     
     //最低频点
     private int mMinFmFreq = 8750;
     //最高频点
     private int mMaxFmFreq = 10800;
     //步进大小
     private int mFmStep;
     //最低频点
     private int mMinAmFreq = 531;
     //最高频点
     private int mMaxAmFreq = 1602;
     //步进大小
     private int mAmStep;
     
     //拖动之前手指x轴的位置
     private int mPosition;
     //拖动之前手指x轴最终位置
     private int mPositionBak;
     
     //拖动之前的频率
     private int mFreqValue;
     
     //拖动过程的频率
     private int mMoveFreq;
     
     /**
      * Cached in onLayout and zero until the first layout, so the centre used by touch and drawing
      * is 0 before then.
      */
     private int mWidth;
     
     private int mHeight;

     /**
      * Called on release with no null check, so it must be set before touch is enabled with
      * setState.
      */
     private OnValueChangeListener mListener;
     
     /**
      * Starts false, so onTouchEvent returns false and leaves events unconsumed until
      * setState(true).
      */
     private boolean mState;

     /**
      * Steps still left in the running AM animation; each tick lowers it by one.
      */
     private int len = 0;
     /**
      * True once an animation timer has ticked and until it finishes or is cancelled; setValue
      * starts a new timer only while it is false.
      */
     private boolean second_time_setValue = false;
     // The timer of the latest small AM animation; setValue and its ticks hold this view's lock.
     private Timer mTimer;

     public TuneWheel(Context context, AttributeSet attrs )
     {
          super( context, attrs );
          setBackgroundDrawable( createBackground() );
          //使用我们自定义的属性来决定
          TypedArray typedArray = context.obtainStyledAttributes( attrs, R.styleable.TuneWheel );
          // These size fields are static, so every TuneWheel uses the attributes of the most
          // recently constructed one; 20, 12, 30 and 20 apply when an attribute is absent.
          TEXT_SIZE = typedArray.getInteger( R.styleable.TuneWheel_textSize , 20);
          ITEM_ONE_DIVIDER = typedArray.getInteger( R.styleable.TuneWheel_itemDivider , 12);
          ITEM_MAX_HEIGHT = typedArray.getInteger( R.styleable.TuneWheel_maxHight , 30);
          ITEM_MID_HEIGHT = typedArray.getInteger( R.styleable.TuneWheel_midHight , 20);
          typedArray.recycle();
          instance = this;
          mDensity = getContext().getResources().getDisplayMetrics().density;
     }

     /**
      * Every colour is transparent, so only the drawn ticks and labels are visible.
      */
     private GradientDrawable createBackground()
     {
          GradientDrawable bgDrawable = new GradientDrawable(
               GradientDrawable.Orientation.LEFT_RIGHT
               , new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.TRANSPARENT} );
          return bgDrawable;
     }
     
     public void setValueChangeListener(OnValueChangeListener listener)
     {
          mListener = listener;
     }

     @Override
     protected void onLayout( boolean changed, int left, int top, int right, int bottom )
     {
          // Cached because drawing and the touch maths read mWidth and mHeight rather than calling
          // the getters.
          mWidth = getWidth();
          mHeight = getHeight();
          Log.d("wheel_dbg", "wheel_dbg:mHeight::" + mHeight);
          super.onLayout( changed, left, top, right, bottom );
     }

     @Override
     protected void onDraw( Canvas canvas )
     {
          super.onDraw( canvas );
          drawScaleLine( canvas );
     }

     /**
      * Synchronized on the view, the same lock held by setValue and the animation ticks, so a tick
      * cannot change mFreqValue while an event is handled.
      */
     @Override
     public synchronized boolean onTouchEvent( MotionEvent event )
     {
          boolean consume = true;
          if(!mState)
               return false;
         
          final int action = event.getAction();
          int xPosition = (int) event.getX();

          switch( action )
          {
               case MotionEvent.ACTION_DOWN:
               {
                    // mPosition becomes the x where mMoveFreq is drawn, and mPositionBak keeps the
                    // press point to measure the drag against.
                    mPosition = xPosition;
                    mPositionBak = mPosition;
                    //当频率值在中波范围时，判断是否在左还是右边来增加减少频率值
                    if(mFreqValue < 6500)
                    {
                         //右边
                         if(mPosition > mWidth / 2)
                         {
                              // On AM each ITEM_ONE_DIVIDER pixels is one unit: with width 800,
                              // divider 12 and a touch at x 460, the offset is (460 - 400) / 12 =
                              // 5, so 1000 becomes 1005, the value whose tick sits under the
                              // finger.
                              mMoveFreq = mFreqValue + ( xPosition - mWidth / 2 ) / ITEM_ONE_DIVIDER;
                         }
                         //左边
                         else
                         {
                              mMoveFreq = mFreqValue - ( mWidth / 2 - xPosition ) / ITEM_ONE_DIVIDER;
                         }
                    }
                    //当频率值在调频范围时，判断是否在左还是右边来增加减少频率值
                    else
                    {
                         int freq_step;
                         int item_one_divider;
                         //右边
                         if(mPosition > mWidth / 2)
                         {
                              // A step of 5 halves the pixel spacing and counts 5 units per slot,
                              // keeping the same 10 units per ITEM_ONE_DIVIDER as the drawn FM
                              // ticks but finer: with divider 12, a 60 pixel offset gives 60 / 6 *
                              // 5 = 50, and any other step gives 60 / 12 * 10 = 50 as well.
                              if(( 5 == mFmStep) )
                              {
                                   freq_step = 5;
                                   item_one_divider = ITEM_ONE_DIVIDER / 2;
                              }
                              else
                              {
                                   freq_step = 10;
                                   item_one_divider = ITEM_ONE_DIVIDER;
                              }
                              mMoveFreq = mFreqValue + ( xPosition - mWidth / 2 ) / item_one_divider * freq_step;
                         }
                         //左边
                         else
                         {
                              if(( 5 == mFmStep) )
                              {
                                   freq_step = 5;
                                   item_one_divider = ITEM_ONE_DIVIDER / 2;
                              }
                              else
                              {
                                   freq_step = 10;
                                   item_one_divider = ITEM_ONE_DIVIDER;
                              }
                              mMoveFreq = mFreqValue - ( mWidth / 2 - xPosition ) / item_one_divider * freq_step;
                         }
                    }
               }
                    break;
               case MotionEvent.ACTION_UP:
               case MotionEvent.ACTION_CANCEL:
               {
                    // mMoveFreq and mPosition are left as they were, so the scale stays where the
                    // finger released it until setValue is called.
                    mPosition = xPosition;

                    int max_freq;
                    int min_freq;
                    
                    //当频率值在中波范围时，判断是否在左还是右边来增加减少频率值
                    if(mPositionBak > mPosition)
                    {                 
                         if(mFreqValue < 6500)
                         {
                              mFreqValue += (mPositionBak - mPosition) / ITEM_ONE_DIVIDER;
                              
                         }
                         else
                         {
                              int freq_step;
                              int item_one_divider;
                              if(( 5 == mFmStep))
                              {
                                   freq_step = 5;
                                   item_one_divider = ITEM_ONE_DIVIDER / 2;
                              }
                              else
                              {
                                   freq_step = 10;
                                   item_one_divider = ITEM_ONE_DIVIDER;
                              }
                              mFreqValue += (mPositionBak - mPosition) / item_one_divider * freq_step;
                         }
                    }
                    else
                    {
                         if(mFreqValue < 6500)
                         {
                              mFreqValue -= (mPosition - mPositionBak) / ITEM_ONE_DIVIDER;
                              
                         }
                         else
                         {
                              int freq_step;
                              int item_one_divider;
                              if(( 5 == mFmStep))
                              {
                                   freq_step = 5;
                                   item_one_divider = ITEM_ONE_DIVIDER / 2;
                              }
                              else
                              {
                                   freq_step = 10;
                                   item_one_divider = ITEM_ONE_DIVIDER;
                              }
                              mFreqValue -= (mPosition - mPositionBak) / item_one_divider * freq_step;
                         }
                    }

                    // The band is chosen from the new value, which is then clamped to that band's
                    // limits before the listener sees it.
                    if(mFreqValue < 6500)
                    {
                         min_freq = mMinAmFreq;
                         max_freq = mMaxAmFreq;
                    }
                    else
                    {
                         min_freq = mMinFmFreq;
                         max_freq = mMaxFmFreq;
                    }
                    
                    if(mFreqValue > max_freq)
                    {
                         mFreqValue = max_freq;
                    }
                    if(mFreqValue < min_freq)
                    {
                         mFreqValue = min_freq;
                    }
                    //调用手动调台回调方法
                    notifyValueChange();
                    break;
               }
               case MotionEvent.ACTION_MOVE:
               {
                    int max_freq;
                    int min_freq;
                    // Works on a copy, so a move never changes mFreqValue; the band limits come
                    // from the value before the move.
                    int tempvalue = mFreqValue;
                    
                    //当频率值在中波范围时，判断是否在左还是右边来增加减少频率值
                    if(mFreqValue < 6500)
                    {
                         min_freq = mMinAmFreq;
                         max_freq = mMaxAmFreq;
                    }
                    else
                    {
                         min_freq = mMinFmFreq;
                         max_freq = mMaxFmFreq;
                    }
                    // The drawn centre follows the finger while mMoveFreq stays fixed, so the tick
                    // touched at press stays under the finger.
                    mPosition = xPosition;
                    
                         if(mPositionBak > mPosition)
                         {
                              if(mFreqValue < 6500)
                              {
                                   tempvalue += (mPositionBak - mPosition) / ITEM_ONE_DIVIDER;

                              }
                              else
                              {
                                   int freq_step;
                                   int item_one_divider;
                                   if(( 5 == mFmStep))
                                   {
                                        freq_step = 5;
                                        item_one_divider = ITEM_ONE_DIVIDER / 2;
                                   }
                                   else
                                   {
                                        freq_step = 10;
                                        item_one_divider = ITEM_ONE_DIVIDER;
                                   }
                                   tempvalue += (mPositionBak - mPosition) / item_one_divider * freq_step;
                              }
                         }
                         else
                         {
                              if(mFreqValue < 6500)
                              {
                                   tempvalue -= (mPosition - mPositionBak) / ITEM_ONE_DIVIDER;

                              }
                              else
                              {
                                   int freq_step;
                                   int item_one_divider;
                                   if(( 5 == mFmStep))
                                   {
                                        freq_step = 5;
                                        item_one_divider = ITEM_ONE_DIVIDER / 2;
                                   }
                                   else
                                   {
                                        freq_step = 10;
                                        item_one_divider = ITEM_ONE_DIVIDER;
                                   }
                                   tempvalue -= (mPosition - mPositionBak) / item_one_divider * freq_step;
                              }
                         }
                         // Redraws only while the dragged value stays within the band; mPosition
                         // is updated either way and shows on the next redraw.
                         if(tempvalue >= min_freq && tempvalue <= max_freq)
                         {
                              postInvalidate();
                         }
                    
                    break;
               }
          }
          ;
          return consume;
     }
     
     /**
      * @param freq 需要设置的频点
      * 小幅度加减频率时有动画效果，慢慢减小len的值
      */
     public synchronized void setValue(int freq)
     {
    	 // On AM, a change of less than 10 from a nonzero value is animated one unit every 20 ms
    	 // on a Timer thread, which is why postInvalidate is used. Example: 1000 to 1005 takes
    	 // five ticks, at 0, 20, 40, 60 and 80 ms. A call that arrives while an animation runs
    	 // stops it and starts from the value reached. Any other value jumps at once and
    	 // recentres, and that path must run on the UI thread because it calls invalidate.
    	 if(mTimer!=null){
    		 mTimer.cancel();
    		 // Cancelling resets the flag, so the check below lets the replacement timer start.
    		 second_time_setValue=false;
    	 }
    	 // Measured from the current value, so after an interrupted animation it counts from the
    	 // value reached, not the original start.
    	 len = Math.abs(freq-mFreqValue);
    	 // Animation needs a nonzero current value, an AM target and a gap under 10; the first
    	 // call from 0, any FM target, a gap of 10 or more, or an equal value takes the else
    	 // branch. Example: 1000 to 1012 jumps at once.
    	 if(mFreqValue>0&&freq>mFreqValue&&len<10&&freq<6500){
    		 if(!second_time_setValue){
    		 // mTimer is set before scheduling, and each tick compares it with its own timer under
    		 // the lock, so a tick that was waiting when a newer call replaced the timer does
    		 // nothing.
    		 Timer timer=mTimer=new Timer();
      	    timer.schedule(new TimerTask() {

			@Override
			public void run() {
				synchronized(TuneWheel.this){
				// A newer setValue has stopped this timer.
				if(mTimer!=timer) return;
				second_time_setValue=true;
				mFreqValue += 1;
				// Each tick recentres the scale on the new value, which discards any drag offset.
				mPosition = mWidth / 2;
				mMoveFreq = mFreqValue;	
				len--;
				// When len reaches 0 the timer is cancelled and the flag cleared, so the next
				// small change can animate.
				if(len>0){
				}else{
					timer.cancel();
					second_time_setValue=false;
				}
	        	// The tick runs on the Timer thread, which is why it posts the redraw.
	        	postInvalidate(); 
				}
			}
    		 }, 0, 20);
    		 }
    	 }
    	 else if(mFreqValue>0&&freq<mFreqValue&&len<10&&freq<6500){
    		 if(!second_time_setValue){
    		 Timer timer=mTimer=new Timer();
      	    timer.schedule(new TimerTask() {

			@Override
			public void run() {
				synchronized(TuneWheel.this){
				if(mTimer!=timer) return;
				second_time_setValue=true;
				// Mirrors the rising case, counting down one unit per tick.
				mFreqValue -= 1;
				mPosition = mWidth / 2;
				mMoveFreq = mFreqValue;	
				len--;
				if(len>0){
				}else{
					timer.cancel();
					second_time_setValue=false;
				}
	        	postInvalidate(); 
				}
			}
    		 }, 0, 20);
    		 }
    	 }
    	 else{

 		 // Also the path for an equal value, which just recentres the scale and clears any offset
 		 // left by a drag.
 		 mFreqValue = freq;
 		 mPosition = mWidth / 2;
 		 mMoveFreq = mFreqValue;	
          invalidate();    	 
    	}
     }

     
     /**
     *@param min_fm_freq     fm最低页点
     *@param max_fm_freq     fm最高频点
     *@param fm_freq_step    fm步进大小
     *@param min_am_freq     am最低页点
     *@param max_am_freq     am最高频点
     *@param am_freq_step    am步进大小
     *@return 无返回值
     *@abstract 设置频点范围信息方法
     */
     public void setRangInfo(int min_fm_freq , int max_fm_freq , int fm_freq_step
                         ,int min_am_freq , int max_am_freq , int am_freq_step)
     {
          // The limits bound both the clamp on release and where drawScaleLine stops drawing
          // ticks; an FM step of 5 switches touch to half-slot steps.
          mMinFmFreq = min_fm_freq;
          mMaxFmFreq = max_fm_freq;
          mFmStep = fm_freq_step;
          
          mMinAmFreq = min_am_freq;
          mMaxAmFreq = max_am_freq;
          mAmStep = am_freq_step;
     }
     
     /**
     *@param state 是否允许触摸调台
     *@return 无返回值
     *@abstract 设置触摸状态
     */
     public void setState(boolean state)
     {
    	 mState = state;
     }
     
     private void notifyValueChange()
     {
          // mFreqValue is an int, widened to float for the listener.
          mListener.onValueChange( mFreqValue );
     }
     
     private void drawScaleLine( Canvas canvas )
     {
          canvas.save();
          int left_x ;
          int right_x ;
          
          int left_freq;
          int right_freq;

          // Both sides start at the centre tick; each loop pass moves one slot further out on each
          // side.
          left_x = mPosition;
          left_freq = mMoveFreq;
          
          right_x = mPosition;
          right_freq = mMoveFreq;
          
          Paint mPaint = new Paint(); 
          mPaint.setStrokeWidth(1);// 设置画笔粗细 
          mPaint.setColor(Color.WHITE); 
          TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
          textPaint.setTextSize( TEXT_SIZE * mDensity);
          textPaint.setColor(Color.WHITE);
          textPaint.setFakeBoldText(true);
          
          int width = (int) Layout.getDesiredWidth("0", textPaint);
          int text_type_x = 0;
          int text_int_length = 0;
          int len_temp = 0;
          
          int step_len = 0;
          
          //左右任一侧未超出宽度时循环
          while(left_x > 0 || right_x < mWidth)
          {
               //中波状态
               if(mMoveFreq < 6500)
               {
                    left_freq = mMoveFreq - len_temp;
                    right_freq = mMoveFreq + len_temp;
                    if(left_freq < mMinAmFreq)
                    {
                         left_x = 0;
                    }
                    else
                    {
                         left_x = mPosition - ITEM_ONE_DIVIDER * len_temp;
                    }
                    if(right_freq > mMaxAmFreq)
                    {
                         right_x = mWidth;
                    }
                    else
                    {
                         right_x = mPosition + ITEM_ONE_DIVIDER * len_temp;
                    }
               }
               //调频状态
               else
               {
                    // FM ticks are 10 units apart at the same ITEM_ONE_DIVIDER spacing.
                    left_freq = mMoveFreq - 10 * len_temp;
                    right_freq = mMoveFreq + 10 * len_temp;
                    if(left_freq < mMinFmFreq)
                    {
                         left_x = 0;
                    }
                    else
                    {
                         left_x = mPosition - ITEM_ONE_DIVIDER * len_temp;
                    }
                    if(right_freq > mMaxFmFreq)
                    {
                         right_x = mWidth;
                    }
                    else
                    {
                         right_x = mPosition + ITEM_ONE_DIVIDER * len_temp;
                    }
               }
               //中波状态判断刻度线是否为一条长线
               if(right_freq < 6500)
               {
                    // AM ticks on multiples of 10 are long and get a label; the rest are medium.
                    if(0 == right_freq % 10)
                    {
                         step_len = ITEM_MAX_HEIGHT;
                    }
                    else
                    {
                         step_len = ITEM_MID_HEIGHT;
                    }
               }
               //调频状态判断刻度线是否为一条长线
               else
               {
                    // FM ticks whose value mod 100 is 0 or 5 are long and get a label of the value
                    // divided by 100, so 9800 and 9805 both show 98.
                    if((0 == right_freq % 100) || ( 5 == right_freq % 100))
                    {
                         step_len = ITEM_MAX_HEIGHT;
                    }
                    else
                    {
                         step_len = ITEM_MID_HEIGHT;
                    }
               }
               
               int step_len_temp = 0;
               //中波状态判断刻度线是否为一条长线
               if(left_freq < 6500)
               {
                    if(0 == left_freq % 10)
                    {
                         step_len_temp = ITEM_MAX_HEIGHT;
                    }
                    else
                    {
                         step_len_temp = ITEM_MID_HEIGHT;
                    }
               }
               //调频状态判断刻度线是否为一条长线
               else
               {
                    if((0 == left_freq % 100) || ( 5 == left_freq % 100))
                    {
                         step_len_temp = ITEM_MAX_HEIGHT;
                    }
                    else
                    {
                         step_len_temp = ITEM_MID_HEIGHT;
                    }
               }

               if(left_x > 0)
               {
                    // Ticks rise from two thirds of the view height by the chosen length.
                    canvas.drawLine( left_x, 0 + ( mHeight * 2 / 3 )
                              , left_x, 0 + ( mHeight * 2 / 3 ) - step_len_temp , mPaint );
                    if(left_freq < 6500)
                    {
                         if(0 == left_freq % 10)
                         {
                              String mFreqstr = String.valueOf( left_freq );
                              int freq_str_size = mFreqstr.length();
       
                              // Centres the label on the tick, using the width of "0" times the
                              // number of characters, or starts it at x 0 when centring would
                              // cross the left edge. Example: a four-character label with "0" 10
                              // pixels wide, at x 100, starts at 100 - 20 = 80.
                              if(left_x > freq_str_size * width / 2)
                              {
                                   text_int_length = freq_str_size * width;
                                   text_type_x = left_x - text_int_length / 2;
                              }
                              else
                              {
                                   text_type_x = 0;
                              }
                              canvas.drawText( mFreqstr, text_type_x, mHeight * 4 / 5 + TEXT_SIZE , textPaint );
                         }
                    }
                    
                    else
                    {
                         if((0 == left_freq % 100) || ( 5 == left_freq % 100))
                         {
                              String mFreqstr = String.valueOf( left_freq / 100);
                              int freq_str_size = mFreqstr.length();
                              if(left_x > freq_str_size * width / 2)
                              {
                                   text_int_length = freq_str_size * width;
                                   text_type_x = left_x - text_int_length / 2;
                              }
                              else
                              {
                                   text_type_x = 0;
                              }
                              canvas.drawText( mFreqstr, text_type_x, mHeight * 4 / 5 + TEXT_SIZE , textPaint );
                         }
                    }
               }
               
               // The right side mirrors the left, with the same height and label rules.
               if(right_x < mWidth)
               {
                    canvas.drawLine( right_x, 0 + ( mHeight * 2 / 3 )
                              , right_x, 0 + ( mHeight * 2 / 3 ) - step_len , mPaint );
                    if(right_freq < 6500)
                    {
                         if(0 == right_freq % 10)
                         {
                              String mFreqstr = String.valueOf( right_freq );
                              int freq_str_size = mFreqstr.length();
       
                              if(right_x > freq_str_size * ( width ) / 2)
                              {
                                   text_int_length = freq_str_size * ( width );
                                   text_type_x = right_x - text_int_length / 2;
                              }
                              else
                              {
                                   text_type_x = 0;
                              }
                              canvas.drawText( mFreqstr, text_type_x, mHeight * 4 / 5 + TEXT_SIZE , textPaint );
                         }
                    }
                    else
                    {
                         if((0 == right_freq % 100) || ( 5 == right_freq % 100))
                         {
                              String mFreqstr = String.valueOf( right_freq / 100);
                              int freq_str_size = mFreqstr.length();
                              if(right_x > freq_str_size * ( width ) / 2)
                              {
                                   text_int_length = freq_str_size * ( width );
                                   text_type_x = right_x - text_int_length / 2;
                              }
                              else
                              {
                                   text_type_x = 0;
                              }
                              canvas.drawText( mFreqstr, text_type_x, mHeight * 4 / 5 + TEXT_SIZE , textPaint );
                         }
                    }
               }
               len_temp++;
          }
          canvas.restore();
     }
     
     /**
      * Receives the frequency after a touch release, already clamped to the band.
      */
     public static interface OnValueChangeListener
     {
          void onValueChange(float newValue);
     }


}

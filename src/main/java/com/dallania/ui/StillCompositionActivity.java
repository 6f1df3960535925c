/*
 * Shows a composition as a row of slide views inside a horizontal scroll view, one page wide each,
 * with a MediaPlayer for audio and a seek bar and label for its position. Taps, flings, the page
 * spinner and the end of playback all go through goToSlide, which limits the 1-based index, marks
 * the active slide, loads media for nearby slides and scrolls to the page. The slides and the
 * spinner are built in the onRetry callback of the stats request sent from onCreate, from the
 * composition's SequencedList. An ObjectAnimator calls setAnimValue over and over so the seek bar
 * and the current slide follow the player's position. onPause, onResume and onDestroy pause,
 * restart and release the animator, the player and the stats reporter.
 */
package com.dallania.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.core.CacheManager;
import app.core.StatsRequester;
import app.image2.ImageCache;
import app.image2.LoadListener;
import app.image2.LoadTask;
import app.image2.RequestQueue;
import app.image2.StatsReporter;
import app.model.Frame;
import app.model.SequencedList;
import app.model.Widget;
import app.billing.security.BillingSecurityException;
import app.webview.ScopedBaseFragment;
import app.webview.SlideView2;
import app.webview.StillCompositionHolder;
import app.session.GroupSet;
import app.config2.Message2;

import com.norvivel.esaacademy.R;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Listens to the page spinner, whose 0-based position is one less than the slide index.
 */
public class StillCompositionActivity extends ScopedBaseFragment implements AdapterView.OnItemSelectedListener
{
	//UI
	public LinearLayout titleLayout;
	public LinearLayout slideContainer;
	
	public SeekBar seekBar;
	public Spinner pageSpinner;
	public Button playPauseButton;
	public ProgressBar loadingBar;
	public TextView mediaLabel;
	public HorizontalScrollView slideScroll;
	public GestureDetector gestureDetector;
	public Handler uiHandler;
	//state
	public SequencedList slideList;
	public List<SlideView2> slides;
	public MediaPlayer mediaPlayer;
	public static final int NO_SLIDE_INDEX=0;
	/**
	 * Starts at -1, meaning no slide; onRetry sets it to 1 once slides exist, and from then on it
	 * is 1-based.
	 */
	public volatile int currentIndex=NO_SLIDE_INDEX-1;
	public SlideView2 currentSlide;
	public Widget composition;
	/**
	 * Nothing in this class assigns it, so goToSlide always compares new indexes against -1.
	 */
	public int lastPosition=-1;
	
	public ValueAnimator animator;
	public boolean wasPaused=false;
	
	public StatsReporter statsReporter;
	
	
	//threads
	public Runnable resizeTask=new Runnable()
	{
		
		@Override
		public void run()
		{
			resizeSlides(slideScroll.getWidth(),slideScroll.getHeight());
		}
	};
	
	/**
	 * index is 1-based, clamped to the slides once they exist, and screenWidth is the pixel width of
	 * one page. The scroll at the end runs even when the index is unchanged.
	 */
	public void goToSlide(int index,int screenWidth)
	{		
		// With 12 slides, index 0 becomes 1 and index 13 becomes 12; before onRetry builds slides,
		// no limit is applied.
		if(slides!=null)
			index=Math.max(1,Math.min(index,slides.size()));
		//now load
		if(currentIndex!=index)
		{
			// Example: index 7 against lastPosition -1 gives 7 - (-1) = 8, above 5, so the pending
			// media requests are dropped.
			if(Math.max(index,lastPosition)-Math.min(index, lastPosition)>5)
			{
				//clear out buffer when rapid changing
				RequestQueue.getInstance().drainQueue();
			}
			
			currentIndex=index;
				
			if(slides!=null)
			{
				int count=slides.size();
				if(currentIndex<=count)
				{
					loadingBar.setVisibility(View.VISIBLE);
					SlideView2 slideView=slides.get(Math.max(0,currentIndex-1));
					
					slideView.loadMedia();//should load first
					
					for(int x=0;x<count;x++)
					{
						SlideView2 slide=slides.get(x);
						if(currentIndex-1==x)
							slide.setActive(true);
						else
							slide.setActive(false);
						
						// Slides from one before the current one to four after it load and stay
						// visible. With currentIndex 4 (x = 3), x runs from 2 to 7 and every other
						// slide is hidden.
						if(x>=currentIndex-2 && x<currentIndex-1+5)
						{
							slide.loadMedia();
							slide.setSlideVisible(true);
						}
						else
						{
							//unload
							slide.setSlideVisible(false);
						}
					}
					this.currentSlide=slideView;
					
					if(!currentSlide.ready)
						mediaPlayer.stop();//the ready flag stops the player from continuing until it is ready
					// The spinner is null until onRetry builds it. Setting it here calls
					// onItemSelected, which does nothing because currentIndex-1 already equals the
					// position.
					if(pageSpinner!=null)
						pageSpinner.setSelection(currentIndex-1);
				}
			}
				
		}
		//scroll 
		slideScroll.smoothScrollTo((index-1)*screenWidth,0);
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The slide caches are cleared here and again in onDestroy, so each run starts and ends
		// empty.
		ImageCache.clearCache(this,"slide_snd");
		ImageCache.clearCache(this,"slide");
		
		// Android requires window features to be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stillcomposition);
				
		gestureDetector=new GestureDetector(this, new GestureListener());
		
		getIntent().getExtras();

		
		Message2 m=(Message2)scope;
		// Array order is group, eventType, type, confType, moduleType; index 4 is also the id used
		// to look up the composition.
		int[] serverSideModuleArgs=new int[] {m.group,m.eventType,m.type,m.confType,m.moduleType};
		GroupSet set=GroupSet.current;
		// Without a current group with a positive id, statsReporter stays null, and every use checks
		// for that.
		if(set!=null && set.userId>0)
			statsReporter=new StatsReporter(this, session,set.userId,serverSideModuleArgs[0],serverSideModuleArgs[1],serverSideModuleArgs[2],serverSideModuleArgs[3],serverSideModuleArgs[4]);
		
		loadingBar=(ProgressBar)this.findViewById(R.id.progressBarStill);
		uiHandler=new Handler();
		
		seekBar=(SeekBar)findViewById(R.id.mediaSeek);
		mediaLabel=(TextView)findViewById(R.id.mediaLabel);
		titleLayout=(LinearLayout)findViewById(R.id.titleLayout);
		playPauseButton=(Button)findViewById(R.id.mediaPlayPause);
		playPauseButton.setBackgroundResource(android.R.drawable.ic_media_play);
		
		LinearLayout slideFrame=(LinearLayout)findViewById(R.id.slideFrame);
		slideScroll=new HorizontalScrollView(this)
		{
			@Override
			public boolean onTouchEvent(MotionEvent ev)
			{
				//gestures are interpreted here, the scrollview does not scroll by itself
				gestureDetector.onTouchEvent(ev);
				return false;
			}			
			@Override
			public void onScrollChanged(int l, int t, int oldl,int oldt)
			{
			}
			@Override
			public void onLayout(boolean changed, int l, int t,int r, int b)
			{
				super.onLayout(changed, l, t, r, b);
				
				HorizontalScrollView sv=StillCompositionActivity.this.slideScroll;
				// Every layout pass snaps back to the current page, since the scroll view does not
				// scroll by touch.
				sv.scrollTo((currentIndex-1)*getWidth(), 0);
			}
		};
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		slideScroll.setLayoutParams(params);
		slideFrame.addView(slideScroll);
		slideContainer=new LinearLayout(this)
		{

		};
		slideContainer.setOrientation(LinearLayout.HORIZONTAL);
		// WRAP_CONTENT width lets the row grow by one page-wide slide for each slide added.
		params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		slideContainer.setLayoutParams(params);
		slideScroll.addView(slideContainer);
		
		playPauseButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				if(mediaPlayer==null)
					return;
				
				if(mediaPlayer.isPlaying())
				{
					mediaPlayer.pause();
					playPauseButton.setBackgroundResource(android.R.drawable.ic_media_play);
				}
				else
				{
					// A source that reports no positive duration is not started, and the button
					// keeps its play icon.
					if(mediaPlayer.getDuration()<=0)
						return;
					if(!currentSlide.ready)
						return;
					mediaPlayer.start();
					playPauseButton.setBackgroundResource(android.R.drawable.ic_media_pause);
				}	
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{	
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser)
			{
				if(fromUser)
				{
					if(mediaPlayer!=null)
						mediaPlayer.seekTo(progress);
				}
				if(currentSlide==null)
					return;
				// Example: progress 125000 ms gives 125 s, 2 minutes and 5 s, shown as "002:05
				// 004/012" for sequence 3 of 12 slides.
				int seconds=progress/1000;
				int minutes=(int) Math.floor(seconds/60.0);
				seconds-=minutes*60;
				String format="%03d:%02d %03d/%03d";
				String formattedString=String.format(Locale.ENGLISH,format,minutes,seconds,currentSlide.getSlide().sequence+1,slideList.valueCount());
				mediaLabel.setText(formattedString);
			}
		});
		
		// ObjectAnimator sets "animValue" through setAnimValue, running from 0 to 18 every second
		// without end. setAnimValue ignores the value and only uses each call to read the player.
		// onResume starts it.
		animator=ObjectAnimator.ofInt(this, "animValue",new int[]{0,18});
		animator.setRepeatMode(ObjectAnimator.RESTART);
		animator.setRepeatCount(ObjectAnimator.INFINITE);
		animator.setDuration(1000);
		
		mediaPlayer=new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				//move to next slide
				if(slides!=null)
				{
					// On the last slide, goToSlide keeps the index at the count and only scrolls
					// again.
					goToSlide(currentIndex+1,slideScroll.getWidth());
				}	
			}
		});
		
		try
		{	
			// If this lookup fails, onCreate stops here, after the animator and player are
			// created.
			composition=(Widget)CacheManager.getInstance().modules.findById(serverSideModuleArgs[4]);
		}
		catch (BillingSecurityException e)
		{
			e.printStackTrace();
			return;
		}
		
		// getInstance is called so that the static instance field exists before it is used on the
		// next line.
		StatsRequester.getInstance();
		// Of these callbacks only onRetry has a body; it builds the slides, so slides stays null
		// until it runs.
		StatsRequester.instance.send(this.getApplicationContext(), session,new Message2(serverSideModuleArgs[0], serverSideModuleArgs[1],serverSideModuleArgs[2], serverSideModuleArgs[3], serverSideModuleArgs[4]), "still", new LoadListener()
		{
			
			@Override
			public void onStarted(LoadTask request)
			{}
			@Override
			public void onRetry(LoadTask request)
			{

				final SequencedList list=(SequencedList) composition.findComponent(SequencedList.class);
				slideList=list;
				slideScroll.setFillViewport(true);

				slides=new ArrayList<SlideView2>();

				int count=list.valueCount();
				// Set before any slide is shown so onLayout and goToSlide see the first page.
				currentIndex=1;

				for(int x=0;x<count;x++)
				{
					Frame frame=(Frame) list.getValue(x);
					SlideView2 slide=new SlideView2(StillCompositionActivity.this,session,frame,new StillCompositionHolder(StillCompositionActivity.this));
					slides.add(slide);
										
					slideContainer.addView(slide);
		
					resizeSlides(slideScroll.getWidth(),slideScroll.getHeight());
				}
				
				// With no frames, currentSlide and pageSpinner stay null, so setAnimValue, the
				// label and the spinner steps do nothing.
				if(slides.size()==0)
					return;
				
				currentSlide=slides.get(0);
				currentSlide.loadMedia();
				//current slide
				
				if(slides.size()>1)
				{
					slides.get(1).loadMedia();//pre-load the 2nd slide
					slides.get(1).setSlideVisible(true);
				}
				if(slides.size()>2)
				{
					slides.get(2).loadMedia();//pre-load the 3rd slide
					slides.get(2).setSlideVisible(true);
				}
				currentSlide.setSlideVisible(true);
				
				pageSpinner=new Spinner(StillCompositionActivity.this);
				LinearLayout playbackLayout=(LinearLayout)findViewById(R.id.mediaplaybacklayout);
				ArrayList<Integer> pageNumbers=new ArrayList<Integer>();
				int total=slides.size();
				// Page numbers run from 1 to the slide count, so spinner position p shows page
				// p+1.
				for(int x=1;x<=total;x++)
				{
					pageNumbers.add(x);
				}
				ArrayAdapter<Integer> adapter=new ArrayAdapter<Integer>(StillCompositionActivity.this,R.layout.dark_spinner,pageNumbers);
				adapter.setDropDownViewResource(R.layout.dark_spinner_cell);
				playbackLayout.addView(pageSpinner);
				pageSpinner.setAdapter(adapter);
				// The spinner reports its first selection, position 0, and onItemSelected ignores
				// it because currentIndex is already 1.
				pageSpinner.setOnItemSelectedListener(StillCompositionActivity.this);
			}
			
			@Override
			public void onRejected(LoadTask request)
			{}
			

			@Override
			public void onProgress(LoadTask request)
			{}
			
			@Override
			public void onError(LoadTask request)
			{}
			
			@Override
			public void onDecoded(LoadTask request)
			{}
			
			@Override
			public void onComplete(LoadTask request)
			{}

			@Override
			public void onCancelled(LoadTask request)
			{}
			
			
		});
		
		Button doneButton=(Button)findViewById(R.id.mediaPlaybackDone);
		doneButton.setVisibility(View.VISIBLE);
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Same result as onBackPressed: code 65536 with this activity's own intent.
				StillCompositionActivity.this.setResult(65536, getIntent());
				StillCompositionActivity.this.finish();				
			}
		});
		//keep screen on during activity
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		ImageCache.clearCache(this,"slide");
		ImageCache.clearCache(this,"slide_snd");
		RequestQueue.getInstance().drainQueue();
		
		if(slides!=null)
			slides.clear();
	
		if(statsReporter!=null)
			statsReporter.terminate();
		// The player is stopped, reset and released, then set to null, so later setAudioSource
		// calls return early.
		mediaPlayer.stop();
		animator.cancel();
		mediaPlayer.reset();
		mediaPlayer.release();
		mediaPlayer=null;	
	}
	@Override
	public void onPause()
	{
		super.onPause();
		
		mediaPlayer.pause();
		animator.cancel();
		
		if(statsReporter!=null)
			statsReporter.pause();
		
		wasPaused=true;
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Cancelling first means the animator is never started twice and each resume starts again
		// from 0.
		animator.cancel();
		animator.start();
		
		// The stats reporter is resumed only after a real pause, not on the first resume.
		if(wasPaused)
		{
			wasPaused=false;
			if(statsReporter!=null)
				statsReporter.resume();
		}
	}
	
	public void setAudioSource(InputStream file)
	{
		if(mediaPlayer==null)
			return;
		
		try
		{
			// The stream is cast to FileInputStream for its file descriptor; any failure, a failed
			// cast included, is printed, and the seek bar is still set from whatever duration the
			// player reports.
			mediaPlayer.setDataSource(((FileInputStream)file).getFD());
			mediaPlayer.prepare();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// The seek bar range is in milliseconds, the same unit as seekTo and the positions from
		// setAnimValue.
		seekBar.setMax(mediaPlayer.getDuration());
	}
	
	/**
	 * Set by the "animValue" animator: the seek bar and the current slide's arrow follow the
	 * player's position.
	 */
	public void setAnimValue(int value)
	{
		if(currentSlide==null)
			return;
		int ms=mediaPlayer.getCurrentPosition();
		seekBar.setProgress(ms);
		currentSlide.setTime(ms);
	}
	
	public void resizeSlides(int width,int height)
	{
		if(this.slides==null)
			return;
		for(SlideView2 slide : this.slides)
		{
			// Each slide gets the full scroll view size, so one slide fills one page, which the
			// scroll math in goToSlide and onLayout relies on.
			LinearLayout.LayoutParams iParams=new LinearLayout.LayoutParams(width,height);
			
			slide.setLayoutParams(iParams);
		}
		slideContainer.requestLayout();
		slideScroll.requestLayout();
	}
	
	@Override
	public void onBackPressed()
	{
		setResult(65536, getIntent());
		super.onBackPressed();	
	}
	
	public class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapUp(MotionEvent event)
		{
			//left quarter goes back, right quarter goes forward, the middle toggles the title
			float x=event.getRawX();
			// Example: width 1080 gives 270, so taps left of 270 go back, taps right of 810 go
			// forward and the rest toggle the title.
			int quarterWidth=StillCompositionActivity.this.slideScroll.getWidth()/4;
			if(x<quarterWidth)
			{
				StillCompositionActivity.this.goToSlide(StillCompositionActivity.this.currentIndex-1, StillCompositionActivity.this.slideScroll.getWidth());
			}
			else
			{
				if(x>(quarterWidth*3))
				{
					StillCompositionActivity.this.goToSlide(StillCompositionActivity.this.currentIndex+1, StillCompositionActivity.this.slideScroll.getWidth());
				}
				else
				{
					StillCompositionActivity.this.titleLayout.setVisibility((StillCompositionActivity.this.titleLayout.getVisibility()==View.VISIBLE)? View.INVISIBLE : View.VISIBLE);
				}
			}
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2,float velocityX, float velocityY)
		{
			try
			{
				
				// A fling of more than 120 px to the left, faster than 100 px per second, moves
				// forward; the same to the right moves back.
				if(event1.getX()-event2.getX()>120 && Math.abs(velocityX)>100)
				{
					
					StillCompositionActivity.this.goToSlide(StillCompositionActivity.this.currentIndex+1, StillCompositionActivity.this.slideScroll.getWidth());
				}
				else
				{
					if(event2.getX()-event1.getX()>120 && Math.abs(velocityX)>100)
					{
						StillCompositionActivity.this.goToSlide(StillCompositionActivity.this.currentIndex-1, StillCompositionActivity.this.slideScroll.getWidth());
					}
				}
			}
			catch(Exception e)
			{}
			return true;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{	
		// Touches that reach the activity go through the same gesture detector as the scroll view.
		return gestureDetector.onTouchEvent(event);
	}
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		
		// Removing before posting means quick repeated changes lead to a single resize, 100 ms
		// after the last one.
		uiHandler.removeCallbacks(resizeTask);
		uiHandler.postDelayed(resizeTask, 100);
	}
	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
	{
		// Skipping the current page stops the loop with the setSelection call in goToSlide.
		if((currentIndex-1)!=position)
		{
			goToSlide(position+1, slideScroll.getWidth());
		}
	}
	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}
}

/*
 * Shows a poster split into regions in a zoomable view and lets the user move between regions from
 * a side drawer, action-bar navigation and previous/next menu items. onCreate looks up the poster
 * widget, its thumbnail and its region list from the cache manager, builds the drawer menu and the
 * poster view, then starts loading with three callbacks that update the progress label, hide
 * progress and zoom. Every region change sets the view's current region and runs zoomToRegionTask.
 * Its animation reports to messageHandler, which adds or removes a video player over the region.
 * posterSession, when present, logs events and follows the activity lifecycle.
 */
package com.dallania.ui;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.config2.Message2;
import app.config2.WeakHandler;
import app.core.CacheManager;
import app.image2.ImageCache;
import app.image2.RequestQueue;
import app.image2.StatsReporter;
import app.model.AttributeList;
import app.model.Region;
import app.model.Thumbnail;
import app.model.UrlGroup;
import app.model.Widget;
import app.billing.security.BillingSecurityException;
import app.session.GroupSet;
import app.webview.PosterView;
import app.webview.PosterCompositionListener;
import app.player.control.SlideViewer;
import app.webview.ScopedBaseFragment;
import app.webview.LongPressView;

import com.google.android.material.navigation.NavigationView;
import com.norvivel.esaacademy.R;

import java.util.concurrent.Callable;

public class EPosterCompositionActivity extends ScopedBaseFragment implements ActionBar.OnNavigationListener {

    public static final int defaultIndex = 0;

	public Widget posterSource = null;
    public UrlGroup regionList = null;
    public Thumbnail posterInfo = null;
    public FrameLayout videoContainer;

    public PosterView posterView = null;
	public ProgressBar progressBar;
	public TextView progressText;
	public Handler messageHandler;
	public SlideViewer videoRenderer;
	/**
	 * Index of the region whose video is currently shown; reset to -1 when that video is removed.
	 */
	public int currentSlideIndex;
    public androidx.appcompat.app.ActionBar mActionBar;
    public DrawerLayout drawerLayout;
    public StatsReporter posterSession;

    // Callbacks handed to the poster view while it loads.

	public Callable<Void> renderingTitleTask = new Callable<Void>() {
		// Puts the localized rendering label into the progress text, prefixed with seven newlines.
		public Void call() {
			Resources resources = getResources();
			String renderingText = resources.getString(R.string.eposter_rendering);
			progressText.setText("\n\n\n\n\n\n\n"+renderingText+" ...");
			return null;
		}
	};

	public Callable<Void> hideProgressTask = new Callable<Void>() {
		// Event 0 logged here is the same code the handler logs for a zoom to the whole poster,
		// where the region index is -1.
		public Void call() {
			progressText.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
            if (posterSession != null) posterSession.logEvent(0);
			return null;
		}
	};

	public Callable<Void> zoomToRegionTask = new Callable<Void>() {
		public Void call() {
			// Before the poster has loaded this task does nothing and returns null.
			if (posterView.loaded) {
				posterView.setStopDrawingMask(false);
                // The default target is the whole poster: centred on the source image and scaled
                // to fit, never above 1. Example: a 1000x800 view and a 2000x4000 source give 0.5
                // from the width, but 0.5*4000=2000 exceeds 800, so the scale becomes
                // 800/4000=0.2.
                float centerX = (posterView.getSWidth()/2);
                float centerY = (posterView.getSHeight()/2);
                PointF center = new PointF(centerX, centerY);
                float scale = Math.min(1f, (float) posterView.getWidth() / posterView.getSWidth());
                if (scale * posterView.getSHeight() > posterView.getHeight()) {
                    scale = Math.min(1f, (float) posterView.getHeight() / posterView.getSHeight());
                }

                Region region = posterView.getCurrentRegion();
                // With a region selected, the centre comes from its edges with integer halving,
                // for example left 100, right 301 gives width 201 and centre x 100+100=200. The
                // fit scale uses the region's width and height fields instead.
                if (region != null) {
                    int left = region.left;
                    int width = region.right - left;
                    centerX = (width / 2) + left;
                    int top = region.top;
                    int height = region.bottom - top;
                    centerY = (height / 2) + top;
                    center = new PointF(centerX, centerY);
                    scale = Math.min(1f, (float) posterView.getWidth() / region.width);
                    if (scale * region.height > posterView.getHeight()) {
                        scale = Math.min(1f, (float) posterView.getHeight() / region.height);
                    }
                }

				LongPressView view = posterView;
				LongPressView.ZoomAnimation animation;
				if (!view.isReady()) {
					animation = null;
				}
				else {
					// ZoomAnimation is an inner class of LongPressView, so it is created through
					// the view instance.
					animation = view.new ZoomAnimation(scale, center, null);
				}
				// Until the view has a size it is not ready, so there is nothing to zoom yet.
				if (animation == null) return null;
				animation.duration = 500L;
				animation.messageHandler = messageHandler;
				// The handler receives the region index, or -1 for the whole poster, and reads it
				// back from arg1.
				animation.messageArg = (region != null) ? region.index : -1;
				animation.setEasing(2);
				animation.stopDrawingMask = false;
				animation.start();

			}
			return null;
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState){
   	 	super.onCreate(savedInstanceState);
        setContentView(R.layout.postercomposition);
        // The widget and thumbnail are found by the module and conference ids held in scope. A
        // BillingSecurityException returns before any view, handler or menu is built.
        try {
            posterSource = (Widget) CacheManager.getInstance().modules.findById(((Message2) scope).moduleType);
            posterInfo = (Thumbnail) CacheManager.getInstance().presentations.findById(((Message2) scope).confType);
            regionList = (UrlGroup) posterSource.findComponent(UrlGroup.class);
        }
        catch (BillingSecurityException e){
            e.printStackTrace();
            return;
        }
       

        // WeakHandler keeps the activity in ref, so each message first checks that the activity
        // still exists.
        messageHandler = new WeakHandler<EPosterCompositionActivity>(this) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                EPosterCompositionActivity outer = ref.get();
                if (outer == null) return;
                int what = message.what;

                switch (what) {
                    // Logs the region index plus one. For a video region with at least one layer,
                    // and only while no video is shown, it builds one SlideViewer inside a new
                    // container on the poster frame and positions it over the region.
                    case 2: {
                        int id = message.arg1;
                        if (outer.posterSession != null) outer.posterSession.logEvent(id + 1);
                        if (id >= 0) {
                            Region region = (Region) outer.regionList.getValue(id);
                            String title = region.title;
                            AttributeList layers = region.layers;
                            if (region.type.equals("video") && layers != null && layers.valueCount() > 0) {
                                if (outer.videoRenderer == null) {
                                    outer.videoContainer = new FrameLayout(outer);
                                    SlideViewer video = new SlideViewer(outer, layers, new PosterCompositionListener(outer), outer.config.getAgent(outer));
                                    FrameLayout frame= (FrameLayout) outer.findViewById(R.id.posterFrameLayout);
                                    frame.addView(outer.videoContainer);
                                    int offset = video.startSlide;
                                    // startSlide counts from 1, so a value of 3 seeks to segment
                                    // 2, and 0 leaves the player at its start.
                                    if (offset > 0){
                                        video.playerController.seekToSegment(offset - 1);
                                    }
                                    video.bottomBar.setGallerySlides(video.playerController.segments);
                                    outer.videoRenderer = video;
                                    outer.currentSlideIndex = id;
                                    outer.videoContainer.addView(video);
                                    outer.layoutVideoOverRegion();
                                }
                            }
                        }
                    }
                    break;
                    // Removes and releases the video only when the message names a different
                    // region than the one playing. A message for the same region leaves it
                    // running.
                    case 3: {
                        int id = message.arg1;

                        if (id >= 0) {
                            Region region = (Region) outer.regionList.getValue(id);
                            String title = region.title;
                            if (outer.videoRenderer != null) {
                                if (outer.currentSlideIndex != id) {
                                    FrameLayout frame = (FrameLayout) outer.findViewById(R.id.posterFrameLayout);
                                    frame.removeView(outer.videoContainer);
                                    outer.videoRenderer.release();
                                    outer.videoRenderer = null;
                                    outer.currentSlideIndex = -1;
                                }
                            }
                        }

                    }
                    break;
                }
            }
        };

		// The "eposter" image cache is cleared both here and in onDestroy, so each viewing starts
		// and ends with it empty.
		ImageCache.clearCache(this, "eposter");
		
		mActionBar = getSupportActionBar();
		mActionBar.setIcon(new ColorDrawable(0));
		mActionBar.setTitle(posterInfo.title);
		// Each call changes only the bits in its mask: show the title, clear the logo, turn
		// home-as-up on.
		mActionBar.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_TITLE, androidx.appcompat.app.ActionBar.DISPLAY_SHOW_TITLE);
		mActionBar.setDisplayOptions(0, androidx.appcompat.app.ActionBar.DISPLAY_USE_LOGO);
		mActionBar.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP, androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP);
        
        // Drawer

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_section);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                boolean retVal = true;

                // Region items are in group 2 with item id equal to region index plus one. The
                // poster title item (group 1, id 0) clears the region so the zoom fits the whole
                // poster, and in that case the drawer stays open.
                if (menuItem.getGroupId() == 2) {
                    //Region is in list offset 1 by poster title
                    int id = menuItem.getItemId() - 1;
                    posterView.setCurrentRegion((Region)regionList.getValue(id));
                    try {
                        zoomToRegionTask.call();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }

                    drawerLayout.closeDrawers();
                }
                else {
                    posterView.setCurrentRegion(null);
                    try {
                        zoomToRegionTask.call();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                return retVal;

            }
        });

        Menu menu = navigationView.getMenu();
        menu.add(1, 0, 0, posterInfo.title);

         // add menu item for each region
        Resources resources = getResources();
        String sectPrefix =  resources.getString(R.string.eposter_section);
        for (int i = 0; i < regionList.valueCount(); i++) {
            int j = i + 1;
            // Labels are numbered from 1, for example "prefix 1: title" for region 0, and padded
            // with spaces to at least 300 characters. Longer labels are left as they are.
            StringBuilder sb = new StringBuilder(sectPrefix+ " "+ j +": "+((Region) regionList.getValue(i)).title);
            while (sb.length()<300) {
                sb.append(" ");
            }
            menu.add(2, j, j, sb.toString());
        }

		progressBar = (ProgressBar)findViewById(R.id.progressBarPoster);
		progressText = (TextView)findViewById(R.id.txtProgressPoster);
		
		// Every redraw, including those during pans and zooms, re-lays the video container so it
		// follows the region on screen.
		posterView = new PosterView(this, session) {
			// Override onDraw and use it to lay the video if visible
            @Override
            public void onDraw(Canvas canvas) {
            	super.onDraw(canvas);
            	layoutVideoOverRegion();
            }
		};
		posterView.setUserHandler(messageHandler);

		FrameLayout frame= (FrameLayout) findViewById(R.id.posterFrameLayout);
		// Index 0 places the poster beneath the frame's other children, including the video
		// container added later.
		frame.addView(posterView, 0);
		
		posterView.progressBar = progressBar;
		posterView.progressText = progressText;

        GroupSet current = GroupSet.current;
        // posterSession stays null unless the current group id is positive. Its every use, here and
        // in the loading and zoom callbacks, checks for that case.
        if (current != null && current.userId > 0){
            posterSession = new StatsReporter(this, session, current.userId,
                    scope.group,
                    ((Message2) scope).eventType,
                    scope.getType(),
                    ((Message2) scope).confType,
                    ((Message2) scope).moduleType);
        }

		Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (regionList != null) {
            // Loading starts only with a region list. The three callbacks are passed in the order
            // rendering label, hide progress, zoom.
            posterView.loadPoster(regionList, renderingTitleTask, hideProgressTask, zoomToRegionTask);
        }

    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass on the call and zoom to current region selection after a delay
     	CountDownTimer timer = new CountDownTimer(400, 400) {

     	     public void onTick(long millisUntilFinished) {
     	     }

     	     public void onFinish() {
     	    	try {
                    zoomToRegionTask.call();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
     	     }
     	}.start();

    }
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        super.onCreateOptionsMenu(menu);
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.poster_viewer_menu, menu);
	        return true;
	    }

	 @Override
	 public boolean onNavigationItemSelected(int itemPosition,
			long itemId) {
		 // Position 0 means the whole poster and position n means region n-1. Returns true only
		 // when the zoom ran without an exception.
		 boolean retVal = false;
		 if (regionList!= null && posterView != null && posterView.loaded) {
			 Region region = null;
			 if (itemPosition != 0) {
				 region =  (Region)regionList.getValue(itemPosition-1);
			 }
			 posterView.setCurrentRegion(region);
			 try {
		         zoomToRegionTask.call();
		         retVal = true;
			 }
	         catch (Exception e){
	                e.printStackTrace();
	         }
		    
		 }
		 
		 return  retVal;
	 }
	 
	 @Override
	 public void onBackPressed() {
		 // Uses the same result code as the home button path in onOptionsItemSelected.
		 this.setResult(65536, this.getIntent());
		 super.onBackPressed();
		 finish();
	 }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		// Get the current region and move to the selected region in response
	    // to menu selections
		int regionIndex = -1;
		// With 5 regions: previous from no region goes to index 4, and previous from index 0
		// leaves nextRegion null, which is the whole poster. Next from no region uses index
		// -1+1=0, and next from index 4 is null. Any item not handled below, home included, also
		// leaves nextRegion null and zooms out.
		Region currentRegion = posterView.getCurrentRegion();
		if (currentRegion != null) {
			regionIndex = currentRegion.index;
		}
		if (item.getItemId() == android.R.id.home) {
			this.setResult(65536, this.getIntent());
			this.finish();
		}
		Region nextRegion = null;
	 	switch (item.getItemId()) { 
	 	 	case R.id.prev_region:
	 	 		
	 	 		if (currentRegion == null) {
	 	 			nextRegion = (Region)regionList.getValue(regionList.valueCount()-1);
	 	 		}
	 	 		else {
	 	 			if (regionIndex != 0) {
	 	 				nextRegion = (Region)regionList.getValue(regionIndex-1);
	 	 			}
	 	 		}
	 			break;
	 	 	case R.id.next_region:
	 	 		if (regionIndex != (regionList.valueCount()-1)) {
	 	 			
	 	 			nextRegion = (Region)regionList.getValue(regionIndex+1);
	 	 		}
	 			break; 
	 	 	 case R.id.menu_poster:
	 	 		if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
	 	 			drawerLayout.closeDrawers();
	 	 		}
	 	 		else {
	 	 			drawerLayout.openDrawer(Gravity.RIGHT);
	 	 		}
	 	 		// Toggling the drawer returns early so the current region and zoom stay unchanged.
	 	 		return true;
	 	 	default:
	 	 	 break;
	 	 	}
	 	 
	 	posterView.setCurrentRegion(nextRegion);
	 	try {
	         zoomToRegionTask.call();
	    }
	    catch (Exception e){
	        e.printStackTrace();
	        return false;
	    }
	 	return super.onOptionsItemSelected(item);
	 }
	 
	 @Override
     public void finish() {
        // The stats session is terminated on every finish path, both back and home, before the
        // activity closes.
        if( posterSession!=null) {
            posterSession.terminate();
        }
		super.finish();
	 }
	
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        // Releases any video player still shown, then drains the shared image request queue.
	        if (videoRenderer != null) videoRenderer.release();
	    	ImageCache.clearCache(this, "eposter");
	        RequestQueue.getInstance().drainQueue();
	    }
	
	    @Override
	    public void onPause() {
	        super.onPause();
	        // The stats session is paused and resumed together with the activity.
	        if(posterSession!=null) {
                posterSession.pause();
            }
	    }

	    @Override
	    public void onResume() {
	        super.onResume();
	        if(posterSession!=null) {
                posterSession.resume();
            }
	    }
	    
	    /**
	     * Maps the current region's source rectangle to view coordinates and sizes the video
	     * container to it with margins. For example, corners mapping to (50,25) and (150,75) give
	     * a 100x50 container at top 25 and left 50. With no video or no region it does nothing.
	     */
	    public final void layoutVideoOverRegion() {
        	if (videoRenderer != null) {
        		Region region = posterView.getCurrentRegion();
        		if (region == null) return;
        		// Get Screen Coords
        		PointF topLeft = posterView.sourceToViewCoord(new PointF(region.left, region.top));
        		PointF bottomRight = posterView.sourceToViewCoord(new PointF(region.left+region.width, region.top+region.height));
        		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(bottomRight.x-topLeft.x), (int)(bottomRight.y-topLeft.y));
        		params.topMargin = (int)topLeft.y;
        		params.leftMargin = (int)topLeft.x;
        		videoContainer.setLayoutParams(params);
        	}

        }
}

/*
 * The main activity for the multinav entry point, hosting a navigation web view plus, on tablets,
 * a second content web view beside it in a split layout. On phones contentWebView is the same
 * object as webView, so every identity check between them decides whether tablet-only work runs.
 * setupContent creates the views. onCreate then fixes the orientation, sets up the drawer, loads
 * the home page through showBrowser, handles a gateway intent, posts the Firebase token in the
 * background and builds the toolbar. Lifecycle events such as back, start, module close, window
 * close and notifications are dispatched to the web views by name, while page and module callbacks
 * toggle the progress and retry layouts.
 */
package com.dallania.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Space;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.drawerlayout.widget.DrawerLayout;

import app.config2.AppConfig;
import app.config2.GroupInfo;
import app.config2.Message2;
import app.config2.MessageBase;
import app.config2.ScanResultHandler;
import app.config2.UrlBuilder;
import app.model.Widget;
import app.util.AppUtils;
import app.webview.BaseWebActivity;
import app.webview.BridgeWebView;
import app.webview.MultinavClickListener;
import app.webview.NativeCallbacks;
import app.webview.NavClickListener;
import app.webview.PosterCallbacks;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.norvivel.esaacademy.R;
import com.dallania.firebase.MWCFirebaseMessagingService;
import com.dallania.ui.viewer.MWCViewerActivity;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;

/* 
	MultinavActivity

	Android application activity class for the multinav entry point.  
	Manages loading the global navigation controller (menu system) WebViews and module composition web views.
*/
public class MultinavActivity  extends BaseWebActivity  implements PopupMenu.OnMenuItemClickListener, PosterCallbacks {	
	/**
	 * Only a tablet gets a separate instance; code that must run only with two views compares it
	 * to webView.
	 */
	public BridgeWebView contentWebView = null; // On phones this is the same as webView
	public RelativeLayout webViewLayout = null;
	/**
	 * On tablets this is the content panel layout; on phones it is mainLayout.
	 */
	public ViewGroup contentContainer = null;

	public LinearLayout browseLayout = null;
	public LinearLayout mainLayout = null;

	/**
	 * Both layouts come from the inflated layout and are shown or hidden by visibility, never
	 * added or removed.
	 */
	public LinearLayout progressLayout = null;
	public LinearLayout retryLayout = null;

	/**
	 * Assigned in onCreate; toggleDrawer and the drawer item listener rely on it.
	 */
	public DrawerLayout drawerLayout;
	
	@Override
	public void reportModuleClosed( MessageBase message){
		super.reportModuleClosed( message);
		// On phones the single view is also the content view, so there is nothing extra to notify.
		if( webView != contentWebView && contentWebView != null){ 
			HashMap<String,Object> bundle = new HashMap<String,Object>();
			// Should this be the module type or the media type?			
			if( !message.isMultiple()){
				Message2 m = (Message2)message;		
				bundle.put("cm_id",new Integer(m.moduleType));
				bundle.put("c_id",new Integer(m.confType));	
			}else{
				bundle.put("cm_id",new Integer(0));
				bundle.put("c_id",new Integer(0));					
			}	
			contentWebView.dispatch( "onCloseModule", new HashMap[]{ bundle});
		}
	}
	
	
	/**
	 * Any URL containing "data:text/html" is not loaded at all.
	 */
	public void openUrl( String url ) {
		if( url.contains("data:text/html")) return;
		webView.loadUrl( url );
		if( url.contains("data:text/html")){
		}		
	}
	
	//----------------------------------------------------------------------------------------------		
	public void showBrowser( boolean showOverlay) {
			dismissOverlays();
			
			// A freshly created view is blanked in both frames before loading; a restored one
			// keeps what it had.
			if( !webView.restored){
				webView.runJavascript("document.open();document.write('');document.close();");
				contentWebView.runJavascript("document.open();document.write('');document.close();");
			}
			
			webView.setAlpha(1.0f);
			if( contentWebView != webView){
				contentWebView.setAlpha(1.0f);
			}

			this.progressLayout.setVisibility( View.VISIBLE);
			this.retryLayout.setVisibility( View.GONE);

			// The home page loads unless the caller asked for the overlay and the view was
			// restored. onCreate passes true, so a restored view keeps its page; the menu's home
			// item passes false, so home always reloads.
			if( !showOverlay || !webView.restored){
				String homeUrl = session.homeUrl;
				openUrl( homeUrl);		
			}
			
			// Tablets also reload the panel URL into the content view under the same condition,
			// skipping "data:text/html" URLs.
			if( config.isTablet( this)){ // Reopen panel url
				if( !showOverlay || !webView.restored){
					String panelUrl = session.panelUrl;
					if( !panelUrl.contains("data:text/html")){
						contentWebView.loadUrl( panelUrl );		 
					}
				}
			}
			// Collapses the split, so the browse layout takes the full width and the content panel
			// is hidden.
			setSplitWindow(false);
	}
	
	
	public void handleGatewayIntent( final Intent intent){
		Uri data = intent.getData(); 
		// Only URIs whose scheme matches the configured scheme and whose host is "gateway" are
		// handled.
		if( data != null && data.getScheme().equalsIgnoreCase( config.scheme) && data.getHost() != null && data.getHost().equalsIgnoreCase("gateway")){	 
			try{
				// The "data" query parameter is forwarded unchanged as a string to onGateway: to
				// both views on a tablet and to the navigation view on a phone. Any exception is
				// swallowed.
				String gatewayJSON = data.getQueryParameter("data");
				if( gatewayJSON != null){
					if( config.isTablet( MultinavActivity.this)){
						contentWebView.dispatch("onGateway", new String[]{ gatewayJSON });
					}	
					webView.dispatch("onGateway", new String[]{ gatewayJSON });							
				}
			} catch( Exception e){}
		}		
	}
	
	@Override
	public void onNewIntent(Intent intent){
		// The gateway data is dispatched before the base class processes the new intent.
		handleGatewayIntent( intent);		
		super.onNewIntent(intent); 
	}
		
	
	
	//----------------------------------------------------------------------------------------------		
	public void toggleDrawer(){
        DrawerLayout drawer = drawerLayout;
		// The drawer opens from the right edge, and the same call closes it when open.
		boolean isOpen = drawer.isDrawerOpen(Gravity.RIGHT);
		if( isOpen) {
		   drawerLayout.closeDrawers();	
		} else{ 
			drawerLayout.openDrawer(Gravity.RIGHT);
		}  	
	}
	

	
	@Override 
	public boolean isLoginRequired(){return true;}	
		 
	//----------------------------------------------------------------------------------------------	
	@Override
	public void onScanRequested( NativeCallbacks.JsCallback cb) {
		// Initialize a new scan result handler
		ScanResultHandler handler = scanner = new ScanResultHandler();
		
		// Start the scanner and pass its result to the JS callback
		Intent intent = new Intent(MultinavActivity.this, ZxingCaptureActivity.class);
		startActivityForResult(intent, 3);
		// Attaching the callback after starting the scanner still works, because the result can
		// only arrive on a later main-thread pass.
		handler.listener = cb;
	}
	
	//----------------------------------------------------------------------------------------------	
    @Override
    public void onCreate( Bundle savedInstanceState) {
		final Window win = getWindow();
		// The window feature must be requested before setContentView, or the request is refused.
		win.requestFeature(Window.FEATURE_NO_TITLE);
        setContentView( R.layout.multinav_layout);
        super.onCreate( savedInstanceState);
		
		// Tablets are locked to landscape, which fits the side-by-side split, and phones to
		// portrait.
		int requestedOrientation = config.isTablet( this) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		setRequestedOrientation( requestedOrientation);

		DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout = drawer;	
		
		final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		// Set the background color		
		int color = getResources().getColor(R.color.foreground_darker); 
		navigationView.setBackgroundColor(color); 				
		// Item text is black on a light drawer background and white on a dark one.
		boolean isLight = AppUtils.isColorLight(color); 
		navigationView.setItemTextColor( isLight ? ColorStateList.valueOf(0xFF000000) : ColorStateList.valueOf(0xFFFFFFFF)); 
		
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				// Handle the menu item		
				MultinavActivity.this.onOptionsItemSelected( item);
				drawerLayout.closeDrawers();
				return true;
			}
		}); 

	    showBrowser(true);		
		
		// Check the intent
		handleGatewayIntent( this.getIntent()); 

		// The token stays empty when the messaging service is not declared, and getToken may
		// return null; in either case nothing is sent.
		String fcmToken = "";
		if( MWCFirebaseMessagingService.isServiceDeclared( this)){
			fcmToken = FirebaseInstanceId.getInstance().getToken() ;
		}
		if( fcmToken != null && !fcmToken.isEmpty()){
			// The parameters are positional: the context, the token, then the session as
			// GroupInfo, matching the casts below.
			new AsyncTask(){
				@Override		
				public Object doInBackground(Object[] parameters) {
					Context context = (Context)parameters[0]; 
					String fcmToken = (String)parameters[1]; 
					GroupInfo groupInfo = (GroupInfo)parameters[2]; 	
					if( MWCFirebaseMessagingService.isServiceDeclared( context)){
						String urlString = groupInfo.mobileUrl;
						urlString = UrlBuilder.appendParams( urlString, "type=fcmtoken");						
						final String agent = AppConfig.getInstance(context).getAgent( context);
												
						SharedPreferences sharedPref = context.getApplicationContext().getSharedPreferences("notification", Context.MODE_PRIVATE);							
						// Only send the token to the server at most every 4 days					
						if( sharedPref.contains("token_sended_value")){
							String token = sharedPref.getString("token_sended_value", "");								
							long tokenTime = sharedPref.getLong("token_sended_time", 0);	
							
							long currentTime = System.currentTimeMillis() / 1000 ;
							if( token.equals( fcmToken) && tokenTime > 0
									&& currentTime >= tokenTime && currentTime - tokenTime < 3600*24*4){
								return( null);
							}
						}
								
						// Call this on a separate thread as a task							
						try{
							// The target is the group's mobileUrl with "type=fcmtoken" appended.
							UrlBuilder builder = UrlBuilder.create( urlString, context);
							HttpURLConnection conn = (HttpURLConnection) builder.uri.toURL().openConnection();
							// The status is input too, so doInput stays on.
							conn.setRequestMethod("POST");
							conn.setDoOutput(true);
							conn.setRequestProperty("User-Agent", agent);	
							conn.setRequestProperty("Accept-Language", "UTF-8");		
							OutputStreamWriter streamWriter = new OutputStreamWriter(conn.getOutputStream());
							
							// The body is form-encoded as "&fcm=" followed by the URL-encoded
							// token.
							String params ="&fcm=";
							String encoded = URLEncoder.encode( fcmToken, "UTF-8");											
							params += encoded;
							streamWriter.write( params);	
							streamWriter.flush();
							
							conn.connect();							
							// getResponseCode sends the request and reads the status, after which
							// the connection is released.
							int status = conn.getResponseCode();
							conn.disconnect();	
								
							// Only HTTP 200 records the token and time. Any other status, or an
							// IOException, leaves the preferences unchanged, so the next launch
							// tries again.
							if( status == HttpURLConnection.HTTP_OK){
								
								SharedPreferences.Editor editor = sharedPref.edit();
								editor.putString("token_sended_value", fcmToken);		
								editor.putLong("token_sended_time", System.currentTimeMillis() / 1000);		
								// commit writes synchronously, which is acceptable here because
								// this runs on the background thread.
								editor.commit();
							}	
						}catch(IOException e){
						}		
					}	
					return null;
				}							
			}.execute(this, fcmToken, session);
		} 
	
		LinearLayout topToolbar = (LinearLayout)findViewById(R.id.acbar);
		AppCompatImageButton logoImage = new AppCompatImageButton(this, null);
		// The logo gets 5dp of padding on the left, top and bottom, and none on the right.
		logoImage.setPadding(AppUtils.dpToPxByDensity(this, 5), AppUtils.dpToPxByDensity(this, 5), 0, AppUtils.dpToPxByDensity(this, 5));
		logoImage.setBackgroundColor(Color.TRANSPARENT);
		logoImage.setScaleType(ImageView.ScaleType.FIT_XY);
		logoImage.setAdjustViewBounds( true);
		logoImage.setOnClickListener( new NavClickListener(this));
			
		LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		logoParams.gravity = Gravity.LEFT;
		logoImage.setLayoutParams(logoParams);
		topToolbar.addView(logoImage);
	
		Space spacer = new Space( this);
		LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// With weight 1 the spacer takes all the free width, pushing the settings button to the
		// right edge.
		spacerParams.weight = 1.0f;					
		spacer.setLayoutParams( spacerParams);	
	
		// This replaces the FIT_XY scaling and view-bounds settings made above, before the image
		// is set.
		logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER );
		logoImage.setAdjustViewBounds( false);		
		logoImage.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.toplogo));
		topToolbar.addView(spacer);
		
		int navbarColor = this.getResources().getColor(R.color.foreground_darker);

		AppCompatImageButton settingsButton = new AppCompatImageButton(this, null);
		settingsButton.setOnClickListener( new MultinavClickListener(this));				
		LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);		
		settingsParams.gravity = Gravity.RIGHT;
		settingsParams.setMargins( 0, 0, AppUtils.dpToPxByDensity(this, 20), 0);
		settingsButton.setLayoutParams(settingsParams); 
		settingsButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Drawable settingsIcon = AppCompatResources.getDrawable(this, R.drawable.ic_settings);
		// The icon is tinted dark grey on a light navigation color and white on a dark one. SRC_IN
		// keeps the icon's shape and replaces its color.
		int settingsIconColor = AppUtils.isColorLight(navbarColor) ? 0xFF444444 : 0xFFFFFFFF;
		settingsIcon.setColorFilter( settingsIconColor, PorterDuff.Mode.SRC_IN);
		settingsButton.setImageDrawable(settingsIcon);
		settingsButton.setPadding(AppUtils.dpToPxByDensity( this, 0),0, AppUtils.dpToPxByDensity(this, 0), 0);
		settingsButton.setBackgroundColor( Color.TRANSPARENT);
		
		topToolbar.addView(settingsButton);
	} 
     
	//----------------------------------------------------------------------------------------------	
    public void dismissOverlays() {
    }
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Only a separate content view is told it became visible.
		if( contentWebView != null && webView != contentWebView){
			contentWebView.dispatch( "onVisible", null);
		}
	}    	
	
	//-------------------------------------------------------------------------------------------------		
	@Override
	public void setupContent( Bundle savedInstanceState) { 
		// The navigation view is always created and the content view only on tablets, each under
		// its own name.
		webView = createWebView( "webview", savedInstanceState);
		if( config.isTablet( MultinavActivity.this)){
			contentWebView = createWebView( "contentwebview", savedInstanceState);
		}
				
		mainLayout = (LinearLayout) findViewById(R.id.multinavMainLayout);
		browseLayout = (LinearLayout) findViewById(R.id.multinavBrowseLayout); 		
		
		webViewLayout = (RelativeLayout) findViewById(R.id.multinavWebViewLayout);		
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams( relParams);		
		// Index 0 places the web view behind the layout's other children.
		webViewLayout.addView( webView, 0);			
		
		retryLayout = (LinearLayout) findViewById(R.id.multinavRetryLayout); 	
		ImageButton retryButton = (ImageButton)findViewById(R.id.btnMultinavRetry);					
			
		progressLayout = (LinearLayout)findViewById(R.id.multinavWebViewProgress);
		if( config.isTablet( MultinavActivity.this)){
			contentContainer = (RelativeLayout) findViewById(R.id.multinavContentLayout);		
			RelativeLayout.LayoutParams relContentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			contentWebView.setLayoutParams( relContentParams);		
			contentContainer.addView( contentWebView);
			// Raises the content panel above its siblings in the main layout.
			contentContainer.bringToFront();
		}else{
			// On phones the two fields alias one view and the content container is the main
			// layout, which turns every tablet-only branch off.
			contentWebView = webView;
			contentContainer = mainLayout;	
		}

	}	
	
	//-------------------------------------------------------------------------------------------------			
	@Override
	public void onModuleFinished( MessageBase message) { 
		// Undoes onModuleOpening: hides the progress layout and makes the navigation view visible
		// again.
		this.progressLayout.setVisibility( View.INVISIBLE);
		webView.setAlpha(1.0f);
	}	
	//------------------------------------------------------------------		
	@Override
	public void reportWindowClosed( String url){
		super.reportWindowClosed( url);		
		// The closed URL is forwarded as an "onCloseWindow" map only when a separate content view
		// exists.
		if( webView != contentWebView && contentWebView != null){
			HashMap<String,Object> params = new HashMap<String,Object>();
			params.put("url", url);
			contentWebView.dispatch( "onCloseWindow", new HashMap[]{ params});
		}		
	}  
	
	//------------------------------------------------------------------		
	@Override
	public void onModuleError( final MessageBase message, int errorCode){
		// Error code 1 hides the navigation view and shows the retry layout. A tap reopens the
		// same message and clears the listener, so later taps do nothing.
		if( errorCode == 1) {
			webView.setAlpha(0.0f);
			this.progressLayout.setVisibility( View.INVISIBLE);
			retryLayout.setVisibility( View.VISIBLE);
			retryLayout.setOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					webView.setAlpha(1.0f);
					openModule( message);
					retryLayout.setVisibility( View.GONE);
					retryLayout.setOnClickListener( null);
				}					
			}); 
		}
	}	
	
	//----------------------------------------------------------------------------------------------	
	@Override
    public void onPageError( WebView view, String url, int errorCode){
		if( errorCode == 1000 )  { 
			this.progressLayout.setVisibility( View.INVISIBLE);
			// Only the view that failed is hidden, but a retry tap reloads and shows both views.
			view.setAlpha(0.0f);
			this.retryLayout.setVisibility( View.VISIBLE);
			this.retryLayout.setOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					webView.reload();
					webView.setAlpha(1.0f);
					
					if( contentWebView != webView){
						contentWebView.reload(); 
						contentWebView.setAlpha(1.0f);
					}
					retryLayout.setVisibility( View.GONE);
					retryLayout.setOnClickListener( null);
				}					
			});								
		}	
	}	
	//----------------------------------------------------------------------------------------------	
	@Override
	public void onPageLoaded( String url) {
		// Check for the completed state
		this.progressLayout.setVisibility( View.INVISIBLE);
	}	
	
	
	//=====================================================================================
	// BaseWebActivity Interface
	//=====================================================================================	
	@Override
	public void onPageStarted(String url) {}
	
	@Override
    public void openPosterModule( final Message2 message, final Widget widget) {
		// On tablets overlays are dismissed before the poster composition opens.
		if( config.isTablet( MultinavActivity.this)){
			dismissOverlays();		
		}
		new EPosterCompositionActivity().startForScope( this, message);	
	}
	//-------------------------------------------------------------------------------------------------		
	@Override
	public void openStillModule( final Message2 message, final Widget widget) {	
		new StillCompositionActivity().startForScope( this, message);		
	}
	
	//-------------------------------------------------------------------------------------------------		
	@Override
	public void openModuleContent( final MessageBase m, final Widget widget) {		
		new MWCViewerActivity().startForScope( this, m);	
	} 		
	
	//-------------------------------------------------------------------------------------------------		
	@Override
	public void setSplitWindow( boolean setOn){
		// Phones ignore the split. With zero widths and weights 4:9, the browse layout gets 4/13
		// of the width and the content 9/13; for example, 1300px splits into 400px and 900px.
		if( config.isTablet( MultinavActivity.this)){
			if( setOn){
				browseLayout.setLayoutParams(new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.MATCH_PARENT, 4));
				contentContainer.setLayoutParams(new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.MATCH_PARENT, 9));
				contentContainer.setVisibility( View.VISIBLE); 			
			}else{
				dismissOverlays();
				browseLayout.setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)); 
				contentContainer.setLayoutParams(new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.MATCH_PARENT));
				contentContainer.setVisibility( View.GONE); 
			}
		} 
	}

	//----------------------------------------------------------------------------------------------	
	@Override
	public void onModuleOpening( MessageBase message){
		// Hides the navigation view and shows progress until onModuleFinished or onModuleError
		// takes over.
		this.progressLayout.setVisibility( View.VISIBLE);
		webView.setAlpha(0.0f);
	}
	
	//----------------------------------------------------------------------------------------------		
	@Override
	public void openWindow( String url){ // Full Window
		if( config.isTablet( MultinavActivity.this)){
			dismissOverlays();
		}
		Uri webURI = Uri.parse(url );
		Bundle bundle = new Bundle(); 
		bundle.putString("url", webURI.toString() );
		// Opens the URL in a full-screen web view activity with request code 1, under the "url"
		// key.
		new MultinavFullscreenWebViewActivity().startSessionActivity( this, 1, bundle);			
	}
    
	//----------------------------------------------------------------------------------------------	
	@Override
	public void setNavigationBarVisible( boolean navVisible) {	
		
	}
	
	//-------------------------------------------------------------------------------------------------		
	@Override
	public void onSession( GroupInfo groupInfo){ 
		// The new group info is saved into the launching intent under "newconfig" and returned as
		// the result before this activity closes.
		Intent i = getIntent();
		Bundle bundle = new Bundle();
		groupInfo.saveToBundle( bundle);
		i.putExtra("newconfig", bundle);
		setResult( 327680, i);				
		finish();
    }
	
	@Override
	public void onSessionRestored( Bundle notificationExtras){
		HashMap<String,Object> map = new HashMap<String,Object>();
		// Every notification extra is copied into a map and dispatched as "onNotification", first
		// to a separate content view and then to the navigation view.
		for (String key : notificationExtras.keySet()) {
			map.put( key, notificationExtras.get(key));
		}	
		// Handle any calls dispatched in the content frame or panels
		if( contentWebView != webView){
			contentWebView.dispatch( "onNotification", new HashMap[]{ map });
		}
		webView.dispatch( "onNotification", new HashMap[]{ map });
	}
	
	@Override
	public void closeWindow(){
    }	
	//---------------------------------------------------------------------------------------------
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState); // restore the activity parameters
		
		// The same orientation rule as in onCreate is applied again.
		int requestedOrientation = config.isTablet( MultinavActivity.this) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		setRequestedOrientation( requestedOrientation);
			
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState); // save the activity parameters
		// The content view is saved only when it is a separate instance, so a phone's single view
		// is not saved twice.
		if( contentWebView != null && this.webView != contentWebView){
			contentWebView.saveToBundle( outState);
		}
		if( webView != null){
			webView.saveToBundle( outState);
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu) { 
		// Returns false, so no options menu is shown; the drawer and toolbar buttons provide the
		// commands.
		return false; 
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item) {
		int id = item.getItemId(); 
		// The home item calls showBrowser(false), which always reloads the home page.
		if( id == android.R.id.home) { // Back command
			showBrowser( false);
			return true;
		}	
		if( id == R.id.About) {
			String aboutUrl = session.aboutUrl; 
			openWindow( aboutUrl);
			return true;
		}	
		// Login dismisses overlays and then falls through to the base class handler.
		if( id == R.id.login) {
			dismissOverlays();
		}
       
		return( super.onOptionsItemSelected( item));
	}
		
	@Override
	public boolean onMenuItemClick(MenuItem item){
		return onOptionsItemSelected( item);
	}
    
	@Override
	public void onBackPressed(){
		// The content view hears about back only after the base class has handled it, and receives
		// an empty argument array.
		super.onBackPressed();
		
		if( this.contentWebView != null && this.webView != this.contentWebView){
			this.contentWebView.dispatch( "onBack", new HashMap[]{} );
		}			
	}	
	
	@Override
	public void onDestroy(){
		// Only a separate content view is torn down here: it is detached from its parent,
		// destroyed and cleared before the base class cleans up.
		if( this.webView != this.contentWebView && this.contentWebView != null){
			ViewGroup viewGroupParent = (ViewGroup) this.contentWebView.getParent();
			if( viewGroupParent != null){
				viewGroupParent.removeView( this.contentWebView);
			}
			this.contentWebView.destroy();
			this.contentWebView = null;
		}
		super.onDestroy();
	}		
}

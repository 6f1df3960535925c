/*
 * An activity that shows one web page in a sub-window, under a toolbar with close and back
 * buttons. setupContent builds the web view and the toolbar references, and onCreate then wires
 * the buttons and loads the "url" extra. The page callbacks drive the UI: onPageStarted and
 * onPageLoaded enable or dim the back button from the web view's history and add or remove a
 * loading overlay, while onPageError swaps in a retry overlay. Both overlays are inflated on
 * demand into the main view, offset below the toolbar, and their fields are null whenever they are
 * not attached.
 */
package com.dallania.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.config2.AppConfig;
import app.config2.Message2;
import app.config2.MessageBase;
import app.model.Widget;
import app.webview.BaseWebActivity;
import app.webview.LoginCloseListener;
import app.webview.WebBackListener;

import com.norvivel.esaacademy.R;

public class MWCWebSubLogin extends BaseWebActivity {
	static public final int NO_FLAGS = 0;
	public LinearLayout toolbarLayout = null;
	public ImageButton closeButton = null;
	public ImageButton backButton = null;
	/**
	 * Non-null only while the loading overlay is attached; setLoadingVisible uses null to mean
	 * "not shown".
	 */
	public LinearLayout loadingLayout = null;
	/**
	 * Non-null only while the retry overlay is attached; setRetryVisible uses null to mean "not
	 * shown".
	 */
	public LinearLayout retryLayout = null;
	/**
	 * Holds the first URL reported by onPageLoaded and is never overwritten afterwards.
	 */
	public String initialUrl = null;

	//----------------------------------------------------------------------------------------------	
	@Override
	public void setupContent( Bundle savedInstanceState){
		// Must be found before setNavigationBarVisible or getToolbarOffset run, since both read
		// its visibility.
		toolbarLayout = (LinearLayout)findViewById(R.id.subtoolbarLayout);

        // Set the background colors 
        AppConfig config = AppConfig.getInstance(this);
	    // The toolbar background comes from the config's errorColor value.
	    int fgcolor = config.errorColor;
	    toolbarLayout.setBackgroundColor(fgcolor)	;

	    closeButton = (ImageButton)findViewById(R.id.bt_close);
		backButton = (ImageButton)findViewById(R.id.bt_back);

		// The saved state is handed to the web view, and onCreate checks its restored flag so it
		// does not reload over restored content.
		webView = createWebView("webview", savedInstanceState);
		RelativeLayout webContainerView = (RelativeLayout) findViewById(R.id.websubviewlayout);		
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(relParams);
		webContainerView.addView( webView);

		// A fresh view has no history, so back starts dimmed and disabled until a page callback
		// checks canGoBack again.
		backButton.setAlpha(0.5f);
		backButton.setEnabled(false);

	    // The overlay is placed using the toolbar's visibility at this moment;
	    // setNavigationBarVisible moves it again if that visibility changes.
	    setLoadingVisible(true);		
	}
	
	@Override
	public boolean isInternalScheme(WebView view, String url){
		Uri uri = Uri.parse(url);
		String host = uri.getHost();				
		if( host != null && host.equalsIgnoreCase( this.session.groupConfig.host)){
		}		
		return false;
	}

	//----------------------------------------------------------------------------------------------	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate so the views that setupContent looks up already
		// exist.
		setContentView( R.layout.login_subwebview);
		super.onCreate( savedInstanceState);	

		// The buttons wired here are found in setupContent, so that must already have run by this
		// point.
		closeButton.setOnClickListener( new LoginCloseListener(this));
		backButton.setOnClickListener( new WebBackListener(this));		

		// Shows the toolbar and pushes the web view container and the loading overlay 50dp down;
		// it does nothing if the toolbar is already visible.
		setNavigationBarVisible( true);
		
        Intent intent = getIntent();
		final Bundle bundleExtras = intent.getExtras();					
		// openWindow stores the target under this same "url" key.
		String viewUrl = bundleExtras.getString("url");

		// A missing or empty URL loads nothing, and the loading overlay stays up.
		if( viewUrl != null && !viewUrl.isEmpty()){
			// A restored web view keeps its content
			if( !this.webView.restored){
				this.webView.loadUrl( viewUrl);
				if( viewUrl.contains("data:text/html")){
				}
			}
		}
   	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onSaveInstanceState( Bundle outState){
		super.onSaveInstanceState( outState);
        // The web view may not exist yet if the activity is saved before setupContent has run.
        if( webView != null) {
            webView.saveToBundle( outState);
        }
	}	

	@Override
	public void onPageStarted( String url){
		// The back button is recomputed at every navigation, because the history can grow or
		// shrink.
		if( webView.canGoBack()) {
            backButton.setAlpha(1.0f);
			backButton.setEnabled(true);
		} else {
            backButton.setAlpha(0.5f);
			backButton.setEnabled(false);
		}
		
		setLoadingVisible( true);
	}	
	
	
	@Override
	public void onModuleError( MessageBase message, int errorCode) {
		// Error code 1 only makes the web view transparent; no retry overlay is shown here.
		if( errorCode == 1) {
			webView.setAlpha(0.0f);
		}
	}
	
	@Override
	public boolean handleLoginUrl(WebView view, String url) {
		// Returns false for every URL.
		return false;
	}
	
	//----------------------------------------------------------------------------------------------	
	@Override
	public void onPageError( WebView view, String url, int errorCode){
		// Only code 1000 is handled, and any other code leaves the UI unchanged. The loading
		// overlay is swapped for the retry overlay.
		if( errorCode == 1000 )  {
			setLoadingVisible( false);
			setRetryVisible( true);
				
			// If the retry overlay was already attached it is reused, and this replaces its click
			// listener.
			Button retryButton = (Button)retryLayout.findViewById(R.id.retryButton);
			retryButton.setOnClickListener( new	View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MWCWebSubLogin.this.setRetryVisible( false); 
					// Blanks the document so nothing of the failed page shows while the reload
					// runs; the reload's onPageStarted brings the loading overlay back.
					MWCWebSubLogin.this.webView.runJavascript("document.open();document.write('');document.close();");
					MWCWebSubLogin.this.webView.reload();
				}			
			});	 									
		}	
	}
	
	//----------------------------------------------------------------------------------------------	
	@Override
	public void onPageLoaded( String url){
		// Check for the completed state
	    if( initialUrl == null) initialUrl = url;
		if( webView.canGoBack()) {
            backButton.setAlpha(1.0f);
            backButton.setEnabled(true);
		} else {
            backButton.setAlpha(0.5f);
            backButton.setEnabled(false);
		}
		
		// Removing the overlay sets loadingLayout to null, so later toolbar changes have nothing
		// to move.
		setLoadingVisible( false);
	}	
	
	//-------------------------------------------------------------------------------------------------		
	@Override
	public void openPosterModule( final Message2 message, final Widget widget) {}
	
	//-------------------------------------------------------------------------------------------------		
	@Override
	public void openStillModule( final Message2 message, final Widget widget) {}
	
	//-------------------------------------------------------------------------------------------------		
	@Override
	public void openModuleContent( final MessageBase m, final Widget widget) {}
	
	
	//-------------------------------------------------------------------------------------------------		
	@Override
	public void setSplitWindow(boolean setOn){}

	//-------------------------------------------------------------------------------------------------		
	@Override
	public void setNavigationBarVisible( boolean setOn){
		// Before setupContent has created the web view there is nothing to lay out.
		if( webView == null) return;
		// These checks make the call idempotent: asking for the state the toolbar is already in
		// returns at once.
		if( toolbarLayout.getVisibility() == View.VISIBLE && setOn) return; // No action
		if( toolbarLayout.getVisibility() == View.GONE && !setOn) return; // No action
	
		// handle using the main web view offset with the navigation bar
		toolbarLayout.setVisibility( (setOn) ? View.VISIBLE : View.GONE);
        RelativeLayout mainRelLayout = (RelativeLayout)findViewById(R.id.multinavWebViewLayout);					
        RelativeLayout.LayoutParams viewLayout = (RelativeLayout.LayoutParams)mainRelLayout.getLayoutParams();
        if( setOn){
            // 50dp in pixels; for example, density 2.0 gives 100px. This is the same height
            // getToolbarOffset uses.
            int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float)50,getResources().getDisplayMetrics());
            viewLayout.setMargins(0,pixels,0,0);
        }else{
            viewLayout.setMargins(0,0,0,0);
        }					
        mainRelLayout.setLayoutParams( viewLayout);

        // Translate the loading view
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Read after the visibility change above, so the offset matches the new state: 0 when the
        // toolbar is hidden.
        viewParams.setMargins( 0,getToolbarOffset(),0,0);	
        // Once a page has loaded the loading overlay is gone and there is nothing to move.
        if( loadingLayout != null) loadingLayout.setLayoutParams( viewParams);
	}
	
	
	//-------------------------------------------------------------------------------------------------		
	public final int getToolbarOffset(){
        // Converts 50dp at the current display density; the result is used only while the toolbar
        // is VISIBLE.
        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,(float)50,getResources().getDisplayMetrics());
        return( toolbarLayout.getVisibility() != View.VISIBLE ? 0 : pixels);
    }
	
	//--------------------------------------------------------------------------
	public final void setRetryVisible( Boolean setOn){
        RelativeLayout mainViewLayout = (RelativeLayout)findViewById(R.id.mainview);
        // Attaches only when nothing is attached yet, so repeated calls never stack overlays.
        if( setOn && retryLayout == null){
            retryLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.networkretry, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, getToolbarOffset(),0,0);
            retryLayout.setLayoutParams( params);
            mainViewLayout.addView( retryLayout);
            // An opaque white background keeps the web view from showing through.
            retryLayout.setBackgroundColor( 0xFFFFFFFF);
        }else if( !setOn && retryLayout != null){
            mainViewLayout.removeView( retryLayout);
            retryLayout = null;
        }
	}
	//----------------------------------------------------------------------------------------------	
	public final void setLoadingVisible( Boolean setOn){
        RelativeLayout mainViewLayout = (RelativeLayout)findViewById(R.id.mainview);
        // Same attach-once rule as the retry overlay; the overlay starts below the toolbar through
        // getToolbarOffset.
        if( setOn && loadingLayout == null){
            loadingLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.loading, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(0, getToolbarOffset(),0,0);
            loadingLayout.setLayoutParams( params);
            mainViewLayout.addView( loadingLayout);
        }else if( !setOn && loadingLayout != null){
            mainViewLayout.removeView( loadingLayout);
            loadingLayout = null;
        }
	}		

	//----------------------------------------------------------------------------------------------	
	@Override
	public void openWindow( String url){ // Sub Window
		Uri webURI = Uri.parse(url);
		Bundle bundle = new Bundle();
		bundle.putString("url", webURI.toString());
		// Opens another instance of this same activity with request code 1, passing the URL under
		// the "url" key that onCreate reads.
		new MWCWebSubLogin().startSessionActivity( this, 1, bundle);			
	}
	
	//----------------------------------------------------------------------------------------------	
	@Override
	public void closeWindow(){
		// Returns this activity's own intent as the result data before closing.
		setResult( 65536, this.getIntent());
		finish();
	}
	
}

/*
 * Shows one web page full screen in a web view placed under a themed title bar, with a progress
 * overlay and a retry overlay. Page and module callbacks switch between these: opening or starting
 * shows progress, finishing or loading hides it, and errors with code 1 or 1000 show retry. Links
 * stay in the web view when their host is the server host or the host of the first loaded page
 * (startUrl); other links go to an external viewer. New windows start another instance of this
 * activity with a "url" extra, and module contents start their own activities through
 * startForScope.
 */
package com.dallania.ui;

import androidx.appcompat.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config2.AppConfig;
import app.config2.MessageBase;
import app.config2.Message2;
import app.model.Widget;
import app.webview.BaseWebActivity;
import app.webview.CloseClickListener;
import app.webview.FinishClickListener;
import app.webview.FullscreenClickListener;

import com.norvivel.esaacademy.R;
import com.dallania.ui.viewer.MWCViewerActivity;

public class MultinavFullscreenWebViewActivity extends BaseWebActivity
{
	//UI
	public LinearLayout titleBar=null;
	public LinearLayout retryLayout=null;
	public LinearLayout progressLayout=null;
	public Button retryButton=null;
	public TextView doneButton=null;
	public ImageView closeButton=null;
	
	/**
	 * Null until the first onPageLoaded. While it is null, isInternalScheme returns false for
	 * every URL, so all links load inside the web view.
	 */
	public String startUrl=null;
	
	@Override
	public void setupContent(Bundle savedInstanceState)
	{
		retryLayout=(LinearLayout)findViewById(R.id.fullscreenRetryLayout);
		// This listener only lasts until onModuleError or onPageError put their own retry listener
		// here, and those clear it to null after one tap.
		retryLayout.setOnClickListener(new FullscreenClickListener(this));
		titleBar=(LinearLayout)findViewById(R.id.fullscreenTitleBar);
		titleBar.setBackgroundColor(AppConfig.getInstance(this).themeColor);

		retryButton=(Button)findViewById(R.id.btnFullScreenRetry);
		doneButton=(TextView)findViewById(R.id.fullscreenDoneBtn);
		closeButton=(ImageView)findViewById(R.id.fullscreenCloseBtn);
		
		// savedInstanceState is passed in so a recreated web view can report restored, which
		// onCreate checks before loading the url extra.
		webView=createWebView("webview",savedInstanceState);
		
		//add the webview
		RelativeLayout multinavLayout=(RelativeLayout)findViewById(R.id.multinavWebViewLayout);
		// MATCH_PARENT fills multinavLayout, so the page area moves only through the top margin
		// that setNavigationBarVisible sets on that layout.
		RelativeLayout.LayoutParams p=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(p);
		multinavLayout.addView(webView);
		
		progressLayout=(LinearLayout)findViewById(R.id.fullscreenWebViewProgress);
	}
	//pages on the server host or the first loaded host stay in the webview, others open externally
	@Override
	public boolean isInternalScheme(WebView view, String url)
	{
		Uri uri=Uri.parse(url);
		// getHost is null for host-less URLs, so those skip this check and the startUrl check
		// below.
		if(uri.getHost()!=null && uri.getHost().equalsIgnoreCase(session.groupConfig.host))
		{
			// False lets the web view load the URL itself.
			return false;	
		}
		if(startUrl==null)
			return false;
		
		if(uri.getHost()!=null && uri.getHost().equalsIgnoreCase(Uri.parse(startUrl).getHost()))
		{
			return false;
		}
		// Any other host, or a host-less URL once startUrl is set, goes to an ACTION_VIEW intent.
		// Returning true marks the URL as handled, also when no installed app can open it.
		try
		{
			startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
		}
		catch(ActivityNotFoundException e)
		{
			e.printStackTrace();
		}
		return true;
	}
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		// The layout is set before super.onCreate, and retryButton, closeButton and doneButton
		// from setupContent are used right after it.
		setContentView(R.layout.multinav_fullscreen_webview);
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) 
		{
		    actionBar.hide();
		}
		
		retryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				webView.reload();
				retryLayout.setVisibility(View.GONE);
			}
		});
		
		// Both finish with the result set in onCreate: 65536 and the intent that carries "url".
		closeButton.setOnClickListener(new CloseClickListener(this));
		doneButton.setOnClickListener(new FinishClickListener(this));
		// Shows the title bar and sets the 50 dp top margin; the call returns early if the bar is
		// already visible.
		setNavigationBarVisible(true);
		Bundle b=getIntent().getExtras();
		String url=b.getString("url");
		
		if(url!=null && !url.isEmpty())
		{
			// A restored web view keeps its own page, so the url extra is not loaded again after
			// recreation.
			if(!webView.restored)
			{
				if (url.contains("data:text/html")) 
				{
					webView.loadUrl(url);
				}
				else
					webView.loadUrl(url);
			}
		}
	}
	
	@Override
	public void onModuleFinished(MessageBase message)
	{
		// Undoes onModuleOpening: the progress overlay goes away and the web view is opaque again.
		progressLayout.setVisibility(View.INVISIBLE);
		webView.setAlpha(1f);
	}

	@Override
	public void onModuleError(final MessageBase message,int errorCode)
	{
		// Only error code 1 shows the retry overlay; other codes leave the screen as it is.
		if(errorCode==1)
		{
			webView.setAlpha(0f);
			progressLayout.setVisibility(View.INVISIBLE);
			retryLayout.setVisibility(View.VISIBLE);
			retryLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					webView.setAlpha(1f);
					// The retry opens the same module message again, and the listener then removes
					// itself.
					openModule(message);
					retryLayout.setVisibility(View.GONE);
					retryLayout.setOnClickListener(null);
				}
			});
		}
		
	}
	

	@Override
	public void onPageError(final WebView view,final String url,final int errorCode)
	{
		// Only error code 1000 is handled; the page is hidden so the retry overlay is all that
		// shows.
		if(errorCode==1000)
		{
			progressLayout.setVisibility(View.INVISIBLE);
			view.setAlpha(0f);
			retryLayout.setVisibility(View.VISIBLE);
			retryLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					view.reload();
					view.setAlpha(1f);
					retryLayout.setVisibility(View.GONE);
					retryLayout.setOnClickListener(null);
				}
			});	
		}
	}
	@Override
	public void onPageLoaded(String url)
	{
		// Only the first loaded URL is kept, which fixes the second allowed host for this
		// activity.
		if(startUrl==null)
			startUrl=url;
		progressLayout.setVisibility(View.INVISIBLE);
	}
	@Override
	public void onPageStarted(String url)
	{
		progressLayout.setVisibility(View.VISIBLE);	
	}
	

	@Override
	public void openPosterModule(Message2 module,final Widget widget)
	{
		EPosterCompositionActivity epActivity=new EPosterCompositionActivity();
		epActivity.startForScope(MultinavFullscreenWebViewActivity.this,module);
	}

	@Override
	public void openStillModule(Message2 module,Widget widget)
	{
		StillCompositionActivity activity=new StillCompositionActivity();
		activity.startForScope(MultinavFullscreenWebViewActivity.this,module);
	}



	@Override
	public void openModuleContent(MessageBase module, Widget widget)
	{
		MWCViewerActivity innerActivity=new MWCViewerActivity();
		innerActivity.startForScope(MultinavFullscreenWebViewActivity.this,module);
	}



	@Override
	public void setSplitWindow(boolean split)
	{
	}

	@Override
	public void setNavigationBarVisible(boolean visible)
	{
		// Skipped until createWebView has run.
		if(webView==null)
			return;
		
		// These two checks skip repeating the current state; an INVISIBLE bar matches neither, so
		// it is always updated.
		if(titleBar.getVisibility()==View.VISIBLE && visible)
			return;
		if(titleBar.getVisibility()==View.GONE && !visible)
			return;
		
		titleBar.setVisibility(visible?View.VISIBLE:View.GONE);
		RelativeLayout multinavLayout=(RelativeLayout)findViewById(R.id.multinavWebViewLayout);
		RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams)multinavLayout.getLayoutParams();
		if(visible)
		{
			// 50 dp becomes pixels for the screen density, e.g. 100 px at density 2.0.
			int marginTop=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,getResources().getDisplayMetrics());
			params.setMargins(0, marginTop, 0, 0);
		}
		else
		{
			params.setMargins(0,0,0,0);
		}
		multinavLayout.setLayoutParams(params);
	}



	@Override
	public void openWindow(String url)
	{
		
		final Uri uri=Uri.parse(url);
		final Bundle extras=new Bundle();
		extras.putString("url", uri.toString());
		MultinavFullscreenWebViewActivity  activity=new MultinavFullscreenWebViewActivity();
		// Starts a new instance of this activity with request code 1, using this activity as the
		// launcher.
		activity.startSessionActivity(MultinavFullscreenWebViewActivity.this,1,extras);
	}

	@Override
	public void closeWindow()
	{
		// Result code 65536, with this activity's own starting intent as the result data.
		setResult(65536,this.getIntent());
		finish();	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The web view state goes into the bundle so createWebView can restore it after
		// recreation.
		super.onSaveInstanceState(outState);
		if(webView!=null)
			webView.saveToBundle(outState);
	}

	@Override
	public void onModuleOpening(MessageBase message)
	{
		// Until onModuleFinished or onModuleError runs, only the progress overlay shows.
		progressLayout.setVisibility(View.VISIBLE);
		webView.setAlpha(0f);
		
	}

}

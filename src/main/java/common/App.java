/*
 * Shows the news site full screen in a web view, with a splash overlay, a progress bar, a left
 * drawer and shortcut buttons that load fixed pages, share the current URL, start an email or
 * place a call. onCreate wires everything up and starts a background thread that calls
 * OnEverySecond once a second. OnEverySecond shows the splash with a connection-lost message while
 * the network is down and reloads once it returns, but only after a 3-second startup delay clears
 * the splash tag. A long press on the home button opens a password dialog, then a form that passes
 * a URL and a message to PushNotificationController. A "URL" extra in the launch intent or a new
 * intent, as GcmIntentService notifications set, replaces the start page.
 */
package common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.webapp.NewsArabia.R;

import im.delight.android.webview.AdvancedWebView;

import java.util.Locale;

public class App extends Activity {
	
	/**
	 * Set in onCreate and used as the Context by the download listener and both dialogs; each new
	 * onCreate replaces it.
	 */
	public static App Object;
	AppModel Model;
	/**
	 * Started at the end of onCreate; the post prompt sends through it.
	 */
	PushNotificationController notifyController=new PushNotificationController();
	
	View ll_pView;
	View pView;
	RelativeLayout splashCtrl;
	RelativeLayout rl_home;
	RelativeLayout contactCtrl;
	FrameLayout fl_share;
	FrameLayout fl_home;
	DrawerLayout drawerLayout;	
	AdvancedWebView webView;
	
	View tv_connectionLost;
	
	/**
	 * True between onResume and onPause.
	 */
	boolean isActivityVisible=true;
	/**
	 * Runs the OnEverySecond loop; onDestroy interrupts it, sleep then throws
	 * InterruptedException, and run returns, which ends the thread.
	 */
	Thread everySecond;
	
	private static final String WEB_URL="http://www.samplenews.example";
	private static final String PASSWORD="PASSWORD_PLACEHOLDER";
	
	public static Typeface FONT_REGULAR=null;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		Object=this;		
		Model=new AppModel(getApplicationContext());
		// Makes English the default locale for locale-sensitive formatting anywhere in the
		// process.
		Locale.setDefault(Locale.ENGLISH);
		
		// Applies to every thread in the process: an uncaught throwable is written through
		// AppModel.WriteLog under "ExceptionsLog" with the thread name and stack text, and this
		// handler does nothing further with it.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
	        
	        public void uncaughtException(Thread thread, Throwable throwable) {
	            String threadName = thread != null ? thread.getName() : "";
	            String stack = AppModel.getStackTrace(throwable);
	            AppModel.WriteLog("ExceptionsLog",threadName, stack);
	        }
	    });
		
		// Loaded once into the static field; createFromAsset throws if the asset is missing.
		FONT_REGULAR = Typeface.createFromAsset(getAssets(), "Proxima.ttf");
		setContentView(R.layout.main);
        
		tv_connectionLost=findViewById(R.id.tv_connectionLost);		
		ll_pView=findViewById(R.id.ll_pView);
		pView=findViewById(R.id.pView);
		splashCtrl=(RelativeLayout)findViewById(R.id.splashCtrl);
		contactCtrl=(RelativeLayout)findViewById(R.id.contactCtrl);
		// The "wait" tag marks the timed startup phase. OnEverySecond skips all connectivity
		// handling while the tag is non-null, and the delayed runnable below clears it after 3
		// seconds.
		splashCtrl.setTag("wait");
		rl_home=(RelativeLayout)findViewById(R.id.rl_home);
		fl_share=(FrameLayout)findViewById(R.id.fl_share);
		
		
		webView = (AdvancedWebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);		
		
		// Downloads that pages start go to the system DownloadManager instead of the WebView; each
		// callback enqueues a new request.
		webView.setDownloadListener(new DownloadListener() {
			@Override
		    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		    	DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		        request.setDescription("Downloading...");
		        // Before Honeycomb only setShowRunningNotification exists; from Honeycomb on, the
		        // notification also stays after completion.
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			    	request.setShowRunningNotification(true);
			    }
			    else{
			    	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			    }			 
		        DownloadManager downloadManager = (DownloadManager) App.Object.getSystemService(DOWNLOAD_SERVICE);
		        downloadManager.enqueue(request);
		    }
		});
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView wv, String url) {
				boolean returnValue = false;
		    	if (url != null && url.startsWith("whatsapp://")) {					
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					returnValue = true;
				}	    	
				return returnValue;
			}	
			
			@Override
	        public void onPageFinished(WebView view, String url) {
				// Hides the progress bar when a page finishes, in case progress never reported
				// exactly 100.
				ll_pView.setVisibility(View.GONE);
			}
			
			@Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        super.onReceivedError(view, errorCode, description, failingUrl);
		    }
			
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar is drawn by layout weight: pView's weight becomes the progress value
				// from 0 to 100, so its share of ll_pView grows as the page loads. The params are
				// copied from the current ones so pView's other layout values are kept.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pView.getLayoutParams());
				params.weight = newProgress;
				pView.setLayoutParams(params);
				ll_pView.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
			}
		});
		
        // A non-empty "URL" extra in the launch intent wins; a missing or empty one falls back to
        // WEB_URL.
        if(getIntent().getExtras()!=null && !AppModel.IsNullOrEmpty(getIntent().getExtras().getString("URL")))
        	webView.loadUrl(getIntent().getExtras().getString("URL"));
        else
        	webView.loadUrl(WEB_URL);
        
		// Any touch on the contact overlay hides it, and returning true consumes the event so it
		// does not reach the views underneath.
		contactCtrl.setOnTouchListener(new View.OnTouchListener(){
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				contactCtrl.setVisibility(View.GONE);
				return true;
			}
		});
		
		fl_share.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				try {Share();}
				catch(Exception e){AppModel.ApplicationError(e, "App::fl_share");}			 
			}						 
	    });		
		
		rl_home.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				try {webView.loadUrl(WEB_URL);}
				catch(Exception e){AppModel.ApplicationError(e, "App::iv_home");}		  
			}						 
	    });		
		
		// Returning true consumes the long press, so the plain click handler does not also reload
		// the home page.
		rl_home.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ShowPasswordPrompt();
				return true;
			}
		});
		
		findViewById(R.id.fl_email).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			try{     				
    				 Intent intent = new Intent(Intent.ACTION_VIEW);
    				 Uri data = Uri.parse("mailto:newsdesk@samplenews.example");
    				 intent.setData(data);
    				 startActivity(intent);
    			}
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_email");}		
    		}   		
    	});
		
		// Drawer entries repeat a toolbar action and then close the left drawer. closeDrawer
		// follows the catch, so it runs even when the action threw.
		findViewById(R.id.ll_email).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			try{     				
    				 Intent intent = new Intent(Intent.ACTION_VIEW);
    				 Uri data = Uri.parse("mailto:newsdesk@samplenews.example");
    				 intent.setData(data);
    				 startActivity(intent);
    			}
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_email");}	
    			drawerLayout.closeDrawer(Gravity.LEFT);
    		}   		
    	});
		
		findViewById(R.id.ll_contact).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			try{     				
    				 contactCtrl.setVisibility(View.VISIBLE);   				
    			}
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_email");}	
    			drawerLayout.closeDrawer(Gravity.LEFT);
    		}   		
    	});
		
		findViewById(R.id.fl_call).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			try{
    				 // ACTION_CALL dials at once, without the dialer's confirmation. Without the
    				 // CALL_PHONE permission, startActivity throws a SecurityException, which the
    				 // catch logs.
    				 Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0000000000"));
    				 startActivity(intent);
    			}
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_email");}		
    		}   		
    	});
		
		findViewById(R.id.ll_call).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			try{
    				 Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0000000000"));
    				 startActivity(intent);
    			}
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_email");}
    			drawerLayout.closeDrawer(Gravity.LEFT);
    		}   		
    	});				
		
		findViewById(R.id.fl_goog).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			try{webView.loadUrl("http://links.example/redirect/link.php?url=gp");}
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_goog");}
    		}   		
    	});
		
		findViewById(R.id.fl_refresh).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			try{webView.reload();}
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_goog");}
    		}   		
    	});
		
		findViewById(R.id.fl_fb).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			try{webView.loadUrl("https://www.facebook.com/othernewspage");} 
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_face");}			
    		}   		
    	});
		
		findViewById(R.id.ll_facebook).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			try{webView.loadUrl("https://www.facebook.com/samplenews/");}
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_face");}
    			drawerLayout.closeDrawer(Gravity.LEFT);
    		}   		
    	});
		
		findViewById(R.id.fl_twit).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			try{webView.loadUrl("http://links.example/redirect/link.php?url=tw");} 
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_twit");}			
    		}   		
    	});
		
		findViewById(R.id.ll_twitter).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			try{webView.loadUrl("https://twitter.com/SampleNewsFeed");} 
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_twit");}
    		}   		
    	});
		
		findViewById(R.id.fl_you).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			try{webView.loadUrl("https://www.youtube.com/channel/CHANNEL_ID_PLACEHOLDER"); } 
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_you");}			
    		}   		
    	});
		
		findViewById(R.id.ll_youtube).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			try{webView.loadUrl("https://www.youtube.com/channel/CHANNEL_ID_PLACEHOLDER");} 
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_you");}
    			drawerLayout.closeDrawer(Gravity.LEFT);
    		}   		
    	});
		
		findViewById(R.id.ll_insta).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			try{webView.loadUrl("https://www.instagram.com/samplenews/");} 
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_you");}
    			drawerLayout.closeDrawer(Gravity.LEFT);
    		}   		
    	});
		
		findViewById(R.id.fl_exit).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			// Ends the whole process at once, so onPause and onDestroy do not run.
    			try{System.exit(0);} 
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_you");}			
    		}   		
    	});
		
		findViewById(R.id.fl_home).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			try{webView.loadUrl(WEB_URL);} 
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_you");}			
    		}   		
    	});
		
		// Assigned here, after the drawer-item listeners were registered; that works because they
		// read the field only when clicked, and no click can arrive before onCreate returns.
		drawerLayout = (DrawerLayout)findViewById(R.id.drawerLayout);
		findViewById(R.id.fl_menu).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {    			
    			try{drawerLayout.openDrawer(Gravity.LEFT);} 
    			catch(Exception e){AppModel.ApplicationError(e, "App::fl_menu");}			
    		}   		
    	});
		
		// Runs on the main thread after 3000 ms: it clears the "wait" tag and hides the splash,
		// which hands the splash over to OnEverySecond.
		new Handler().postDelayed(new Runnable() {
	        @Override
	        public void run() {	        	
				splashCtrl.setTag(null);
				splashCtrl.setVisibility(View.GONE);
	        }
	    }, 3000);
		
		
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Hardware layer from KitKat on, software layer on older releases.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
        	webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        else            	
        	webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);        	
        // Every load goes to the network instead of the cache, so a reload after a lost connection
        // fetches fresh content.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);        
        
        (everySecond=new Thread(new Runnable() { public void run(){while(true){OnEverySecond(); try{Thread.sleep(1000);}catch(InterruptedException e){return;}}}})).start();
        notifyController.Start();         
	}
	
	@SuppressLint("InflateParams")
	private void ShowPasswordPrompt()
	{
		// Inflated with no parent, which is why the InflateParams lint check is suppressed. The
		// dialog cannot be cancelled by Back or by touching outside it.
		LayoutInflater li = LayoutInflater.from(Object);
		View promptView = li.inflate(R.layout.password_prompt, null);		 
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Object);
		alertDialogBuilder.setView(promptView);
		final EditText input = (EditText)promptView.findViewById(R.id.password);
		alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int id) 
		{
			// Exact, case-sensitive match against PASSWORD opens the post form; any other text
			// just dismisses the dialog.
			if(input.getText().toString().equals(PASSWORD))
				ShowPostPrompt();
		}
		}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog,int id) {dialog.cancel();}
		});
 
		AlertDialog alertD = alertDialogBuilder.create();
		alertD.show();
	}	
	
	@SuppressLint("InflateParams")
	private void ShowPostPrompt()
	{
		LayoutInflater li = LayoutInflater.from(Object);
	    View promptView = li.inflate(R.layout.notification_prompt, null);
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Object);
	    alertDialogBuilder.setView(promptView);
	    final EditText msg = (EditText)promptView.findViewById(R.id.msg);
	    final EditText url = (EditText)promptView.findViewById(R.id.url);
	    alertDialogBuilder.setCancelable(false).setPositiveButton("Send", new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog,int id)
	    {
	    	// Both fields must be non-empty, otherwise Send only closes the dialog. The URL is
	    	// passed first, then the message.
	    	if(!AppModel.IsNullOrEmpty(msg.getText().toString()) && !AppModel.IsNullOrEmpty(url.getText().toString()))
	    		notifyController.SEND_PUSH_NOTIFICATION(url.getText().toString(), msg.getText().toString());
	    }
	    }).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog,int id) {dialog.cancel();}
	    });
	 
	    AlertDialog alertD = alertDialogBuilder.create();
	    alertD.show();
	}
	
	/**
	 * Called instead of onCreate when the activity is already on top and the intent has
	 * FLAG_ACTIVITY_SINGLE_TOP, as notification taps do. A non-empty URL is loaded into the
	 * existing web view. getIntent() still returns the original intent because setIntent is not
	 * called.
	 */
	protected void onNewIntent(Intent intent) {
		if(intent.getExtras()!=null && !AppModel.IsNullOrEmpty(intent.getExtras().getString("URL")))
        	webView.loadUrl(intent.getExtras().getString("URL"));
        super.onNewIntent(intent);
	}
	
	/**
	 * The page title is sent as the subject and the current URL as the text, through a chooser so
	 * the user picks the target app.
	 */
	private void Share(){
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
    	sharingIntent.setType("text/plain");
    	sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, webView.getTitle());
    	sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, webView.getUrl());
    	startActivity(Intent.createChooser(sharingIntent, "Share URL via"));
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    isActivityVisible=true;
	    webView.onResume();
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        isActivityVisible=false;
        webView.onPause();
    }
	
	@Override
	protected void onDestroy() {
		// Stops the once-a-second loop before the activity is torn down, so it stops posting work
		// that touches this activity's views.
		everySecond.interrupt();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
	    // Back first walks the web view's history; only on its first page does it fall through to
	    // the default and leave the activity.
	    if (webView.canGoBack())
	    	webView.goBack();
	    else
	        super.onBackPressed();
	}
	
	/**
	 * Called from the background thread, so the work is posted to the UI thread, the only thread
	 * allowed to touch views. With the tag set, it does nothing. With the network up and the
	 * splash showing, it reloads once and hides the splash; the next ticks then see the splash
	 * hidden and do not reload again. With the network down, it shows the splash with the
	 * connection-lost text. Example: the link drops at 10 s, the 11 s tick shows the splash, the
	 * link returns at 15 s, and the 16 s tick reloads the page.
	 */
	public void OnEverySecond()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(splashCtrl.getTag()==null)
				{
					if(AppModel.Object.IsNetworkAvailable())
					{
						if(splashCtrl.getVisibility()==View.VISIBLE)
						{
							webView.reload();
							tv_connectionLost.setVisibility(View.GONE);
							splashCtrl.setVisibility(View.GONE);
						}
					}
					else
					{
						tv_connectionLost.setVisibility(View.VISIBLE);
						splashCtrl.setVisibility(View.VISIBLE);
					}
				}				
			}
		});
	}

}

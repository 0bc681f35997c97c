/*
 * Hosts a web application served from inside the app: onCreate reads config.properties from the
 * assets, applies the window and orientation settings, shows a splash dialog with an optional
 * animated loader, starts an embedded Jetty server on a local port and loads the server's root URL
 * into a JembeWebView. The web view client gets a handler that dismisses the splash, and pages
 * reach a JsHandler, exposed as jembeJs, that can post UIThreadExecutable messages to a second
 * handler. Lifecycle callbacks notify the page through javascript: URLs and stop or restart the
 * server. IntentAction objects are keyed by request code so onActivityResult can route results,
 * and key presses pass through per-key listener lists before default handling.
 */
package fr.dornerix.jembe.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fr.dornerix.jembe.android.filemanager.JembeFileManager;
import fr.dornerix.jembe.android.js.JsHandler;
import fr.dornerix.jembe.android.js.action.IntentAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;

public class JembeActivityImpl extends JembeActivity {
	
	JembeWebView mWebView = null;
	/**
	 * Created by startServer during onCreate; onResume and onStop dereference it without a null
	 * check, so they rely on onCreate having run.
	 */
	Server server = null;
	/**
	 * Stays -1 until startServer returns the port Jetty was given.
	 */
	int port = -1;
	String appId = "";
	/**
	 * Pending actions by request code; registering a code that is already present replaces its
	 * action, and an entry is removed once its result arrives.
	 */
	Map<Integer, IntentAction> currentActions = new HashMap<Integer, IntentAction>();
    JsHandler jsHandler;
    Dialog splashDialog = null;
    LocationManager locationManager;
    /**
     * Assigned in initWebView, so getUIThreadHandler returns null until the web view has been
     * created.
     */
    Handler uiThreadHandler;
    /**
     * Assigned before loading, so it is non-null even when config.properties cannot be read, but
     * it may then be empty.
     */
    Properties config;
    
    /**
     * For each key code, the listeners kept in ascending getPriority order by addKeyListener.
     */
    Map<Integer, List<KeyListener>> keyListeners = new HashMap<Integer, List<KeyListener>>();
    
    /**
     * Paints the splash bitmap over white, scaled by one factor so it covers the whole given area,
     * and centred; it also owns the looping loader animation.
     */
    class SplashView extends View {
    	float width;
    	float height;
    	Bitmap splash;
    	AnimationDrawable loader;
    	
    	public SplashView(Activity context, float width, float height, Bitmap splash) { 
    		super(context);
    		this.width = width;
    		this.height = height;
    		this.splash = splash;
    		
    		//Creation of the animation drawable
			loader = new AnimationDrawable();
			
			// Twelve frames, loader0 to loader11, looked up by name at 50 ms each, so one cycle
			// lasts 600 ms; setOneShot(false) makes it repeat.
			loader.addFrame(getResources().getDrawable(getResources().getIdentifier("loader0", "drawable", getPackageName())), 50);
			loader.addFrame(getResources().getDrawable(getResources().getIdentifier("loader1", "drawable", getPackageName())), 50);
			loader.addFrame(getResources().getDrawable(getResources().getIdentifier("loader2", "drawable", getPackageName())), 50);
			loader.addFrame(getResources().getDrawable(getResources().getIdentifier("loader3", "drawable", getPackageName())), 50);
			loader.addFrame(getResources().getDrawable(getResources().getIdentifier("loader4", "drawable", getPackageName())), 50);
			loader.addFrame(getResources().getDrawable(getResources().getIdentifier("loader5", "drawable", getPackageName())), 50);
			loader.addFrame(getResources().getDrawable(getResources().getIdentifier("loader6", "drawable", getPackageName())), 50);
			loader.addFrame(getResources().getDrawable(getResources().getIdentifier("loader7", "drawable", getPackageName())), 50);
			loader.addFrame(getResources().getDrawable(getResources().getIdentifier("loader8", "drawable", getPackageName())), 50);
			loader.addFrame(getResources().getDrawable(getResources().getIdentifier("loader9", "drawable", getPackageName())), 50);
			loader.addFrame(getResources().getDrawable(getResources().getIdentifier("loader10", "drawable", getPackageName())), 50);
			loader.addFrame(getResources().getDrawable(getResources().getIdentifier("loader11", "drawable", getPackageName())), 50);
			loader.setOneShot(false);
    	}
    	
    	public AnimationDrawable getLoader(){
    		return loader;
    	}

    	@Override
    	public void draw(Canvas canvas){
    		super.draw(canvas);
	    	canvas.drawColor(0xFFFFFFFF);
	    	
	    	float scaleX = 0;
	    	float translateX = 0;
	    	float translateY = 0;
	    	// The larger ratio wins so the image covers the area and the overflow on one axis is
	    	// cropped evenly. Example: a 480x800 area and a 400x400 bitmap give ratios 1.2 and
	    	// 2.0, so the else branch scales by 2.0 to 800x800 and translateX is (480-800)/2 =
	    	// -160, cutting 160 px from each side.
	    	if(width/splash.getWidth() > height/splash.getHeight()) {
	    		scaleX = width/splash.getWidth();
	    		translateY = (height - splash.getHeight()*scaleX)/2;
	    	} else {
	    		scaleX = height/splash.getHeight();
	    		translateX = (width - splash.getWidth()*scaleX)/2;
	    	}
	    	
	    	Matrix m = new Matrix();
	    	
	    	// Scaling comes before translating so the offsets are in screen pixels, not bitmap
	    	// pixels.
	    	m.postScale(scaleX, scaleX);
	    	m.postTranslate(translateX, translateY);
	    	
	    	canvas.drawBitmap(splash, m, null);
    	}
    }
    
	@Override
	public void addKeyListener(int keyCode, KeyListener exec)  {
		List<KeyListener> listeners = keyListeners.get(keyCode);
		if(listeners == null) {
			listeners = new ArrayList<KeyListener>();
			keyListeners.put(keyCode, listeners);
		}
		listeners.add(exec);
		
		Collections.sort(listeners, new Comparator<KeyListener> () {
			@Override
			public int compare(KeyListener first, KeyListener second) {
				return first.getPriority() - second.getPriority();
			}
		});
	}
	
	@Override
	public void removeKeyListener(int keyCode, KeyListener exec) {
		List<KeyListener> listeners = keyListeners.get(keyCode);
		if(listeners != null) {
			listeners.remove(exec);
		}
	}
	
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
    		Log.d("Jembe", keyCode+" pressed");
    		boolean returnStatus = true;
    		List<KeyListener> listeners = keyListeners.get(keyCode);
    		if(listeners != null) {
    			for(KeyListener k:listeners) {
    				returnStatus &= k.exec(keyCode, repeatCount);
    			}
    		}
    		if(returnStatus) {
	    		if(repeatCount == 1) {
	    			returnStatus = super.onKeyDown(keyCode, event);
	    		} else {
	    			returnStatus = super.onKeyMultiple(keyCode, repeatCount, event);
	    		}
    		} else {
    			//A listener consumed the key event
    			returnStatus = true;
    		}
    		return returnStatus;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    		// Funnels plain key presses through the listener chain with a repeat count of 1.
    		return onKeyMultiple(keyCode, 1, event);
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
    		 
    		// Logger and file manager are set up with this activity before any other work in
    		// onCreate.
    		JembeLogger.init(this);
		JembeFileManager.init(this);
    		
    		// The data string of the launching intent, which is null when the app is started
    		// without data, becomes the initial URL handed to JsHandler.
    		String url = getIntent().getDataString();
    		JsHandler.setInitUrl(url);
    		
    		//Check configuration
    		boolean isFullscreen = false;
    		boolean showTitlebar = false;
    		String orientation = "";
    		boolean useHardwareAcceleration = false;
    		boolean loaderEnabled = false;
    		float loaderYPercent = .85f;
    		// Boolean options count as on only for the exact text "true", and an empty
    		// loader.y.percent falls back to 0.85. If the file cannot be opened, every local
    		// default above stays in effect.
    		try {
    			config = new Properties();
    			config.load(getAssets().open("config.properties"));
    			isFullscreen = config.getProperty("fullscreen", "false").equals("true");
    			showTitlebar = config.getProperty("showTitlebar", "false").equals("true");
    			orientation = config.getProperty("orientation", "");
    			useHardwareAcceleration = config.getProperty("hardware.acceleration", "false").equals("true");
    			appId = config.getProperty("appId", "");
    			loaderEnabled = config.getProperty("loader.enabled", "false").equals("true");
    			String tmp = config.getProperty("loader.y.percent", "0.85");
    			if(tmp.isEmpty())
    				tmp = "0.85";
    			loaderYPercent = Float.parseFloat(tmp);
    		} catch (IOException e) {
    			Log.e("Jembe", "Fail to load config.properties", e);
    		}
    		// Final copies so the anonymous ViewGroup below can read them.
    		final boolean finalLoaderEnabled = loaderEnabled;
    		final float finalLoaderYPercent = loaderYPercent;
    		
		// Window flags and features are set before setContentView below, as Android requires for
		// requestWindowFeature.
		if(useHardwareAcceleration) {
			Log.i("Jembe", "activate hardware acceleration");
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
			
    		
    		//Set fullscreen
    		if(isFullscreen) {
    			//If fullscreen activated: hide title bar
		    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		    	// Fullscreen always drops the title bar; otherwise it is dropped unless
		    	// showTitlebar is "true".
		    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
    		} else if(!showTitlebar) {
    			//If not show title bar: hide title bar
    			//If show title bar: show title bar (nothing to do)
	        	requestWindowFeature(Window.FEATURE_NO_TITLE);
    		}
    		
    		//Set screen orientation
    		if("portrait".equalsIgnoreCase(orientation)) {
    			// Matched case-insensitively; any other value leaves the system's default
    			// orientation.
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    		} else if("landscape".equalsIgnoreCase(orientation)) {
    			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    		}
    		
    		//Create layout to contain the webview
    		FrameLayout layout = new FrameLayout(this);
    		// The web view is added to this layout later in onCreate, while the splash dialog
    		// covers it.
    		setContentView(layout);
			
		//Show the splashscreen
		try {
			// A wider-than-tall display selects splash_landscape.png, otherwise
			// splash_portrait.png; if that asset cannot be opened, splash.png is tried. When none
			// exists, the FileNotFoundException skips the whole splash and splashDialog stays
			// null.
			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			
			Log.i("Jembe", "screen size: "+width+"x"+height);
			InputStream in = null;
			
			try {
				if(width > height) {
					in = getAssets().open("splash_landscape.png");
				} else {
					in = getAssets().open("splash_portrait.png");
				}
			} catch(IOException e) {
				in = null;
			}
			
			if(in==null) {
				in = getAssets().open("splash.png");
			}
			
			Bitmap splash = BitmapFactory.decodeStream(in);
			in.close();
			
			final SplashView splashView = new SplashView(this, width, height, splash);
			
			// The splash is shown as a separate fullscreen dialog over the activity rather than as
			// a view in the layout.
			splashDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			
			final ImageView loaderView = new ImageView(this);
			loaderView.setImageDrawable(splashView.getLoader());
			
			// The loader box is 50 px wide and horizontally centred, with top at
			// percent×(height−50) and bottom at percent×(height+50). Example: a 480x800 area at
			// 0.85 gives left 215, right 265, top 637 and bottom 722.
			ViewGroup splashViewGroup = new ViewGroup(this) {
				int loaderSize = 50;
				protected void onLayout(boolean changed, int l, int t, int r, int b) {
					int width = r-l;
					int height = b-t;
					splashView.layout(l, t, r, b);
					if(finalLoaderEnabled) {
						loaderView.layout((width-loaderSize)/2, (int)(finalLoaderYPercent*(height-loaderSize)), 
								(width+loaderSize)/2, (int)(finalLoaderYPercent*(height+loaderSize)));
					}
				}
			};
			
			splashViewGroup.addView(splashView);
			if(finalLoaderEnabled) {
				splashViewGroup.addView(loaderView);
			}
			
			splashDialog.setContentView(splashViewGroup);
			// Not cancelable, so the back key cannot close it; only showWebViewHandler dismisses
			// it.
			splashDialog.setCancelable(false);
			splashDialog.show();

    		  	
			// The animation is started after the dialog is shown.
			splashView.getLoader().start();
		} catch(FileNotFoundException e) {
			
		} catch(IOException e) {
			Log.e("Jembe", "fail to show splashscreen", e);
		}
    		
    		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    		
    		//Set sound to music
    		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    		
    		//Create jetty server
    		boolean isRestart = false;
    		// Both fields are per instance, so a new activity instance always starts a server and
    		// sets isRestart.
    		if(server == null || !server.isStarted()) {
    			port = startServer();
    			isRestart = true;
    		}
    		
    		//Create WebView
    		if(mWebView == null) {
    			// A new instance has no web view yet, so this branch builds one.
    			Log.i("Jembe", "mWebView is null");
        		//No webview, create it
        		mWebView = new JembeWebView(this);
        		layout.addView(mWebView);
        		
        		// Created on the main thread; any message it receives dismisses the splash, and
        		// JembeWebViewClient decides when to send one.
        		Handler showWebViewHandler = new Handler() {
        			@Override
        			public void handleMessage(Message msg) {
        				if(splashDialog != null) {
            				splashDialog.dismiss();
            			}
        			}
        		};
        		
        		initWebView(showWebViewHandler);
        		
        		// Saved web view state is restored only when the server was already running;
        		// otherwise the page is reloaded from the server.
        		if(!isRestart && savedInstanceState != null) {
        			//Load the previous state
        			mWebView.restoreState(savedInstanceState);
        		} else {
        			Log.i("Jembe", "onCreate");
        			//Load url (use timeout to avoid loading while server is not started yet
        			int timeout = 10000;
        			// startServer has already waited until the server started or failed, so this
        			// loop mostly covers the failed case: it polls every 100 ms and gives up after
        			// 10 seconds, then loads the URL anyway.
        			while(!server.isStarted() && timeout > 0) {
        				try {
        					Thread.sleep(100);
        				} catch(Exception e) {
        					
        				}
        				timeout -= 100;
        			}
        			if(timeout <= 0) {
        				Log.e("Jembe", "Fail to start server");
        			}
        			mWebView.loadUrl("http://localhost:"+port+"/");
        		}
    		}
    }
    
    @SuppressLint("SetJavaScriptEnabled")
	private void initWebView(Handler showWebViewHandler) {
    		
    		mWebView.setWebViewClient(new JembeWebViewClient(this, mWebView, showWebViewHandler));
    		mWebView.setWebChromeClient(new JembeWebChromeClient(this));
    		mWebView.getSettings().setJavaScriptEnabled(true);
    		mWebView.getSettings().setBuiltInZoomControls(true);
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
    			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
    		}
    		
    		mWebView.getSettings().setDatabaseEnabled(true);
    		
    		// One app-private directory serves both the web database and geolocation permission
    		// storage.
    		String databasePath = this.getApplicationContext().getDir("webkit_database", Context.MODE_PRIVATE).getPath();
    		File dbDir = new File(databasePath);
    		Log.i("Jembe", "Setting database path to: "+databasePath);
    		if(!dbDir.exists() && !dbDir.mkdirs()) {
    			Log.e("Jembe", "Fail to create database dir: "+databasePath);
    		}
    		mWebView.getSettings().setDatabasePath(databasePath);
    		mWebView.getSettings().setGeolocationDatabasePath(databasePath);
    		mWebView.getSettings().setGeolocationEnabled(true);
    		mWebView.getSettings().setDomStorageEnabled(true);
    		mWebView.getSettings().setAppCacheEnabled(true);
    		
    		// Passing true also drops cached disk files, so each launch fetches fresh content from
    		// the local server.
    		mWebView.clearCache(true);
    		
    		// Set download listener
    		mWebView.setDownloadListener(new DownloadListener(){
    			@Override
    			public void onDownloadStart(String url, String userAgent,
    					String contentDisposition, String mimetype,
    					long contentLength) {
    				Log.i("Jembe", "Download: "+url);
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setDataAndType(Uri.parse(url), mimetype);
    				try{
    					startActivity(i);
    				} catch(ActivityNotFoundException e){
    					Log.w("Jembe", "Couldn't find activity to view mimetype: " + mimetype);
    				}
    			}
    		});
    		
    		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    		
    		//UIThread handler for the jsHandler
    		uiThreadHandler = new Handler() {
    			@Override
    			public void handleMessage(Message msg) {
    				UIThreadExecutable executable = (UIThreadExecutable) msg.obj;
    				executable.execute(JembeActivityImpl.this);
    			}
    		};
    		
    		
		jsHandler = new JsHandler(mWebView, this);
		// Pages call the bridge through the global JavaScript name jembeJs.
		mWebView.addJavascriptInterface(jsHandler, "jembeJs");


    }
    
    /**
     * Reuses the port stored under "localport": with none stored, the default 0 makes ServerSocket
     * pick a free port, which is saved. Later launches reopen the saved port, and if it is busy a
     * free port is used this time without being saved. The probe socket is closed before Jetty
     * binds. If preferences or sockets fail, the port read so far, possibly 0, is still used.
     */
    private int startServer() {
    		int port = 0;
    		try {
    			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
    			port = pref.getInt("localport", 0);
    			ServerSocket s;
    			try {
    				s = new ServerSocket(port);
    			} catch(IOException e) {
    				//The kept port is taken by another process: use a free one this time
    				s = new ServerSocket(0);
    				port = s.getLocalPort();
    			}
				if(port == 0) {
					port = s.getLocalPort();
					SharedPreferences.Editor editor = pref.edit();
					editor.putInt("localport", port);
					editor.commit();
				}
    			s.close();
    		} catch(Exception e) {
    			Log.e("Jembe", "Fail to get free port", e);
    		}
    		
    		// The server's connectors are replaced by a single blocking SocketConnector on the
    		// same port.
    		server = new Server(port);
    		SocketConnector connector = new SocketConnector();
    		connector.setPort(port);
    		// Jetty stops the server on JVM shutdown, allowing up to 1000 ms for requests in
    		// progress to finish.
    		server.setStopAtShutdown(true);
    		server.setGracefulShutdown(1000);
    		server.setConnectors(new Connector[]{connector});
    		
    		// Every request to the server goes to a JembeHandler bound to this activity.
    		server.setHandler(new JembeHandler(this));
    		
    		try {
    			server.start();
    		} catch(Exception ex) {
    			Log.e("Jembe", "Unable to start jembe: ", ex);
    		}
    		Log.i("Jembe", "Start server on " + connector.getHost() + ":" + connector.getPort());
    		// Blocks the calling thread, polling every 200 ms with no upper limit, until Jetty
    		// reports started or failed; the port is returned either way.
    		while(!server.isStarted() && !server.isFailed()) {
    			try {
    				Thread.sleep(200);
    			} catch(InterruptedException e) {
    				Log.d("Jembe", "unable to wait for server: ", e);
    			}
    		}
    		return port;
    }
    
    @Override 
    protected void onNewIntent(Intent intent) {
    		Log.i("Jembe", "onNewIntent called");
	    	String url = intent.getDataString();
	    	Log.i("Jembe", "   intent data string: "+url);
	    	JsHandler.setInitUrl(url);
    }
    
    @Override
    protected void onResume() {
    		Log.i("Jembe", "onResume called");
    		if(mWebView != null) {
    			mWebView.loadUrl("javascript:{"+
    		    		"  if(typeof jembe != 'undefined') {"+
    		    		"\t   jembeResume();"+ 
    		    		"  }"+
    		    		"};");
    			Log.i("Jembe", "stateChanged executed");
    		}
    		
    		try {
    			if(!server.isStarted() && !server.isStarting()) {
    				Log.i("Jembe", "Server is not started... restart.");
    				server.start();
    			}
    		}catch(Exception e) {
    			Log.e("Jembe", "fail to pause the server", e);
    		}
    		
    		super.onResume();
    }
    
    @Override
    protected void onStop() {
    		Log.i("Jembe", "onStop called");
    		try {
    			if(!server.isStopping() && !server.isStopped()) {
    				server.stop();
    			}
    		}catch(Exception e) {
    			Log.e("Jembe", "fail to pause the server", e);
    		}
    		super.onStop();
    }
    
    @Override
    protected void onPause() {
    		Log.i("Jembe", "onPause called");
    		if(mWebView != null) {
    			mWebView.loadUrl("javascript:{ if(typeof jembe != 'undefined') {\tjembe.control.stateChanged('paused');}};");
    		}
    		
    		super.onPause();
    }
    
    @Override
    public void startActivityForResult(IntentAction action, Intent intent, int requestCode) {
    		Log.i("Jembe", "startActivityForResult for "+requestCode);
    		currentActions.put(requestCode, action);
    		super.startActivityForResult(intent, requestCode);
    }
    

    
    @Override
    public void startIntentSenderForResult(IntentAction action, IntentSender intent,
            int requestCode, Intent fillInIntent, int flagsMask,
            int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
    		Log.i("Jembe", "startActivityForResult for "+requestCode);
    		currentActions.put(requestCode, action);
    		super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags);
    }
    
    @Override
    protected void onActivityResult(int requestCode,
            int resultCode,
            Intent data) {
    		Log.i("Jembe", "onActivityResult for "+requestCode);
    		IntentAction action = currentActions.get(requestCode);
    		if(action == null) {
    			Log.i("Jembe", "No action for this request code");
    		} else {
    			currentActions.remove(requestCode);
    			action.onIntentResult(requestCode, resultCode, data);
    		}
    }
   
    @Override
    public void registerRequestCode(int requestCode, IntentAction action) {
    		currentActions.put(requestCode, action);
    }
   
    @Override
    public Handler getUIThreadHandler() {
    		return uiThreadHandler;
    }
    
    @Override
    public Properties getConfig() {
    		return config;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
    }  
    
    @Override
    public LocationManager getLocationManager()
    {
    	return locationManager;
    }
    
    @Override
    public void exit() {
    		jsHandler.exit();
    		finish();
    }
    
    /**
     * Empty when config.properties is missing or has no appId key.
     */
    public String getAppId() {
    		return appId;
    }
}

/*
 * Base activity for screens that need the chat connection. Each resume starts and binds
 * ConnectionService, asks for a fresh auth cookie, and registers a local receiver for
 * SOCKET_STATUS_CHANGED broadcasts. It then asks ConnectionManager to connect. The result, or a
 * later broadcast, shows a progress dialog, calls the onConnecting/onConnect hooks that subclasses
 * override, shows a login error dialog, or sends the user back to EntryActivity. onStop undoes the
 * binding and the receiver registration, so the cycle repeats on every resume.
 */
package com.dalveria.PureChat.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalveria.PureChat.ConnectionService;
import com.dalveria.PureChat.PureChat;
import com.dalveria.PureChat.R;
import com.dalveria.PureChat.api.PcClient;
import com.dalveria.PureChat.api.RestClient;
import com.dalveria.PureChat.util.ConnectionManager;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public abstract class ConnectionBindingActivity extends TrackedActivity{

	private static final String TAG = "ConnectionBindingActivity";
	ConnectionService mService;
	boolean mBound = false;
	ProgressDialog loginProgressDialog;
	/**
	 * Replaced with a fresh instance on each resume and unregistered in onStop.
	 */
	protected BroadcastReceiver socketStatusReceiver;

	@Override
	protected void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		bindToService();
		refreshToken();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SOCKET_STATUS_CHANGED");
		// A resume without a stop still holds the last receiver; it goes before the new one comes.
		if (socketStatusReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(socketStatusReceiver);
		// Set up the new receiver
		socketStatusReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		        // Unpack intent
		    	boolean connected = intent.getBooleanExtra("connected", false);
		    	// A missing extra reads as false, so any broadcast without connected=true ends in
		    	// the error dialog, whether or not error is set.
		    	boolean error = intent.getBooleanExtra("error", false);
		    	if(connected){
		    		// YAY, we're connected
		    		hideConnectingDialog();
		    		onConnect();
		    	}else if(error) {
		    		// LOGIN FAILED, continue to other validation or activate UI
		    		hideConnectingDialog();
		    		showLoginErrorDialog();
		    	} else {
		    		// LOGIN FAILED, continue to other validation
		    		hideConnectingDialog();
		    		showLoginErrorDialog();
		    	}
		    }
		};
		// Register the receiver using the activity context
		LocalBroadcastManager.getInstance(this).registerReceiver(socketStatusReceiver,
		  intentFilter);
		// Runs after the receiver is registered, so a status broadcast caused by this call finds
		// it in place; the name passed is the concrete subclass's simple name, not this base
		// class's.
		int result = ConnectionManager.sInstance.connectIfNeeded(getClass().getSimpleName());
		// 0: no credentials present, 1: connecting, 2: already connected, 3: failed
		switch(result){
			case ConnectionManager.STATE_ERROR:
				showLoginErrorDialog();
				break;
			case ConnectionManager.STATE_CONNECTING:
				showConnectingDialog();
				onConnecting();
				break;
			case ConnectionManager.STATE_CONNECTED:
				hideConnectingDialog();
				onConnect();
				break;
			case ConnectionManager.STATE_NOT_LOGGED_IN:
				// return to the entry activity
				Intent i = new Intent(PureChat.getApplication(), EntryActivity.class);
				// The activity is started through the application context, which needs
				// FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP removes anything above an existing
				// EntryActivity.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				finish();
				PureChat.log("ConnectionBindingActivity", "EntryActivity from connectionbindingactivity onResume");
				PureChat.getApplication().startActivity(i);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Only the first Set-Cookie header in the response is stored as the client's auth cookie;
	 * parsing errors and request failures are logged and otherwise ignored, so the current cookie
	 * stays in place.
	 */
	public void refreshToken(){
		RestClient.getNoParams("api/Authorization/RefreshToken/", 
				new TextHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
				if (PureChat.DEBUG){
					Log.d("CBA", response);
				}
				try{
					for(Header h : headers){
						if(h.getName().equals("Set-Cookie")){
							PcClient.getInstance().mAuthCookie.storeCookie(h.getValue());
							break;
						}
					}
				}catch(Exception e){
					if (PureChat.DEBUG){
						Log.d("CBA", "Error parsing token response.", e);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
				e.printStackTrace();
			}
		});
	}
	
	void showConnectingDialog(){
		if(loginProgressDialog == null){
			try{
				// The dialog is indeterminate and not cancelable, so it stays until
				// hideConnectingDialog dismisses it; the null check keeps a second resume from
				// stacking another dialog.
				loginProgressDialog = ProgressDialog.show(this, "Connecting", "", true, false);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	void hideConnectingDialog(){
		try{
			if(loginProgressDialog != null && loginProgressDialog.isShowing()){
				loginProgressDialog.dismiss();
				loginProgressDialog = null;
			}
		}catch(IllegalArgumentException e){
			//The progressdialog is not active so no extra steps are needed.
			e.printStackTrace();
		}
	}
	
	public void showLoginErrorDialog(){
		// Showing a dialog on an activity that is finishing can fail, so the dialog is skipped in
		// that case.
		if (!this.isFinishing() && !this.isFinishing()){
			try {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.login_error)
						.setMessage(R.string.unable_to_connect)
						.setCancelable(false);
				dialog.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								try{
									PcClient.getInstance().emptyState();
								}catch(Exception e) { e.printStackTrace(); }
								finish();
								Intent i = new Intent(ConnectionBindingActivity.this, EntryActivity.class);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								PureChat.log("ConnectionBindingActivity", "EntryActivity from error dialog");
								ConnectionBindingActivity.this.startActivity(i);
							}
						}).create().show();
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Pairs with onResume, which binds and registers again.
		unBindService();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(socketStatusReceiver);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Dismissing here keeps the progress dialog's window from outliving the activity.
		hideConnectingDialog();
	}
	
	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {			
			// We've bound to ConnectionService, cast the IBinder and get the ConnectionService instance
			ConnectionService.LocalBinder binder = (ConnectionService.LocalBinder) service;
			// Binding is asynchronous: mService is null and mBound is false until this callback
			// runs.
			mService = binder.getService();
			mBound = true;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mBound = false;
			mService = null;
		}
	};

	public boolean bindToService() {
		Intent intent = ConnectionService.getStartIntent(this);
		try{
			// Starting the service first keeps it running after this activity unbinds.
			// startService can throw IllegalStateException when the app may not start services; in
			// that case nothing is bound and false is returned.
			startService(intent);
		}catch(IllegalStateException ise){
			return false;
		}
		// Bind to ConnectionService
		return bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	protected void unBindService() {
		// Unbinds only after onServiceConnected has marked the connection as bound.
		if (isBound()) {
			unbindService(mConnection);
			mBound = false;
			mService = null;
		}
	}
	
	protected boolean isBound() {
		return mBound;
	}

	/**
	 * Hook run once the connection is up, either straight from onResume or from a status
	 * broadcast.
	 */
	public void onConnect(){
		//subclasses may override
	}
	
	/**
	 * Hook run when onResume finds a connection attempt in progress.
	 */
	public void onConnecting(){
		//subclasses may override
	}

}

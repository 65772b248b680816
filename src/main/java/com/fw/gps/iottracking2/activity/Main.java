/*
 * Hosts the app's four main screens as tabs (Home, DeviceList, Monitoring and Message). Each tab
 * is built from the same indicator layout with its own text and icon, and its content is an
 * activity launched through an intent. On creation it asks for six runtime permissions on Android
 * 6.0 and later if any of them is missing. While the activity is in the foreground, a broadcast
 * receiver listens for the com.fw.gps.device action and jumps back to the first tab; it is
 * registered in onResume and removed in onPause, so the two calls must stay paired. Back opens a
 * confirmation that ends the whole process.
 */
package com.fw.gps.iottracking2.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.fw.gps.iottracking2.R;

/**
 * Marks the class as targeting API 23 so the checkSelfPermission and requestPermissions calls
 * compile without lint errors; the runtime check in mayRequestPermissions keeps them from running
 * on older systems.
 */
@TargetApi(Build.VERSION_CODES.M)
public class Main extends TabActivity {
	
	/**
	 * Request code handed to requestPermissions; the system passes the same value back as
	 * requestCode in onRequestPermissionsResult.
	 */
	private int                REQUEST_PERMISSION=0x01;
	private TabHost            tabhost;
	/**
	 * Switches to tab index 0, which is Home because tabs are numbered in the order onCreate adds
	 * them; reordering the addTab calls changes which screen this selects.
	 */
	private BroadcastReceiver  deviceReceiver=new BroadcastReceiver() {	
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.fw.gps.device"))
			{
				tabhost.setCurrentTab(0);
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because Android rejects window features requested after
        // the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.main);
        // getTabHost needs the layout set just above to contain a TabHost with the framework's
        // tabhost id, so this call must come after setContentView.
        tabhost=getTabHost();
        
        String MAIN_TAB_HOME="tab_home";
        // Each tab inflates its own copy of the shared indicator layout; one view cannot serve two
        // tabs because a view may have only one parent.
        View tab_home_item = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
        TextView tab_home_item_textview=(TextView) tab_home_item.findViewById(R.id.tab_item_view_textview);
        ImageView tab_home_item_imageview=(ImageView) tab_home_item.findViewById(R.id.tab_item_view_imageview);
        tab_home_item_textview.setText(R.string.Home);
	    tab_home_item_imageview.setImageResource(R.drawable.main_tab_home);
        // The tab content is a whole activity started from this intent, so Home runs as a child
        // activity inside this TabActivity rather than as a plain view.
        Intent tab_home_intent = new Intent().setClass(this, Home.class);
        TabSpec spec1 = tabhost.newTabSpec(MAIN_TAB_HOME).setIndicator(tab_home_item).setContent(tab_home_intent);
        tabhost.addTab(spec1);
		
        String  MAIN_TAB_LIST="tab_list";
        View tab_list_item = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
        TextView tab_list_item_textview=(TextView) tab_list_item.findViewById(R.id.tab_item_view_textview);
        ImageView tab_list_item_imageview=(ImageView) tab_list_item.findViewById(R.id.tab_item_view_imageview);
	    tab_list_item_textview.setText(R.string.DeviceList);
	    tab_list_item_imageview.setImageResource(R.drawable.main_tab_list);
        Intent tab_list_intent = new Intent().setClass(this, DeviceList.class);
        TabSpec spec2 = tabhost.newTabSpec(MAIN_TAB_LIST).setIndicator(tab_list_item).setContent(tab_list_intent);
        tabhost.addTab(spec2);
			
        String  MAIN_TAB_TRACKING="tab_monitoring";
        View tab_monitoring_item = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
        TextView tab_monitoring_item_textview=(TextView) tab_monitoring_item.findViewById(R.id.tab_item_view_textview);
        ImageView tab_monitoring_item_imageview=(ImageView) tab_monitoring_item.findViewById(R.id.tab_item_view_imageview);
	    tab_monitoring_item_textview.setText(R.string.Monitoring);
	    tab_monitoring_item_imageview.setImageResource(R.drawable.main_tab_tracking);
	    Intent tab_monitoring_intent = new Intent();
	    tab_monitoring_intent.setClass(this, Monitoring.class);
        TabSpec spec3 = tabhost.newTabSpec(MAIN_TAB_TRACKING).setIndicator(tab_monitoring_item).setContent(tab_monitoring_intent);
        tabhost.addTab(spec3);
	  
        String MAIN_TAB_MESSAGE="tab_message";
        View tab_message_item = LayoutInflater.from(this).inflate(R.layout.main_tab_item_view, null);
        TextView tab_message_item_textview=(TextView) tab_message_item.findViewById(R.id.tab_item_view_textview);
        ImageView tab_message_item_imageview=(ImageView) tab_message_item.findViewById(R.id.tab_item_view_imageview);
	    tab_message_item_textview.setText(R.string.Message);
	    tab_message_item_imageview.setImageResource(R.drawable.main_tab_message);
	    Intent tab_message_intent = new Intent().setClass(this, Message.class);
        TabSpec spec4 = tabhost.newTabSpec(MAIN_TAB_MESSAGE).setIndicator(tab_message_item).setContent(tab_message_intent);
        tabhost.addTab(spec4);
	  
        tabhost.setOnTabChangedListener(new OnTabChangeListener() {
		
			@Override
			public void onTabChanged(String tabId) {
			}
		});
        // Runs on every creation, including recreation after a configuration change; it returns at
        // once when everything is already granted.
        mayRequestPermissions();
    }
    
    //针对android 6.0及以上系统权限问题
    private void mayRequestPermissions() {
    	// Before API 23, permissions are granted at install time, so there is nothing to ask for
    	// at runtime.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
		    return;
    	}
    	int permissionCheck1=checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    	int permissionCheck2=checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    	int permissionCheck3=checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
    	int permissionCheck4=checkSelfPermission(Manifest.permission.CALL_PHONE);
    	int permissionCheck5=checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    	int permissionCheck6=checkSelfPermission(Manifest.permission.VIBRATE);

    	// All six permissions must already be granted to skip the request; if even one is missing,
    	// the whole set is requested, and the system prompts only for those not yet granted.
    	if (permissionCheck1== PackageManager.PERMISSION_GRANTED&&
    		permissionCheck2== PackageManager.PERMISSION_GRANTED&&
     		permissionCheck3== PackageManager.PERMISSION_GRANTED&&
     		permissionCheck4== PackageManager.PERMISSION_GRANTED&&
     		permissionCheck5== PackageManager.PERMISSION_GRANTED&&
     		permissionCheck6== PackageManager.PERMISSION_GRANTED) {
    	          return;
    	}else{
    		    requestPermissions(new String[] {
    		    	Manifest.permission.ACCESS_FINE_LOCATION,
    		    	Manifest.permission.WRITE_EXTERNAL_STORAGE,
    		    	Manifest.permission.READ_PHONE_STATE,
    		    	Manifest.permission.CALL_PHONE,
    		    	Manifest.permission.ACCESS_COARSE_LOCATION,
    		    	Manifest.permission.VIBRATE},
    		    	REQUEST_PERMISSION
    		    	);
    	   }
    }
	
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
		if (grantResults.length==1&&grantResults[0] == PackageManager.PERMISSION_GRANTED){
			
			
		}
		
	}

    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held Back key opens the exit dialog, so holding the key does
		// not stack dialogs; Back repeats are reported as handled, and every other key goes on
		// to the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK  &&event.getRepeatCount()==0 )
		{
			dialog();
			return true;
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException, so the two calls must stay balanced.
		this.unregisterReceiver(deviceReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while the activity is in the foreground, so a device broadcast that
		// arrives while it is paused does not switch tabs.
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.fw.gps.device");
		this.registerReceiver(deviceReceiver, intentFilter);
	}
	
	 protected void dialog()
	    {
		 AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
		 builder.setMessage(R.string.sure_to_exit);
		 builder.setTitle(R.string.notice);
		 builder.setPositiveButton(R.string.confirm, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Ends the whole process rather than just this activity, so the child tab
				// activities go with it.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		 });
		 builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		 });
		 builder.create().show();
	   }

	
}

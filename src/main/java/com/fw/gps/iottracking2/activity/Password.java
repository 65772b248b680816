/*
 * Changes a password after local checks. The save handler validates the three fields in order. It
 * then sends UpdateUserPass keyed by user ID or UpdateDevicePass keyed by the selected device,
 * depending on AppData's login type. onWebServiceReceive reads the reply as an integer: on 1 it
 * stores the new password in AppData and closes, and on anything else it shows a failure toast.
 */
package com.fw.gps.iottracking2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.iottracking2.R;
import com.fw.gps.iottracking2.util.AppData;
import com.fw.gps.iottracking2.util.WebService;

import java.util.HashMap;

/**
 * 密码设置
 */
public class Password extends Activity implements WebService.WebServiceListener {
	/**
	 * New password and its confirmation, plus the current password; all are trimmed before any
	 * check or request.
	 */
	private EditText editText_newpassword; 
	private EditText editText_newpassword2;
	private EditText editText_password ; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.password);
		editText_password = (EditText) findViewById(R.id.editText_password);
		editText_newpassword = (EditText) findViewById(R.id.editText_newpassword);
		editText_newpassword2 = (EditText) findViewById(R.id.editText_newpassword2);
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Password.this.finish();
					}
				});
		findViewById(R.id.button_save).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Checks run in order and the first failure shows its toast without
						// sending anything; because of trimming, "12345 " counts as 5 characters
						// and hits the length check.
						if(editText_password.getText().toString().trim().length()==0)
						{
							//请输入原密码
							 Toast.makeText(Password.this, R.string.old_password_cannot_be_empty, Toast.LENGTH_LONG).show();	
						}else if(editText_newpassword.getText().toString().trim().length()==0)
						{
							//新密码不能为空
							Toast.makeText(Password.this, R.string.new_password_cannot_be_empty, Toast.LENGTH_LONG).show();	
						}else if(editText_newpassword.getText().toString().trim().length()<6)
						{
							//新密码长度不能小于6
							Toast.makeText(Password.this, R.string.new_password_length_error, Toast.LENGTH_LONG).show();	
						}else if(!editText_newpassword2.getText().toString().trim().equals(editText_newpassword.getText().toString().trim()))
						{
							//2次输入密码不一致
							 Toast.makeText(Password.this, R.string.confirm_password_error, Toast.LENGTH_LONG).show();	
						}
						else
						{
							
							// Login type 0 changes the user account's password; any other value
							// changes the selected device's password.
							if(AppData.GetInstance(Password.this).getLoginType()==0)
							{
								WebService ws = new WebService(Password.this, 0, true, "UpdateUserPass");
								HashMap<String, Object> args = new HashMap<String, Object>();
								args.put("UserID", AppData.GetInstance(Password.this).getUserId());
								// Trimmed values are sent, so surrounding spaces never reach the
								// server.
								args.put("OldPass", editText_password.getText().toString().trim());
								args.put("NewPass", editText_newpassword.getText().toString().trim());
								ws.addWebServiceListener(Password.this);
								ws.SyncGet(args);	
								
							}else
							{
								WebService ws = new WebService(Password.this, 0, true, "UpdateDevicePass");
								HashMap<String, Object> args = new HashMap<String, Object>();
								// The device variant is keyed by the currently selected device
								// rather than the user ID.
								args.put("DeviceID", AppData.GetInstance(Password.this).getSelectedDevice());
								args.put("OldPass", editText_password.getText().toString().trim());
								args.put("NewPass", editText_newpassword.getText().toString().trim());
								ws.addWebServiceListener(Password.this);
								ws.SyncGet(args);	
							}
						}
					}
				});
	}
	@Override
	public void onWebServiceReceive(String actionName, int resultCode,
			String datas) { 
		// resultCode is not consulted; the body alone decides, and only the value 1 counts as
		// success.
		if(Integer.parseInt(datas)==1)
		{
			// Re-reads the field, giving the same trimmed value that was sent, so the stored
			// password matches the server's.
			AppData.GetInstance(Password.this).setUserPass(editText_newpassword.getText().toString().trim());
			 Toast.makeText(this, R.string.change_password_success, Toast.LENGTH_LONG).show();
			 // Closes the screen only on success; on failure the entries stay for another try.
			 this.finish();
		}else
		{
			Toast.makeText(Password.this, R.string.change_password_fail, Toast.LENGTH_LONG).show();
		}
	}
}

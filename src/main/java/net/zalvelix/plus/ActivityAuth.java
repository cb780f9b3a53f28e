/*
 * Screen that lets the signed-in owner see, add and remove the accounts authorised on one device,
 * each with a privilege level. onCreate picks the DeviceSession by the index passed in the intent
 * and asks the presenter for its authorised list when none is cached. It then builds the views,
 * and the adapter draws session.authUsers directly. Adding and removing both need the owner
 * password typed here to match LoginGate's stored password, pass through a confirmation dialog and
 * call presenter.grantUser. Answers come back through onResult, where the busy flag (true for a
 * removal, false for a grant) decides whether a successful request code 21 adds the entered number
 * to the session.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import camera.control.AuthPresenter;
import camera.control.AuthPresenterImpl;
import app.auth.LoginGate;
import net.zalvelix.signin.model.AuthUser;
import net.zalvelix.signin.model.Result;
import country.Country;
import country.CountryAdapter;
import country.CodeStore;
import listener.ResultListener;
import network.NetworkChecker;

public class ActivityAuth extends Activity implements ResultListener{
	/**
	 * Device whose authorised users are shown; it stays null when the intent carries no index, and
	 * then the list reports zero rows.
	 */
	private DeviceSession session = null;
	private Spinner privilegeSpinner = null;
	private Spinner codeSpinner=null;
	/**
	 * Privilege for a new grant, equal to the spinner position plus one, so the first entry gives
	 * 1; it starts at 1 to match the initial selection.
	 */
	private int privilege = 1;
	private TextView deviceIdView, ownerAccountView, backView;
	private ListView authorizedList = null;
	private AuthUserAdapter adapter =null;
	private Button saveButton;
	
	private EditText ownerPassEdit, phoneEdit;
	private String[] privilegeNames = null; 
	/**
	 * Full number from the last confirmed save dialog; onResult adds it to the session once that
	 * grant succeeds.
	 */
	private String mobile;
	private Country country;
	AuthPresenter presenter = null;
	/**
	 * True while a removal is in flight and false for a grant; onResult reads it so a successful
	 * removal does not re-add the user.
	 */
	private boolean busy = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.auth);
		if(presenter == null){
			presenter = new AuthPresenterImpl(this,this);
		}
		
		// A negative or missing index leaves session null, so nothing is fetched and the list
		// stays empty.
		int devIndex = getIntent().getIntExtra("P2PDev_index", -1);
		if(devIndex >= 0){
			session = ActivityMain.devices.get(devIndex);
			// The list is fetched only when the session has no cached users, packageType is 0 and
			// the device is online; in every other case the cached entries are shown as they are.
			if(session.authUsers.size() == 0){
				if(wiflyhome.packageType == 0 && !NetworkChecker.isOffline(this.getApplicationContext())){
					presenter.getAuthedUser("ipcam", session.deviceUid);
				}
			}
		}
		this.initViews();
		
		if(session != null)deviceIdView.setText(session.deviceUid);
		this.initCodeSpinner();
		// getView picks entries from these names by privilege; they are loaded here, before the
		// list first draws.
		if(privilegeNames == null)privilegeNames = getResources().getStringArray(R.array.ARRAY_PRIVILEGE);
		String owner = LoginGate.getInstance().getPhone();
		if(owner != null)ownerAccountView.setText(owner);
		this.bindListeners();
	}

	private void initViews(){
		backView = (TextView)findViewById(R.id.tv_back);
		backView.setTypeface(ActivityMain.typeface);
		this.saveButton = (Button)findViewById(R.id.btn_save);
		this.deviceIdView = (TextView)findViewById(R.id.tv_device_id);
		this.ownerAccountView = (TextView)this.findViewById(R.id.tv_owner_account);
		this.ownerPassEdit = (EditText)this.findViewById(R.id.et_owner_pass);
		this.phoneEdit = (EditText)this.findViewById(R.id.et_phone);
		this.privilegeSpinner = (Spinner)this.findViewById(R.id.spin_privilege);
		this.privilegeSpinner.setSelection(0);
		this.privilegeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				int p = position+1;
				if(p != privilege){
					privilege = p;
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		this.authorizedList = (ListView)this.findViewById(R.id.lst_authorized);
		adapter = new AuthUserAdapter(this);
		this.authorizedList.setAdapter(adapter);
	}
	protected void bindListeners(){
		saveButton.setOnClickListener(saveClickListener);
		backView.setOnClickListener(backClickListener);
	}
	
	protected void initCodeSpinner() {
		codeSpinner = (Spinner)findViewById(R.id.spinner_code); 
		codeSpinner.setAdapter(new CountryAdapter(this));
		// Preselects the stored dial code and reads the matching Country at once, so country is
		// set even if the user never touches the spinner; the save handler needs it to build the
		// number.
		codeSpinner.setSelection(CountryAdapter.positionOf(CodeStore.getCode(this)));
		country = (Country)codeSpinner.getItemAtPosition(CountryAdapter.positionOf(CodeStore.getCode(this)));
		codeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int postion,
					long arg3) {
				country = (Country)codeSpinner.getItemAtPosition(postion);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		
		});
	}
	
	/**
	 * Reads session.authUsers live rather than copying it, so any add, remove or clear on the
	 * session shows after a notify call.
	 */
	public class AuthUserAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		public AuthUserAdapter(Context context) {
	        inflater = LayoutInflater.from(context);
	    }
		@Override
		public int getCount() {
			if(session == null)return 0;
			if(session.authUsers == null)return 0;
			return session.authUsers.size();
		}

		@Override
		public Object getItem(int position) {
			if(session == null)return null;
			if(session.authUsers == null)return null;
			return session.authUsers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final AuthUser user = (AuthUser)this.getItem(position);
	        ViewHolder holder = null;
	        if (convertView == null) {
	            convertView = inflater.inflate(R.layout.auth_item, null);
	            holder = new ViewHolder();
	            holder.accountView = (TextView)convertView.findViewById(R.id.tv_account);
	            holder.privilegeView = (TextView)convertView.findViewById(R.id.tv_privilege);
	            holder.deleteView = (TextView)convertView.findViewById(R.id.tv_delete);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	 
	        holder.accountView.setText(user.mobile);
	        // Privileges 1, 2 and 3 map to name entries 0, 1 and 2, and any other value shows
	        // entry 0; for example, privilege 3 shows the third name.
	        switch(user.privilege){
	        case 1:
	        	holder.privilegeView.setText(ActivityAuth.getPrivilegeNames(ActivityAuth.this)[0]);
	        	break;
	        case 2:
	        	holder.privilegeView.setText(ActivityAuth.getPrivilegeNames(ActivityAuth.this)[1]);
	        	break;
	        case 3:
	        	holder.privilegeView.setText(ActivityAuth.getPrivilegeNames(ActivityAuth.this)[2]);
	        	break;
        	default:
        		holder.privilegeView.setText(ActivityAuth.getPrivilegeNames(ActivityAuth.this)[0]);
	        }
	        
	        holder.deleteView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					// The row position is captured when the row is bound, and the user is looked
					// up again at click time.
					final AuthUser deleteUser= ActivityAuth.getDevice(ActivityAuth.this).authUsers.get(position);
					if(null == deleteUser)return;
					if(NetworkChecker.isOffline(ActivityAuth.this.getApplicationContext()))return;
					
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAuth.this);
					alertDialog.setTitle(deleteUser.mobile);
					alertDialog.setMessage(ActivityAuth.this.getText(R.string.tips_del2));
					alertDialog.setNegativeButton(ActivityAuth.this.getText(R.string.btn_ok), 
							new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Marks this request as a removal so that onResult ignores the
									// success of this grant call.
									setBusy(ActivityAuth.this, true);
									String ownerPass = ActivityAuth.this.ownerPassEdit.getText().toString().trim();
									String account = LoginGate.getInstance().getPassword();
									if(!account.equals(ownerPass)){
										MessageUtils.showAlertDialog(ActivityAuth.this, 
												ActivityAuth.this.getText(R.string.tips), 
												ActivityAuth.this.getText(R.string.txt_auth_pass_wrong), 
												ActivityAuth.this.getText(R.string.btn_ok));
										return;
									}
									// This screen sends privilege -1 for a removal. The row is
									// dropped from the session at once without waiting for the
									// answer, and a failure only shows later as a dialog.
									presenter.grantUser(ownerPass, deleteUser.mobile, "ipcam", ActivityAuth.getDevice(ActivityAuth.this).deviceUid, -1);
									session.removeAuthUser(deleteUser.mobile);
									AuthUserAdapter.this.notifyDataSetInvalidated();
								}
							});
					alertDialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog,	int which) {
								}
							});
					alertDialog.create().show();
				}
	        });
	        
			return convertView;
		}
		private final class ViewHolder {
	        TextView accountView;
	        TextView privilegeView;
	        TextView deleteView;
	    }
	}

	@Override
	public void onStatus(int status) {
	}
	@Override
	public void onResult(int requestCode, Result result) {
		int errCode = result.getRet();
		result.getMsg();
		switch(requestCode){
			case 21:	// grant request
				if(errCode < 0){	//fail
					MessageUtils.showAlertDialog(this, "", this.getString(R.string.txt_auth_user_grant_failed), this.getString(R.string.btn_ok));
				}else if(this.busy){
					break;
				}else{		//success
					// Uses the mobile and privilege fields as they stand now; the save dialog set
					// both before sending.
					session.addAuthUser(mobile, privilege);
					this.adapter.notifyDataSetChanged();
				}
				break;
			case 20:	// authorized users request
				if(errCode != 0)break;
				AuthUser[] users = result.getAuthedUsers();
				if(users == null)break;
				// The session list is replaced, not merged, and null entries in the answer are
				// skipped.
				session.clearAuthUsers();
				for(AuthUser u:users){
					if(null == u)continue;
					session.addAuthUser(u.mobile, u.privilege);
				}
				// The fetch starts in onCreate before initViews creates the adapter, so an answer
				// can arrive while adapter is still null.
				if(this.adapter == null) break;
				this.adapter.notifyDataSetChanged();
				break;
		}
	}
	
	/**
	 * Checks run in this order: the device is online, the owner password matches LoginGate, and
	 * the phone field is not blank. Any failure stops before the confirmation dialog is shown.
	 */
	private View.OnClickListener saveClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
			if(NetworkChecker.isOffline(getApplicationContext())) return;
			
			String ownerPass = ActivityAuth.this.ownerPassEdit.getText().toString().trim();
			String account = LoginGate.getInstance().getPassword();
			if( !account.equals(ownerPass)){
				MessageUtils.showAlertDialog(ActivityAuth.this, 
						ActivityAuth.this.getText(R.string.tips), 
						ActivityAuth.this.getText(R.string.txt_auth_pass_wrong), 
						ActivityAuth.this.getText(R.string.btn_ok));
				return;
			}
			String usr = ActivityAuth.this.phoneEdit.getText().toString().trim();
			if(usr.length() <= 0){
				MessageUtils.showAlertDialog(ActivityAuth.this, 
						ActivityAuth.this.getText(R.string.tips), 
						ActivityAuth.this.getText(R.string.txt_auth_user_account_wrong), 
						ActivityAuth.this.getText(R.string.btn_ok));
				return;
			}
			// Prefixes a plus sign and the selected dial code; for example, dial code 44 and input
			// 7700900 give +447700900.
			mobile = new String("+"+country.dialCode+usr);
			StringBuilder messageInfo = new StringBuilder();
			messageInfo.append(ActivityAuth.this.getString(R.string.txt_auth_auth_to)).append(" ");
			messageInfo.append(mobile).append(" ?");
			String message = messageInfo.toString();
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAuth.this);
			alertDialog.setTitle(R.string.txt_auth_title);
			alertDialog.setMessage(message);
			alertDialog.setNegativeButton(ActivityAuth.this.getText(R.string.btn_ok), 
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Marks this request as a grant so that a successful result adds the
							// number to the session.
							setBusy(ActivityAuth.this, false);
							String ownerPass = ActivityAuth.this.ownerPassEdit.getText().toString().trim();
							presenter.grantUser(ownerPass, mobile, "ipcam", ActivityAuth.getDevice(ActivityAuth.this).deviceUid, privilege);
						}
					});
			alertDialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog,	int which) {
						}
			});
			alertDialog.create().show();
		}
	};
	private View.OnClickListener backClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			ActivityAuth.this.finish();
		}
	};
	/**
	 * Static accessors over the private fields; in this file, the adapter and dialogs use
	 * getPrivilegeNames, getDevice and setBusy.
	 */
	static String[] getPrivilegeNames(ActivityAuth activity)
	{
		return activity.privilegeNames;
	}
	static EditText getOwnerPassEdit(ActivityAuth activity)
	{
		return activity.ownerPassEdit;
	}
	static EditText getPhoneEdit(ActivityAuth activity)
	{
		return activity.phoneEdit;
	}
	static String getMobile(ActivityAuth activity)
	{
		return activity.mobile;
	}
	static int getPrivilege(ActivityAuth activity)
	{
		return activity.privilege;
	}
	static DeviceSession getDevice(ActivityAuth activityAuth) {
		return activityAuth.session;
	}
	static Country getCode(ActivityAuth activity)
	{
		return activity.country;
	}
	static Spinner getCodeSpinner(ActivityAuth activity)
	{
		return activity.codeSpinner;
	}
	static void setBusy(ActivityAuth a, boolean b){
		a.busy = b;
	}
	static void setMobile(ActivityAuth a, String s)
	{
		a.mobile = s;
	}
	static void setCode(ActivityAuth a, Country country) {
		a.country = country;
	}
	static void setPrivilege(ActivityAuth a, int newPrivilege) {
		a.privilege = newPrivilege;
		
	}
}

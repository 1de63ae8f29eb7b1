/*
 * Collects a title, an account and a password in a dialog and hands them to a caller-supplied
 * listener. The caller builds the dialog, attaches the listener through the chained setter, then
 * shows it. onCreate inflates the layout, wires cancel and confirm, and binds the three text
 * fields. Confirm checks the fields in order and stops at the first empty one with a toast, so
 * each tap shows at most one message.
 */
package com.lanvomex.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.job.netsearch.R;

public class AddAccountDialog extends Dialog
{
	private EditText mEtTitle;
	private EditText mEtAccount;
	private EditText mEtPassword;
	/**
	 * Optional receiver of the entered values; while it is null, confirm validates but neither
	 * reports nor dismisses.
	 */
	private onAddAccountListener mOnAddAccountListener;
	
	public AddAccountDialog( Context context )
	{
		this( context , 0 );
	}
	
	/**
	 * Every constructor ends here, so each instance is styled with R.style.dialog whatever theme
	 * value is passed.
	 */
	public AddAccountDialog( Context context , int theme )
	{
		super( context , R.style.dialog );
	}
	
	/**
	 * Returns this so the setter can be chained onto the constructor call before show().
	 */
	public AddAccountDialog setOnAddAccountListener( onAddAccountListener listener )
	{
		mOnAddAccountListener = listener;
		return this;
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.dialog_add_account );
        // Taps outside the dialog do not close it.
        setCanceledOnTouchOutside( false );
		
		findViewById( R.id.tv_cancel ).setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v )
			{
				dismiss();
			}
		} );
		findViewById( R.id.tv_confirm ).setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick( View v )
			{
				// The fields are read at click time, after the lookups at the end of onCreate have
				// assigned them.
				if( TextUtils.isEmpty( mEtTitle.getText().toString() ) )
				{
					Toast.makeText( getContext() , getContext().getString(
									R.string.setting_add_null_err ) , Toast.LENGTH_SHORT ).show();
					return;
				}
				if( TextUtils.isEmpty( mEtAccount.getText().toString() ) )
				{
					Toast.makeText( getContext() , getContext().getString( R.string.account_error ) ,
									Toast.LENGTH_SHORT ).show();
					return;
				}
				if( TextUtils.isEmpty( mEtPassword.getText().toString() ) )
				{
					Toast.makeText( getContext() , getContext().getString( R.string.password_error ) ,
									Toast.LENGTH_SHORT ).show();
					return;
				}
				if( mOnAddAccountListener != null )
				{
					// Values are passed as entered, with no trimming, so a field holding only
					// spaces passes the emptiness check.
					mOnAddAccountListener.onAddAccount( mEtTitle.getText().toString() , mEtAccount.getText().toString() ,
														mEtPassword.getText().toString() );
					dismiss();
				}
			}
		} );
		// These lookups follow the listener setup but still run before any click can arrive, since
		// clicks come only once the dialog is shown.
		mEtTitle = findViewById( R.id.et_title );
		mEtAccount = findViewById( R.id.et_account );
		mEtPassword = findViewById( R.id.et_password );
		
	}
	
	
	
	/**
	 * Callback through which confirm delivers the title as name, then the account and the
	 * password, in that order.
	 */
	interface onAddAccountListener
	{
		void onAddAccount( String name , String account , String password );
	}
}

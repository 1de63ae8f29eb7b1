/*
 * Edits a host's name while showing its URL, and reports both through FindHostDialog's
 * onAddHostListener. The URL sits in a TextView, so only the name is typed, and a non-empty URL is
 * also made non-focusable and greyed. Confirm requires both a name and a URL and shows a toast for
 * the first empty one. Otherwise it passes them to the listener and dismisses.
 */
package com.lanvomex.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.job.netsearch.R;

public class EditHostNameDialog extends Dialog
{
	private EditText mEtUrlName;
	private TextView mEtUrl;
	private String   mName;
	private String   mUrl;
	/**
	 * Receiver of the confirmed name and URL; with none set, confirm only validates.
	 */
	private FindHostDialog.onAddHostListener mOnAddHostListener;
	
	public EditHostNameDialog( Context context )
	{
		this( context , 0 );
	}
	
	/**
	 * The name and URL are stored here and copied into the views in onCreate when the dialog is
	 * first shown.
	 */
	public EditHostNameDialog( Context context , String name , String url )
	{
		this( context , 0 );
		mName = name;
		mUrl = url;
	}
	
	public EditHostNameDialog( Context context , int theme )
	{
		super( context , R.style.dialog );
	}
	
	public EditHostNameDialog setOnAddHostListener( FindHostDialog.onAddHostListener listener )
	{
		mOnAddHostListener = listener;
		return this;
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.dialog_edit_host_name );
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
				// The name is checked first, so with both empty only its message appears.
				if( TextUtils.isEmpty( mEtUrlName.getText().toString() ) )
				{
					Toast.makeText( getContext() , getContext().getString(
									R.string.setting_add_null_err ) , Toast.LENGTH_SHORT ).show();
					return;
				}
				if( TextUtils.isEmpty( mEtUrl.getText().toString() ) )
				{
					Toast.makeText( getContext() , getContext().getString( R.string.main_error_message ) ,
									Toast.LENGTH_SHORT ).show();
					return;
				}
				if( mOnAddHostListener != null )
				{
					mOnAddHostListener.onAddHost( mEtUrlName.getText().toString() , mEtUrl.getText().toString() );
					dismiss();
				}
			}
		} );
		mEtUrlName = findViewById( R.id.et_urlName );
		mEtUrl = findViewById( R.id.et_url );
		// A null URL from the shorter constructors leaves the view empty.
		mEtUrl.setText( mUrl );
		mEtUrlName.setText( mName );
		if( ! TextUtils.isEmpty( mUrl ) )
		{
            mEtUrl.setFocusable( false );
            mEtUrl.setFocusableInTouchMode( false );
			mEtUrl.setTextColor( getContext().getResources().getColor( R.color.colorD ) );
		}
        // Places the cursor after the prefilled name so edits continue at its end.
        mEtUrlName.setSelection( mEtUrlName.getText().length() );
	}
}

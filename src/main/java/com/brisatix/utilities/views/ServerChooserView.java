/*
 * A button whose click relabels it and opens a dialog for picking the host address through
 * ServerChooser. Tapping an entry of host_addresses stores that entry, and OK stores whatever was
 * typed into the dialog's text field.
 */
package com.brisatix.utilities.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.brisatix.R;

public class ServerChooserView extends Button {

	public ServerChooserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ServerChooserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ServerChooserView(Context context) {
		super(context);
		init();
	}

	private void init() {
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new field is made on each click, so text typed into an earlier dialog is not
				// kept.
				final EditText et = new EditText(getContext());
				
				// The label is set before the dialog opens and is not restored afterwards.
				setText("choose host address");
				
				new AlertDialog.Builder(getContext()).setTitle("Server address")
						.setItems(getContext().getResources().getStringArray(R.array.host_addresses),
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The array is read again and indexed by the tapped
										// position, which points into the same resource the list
										// was built from.
										ServerChooser.setHostAddress(getContext(), 
												getContext().getResources().getStringArray(R.array.host_addresses)[which]);
									}
								})
								.setView(et)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ServerChooser.setHostAddress(getContext(), et.getText().toString());
										
									}
								})
								.show();
				
				
				
			}
		});
	}
	

}

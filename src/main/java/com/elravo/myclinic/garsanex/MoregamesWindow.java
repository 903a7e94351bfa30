/*
 * Shows a dialog listing games from one MoreGamesController shared by every window, and acts as
 * its delegate while open. Construction builds and shows the dialog, binds the controller's
 * adapter and starts a refresh. Any result hides the progress bar, a failure with an empty list
 * shows a failure message, and launching a game cancels the dialog.
 */
package com.elravo.myclinic.garsanex;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elravo.myclinic.R;
import com.elravo.myclinic.SDLActivity;

public class MoregamesWindow  implements  MoreGamesController.MoreGamesDelegate{
	/**
	 * Static, so the entry list, installed map and icon cache survive between windows, and a
	 * reopened window shows the previous list until the refresh answers.
	 */
	private static MoreGamesController mController;
	private Dialog dialog;
	public MoregamesWindow()
	{
		dialog = new Dialog(SDLActivity.mSingleton, R.style.MoreGamesTheme);
		dialog.setContentView(R.layout.moregames_view);
		Activity activity =  SDLActivity.mSingleton;
		
        if (mController == null) {
        	mController = new MoreGamesController(activity);
        }
        mController.setDelegate(this);
        
        //ListView
        ListView listview = (ListView)dialog.findViewById(R.id.listview);
        ListAdapter adapter = mController.getAdapter();
        listview.setAdapter(adapter);
        listview.setDivider(null);
        listview.setDividerHeight(0);
        mController.updateMoreGames();
        //buttons
        Button closeBut = (Button)dialog.findViewById(R.id.but_close);
        closeBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// a closed window takes no more callbacks
				mController.setDelegate(null);
			}
		});
		
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		});
		dialog.show();

	}
	
	protected void hideProgress() {
		 dialog.findViewById(R.id.progressBar1).setVisibility(View.GONE);
	}
	@Override
	public void OnGameCalled() {
        if (dialog !=null)
        {
            dialog.cancel();
        }
	}

	@Override
	public void onSuccess() {
		
		hideProgress();
	}

	@Override
	public void onFailure() {
		hideProgress();
		// Entries from an earlier successful load stay after a failure, so the message appears
		// only when nothing is listed.
		if (mController.getAdapter().getCount() == 0) {
			dialog.findViewById(R.id.textView_failload).setVisibility(View.VISIBLE);
		}
	}
}

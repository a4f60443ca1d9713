/*
 * Shows the startup layout as a dialog that can't be cancelled, and while it is shown routes the
 * activity's back presses to itself through a callback added to MainActivity's dispatcher. The
 * constructor adds that callback, onStop removes it, and a back press hands the dialog to
 * MainActivity.askForClosing.
 */
package com.zalrovex.smartmotorapp.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.widget.CheckBox;

import androidx.activity.OnBackPressedCallback;

import com.zalrovex.smartmotorapp.MainActivity;
import com.zalrovex.smartmotorapp.R;

public class DialogStartup extends Dialog {

	private Context context = null;
	private boolean finishActivity=false;
	private OnBackPressedCallback backCallback = null;
    public DialogStartup(Context context){
 
        super(context, R.style.StartupDialog);
        setContentView(R.layout.zb_startup);
        this.context = context;
        
        // The context must be a MainActivity, since the registration below casts it; the callback
        // starts enabled.
        this.backCallback = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed(){
				onBackPressedCallBack();
			}
		};
        ((MainActivity) this.context).getOnBackPressedDispatcher().addCallback(((MainActivity)this.context), this.backCallback);
        
        setCancelable(false);
               
        CheckBox checkbox = findViewById(R.id.check_startup);
        
        // The layout may lack check_startup, so the drawable is only set when the view is found.
        if(checkbox!=null){
            checkbox.setButtonDrawable(R.mipmap.ic_bit_false);
        }
    }

    /**
     * Called when the dialog is dismissed: back goes to MainActivity's own callback again.
     */
    @Override
    protected void onStop()
    {
        this.backCallback.remove();
    }

    public boolean getFinishActivity()
    {
    	return finishActivity;
    }

    public void onBackPressedCallBack()
	{
		super.onBackPressed();
	    MainActivity mainActivity = (MainActivity)this.context;
	    
	    if(null != mainActivity)
	    {
	      mainActivity.askForClosing(this);
	    }
	}
}

package net.zalvelix.plus;

import android.app.Activity;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

// CommandAdapter's nested ViewHolder keeps the view references for each row of the list.
public class IPCSettingVoiceEdit4 extends Activity implements
 DataCallback {

    
	/**
	 * Non-static inner class, so each adapter keeps a reference to its enclosing activity and can
	 * reach its members directly.
	 */
	private class CommandAdapter extends BaseAdapter {

        /**
         * Every field starts as null and nothing here assigns it, so each one must be set when a
         * row is built before it is read.
         */
        public final class ViewHolder {
        	public TextView nameText;
        	public CheckBox enableBox;
        	
        	public RelativeLayout firstRowLayout;
        	public RelativeLayout secondRowLayout;
        	public LinearLayout firstOptionLayout;
        	public LinearLayout secondOptionLayout;
        	
            public CheckBox lockCheck;
            public CheckBox notifyCheck;
            public CheckBox muteCheck;
            
            public CheckBox enableCheck;
            

    		public CheckBox coldBox;

    		public CheckBox onBox;

    		public CheckBox offBox;

    		public CheckBox autoCheck;

    		public CheckBox defaultCheck;
    		
        }
    }
}

/*
 * Shows the switch cards (types 6 and 7) from ActivityMain.pendingMessages as a grid for the
 * device picked by the "index" extra, and sends a 20-byte command with I/O type 0x9a when a card's
 * image is tapped. onCreate rebuilds the static switchItems list before it attaches SwitchAdapter,
 * and both the adapter and each click handler read cards from that list by position.
 * onDataReceived turns each callback into a Message for uiHandler, which unpacks the bytes and the
 * session.
 */
package net.zalvelix.plus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import protocol.CardRecord2;

public class ActSwitchControl_v3 extends Activity implements DataCallback{
    protected Button learnButton;
    protected TextView modeLabel;

    private GridView gridView;
    private SwitchAdapter adapter; 
    /**
     * Static, so the list outlives any one instance and is shared by all of them; onCreate clears
     * and refills it, and the adapter and click handler index into it by grid position.
     */
    public static List<CardRecord2> switchItems = new ArrayList<CardRecord2>();

    /**
     * Position in ActivityMain.devices taken from the "index" extra; -1 means no extra was given,
     * which leaves remote null.
     */
    private int index = -1;
    private DeviceSession remote = null;
    private String section = "";
    /**
     * 0 is operation mode and 1 is learning mode; learnListener flips between the two.
     */
    private int mode = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.cam_v3_gridview);
    	
        bindViews();
    	Log.i("Switch Control", "Oncreate!");
        Intent p_intent = getIntent();
    	index = p_intent.getIntExtra("index", -1);
        adapter = new SwitchAdapter(this);
        // Only a non-negative index is looked up, so a missing extra never calls get(-1).
        if(index >= 0)	remote = ActivityMain.devices.get(index);
        // finish() only asks for the activity to close, so the rest of onCreate still runs in this
        // call.
        if(remote == null) 	finish(); // if remote == null
        
        // Clearing drops the cards left by an earlier instance, so the grid holds only the current
        // pending switch cards.
        if(!switchItems.isEmpty()){
        	for(CardRecord2 t_item: switchItems)
        		;
        	switchItems.clear();
        }
        
        // only switch cards (types 6 and 7) are shown
        for(CardRecord2 t_item: ActivityMain.pendingMessages){
        	if(t_item.getCardTypeUnsigned() == 6 || t_item.getCardTypeUnsigned() == 7)
        	switchItems.add(t_item);
        }

        // The adapter is attached only after the list is filled, so the first layout already sees
        // the full count.
        gridView.setAdapter(adapter);
    }

    private void bindViews(){
        gridView = (GridView)findViewById(R.id.gridview);
    }
    
    /**
     * A long press toggles mode, swaps the label text, its colour and the button caption, then
     * plays a click and vibrates for 250 ms; returning true consumes the press so no ordinary
     * click follows.
     */
    private View.OnLongClickListener learnListener = new View.OnLongClickListener(){
        @Override
        public boolean onLongClick(View view) {
        	if(mode == 0){
        		modeLabel.setText(getString(R.string.txt_learning_mode));
        		modeLabel.setTextColor(-285273839);
        		learnButton.setText(getString(R.string.btn_quit_learning));
        		mode = 1;
        	}
        	else {
        		modeLabel.setText(getString(R.string.txt_op_mode));
        		modeLabel.setTextColor(-300871169);
        		learnButton.setText(getString(R.string.btn_into_learning));
        		mode = 0;
        	}
            view.playSoundEffect(SoundEffectConstants.CLICK);
            Vibrator t_vibrator = (Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);
            t_vibrator.vibrate(250);
            Log.v("tv", "Learning");
            return true;
        }
    };
        
    private class SwitchAdapter extends BaseAdapter {

        public final class ViewHolder{
            public ImageView image;
            public TextView title;
        }

        private LayoutInflater inflater = null;
        /**
         * Indexed by the normalized status: status 1 picks sw_btn_01 at index 1, and any other
         * status picks sw_btn_02 at index 0.
         */
        private Integer[] icons = {R.drawable.sw_btn_02, R.drawable.sw_btn_01};
        private Context context;
          
        public SwitchAdapter(Context context){
        	this.context = context;
        	inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return switchItems.size();
        }

        @Override
        public Object getItem(int position) {
            return switchItems.get(position);
        }

        @Override
        public long getItemId(int id) {
            // Every item reports id 0, so ids cannot tell items apart.
            return 0L;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parents){
        	CardRecord2 t_item = (CardRecord2)getItem(position);
            ViewHolder holder = null;
    
            // Label text is set on every call, so a recycled view shows the label of the card at
            // this position.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.act_cam_v3_btn_view, null);
                
                holder = new ViewHolder();
                holder.image = (ImageView)convertView.findViewById(R.id.image);
                holder.title = (TextView)convertView.findViewById(R.id.title);
            }
            else{
                holder = (ViewHolder)convertView.getTag();
            }
            holder.title.setText(t_item.getLabel());

            // The tag is set on both branches, so a recycled view always carries its holder.
            convertView.setTag(holder);
    
            // The position is stored on the image so the click listener reads which card was
            // tapped when it fires, even after the view has been recycled for another position.
            holder.image.setTag(position);
            
            // Example: status 1 shows icons[1]; status 0, 2 or any other value is forced to 0 and
            // shows icons[0].
            int t_status = t_item.getStatusByte();
            if(t_status != 1){
            	t_status = 0;
            }
            
            holder.image.setImageResource(icons[t_status]);
    
            holder.image.setOnClickListener(new View.OnClickListener(){
            	@Override
            	public void onClick(View view){
            		int p_index = (Integer)view.getTag();
            		CardRecord2 t_item = switchItems.get(p_index);
					// serial (4 bytes) + status (1 byte) + 15 zero bytes of padding
					ByteArrayOutputStream t_bo = new ByteArrayOutputStream();
					// Only the first 4 bytes of the converted serial are written; with the status
					// byte and the 15 padding bytes the payload is 20 bytes.
					t_bo.write(ActivityMain.intToLeBytes(t_item.getSerial()), 0, 4);
					// The card's current status byte is sent unchanged.
					t_bo.write(new byte[]{ t_item.getStatusByte()}, 0, 1);
					byte[] t_temp = {(byte)0x00};
					for(int k=0; k<15; k++)
						t_bo.write(t_temp, 0, 1);
					// Each toByteArray call returns an array with the same 20 bytes, so the length
					// passed matches the payload.
					getRemote(ActSwitchControl_v3.this).sendIoCtrlRaw(0x9a, t_bo.toByteArray(), t_bo.toByteArray().length);
					
            		// Redraws every visible cell from switchItems, so each icon reflects whatever
            		// status the records hold at this moment.
            		getAdapter(ActSwitchControl_v3.this).notifyDataSetChanged();
            	}
            });

            return convertView;
        }
    }
    
    /**
     * Package-level static accessors that read or write private fields of the given instance.
     */
    static int getMode(ActSwitchControl_v3 p_Activity) {
		return p_Activity.mode;
	}

	static SwitchAdapter getAdapter(ActSwitchControl_v3 p_Activity) {
		return p_Activity.adapter;
	}
    static DeviceSession getRemote(ActSwitchControl_v3 p_Activity) {
		return p_Activity.remote;
	}

	static void setMode(ActSwitchControl_v3 p_Activity, int p_mode) {
		p_Activity.mode = p_mode;
		return;
	}

	@Override
	public void onDataReceived(int ioType, Object where, byte[] data) {
		Message msg = uiHandler.obtainMessage();
		msg.what = ioType;
		msg.obj = where;
		
		// With null data no bundle is attached, and the handler's lookup of "data" then yields
		// null.
		if(data != null){
			Bundle bundle = new Bundle();
			bundle.putByteArray("data", data);
			String data_str = new String(data);
			msg.setData(bundle);
		}
			
		uiHandler.sendMessage(msg);
		
	}
	
    private Handler uiHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		Bundle bundle = msg.getData();
    		byte[] data = null;
    		if(bundle != null)
    			data = bundle.getByteArray("data");
    		DeviceSession device = (DeviceSession)msg.obj;
    	}
    };
}

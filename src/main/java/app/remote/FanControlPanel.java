/*
 * Wires the buttons of one fan card view to device commands sent through a DeviceSession. Every
 * button carries the card serial as its tag, and each handler looks that serial up in
 * controller.failedChannels, so a card missing from that list makes its buttons do nothing. A tap
 * on the name sends raw command 0xb5. A tap on a function button maps the view id to a key index
 * with mapButtonId and then either sends the key or shows a confirm dialog whose OK sends it
 * through CommandSender. A long press on the name confirms and sends raw command 0xb4, and a long
 * press on a function button opens that same key dialog.
 */
package app.remote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Iterator;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.ByteConverter;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.R;

import protocol.BufferRecord;
import protocol.CardRecord2;

public class FanControlPanel {
	private Context context;
	private DeviceSession controller;
	private Vibrator vibrator;
	private ActivityLiveView_v3 liveView;
	
	/**
	 * Serial of the card whose button was long-pressed last. The long-press dialogs read it when
	 * OK is pressed, not when they open, and it is shared by all buttons of this panel.
	 */
	private int selectedTag;

	public FanControlPanel(Context _context, ActivityLiveView_v3 liveview, DeviceSession _controller, View _view, CardRecord2 _card, int _tag) {
		context = _context;
		liveView = liveview;
		controller = _controller;
		vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE); 
		
		ImageButton btnPower = (ImageButton)_view.findViewById(R.id.btn_power);
		Button btnName = (Button)_view.findViewById(R.id.btn_fan_name);
		ImageButton btnOscillate = (ImageButton)_view.findViewById(R.id.img_oscillate);
		ImageButton btnSpeed1 = (ImageButton)_view.findViewById(R.id.img_speed1);
		ImageButton btnSpeed2 = (ImageButton)_view.findViewById(R.id.img_speed2);
		ImageButton btnSpeed3 = (ImageButton)_view.findViewById(R.id.img_speed3);
		ImageButton btnMode = (ImageButton)_view.findViewById(R.id.img_mode);
		ImageButton btnTimer = (ImageButton)_view.findViewById(R.id.img_timer);
		
		btnPower.setOnClickListener(clickListener);
		btnPower.setOnLongClickListener(longClickListener);
		btnOscillate.setOnClickListener(clickListener);
		btnOscillate.setOnLongClickListener(longClickListener);
		btnSpeed1.setOnClickListener(clickListener);
		btnSpeed1.setOnLongClickListener(longClickListener);
		btnSpeed2.setOnClickListener(clickListener);
		btnSpeed2.setOnLongClickListener(longClickListener);
		btnSpeed3.setOnClickListener(clickListener);
		btnSpeed3.setOnLongClickListener(longClickListener);
		btnMode.setOnClickListener(clickListener);
		btnMode.setOnLongClickListener(longClickListener);
		btnTimer.setOnClickListener(clickListener);
		btnTimer.setOnLongClickListener(longClickListener);
		
		// All eight buttons get the same tag, the card serial, which is how the shared listeners
		// tell which card a tap belongs to.
		btnPower.setTag(Integer.valueOf(_tag));
		btnOscillate.setTag(Integer.valueOf(_tag));
		btnSpeed1.setTag(Integer.valueOf(_tag));
		btnSpeed2.setTag(Integer.valueOf(_tag));
		btnSpeed3.setTag(Integer.valueOf(_tag));
		btnMode.setTag(Integer.valueOf(_tag));
		btnTimer.setTag(Integer.valueOf(_tag));
		
		btnName.setTag(Integer.valueOf(_tag));
		btnName.setText(_card.getLabel());
		btnName.setOnClickListener(clickListener);
		btnName.setOnLongClickListener(longClickListener);
	}
	
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Sound and a 150 ms vibration come before the lookup, so a tap gives feedback even
			// when no card is found.
			int _tag = (Integer)v.getTag();
			
			v.playSoundEffect(SoundEffectConstants.CLICK); 
			vibrator.vibrate(150);
			
			// The first card in failedChannels with this serial is used; if none matches, the tap
			// is dropped.
			CardRecord2 _card2 = null;
			for (Iterator<CardRecord2> i = controller.failedChannels.iterator(); i.hasNext();) {  
			    CardRecord2 _r = i.next();
			    if (_r.getSerial()==_tag) {
			    	_card2 = _r;
			    	break;
			    }
			}
			
			if (_card2 == null) return;
			
			// The name button sends command 0xb5 whose payload is only the four bytes from
			// ActivityMain.intToLeBytes(_tag), and it skips key handling.
			if (v.getId()==R.id.btn_fan_name) {
				
				ByteArrayOutputStream dataOut;
				
				dataOut = new ByteArrayOutputStream();			
				dataOut.write(ActivityMain.intToLeBytes(_tag), 0, 4);
				
				controller.sendIoCtrlRaw(0xb5, dataOut.toByteArray(), dataOut.toByteArray().length);
				
				return;
			}
			// Views with no known id map to -1 and end the handler here.
			int _ind = mapButtonId(v.getId());
			if (_ind == -1) return;
			
			// On mode-2 cards a key works only if the card has an entry whose length field equals
			// the key index; for example, the speed2 button (index 20) needs an entry with length
			// 20. An entry of type 1 is sent at once, and any other type asks first.
			if (_card2.getMode()==2) {
				
				BufferRecord _byte = null;
				if (_card2.entries == null) return;
				for (Iterator<BufferRecord> i = _card2.entries.iterator(); i.hasNext();) {  
				    BufferRecord _r = i.next();
				    if (_r.length == _ind) {
				    	_byte = _r;
				    	break;
				    }
				}
				if (_byte == null) return;
				if (_byte.type == 1) {
					SmartButtonSender sender = new SmartButtonSender(liveView);
					sender.sendButtonData(_tag, _ind);
				} else {
					// The OK handler repeats the card and entry lookup because failedChannels may
					// change while the dialog is open. It marks the card as selected in liveView
					// before CommandSender sends the serial and key index.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(context.getText(R.string.txt_train_button_title));
					builder.setMessage(R.string.txt_train_button_not_trained);				
					builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							CardRecord2 _card = null;
							for (Iterator<CardRecord2> i = controller.failedChannels.iterator(); i.hasNext();) {  
							    CardRecord2 _r = i.next();
							    if (_r.getSerial()==_tag) {
							    	_card = _r;
							    	break;
							    }
							}
							
							if (_card != null) {
								BufferRecord _byte = null;
								
								if (_card.entries == null) return;
								
								for (Iterator<BufferRecord> i = _card.entries.iterator(); i.hasNext();) {  
								    BufferRecord _r = i.next();
								    if (_r.length == _ind) {
								    	_byte = _r;
								    	break;
								    }
								}
								if (_byte == null) return;
								
								liveView.setSelectedItem(_card);
								
								CommandSender sender = new CommandSender(liveView);
								sender.sendCommand(_tag, _ind);
							}
							
						}
	
					});
					
					// Cancel only closes the dialog.
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
	
					builder.create().show();

				}
			} else {
				
				// Cards in any other mode send the key directly, without checking their entries.
				SmartButtonSender sender = new SmartButtonSender(liveView);
				sender.sendButtonData(_tag, _ind);
				
			}
			
		}
	};
	
	private OnLongClickListener longClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Any exception is printed and swallowed, and true is returned on every path, so the
			// long press is consumed and no click follows it.
			try {
				System.out.println("long click");
				
				if (controller == null) return true;
				
				AlertDialog.Builder builder;
				AlertDialog alertDialog;
				
				switch(v.getId()) {
				case R.id.btn_fan_name:
					
					selectedTag = (Integer)v.getTag();
					 
					// the last matching card wins
					CardRecord2 _card = null;
					for (Iterator<CardRecord2> i = controller.failedChannels.iterator(); i.hasNext();) {  
					    CardRecord2 _r = i.next();
					    if (_r.getSerial()==selectedTag) {
					    	_card = _r;
					    }
					}
					if (_card == null) return true;
					
					builder = new AlertDialog.Builder(ActivityLiveView_v3.instance);
					builder.setTitle(context.getText(R.string.txt_ptz_preset));
					builder.setMessage(context.getText(R.string.txt_set_sh_preset));
					builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
					          // The payload is 12 bytes: the bytes of
					          // ByteConverter.intToBytes(selectedTag) at the start, byte 4 set to
					          // 1, and the rest zero. It is sent as command 0xb4.
					          byte[] _d = new byte[12];
					          Arrays.fill(_d, (byte)0);
					          byte[] _tag = ByteConverter.intToBytes(selectedTag);
					          System.arraycopy(_tag, 0, _d, 0, _tag.length);
					         _d[4] = 0x01;
					         controller.sendIoCtrlRaw(0xb4, _d, 12);
							
						}

					});
					
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					
					alertDialog = builder.create();
					alertDialog.show();
					break;
					
				default:
					selectedTag = (Integer)v.getTag();
					
					// the last matching card wins
					_card = null;
					for (Iterator<CardRecord2> i = controller.failedChannels.iterator(); i.hasNext();) {  
					    CardRecord2 _r = i.next();
					    if (_r.getSerial()==selectedTag) {
					    	_card = _r;
					    }
					}
					
					
					if (_card == null) return true;
					
					// A long press on a function button opens a dialog only for mode-2 cards that
					// already have an entry for the key; all other cards ignore it. Unlike a tap,
					// this path does not check the entry's type.
					int _ind = mapButtonId(v.getId());
					if (_ind == -1) return true;
					
					if (_card.getMode()!=2)
						return true;
					
					BufferRecord _byte = null;
					
					if (_card.entries == null) return true;
					
					for (Iterator<BufferRecord> i = _card.entries.iterator(); i.hasNext();) {  
					    BufferRecord _r = i.next();
					    if (_r.length == _ind) {
					    	_byte = _r;
					    	break;
					    }
					}
					if (_byte == null) return true;
					
					builder = new AlertDialog.Builder(context);
					builder.setTitle(context.getText(R.string.txt_train_button_title));
					builder.setMessage(R.string.txt_train_button);				
					builder.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The lookup is repeated with selectedTag as it stands when OK is
							// pressed and stops at the first match. The key is then sent through
							// CommandSender, as on the tap path.
							CardRecord2 _card = null;
							for (Iterator<CardRecord2> i = controller.failedChannels.iterator(); i.hasNext();) {  
							    CardRecord2 _r = i.next();
							    if (_r.getSerial()==selectedTag) {
							    	_card = _r;
							    	break;
							    }
							}
							
							if (_card != null) {
								BufferRecord _byte = null;
								
								if (_card.entries == null) return;
								
								for (Iterator<BufferRecord> i = _card.entries.iterator(); i.hasNext();) {  
								    BufferRecord _r = i.next();
								    if (_r.length == _ind) {
								    	_byte = _r;
								    	break;
								    }
								}
								if (_byte == null) return;
								
								liveView.setSelectedItem(_card);
								
								CommandSender sender = new CommandSender(liveView);
								sender.sendCommand(selectedTag, _ind);
							}								
							

						}

					});
					
					builder.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					alertDialog = builder.create();
					alertDialog.show();

					break;					
			 }

				
			} catch (Exception ex) {
				System.out.println(ex);
			}

			
			return true;
		}
	};
	
	// maps a button view id to its key index, -1 for unknown views
	private int mapButtonId(int _id) {
		// For example, img_speed2 yields 20. These indexes are compared with BufferRecord.length
		// to find a card's entry and are passed on to the senders.
		switch (_id) {
		case R.id.btn_power:
			return 0;
		case R.id.img_oscillate:
			return 2;
		case R.id.img_speed1:
			return 19;
		case R.id.img_speed2:
			return 20;
		case R.id.img_speed3:
			return 21;
		case R.id.img_mode:
			return 3;
		case R.id.img_timer:
			return 4;
		}
		return -1;
	}
}

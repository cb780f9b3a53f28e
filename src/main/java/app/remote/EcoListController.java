/*
 * Builds the list of ECO entries on the live view and handles taps on its rows. The controller
 * binds the list view and a hidden "new" button, and createAdapter gives an EcoAdapter to the live
 * view. The adapter reads each row from deviceManager.eventItems, where a Message2 with code 0
 * carries a CardState and any other code carries a CardRecord2. From that record it fills a name,
 * an icon, a signal level, a value and two scene labels. Row clicks look the item up again by the
 * position stored in the view's tag, then open an edit screen or a settings page, or change a
 * value in a picker dialog. Changed records go to the device with sendIoCtrlRaw.
 */
package app.remote;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.zalvelix.plus.ActivityLiveView_v3;
import net.zalvelix.plus.ActivityMain;
import net.zalvelix.plus.DeviceSession;
import net.zalvelix.plus.CreateAnyQrcode;
import net.zalvelix.plus.CreateECOManual;
import net.zalvelix.plus.CreateECOTrain;
import net.zalvelix.plus.IPCSettingECOAlarmEdit;
import net.zalvelix.plus.IPCSettingECOSwitchEdit;
import net.zalvelix.plus.R;
import net.zalvelix.plus.wiflyhome;

import picker.TimePickerBuilder;
import picker.TimePickerView;
import protocol.CardRecord2;
import protocol.CardState;
import protocol.FlaggedRecord;
import protocol.Message2;

/**
 * Owns the ECO list UI. It is built with the live view activity and the device session, and all of
 * its click paths read list data from that session's eventItems.
 */
public class EcoListController
{
   private Context context;
   private ActivityLiveView_v3 liveView;
   /**
    * Device session. Its eventItems list backs the adapter's count and rows, and its sendIoCtrlRaw
    * sends changed records to the device. Several paths return early or report an empty list when
    * it is null.
    */
   private DeviceSession deviceManager;
   /**
    * Gives a short buzz when the "new" button is tapped.
    */
   private Vibrator vibrator;
   private TextView listName;
   private ListView listView;
   
   /**
    * Saves the collaborators and binds the views at once, so getListView and the listeners are
    * ready as soon as the constructor returns.
    */
   public EcoListController(Context context, ActivityLiveView_v3 liveView, DeviceSession cameraSession, View rootView)
   {
      this.context = context;
      this.liveView = liveView;
      this.deviceManager = cameraSession;
      this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      bindViews(rootView);
   }

   /**
    * Looks up views in rootView. The title and "new" views are null-checked, so a layout without
    * them still binds the list view. The list view itself is stored unchecked.
    */
   private void bindViews(View rootView)
   {
      this.listView = (ListView)rootView.findViewById(R.id.list_view);
      
      this.listName = (TextView) rootView.findViewById(R.id.tv_list_name);
      if (this.listName != null)
         this.listName.setText(this.context.getString(R.string.txt_lv_eco));

      TextView newEcoTextView =  (TextView) rootView.findViewById(R.id.tv_new);
      if (newEcoTextView != null)
      {
         // The "new" button is hidden (GONE), yet it still gets its font and click listener, so it
         // works again if made visible.
         newEcoTextView.setVisibility(View.GONE);
         newEcoTextView.setTypeface(ActivityMain.typeface);
         newEcoTextView.setOnClickListener(newEcoClickListener);
      }
   }
   
   /**
    * Makes a fresh adapter each call and registers it with the live view through setAdapter3
    * before returning it. A caller gets the same instance the live view holds.
    */
   public BaseAdapter createAdapter()
   {
      EcoAdapter ecoAdapter = new EcoAdapter();
      this.liveView.setAdapter3(ecoAdapter);
      return ecoAdapter;
   }
   
   public ListView getListView()
   {
       return listView;
   }
   
   /**
    * Opens a single-choice dialog of ways to add an entry, then starts the matching creation
    * activity when OK is tapped.
    */
   private View.OnClickListener newEcoClickListener = new View.OnClickListener()
   {
      // Index of the choice made in the dialog. It lives in the listener, so it carries over
      // between dialogs unless reset.
      int selected;
      @Override
      public void onClick(View v)
      {
         System.out.println("btnListenerNewECO");
         if (deviceManager == null) return;
          try 
          {
            // Reset to 0 on each open so it matches the item preselected in setSingleChoiceItems.
            // Without the reset, tapping OK at once would reuse the last dialog's choice.
            selected = 0;
            vibrator.vibrate(150);
            Resources res = context.getResources();
            String[] items = res.getStringArray(R.array.STR_ARRAY_ECO_NEW_WAY);
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(context.getText(R.string.opt_menuItem_add));
            dialog.setSingleChoiceItems(items, 0,new DialogInterface.OnClickListener() 
            {
               @Override
               public void onClick(DialogInterface dialogInterface, int which) 
               {
                   selected = (byte) which;  
               }
            });
            
            // OK maps the choice index to an activity. 0 starts CreateAnyQrcode, 1 starts
            // CreateECOTrain, and 2 starts CreateECOManual with device type 0. Any other index
            // leaves intent null and nothing starts.
            dialog.setNegativeButton(context.getText(R.string.btn_ok), new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int i)
                  {
                     Intent intent = null;
                     switch (selected)
                     {
                        case 0:
                           intent = new Intent(context, CreateAnyQrcode.class);
                           break;
                        case 1:
                           intent = new Intent(context, CreateECOTrain.class);
                           break;
                        case 2:
                           intent = new Intent(context, CreateECOManual.class);
                           // The manual creation screen gets device type 0 as an extra.
                           intent.putExtra("intent_alarm_device_type", 0);
                           break;
                     }
                     if (intent == null) return;
                     liveView.startActivity(intent);
                  }
               });
           dialog.setPositiveButton(R.string.btn_cancel, new DialogInterface.OnClickListener() 
           {
               @Override
               public void onClick(DialogInterface dialog, int which) 
                {
                 dialog.dismiss();
                } 
           });
           dialog.create().show();
          }
          catch (Exception ex)
          {
             System.out.println(ex);
          }
      }
      
   };
   
/**
 * List adapter over deviceManager.eventItems. Rows with code 0 are CardState alarms or sensors.
 * Other rows are CardRecord2 switches. The fields holder and picker are shared across calls, and
 * the dialog callbacks read them later.
 */
private class EcoAdapter extends BaseAdapter 
{
   private LayoutInflater inflater = null;
   /**
    * Holder of the row bound most recently. getView sets it on every call, and the dialog OK
    * handler writes through it.
    */
   private ViewHolder holder;
   private Message2 listItem 	= null;
   private int selectedIndex 	= -1;
   private String[] choices 	= null;
   /**
    * Picker built most recently by one of the create*Picker methods. The OK handler reads its
    * value, so each dialog must build its picker just before showing it.
    */
   TimePickerView picker;   
   
   public EcoAdapter() 
   {
      inflater = LayoutInflater.from(context);
   }
   
    /**
     * Makes a number picker for temperature from 0 to 40 in ˚c, starting at value. The OK handler
     * reads it back with picker.getValue() as the new timeout.
     */
    public View createTempPicker(int value)
    {
       LayoutInflater lf = LayoutInflater.from(ActivityLiveView_v3.instance);
       View view = lf.inflate(R.layout.timepicker, null);
       TimePickerBuilder tpb = new TimePickerBuilder(liveView);
       picker = new TimePickerView(view);
       // The picker takes its screen height from a TimePickerBuilder made on the live view.
       picker.screenheight = tpb.getHeight();   
       picker.initNumberPicker(value, "˚c", 0, 40);
       return view;
    }
   
    /**
     * Makes a humidity picker from 10 to 90 %. The start value is shifted down by 10 and the OK
     * handler adds 10 back. For example, a stored 45 enters as 35, and a picker value of 35 is
     * saved as 45.
     */
    public View createHumidityPicker(int value)
    {
       LayoutInflater lf = LayoutInflater.from(ActivityLiveView_v3.instance);
       View view = lf.inflate(R.layout.timepicker, null);
       TimePickerBuilder tpb = new TimePickerBuilder(liveView);
       picker = new TimePickerView(view);
       picker.screenheight = tpb.getHeight();   
       picker.initNumberPicker(value-10, "%", 10, 90);
       return view;
    }
 
    /**
     * Makes a list picker of idle durations, with value as the starting index. The 0x7E path maps
     * stored sequences 100 and 101 to indexes 13 and 14 before calling this.
     */
    public View createIdlePicker(int value)
    {
       LayoutInflater lf = LayoutInflater.from(ActivityLiveView_v3.instance);
       View view = lf.inflate(R.layout.timepicker, null);
       TimePickerBuilder tpb = new TimePickerBuilder(liveView);
       picker = new TimePickerView(view);
       picker.screenheight = tpb.getHeight();
       
       // Package type 0 uses the IDLE_DURATION_STR list. Any other package type uses
       // IDLE_DURATION_DEV_STR. The list length is passed as the item count.
       if (wiflyhome.packageType == 0)
       {
          String[] values = context.getResources().getStringArray(R.array.IDLE_DURATION_STR);
          picker.initListPicker(value, context.getString(R.string.txt_min_label), values, values.length);   
       }
       else
       {
          String[] values = context.getResources().getStringArray(R.array.IDLE_DURATION_DEV_STR);
          picker.initListPicker(value, context.getString(R.string.txt_min_label), values, values.length);
       }
       return view;
    }
 
   
   @Override
   @TargetApi(16)
   public View getView(int position, View convertView, ViewGroup parent) 
   {
      // The row's data comes from getItem. That returns null when deviceManager is null, but
      // getCount is then 0, so no rows are asked for.
      Message2 listItem = (Message2)getItem(position);

      CardState targetObj = null;
      CardRecord2 targetEcoSwitch = null;

      // Recycles rows. A new view is inflated and its children are cached in a ViewHolder stored
      // as the tag. A reused view gets its holder back from the tag. Every branch below must set
      // each widget's visibility, because a recycled row keeps the last state it was given.
      if (convertView == null) 
      {
         convertView = inflater.inflate(R.layout.eco_item3, null);
         holder = new ViewHolder();
         holder.iconText     	= (TextView) convertView.findViewById(R.id.item_icon);
         holder.iconText.setTypeface(ActivityMain.typeface);
         holder.nameText     	= (TextView) convertView.findViewById(R.id.item_name);
         holder.digitalText      = (TextView) convertView.findViewById(R.id.item_digital);
         holder.signalIcon    = (ImageView)convertView.findViewById(R.id.item_icon_signal);
         holder.normalSceneText=(TextView)convertView.findViewById(R.id.item_icon_normal_scene);
         holder.normalSceneText.setTypeface(ActivityMain.typeface);
         holder.actionSceneText=(TextView)convertView.findViewById(R.id.item_icon_action_scene);
         holder.actionSceneText.setTypeface(ActivityMain.typeface);
         holder.checkBox 		=(CheckBox)convertView.findViewById(R.id.item_check_enable);
         
         convertView.setTag(holder);
      }
      else 
      {
         holder = (ViewHolder) convertView.getTag();
      }
      
      // Code 0 means the payload is a CardState. Any other code is cast to CardRecord2, so a
      // payload of another type throws here.
      if (listItem.code == 0)
         targetObj = (CardState)listItem.payload;
      else
         targetEcoSwitch = (CardRecord2)listItem.payload;
      
      // 255 is the "unset" scene. It stays in place when a row sets no scene of its own, and it
      // shows the unset icon.
      int normalEvent = 255;
      int actionEvent = 255;
      String name = "";
      // Alarm/sensor row. The check box shows the enable flag, and both scene codes come from page
      // (normal) and slot (action).
      if (listItem.code == 0)
      {
         holder.checkBox.setVisibility(View.VISIBLE);
         if (targetObj.isFlagB())
            holder.checkBox.setChecked(true);
         else
            holder.checkBox.setChecked(false);
         
         name = targetObj.getName();
         normalEvent = targetObj.getPage();
         actionEvent = targetObj.getSlot();
         if (targetObj.getProtocol() == 0x78 || targetObj.getProtocol() == 0x79)
         {
            name = targetObj.getName();
         }
         else if (targetObj.getProtocol() == 0x7E)
         {
            if (targetObj.getSequence() >= 13)
            { 
               if (wiflyhome.packageType == 0)
               {
                  name = targetObj.getName();
               }
               else
               {
                  if (targetObj.getSequence() == 100)
                  {
                     name = targetObj.getName();
                  }
                  else
                  {
                     name = targetObj.getName();
                  }
               }
            }
            else
            {
               name = targetObj.getName();
            }
         }
         
         // Protocols 0x7E and 0x7F get their own icons and hide the check box. Other protocols
         // keep the icon text from the layout or from a recycled row.
         if (targetObj.getProtocol() == 0x7E)
         {
            holder.iconText.setText(context.getString(R.string.ifont_alm_pir_s));
            holder.checkBox.setVisibility(View.INVISIBLE);
         }
         else if (targetObj.getProtocol() == 0x7F)
         {
            holder.iconText.setText(context.getString(R.string.ifont_alm_eco_daynight_s));
            holder.checkBox.setVisibility(View.INVISIBLE);
         }
         
         // Protocols 0x78, 0x79 and 0x7B show their timeout as a plain number in place of a signal
         // icon and hide the action scene.
         if (targetObj.getProtocol() == 0x78 || targetObj.getProtocol() == 0x79 || targetObj.getProtocol() == 0x7B)
         {
            holder.signalIcon.setVisibility(View.INVISIBLE);
            holder.digitalText.setVisibility(View.VISIBLE);
            holder.digitalText.setText(Integer.toString(targetObj.getTimeout()));
            holder.actionSceneText.setVisibility(View.INVISIBLE);
         }
         else if (targetObj.getProtocol() == 0x7E || targetObj.getProtocol() == 0x7F)
         {
            holder.signalIcon.setVisibility(View.VISIBLE);
            holder.actionSceneText.setVisibility(View.VISIBLE);
            
            // Turns the stored idle sequence into display text. Sequences 0 to 12 are steps of 5
            // minutes, with 0 shown as 1 minute: a sequence of 3 gives "15" plus the minute label.
            // At 13 and above, package type 0 falls back to 0 (1 minute). Other package types map
            // 100 to 5 seconds and any other value to 10 seconds.
            if (targetObj.getProtocol() == 0x7E)
            {
               holder.digitalText.setVisibility(View.VISIBLE);
               int duration = targetObj.getSequence();
               if (duration >= 13) 
               {
                  if (wiflyhome.packageType == 0)
                  {
                     duration = 0;
                  }
                  else
                  {
                     if (duration == 100)
                     {
                        duration = 13; // 5 secs
                     }
                     else
                        duration = 14;
                  }
               }
                  
               String str = "";
               if (duration< 13)
               {
                  if (duration > 0)
                     duration = duration * 5;
                  else
                     duration = 1;
                  
                  str = Integer.toString(duration)+context.getString(R.string.txt_min_label);
               }
               else
               {
                  if (duration == 13)
                     duration = 5;
                  else 
                     duration = 10;
                  
                  str = Integer.toString(duration)+context.getString(R.string.txt_sec_label);
               }
               
               holder.digitalText.setText(str);
               
            }else if (targetObj.getProtocol() == 0x7F)
            {
               holder.digitalText.setVisibility(View.INVISIBLE);
            }
            
            // Picks the signal icon from prefixA. 0, 100 and 101 give wifi_00; 1, 2 and 3 give
            // wifi_20, wifi_40 and wifi_80; any other value gives wifi_full.
            if (targetObj.prefixA == (byte)0x00 || targetObj.prefixA == (byte)100 || targetObj.prefixA == (byte)101)
               holder.signalIcon.setImageResource(R.drawable.wifi_00);
            else if (targetObj.prefixA == (byte)0x01)
               holder.signalIcon.setImageResource(R.drawable.wifi_20);
            else if (targetObj.prefixA == (byte)0x02)
               holder.signalIcon.setImageResource(R.drawable.wifi_40);
            else if (targetObj.prefixA == (byte)0x03)
               holder.signalIcon.setImageResource(R.drawable.wifi_80);
            else
               holder.signalIcon.setImageResource(R.drawable.wifi_full);
         }
         else
         {
            // Every other protocol hides the signal icon, the value and the action scene, leaving
            // only the name, the check box and the normal scene.
            holder.signalIcon.setVisibility(View.INVISIBLE);
            holder.digitalText.setVisibility(View.INVISIBLE);
            holder.actionSceneText.setVisibility(View.INVISIBLE);
         }
         
         // Check box click sets the switch on/off
         holder.checkBox.setTag(position);
         // The listener looks the row up again by the position in the tag, so it acts on whatever
         // eventItems holds at tap time, not on the record bound here.
         holder.checkBox.setOnClickListener(new View.OnClickListener() 
         {
            @Override
            public void onClick(View v) 
            {
               CheckBox tmpCheckBox = (CheckBox) v;
               int indexOfTarget = (Integer)tmpCheckBox.getTag();
               CardState targetObj = null;
               if (deviceManager == null) return;
               Message2 listItem = (Message2)deviceManager.eventItems.get(indexOfTarget);

               if (listItem.code == 0)
                  targetObj = (CardState)listItem.payload;
               
               // Only alarm records with protocols other than 0x7E and 0x7F send a change. For
               // those two the check box is hidden anyway.
               if (targetObj != null && targetObj.getProtocol() != 0x7E && targetObj.getProtocol() != 0x7F)
               {
                  // Builds the arm/disarm record: id is the record's mode (zone), flags is 0, and
                  // kind is 1 when checked and 0 when cleared. The local flagS is updated to match
                  // before sending.
                  FlaggedRecord ea = new FlaggedRecord();
                  ea.id = targetObj.getMode();
                  
                  if (targetObj.getProtocol() == 0x7E || targetObj.getProtocol() == 0x7F)
                  {
                     ea.flags = 2;
                     if (tmpCheckBox.isChecked() == true)
                     {
                        ea.kind = 1;
                        targetObj.setFlagsHigh(1);
                     }
                     else
                     {
                        ea.kind = 0;
                        targetObj.setFlagsHigh(0);
                     }
                  }
                  else
                  {
                     ea.flags = 0;
                     if (tmpCheckBox.isChecked() == true)
                     { 
                        ea.kind = 1;
                        targetObj.flagS = (byte)1;
                     }
                     else
                     {
                        ea.kind = (byte)0;
                        targetObj.flagS = (byte)0;
                     }
                  }
                  
                  Log.i("ListAdapter_ECO", "item_arm_state zoneId "+targetObj.getMode()+" arm "+(int)ea.kind);
                  byte[] tbuff = ea.toBytes();
                  // Sends the record as I/O control command 268 with its full byte length.
                  deviceManager.sendIoCtrlRaw(268, tbuff, tbuff.length);
               }
            }  
         });
      }
      else
      {
         // Switch row. It has no check box and no value, but shows the signal icon and both
         // scenes.
         holder.checkBox.setVisibility(View.INVISIBLE);
         holder.digitalText.setVisibility(View.INVISIBLE);
         holder.signalIcon.setVisibility(View.VISIBLE);
         holder.actionSceneText.setVisibility(View.VISIBLE);
         
         // A switch shows its normal scene only while isBusyFlag is set, and its action scene only
         // when isAltIndexAFlag is set. Otherwise the scene shows as 255 (unset).
         if (targetEcoSwitch.isBusyFlag() == true)
            normalEvent = targetEcoSwitch.getAltIndexA();   
         else
            normalEvent = 255;
             
         if (targetEcoSwitch.isAltIndexAFlag() == true)
            actionEvent = targetEcoSwitch.getAltIndexB();   
         else
            actionEvent = 255;
         
         name = targetEcoSwitch.getLabel();
         
         // Same signal icon mapping as alarm rows, driven by the switch's last result: 0, 100 and
         // 101 give wifi_00; 1 to 3 step up; any other value gives wifi_full.
         switch (targetEcoSwitch.getLastResult())
         {
         case (byte) 0:
            holder.signalIcon.setImageResource(R.drawable.wifi_00);
            break;
         case (byte) 1:
            holder.signalIcon.setImageResource(R.drawable.wifi_20);
            break;
         case (byte) 2:
            holder.signalIcon.setImageResource(R.drawable.wifi_40);
            break;
         case (byte) 3:
            holder.signalIcon.setImageResource(R.drawable.wifi_80);
            break;
         case (byte) 100:
         case (byte) 101:
            holder.signalIcon.setImageResource(R.drawable.wifi_00);
            break;
         default:
            holder.signalIcon.setImageResource(R.drawable.wifi_full);
            break;
         }
         
         // Card type 0x1D gets the doorbell icon. When its sequence is also 1, the signal and
         // action scene are hidden. Other switch types keep whatever icon text the view already
         // had.
         if ((int)targetEcoSwitch.getCardTypeUnsigned() == 0x1D)
         {
            holder.iconText.setText(context.getString(R.string.ifont_alm_doorbell_s));
            if ((int)targetEcoSwitch.getSequenceUnsigned() == 0x01)
            {
               holder.signalIcon.setVisibility(View.INVISIBLE);
               holder.actionSceneText.setVisibility(View.INVISIBLE);
            }
            else
            {
               holder.signalIcon.setVisibility(View.VISIBLE);
            }
            
         }
      }
      
      // The name is set here for both row kinds. For switches it is the label, for alarms the
      // record name.
      holder.nameText.setText(name);
      holder.normalSceneText.setTag(position);
      
      // Maps the normal scene code to an icon string. Codes not listed (for example 2 or 5) set no
      // text, so a recycled label keeps its previous icon.
      switch (normalEvent)
      {
         case 0:
            holder.normalSceneText.setText(R.string.ifont_lv_sce_cust1);
            
            break;
         case 1:
            holder.normalSceneText.setText(R.string.ifont_lv_sce_cust5);
            break;
         case 3:
            holder.normalSceneText.setText(R.string.ifont_lv_alarm_arm_out);
            break;
         case 4:
            holder.normalSceneText.setText(R.string.ifont_lv_alarm_disarm);
            break;
         case 7:
            holder.normalSceneText.setText(R.string.ifont_lv_sce_cust2);
            break;
         case 8:
            holder.normalSceneText.setText(R.string.ifont_lv_sce_cust3);
            break;
         case 9:
            holder.normalSceneText.setText(R.string.ifont_lv_sce_cust4);
            break;
         case 10:
            holder.normalSceneText.setText(R.string.ifont_lv_sce_allon);
            break;
         case 11:
            holder.normalSceneText.setText(R.string.ifont_lv_sce_alloff);
            break;
         case 254:
            holder.normalSceneText.setText(R.string.ifont_lv_sce_cust6);
            break;
         case 255:
            holder.normalSceneText.setText(R.string.ifont_lv_sce_unset);
            break;
      }
      holder.normalSceneText.setOnClickListener(normalClickListener);
      
      holder.actionSceneText.setTag(position);
      // Same code-to-icon mapping for the action scene, also with no default.
      switch (actionEvent)
      {
         case 0:
            holder.actionSceneText.setText(R.string.ifont_lv_sce_cust1);
            break;
         case 1:
            holder.actionSceneText.setText(R.string.ifont_lv_sce_cust5);
            break;
         case 3:
            holder.actionSceneText.setText(R.string.ifont_lv_alarm_arm_out);
            break;
         case 4:
            holder.actionSceneText.setText(R.string.ifont_lv_alarm_disarm);
            break;
         case 7:
            holder.actionSceneText.setText(R.string.ifont_lv_sce_cust2);
            break;
         case 8:
            holder.actionSceneText.setText(R.string.ifont_lv_sce_cust3);
            break;
         case 9:
            holder.actionSceneText.setText(R.string.ifont_lv_sce_cust4);
            break;
         case 10:
            holder.actionSceneText.setText(R.string.ifont_lv_sce_allon);
            break;
         case 11:
            holder.actionSceneText.setText(R.string.ifont_lv_sce_alloff);
            break;
         case 254:
            holder.actionSceneText.setText(R.string.ifont_lv_sce_cust6);
            break;
         case 255:
            holder.actionSceneText.setText(R.string.ifont_lv_sce_unset);
            break;
      }
      
      holder.actionSceneText.setOnClickListener(actionClickListener);
      
      holder.iconText.setTag(position);
      // Tapping the icon opens the editor for the row's record, passed as an extra. CardState rows
      // open the alarm editor with request code 1. Switch rows (code 1) open the switch editor
      // with request code 18. Any other code does nothing.
      holder.iconText.setOnClickListener(new View.OnClickListener() 
      {
         @Override
         public void onClick(View v) 
         {
            
            int indexOfTarget = (Integer)v.getTag();
            Message2 listItem = (Message2)deviceManager.eventItems.get(indexOfTarget);
            if (listItem.code == 0)
            {
               CardState targetObj = (CardState)listItem.payload;
               Intent intent = new Intent(context, IPCSettingECOAlarmEdit.class);
            	intent.putExtra("intent_smartdevice_object", targetObj);
               liveView.startActivityForResult(intent,1);
            }  
            else if (listItem.code == 1)
            {
               CardRecord2 targetEcoSwitch = (CardRecord2)listItem.payload;
               Intent intent = new Intent(context, IPCSettingECOSwitchEdit.class);
               intent.putExtra("intent_smartdevice_object", targetEcoSwitch);
            	liveView.startActivityForResult(intent,18);
            }  
          }  
      });
      
      holder.digitalText.setTag(position);
      // Tapping the value opens a picker dialog that matches the protocol: temperature for 0x78,
      // humidity for 0x79, idle duration for 0x7E and 0x7F. Other protocols leave view and title
      // null and no dialog appears.
      holder.digitalText.setOnClickListener(new View.OnClickListener() 
      {
         @Override
         public void onClick(View v) 
         {
            String title = null;
            View view = null;
            int indexOfTarget = (Integer)v.getTag();
            Message2 listItem = (Message2)deviceManager.eventItems.get(indexOfTarget);
            if (listItem.code == 0)
            {
               final CardState tmpObj = (CardState)listItem.payload;
               if (tmpObj.getProtocol() == 0x78)
               {
                  view = createTempPicker(tmpObj.getTimeout());
                  title = context.getResources().getString(R.string.txt_ac_temp);
               }   
               else if (tmpObj.getProtocol() == 0x79)
               {
                  view = createHumidityPicker(tmpObj.getTimeout());
                  title = context.getResources().getString(R.string.txt_humidity);
               }
               else if(tmpObj.getProtocol() == 0x7E)
               {
                  // Stored sequences of 13 and above become picker indexes with the same rule as
                  // the display. Package type 0 gives 0. Otherwise 100 gives 13 and any other
                  // value gives 14.
                  int duration = tmpObj.getSequence();
                  if (duration >= 13) 
                  {
                     if (wiflyhome.packageType == 0)
                     {
                        duration = 0;
                     }
                     else
                     {
                        if (duration == 100)
                        {
                           duration = 13; // 5 secs
                        }
                        else
                           duration = 14;
                     }
                  }
                  view = createIdlePicker(duration);
                  title = context.getResources().getString(R.string.txt_idle_duration);
               }   
               else if(tmpObj.getProtocol() == 0x7F)
               {
                  // For 0x7F the raw sequence is used as the picker index with no mapping.
                  view = createIdlePicker(tmpObj.getSequence());
                  title = context.getResources().getString(R.string.txt_idle_duration);
               }
               
               if (view != null && title != null)
               {
                  String ok = context.getResources().getString(R.string.btn_ok);
                  String cancel = context.getResources().getString(R.string.btn_cancel);
                  AlertDialog.Builder dialogNew = new AlertDialog.Builder(ActivityLiveView_v3.instance);
                  dialogNew.setTitle(title)
                  .setView(view)
                  .setNegativeButton(ok, new DialogInterface.OnClickListener() 
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // Each branch below applies the new value only when it differs from the
                        // stored one, and it also rebuilds the name text and the value label.
                        int timeout = 2;
                        String str = null;
                        if (tmpObj.getProtocol() == 0x78 && tmpObj.getTimeout() != picker.getValue())
                        {
                           tmpObj.setTimeout(picker.getValue());
                           str = tmpObj.getName()+" ["+tmpObj.getTimeout()+"˚c "+context.getString(R.string.txt_zone_label)+tmpObj.getMode()+"]";
                           timeout = tmpObj.getTimeout();
                           holder.digitalText.setText(Integer.toString(timeout));
                        }
                        else if (tmpObj.getProtocol() == 0x79 && tmpObj.getTimeout() != picker.getValue()+10)
                        {
                           timeout = picker.getValue()+10;
                           tmpObj.setTimeout(timeout);
                           str = tmpObj.getName()+" ["+tmpObj.getTimeout()+"% "+context.getString(R.string.txt_zone_label)+tmpObj.getMode()+"]";
                           holder.digitalText.setText(Integer.toString(tmpObj.getTimeout()));
                        }
                        else if ((tmpObj.getProtocol() == 0x7E || tmpObj.getProtocol() == 0x7F) && tmpObj.getSequence() != picker.getValue())
                        {
                           // Turns a picker index back into a stored sequence. Index 4 stores 4
                           // and shows 20 minutes. Index 0 shows 1 minute. Index 13 stores 100 and
                           // shows 5 seconds. Index 14 stores 101 and shows 10 seconds.
                           int idlesec = picker.getValue();
                           if (idlesec >= 13)
                           {
                              // picker items 13 and 14 are stored as 100 (5 secs) and 101 (10 secs)
                              if (idlesec == 13)
                              {
                                 idlesec = 100;
                                 timeout = 5;
                              }
                              else if (idlesec == 14)
                              {
                                 idlesec = 101;
                                 timeout = 10;
                              }
                              else
                              {
                                 timeout = 5;
                              }
                              
                              String idle = context.getString(R.string.fsk_dev_idle);
                              str = tmpObj.getName()+" ["+idle+timeout+context.getString(R.string.txt_sec_label)+" "+context.getString(R.string.txt_zone_label)+tmpObj.getMode()+"]";
                              holder.digitalText.setText(Integer.toString(timeout)+context.getString(R.string.txt_sec_label));
                              tmpObj.setSequence(idlesec);
                           }
                           else
                           {
                              if (idlesec > 0)
                              {
                                 timeout = idlesec*5;
                              }
                              else
                              {
                                 timeout = 1;
                              }
                           
                              String idle = context.getString(R.string.fsk_dev_idle);
                              str = tmpObj.getName()+" ["+idle+timeout+context.getString(R.string.txt_min_label)+" "+context.getString(R.string.txt_zone_label)+tmpObj.getMode()+"]";
                              holder.digitalText.setText(Integer.toString(timeout)+context.getString(R.string.txt_min_label));
                              tmpObj.setSequence(idlesec);
                           }
                        }
                        
                        if (str != null)
                           holder.nameText.setText(str);
                        
                        // The record is sent as command 205 even when no branch changed it, so OK
                        // always resends the current values.
                        byte[] tbuff = tmpObj.toBytes();
                        deviceManager.sendIoCtrlRaw(205, tbuff, tbuff.length);
                        
                        Log.i("ActivityLiveView_v3", "ListAdapter_Alarm item_digital to "+tmpObj.getTimeout());
                        // Re-binds all rows from eventItems so other views pick up the changed
                        // record.
                        notifyDataSetChanged();
                     }
					});
                  // Cancel has no listener, so it only closes the dialog and leaves the record
                  // untouched.
                  dialogNew.setPositiveButton(cancel, null).show();
               }
            }
         }
      });
      
      return convertView;
   }
   
   /**
    * Opens the settings page for the normal scene. Alarms pass their mode with 2 as the fourth
    * argument. Switches pass their serial with 0. Unknown codes do nothing.
    */
   private View.OnClickListener normalClickListener = new View.OnClickListener()
   {

      @Override
      public void onClick(View v)
      {

         int indexOfTarget = (Integer)v.getTag();
         // Unlike the action listener, this one does not check deviceManager for null before the
         // lookup.
         Message2 listItem = (Message2)deviceManager.eventItems.get(indexOfTarget);
         CardState targetObj = null;
         CardRecord2 targetEcoSwitch = null;
         
         switch (listItem.code)
         {
            case 0:
                targetObj = (CardState)listItem.payload;
                liveView.openSettingsPage(context, liveView, 1, targetObj.getMode(), 2, 0, null);
               break;
            case 1:
                targetEcoSwitch = (CardRecord2) listItem.payload;
               
                liveView.openSettingsPage(context, liveView, 1, targetEcoSwitch.getSerial(), 0, 0, null);
               break;
         }
      }
   };
   
   /**
    * Opens the settings page for the action scene. Alarms pass their mode with 3. Switches pass
    * their serial with 1.
    */
   private View.OnClickListener actionClickListener = new View.OnClickListener()
   {

      @Override
      public void onClick(View v)
      {

         int indexOfTarget = (Integer)v.getTag();
         if (deviceManager == null) return;
         Message2 listItem = (Message2)deviceManager.eventItems.get(indexOfTarget);
         CardState targetObj = null;
         CardRecord2 targetEcoSwitch = null;

         switch (listItem.code)
         {
            case 0:
                targetObj = (CardState) listItem.payload;
                liveView.openSettingsPage(context, liveView, 1, targetObj.getMode(), 3, 0, null);
               break;
            case 1:
                targetEcoSwitch = (CardRecord2) listItem.payload;
                liveView.openSettingsPage(context, liveView, 1, targetEcoSwitch.getSerial(), 1, 0, null);
               break;
         }
      }
   };
   
   /**
    * Caches one row's child views in the row's tag, so recycled rows skip the findViewById
    * lookups.
    */
   public final class ViewHolder 
   {
      public TextView iconText;
      public TextView nameText;
      public TextView actionSceneText;
      public TextView normalSceneText;
      public ImageView signalIcon;
      public CheckBox checkBox;
      public TextView digitalText;
   }   
   
   /**
    * With no session the list is empty. Otherwise it has one row per eventItems entry.
    */
   @Override
   public int getCount() 
   {
	   if (deviceManager == null)
		   return 0;
	   else
		   return deviceManager.eventItems.size();
   }
   
   @Override
   public Object getItem(int position) 
   {
	   if (deviceManager==null)
		   return null;
	   else 
		   return deviceManager.eventItems.get(position);
   }
   
   /**
    * Every row reports id 0, so the id cannot tell rows apart.
    */
   @Override
   public long getItemId(int position) 
   {
      return 0;
   }
}
   
   
	
}

package net.zalvelix.plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.p2p.pppp_api.Ex_IOCTRLSetWifiReq;
import com.p2p.pppp_api.Ex_SWifiAp;

import java.util.ArrayList;

/**
 * The device's Wi-Fi networks, as ActivitySettingAdvanced last read them ("com.p2p.pppp.ManageWifi").
 * Picking one and entering its key sends both to the camera (IO control 29); the screen then
 * returns to ActivitySettingAdvanced, which replaced itself with this one.
 */
public class ActivityWifiList extends Activity {
    private int cameraIndex = -1;
    private ArrayList<Ex_SWifiAp> wifiList = new ArrayList<Ex_SWifiAp>();
    private ListView wifiListView;
    private EditText passwordEdit;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_list);
        cameraIndex = getIntent().getIntExtra("P2PDev_index", -1);
        ArrayList<Ex_SWifiAp> list = (ArrayList<Ex_SWifiAp>) getIntent().getSerializableExtra("com.p2p.pppp.ManageWifi");
        if (list != null) {
            wifiList = list;
        }

        String[] ssids = new String[wifiList.size()];
        for (int i = 0; i < wifiList.size(); i++) {
            ssids[i] = new String(wifiList.get(i).ssid).trim();
        }
        wifiListView = (ListView) findViewById(R.id.lstWiFi);
        wifiListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        wifiListView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, ssids));
        passwordEdit = (EditText) findViewById(R.id.edtWiFiPassword);

        Button okButton = (Button) findViewById(R.id.btn_ok);
        okButton.setEnabled(wifiList.size() > 0);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = wifiListView.getCheckedItemPosition();
                String wifiPassword = passwordEdit.getText().toString();
                if (position == AdapterView.INVALID_POSITION || wifiPassword.length() == 0) {
                    MessageUtils.showToast(ActivityWifiList.this, getText(R.string.tips_all_field_can_not_empty).toString());
                    return;
                }
                if (cameraIndex >= 0 && cameraIndex < ActivityMain.devices.size()) {
                    Ex_SWifiAp wifi = wifiList.get(position);
                    byte[] wifiSettings = Ex_IOCTRLSetWifiReq.toBytes(wifi.ssid, wifi.mode, wifi.enctype, wifiPassword.getBytes());
                    ActivityMain.devices.get(cameraIndex).sendIoCtrlRaw(29, wifiSettings, wifiSettings.length);
                    MessageUtils.showToast(ActivityWifiList.this, getText(R.string.tips_wifi_connecting).toString());
                }
                backToSetting();
            }
        });
        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToSetting();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToSetting();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void backToSetting() {
        Intent intent = new Intent();
        intent.putExtra("P2PDev_index", cameraIndex);
        intent.setClass(this, ActivitySettingAdvanced.class);
        startActivity(intent);
        finish();
    }
}

/*
 * Shows a full-screen settings dialog for the server port and the autostart option, backed by the
 * "wsport" SharedPreferences file. onCreate reads the stored port, defaulting to 14820, and writes
 * it back at once so the default is persisted. It then inflates the dialog, limits the port field
 * through RangeInputFilter and wires the buttons, checkbox and cancel handling to listeners that
 * receive this activity.
 */
package renmeren;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.reader.handler.ClickListener;

public class SettingActivity extends Activity {
   /**
    * Set to 0 in the static initializer below.
    */
   public static final int DEFAULT_VALUE;

   static {
      DEFAULT_VALUE = 0;
   }

   /**
    * Keeps this instance from showing the dialog more than once.
    */
   public boolean shown = false;

   public SharedPreferences prefs;
   public String port = "14820";

   public Dialog dialog;

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      prefs = getSharedPreferences("wsport", MODE_PRIVATE);
      // The file name and the key are both "wsport", and the default matches the port field
      // default above.
      port = prefs.getString("wsport", "14820");

      prefs.getBoolean("autostart", true);

      SharedPreferences.Editor ed = prefs.edit();
      ed.putString("wsport", port);
      ed.apply();

      try {
         final LinearLayout settingsView = (LinearLayout) ((LayoutInflater)
                 this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_dialog, null, false);

         dialog = new Dialog(this, R.style.full_screen_dialog);
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         dialog.setContentView(settingsView);

         EditText editTextPort = dialog.findViewById(R.id.port_text);
         editTextPort.setText(port);

         TextView tv = dialog.findViewById(R.id.port_error);
         tv.setText("");

         InputFilter[] filterArray = new InputFilter[1];
         RangeInputFilter filter = new RangeInputFilter();
         // The bounds are parsed from strings, giving the range 0 to 65535. textView lets the
         // filter report rejected input in the port_error view cleared above.
         filter.rangeStart = Integer.parseInt("0");
         filter.rangeEnd = Integer.parseInt("65535");
         filter.textView = tv;
         filterArray[0] = filter;
         editTextPort.setFilters(filterArray);

         ((Button) dialog.findViewById(R.id.btn_ok)).setOnClickListener(new PortClickListener(this, editTextPort, 0));
         ((Button) dialog.findViewById(R.id.btn_cancel)).setOnClickListener(new PortClickListener(this, editTextPort, 1));
         ((Button) dialog.findViewById(R.id.btn_clear)).setOnClickListener(new ClickListener(3, this));
         final CheckBox autoStartCheck = dialog.findViewById(R.id.autostartcheck);
         // Starts from the stored "autostart" value, which is true when absent.
         autoStartCheck.setChecked(prefs.getBoolean("autostart", true));
         autoStartCheck.setOnCheckedChangeListener(new CheckChangeListener(this,autoStartCheck));
         ((Button)dialog.findViewById(R.id.btn_exit)).setOnClickListener(new ExitClickListener(4,this));
         dialog.setOnCancelListener(new CancelListener(this));
         if (!shown) {
            shown = true;
            dialog.show();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}

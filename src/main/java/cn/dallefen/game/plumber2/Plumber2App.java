/*
 * Application-wide game state stored in the "plumber2.scr" preferences: player name, a
 * device-derived id, tip and submit flags, a gifted flag, per-scene open flags, and pause and help
 * counts. onCreate loads these and, while the stored id is still the placeholder, derives a UUID
 * from telephony and Android ids and saves it with a default name. alertDialog shows a rename
 * dialog whose positive button saves a changed name and then either messages the caller's handler
 * or opens RankingActivity, depending on the flag passed in.
 */
package cn.dallefen.game.plumber2;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.UUID;

public class Plumber2App extends Application {
	private final String PREFER_FILE = "plumber2.scr";
	private final String GAME_NAME = "name";
	private final String GAME_SHOW_TIP = "tip";
	private final String GAME_NEED_SUBMIT = "submit";
	private final String PHONE_ID = "phoneid";
	private final String GAME_PAUSE_TIMES = "gamepausetime";
	private final String GAME_HELP_TIMES = "gamehelptimes";
	private Handler handler;
	
	private Context context;
	SharedPreferences pref;
	SharedPreferences.Editor edit;
	public String gGameName;
	public boolean gShowTip,gNeedSubmit;
	public String gPhoneID;
	public boolean firstTime = true;
	public boolean hasTime;
	
	private final String GAME_GIFTED = "gifted";
	
	public int iArrID[] = {16001, 16002, 16003, 16004, 16005, 16006};
	public int iArrPrice[]	= {100, 100, 100, 100, 100, 100};
	
	public static final int CK_FLAG_SHOWTIP = 0;
	public static final int CK_FLAG_NOTIP = 1;
	private int iCkFlag;
	private Dialog dialog;
	private EditText etName;
	public static final String INTENT_CHANGE_NAME = "changename";
	
	public int iCurScene;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// The pref and edit fields are created only here; setGifted, setOpen and the pause and
		// help setters reuse this editor, so they rely on onCreate having run.
		pref = getApplicationContext().getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
		edit = pref.edit();
		
		gGameName = pref.getString(GAME_NAME, getString(R.string.gamename));
		// The literal "phoneid" default acts as a marker that no id has been generated yet,
		// checked just below.
		gPhoneID = pref.getString(PHONE_ID, "phoneid");
		gShowTip = pref.getBoolean(GAME_SHOW_TIP, true);
		gNeedSubmit = pref.getBoolean(GAME_NEED_SUBMIT, true);
		
		if (gPhoneID.equals("phoneid")) {
			final TelephonyManager tm = (TelephonyManager) getBaseContext()
			.getSystemService(Context.TELEPHONY_SERVICE);
			final String tmDevice, tmSerial, androidId;
			// Concatenating with "" turns a null return into the text "null", so the hashCode
			// calls below never see null.
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
			androidId = ""
			+ Settings.Secure.getString(
					getContentResolver(),
					Settings.Secure.ANDROID_ID);

			// The upper 64 bits come from the Android id hash. The lower 64 hold the device id
			// hash shifted into the high 32 bits, OR'd with the SIM serial hash in the low 32.
			UUID deviceUuid = new UUID(androidId.hashCode(),
					((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
			gPhoneID = deviceUuid.toString();
			// The default name is the gamename string with the raw device id appended, or "null"
			// when none was returned.
			gGameName = getString(R.string.gamename) + tmDevice;
			// This local editor shadows the field but writes to the same file.
			SharedPreferences.Editor edit = pref.edit();
			edit.putString(PHONE_ID, gPhoneID);
			edit.putString(GAME_NAME, gGameName);
			edit.commit();
		}
	}
	
	public void saveName() {
		SharedPreferences pref = getApplicationContext().getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putString(GAME_NAME, gGameName);
		edit.commit();
	}
	
	public void saveShowTip() {
		SharedPreferences pref = getApplicationContext().getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(GAME_SHOW_TIP, gShowTip);
		edit.commit();
	}
	
	public void saveNeedSubmit() {
		SharedPreferences pref = getApplicationContext().getSharedPreferences(PREFER_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean(GAME_NEED_SUBMIT, gNeedSubmit);
		edit.commit();
	}
	
	/**
	 * Context, flag and handler are kept in fields for the shared listener, so a second call
	 * replaces them along with the dialog reference.
	 */
	public void alertDialog(Context context,int iCkFlag, Handler handler) {
		this.context = context;
		this.iCkFlag = iCkFlag;
		this.handler = handler;
		dialog = new Dialog(context,R.style.dialogRename);
		dialog.setContentView(R.layout.dialog);
		etName = (EditText)dialog.findViewById(R.id.dlg_et_name);
		etName.setText(gGameName);
		// The tip flag is cleared and saved as soon as the dialog opens, whichever button is
		// pressed afterwards.
		if(gShowTip) {
			gShowTip = false;
			saveShowTip();
		}
		
		Button btn = (Button)dialog.findViewById(R.id.btnPositive);
		// The CK_FLAG constants are reused as button tags here: the positive button gets 0 and the
		// negative 1, apart from their meaning in iCkFlag.
		btn.setTag(CK_FLAG_SHOWTIP);
		btn.setOnClickListener(mClick);
		
		Button btn1 = (Button)dialog.findViewById(R.id.btnNegative);
		btn1.setTag(CK_FLAG_NOTIP);
		btn1.setOnClickListener(mClick);
		
		dialog.show();
	}
	
	private View.OnClickListener  mClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int iTag = (Integer)v.getTag();
			if(iTag == CK_FLAG_SHOWTIP) {
				String sNewName = etName.getText().toString();
				boolean bChangeName = false;
				// Stored "A" and typed "A" leave bChangeName false, so nothing is saved and no
				// message is sent; with CK_FLAG_NOTIP, RankingActivity still opens with the extra
				// set to false. An emptied field is saved as an empty name.
				if(!sNewName.equals(gGameName)) {
					bChangeName = true;
					gGameName = sNewName;
					saveName();
				}
				if(iCkFlag == Plumber2App.CK_FLAG_SHOWTIP) {
					if(bChangeName)
						handler.sendEmptyMessage(1001);
				}else if(iCkFlag == Plumber2App.CK_FLAG_NOTIP) {
					Intent intent = new Intent(context, RankingActivity.class);
					intent.putExtra(Plumber2App.INTENT_CHANGE_NAME, bChangeName);
					context.startActivity(intent);
				}
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}else if(iTag == CK_FLAG_NOTIP) {
				if(dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				
			}
		}
	};
	
	public void setGifted() {
		edit.putBoolean(GAME_GIFTED, true).commit();
	}
	
	public boolean getGifted() {
		return pref.getBoolean(GAME_GIFTED, false);
	}
	
	/**
	 * Each scene has its own key, for example iCurScene 3 gives "isopen3", so setiCurScene must
	 * come before isOpen or setOpen for them to address the intended scene.
	 */
	private static final String PREFER_TAG_OPEN = "isopen%d";
	public boolean isOpen() {
		return pref.getBoolean(String.format(PREFER_TAG_OPEN, iCurScene), false);
	}
	
	public void setOpen() {
		edit.putBoolean(String.format(PREFER_TAG_OPEN, iCurScene), true);
		edit.commit();
	}
	
	public int getiCurScene() {
		return iCurScene;
	}

	public void setiCurScene(int iCurScene) {
		this.iCurScene = iCurScene;
	}

	public void setPauseTimes(int iValue) {
		edit.putInt(GAME_PAUSE_TIMES, iValue);
		edit.commit();
	}
	
	public int getPauseTimes() {
		// An absent key yields 5, and getHelpTimes uses the same default.
		return pref.getInt(GAME_PAUSE_TIMES, 5);
	}
	
	public void setHelpTimes(int iValue) {
		edit.putInt(GAME_HELP_TIMES, iValue);
		edit.commit();
	}

	public int getHelpTimes() {
		return pref.getInt(GAME_HELP_TIMES, 5);
	}
}

/*
 * Shows the preference screen loaded from XML with a version footer, and keeps each entry's
 * summary showing its current stored value. The result starts as RESULT_CANCELED and switches to
 * RESULT_OK on a preference change, which is what makes BluetoothTerm reload settings and redraw
 * its log. The change listener is registered in onResume and unregistered in onPause, so it is
 * active only while the screen is resumed.
 */
package com.mivario.bluetoothterminal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);

        // Add the about row as a footer of the ListView
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.about_row, null);
        ListView lv = getListView();      
        lv.addFooterView(v);
        
        // Result code for onActivityResult()
        setResult(RESULT_CANCELED);
        
        // Set up the about info
        TextView tv = findViewById(R.id.version);
        tv.setText("Version " + getVerName(this));	// get version name
        
        setSummary();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		// Changes made while this screen is paused are not reported through this listener.
		sp.registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		sp.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	// SharedPreferenceを変更した時のcallback
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// Every change refreshes all summaries, not just the one for the changed key.
		setSummary();
		
  		setResult(RESULT_OK);
	}
	
	/**
	 * Defaults shown when a key is unset: the first array entry for logging, line ending and
	 * encoding, the second entry for font size and row width, and "show number" for addresses.
	 */
	void setSummary() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
       	String def;
       	
       	if(true) {
    		def=getResources().getStringArray(R.array.general_logging)[0];
    		findPreference("general_logging").setSummary("setting: " + prefs.getString("general_logging", def));

       		def=getResources().getStringArray(R.array.general_fontsize)[1];
    		findPreference("general_fontsize").setSummary("setting: " + prefs.getString("general_fontsize", def));
        }

       	if (true) {
    		def=getResources().getStringArray(R.array.ascii_lf_send)[0];
    		findPreference("ascii_lf_send").setSummary("setting: " + prefs.getString("ascii_lf_send", def));
    		
    		def=getResources().getStringArray(R.array.ascii_encode)[0];
    		findPreference("ascii_encode").setSummary("setting: " + prefs.getString("ascii_encode", def));
        }

       	if (true) {
    		findPreference("binary_adnumber").setSummary(
    				"setting: " + (prefs.getBoolean("binary_adnumber", true)?"show number":"hide number"));

    		def=getResources().getStringArray(R.array.binary_linebreak)[1];
    		findPreference("binary_linebreak").setSummary("setting: " + prefs.getString("binary_linebreak", def)+" byte");
        }
	}
	
    /**
     * Returns the package versionName, or an empty string if the lookup throws any exception.
     */
    public static String getVerName(Context context){
        String verName = "";
        try{
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            verName = pi.versionName;
        }
        catch (Exception e){
        }
        return verName;
    }
	
}

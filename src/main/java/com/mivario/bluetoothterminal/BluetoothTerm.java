/*
 * Runs a Bluetooth terminal screen: typed input is turned into bytes and handed to
 * BluetoothTermService, and bytes the service reports back through mHandler, both sent and
 * received, are logged and drawn into an HTML TextView. In binary mode, input is parsed as
 * space-separated hex and output is shown as rows of hex bytes, with optional four-digit address
 * prefixes. In ASCII mode, text is encoded with the chosen charset and shown escaped. Every logged
 * chunk is kept in resultList/resultRead, so a mode or settings change can clear the view and
 * redraw the whole history in the new format. Options come from shared preferences, loaded by
 * readPreferences at creation and again after the settings screen reports a change.
 */
package com.mivario.bluetoothterminal;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import backport.android.bluetooth.BluetoothAdapter;
import backport.android.bluetooth.BluetoothDevice;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the main Activity that displays the current terminal session.
 */
public class BluetoothTerm extends Activity {
	// Debugging
	private static final String TAG = "BluetoothTerminal";
	private static final boolean D = false;

    // Message types sent from the BluetoothTermService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * Values for Message.what. For MESSAGE_STATE_CHANGE the handler reads the connection state
     * from arg1, and for MESSAGE_READ it reads the valid byte count from arg1.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Key names received from the BluetoothTermService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
    private static final int SETTING_ACTIVITY = 3;
    
    // Layout Views
    private TextView mLTitle;
    private TextView mRTitle;

    // Name of the connected device
    private String mConnectedDeviceName = null;

    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the term services
    private BluetoothTermService mTermService = null;
    
    /**
     * These defaults are replaced by readPreferences before the first render. mLineBreak is the
     * number of bytes per hex row.
     */
    private int mFontsize = 17;
    private String mLineFeed = "";
    private String mEncode = "UTF-8";
    private boolean mShowADNumber = true;
    private int mLineBreak = 8;
    private boolean mLoggingSend = true;
    private boolean mLoggingReceive = true;
    
    static final int ADRS_OFFSET = 0;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set up the window layout
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

        // Set up the custom title
        mLTitle = findViewById(R.id.title_left_text);
        mLTitle.setText(R.string.app_name2);
        mRTitle = findViewById(R.id.title_right_text);
        // resultView must be found before readPreferences runs, because that method sets its text
        // size.
        resultView = BluetoothTerm.this.findViewById(R.id.result);
        resultView.setTextColor(Color.RED);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
       	// The send button is looked up here, ahead of setupTerm, because changeMode below sets its
       	// label even when Bluetooth is not yet enabled.
       	mSendButton = findViewById(R.id.button_send);        
       	
       	bBinary = true;
       	
        // readPreferences overwrites bBinary with the stored general_mode, so the mode restored is
        // the one last saved. changeMode then labels the button, saves the mode and draws the
        // empty log.
        readPreferences();
        changeMode(bBinary);
    }

    /**
     * Loads each setting, writes any missing one back with its default, and commits them all
     * together at the end. String choices are matched by position against the entries of the
     * matching resource array, so the array order decides their meaning. A stored value that
     * matches no entry leaves the field at its previous value.
     */
    public void readPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefse = prefs.edit();

       	// Missing boolean settings are also written back with their default, so general_mode
       	// starts as ASCII (false) when nothing is stored.
       	bBinary		 = prefs.getBoolean("general_mode", false);
       	prefse.putBoolean("general_mode", bBinary);

       	String setting = prefs.getString("general_logging", "");
       	String[] strar = getResources().getStringArray(R.array.general_logging);
       	if(setting.equals("")) {
       		setting = strar[0];
       		prefse.putString("general_logging", setting);
       	}
       	// Entry 0 logs both directions, entry 1 logs only sent data, and entry 2 logs only
       	// received data.
       	if(setting.equals(strar[0])) {
       		mLoggingSend	= true;
       		mLoggingReceive	= true;
       	} else if(setting.equals(strar[1])) {
       		mLoggingSend	= true;
       		mLoggingReceive	= false;
       	} else if(setting.equals(strar[2])) {
       		mLoggingSend	= false;
       		mLoggingReceive	= true;
       	}

       	setting = prefs.getString("general_fontsize", "");
       	strar = getResources().getStringArray(R.array.general_fontsize);
       	if(setting.equals("")) {
       		setting = strar[1];
       		prefse.putString("general_fontsize", setting);
       	}
       	// Entries 0, 1 and 2 map to sizes 12, 17 and 22. The default is entry 1, giving 17.
       	if(setting.equals(strar[0])) {
       		mFontsize = 12;
       	} else if(setting.equals(strar[1])) {
       		mFontsize = 17;
       	} else if(setting.equals(strar[2])) {
       		mFontsize = 22;
       	}
        resultView.setTextSize(mFontsize);
        
       	setting = prefs.getString("ascii_lf_send", "");
       	strar = getResources().getStringArray(R.array.ascii_lf_send);
       	if(setting.equals("")) {
       		setting = strar[0];
       		prefse.putString("ascii_lf_send", setting);
       	}
       	// Line ending appended to every ASCII send: none, CR LF, or LF.
       	if(setting.equals(strar[0])) {
       		mLineFeed = "";
       	} else if(setting.equals(strar[1])) {
       		mLineFeed = "\r\n";
       	} else if(setting.equals(strar[2])) {
       		mLineFeed = "\n";
       	}

       	setting = prefs.getString("ascii_encode", "");
       	strar = getResources().getStringArray(R.array.ascii_encode);
       	if(setting.equals("")) {
       		setting = strar[0];
       		prefse.putString("ascii_encode", setting);
       	}
       	// The stored text is used directly as the charset name, both for encoding sends and for
       	// decoding displayed bytes.
       	mEncode = setting;

       	mShowADNumber		= prefs.getBoolean("binary_adnumber", true);
       	prefse.putBoolean("binary_adnumber", mShowADNumber);
       	
       	setting = prefs.getString("binary_linebreak", "");
       	if(setting.equals("")) {
       		setting = "8";
       		prefse.putString("binary_linebreak", setting);
       	}
       	
       	mLineBreak = Integer.valueOf(setting).intValue();
       	// A row width of 0 would make nColumn % mLineBreak in setResultData divide by zero, so
       	// values of 0 or below fall back to 8.
       	if(mLineBreak <= 0) {
       		mLineBreak = 8;
       	}
        
       	prefse.commit();
    }

    @Override
    public void onStart() {
        super.onStart();

        // If BT is not on, request that it be enabled.
        // setupTerm() will then be called during onActivityResult
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);

        // Otherwise, setup the terminal session
        } else {
            // The null check keeps a restart of the activity from creating a second service.
            if (mTermService == null) setupTerm();
        }
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity returns.
        if (mTermService != null) {
            // Only if the service is idle (state 0), do we know that we haven't started already
            if (mTermService.getState() == 0) {
              // Start the Bluetooth term services
              mTermService.start();
            }
        }
    }

    /**
     * Wires the compose field and the send button to sendMessage, and creates the service with
     * mHandler, through which all of its results come back here. Runs from onStart when Bluetooth
     * is already on, or from onActivityResult after the user enables it.
     */
    private void setupTerm() {
        Log.d(TAG, "setupTerm()");

        // Initialize the compose field with a listener for the return key
        mOutEditText = findViewById(R.id.edit_text_out);
        mOutEditText.setOnEditorActionListener(mWriteListener);

        // Initialize the send button with a listener that for click events
        mSendButton = findViewById(R.id.button_send);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Send a message using content of the edit text widget
                TextView view = findViewById(R.id.edit_text_out);
                String message = view.getText().toString();
                sendMessage(message);
            }
        });

        // Initialize the BluetoothTermService to perform bluetooth connections
        mTermService = new BluetoothTermService(this, mHandler);
    }

    @Override
    public synchronized void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stopping the service ends any open connection when the activity is destroyed. A null
        // service means Bluetooth was never set up.
        super.onDestroy();
        // Stop the Bluetooth term services
        if (mTermService != null) mTermService.stop();
    }

    /**
     * Asks the system to make the device discoverable for 300 seconds, unless the scan mode
     * already reports connectable and discoverable.
     */
    private void ensureDiscoverable() {
        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }

    /**
     * Sends a message.
     * @param message  A string of text to send.
     */
    private void sendMessage(String message) {
    	// bBinary error is set only when binary input contains a character other than a hex digit
    	// or space. The toast then echoes the rejected text, and the field keeps it for editing.
    	Boolean	bSendError = false;
        // Check that we're actually connected (state 3) before trying anything
        if (mTermService.getState() != 3) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        // Check that there's actually something to send
        if (message.length() > 0) {
        	if(bBinary) {
        		if(message.matches(".*[^0-9A-Fa-f ].*")) {
        			bSendError = true;
        		} else {
        			byte[] send = new byte[SEND_BUF_SIZE];
        			int	cnt = 0;
        			// Spaces separate values, and a run of spaces yields empty tokens that produce
        			// no bytes. Each token is read two hex digits per byte, so "1 ABC" becomes
        			// 0x01, 0x0A, 0xBC after the padding below.
        			String[] strAry = message.split(" ");
        			for(String str : strAry) {
        				// An odd-length token gets a leading zero, so "ABC" is read as "0ABC".
        				if((str.length() & 0x00000001) == 0x00000001) {
        					str = "0" + str;
        				}
        				for(int ii = 0; ii < str.length(); ii += 2) {
        					send[cnt++] = (byte) Integer.parseInt(str.substring(ii, ii+2), 16);	// hexを10進数に変換
        					// Once 1024 bytes have been collected they are written in one call,
        					// and filling restarts at index 0.
        					if(cnt >= SEND_BUF_SIZE) {
        		                mTermService.write(send);
        		                cnt = 0;
        					}
        				}        			
        			}
        			// The leftover bytes are copied into an array of exactly cnt bytes, so unused
        			// buffer positions are not written.
        			if(cnt > 0) {
        				byte[] writeBuf = new byte[cnt];
        				for(int ii = 0; ii < cnt; ii++) {
        					writeBuf[ii] = send[ii];
        				}
        				mTermService.write(writeBuf);
        			}
        	        // Clear the edit text field
        	        mOutEditText.setText("");
        		}
        	} else {
        		// In ASCII mode the configured line ending is appended, then the text is encoded
        		// with mEncode. If the charset is unsupported nothing is sent, but the field is
        		// still cleared.
        		message += mLineFeed;
        		byte[] send;
        		try {
        			send = message.getBytes(mEncode);
        	        // Get the message bytes and tell the BluetoothTermService to write
	                mTermService.write(send);
        		} catch (UnsupportedEncodingException e) {
        			e.printStackTrace();
        		}
                // Clear the edit text field
                mOutEditText.setText("");
        	}
        }
        if(bSendError) {
        	Toast.makeText(this, "error[" + message + "]", Toast.LENGTH_SHORT).show();
        }
    }

    // The action listener for the EditText widget, to listen for the return key
    private TextView.OnEditorActionListener mWriteListener =
        new TextView.OnEditorActionListener() {
        // Only a key-up of the Enter key (reported as IME_NULL) sends. Returning true reports
        // every editor action as handled, including the key-down.
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // If the action is a key-up event on the return key, send the message
            if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) {
                String message = view.getText().toString();
                sendMessage(message);
            }
            return true;
        }
    };

    // The Handler that gets information back from the BluetoothTermService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created with the activity on the UI thread, so it runs there and may
            // update views directly.
            switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                case 3: // connected
                	mRTitle.setText(R.string.title_connected_to);
                	// The name comes from an earlier MESSAGE_DEVICE_NAME and stays null until one
                	// arrives.
                	mRTitle.append(mConnectedDeviceName);
                    break;
                case 2: // connecting
                	mRTitle.setText(R.string.title_connecting);
                    break;
                case 1: // listening
                case 0: // idle
                	mRTitle.setText(R.string.title_not_connected);
                    break;
                }
                break;
            case MESSAGE_WRITE:
                // Data this side sent is logged as not read, so it is drawn in blue.
                byte[] writeBuf = (byte[]) msg.obj;
                // construct a string from the buffer
                addResultData(writeBuf, false);
                break;
            case MESSAGE_READ:
                byte[] buf = (byte[]) msg.obj;
                // Only the first arg1 bytes of the service buffer are valid, so they are copied
                // into an array of that length before logging. For example, arg1 = 5 keeps buf[0]
                // through buf[4].
                int len = msg.arg1;
                byte[] readBuf = new byte[len];
                for(int ii = 0; ii < len; ii++) {
                	readBuf[ii] = buf[ii];
               	}
                // construct a string from the valid bytes in the buffer
                addResultData(readBuf, true);
                break;
            case MESSAGE_DEVICE_NAME:
                // save the connected device's name
                mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(), "Connected to "
                               + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                               Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };
    /**
     * nAdrs counts every byte drawn in binary mode since the last redraw and supplies the address
     * at the start of each row. nColumn counts the bytes in the current row and resets at each
     * break.
     */
    int nAdrs = 0;
    int nColumn = 0;
    boolean bBinary = false;
    private static final int SEND_BUF_SIZE = 1024;
	private EditText mOutEditText;
	private Button   mSendButton;
	private TextView resultView;
	/**
	 * Parallel history lists: entry i of resultRead says whether entry i of resultList was
	 * received (true) or sent (false). Both are appended together in addResultData and cleared
	 * together in clearResult.
	 */
	List<Boolean> resultRead = new ArrayList<Boolean>();
	List<byte[]> resultList = new ArrayList<byte[]>();
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CONNECT_DEVICE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == Activity.RESULT_OK) {
                // Get the device MAC address
                String address = data.getExtras()
                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                // Get the BLuetoothDevice object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                // Attempt to connect to the device
                mTermService.connect(device);
            }
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a terminal session
                setupTerm();
            } else {
                // User did not enable Bluetooth or an error occured
                Log.d(TAG, "BT not enabled");
                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                finish();
            }
            break;
        case SETTING_ACTIVITY:
            // When the settings screen returns with changed preferences
            if (resultCode == Activity.RESULT_OK) {
            	// The settings screen returns RESULT_OK only after a preference changed. The whole
            	// history is then redrawn, so the new font, row width, address and encoding
            	// choices also apply to old data.
            	readPreferences();
            	setResultData();
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	 getMenuInflater().inflate(R.menu.option_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.scan:
            // Launch the DeviceListActivity to see devices and do scan
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
            return true;
        case R.id.discoverable:
            // Ensure this device is discoverable by others
            ensureDiscoverable();
            return true;
        case R.id.clear:
            clearResult();
            return true;
        case R.id.changemode:
            // Toggles between binary and ASCII; the new mode is saved and the log redrawn in its
            // format.
            changeMode(!bBinary);
            return true;
        case R.id.setting:
            // Launch the settings screen
            Intent settingIntent = new Intent(this, SettingActivity.class);
            startActivityForResult(settingIntent, SETTING_ACTIVITY);
            return true;
        }
        return false;
    }

    /**
     * Sets the button label for the mode, stores the mode under general_mode so readPreferences
     * restores it, and redraws all logged data.
     */
    void changeMode(boolean mode) {
    	bBinary = mode;
    	if(bBinary) {
    		mSendButton.setText(R.string.binary_send);
    	} else {
    		mSendButton.setText(R.string.ascii_send);
    	}
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefse = prefs.edit();
        prefse.putBoolean("general_mode", bBinary);
        prefse.commit();
    	setResultData();
    }
    
    /**
     * Empties the view and the history. In binary mode with addresses shown, the first row prefix
     * 0000: is drawn right away, so later appends continue that row.
     */
    void clearResult() {
        nAdrs = 0;
        nColumn = 0;
        resultView.setText("");
        if(bBinary && mShowADNumber) {
            resultView.setText(Html.fromHtml(getAdrs(nAdrs)));
        }
        resultList.clear();
        resultRead.clear();
    }

    /**
     * Only chunks whose direction is enabled for logging are stored and drawn. A suppressed chunk
     * is not kept, so it does not reappear if the logging setting changes later.
     */
    public void addResultData(byte[] result, boolean isRead) {
    	if((isRead && mLoggingReceive) ||
    	   (!isRead && mLoggingSend)) {
    		resultList.add(result);
    		resultRead.add(isRead);
    		setResultData(result, isRead);
    	}
    }
    
    /**
     * Redraws from scratch: the counters restart at zero so addresses begin at 0000, then each
     * stored chunk is appended in arrival order with its direction.
     */
    public void setResultData() {
        nAdrs = 0;
        nColumn = 0;
        resultView.setText("");
        if(bBinary && mShowADNumber) {
            resultView.setText(Html.fromHtml(getAdrs(nAdrs)));
        }
		int len = resultList.size();
		for(int ii = 0; ii < len; ii++) {
			setResultData(resultList.get(ii), resultRead.get(ii));
		}
    }
    
    /**
     * Appends one chunk as HTML. In binary mode each byte becomes two uppercase hex digits
     * followed by a space, or by a line break after every mLineBreak bytes counted across chunks.
     * For example, with mLineBreak 8 and addresses on, the 8th byte ends the row and the next row
     * starts with 0008:. Sent chunks are wrapped in blue.
     */
    public void setResultData(byte[] result, boolean isRead) {
    	if(bBinary) {
    		String temp = "";
	        for(byte dat : result) {
	        	if((dat & 0xff) <= 0x0f) {
	        		temp = temp + "0";
	        	}
	        	temp = temp + Integer.toHexString(dat & 0xff).toUpperCase();
				nAdrs++;
				nColumn++;
				if((nColumn % mLineBreak) == 0) {
					temp = temp + "<br>";
					if(mShowADNumber) {
						if(isRead) {
							temp = temp + getAdrs(nAdrs);
						} else {
							// Inside a sent chunk, the blue span is closed before the address and
							// reopened after it, so the address stays black like it does in
							// received rows.
							temp = temp + "</font>" + getAdrs(nAdrs) + "<font color='#0000ff'>";
						}
					}
					nColumn = 0;
				} else {
					temp = temp + "&nbsp;";
				}
	        }
	        if(!isRead) {
	        	temp = "<font color='#0000ff'>" + temp +"</font>";
	        }
	        resultView.append(Html.fromHtml(temp));
    	} else {
			try {
				// & is escaped first so the entities added after it are not escaped again. CR LF
				// is folded to LF before LF becomes <br>, so each line end gives one break. Spaces
				// become &nbsp; because HTML would collapse them.
				String temp = new String(result, mEncode)
					.replace("&", "&amp;")
					.replace("<", "&lt;")
					.replace(">", "&gt;")
					.replace(" ", "&nbsp;")
					.replace("\r\n", "\n")
					.replace("\n", "<br>");
	        	if(!isRead) {
	        		temp = "<font color='#0000ff'>" + temp +"</font>";
	        	}
	        	resultView.append(Html.fromHtml(temp));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Formats a byte count as a four-digit uppercase hex address in black, keeping only the low 16
     * bits. For example, 8 gives 0008:, 300 gives 012C:, and 65536 wraps to 0000:.
     */
    public String getAdrs(int adrs) {
    	String temp = "";
    	int	iAdrs = adrs & 0xffff;
		if(iAdrs <= 0x000f) {
			temp = temp + "000";
		} else if(iAdrs <= 0x00ff) {
			temp = temp + "00";
		} else if(iAdrs <= 0x0fff) {
			temp = temp + "0";
		}
		temp = temp + Integer.toHexString(iAdrs).toUpperCase();
		return "<font color='#000000'>" + temp + ":</font>";
	}

}

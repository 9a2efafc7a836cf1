/*
 * Shows a demo gauge screen for an OBD-II adapter. Drawer choices load one gauge list from
 * GenericGauges into a ListView through MyCustomAdapter, and mDemoValuesChange, reposted on
 * mDemoHandler every second, overwrites the first three gauges of the chosen list with sawtooth
 * demo values. Alongside this, BluetoothChatService reports to StaticHandler, which passes each
 * Message to update on the main thread. A reply read there either advances obd_setting through the
 * adapter setup or is reduced by formatDataReceived and fillBuffer to bytes in buffer, and each
 * read ends with getData sending the next command, so replies pace the requests. The required
 * order is onCreate, then setupChat from onStart or from the enable-Bluetooth result, then a
 * device chosen in DeviceListActivity and passed to connectDevice, and finally STATE_CONNECTED,
 * which calls startTransmission to send the first command.
 */
package com.evmetro.android.exgauge.demoversion;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own drawer item listener; onCreate registers it on nav_view so item taps
 * reach onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{
	
    // Debugging
    private static final String TAG = "MainActivity";
    private static final boolean D = false;

    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * update compares msg.what with these codes, and MESSAGE_READ is the one that keeps the
     * command exchange going.
     */
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    
    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    /**
     * update reads DEVICE_NAME from MESSAGE_DEVICE_NAME, TOAST from MESSAGE_TOAST and DATA_IN, the
     * adapter's reply text, from MESSAGE_READ, each from the Message's data Bundle.
     */
    public static final String DATA_IN = "data_in";
    
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    /**
     * onActivityResult routes results by these codes. The drawer's connection item and the
     * options-menu scan both request with the secure code, and onStart issues the enable code.
     */
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    
    
    private TextView mTextView1;
    private ProgressBar mProgressBar;
    private ImageView imageView_start2;
    private ListView mListView;
    private MyCustomAdapter listAdapter;
    
	// OBD gauge list.
    private ArrayList<Gauge> gaugeList;
    private GenericGauges genericGauges;
    
    //Supported PIDs 00 data
    private int[] supportedPID00={0xFF,0xFF,0xFF,0xFF};
    // More gauges list tracking
    private int moreGaugeListCount = 1;
    //Id of gauge list in use
    private int listGaugeInUse = 0;
    /**
     * listGaugeInUse is 0 until a list is shown. It is 1 to 5 for the fuel trim, O2 sensor,
     * air-fuel ratio, catalyst and temperature lists, and 6 for any more page. listMoreGaugeInUse
     * then says which of the four more pages is on screen. Together they pick the demo formulas
     * and decide whether the demo writes to the list.
     */
    private int listMoreGaugeInUse = 0;
    
    // Demo values of the list's first three gauges
    private double demoValue1,demoValue2,demoValue3;
    /**
     * Made while the activity is constructed, so it runs mDemoValuesChange on the main thread.
     */
    private Handler mDemoHandler = new Handler();
    

    
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    
    /**
     * Toast throttles in update: a toast shows when the count is a multiple of 50, and the count
     * wraps to 0 at 1000 so it never grows past that.
     */
    public int mErrorMessageCount = 0;
    public int mSettingMessageCount = 0;
    // Member object for the chat services
    private BluetoothChatService mChatService = null;
    
    // Slot of the next data request in getData, cycling 1..6
    int message_number = 1;
    /**
     * obd_setting 0 means setup is done and getData sends data requests; 1 to 7 pick the next
     * setup command. Only replies handled in update, plus step 4 of getData, change it.
     */
    int obd_setting = 0;
    /**
     * mProtocol tells formatDataReceived how to split a reply: 0 for the non-CAN protocols, 1 for
     * 11-bit CAN, 2 for 29-bit CAN. It is set from the protocol name the adapter reports.
     */
    int mProtocol = 0;
    /**
     * canAutoformat is true only for the CAN protocols. It picks the commands of setup steps 5 to
     * 7 and the prefix or cut that formatDataReceived applies to a single reply line.
     */
    boolean canAutoformat = false;
    
    /**
     * While true, slot 1 of getData asks for the supported PIDs with 01 00 instead of 01 0C.
     * update clears it after the first usable 0x00 reply, and the options-menu scan sets it again.
     */
    private boolean isGetSupportedPids00 = true;
    private boolean isGetSupportedPids20 = false;
    
    /**
     * Scratch list of reply lines. It is cleared at the start of each formatDataReceived call and
     * replaced by a new list in the CAN split modes.
     */
    private List<String> rawReceivedData;
    /**
     * Bytes of the last formatted data reply, one entry per two hex characters. update reads the
     * reply byte at index 3, the command at index 4 and data from index 5.
     */
    private ArrayList<Integer> buffer = new ArrayList<Integer>();
    
    //String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
        
    /**
     * Created during construction on the main thread, so a Handler built without a looper argument
     * runs handleMessage there. setupChat gives it to BluetoothChatService, so update can touch
     * views directly.
     */
    private StaticHandler mStaticHandler = new StaticHandler(this);
    
    /**
     * A static nested class holds no hidden reference to the activity; messages reach update only
     * through the weak reference.
     */
    private static class StaticHandler extends Handler
    {
        // Use a weak reference to the enclosing class to avoid memory leaks
        private WeakReference<MainActivity> activityReference;
        
        StaticHandler(MainActivity activity)
        {
            activityReference = new WeakReference<>(activity);
        }
        
        //----------------------------------------------------------------------
        //         H A N D L E   M E S S A G E  M E S S A G E 
        //----------------------------------------------------------------------
        @Override
        public void handleMessage(Message msg)
        {
        	activityReference.get().update(msg);
        }
    }
    
	/**
	 * Builds the toolbar, drawer and list, stops early when the device has no Bluetooth adapter,
	 * and starts the demo loop. The Bluetooth service itself is created later, in onStart or
	 * onActivityResult.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		// Keeps the display on while this window is visible, so the gauges stay readable.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        int screen_define;
        // screen_define is 0 for large screens and also for any size that is neither normal nor
        // small (such as xlarge), 1 for normal and 2 for small. It only feeds the list layout
        // choice below.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) 
		{
            screen_define = 0;
        }
        else
        {
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
			{
                screen_define = 1;
            }
            else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
            {
                screen_define = 2;
            }
            else{
                screen_define = 0;
            }
        }
		
		// The toolbar becomes the support action bar, whose subtitle setStatus uses to show the
		// connection state.
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final DrawerLayout drawer = findViewById(R.id.drawer_layout);
		// The toggle links the toolbar's navigation button to the drawer; syncState sets the
		// indicator to match whether the drawer is open right now.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this,drawer,toolbar,R.string.navigation_drawer_open,R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the mAdapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null)
		{
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
			// Calling finish from onCreate sends the activity straight to onDestroy without
			// onStart, so onStart never reads the null adapter. The return skips the view setup
			// below.
			finish();
			return;
		}
		
		mTextView1 = findViewById(R.id.textView1);
		mProgressBar = findViewById(R.id.progressBar1);
		imageView_start2 = findViewById(R.id.imageView_start2);
		mListView = findViewById(R.id.listView1);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mListView.getLayoutParams());
        lp.width = (width - 60);
        // Large screens and big normal screens keep the layout as defined
        if (!((screen_define == 0) || (screen_define == 1 && width >= 700 && height >= 1200)))
        {
    		if ((screen_define == 0))
    		{
    			lp.setMargins(0, 20, 0, 100);
    		}
    		else
    		{
    			lp.setMargins(0, 20, 0, 40);
    		}
        	// The params applied are this fresh copy of the list's own params, with a top margin
        	// of 130, a bottom margin of 50 and horizontal centring. They apply only to small
        	// screens and to normal screens narrower than 700 or shorter than 1200 pixels. A
        	// normal 480x800 screen takes this path; a normal 720x1280 screen or any large screen
        	// keeps the layout file's params.
        	lp = new RelativeLayout.LayoutParams(mListView.getLayoutParams());
    		lp.setMargins(0, 130, 0, 50);
    		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
    		mListView.setLayoutParams(lp);
        }
		
		// Source of every gauge list shown here; each view method asks it for its list.
		this.genericGauges=new GenericGauges(3);
		this.rawReceivedData = new ArrayList<>();
		
		// Init the custom adapter
        listAdapter = new MyCustomAdapter();
        // And init the listview and assign the adapter to it
        mListView.setAdapter(listAdapter);
        // The adapter starts with no data, so the list stays empty until a drawer choice calls
        // setData.
        listAdapter.notifyDataSetChanged();
		
		// Starts the demo loop at once. While listGaugeInUse is 0, each tick changes no value and
		// only reposts itself.
		mDemoHandler.post(mDemoValuesChange);
		
	}
	
	/**
	 * Back closes an open drawer first. Only with the drawer closed does it ask to exit, and the
	 * activity finishes only if the user confirms.
	 */
	@Override
    public void onBackPressed() 
    {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) 
        {
            drawer.closeDrawer(GravityCompat.START);
        } 
        else 
        {
            displayExitDialog(getString(R.string.exit_msg));
        }
    }
	
	/**
	 * The five view methods share one pattern. Each fetches a list, and if it has entries,
	 * installs a new adapter holding it and records the list's code in listGaugeInUse for the demo
	 * loop. On an empty list only a dialog appears, and the old adapter and listGaugeInUse stay,
	 * though gaugeList already points at the empty list.
	 */
	private void viewFuelTrimGauges()
	{
        this.gaugeList=this.genericGauges.getFuelTrimGauges();
		if(this.gaugeList.size() > 0)
		{
			listAdapter = null;
			listAdapter = new MyCustomAdapter();
			mListView.setAdapter(listAdapter);
			listAdapter.setData(gaugeList);
	        listAdapter.notifyDataSetChanged();
	        // Code 1 selects the fuel trim formulas in mDemoValuesChange.
	        listGaugeInUse = 1;
		}
		else
		{
			displayMessageDialog("The vehicle does not support this function!");
		}
	}
	/**
	 * Same pattern as viewFuelTrimGauges, recording code 2 for the O2 sensor demo formulas.
	 */
	private void viewO2SensorGauges()
	{
		gaugeList=this.genericGauges.getO2SensorGauges();
		 if(this.gaugeList.size() > 0)
		 {
			listAdapter = null;
			listAdapter = new MyCustomAdapter();
			mListView.setAdapter(listAdapter);
			listAdapter.setData(gaugeList);
	        listAdapter.notifyDataSetChanged();
	        listGaugeInUse = 2;
		 }
		 else
		 {
			displayMessageDialog("The vehicle does not support this function!");
		 }
	}
	/**
	 * Same pattern, recording code 3 for the air-fuel ratio demo formulas.
	 */
	private void viewAFRatioGauges()
	{
		gaugeList=this.genericGauges.getAirFuelRatioGauges();
		if(this.gaugeList.size() > 0)
		{
			listAdapter = null;
			listAdapter = new MyCustomAdapter();
			mListView.setAdapter(listAdapter);
			listAdapter.setData(gaugeList);
	        listAdapter.notifyDataSetChanged();
	        listGaugeInUse = 3;
		}
		else
		{
			displayMessageDialog("The vehicle does not support this function!");
		}
	}
	/**
	 * Same pattern, recording code 4 for the catalyst temperature demo formulas.
	 */
	private void viewCatalystGauges()
	{
		gaugeList=this.genericGauges.getCatalystTempGauges();
		if(this.gaugeList.size() > 0)
		{
			listAdapter = null;
			listAdapter = new MyCustomAdapter();
			mListView.setAdapter(listAdapter);
			listAdapter.setData(gaugeList);
	        listAdapter.notifyDataSetChanged();
	        listGaugeInUse = 4;
		}
		 else
		 {
			displayMessageDialog("The vehicle does not support this function!");
		 }
	}
	/**
	 * Same pattern, recording code 5 for the temperature demo formulas.
	 */
	private void viewTemperatureGauges()
	{
		gaugeList=this.genericGauges.getCoolantTempGauges();
		 if(this.gaugeList.size() > 0)
		 {
			listAdapter = null;
			listAdapter = new MyCustomAdapter();
			mListView.setAdapter(listAdapter);
			listAdapter.setData(gaugeList);
	        listAdapter.notifyDataSetChanged();
	        listGaugeInUse = 5;
		 }
		 else
		 {
			displayMessageDialog("The vehicle does not support this function!");
		 }
	}
	
	private void viewMoreGauges()
	{
		// moreGaugeListCount names the page this call tries, from 1 to 4. It moves on only when a
		// page is shown, so taps cycle through pages 1, 2, 3, 4, 1. Every page records code 6,
		// with the page number in listMoreGaugeInUse.
		switch (this.moreGaugeListCount)
		{
            case 1:
                this.gaugeList=this.genericGauges.getMoreGauge1();
                if(this.gaugeList.size() > 0)
                {
                	listAdapter = null;
                	listAdapter = new MyCustomAdapter();
        			mListView.setAdapter(listAdapter);
        			listAdapter.setData(gaugeList);
        	        listAdapter.notifyDataSetChanged();
        	        this.moreGaugeListCount++;
        	        listGaugeInUse = 6;
        	        listMoreGaugeInUse = 1;
                }
                else
                {
                	// An empty page 1 or 2 shows a dialog and leaves the count as it is, so the
                	// next tap tries the same page again.
                	displayMessageDialog(getString(R.string.dialog_no_more_datatoshow));
                }
                break;
            case 2:
            	this.gaugeList=this.genericGauges.getMoreGauge2();
                if(this.gaugeList.size() > 0)
    			{
                	listAdapter = null;
                	listAdapter = new MyCustomAdapter();
        			mListView.setAdapter(listAdapter);
        			listAdapter.setData(gaugeList);
        	        listAdapter.notifyDataSetChanged();
        	        this.moreGaugeListCount = 3;
        	        listGaugeInUse = 6;
        	        listMoreGaugeInUse = 2;
    			}
    			else
    			{
    				displayMessageDialog(getString(R.string.dialog_no_more_datatoshow));
    			}
                break;
            case 3:
            	this.gaugeList=this.genericGauges.getMoreGauge3();
                if(this.gaugeList.size() > 0)
    			{
                	listAdapter = null;
                	listAdapter = new MyCustomAdapter();
        			mListView.setAdapter(listAdapter);
        			listAdapter.setData(gaugeList);
        	        listAdapter.notifyDataSetChanged();
        	        this.moreGaugeListCount = 4;
        	        listGaugeInUse = 6;
        	        listMoreGaugeInUse = 3;
    			}
    			else
    			{
    				// An empty page 3 wraps to page 1 and shows that instead. The recursion ends
    				// there, because case 1 never calls back, and an empty page 1 just gives the
    				// dialog. Example: pages 1 and 2 are shown, page 3 is empty, so the third tap
    				// shows page 1 again and sets the count to 2.
    				this.moreGaugeListCount = 1;
                	viewMoreGauges();
    			}
                break;
            case 4:
            	this.gaugeList=this.genericGauges.getMoreGauge4();
                if(this.gaugeList.size() > 0)
    			{
                	listAdapter = null;
                	listAdapter = new MyCustomAdapter();
        			mListView.setAdapter(listAdapter);
        			listAdapter.setData(gaugeList);
        	        listAdapter.notifyDataSetChanged();
        	        // After page 4 the cycle returns to page 1.
        	        this.moreGaugeListCount = 1;
        	        listGaugeInUse = 6;
        	        listMoreGaugeInUse = 4;
    			}
    			else
    			{
    				// An empty page 4 also falls back to page 1, as in case 3.
    				this.moreGaugeListCount = 1;
                	viewMoreGauges();
    			}
                break;
            default:
            {
            	break;
            }
		}
	}

	/**
	 * Each drawer item calls its view or dialog method. The connection item opens the device list
	 * with the secure code, but unlike the options-menu scan it leaves isGetSupportedPids00 as it
	 * is.
	 */
	@Override
	public boolean onNavigationItemSelected (MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();

			if (id == R.id.nav_fuel_trim) {
				viewFuelTrimGauges();
			} else if (id == R.id.nav_o2_sensor) {
				viewO2SensorGauges();
			} else if (id == R.id.nav_af_ratio) {
				viewAFRatioGauges();
			} else if (id == R.id.nav_catalyst) {
				viewCatalystGauges();
			} else if (id == R.id.nav_temperature) {
				viewTemperatureGauges();
			} else if (id == R.id.nav_more) {
				viewMoreGauges();
			} else if (id == R.id.nav_connection) {
				//Launch the DeviceListActivity to see devices and do scan
				Intent serverIntent = new Intent(this, DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);			}

			else if (id == R.id.nav_about) {
				displayAboutDialog();
				}

			// The drawer closes after any item, and returning true marks the item as selected.
			DrawerLayout drawer = findViewById(R.id.drawer_layout);
			drawer.closeDrawer(GravityCompat.START);
			return true;
		}

	
	/**
	 * If Bluetooth is off, the system enable request runs, and setupChat waits for its RESULT_OK
	 * in onActivityResult. If Bluetooth is on, the service is made only once, because onStart runs
	 * again each time the activity returns to the foreground.
	 */
	@Override
	public void onStart()
	{
	    super.onStart();
	    // If BT is not on, request that it be enabled.
        // setup() will then be called during onActivityResult
        // Otherwise, setup the chat session
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
          }
        else
        {
        	if (mChatService == null)
        	{
        		setupChat();
        	}
        }
	}
	
	@ Override
    public synchronized void onResume()
    {
        super.onResume();
        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume() will be called when ACTION_REQUEST_ENABLE activity
        // returns.
        if (mChatService != null)
        {
        	// Only if the state is STATE_NONE, do we know that we haven't started
        	// already
            if (mChatService.getState() == BluetoothChatService.STATE_NONE)
            {
              // Start the Bluetooth chat services
            	mChatService.start();
            }
        }
    }
    
    //------------------------------------------------------------------------------------------
    //                            C R E A T E  E L M 3 2 7  C H A T  S E R V I C E S
    //------------------------------------------------------------------------------------------
	private void setupChat()
    {
        // Must run before connectDevice or sendMessage, since both use mChatService; the service
        // reports back through mStaticHandler.
        Log.d(TAG, "setupChat()");

        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(this, mStaticHandler);
        // Initialize the buffer for outgoing messages
        mOutStringBuffer = new StringBuffer("");

    }
	
    // Sends the first command to the adapter once connected
    public void startTransmission(){
           
        // Called when the connection reaches STATE_CONNECTED. The reply to this command is the
        // first MESSAGE_READ, and update then keeps the exchange going through getData.
        sendMessage("AT M1\r");
           
    }//startTransmission1
    
    /*
     * Sends the next command: adapter setup commands while obd_setting is not 0,
     * otherwise the OBD request selected by the message number.
     */
    public void getData(int i){
        
             
        // Setup trace with successful replies: the OK to AT M1 takes obd_setting from 0 to 1. Step
        // 1 sends AT H1 (to 2), step 2 sends AT SP0 (to 3), and step 3 sends 01 00, whose reply
        // holding both SEARCHING and 4100 gives 4. Step 4 sends AT DP and sets 5 itself, and steps
        // 5, 6 and 7 each move one on. The OK to step 7 makes 8, which update turns into 0, so
        // data requests start. The argument i matters only at 0.
        switch (obd_setting) {
            case 0:
                // With both flags false, a cycle of slots 1 to 6 sends 01 0C, 01 0D, then 01 0C
                // four times. Before the supported-PID reply is handled, slot 1 sends 01 00
                // instead.
                switch (i) {    
                case 1:
                    if(isGetSupportedPids00){
                        sendMessage("01 00\r");
                    }else{
                        sendMessage("01 0C\r");
                    } 
                    break;
                case 2:
                    if(isGetSupportedPids20){
                        sendMessage("01 20\r");
                    }else{
                        sendMessage("01 0D\r");
                    }
                    break;
                case 3:
                    sendMessage("01 0C\r");
                    break;
                case 4:
                    sendMessage("01 0C\r");
                    break;
                case 5:
                    sendMessage("01 0C\r");
                    break;
                case 6:
                    sendMessage("01 0C\r");
                    break;
                default:
                    break;
                }
                break;
            case 1:
                sendMessage("AT H1\r");
                break;  
            case 2:
                sendMessage("AT SP0\r");
                break;  
            case 3:
                sendMessage("01 00\r");
                break;
            case 4:
                sendMessage("AT DP\r");     
                // Step 4 moves itself to 5 because the reply to AT DP is a protocol name, which
                // update handles without touching obd_setting.
                obd_setting=5;
                break;
            case 5:
                // Steps 5 to 7 use the canAutoformat value set from that protocol name. Without
                // CAN, steps 5 and 6 resend AT H1, and an OK to each still moves the count on, so
                // both paths reach 8 after the same number of replies.
                if(canAutoformat == false)
                {
                    sendMessage("AT H1\r"); 
                }else{
                    sendMessage("ATfcsd300020\r");  
                }
                break;
            case 6:
                if(canAutoformat == false)
                {
                    sendMessage("AT H1\r"); 
                }else{
                    sendMessage("ATfcsm2\r");   
                }
                break;  
            case 7:
                if(canAutoformat == false)
                {
                    sendMessage("AT CAF0\r");   
                }else{
                    sendMessage("AT CAF1\r");   
                }
                break;  
            default:
                break;
        }
                   
    }//end

    @Override
    public synchronized void onPause() 
    {
        super.onPause();
    }

    @Override
    public void onStop() 
    {
        super.onStop();
    }

    /**
     * Removing the pending demo callback ends the loop that reposts itself every second. The
     * service is stopped only if setupChat ever ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop the demo loop and the Bluetooth chat services
        mDemoHandler.removeCallbacks(mDemoValuesChange);
        if (mChatService != null) mChatService.stop();
    }
  //--------------------------------------------------------------------------------------
//chat methods-----------------------------------------------------------

    /**
     * Sends a message.
     * @param message  A string of text to send.
     */
    private void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) 
        {
            // Without STATE_CONNECTED nothing is written. Because getData runs only after a read,
            // no further request goes out until another reply arrives or a new connection is made.
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            byte[] send = message.getBytes();
            // getBytes uses the platform's default charset. The commands are plain ASCII, so each
            // character, carriage return included, becomes one byte.
            mChatService.write(send);

            // Reset out string buffer to zero
            mOutStringBuffer.setLength(0);
        }
    }
        
    //end chat method

	private void update(Message msg){
        // Runs on the main thread through StaticHandler. State changes update the subtitle and
        // spinner. Each read is classified and acted on, then followed by the next getData call.
        switch (msg.what) {
            case MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                    // Only STATE_CONNECTED starts transmission; STATE_NONE and STATE_LISTEN both show
                    // not connected.
                    case BluetoothChatService.STATE_CONNECTED:
                        setStatus(getString(R.string.connect_to_obdii_adapter));
                        mProgressBar.setVisibility(View.INVISIBLE);
                        startTransmission();
                        break;
                    case BluetoothChatService.STATE_CONNECTING:
                        setStatus(R.string.title_connecting);
                        mProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case BluetoothChatService.STATE_LISTEN:
                    case BluetoothChatService.STATE_NONE:
                        setStatus(R.string.title_not_connected);
                        mProgressBar.setVisibility(View.INVISIBLE);
                        break;
                }
                break;
            case MESSAGE_READ:
                // The checks below run in order and use contains, so the first match decides; for
                // example, a reply holding both OK and a protocol name counts as a setup OK. Only
                // the "?" test stands apart from the chain.
                String data_in = msg.getData().getString(DATA_IN);
                //------------------------------------------------------------------
                // OBDII IS RESPONSING
                //------------------------------------------------------------------
                String message_status = "ERROR";
                //------------------------------------------------------------------
                // SETTING OBDII DEVICE
                //------------------------------------------------------------------
                if(data_in.contains("?")){
                    // A "?" resets setup to step 1 even if the same reply also matches OK, which
                    // then lifts it to 2.
                    obd_setting = 1;
                }
                // Example: obd_setting 7 plus OK gives 8, which is reset to 0, ending setup. From
                // 0, the OK to AT M1 gives 1 and starts setup.
                if(data_in.contains("OK")){
                    obd_setting++;
                    //8 is the number of messages received during the configuration
                    if(obd_setting==8) obd_setting=0;
                    message_status = "OBDSETTING";
                }
                else if(data_in.contains("SEARCHING") && data_in.contains("4100")){
                    // This is the answer to step 3's 01 00 while the adapter is still searching;
                    // it moves step 3 to 4.
                    obd_setting++;
                    message_status = "OBDSETTING";
                }
                else if(data_in.contains("SEARCHING") && data_in.contains("UNABLETOCONNECT")){
                    // The search failed, so setup restarts at step 1 and a not-connected toast
                    // shows.
                    obd_setting = 1;
                    message_status = "UNABLETOCONNECT";
                }else if(data_in.contains("NODATA") || data_in.contains("ERROR") || data_in.contains("STOPPED")){
                    // These replies only show a no-data toast; obd_setting and the buffer stay as
                    // they were.
                    message_status = "NODATA";
                }else if(data_in.contains("PWM")){
                    // Each protocol name shows on screen and sets canAutoformat and mProtocol for
                    // later steps. obd_setting is left alone, which is why getData advances step 4
                    // itself.
                    mTextView1.setText("OBDII STD: SAE J1850 PWM");
                    canAutoformat = false;
                    mProtocol = 0;
                    message_status = "PROTOCOL";
                }else if(data_in.contains("VPW")){
                    mTextView1.setText("OBDII STD: SAE J1850 VPW");
                    canAutoformat = false;
                    mProtocol = 0;
                    message_status = "PROTOCOL";
                }else if(data_in.contains("9141")){
                    mTextView1.setText("OBDII STD: ISO 9141-2");
                    canAutoformat = false;
                    mProtocol = 0;
                    message_status = "PROTOCOL";
                }else if(data_in.contains("KWP5")){
                    mTextView1.setText("OBDII STD: ISO 14230-4 5BAUD");
                    canAutoformat = false;
                    mProtocol = 0;
                    message_status = "PROTOCOL";
                }else if(data_in.contains("FAST")){
                    mTextView1.setText("OBDII STD: ISO 14230-4 FAST");
                    canAutoformat = false;
                    mProtocol = 0;
                    message_status = "PROTOCOL";
                }else if(data_in.contains("AUTO") && data_in.length() < 10){
                    // A short reply naming AUTO, under ten characters, restarts setup at step 1
                    // and reports no data.
                    mTextView1.setText("AUTO");
                    obd_setting = 1;
                    message_status = "NODATA";
                }else if(data_in.contains("CAN11/500")){
                    mTextView1.setText("OBDII STD: ISO 15765-4 CAN11/500");
                    canAutoformat = true;
                    mProtocol = 1;
                    message_status = "PROTOCOL";
                }else if(data_in.contains("CAN29/500")){
                    mTextView1.setText("OBDII STD: ISO 15765-4 CAN29/500");
                    canAutoformat = true;
                    mProtocol = 2;
                    message_status = "PROTOCOL";
                }else if(data_in.contains("CAN11/250")){
                    mTextView1.setText("OBDII STD: ISO 15765-4 CAN11/250");
                    canAutoformat = true;
                    mProtocol = 1;
                    message_status = "PROTOCOL";
                }
                else if(data_in.contains("CAN29/250")){
                    mTextView1.setText("OBDII STD: ISO 15765-4 CAN29/250");
                    canAutoformat = true;
                    mProtocol = 2;
                    message_status = "PROTOCOL";
                }
                else if(data_in.contains("41") || data_in.contains("7F")){
                    // Anything else holding 41 or 7F is treated as data. A reply that matches
                    // nothing keeps the status ERROR.
                    message_status = "OBDDATA";
                }
                //------------------------------------------------------------------
                // PROCESSING DATA
                //------------------------------------------------------------------
                switch (message_status) {
                    case "UNABLETOCONNECT":
                        Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();                   
                        break;
                    case "OBDSETTING":
                        // Example: counts 0 and 50 can toast while 1 to 49 stay silent, and a
                        // toast shows only while obd_setting is 1 or 3. At 1000 the count goes
                        // back to 0.
                        if(mSettingMessageCount%50==0){
                            if(obd_setting == 1 || obd_setting == 3)
                                Toast.makeText(getApplicationContext(), R.string.setting_obd_protocol, Toast.LENGTH_SHORT).show();
                        }
                        if(++mSettingMessageCount>=1000){
                            mSettingMessageCount=0;
                        }
                        break;
                    case "PROTOCOL":
                        if(mSettingMessageCount%50==0){
                            if(obd_setting == 1 || obd_setting == 3)
                                Toast.makeText(getApplicationContext(), R.string.setting_obd_protocol, Toast.LENGTH_SHORT).show();
                        }
                        if(++mSettingMessageCount>=1000){
                            mSettingMessageCount=0;
                        }
                        break;      
                    case "NODATA":
                        Toast.makeText(getApplicationContext(), R.string.no_data, Toast.LENGTH_SHORT).show();
                        break;
                    case "ERROR":
                        // The error toast uses its own counter with the same every-fiftieth rule
                        // and the same wrap at 1000.
                        if(mErrorMessageCount%50==0){
                            //AS THE OBD CAN BE ON BUT THE
                            //ADAPTER-CABLE NOT 
                            Toast.makeText(getApplicationContext(), R.string.adapter_cable_error, Toast.LENGTH_SHORT).show();
                        }
                        if(++mErrorMessageCount>=1000){
                            mErrorMessageCount=0;
                        }
                        break;
                    case "OBDDATA":
                    {
                        // formatDataReceived leaves the reply byte at characters 6 and 7. For
                        // example, "7E8064100BE3EA813" in 11-bit CAN becomes "F7E8064100BE3EA813",
                        // whose substring(6, 8) is "41".
                        String data_Formated = formatDataReceived(data_in, mProtocol); 
                        String command = data_Formated.substring(6, 8);
                        if (command.equals("41") || command.equals("62") || command.equals("7F")) {
                            fillBuffer(data_Formated);
                        }
                        else {
                            // Not a data response: skip the buffer processing below
                            message_status = "ERROR";
                        }
                        break;
                    }
                }
                if(message_status.equals("OBDDATA")){
                    int obd_command = 0;
                    // For "F7E8064100BE3EA813", fillBuffer gives F7, E8, 06, 41, 00, BE, 3E, A8,
                    // 13: index 3 is 0x41 and index 4 is 0x00. A 0x44 at index 3 leaves
                    // obd_command at 0, which takes the 0x00 branch.
                    switch (buffer.get(3)) {
                        case 0x44: 
                            break;  
                        default:                        
                            obd_command = buffer.get(4);
                            break;
                    }
                    switch (obd_command) {
                        case 0x00:
                        {
                            // Needs at least nine bytes for indexes 5 to 8. Only the first usable
                            // reply is taken, because the flag is cleared right after.
                            if(isGetSupportedPids00 && buffer.size() >= 9)
                            {
                                // Supported PIDs: byte 5 6 7 8
                                for(int i=5; i<9; i++)
                                {
                                    // supportedPID00 receives buffer bytes 5 to 8 in order,
                                    // overwriting the 0xFF each entry starts with. In the example
                                    // it becomes 0xBE, 0x3E, 0xA8, 0x13.
                                    supportedPID00[i-5] = buffer.get(i);
                                }
                                // All four bytes zero means no PID in this range is reported as
                                // supported, which gets the no-sensor dialog; any other set gets
                                // the pro version dialog.
                                if(supportedPID00[0]==0x0 && supportedPID00[1]==0x0 && supportedPID00[2]==0x0 && supportedPID00[3]==0x0)
                                {
                                    displayMessageDialog(getString(R.string.dialog_not_support_any_sensor));
                                }
                                else
                                {
                                	displayMessageDialog(getString(R.string.dialog_buy_pro_version));
                                }
                                // From here on, slot 1 of getData sends 01 0C.
                                isGetSupportedPids00 = false;
                            }
                        }
                        break;
                        case 0x20:
                            isGetSupportedPids20 = false;
                            break;
						default:
							break;
					}
                }
                
                // When message_number reaches 7 it is reset first, so getData receives 1 to 6 and
                // the field is left one ahead of the slot just sent. This call runs after every
                // read, whatever its status.
                if(message_number==7) message_number = 1;
                getData(message_number++);  
                break;
            case MESSAGE_DEVICE_NAME:
                String deviceName = msg.getData().getString(DEVICE_NAME);
                Toast.makeText(getApplicationContext(), "Connected to " + deviceName, Toast.LENGTH_SHORT).show();
                break;
            case MESSAGE_TOAST:
                Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_SHORT).show();
                break;
        }
    }
	
	//------------------------------------------------------------------------------------------
    //                            R E A D  M E S S A G E
    //------------------------------------------------------------------------------------------
 
    private List<String> splitData2ListStr(String data_received)
    {
        // Splits a run of 11-bit CAN frames by each frame's own length: the two hex digits after
        // the three-character ID give the byte count, so a frame takes count*2+5 characters. The
        // input is read as hex digits with no separators.
        StringBuilder fmtData = new StringBuilder();
        List<String> preformatLines = new ArrayList<>();
        for(int start=0, length=0; data_received.length()>start+5;start+=length)
        {
            // Example: for "7E8064100BE3EA813", characters 3 and 4 are "06", so the length is
            // 6*2+5 = 17, exactly one frame; a second frame would start at index 17.
            length = Integer.parseInt(data_received.substring(start+3,start+5), 16)*2+5;
            for (int j = start; j < start+length; j++)
            {
                fmtData.append(data_received.charAt(j));
            }
            // The "F" prefix makes the ID four characters long, which puts the reply byte at index
            // 6, where update reads it.
            preformatLines.add("F"+fmtData.toString());
            fmtData.setLength(0);
        }
        return preformatLines;
    }

    private List<String> splitData2ListStr_29id(String data_received)
    {
        // 29-bit frames have an eight-character ID plus a two-digit byte count, so a frame takes
        // count*2+10 characters. Example: "18DAF110064100BE3EA813" has "06" at characters 8 and 9,
        // giving 22 characters.
        StringBuilder fmtData = new StringBuilder();
        List<String> preformatLines = new ArrayList<>();
        for(int start=0, length=0;data_received.length()>start+10;start+=length)
        {
            length=Integer.parseInt(data_received.substring(start+8,start+10),16)*2+10;
            for(int j=start;j<start+length;j++)
            {
                fmtData.append(data_received.charAt(j));
            }
            // Dropping the first four characters leaves "F110064100BE3EA813" in the example, with
            // the reply byte "41" again at index 6.
            preformatLines.add(fmtData.toString().substring(4));
            fmtData.setLength(0);                                       
        }
        return preformatLines;
    }

    /**
     * Returns one reply line laid out so that update can read the reply byte at index 6. Carriage
     * returns are removed, then the text is either split into frames or adjusted as a single line,
     * with mode being mProtocol. The input must hold at least ten characters for the first
     * substring.
     */
    private String formatDataReceived(String data_received, int mode){
        StringBuilder tmp = new StringBuilder();
        rawReceivedData.clear();
        String error = data_received.substring(0,	10);
        boolean searching = error.contains("SEARCHING");//USE THE METHOD CONTAINS FOR MORE ACCURATE SEARCH
        // Carriage returns are dropped so the length tests and frame offsets below count only the
        // remaining characters.
        for(int i=0;i<data_received.length();i++){//DELETE ALL CARRIAGE RETURNS
            if(data_received.charAt(i)!='\r'){
                tmp.append(data_received.charAt(i));
            }
        }
        data_received = tmp.toString();

        //AUTOFORMAT ENABLED
        if (data_received.length()>22) {
            // More than 22 characters is handled as several lines; 22 or fewer goes to the
            // single-line branch below.
            if(mode == 0){  
                // Non-CAN replies are cut into fixed 22-character lines. For example, 44
                // characters give two lines, and 50 characters also give two, with the last six
                // dropped.
                for(int a=0;a+22<=data_received.length();a+=22){
                    String x=data_received.substring(a,a+22);//Because there are 22 characters in each command
                    rawReceivedData.add(x);                 
                }               
            }
            else if(mode == 1){
                rawReceivedData = splitData2ListStr(data_received);
            }
            else if(mode == 2)
            {
                rawReceivedData = splitData2ListStr_29id(data_received);
            }

        } 
        //MANUALHEADER
        else {
            // In the single-line branch, 11-bit CAN gets "F" in front ("FFF" without autoformat),
            // and 29-bit CAN loses its first four characters (two without autoformat). Each change
            // shifts the reply byte by a fixed amount; mode 0 is kept as it is.
            if(mode == 1){
                if(canAutoformat==false){
                    data_received="FFF"+data_received;
                }else{
                    data_received="F"+data_received;
                }
            }
            else if(mode == 2)
            {
                if(canAutoformat==false){
                    data_received=data_received.substring(2,data_received.length());
                }else{
                    data_received=data_received.substring(4,data_received.length());
                }   
            }
            rawReceivedData.add(data_received);//SO TO USE THIS FORMAT WITHOUT CREATING CONFLICTS, WE ADD IT TO THE PREFORMAT LINES ARRAYLIST
        }

        // With several lines, 11-bit CAN prefers the first line containing 7E8, and the other
        // modes prefer the first line containing DAF100. With one line, or no match, the first
        // line is returned.
        if(mode == 1){//FOR 11BITID
            if(rawReceivedData.size()>1){
                for(int i=0;i<rawReceivedData.size();i++){
                    if(rawReceivedData.get(i).contains("7E8")){
                        return rawReceivedData.get(i);          
                    }   
                }
            }

        }
        else
        {
            if(rawReceivedData.size()>1){
                for(int i=0;i<rawReceivedData.size();i++){
                    if(rawReceivedData.get(i).contains("DAF100")){
                        return rawReceivedData.get(i);          
                    }   
                }
            }

        }
        return rawReceivedData.get(0);
    }

    /**
     * Turns the formatted line into bytes, two hex characters each: "F7E806" gives 0xF7, 0xE8,
     * 0x06. An odd last character is skipped because next must stay within the length, and a
     * non-hex pair makes Integer.decode throw NumberFormatException.
     */
    private void fillBuffer(String dataFormat){
        buffer.clear();
        
        for(int i=0, next=2; next<=dataFormat.length(); i=next,next+=2){
            String h="0x"+dataFormat.substring(i, next);
            buffer.add(Integer.decode(h));
        }//for


    }
    //Create connections with BluetoothChatService class
    @Override  
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the secure_connect_scan item handled below.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
  //----------------------------------------------------------------------
    //  onOptionsItemSelected: Scan for devices
    //----------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The scan item opens the device list and also re-arms the supported-PID request, so the
        // next connection asks 01 00 again. Other items return false, leaving them to default
        // handling.
        int itemID = item.getItemId();
        if (itemID == R.id.secure_connect_scan)
        {
            // Launch the DeviceListActivity to see devices and do scan
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
            // Request the supported PIDs again after connecting
            isGetSupportedPids00 = true;
            return true;
        }
        return false;
    }
  //----------------------------------------------------------------------
    //     O N   A C T I V I T  Y   R E S U L T
  //----------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Device list results connect only on RESULT_OK. An enable result creates the service,
        // which onResume, running after this method, then starts. The insecure code is routed here
        // as well.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) 
        {
        case REQUEST_CONNECT_DEVICE_SECURE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == RESULT_OK) connectDevice(data, true);
            break;
        case REQUEST_CONNECT_DEVICE_INSECURE:
            // When DeviceListActivity returns with a device to connect
            if (resultCode == RESULT_OK) connectDevice(data, false);
            break;
        case REQUEST_ENABLE_BT:
            // When the request to enable Bluetooth returns
            
            if (resultCode == RESULT_OK) 
            {
                // Bluetooth is now enabled, so set up a session
                setupChat();
            }  
            
            break;
               
        }
    } // End onActivityResult()
  //----------------------------------------------------------------------
    //       C O N N E C T  D E V I C E 
  //----------------------------------------------------------------------
    private void connectDevice(Intent data, boolean secure) 
    {
        // Get the device MAC address
        String address = data.getExtras()
            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BLuetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mChatService.connect(device, secure);
        
    }//end connect device------------------------------------------------------
  //----------------------------------------------------------------------
  //    S E T   S T A T U S 
 //----------------------------------------------------------------------
   private void setStatus(int resId) 
   {
       // The subtitle setters silently do nothing without an action bar. This one takes a string
       // resource id; the next takes text that is already resolved.
       final ActionBar actionBar = getSupportActionBar();
       if (null == actionBar) 
       {
           return;
       }
       actionBar.setSubtitle(resId);
   }//end setStatus------------------------------------------------------------
  //----------------------------------------------------------------------
   //    S E T   S T A T U S 
  //----------------------------------------------------------------------
    private void setStatus(CharSequence subTitle) 
    {
        final ActionBar actionBar = getSupportActionBar();
        if (null == actionBar) 
        {
            return;
        }
        actionBar.setSubtitle(subTitle);
    }

    /**
     * Exit confirmation: yes finishes the activity and no only closes the dialog. The message
     * replaces the text of the about layout's text_about view.
     */
    private void displayExitDialog(String message)
    {
        // With attachToRoot false, the throwaway LinearLayout only supplies layout params for the
        // inflated root, which is returned unattached and becomes the dialog's view.
        View view = LayoutInflater.from(this).inflate(R.layout.about, new LinearLayout(getApplicationContext()), false);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.app_name));
        dialog.setIcon(R.drawable.gauge_logo2);
        dialog.setView(view);
        TextView text = view.findViewById(R.id.text_about);
        text.setText(message);
        dialog.setPositiveButton(R.string.dlg_button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        dialog.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        dialog.create().show();
    }

    /**
     * A one-button info dialog built like the exit dialog, used for empty gauge lists and for the
     * supported-PID result.
     */
    private void displayMessageDialog(String message)
    {
        View view = LayoutInflater.from(this).inflate(R.layout.about, new LinearLayout(getApplicationContext()), false);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.app_name));
        dialog.setIcon(R.drawable.gauge_logo2);
        dialog.setView(view);
        TextView text = view.findViewById(R.id.text_about);
        text.setText(message);
        dialog.setPositiveButton(R.string.dlg_button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.create().show();
    }

    /**
     * Shows the about layout with its own text, unchanged.
     */
    private void displayAboutDialog()
    {
        View view = LayoutInflater.from(this).inflate(R.layout.about, new LinearLayout(getApplicationContext()), false);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.app_name));
        dialog.setIcon(R.drawable.gauge_logo2);
        dialog.setView(view);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dialog.create().show();
    }
    
	/**
	 * Adapter over a list of Gauge items. Each row shows a title, a value text and the gauge view
	 * that matches the item's gauge id.
	 */
	private class MyCustomAdapter extends BaseAdapter {
        private ArrayList<Gauge> mData = new ArrayList<Gauge>();
        private LayoutInflater mInflater;

        /**
         * The inflater comes from the activity's system service, so rows inflate with the activity
         * as their context.
         */
        public MyCustomAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void clearData()
        {
            if(!mData.isEmpty())
            {
                mData.clear();
            }
        }
        /**
         * Hides the start image once any list is shown, then keeps the caller's list object itself
         * rather than a copy. Changes the demo loop makes to its Gauge items therefore show after
         * notifyDataSetChanged.
         */
        public void setData(ArrayList<Gauge> gaugeList)
        {
        	MainActivity.this.imageView_start2.setVisibility(View.INVISIBLE);
            clearData();
        	mData = gaugeList;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Gauge getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // One view type per gauge id (1-14), so a recycled row always shows the same gauge.
        @Override
        public int getViewTypeCount() {
            return 15;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the gauge id, so a recycled row is reused only for the same gauge;
            // ids must stay within 0 to 14, below getViewTypeCount.
            return mData.get(position).getGaugeId();
        }

        /**
         * A new row is inflated, its text views are cached in a ViewHolder and its gauge view is
         * made visible; a recycled row gets its holder back from the tag. Each call then writes
         * the title and value text and looks up the gauge view again to pass it the value and
         * name.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            // gaugeId decides both the view type and which gauge view this row shows.
            final int gaugeId = mData.get(position).getGaugeId();
            //Get gauge type
            if(convertView == null)
            {
                holder = new ViewHolder();
                try {
                    // The two-argument inflate attaches the layout to the new RelativeLayout and
                    // returns that RelativeLayout. convertView is therefore the wrapper, and
                    // findViewById searches its child.
                    convertView = mInflater.inflate(R.layout.mytextview2, new RelativeLayout(getApplicationContext()));
                    holder.textView = convertView.findViewById(R.id.textView1);
                    holder.textView2 = convertView.findViewById(R.id.textView2);

                } catch (OutOfMemoryError oome)
                {
                    Toast.makeText(getApplicationContext(), "Wait for Out of memory", Toast.LENGTH_LONG).show();
                }
                catch (InflateException e)
                {
                    Toast.makeText(getApplicationContext(), "Error inflater", Toast.LENGTH_LONG).show();
                }

                // Only the gauge view for this id is made visible; a null lookup just leaves the
                // row without a gauge.
                switch (gaugeId)
                {
                    case 1:
                    {
                        holder.fuelTrimGauge = convertView.findViewById(R.id.fueltrim_gauge);
                        if(holder.fuelTrimGauge == null)
                        {
                            break;
                        }
                        holder.fuelTrimGauge.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 2:
                    {
                        holder.o2SensorGauge = convertView.findViewById(R.id.o2sensor_gauge);
                        if(holder.o2SensorGauge == null)
                        {
                            break;
                        }
                        holder.o2SensorGauge.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 3:
                    {
                        holder.airFuelRatioGauge = convertView.findViewById(R.id.airfuelratio_gauge);
                        if(holder.airFuelRatioGauge == null)
                        {
                            break;
                        }
                        holder.airFuelRatioGauge.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 4:
                    {
                        holder.catalystTempGauge = convertView.findViewById(R.id.catalysttemp_gauge);
                        if(holder.catalystTempGauge == null)
                        {
                        	break;
                        }
                        holder.catalystTempGauge.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 5:
                    {
                        holder.coolantTempGaugeView = convertView.findViewById(R.id.coolanttemp_gauge);
                        if(holder.coolantTempGaugeView == null)
                        {
                            break;
                        }
                        holder.coolantTempGaugeView.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 6:
                    {
                    	holder.percentGauge = convertView.findViewById(R.id.percent_gauge);
                        if(holder.percentGauge == null)
                        {
                            break;
                        }
                        holder.percentGauge.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 7:
                    {
                    	holder.mafRateGaugeView = convertView.findViewById(R.id.mafrate_gauge);
                        if(holder.mafRateGaugeView == null)
                        {
                        	break;
                        }
                        holder.mafRateGaugeView.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 8:
                    {
                    	holder.runtimeGaugeView = convertView.findViewById(R.id.runtime_gauge);
                        if(holder.runtimeGaugeView == null)
                        {
                        	break;
                        }
                        holder.runtimeGaugeView.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 9:
                    {
                    	holder.barometricGaugeView = convertView.findViewById(R.id.barometric_gauge);
                        if(holder.barometricGaugeView == null)
                        {
                        	break;
                        }
                        holder.barometricGaugeView.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 10:
                    {
                    	holder.fuelRailPressureGaugeView = convertView.findViewById(R.id.fuelrail_gauge);
                        if(holder.fuelRailPressureGaugeView == null)
                        {
                        	break;
                        }
                        holder.fuelRailPressureGaugeView.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 11:
                    {
                    	holder.fuelRateGaugeView = convertView.findViewById(R.id.fuelrate_gauge);
                        if(holder.fuelRateGaugeView == null)
                        {
                        	break;
                        }
                        holder.fuelRateGaugeView.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 12:
                    {
                    	holder.odometerGauge = convertView.findViewById(R.id.odometer_gauge);
                        if(holder.odometerGauge == null)
                        {
                        	break;
                        }
                        holder.odometerGauge.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 13:
                    {
                    	holder.speedometerGauge = convertView.findViewById(R.id.speedometer_gauge);
                        if(holder.speedometerGauge == null)
                        {
                        	break;
                        }
                        holder.speedometerGauge.setVisibility(View.VISIBLE);
                        break;
                    }
                    case 14:
                    {
                    	holder.timingAdvanceGauge = convertView.findViewById(R.id.timingadvance_gauge);
                        if(holder.timingAdvanceGauge == null)
                        {
                        	break;
                        }
                        holder.timingAdvanceGauge.setVisibility(View.VISIBLE);
                        break;
                    }
                    default:
                        break;
                }
                // Tagging the holder lets later calls for a recycled row skip inflation.
                convertView.setTag(holder);
            }//(convertView == null)
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }
            
            
            holder.textView.setText(mData.get(position).getTitle());
            holder.textView2.setText(mData.get(position).getStrValue());

            // Because the view type equals the gauge id, a recycled row has the same gauge view as
            // before; it is found again here and given the item's value and name.
            switch (gaugeId)
            {
                case 1:
                {
                    holder.fuelTrimGauge = convertView.findViewById(R.id.fueltrim_gauge);
                    if(holder.fuelTrimGauge == null)
                    {
                        break;
                    }
                    holder.fuelTrimGauge.setPercent(mData.get(position).getGaugeValue());
                    holder.fuelTrimGauge.setGaugeName(mData.get(position).getGaugeName());
                    break;
                }
                case 2:
                {
                    holder.o2SensorGauge = convertView.findViewById(R.id.o2sensor_gauge);
                    if(holder.o2SensorGauge == null)
                    {
                        break;
                    }
                    holder.o2SensorGauge.setPercent(mData.get(position).getGaugeValue());
                    holder.o2SensorGauge.setGaugeName(mData.get(position).getGaugeName());
                    break;
                }
                case 3:
                {
                    holder.airFuelRatioGauge = convertView.findViewById(R.id.airfuelratio_gauge);
                    if(holder.airFuelRatioGauge == null)
                    {
                        break;
                    }
                    holder.airFuelRatioGauge.setPercent(mData.get(position).getGaugeValue());
                    holder.airFuelRatioGauge.setGaugeName(mData.get(position).getGaugeName());
                    break;
                }
                case 4:
                {
                    holder.catalystTempGauge = convertView.findViewById(R.id.catalysttemp_gauge);
                    if(holder.catalystTempGauge == null)
                    {
                    	break;
                    }
                    holder.catalystTempGauge.setPercent(mData.get(position).getGaugeValue());
                    holder.catalystTempGauge.setGaugeName(mData.get(position).getGaugeName());
                    break;
                }
                case 5:
                {
                    holder.coolantTempGaugeView = convertView.findViewById(R.id.coolanttemp_gauge);
                    if(holder.coolantTempGaugeView == null)
                    {
                        break;
                    }
                    holder.coolantTempGaugeView.setPercent(mData.get(position).getGaugeValue());
                    holder.coolantTempGaugeView.setGaugeName(mData.get(position).getGaugeName());
                    break;
                }
                case 6:
                {
                	holder.percentGauge = convertView.findViewById(R.id.percent_gauge);
                    if(holder.percentGauge == null)
                    {
                        break;
                    }
                    holder.percentGauge.setPercent(mData.get(position).getGaugeValue());
                    holder.percentGauge.setGaugeName(mData.get(position).getGaugeName());
                    break;
                }
                case 7:
                {
                	holder.mafRateGaugeView = convertView.findViewById(R.id.mafrate_gauge);
                    if(holder.mafRateGaugeView == null)
                    {
                    	break;
                    }
                    holder.mafRateGaugeView.setPercent(mData.get(position).getGaugeValue());
                    holder.mafRateGaugeView.setGaugeName(mData.get(position).getGaugeName());
                    break;
                }
                case 8:
                {
                	holder.runtimeGaugeView = convertView.findViewById(R.id.runtime_gauge);
                    if(holder.runtimeGaugeView == null)
                    {
                    	break;
                    }
                    holder.runtimeGaugeView.setPercent(mData.get(position).getGaugeValue());
                    holder.runtimeGaugeView.setGaugeName(mData.get(position).getGaugeName());
                    break;
                }
                case 9:
                {
                	holder.barometricGaugeView = convertView.findViewById(R.id.barometric_gauge);
                    if(holder.barometricGaugeView == null)
                    {
                    	break;
                    }
                    holder.barometricGaugeView.setPercent(mData.get(position).getGaugeValue());
                    holder.barometricGaugeView.setGaugeName(mData.get(position).getGaugeName());
                    break;
                }
                case 10:
                {
                	holder.fuelRailPressureGaugeView = convertView.findViewById(R.id.fuelrail_gauge);
                    if(holder.fuelRailPressureGaugeView == null)
                    {
                    	break;
                    }
                    holder.fuelRailPressureGaugeView.setPercent(mData.get(position).getGaugeValue());
                    holder.fuelRailPressureGaugeView.setGaugeName(mData.get(position).getGaugeName());
                    break;
                }
                case 11:
                {
                	holder.fuelRateGaugeView = convertView.findViewById(R.id.fuelrate_gauge);
                    if(holder.fuelRateGaugeView == null)
                    {
                    	break;
                    }
                    holder.fuelRateGaugeView.setPercent(mData.get(position).getGaugeValue());
                    holder.fuelRateGaugeView.setGaugeName(mData.get(position).getGaugeName());
                    break;
                }
                case 12:
                {
                	holder.odometerGauge = convertView.findViewById(R.id.odometer_gauge);
                    if(holder.odometerGauge == null)
                    {
                    	break;
                    }
                    holder.odometerGauge.setPercent(mData.get(position).getGaugeValue());
                    holder.odometerGauge.setGaugeName(mData.get(position).getGaugeName());
                    break;
                }
                case 13:
                {
                	holder.speedometerGauge = convertView.findViewById(R.id.speedometer_gauge);
                    if(holder.speedometerGauge == null)
                    {
                    	break;
                    }
                    holder.speedometerGauge.setPercent(mData.get(position).getGaugeValue());
                    holder.speedometerGauge.setGaugeName(mData.get(position).getGaugeName());
                    break;
                }
                case 14:
                {
                	holder.timingAdvanceGauge = convertView.findViewById(R.id.timingadvance_gauge);
                    if(holder.timingAdvanceGauge == null)
                    {
                    	break;
                    }
                    holder.timingAdvanceGauge.setPercent(mData.get(position).getGaugeValue());
                    holder.timingAdvanceGauge.setGaugeName(mData.get(position).getGaugeName());
                    break;
                }
            }
            return convertView;
        }

    }//end myCustomAdapter

	// Sawtooth steps of the demo values
	private double demoStep1 = 0;
	/**
	 * The three step fields are shared by every list type, so after a switch the next tick starts
	 * from whatever step the previous list left.
	 */
	private double demoStep2 = 0;
	private double demoStep3 = 0;
	/**
	 * Demo values. Each second the three demo values step along a sawtooth per list type.
	 * Example, list 1: demoStep1 = 3, 6, 9, 12 gives demoValue1 = -17, -14, -11, -8; at -8
	 * demoStep1 resets, so demoValue1 runs from -17 to -8.
	 */
	private Runnable mDemoValuesChange = new Runnable()
    {
        // Each tick adds a fixed step to each value, derives the value from that step, and resets
        // the step once the value reaches its threshold. The reset comes after the value is set,
        // so the threshold value itself is shown for one tick. The run ends by reposting itself
        // 1000 ms later, so the loop lasts until onDestroy removes it.
        @Override
        public void run()
        {
            switch (listGaugeInUse)
            {
                case 1:
                    demoStep1 += 3;
                    demoValue1 = demoStep1 - 20;
                    if (demoValue1 >= -10)
                    {
                        demoStep1 = 0;
                    }

                    demoStep2 += 2;
                    demoValue2 = demoStep2 + 20;
                    if (demoValue2 >= +30)
                    {
                        demoStep2 = 0;
                    }

                    demoStep3 += 3;
                    demoValue3 = demoStep3 + 30;
                    if (demoValue3 >= +40)
                    {
                        demoStep3 = 0;
                    }
                    break;
                // O2 sensor values: demoValue1 shows 0.55, 0.6, 0.65 and so on until it reaches
                // 0.7, when its step resets.
                case 2:
                    demoStep1 += 0.05;
                    demoValue1 = demoStep1 + 0.5;
                    if (demoValue1 >= 0.7)
                    {
                        demoStep1 = 0;
                    }
                    // Math.round(x*1000)/1000 keeps three decimals and hides the floating-point
                    // noise from adding 0.05 steps; the threshold test above uses the unrounded
                    // value.
                    demoValue1 = (double) Math.round(demoValue1 * 1000) / 1000;

                    demoStep2 += 0.03;
                    demoValue2 = demoStep2 + 1;
                    if (demoValue2 >= 1.25)
                    {
                        demoStep2 = 0;
                    }
                    demoValue2 = (double) Math.round(demoValue2 * 1000) / 1000;

                    demoStep3 += 0.01;
                    demoValue3 = demoStep3 + 0.25;
                    if (demoValue3 >= 0.4)
                    {
                        demoStep3 = 0;
                    }
                    demoValue3 = (double) Math.round(demoValue3 * 1000) / 1000;
                    break;
                // Air-fuel ratio values keep one decimal. demoValue1 shows 14.4, 14.8, then 15.2,
                // where the step resets, so it cycles from 14.4 to 15.2.
                case 3:
                    demoStep1 += 0.4;
                    demoValue1 = demoStep1 + 14;
                    if (demoValue1 >= 15)
                    {
                        demoStep1 = 0;
                    }
                    demoValue1 = (double) Math.round(demoValue1 * 10) / 10;

                    demoStep2 += 0.3;
                    demoValue2 = demoStep2 + 12;
                    if (demoValue2 >= 13.25)
                    {
                        demoStep2 = 0;
                    }
                    demoValue2 = (double) Math.round(demoValue2 * 10) / 10;

                    demoStep3 += 0.4;
                    demoValue3 = demoStep3 + 17.6;
                    if (demoValue3 >= 20)
                    {
                        demoStep3 = 0;
                    }
                    demoValue3 = (double) Math.round(demoValue3 * 10) / 10;
                    break;
                // Catalyst values: demoValue1 runs 255, 260 and up to 300, where the step resets,
                // so the next tick shows 255 again.
                case 4:
                    demoStep1 += 5;
                    demoValue1 = demoStep1 + 250;
                    if (demoValue1 >= 300)
                    {
                        demoStep1 = 0;
                    }
                    demoValue1 = Math.round(demoValue1);

                    demoStep2 += 5;
                    demoValue2 = demoStep2 + 300;
                    if (demoValue2 >= 350)
                    {
                        demoStep2 = 0;
                    }
                    demoValue2 = Math.round(demoValue2);

                    demoStep3 += 5;
                    demoValue3 = demoStep3 + 150;
                    if (demoValue3 >= 250)
                    {
                        demoStep3 = 0;
                    }
                    demoValue3 = Math.round(demoValue3);
                    break;
                // Temperature values: demoValue1 runs from 92 to 100 in steps of 2, and demoValue3
                // from 36 to 40 in steps of 1.
                case 5:
                    demoStep1 += 2;
                    demoValue1 = demoStep1 + 90;
                    if (demoValue1 >= 100)
                    {
                        demoStep1 = 0;
                    }

                    demoStep2 += 1;
                    demoValue2 = demoStep2 + 55;
                    if (demoValue2 >= 65)
                    {
                        demoStep2 = 0;
                    }

                    demoStep3 += 1;
                    demoValue3 = demoStep3 + 35;
                    if (demoValue3 >= 40)
                    {
                        demoStep3 = 0;
                    }
                    break;
                // More page 1 values: demoValue1 runs from 2300 to 3200 in steps of 100, and
                // demoValue2 from 60 to 85 in steps of 5.
                case 6:
                    demoStep1 += 100;
                    demoValue1 = demoStep1 + 2200;
                    if (demoValue1 >= 3200)
                    {
                        demoStep1 = 0;
                    }

                    demoStep2 += 5;
                    demoValue2 = demoStep2 + 55;
                    if (demoValue2 >= 85)
                    {
                        demoStep2 = 0;
                    }

                    demoStep3 += 2;
                    demoValue3 = demoStep3 + 70;
                    if (demoValue3 >= 90)
                    {
                        demoStep3 = 0;
                    }
                    break;
                default:
                    break;
            }
            // Values are written only for lists 1 to 5 and more page 1, into rows 0 to 2 of the
            // current adapter, so each of those lists needs at least three gauges.
            // notifyDataSetChanged then redraws the rows; pages 2 to 4 keep their values.
            if (((listGaugeInUse > 0) && (listGaugeInUse < 6)) || ((listGaugeInUse == 6) && (listMoreGaugeInUse == 1)))
            {
                listAdapter.getItem(0).setGaugeValue(demoValue1);
                listAdapter.getItem(0).setStrValue(String.valueOf(demoValue1));
                listAdapter.getItem(1).setGaugeValue(demoValue2);
                listAdapter.getItem(1).setStrValue(String.valueOf(demoValue2));
                listAdapter.getItem(2).setGaugeValue(demoValue3);
                listAdapter.getItem(2).setStrValue(String.valueOf(demoValue3));
                listAdapter.notifyDataSetChanged();
            }
            // Now we prepare for it to run again after 1000 milliseconds.
            mDemoHandler.postDelayed(mDemoValuesChange, 1000);
        }
    };
    
    /**
     * Caches the row's two text views between binds; the gauge fields are looked up again on each
     * bind.
     */
    private static class ViewHolder 
    {
        private TextView textView;
        private TextView textView2;
        private FuelTrimGaugeView fuelTrimGauge;
        private AirFuelRatioGaugeView airFuelRatioGauge;
        private O2SensorGaugeView o2SensorGauge;
        private CatalystTempGauge catalystTempGauge;
        private CoolantTempGaugeView coolantTempGaugeView;
        private MafRateGaugeView mafRateGaugeView;
        private PercentGauge percentGauge;
        private RuntimeGaugeView runtimeGaugeView;
        private BarometricGaugeView barometricGaugeView;
        private FuelRailPressureGaugeView fuelRailPressureGaugeView;
        private FuelRateGaugeView fuelRateGaugeView;
        private OdometerGaugeView odometerGauge;
        private SpeedometerGaugeView speedometerGauge;
        private TimingAdvanceGaugeView timingAdvanceGauge;
    }
    
}

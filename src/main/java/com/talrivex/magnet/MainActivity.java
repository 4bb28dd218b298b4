/*
 * Bridges a Qt-hosted native app to Android services: lifecycle events, Wi-Fi scanning and
 * joining, UDP discovery of devices, network checks, file import and sharing, camera and gallery
 * pictures, locale date formatting, device facts and a location mock. Calls come in from native
 * code and reply through NativeCalls, either directly or through informApp. Work that blocks on
 * the network runs on short-lived threads. Those threads post results to _handler on the main
 * thread, which fills m_wifiScanResults and m_wifiSetResults and notifies native code. Native code
 * then reads the list through wifiScanLength, setIDX and getWifiScan. Lifecycle forwarding to
 * native code starts only after setupTpsJni has run.
 */
package com.talrivex.magnet;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity {

	private static final String LogTag = "MCT";
	private static final String LogTagDebug = "MCT-DBG";
	/**
	 * Set by the constructor; batteryApp and informApp test it with instanceof, which is false
	 * while it is null, so no native call is made before an activity has been constructed.
	 */
	private static MainActivity m_instance;

	protected static final String INFORM_MEDIA_CHANGED = "MEDIA_CHANGED";
	
	private static final String INFORM_CAT_WIFI = "WIFI";
	private static final String INFORM_WIFI_SCAN = "SCAN";
	private static final String INFORM_WIFI_CONFIG = "CONFIG";
	
	private static final String INFORM_WIFI_DEVICE_FOUND_CPPMSG = "DEVICE_FOUND";
	private static final String INFORM_WIFI_DEVICES_SEARCH_FINISH_CPPMSG = "SEARCH_DEVICES_FINISH";
	private static final String INFORM_WIFI_MODE_A_DISCOVER_TRUE = "MODE_A_DISCOVER_TRUE";
	/**
	 * Also used as the payload the listener thread posts when no reply arrived, so the handler can
	 * tell a timeout from a device entry.
	 */
	private static final String INFORM_WIFI_MODE_A_DISCOVER_FALSE = "MODE_A_DISCOVER_FALSE"; 
	
	private static final String INFORM_WIFI_BROADCAST = "BROADCAST"; 
	private static final String INFORM_WIFI_NETWORK_CONNECTED = "NETWORK_CONNECTED";

	private static final String BROADCAST_KEY = "BROADCAST_KEY";

	/**
	 * Read cursor for getWifiScan, set by setIDX; any value outside the list yields "".
	 */
	private int m_nIDX = 0;
	
	/**
	 * Assigned by getSSID, getControllerIPAddress, WifiScanList and setWifiConfiguration;
	 * StartScan and WifiBroadCastReceiver use it without assigning it, so one of those must have
	 * run first.
	 */
	private WifiManager m_wifi;
	private WifiManager.MulticastLock m_MulticastLock;
	
	/**
	 * Discovery requests go out to DISCOVERY_PORT and replies are read on RECEIVE_PORT; TIMEOUT_MS
	 * bounds each single receive, so a search ends 2 s after the last reply.
	 */
	private static final int DISCOVERY_PORT = 65519;
	private static final int RECEIVE_PORT = 65520;
	private static final int TIMEOUT_MS = 2000; // 2.0 sec
	
	/**
	 * what codes of messages handled by _handler; they share no namespace with the activity
	 * request codes below, so equal values such as 100 do not collide.
	 */
	private static final int WIFI_SCAN = 100;
	private static final int BROADCAST_SCAN = 200;
	private static final int BROADCAST_MESSAGE = 300;
	private static final int DEVICE_FOUND_MESSAGE = 400;
	private static final int DEVICES_SEARCH_FINISH_MESSAGE = 500;
	
	/**
	 * Set by requestAvailableLemans and cleared by the first BROADCAST_MESSAGE the handler
	 * processes, which decides whether that message reports TRUE/FALSE or a plain BROADCAST.
	 */
	private boolean m_isModeADiscover = false;
	private static final int REQUEST_TAKE_PHOTO = 100;
	private static final int REQUEST_SELECT_IMAGE_FROM_GALLERY = 101;
	/**
	 * Static and also saved in the instance state, so onActivityResult can still find the photo
	 * file after the activity is recreated.
	 */
	private static Uri m_photoUri;
	private int m_nReturnWifiConfig = 0; // Default the wifi configuration result to failed.
	private int m_nReturnDiscoverModeA = 0; // Default the Mode A Lemans discovery result to failed.

	/**
	 * The list keeps insertion order and is what getWifiScan indexes; the set only rejects
	 * duplicates. Both are cleared from caller threads and filled on the main thread, hence the
	 * synchronized wrappers.
	 */
	private List<String> m_wifiScanResults = Collections.synchronizedList(new ArrayList<String>());
	private Set<String> m_wifiSetResults = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Null means not registered; every unregister site checks this first and resets the field to
	 * null afterwards.
	 */
	private BroadcastReceiver m_wifiScanReceiver = null;
	private BroadcastReceiver m_supplicantStateReceiver = null;
	private BroadcastReceiver m_batteryReceiver = null;

	/**
	 * Created in onCreate; acquireWakeLock, releaseWakeLock and isWakeLockAcquired depend on it
	 * being set, so they must not run before onCreate.
	 */
	private static LockHolder m_lockHolder;

	/**
	 * Recorded even before native setup, so setupTpsJniImpl can replay a pause that happened
	 * earlier.
	 */
	private static boolean m_isPaused = false;

	private static boolean m_isTpsJniInitialized = false;

	private LocationMockController m_locationMockController = null;

	/**
	 * At most one pending listener per request code; an entry is removed once its result is
	 * delivered.
	 */
	private final Map<Integer, ActivityResultListener> requestMap = new HashMap<Integer, ActivityResultListener>();

	private BroadcastReceiver m_wifiStateChanged = null;

	/**
	 * Both values are written only by the m_wifiStateChanged receiver, so they reflect the last
	 * network broadcast received.
	 */
	private NetworkInfo.State m_wifiNetworkState = NetworkInfo.State.DISCONNECTED;
	private boolean m_wifiLemansNetwork = false;

	private final String PLAY_STORE_APP_ID = "com.android.vending";

	// Network type values
	private static final int NETTYPE_NO_NETWORK = 0;
	/**
	 * These codes are returned to native code; checkInternetAccess upgrades NETTYPE_WIFI (5) to
	 * NETTYPE_WIFI_INTERNET (4) and NETTYPE_MOBILE (7) to NETTYPE_MOBILE_INTERNET (2) when the
	 * ping succeeds.
	 */
	private static final int NETTYPE_LEMANS = 1;
	private static final int NETTYPE_MOBILE_INTERNET = 2;
	private static final int NETTYPE_UNKNOWN = 3;
	private static final int NETTYPE_WIFI_INTERNET = 4;
	private static final int NETTYPE_WIFI = 5;
	private static final int NETTYPE_NO_INTERNET = 6;
	private static final int NETTYPE_MOBILE = 7;

	public MainActivity() {
		m_instance = this;
	}
	
	/**
	 * Ends the process at once, so no further lifecycle callbacks such as onDestroy run.
	 */
	public void killInstance() {
		Log.d(LogTagDebug, "killInstance");
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void acquireWakeLock() {
		m_lockHolder.acquire();
	}

	public void releaseWakeLock() {
		m_lockHolder.release();
	}

	public boolean isWakeLockAcquired() {
		return m_lockHolder.isAcquired();
	}

	/**
	 * Back is turned into Escape in both onKeyDown and onKeyUp, so the Qt layer gets a matching
	 * Escape press and release instead of Back.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(LogTagDebug, "onKeyDown " + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) keyCode = KeyEvent.KEYCODE_ESCAPE;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.d(LogTagDebug, "onKeyUp " + keyCode);
		if (keyCode == KeyEvent.KEYCODE_BACK) keyCode = KeyEvent.KEYCODE_ESCAPE;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back is only logged, the activity is not finished
		Log.d(LogTagDebug, "onBackPressed ");
	}

	@Override
	public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Update activity intent so that onResume() can retrieve new command line arguments which are
        // in this intent
        setIntent(intent);
    }

	/**
	 * The extra "restarted_for_import" marks an intent as already handled. The first call imports
	 * the file and sets the marker. A later call with the same intent, for example on the next
	 * resume, clears the data instead, so the file is not opened twice. onNewIntent installs a
	 * fresh intent without the marker, so a newly shared file is imported. An IOException while
	 * copying is logged and nothing is opened.
	 */
	protected void checkIntentForFileImport() {
		boolean restartedForImport = false;
		try {
			final Intent intent = getIntent();
			Bundle extra = intent.getExtras();

			if (extra != null) {
				String shouldRestart = extra.getString("restarted_for_import");
				// Any non-empty value counts as the marker, not only "true".
				if ((shouldRestart != null) && !shouldRestart.isEmpty()) {
					restartedForImport = true;
				}
			}

			if (restartedForImport == false) {
				final String file = getFileToImport();
				// Empty means the intent has no data or a scheme other than content or file.
				if (!file.isEmpty()) {
					Log.d(LogTagDebug, "Open file from command line " + file);
					intent.putExtra("restarted_for_import", "true");
					NativeCalls.tpsOpenFromUrl(file);
				}
			} else {
				// Getting here means the app was previously paused for import/open
				// Clear the intent data
				intent.setData(Uri.EMPTY);
			}
		} catch (IOException e) {
			Log.d(LogTagDebug, "getFileToImport IOException: " + e);
		}
	}

	/**
	 * Substring match, so the quoted form from WifiInfo such as "\"LN-150 Deck\"" still matches;
	 * null gives false.
	 */
	private boolean isLemansSSID(String ssid) {
		if (ssid != null && (ssid.contains("LB-100") || ssid.contains("LN-100") || ssid.contains("LN-150"))) {
			return true;
		}
		return false;
	}

	/**
	 * Registered once from onCreate; the null check stops a repeated call from registering a
	 * second receiver.
	 */
	public void createIntentForWifiNetwork()
	{
		if (m_wifiStateChanged == null) {
			m_wifiStateChanged = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
						final NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
						m_wifiNetworkState = netInfo.getState();
						// Reset on every network event, so any state other than a connected Wi-Fi
						// network clears the flag; only the connected Wi-Fi case informs native
						// code.
						m_wifiLemansNetwork = false;

						Log.d(LogTag, m_wifiNetworkState.toString());

						if (netInfo.isConnected()) {
							if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
								m_wifiNetworkState = netInfo.getState();

								// Extra info can be null, in which case the SSID is taken from the
								// current WifiInfo instead.
								String ssid = netInfo.getExtraInfo();
								if (ssid == null) {
									WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
									if (wifiMan != null) {
										final WifiInfo wifiInfo = wifiMan.getConnectionInfo();
										if (wifiInfo != null) {
											ssid = wifiInfo.getSSID();
										}
									}
								}

								m_wifiLemansNetwork = isLemansSSID(ssid);

								informApp(INFORM_CAT_WIFI, INFORM_WIFI_NETWORK_CONNECTED);
							}
						}
					}
				}
			};

			registerReceiver(m_wifiStateChanged, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		}
	}

	public void destroyIntentForWifiNetwork()
	{
		if (m_wifiStateChanged != null) {
			unregisterReceiver(m_wifiStateChanged);
			m_wifiStateChanged = null;
		}
	}

	/**
	 * Called once native code is ready. The flag is set first so later lifecycle events are
	 * forwarded. The file from the launch intent is then imported, and a pause that happened
	 * before setup is replayed so native state matches. Always returns true.
	 */
	private boolean setupTpsJniImpl() {
		m_isTpsJniInitialized = true;

		// Register Memory Usage call back
		MagnetCallback callbackHandler = new MagnetCallback();
		// The registered callbacks only write log lines.
		this.getApplicationContext().registerComponentCallbacks(callbackHandler);

		// Command line args already in intent so just check it
		checkIntentForFileImport();

		// Call onPause app already paused
		if (m_isPaused) {
			NativeCalls.tpsAppPause();
		}

		return true;
	}

	public boolean setupTpsJni() {
		return setupTpsJniImpl();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LogTagDebug, "onCreate");
		// Installed before super.onCreate, so exceptions thrown while the Qt activity starts
		// already reach MagnetExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new MagnetExceptionHandler(this));
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Must exist before any wake lock method is called.
		m_lockHolder = new LockHolder(getApplicationContext());
		registerBattery();
		createIntentForWifiNetwork();
	}

	@Override
	public void onResume() {
		// Acts only when a pause was recorded; the import check runs before native code is told it
		// resumed.
		Log.d(LogTagDebug, "onResume isPaused_ = " + Boolean.toString(m_isPaused));
		if (m_isPaused) {
			m_isPaused = false;
			if (m_isTpsJniInitialized) {
				checkIntentForFileImport();
				NativeCalls.tpsAppResume();
			}
		}
		super.onResume();
	}

	// This is basically a backup of when the app is sent to background that destroy does not get
	// called for.
	@Override
	public void onPause() {
		// Dropping the scan and supplicant receivers here means a scan or connection still in
		// progress will not send its SCAN or CONFIG inform; exceptions from unregistering are only
		// printed.
		Log.d(LogTagDebug, "onPause");
		m_isPaused = true;

		if (m_isTpsJniInitialized) {	
			NativeCalls.tpsAppPause();
		}

		try {
			if (m_wifiScanReceiver != null) {
				unregisterReceiver(m_wifiScanReceiver);
				m_wifiScanReceiver = null;
			}
			if (m_supplicantStateReceiver != null) {
				unregisterReceiver(m_supplicantStateReceiver);
				m_supplicantStateReceiver = null;
			}
		} catch (Exception e) {
			System.out.println("Exception thrown " + e);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Native cleanup runs first, then the receivers are removed. System.exit after
		// super.onDestroy ends the whole process together with the activity.
		Log.d(LogTagDebug, "onDestroy");

		if (m_isTpsJniInitialized) {
			// Native application cleanup
			NativeCalls.tpsAppDestroy();
		}
		
		// In the case the service is running shut it down.
		stopLocationMock();
		destroyIntentForWifiNetwork();
		unregisterBattery();

		super.onDestroy();

		System.exit(0);
	}

	// Sends a discovery broadcast and listens for the replies of the devices.
	public void requestAvailableLemans(int new_modeA) {

		// A nonzero argument turns on mode A, in which the first handler message reports
		// MODE_A_DISCOVER_TRUE or MODE_A_DISCOVER_FALSE instead of BROADCAST; the mode A result is
		// reset to 0 until then.
		m_isModeADiscover = new_modeA != 0; // convert into a boolean

		m_nReturnDiscoverModeA = 0;

		Runnable broadcast = new Runnable() {

			@Override
			public void run() {
				DatagramSocket UDPSocket;
				try {
					// Sender socket on an ephemeral port; replies are expected on RECEIVE_PORT,
					// not on this socket.
					UDPSocket = new DatagramSocket();
					UDPSocket.setBroadcast(true);

					// Discovery request followed by its checksum
					String messageStr = "@IPBCC,255.255.255.255,";
					// The hex checksum has no leading zero: the sum of "AB" is 65+66=131, sent as
					// "83", and a low byte of 0x0A would be sent as "a". A carriage return ends
					// the message.
					messageStr += getChkSum(messageStr) + "\r";
					try {
						// Starts the listener thread before the request is sent.
						listenLemansResponses();
						// Uses the character count as the length; for an ASCII message it equals
						// the byte count.
						DatagramPacket packet = new DatagramPacket(messageStr.getBytes(), messageStr.length(), getBroadcastAddress(), DISCOVERY_PORT);
						UDPSocket.send(packet);
					} catch (IOException ex) {
						System.out.println("I/O Exception thrown Datagram Start Broadcast" + ex);
					} finally {
						UDPSocket.close();
					}
				} catch (SocketException ex) {
					System.out.println("Socket Exception thrown " + ex);
				} catch (UnsupportedEncodingException ex) {
					System.out.println("Unsupported Encoding Exception thrown " + ex);
				}

			}

			// Adds the ASCII bytes, then keeps only the low 8 bits with & 0xFF before converting
			// to hex.
			String getChkSum(String nmea) throws UnsupportedEncodingException {

				// checksum is the low byte of the sum of the ASCII bytes
				byte[] arbuff = nmea.getBytes("US-ASCII");
				int nSum = 0, i = 0;

				for (i = 0; i < nmea.length(); i++)
					nSum += arbuff[i];

				// convert to hex and return to check with checksum in packet.
				return Integer.toHexString(nSum & 0xFF);
			}

			// Broadcast address of the current Wi-Fi subnet
			InetAddress getBroadcastAddress() throws IOException {
				WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				DhcpInfo dhcp = wifi.getDhcpInfo();

				int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
				byte[] quads = new byte[4];
				for (int k = 0; k < 4; k++)
					quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
				return InetAddress.getByAddress(quads);
			}

		};

		// Runs on a new thread because Android rejects network I/O on the main thread.
		final Thread t = new Thread(broadcast);
		t.start();
		t.interrupt();

	}

	/**
	 * Resets the result lists and the config result, then listens on RECEIVE_PORT on its own
	 * thread. Each reply with at least four comma fields is posted twice to _handler: once as a
	 * list entry and once as a DEVICE_FOUND message. The loop ends when a receive times out. If no
	 * packet arrived at all, the timeout marker is posted. DEVICES_SEARCH_FINISH is posted in
	 * every case as the last message.
	 */
	public void listenLemansResponses() {

		m_nReturnWifiConfig = 0; // Default the wifi configuration result to failed. Note this is re-used for the
									// return status for m_isModeADiscover.
		m_wifiScanResults.clear();
		m_wifiSetResults.clear();
		Runnable receiver = new Runnable() {
			@Override
			public void run() {
				DatagramSocket datagramSocket = null;
				boolean isTimeout = true;

				byte[] recvBuff = new byte[1024];
				try {
					// Created unbound so reuse-address can be set before bind; the option has no
					// effect once the socket is bound, and it lets a later search rebind the same
					// port.
					datagramSocket = new DatagramSocket(null);
					InetSocketAddress serverAddress = new InetSocketAddress(RECEIVE_PORT);

					datagramSocket.setReuseAddress(true);
					datagramSocket.setBroadcast(true);
					datagramSocket.bind(serverAddress);
					// The timeout applies to each receive call, so every reply restarts the 2 s
					// wait.
					datagramSocket.setSoTimeout(TIMEOUT_MS);
					DatagramPacket recvPacket;

					while (true) {
						recvPacket = new DatagramPacket(recvBuff, recvBuff.length);
						datagramSocket.receive(recvPacket); // this is blocking
						// The buffer holds 1024 bytes; a longer datagram is cut to that length.
						final String reply = new String(recvPacket.getData(), 0, recvPacket.getLength());

						isTimeout = false; // UDP server is active

						Log.d(LogTag, reply);
						// return the full packet delineated by semi's
						// Expect the format: @IPBCA,<ip>,<model>,<name>
						// ";"<IP address>";"<NAME>";"<MODEL>";"
						String[] fields = reply.split("[,]");
						if (fields.length < 4) {
							continue;
						}

						// ip is [1]
						// network name is [3]
						// model is [2]

						final String wifiInfo = ";" + fields[1] + ";" + fields[3] + ";" + fields[2] + ";";

						_handler.obtainMessage(BROADCAST_MESSAGE, -1, -1, wifiInfo.getBytes()).sendToTarget();

						final String ip = fields[1];
						final String model = fields[2];
						final String name = fields[3];

						final String deviceMessage = ";IP=" + ip + ";MODEL=" + model + ";NAME=" + name;

						_handler.obtainMessage(DEVICE_FOUND_MESSAGE, -1, -1, deviceMessage.getBytes()).sendToTarget();

					}

				} catch (SocketException ex) {
					System.out.println("Socket Exception thrown " + ex.toString());
				} catch (IOException ex) {
					System.out.println("I/O Exception thrown Listen for Response" + ex.toString());
					// Still true only when no packet was received before the timeout.
					if (isTimeout == true) {
						_handler.obtainMessage(BROADCAST_MESSAGE, -1, -1, INFORM_WIFI_MODE_A_DISCOVER_FALSE.getBytes()).sendToTarget();
					}
				} finally {
					if (datagramSocket != null) {
						datagramSocket.close();
					}
					// Posted whether the loop ended by timeout or by error, so native code always
					// gets the finish inform.
					_handler.obtainMessage(DEVICES_SEARCH_FINISH_MESSAGE).sendToTarget();
				}

			}
		};

		final Thread t = new Thread(receiver);
		t.start();
		t.interrupt();

	}

	public int AndroidVersionApiLevel() {
		// get the api level
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Runs on the main thread through _handler. It replaces any earlier scan receiver, so only one
	 * waits for SCAN_RESULTS_AVAILABLE, then starts the scan. Results are built by
	 * WifiBroadCastReceiver.
	 */
	public void StartScan() {
		m_wifiScanResults.clear();
		m_wifiSetResults.clear();
		if (m_wifiScanReceiver != null) {
			unregisterReceiver(m_wifiScanReceiver);
		}
		m_wifiScanReceiver = new WifiBroadCastReceiver();
		this.registerReceiver(m_wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		m_wifi.startScan();
	}

	public String getWifiScan() {

		// Native code reads the list as wifiScanLength, then setIDX(i) and getWifiScan for each i.
		// The same list holds either scan entries or discovery entries, depending on which
		// operation ran last.
		if (m_nIDX < m_wifiScanResults.size())
			return (m_wifiScanResults.get(m_nIDX));

		return ("");
	}

	public String wifiScanLength() {
		return String.valueOf(m_wifiScanResults.size());
	}

	public String getSSID() {
		// Turns Wi-Fi on as a side effect; the SSID from WifiInfo may be surrounded by double
		// quotes.
		m_wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (m_wifi == null) return null;
		if (!m_wifi.isWifiEnabled()) {
			m_wifi.setWifiEnabled(true);
		}
		WifiInfo info = m_wifi.getConnectionInfo();
		if (info == null) return null;
		return info.getSSID();
	}

	public String getControllerIPAddress() {
		m_wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!m_wifi.isWifiEnabled()) {
			m_wifi.setWifiEnabled(true);
		}
		WifiInfo connectionInfo = m_wifi.getConnectionInfo();
		return Formatter.formatIpAddress(connectionInfo.getIpAddress());
	}

	/**
	 * Entry point for a scan. It caches the manager in m_wifi and turns Wi-Fi on, then posts
	 * WIFI_SCAN so StartScan runs on the main thread. Completion is reported by the SCAN inform.
	 */
	public void WifiScanList() {

		m_wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (!m_wifi.isWifiEnabled()) {
			m_wifi.setWifiEnabled(true);
		}
		Runnable scan = new Runnable() {
			@Override
			public void run() {
				_handler.sendEmptyMessage(WIFI_SCAN);
			}
		};

		final Thread t = new Thread(scan);
		t.start();
		t.interrupt();
	}

	public void setIDX(int newIDX) {
		m_nIDX = newIDX;
	}

	/**
	 * Builds a network entry for the given security type, adds it and connects on a worker thread.
	 * The supplicant receiver is registered before enableNetwork and reconnect, so the COMPLETED
	 * state is not missed. m_nReturnWifiConfig becomes 1 when reconnect returns true. The finished
	 * connection is reported separately by the CONFIG inform from StateChangedBroadCastReceiver.
	 */
	public void setWifiConfiguration(final String strSSID, final String strPassWd, final String strNetwork) {

		Runnable configure = new Runnable() {

			@Override
			public void run() {

				m_nReturnWifiConfig = 0;
				final WifiConfiguration wifiConfig = new WifiConfiguration();
				strSSID.trim();
				strPassWd.trim();
				strNetwork.trim();
				// WifiConfiguration expects an ASCII SSID and key wrapped in double quotes.
				wifiConfig.SSID = "\"" + strSSID + "\"";
				wifiConfig.SSID.trim();

				// The match ignores case, so "wpa" selects this branch, while "WPA2" matches
				// nothing and ends at the return below.
				if (strNetwork.trim().equalsIgnoreCase("WEP")) {

					wifiConfig.wepKeys[0] = "\"" + strPassWd + "\"";
					wifiConfig.wepTxKeyIndex = 0;

					wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
					wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

				} else if (strNetwork.trim().equalsIgnoreCase("WPA")) {

					wifiConfig.preSharedKey = "\"" + strPassWd + "\"";

				} else if (strNetwork.trim().equalsIgnoreCase("OPEN")) {

					wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

				} else {
					// An unknown type returns before anything is changed, leaving
					// m_nReturnWifiConfig at 0.
					return;
				}

				// Marked hidden so the network is probed for even when it does not broadcast its
				// name.
				wifiConfig.hiddenSSID = true;
				wifiConfig.status = WifiConfiguration.Status.ENABLED;

				// get the MANAGER
				WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

				enableWifi();

				final int networkId = wifiManager.addNetwork(wifiConfig);

				wifiManager.disconnect();

				// Replaces a wait left by an earlier call, so only one supplicant receiver is
				// registered.
				if (m_supplicantStateReceiver != null) {
					unregisterReceiver(m_supplicantStateReceiver);
				}
				m_supplicantStateReceiver = new StateChangedBroadCastReceiver();

				registerReceiver(m_supplicantStateReceiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));

				// Passing true asks the system to disable the other saved networks, steering the
				// connection to this one.
				wifiManager.enableNetwork(networkId, true);

				final boolean isConnected = wifiManager.reconnect();

				if (isConnected) {
					m_nReturnWifiConfig = 1;
				} else {
					System.out.println("Connection to " + strSSID + " Failed!");
				}

				m_wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				if (!m_wifi.isWifiEnabled()) {
					m_wifi.setWifiEnabled(true);
				}
			}
		};
		final Thread t = new Thread(configure);
		t.start();
		t.interrupt();

	}

	/**
	 * Returns true when Wi-Fi is already on or setWifiEnabled accepts the request, and false when
	 * there is no manager or a SecurityException is thrown.
	 */
	public boolean enableWifi() {
		// get the MANAGER
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			return false;
		}
		if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			try {
				return wifiManager.setWifiEnabled(true);
			} catch (SecurityException ex) {
				Log.e(LogTag, ex.getMessage());
				return false;
			}
		}
		return true;
	}

	public boolean isWifiConnected() {
		return m_wifiNetworkState == NetworkInfo.State.CONNECTED;
	}

	public boolean isLemansModeAConnected() {
		return m_wifiLemansNetwork;
	}

	public int getActiveNetworkType() {
		// Only three results come from here: NO_NETWORK, WIFI or MOBILE. A network that is still
		// connecting counts, and any other transport type maps to NO_NETWORK.
		final ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) return NETTYPE_NO_NETWORK;

		final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		if (activeNetwork == null) return NETTYPE_NO_NETWORK;

		if (!activeNetwork.isConnectedOrConnecting()) return NETTYPE_NO_NETWORK;

		switch (activeNetwork.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return NETTYPE_WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return NETTYPE_MOBILE;
		}
		return NETTYPE_NO_NETWORK;
	}

	public int checkInternetAccess(String site) {

		// Sends one ping and waits for it to exit, blocking the calling thread. Exit code 0
		// upgrades the type; a failed ping or an exception returns the plain type. Example: an
		// active Wi-Fi network with a successful ping returns 4.
		boolean connected = false;

		int networkType = getActiveNetworkType();

		Runtime rt = Runtime.getRuntime();
		Process process;
		try {
			if (site == null) {
				// Default target used when no site is given.
				site = "8.8.8.8";
			}
			// The site is passed as a single argument to ping
			process = rt.exec(new String[]{"/system/bin/ping", "-c", "1", site});
			connected = process.waitFor() == 0;

			if (connected) {
				switch (networkType) {
					case NETTYPE_WIFI:
						networkType = NETTYPE_WIFI_INTERNET;
						break;
					case NETTYPE_MOBILE:
						networkType = NETTYPE_MOBILE_INTERNET;
						break;
				}
			}

		} catch (IOException | InterruptedException e) {
			System.out.println("Exception thrown " + e);
		}

		return networkType;
	}

	// Returns the NETTYPE_* value of the connected Wi-Fi network
	public int getWiFiNetworkType() {
		// The first Wi-Fi entry that is connected and available decides. A null SSID gives
		// NO_NETWORK (0), a Lemans SSID gives NETTYPE_LEMANS (1), a name containing "WT-100" gives
		// NETTYPE_UNKNOWN (3), and any other name gives NETTYPE_WIFI (5).
		final ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) return NETTYPE_NO_NETWORK;
		NetworkInfo[] netInfo = connectivityManager.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
				if (ni.isConnected() && ni.isAvailable()) {
					String ssid = ni.getExtraInfo();

					if (ssid == null) {
						return NETTYPE_NO_NETWORK;
					}

					return isLemansSSID(ssid) ? NETTYPE_LEMANS :
							(ssid.contains("WT-100") ? NETTYPE_UNKNOWN : NETTYPE_WIFI);
				}
			}
		}

		return NETTYPE_NO_NETWORK;
	}

	public boolean isConnectedToInternet(String site) {
		// True only when the ping succeeded on Wi-Fi or mobile, values 4 or 2.
		final int networkType = checkInternetAccess(site);
		return (networkType == NETTYPE_WIFI_INTERNET) || (networkType == NETTYPE_MOBILE_INTERNET);
	}

	public boolean isConnectedToMobileInternet(String site) {
		return (checkInternetAccess(site) == NETTYPE_MOBILE_INTERNET);
	}

	public void showWiFiSettings() {
		Context context = getApplicationContext();
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) return;

		Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
		PackageManager packageManager = context.getPackageManager();
		// Starts the picker only when an activity can handle it, avoiding
		// ActivityNotFoundException.
		if (intent.resolveActivityInfo(packageManager, 0) != null) startActivity(intent);
	}

	synchronized public void acquireMultiCast() {

		// The lock is only acquired when not held, so a single release frees it.
		if (m_MulticastLock == null) {
			// Created lazily once, tagged with the package name, and reused by later calls; both
			// methods are synchronized so a check and its acquire or release cannot interleave.
			Context ctxt = getApplicationContext();
			WifiManager wm = (WifiManager)ctxt.getSystemService(Context.WIFI_SERVICE);
			m_MulticastLock = wm.createMulticastLock(ctxt.getPackageName());
		}
		if (!m_MulticastLock.isHeld()) {
			m_MulticastLock.acquire();
		}
		Log.d(LogTagDebug, "Multicast lock: " + m_MulticastLock.toString());
	}

	synchronized public void releaseMultiCast() {
		if ((m_MulticastLock != null) && (m_MulticastLock.isHeld())) {
			m_MulticastLock.release();
			Log.d(LogTagDebug, "Multicast lock released.");
		}
	}

	public void showNetworkSettings() {
		startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
	}

	public int getWifiConfigReturnValue() {
		// 1 after reconnect was accepted or after a new discovery entry arrived; reset to 0 at the
		// start of each configuration or listen.
		return m_nReturnWifiConfig;
	}

	public int getDiscoverModeA() {
		// 1 only after a mode A search got a reply before its first timeout marker.
		return m_nReturnDiscoverModeA;
	}

	/**************************************************************************************************
	* returns a unique identifier
	***************************************************************************************************/
	public String getAndroidUniqueID()
	{
		return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private String getNameFromPath(String path) {
		// "/a/b/log.txt" gives "log.txt"; a path with no slash is returned whole.
		int pathDividerIndex = path.lastIndexOf('/');
		return (pathDividerIndex < 0) ? path : path.substring(pathDividerIndex + 1);
	}
	
	public void MagnetSendAny(String sourceFilePath, String chooserTitle, String filePath) {
		String fileName = getNameFromPath(sourceFilePath);
		// The file is copied into the cache directory so getUriForFile can hand out a content URI
		// for it; the read grant lets the receiving app open it.
		String dstFilePath = getApplicationContext().getCacheDir().toString() + "/" + fileName;

		if (!Util.copyFile(sourceFilePath, dstFilePath)) {
			showToast("Error copying file.");
			return;
		}

		File cacheFile = new File(dstFilePath);

		Uri uri = getUriForFile(cacheFile);

		if (uri == null || uri.equals(Uri.EMPTY)) return;

		Log.d(LogTagDebug, uri.toString());

		final Intent intent = ShareCompat.IntentBuilder.from(MainActivity.this).setType("message/rfc822")
				.setSubject(fileName)
				.setStream(uri)
				.setChooserTitle(chooserTitle)
				.createChooserIntent();

		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(intent);
	}

	public void MagnetSendEmail(String emailList, String emailSubject, String emailBody, String attachmentFilePath, String sharingDialogTitleEmail) {

		final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto",emailList, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
		if (!attachmentFilePath.isEmpty()) {
			emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachmentFilePath)));
		}
		try {
			startActivity(Intent.createChooser(emailIntent, sharingDialogTitleEmail));
		} catch (ActivityNotFoundException ex) {
			showToast("There is no email client installed.");
		}
	}

	public String getFileToImport() throws IOException {
		// A content URI is copied into the public Downloads folder under its display name, and
		// that absolute path is returned. A file URI is returned as its full URI string. No data
		// or any other scheme gives "". Copy errors propagate as IOException.
		String filePath = "";
		final Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			if (uri.getScheme().equals("content")) {
				ContentResolver contentResolver = this.getContentResolver();
				String[] columns = {OpenableColumns.DISPLAY_NAME};

				Cursor cursor = contentResolver.query(uri, columns, null, null, null);
				cursor.moveToFirst();

				String displayName = null;
				int displayNameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (displayNameColumnIndex >= 0) {
					displayName = cursor.getString(displayNameColumnIndex);
				}
				cursor.close();

				if (displayName != null) {
					// Keep only the file name so the copy stays in the download folder
					displayName = new File(displayName).getName();
				}

				filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + displayName;

				File targetFile = new File(filePath);
				// Both streams are closed even if the copy fails; an existing file with the same
				// name is overwritten.
				try (InputStream inputStream = contentResolver.openInputStream(uri);
						OutputStream outStream = new FileOutputStream(targetFile)) {
					byte[] buffer = new byte[8192];
					int bytesRead;
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, bytesRead);
					}
				}
				filePath = targetFile.getAbsolutePath();
			} else if (uri.getScheme().equals("file")) {
				filePath = intent.getDataString();
			}
		}
		Log.d(LogTagDebug, "getFileToImport =" + filePath);
		return filePath;
	}

	public void selectImageFromGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(photoPickerIntent, REQUEST_SELECT_IMAGE_FROM_GALLERY);
	}

	public boolean hasCamera() {
		PackageManager packageManager = this.getApplicationContext().getPackageManager();
		return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	public void onCamera() {
		final File photoFile = getOutputPhotoFile();
		if (photoFile == null) return;

		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUriForFile(photoFile));
		if (captureIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(captureIntent, REQUEST_TAKE_PHOTO);
			m_photoUri = Uri.fromFile(photoFile);
		}
	}

	public void registerBattery() {
		// Registration is guarded by the null check, so repeated calls register one receiver.
		if (m_batteryReceiver == null) {
			m_batteryReceiver = new BatteryReceiver();
			registerReceiver(m_batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
	}

	public void unregisterBattery() {
		if (m_batteryReceiver != null) {
			unregisterReceiver(m_batteryReceiver);
			m_batteryReceiver = null;
		}
	}

	public boolean startActivityForResult(Intent i, Integer requestCode, ActivityResultListener listener) {
		// A second request with a code that is still pending is refused with false. The intent is
		// wrapped in a chooser with an empty title.
		if (requestMap.containsKey(requestCode)) {
			Log.d(LogTag, "Request within request");
			return false;
		}

		requestMap.put(requestCode, listener);

		startActivityForResult(Intent.createChooser(i, ""), requestCode);

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A registered listener takes precedence and is removed after it runs. Otherwise, on
		// RESULT_OK, the camera result sends the saved photo path and the gallery result sends the
		// DATA column of the picked image. Cancelled or unknown results go to the superclass.
		if (requestMap.containsKey(requestCode)) {
			ActivityResultListener listener = requestMap.get(requestCode);
			listener.onActivityResult(requestCode, resultCode, intent);
			requestMap.remove(requestCode);
		} else if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_TAKE_PHOTO:
					NativeCalls.tpsImageCaptured(m_photoUri.getPath());
					break;
				case REQUEST_SELECT_IMAGE_FROM_GALLERY:
					Uri selectedImage = intent.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					cursor.close();

					NativeCalls.tpsImageCaptured(picturePath);
					break;
				default:
					super.onActivityResult(requestCode, resultCode, intent);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Keeps the pending photo location across activity recreation while the camera app is in
		// front.
		savedInstanceState.putParcelable("photo_uri", m_photoUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		m_photoUri = savedInstanceState.getParcelable("photo_uri");
	}

	private Uri getUriForFile(File file) {
		// The authority must match the provider declared for this package, or getUriForFile
		// throws.
		return FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".file_provider", file);
	}

	private File getOutputPhotoFile() {
		File photoFolder = new File(this.getApplicationContext().getFilesDir(), Environment.DIRECTORY_PICTURES);
		if (!photoFolder.exists() && !photoFolder.mkdirs()) {
			Log.d(LogTag, "Failed to create image directory " + photoFolder.getPath());
			return null;
		}

		// Names have second resolution, for example photo_<yyyyMMdd_HHmmss>.jpg.
		SimpleDateFormat timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		String fileName = "photo_" + timeStamp.format(new Date()) + ".jpg";
		return new File(photoFolder, fileName);
	}

	/**
	 * Gets the current language ISO 3 letter code.
	 */
	public String getISO3Language() {
		
		return (Locale.getDefault().getISO3Language());
		
	}
	
	/**
	 * Format the Date and time according to locale. 
	 * 
	 * @param year Calendar year
	 * @param mon Zero based month
	 * @param hour 24 hour format
	 * @return A string containing the Date and time formatted according to locale
	 */
	public String formatDateTime(int year, int mon, int day, int hour, int min, int sec)
	{
		// The month is zero-based, so 0 is January; the default date-time style of the current
		// locale is used.
		Calendar cal = new GregorianCalendar(year, mon, day, hour, min, sec);
		return DateFormat.getDateTimeInstance().format(cal.getTime());	
		
	}
	
	/**
	 * Format the date according to locale.
	 * 
	 * @param year Calendar year
	 * @param mon Zero based month
	 * @return A string containing the Date formatted according to locale
	 */
	public String formatDate(int year, int mon, int day)
	{
		// Starts from the current moment and replaces only year, month and day; month is
		// zero-based.
		Calendar cal = new GregorianCalendar();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, mon);
		cal.set(Calendar.DAY_OF_MONTH, day);
		return DateFormat.getDateInstance().format(cal.getTime());
	}
	
	/**
	 * Format the time according to the locale 
	 * 
	 * @param hour 24 hour format
	 * @return A string containing the Time formatted according to locale
	 */
	public String formatTime(int hour, int min, int sec)
	{
		// Starts from the current moment and replaces only hour, minute and second.
		Calendar cal = new GregorianCalendar();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, sec);
		return DateFormat.getTimeInstance().format(cal.getTime());
	}
	/**
	 * Date and/or time formatting may vary depending on the locale.
	 * For example US uses "January 10, 2010" whereas France uses "10 Janvier 2010"
	 *
	 * @param timeInMilli default value is the local time clocks current value
	 */
	public String[] format(int timeInMilli)
	{	
		
		// Returns a two-element array of date text and time text, using the device's date and time
		// format settings. 0 selects the current time. An int can hold at most 2,147,483,647 ms.
		Context ctx = getApplicationContext();
		Date date = new Date();
		
		if (timeInMilli != 0)
			date.setTime(timeInMilli);
		
		java.text.DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(ctx);
		java.text.DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(ctx);
		return new String[]{ dateFormatter.format(date), timeFormatter.format(date) };
	}

	public int[] parseString(String strDate,String strTime)
	{
		
		// Returns {year, month, day, hours, minutes, seconds} from the deprecated Date getters, so
		// year counts from 1900 and month is zero-based: 10 January 2010 gives 110, 0, 10. On a
		// parse failure the fields not yet set stay 0, so a bad time still keeps a good date.
		Context ctx = getApplicationContext();
		int year = 0;
		int month = 0;
		int day = 0;
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		int dateTimeReturn[] = new int[6];

	    
		// "January 10, 2010" or European "10 Janvier 2010"
		java.text.DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(ctx);
		java.text.DateFormat timeFormatter = android.text.format.DateFormat.getTimeFormat(ctx);
		try 
		{
			Date tempDate = dateFormatter.parse(strDate);
			year = tempDate.getYear();
			month = tempDate.getMonth();
			day = tempDate.getDate();
			
			// Get the time
			tempDate = timeFormatter.parse(strTime);
			hours = tempDate.getHours();
			minutes = tempDate.getMinutes();
			seconds = tempDate.getSeconds();				
		
		} 
		catch (Exception e) 
		{
		}
		
		dateTimeReturn[0] = year;
		dateTimeReturn[1] = month;
		dateTimeReturn[2] = day;
		
		dateTimeReturn[3] = hours;
		dateTimeReturn[4] = minutes;
		dateTimeReturn[5] = seconds;

		return dateTimeReturn;
	}

	public String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getAndroidBuild() {
		return Build.DISPLAY;
	}

	public String getAndroidManufacturer() {
		return Build.MANUFACTURER;
	}

	public String getAndroidBrand() {
		return Build.BRAND;
	}

	public String getAndroidModel() {
		return Build.MODEL;
	}

	private String getNativeProperty(String key) {
		try {
			// Returns the first output line of getprop, null when there is no output, and "" when
			// starting or reading fails.
			final Process process = Runtime.getRuntime().exec("getprop " + key);
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				return reader.readLine();
			}
		} catch (Exception e) {
			return "";
		}
	}

	public String getJuniperData() {
		// Returns one system property through getNativeProperty.
		return(getNativeProperty("ro.juniper.unitserial"));
	}

	public void showToast(final String msg) {
		// Posted to the UI thread so callers on worker or native threads can use it.
		this.runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		);
	}

	public void openFile(String filePath) {
		File file = new File(filePath);

		if (file.exists()) {
			// NO_HISTORY keeps the viewer out of the back stack. A path containing ".pdf" anywhere
			// gets an explicit PDF type, because a file URI alone carries none. A missing file or
			// missing viewer shows a toast.
			Intent openFileIntent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));

			openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

			if (filePath.toLowerCase().contains(".pdf")){
				openFileIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
			}

			try {
				startActivity(openFileIntent);
			} catch (ActivityNotFoundException ex) {
				showToast("There is no application installed to open " + filePath);
			}
		} else {
			showToast("File path is incorrect: " + filePath);
		}
	}

	public boolean isLocationEnabled() {
		Context ctx = getApplicationContext();
		// Only the GPS provider is checked.
		LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);

		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean promptUserForLocation() {
		Context ctx = getApplicationContext();
		LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);

		// Opens location settings only when GPS is off; the return value is always true.
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		}

		return true;
	}

	public boolean isAllowMockLocation() {
		return LocationUtils.isAllowMockLocation(this);
	}

	public boolean isDeveloperMode() {
		// Below API 17 this setting is not read and true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Settings.Global.getInt(this.getApplicationContext().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0;
		} else {
			return true;
		}
	}

	public void openApplicationDevelopmentSettings() {
		startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
	}

	public void openDeviceInfoSettings() {
		startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS));
	}


	public boolean startLocationMock()
	{
		// Created on first use and reused afterwards.
		if (m_locationMockController == null) {
			m_locationMockController = new LocationMockController(this);
		}

		return m_locationMockController.startService();
	}

	public boolean stopLocationMock()
	{
		// Returns false when the mock was never started in this activity.
		if (m_locationMockController == null) return false;

		return m_locationMockController.stopService();
	}

	public int stateLocationMock()
	{
		if (m_locationMockController == null) return LocationMockService.StopState;

		return m_locationMockController.state();
	}

	public boolean updateLocationMock(double lat, double lng, double altitude, double accuracy)
	{
		// Does nothing and returns false until startLocationMock has created the controller.
		if (m_locationMockController == null) return false;

		Location location = LocationUtils.createLocation(lat, lng, altitude, accuracy);

		return m_locationMockController.updateLocation(location);
	}

	public boolean verifyInstaller() {
		Context context = this.getApplicationContext();
		String packageName = context.getPackageName();

		PackageManager packageManager = context.getPackageManager();
		// An app installed without a store has a null installer and gives false. Otherwise true
		// needs a name starting with PLAY_STORE_APP_ID or containing the second fixed substring.
		String installerPackageName = packageManager.getInstallerPackageName(packageName);

		if (installerPackageName != null) {
			Log.d(LogTagDebug, "InstallerPackageName = " + installerPackageName);

			if (installerPackageName.startsWith(PLAY_STORE_APP_ID)) return true;

			if (installerPackageName.contains("amazon")) return true;
		}

		return false;
	}
	
	// Starts logcat writing into a timestamped file under the app's external files dir.
	// Returns the file path, or an empty string on failure.
	public String saveLogcat() {

		// logcat runs as its own process and keeps writing after this returns. When the external
		// files dir is unavailable or the folder cannot be made, the method returns "".
		String logcatfilePath = "";

		// Create a file
		String fileName = String.format("logcat_%s.txt", new SimpleDateFormat("yyMMddHHmmss").format(new Date()));

		File extDir = getExternalFilesDir(null);
		File logFile = new File("");
		try {
			String logPathString = extDir.getCanonicalPath() + File.separatorChar + "logcats";
			File logPath = new File(logPathString);

			if (logPath.exists() || logPath.mkdirs()) {
				logcatfilePath = logPath.getCanonicalPath() + File.separatorChar + fileName;

				logFile = new File(logcatfilePath);
				Runtime.getRuntime().exec("logcat -f " + logFile);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return logcatfilePath;
	}

	public String getLegacyInternalStorage() {
		try {
			// Returns the first of three fixed paths that exists, or "" when none does or access
			// is refused.
			File test = new File("/storage/emulated/0");
			if (test.exists()) {
				return "/storage/emulated/0";
			}
			test = new File("/storage/sdcard0");
			if (test.exists()) {
				return "/storage/sdcard0";
			}

			test = new File("/sdcard");
			if (test.exists()) {
				return "/sdcard";
			}
		} catch (SecurityException se) {
			return "";
		}
		return "";
	}

	// get Android version and see if rewrite of write access for scope storage enforcement might be needed.
	public boolean isScopedStorageEnforcement() {

		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

	}

	// used to find External Storage directories
	public String getStorageDirectory(int index) {

		// Each app-specific dir such as /storage/emulated/0/Android/data/<pkg>/files is cut at
		// "/Android", giving /storage/emulated/0. Index 0 is the primary volume. Unavailable
		// volumes are skipped, so later indices shift, and an index past the end gives "".
		Context context = this.getApplicationContext();
		List<String> allStorage = new ArrayList<>();

		File[] storage_device = context.getExternalFilesDirs(null);

		for( File dir: storage_device) {
			if (dir != null) {
				String path = dir.getPath();
				String storage = path.substring(0, path.indexOf("/Android"));
				allStorage.add(storage);
				Log.d("ExternalStorage full: ", path);
				Log.d("ExternalStorage: ", storage);
			}
		}

		if (allStorage.size() > index)
			return (allStorage.get(index));
		else
			return ("");
	}

	public void scanFile(String file_path, String type)  {

		Context context = this.getApplicationContext();

		// Asks the media scanner to index the file with the given MIME type, with no completion
		// callback.
		MediaScannerConnection.scanFile(context, new String[]{file_path}, new String[]{type}, null);
	}

	protected static void batteryApp(final int level) {
		// Forwards the percentage only once an activity instance exists.
		if (m_instance instanceof MainActivity) {
			NativeCalls.tpsBatteryInfo(level);
		}
	}

	protected static void informApp(final String cat, final String cmd, String... params) {
		// Forwards at most one parameter: none becomes null, and any extras are logged and
		// dropped.
		if (m_instance instanceof MainActivity) {
			if (params.length > 1) {
				Log.d(LogTag, "Cannot support more than 1 parameter");
			}
			NativeCalls.tpsInform(cat, cmd, params.length == 1 ? params[0] : null);
		}
	}


	// Displays the Android App Info screen of this application.
	private void ShowAppInfo()
	{
		final Context context = getApplicationContext();

		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

		final Uri uri = Uri.fromParts("package", context.getPackageName(), null);
		intent.setData(uri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		context.startActivity(intent);
	}

	public class BatteryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			final int rawlevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Percent is raw/scale*100 truncated: a level of 45 on a scale of 50 gives 90.
			final int level = (int) (rawlevel / (float) scale * 100);

			batteryApp(level);
		}
	};
	
	public class WifiBroadCastReceiver extends BroadcastReceiver {

		public void onReceive(Context c, Intent intent) {

			// Rebuilds the list from the latest scan. The set keeps only the first entry per SSID,
			// so several access points with one name show once, in scan order. The receiver then
			// unregisters itself, one scan per StartScan, and sends the SCAN inform.
			m_wifiScanResults.clear();
			m_wifiSetResults.clear();
			List<ScanResult> scanList = m_wifi.getScanResults();

			ListIterator<ScanResult> scanIterator = scanList.listIterator();

			ScanResult result;
			while (scanIterator.hasNext()) {
				result = scanIterator.next();
				if (m_wifiSetResults.add(result.SSID)) {
					// Needs to keep the SSID flag the same. Done this way
					// to ensure order is retained when using Set.
					m_wifiScanResults.add("Address ID = " + result.BSSID + ";Name = " + result.SSID
							+ ";Capabilities = " + result.capabilities + ";Sig str = " + result.level + "dBm;");
					}
			}
			
			if( m_wifiScanReceiver  != null){
				unregisterReceiver(m_wifiScanReceiver);
				m_wifiScanReceiver = null;
			}	

			informApp(INFORM_CAT_WIFI, INFORM_WIFI_SCAN);
			
		}

	};

	public class MagnetCallback implements ComponentCallbacks2 {
		/**
		 * Only logs memory warnings; trim levels not listed are ignored.
		 */
		public void onConfigurationChanged(Configuration newConfig) {
			// Ignored
		}

		public void onLowMemory() {
			Log.d(LogTag, "!!Warning!! onLowMemory recevied");
		}

		public void onTrimMemory (int level) {

			switch (level) {
				case TRIM_MEMORY_RUNNING_MODERATE:
					Log.d(LogTag, "!!Warning!! onTrimMemory: TRIM_MEMORY_RUNNING_MODERATE");
					break;
				case TRIM_MEMORY_COMPLETE:
					Log.d(LogTag, "!!Warning!! onTrimMemory: TRIM_MEMORY_COMPLETE");
					break;
				case TRIM_MEMORY_MODERATE:
					Log.d(LogTag, "!!Warning!! onTrimMemory: TRIM_MEMORY_MODERATE");
					break;
				case TRIM_MEMORY_BACKGROUND:
					Log.d(LogTag, "!!Warning!! onTrimMemory: TRIM_MEMORY_BACKGROUND");
					break;
				case TRIM_MEMORY_UI_HIDDEN:
					Log.d(LogTag, "!!Warning!! onTrimMemory: TRIM_MEMORY_UI_HIDDEN");
					break;
				case TRIM_MEMORY_RUNNING_CRITICAL:
					Log.d(LogTag, "!!Warning!! onTrimMemory: TRIM_MEMORY_RUNNING_CRITICAL");
					break;

				}
			}

	};

	// Informs the app once the supplicant reports a connection, then unregisters itself.
	public class StateChangedBroadCastReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			final String strAction = intent.getAction();
			final WifiManager wifiService = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

			if (strAction.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

				// Connected once the supplicant reaches COMPLETED; earlier states keep the wait going.
				final boolean bStatus = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE) == SupplicantState.COMPLETED;

				if (bStatus == true) {
					// Removing the receiver before informing keeps later state changes from
					// sending a second CONFIG inform.
					unregisterReceiver(m_supplicantStateReceiver);
					m_supplicantStateReceiver = null;
					informApp(INFORM_CAT_WIFI, INFORM_WIFI_CONFIG);
				}

			}

			// A supplicant error ends the wait without INFORM_WIFI_CONFIG.
			if(m_supplicantStateReceiver != null && intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)){
				unregisterReceiver(m_supplicantStateReceiver);
				m_supplicantStateReceiver = null;
			}
		}
	};

	// Runs on the main thread; background threads post their results here.
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// WIFI_SCAN runs StartScan here so the receiver registration and scan start happen on
			// the main thread.
			switch (msg.what) {
				case WIFI_SCAN:
					StartScan();
					break;
				case BROADCAST_MESSAGE: // Bring up scan list
					byte[] buf = (byte[]) msg.obj;
					final String wifiData = new String(buf);
					// Entries are deduplicated through the set, and only a new entry sets
					// m_nReturnWifiConfig to 1. The timeout marker string also passes through here,
					// but it is no entry.
					if (!wifiData.equals(INFORM_WIFI_MODE_A_DISCOVER_FALSE) && m_wifiSetResults.add(wifiData)) {
						m_wifiScanResults.add(wifiData);
						m_nReturnWifiConfig = 1;
					}

					// In mode A only the first message decides. The timeout marker reports FALSE,
					// and any reply reports TRUE and sets the mode A result to 1. Clearing the
					// flag makes later replies report BROADCAST.
					if (m_isModeADiscover && wifiData.equals(INFORM_WIFI_MODE_A_DISCOVER_FALSE)) {
						informApp(INFORM_CAT_WIFI, INFORM_WIFI_MODE_A_DISCOVER_FALSE);
						m_nReturnDiscoverModeA = 0;
						m_isModeADiscover = false;
					} else if (m_isModeADiscover) {
						informApp(INFORM_CAT_WIFI, INFORM_WIFI_MODE_A_DISCOVER_TRUE);
						m_nReturnDiscoverModeA = 1;
						m_isModeADiscover = false;
					} else {
						informApp(INFORM_CAT_WIFI, INFORM_WIFI_BROADCAST);
					}

					break;
				case DEVICE_FOUND_MESSAGE:
					byte[] buffer = (byte[]) msg.obj;
					final String device = new String(buffer);
					informApp(INFORM_CAT_WIFI, INFORM_WIFI_DEVICE_FOUND_CPPMSG + device);
					break;
				case DEVICES_SEARCH_FINISH_MESSAGE:
					// Always the last message of a listen, after any device and timeout messages
					// from that search.
					informApp(INFORM_CAT_WIFI, INFORM_WIFI_DEVICES_SEARCH_FINISH_CPPMSG);
			}

		}

	};
}

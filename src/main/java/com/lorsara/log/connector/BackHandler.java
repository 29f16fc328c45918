package com.lorsara.log.connector;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import com.lorsara.log.FileLogger;
import java.util.ArrayList;
import java.util.HashMap;

// Base of the HTTP connectors: keeps the registered connectors and runs the tunnel and HTTP event threads.
public abstract class BackHandler implements HttpClient2, LoginListener, TransmitAgent.Encryptor {
	static boolean DEBUG;
	
    // key is UID, value is connector or ArrayList of connectors
    private final static HashMap<String, Object> uidMap = new HashMap<String, Object>();
    // key is connector key
    private final static HashMap<String, BackHandler> registrationMap = new HashMap<String, BackHandler>();

    protected static String login_tag = "Login";

	private static Handler mProcHandler = null;
	private static Looper myLooper = null;
    private static Thread mHandlerThread = null;
    private static boolean workOn = false;
    private static LoginRequest currentProcEvent = null;
    private static ArrayList<LoginRequest> procEventQueue = new ArrayList<LoginRequest>();
    private static Thread currentProcTask = null;
    private static HashMap<LoginRequest, Thread> mCheckAliveTasks = new HashMap<LoginRequest, Thread>();
    private static TunnelCenter mTunnelCenter;
    private static TunnelCenter.TunnelResultHandler mTunnelResultHandler = null;
    private static boolean hasDummy = false;
    private static boolean allrejected = false;

    protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
    protected int mNatType = -1;
    protected int mErrorCode = -1;
    protected String mErrorMsg = null;
    protected String mModelName = null;
    protected String mToken = null;
    protected String mID = null;
    protected String mName = null;
    protected String mDirectAccessHost = null;
    protected HashMap<Integer, Integer> mPortmap = null;
    protected int mDirectAccessPort = -1;
    private final LoginMode2 mLoginMode = new LoginMode2();
    protected String mUID;
    protected String mDDNS;
    protected HostUrlsBase mHostUrls;
    protected LinkType mLinkType;
    protected int mHostPort;
    protected TransmitAgent mTxAgent;

    public enum LinkType {
        IP_DNS,
        UID,
        UID_IP,
        UID_DDNS,
        UID_LAN
    }

    public enum LoginMode {
        UNKNOWN,
        ERROR,
        GUEST,
        ADMIN
    }

    public enum AliveStatus {
        UNKNOWN,
        ERROR,
        OFFLINE,
        RESTRICTED,
        ONLINE
    }

    private static void prepareProcHandler(int keyType, String keyData) {
    	// Runs once: later calls return while the handler thread exists. The old tunnel center is
    	// destroyed first; a positive keyType takes precedence over keyData.
    	if (mHandlerThread != null)
    		return;
    	
    	allrejected = false;
    	
        if (DEBUG) FileLogger.debug("HttpConnectorBase", "init tunnel API now...");
        TunnelCenter.destroy();
        if (keyType > 0) {
        	mTunnelCenter = TunnelCenter.init(keyType);
        } else if (keyData != null) {
        	mTunnelCenter = TunnelCenter.init(keyData);
        } else if (DEBUG) {
        	FileLogger.error("HttpConnectorBase", "illegal AES key " + keyType + ": " + keyData);
        }
        mTunnelCenter.setListener(new TunnelCenter.DisconnectListener() {
			@Override
			public void onDisconnected(String uid, int localport) {
				// Disconnect events are ignored before the event thread is running or while no UID
				// connector is registered.
				if (!workOn || uidMap.isEmpty())
					return;
				
				if (!BackHandler.isValidUid(uid)) {
					if (DEBUG) FileLogger.error("HttpConnectorBase", "invalid UID " + uid + " found in tunnel shutdown event!");
					return;
				}
				
				Object obj;
				synchronized(uidMap) {
					obj = uidMap.get(uid);
				}
				if (obj == null) {
					if (DEBUG) FileLogger.warn("HttpConnectorBase", uid + " removed before tunnel disconnection.");
					return;
				}
				
				// A uidMap value is either one connector or a list of connectors sharing the UID;
				// every one of them drops the tunnel on that local port.
				if (obj instanceof BackHandler) {
					BackHandler hb = (BackHandler)obj;
					hb.removeTunnel(localport);
				} else {
					ArrayList<?> list = (ArrayList<?>)obj;
					for (Object item : list) {
						BackHandler hb = (BackHandler)item;
						hb.removeTunnel(localport);
					}
				}
			}
        });
 
    	if (DEBUG) FileLogger.debug("HttpConnectorBase", "init proc thread now...");
        mHandlerThread = new Thread() {
            @Override
            public void run() {
        		// workOn is set only once this thread runs, and mProcHandler is assigned inside
        		// it, so both stay unset until the thread starts.
        		workOn = true;
        		FileLogger.debug("HttpConnectorBase", "start HTTP event thread...");
                Looper.prepare();
                mProcHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                    	final LoginRequest event = (LoginRequest)msg.obj;
                    	// Alive checks get a thread each and may run in parallel; every other
                    	// event runs one at a time on the single worker thread below.
                    	final boolean isCheckAlive = event.hostUrl.equals("checkalive") ||
                    			event.hostUrl.equals("checkalivelist");

                    	if (!workOn) {
                    		return;
                    	}
                 
                    	// drop finished alive tasks when too many are kept
                    	synchronized(mCheckAliveTasks) {
                    		// Finished alive threads are pruned only once more than 10 are kept;
                    		// keys are collected first and removed afterwards, since removing
                    		// while iterating the key set would throw
                    		// ConcurrentModificationException.
                    		if (mCheckAliveTasks.size() > 10) {
                    			final ArrayList<LoginRequest> done = new ArrayList<LoginRequest>();
                    			for (LoginRequest key : mCheckAliveTasks.keySet()) {
                    				Thread thread = mCheckAliveTasks.get(key);
                    				if (thread != null && thread.isAlive())
                    					continue;
                    				done.add(key);
                    			}
                    			for (LoginRequest key : done) {
                    				mCheckAliveTasks.remove(key);
                    			}
                    		}
                    	}
         
                    	if (isCheckAlive) {
                        	// launch isAlive detection task
                    		Thread aliver = new Thread(new Runnable() {
                    			LoginRequest request = event;
                    			@Override
                    			public void run() {
                            		if (!workOn) {
                            			return;
                            		}
                            		if (DEBUG) FileLogger.debug("HttpConnectorBase", "alive thread " + request.hostUrl +
                            				" (" + (request.authorizer == null ? "NA" : request.authorizer.getDeviceTag()) + "): starts...");
                            		handleHttpEvent(request);
                            		if (DEBUG) FileLogger.debug("HttpConnectorBase", "alive thread " + request.hostUrl + 
                            				" (" + (request.authorizer == null ? "NA" : request.authorizer.getDeviceTag()) + "): done.");
                    			}
                    		});
                    		synchronized (mCheckAliveTasks) {
                    			mCheckAliveTasks.put(event, aliver);
                    		}
                    		aliver.start();
                    	} else {
                        	// launch queued event task
                    		if (currentProcTask == null || !currentProcTask.isAlive()) {
                    			currentProcTask = new Thread(new Runnable() {
                    				@Override
                    				public void run() {
                    					while(workOn) {
                    						LoginRequest current = null;
                    						synchronized (procEventQueue) {
                    							// Takes the first queued request that is not an
                    							// alive check; the worker ends as soon as no such
                    							// request is found.
                    							for (LoginRequest request : procEventQueue) {
                    								if (request.hostUrl.equals("checkalive") || 
                    										request.hostUrl.equals("checkalivelist"))
                    									continue;
                    								current = request;
                    								break;
                    							}
                    						}
                    						if (current == null)
                    							break;
                    						// Exposes the request being handled; cleared to null
                    						// when the worker loop ends.
                    						currentProcEvent = current;
                    						if (DEBUG) FileLogger.debug("HttpConnectorBase", "proc task " + current.hostUrl +
                    								" (" + (current.authorizer == null ? "NA" : current.authorizer.getDeviceTag()) + "): starts...");
                    						handleHttpEvent(current);
                    						if (DEBUG) FileLogger.debug("HttpConnectorBase", "proc task " + current.hostUrl + 
                    								" (" + (current.authorizer == null ? "NA" : current.authorizer.getDeviceTag()) + "): done.");
                    					}
                    					currentProcEvent = null;
                    				}
                    			});
                    			currentProcTask.start();
                    		}
                    	}
                        super.handleMessage(msg);
                    }
                };
                // Looper.loop blocks this thread until its looper quits.
                myLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        mHandlerThread.start();
    }

    public static final class Pair2 {
    	public final Object first;
    	public final Object second;
    	public Pair2(Object o1, Object o2) {
    		first = o1;
    		second = o2;
    	}
    }

    /**
     * addr.path is the registration key; addr.scheme holds the UID, addr.host the DDNS host,
     * addr.fragment the port and addr.query the device name. Returns null for an empty key or when
     * a new connector cannot be built.
     */
    protected static BackHandler getInstance(ServerAddress addr, KeyValuePair profile) {
    	if (addr == null || addr.path == null || addr.path.isEmpty()) {
            if (DEBUG) FileLogger.error("HttpConnectorBase", "cannot register HttpConnectorBase with empty key (" + (addr == null ? "null" : addr.query) + ")!");
            return null;
        }
    	
    	final boolean isUid = TunnelCenter.isValidUid(addr.scheme);
    	final String ddns = HostUrlsBase.buildBaseUrl(addr.host);
    	BackHandler instance =  null;
    	synchronized(registrationMap) {
    		instance = registrationMap.get(addr.path);
    	}
    	if (instance == null) {
            // A new connector needs either a valid UID or a non-empty base URL, plus a valid
            // profile.
            if (!isUid && ddns.isEmpty()) {
            	if (DEBUG) FileLogger.error("HttpConnectorBase", "cannot register with empty profile!");
            	return null;
            }
            
            if (!KeyValuePair.isValidPair(profile)) {
            	if (DEBUG) FileLogger.info("HttpConnectorBase", "no creation of connector with invalid profile.");
            	return null;
            }
            
    		FileLogger.debug("HttpConnectorBase", "create instance for " + addr.scheme);
            instance = createConnector(addr, profile);
            if (instance == null) {
                if (DEBUG) FileLogger.error("HttpConnectorBase", "fail to create instance of HttpConnectorBase (" + addr.query + ")!");
                return null;
            }
            
            synchronized(registrationMap) {
            	registrationMap.put(addr.path, instance);
            }
            // Only UID connectors enter uidMap, which is what lets tunnel disconnect events reach
            // them.
            if (isUid) {
            	insertConnectorToUidmap(instance, false);
            }
    	} else {
    		if (DEBUG) FileLogger.info("HttpConnectorBase", "registered connector key=" + addr.path + " found.");
            boolean resetTunnel = false;
            
    		// An existing connector asked for with a different UID, host or port is reconnected to
    		// the new address instead of being replaced.
    		if (addr.scheme != null && !addr.scheme.isEmpty() && !instance.mUID.equals(addr.scheme)) {
    			if (DEBUG) FileLogger.warn("HttpConnectorBase", "connector ("+ instance.mUID + ") query with mismatched UID (" + addr.scheme + ")");
    			resetTunnel = true;
    		}

    		// port2 stays 0 when the fragment is missing or not a number, and 0 disables the port
    		// comparison.
    		int port2 = 0;
			try {
				port2 = Integer.parseInt(addr.fragment);
			} catch (Exception e) {}

    		// Ignores one trailing slash, so a stored "host/" equals a queried "host".
    		String mDDNS = instance.mDDNS;
    		if (mDDNS.endsWith("/"))
    			mDDNS = mDDNS.substring(0, mDDNS.length() - 1);
    		
			if ((addr.host != null && !addr.host.isEmpty() && !mDDNS.equals(addr.host)) || 
				(port2 > 0 && instance.mHostPort != port2)) {
				if (DEBUG) FileLogger.warn("HttpConnectorBase", "connector ("+ instance.mDDNS + ":" + instance.mHostPort + ") query with mismatched host (" 
						+ addr.host + ":" + addr.fragment + ")");
				resetTunnel = true;
			}

			if (resetTunnel) {
				instance.reconnectDevice(addr.scheme, addr.host, addr.fragment);
			}
			
			if (profile != null && profile.key != null && profile.value != null) {
				if(instance.updateLoginProfile(profile.key, profile.value, true)) {
					if (DEBUG) FileLogger.info("HttpConnectorBase", "login profile changed, re-login later... (" + profile.key + ")");
				}
			}
			
			if (addr.query != null && !instance.mName.equals(addr.query)) {
				if (DEBUG) FileLogger.info("HttpConnectorBase", "device name changed, update it now... (" + addr.query + ")");
				instance.mName = addr.query;
			}
    	}
    	
    	return instance;
    }
    
    /**
     * Picks the first free key among "dummy", "dummy-1", "dummy-2", ...; 9091 is used with SSL and
     * 9090 without.
     */
    protected static BackHandler getDummyInstance(boolean useSsl) {
    	String dummyKey = "";
    	synchronized (registrationMap) {
    		int count = 0;
    		while (true) {
    			dummyKey = (count == 0 ? "dummy" : "dummy-" + count);
    			BackHandler hb = registrationMap.get(dummyKey);
    			if (hb == null)
    				break;
    			count++;
    		}
    	}
    	ServerAddress server = new ServerAddress(null, null, "" + (useSsl ? 9091 : 9090), dummyKey, null);
    	
    	BackHandler hc = createConnector(server, null);
    	synchronized(registrationMap) {
    		// Registered under the connector's own mID rather than under dummyKey.
    		registrationMap.put(hc.mID, hc);
    	}
    	
    	// The first dummy skips pruning; each later one drops every registered connector whose
    	// agent has been released.
    	if (!hasDummy)
    		hasDummy = true;
    	else {
    		synchronized(registrationMap) {
    			final ArrayList<BackHandler> inactive = new ArrayList<BackHandler>();
	    		for (BackHandler hb : registrationMap.values()) {
	    			if (TransmitAgent.isAgentReleased(hb))
	    				inactive.add(hb);
	    		}
	    		for (BackHandler item : inactive) {
	    			registrationMap.values().remove(item);
	    		}
    		}
    	}
    	
    	if (DEBUG) FileLogger.info("HttpConnectorBase", "create dummy connector: " + hc.mID);
    	
    	return hc;
    }
    
    protected static boolean isDummy(BackHandler hb) {
    	return hb != null && isDummyId(hb.mID);
    }
    
    private static boolean isDummyId(String id) {
    	// Prefix match, so "dummy-3" also counts; id must be non-null.
    	return id.startsWith("dummy");
    }

    protected static void releaseAll() {
    	// Does nothing until the event thread has started.
    	if (!workOn) return;
    	// Connectors are copied under the lock and released outside it; with none registered,
    	// releaseInstance is still called once with null.
    	ArrayList<BackHandler> temp = new ArrayList<BackHandler>();
    	synchronized(registrationMap) {
	    	for (BackHandler connector : registrationMap.values()) {
	    		temp.add(connector);
	    	}
    	}
    	
    	if (temp.size() > 0) {
    		for (BackHandler connector : temp) {
    			releaseInstance(connector, true);
    		}
    	} else {
    		releaseInstance(null, true);
    	}
    	
    	// release generic worker resources
    	TransmitAgent.shutdown();
    }

    public static String parseDdnsUrl(String ddns) {
    	return HostUrlsBase.buildBaseUrl(ddns);
    }

    public final boolean hasValidDdns() {
    	// A host counts only together with a positive port; mDDNS must be non-null.
    	return mHostPort > 0 && !mDDNS.isEmpty();
    }
    
    private void resetLinkType() {
    	// Only UID_IP is reset: to UID without a direct host, otherwise to UID_DDNS.
    	if (mLinkType == LinkType.UID_IP) {
    		mLinkType = mDirectAccessHost == null ? LinkType.UID : LinkType.UID_DDNS;
    	}
    }
    
    /**
     * Order matters: resetLinkType reads mDirectAccessHost, so it must run before the
     * direct-access fields are cleared below, or a UID_IP link would always fall back to UID.
     */
    protected final void resetConnection() {
    	clearLoginStatus(false);
    	
    	resetLinkType();
    	if (TunnelCenter.needsTunnel(mUID))
    		stopTunnel();
    	
    	if (mDirectAccessHost != null) {
    		mDirectAccessHost = null;
    		mDirectAccessPort = -1;
    		mPortmap = null;
    	}
    }
    
    public final String getToken() {
        return (mToken == null ? "" : mToken);
    }

    public final String getModelName() {
        return (mModelName == null ? "" : mModelName);
    }

    /**
     * A non-empty uid compares UIDs only; otherwise the hosts are compared ignoring one trailing
     * slash, and a null ddns never matches.
     */
    public final boolean isSameProfile(String uid, String ddns) {
    	if (uid != null && uid.length() != 0) {
    		return uid.equals(mUID);
    	}
    	// compare hosts without a trailing slash
    	String host = mDDNS.endsWith("/") ? mDDNS.substring(0, mDDNS.length() - 1) : mDDNS;
    	if (ddns != null && ddns.endsWith("/")) {
    		ddns = ddns.substring(0, ddns.length() - 1);
    	}
    	return ddns != null && ddns.equals(host);
    }
    
    @Override
    public boolean isLoginError(boolean isReSync) {
        LoginMode currentMode;
        // Resync and read share the lock, so the mode returned is the one just resynced.
        synchronized (mLoginMode) {
    		if (isReSync) {
    			mLoginMode.level = resyncLoginStatus(mTxAgent);
    		}
    		currentMode = mLoginMode.level;
    	}
    	if (DEBUG) FileLogger.debug("HttpConnectorBase", getDeviceName() + " (" + getDeviceId() + ")  isLoginError: login mode=" + getLoginModeString(currentMode));

        return isLoginError(currentMode);
    }

    @Override
    public boolean onLoginError(LoginRequest lci, boolean skipCheck) {
        if (lci == null || lci.authorizer == null)
            return false;

        // No relogin when the API host validates (unless skipCheck) or the request can already
        // proceed.
        if ((!skipCheck && validateApiHost(lci, true)) || lci.canProceed()) {
            return false;
        }
        
        return relogin(lci);
    }

    @Override
    public boolean isDeviceAlive() {
    	return isAlive();
    }
    
    @Override
    public boolean isDeviceLoggedIn(boolean silent) {
    	return isLoggedIn(silent);
    }
    
    @Override
    public boolean sendHttpRequest(final String edi, final String username, final String password, final String body,
                                   int cf, int cr, int ct, boolean isPost) {
    	return mTxAgent.sendRequestDetailed(edi, username, password, body, cf, cr, ct, isPost);
    }

    @Override
    public void waitForHttpResponse(String edi) {
    	mTxAgent.cancelRequest(edi);
    }
    
    @Override
    public boolean stopHttpRequest(String edi) {
    	return mTxAgent.finishRequest(edi);
    }

    @Override
    public String getHttpResult(String edi) {
    	return mTxAgent.getResult(edi);
    }
    
    @Override
    public String getHttpResponseData() {
    	String d = mTxAgent.getResponseData(mTxAgent.getCurrentRequest());
        return (d == null ? "" : d);
    }
    
    public String getCurrentRequestType() {
    	if (mTxAgent.isRequesting()) {
    		return mTxAgent.getCurrentRequest();
    	} else 
    		return "";
    }

    @Override
    public void cancelHttpRequest(String edi) {
    	mTxAgent.clearResponse(edi);
    }

    @Override
    public String getDeviceId() {
    	return mID;
    }

    @Override
    public String getDeviceTag() {
    	return getDeviceName();
    }

    @Override
    public HostUrlsBase getHostUrls() {
    	return mHostUrls;
    }

    @Override
    public String getLoginTag() {
    	return login_tag;
    }

    public String getLoginResultTag() {
    	return getLoginTag() + "Result";
    }
    
    @Override
    public Object getHttpResultObject() {
    	return mTxAgent.result;
    }

    @Override
    public boolean verifyApiHost(final LoginRequest lci, boolean forceUpdate, boolean isCheckAlive) {
    	if (isCheckAlive) {
    		return validateApiHost(lci, forceUpdate);
    	}
		
    	// With fake results every host passes without any check.
    	if (TransmitAgent.useFakeResults)
    		return true;
    	
        if (!forceUpdate) {
        	// test login state
            if (isLoggedIn(false)) {
            	final String host = mHostUrls.getHostWithPort();
            	// A logged-in UID connector whose host is not the loopback address is not on a
            	// tunnel, so its link type is corrected to UID_IP or IP_DNS.
            	if (getLinkType() == LinkType.UID && !host.contains("127.0.0.1")) {
            		if (DEBUG) FileLogger.info("HttpConnectorBase", getDeviceName() + " is logged in with IP/DNS (" + host + ") in type UID, correct it now...");
            		mLinkType = isSenaoUid(mUID) ? LinkType.UID_IP : LinkType.IP_DNS;
            	}
            	// login was previously successful
            	if (mTunnelCenter != null) {
                	// A NAT type that needs a relay is reported as RESTRICTED rather than ONLINE.
                	mAliveStatus = mTunnelCenter.needsRelay(mNatType) ? AliveStatus.RESTRICTED : AliveStatus.ONLINE;
            	} else {
                	mAliveStatus = AliveStatus.ONLINE;
                }
        	}
        	// Without forceUpdate, any already known alive status is accepted without contacting
        	// the device.
        	if (mAliveStatus != AliveStatus.UNKNOWN) {
        		if (DEBUG) FileLogger.debug("HttpConnectorBase", "verify API host: alive status=" + getAliveStatusString(mAliveStatus));
        		return true;
        	}
        }
        
        if (!TunnelCenter.isValidUid(mUID)) {
        	// IP
        	if (mLinkType != LinkType.IP_DNS)
    			mLinkType = LinkType.IP_DNS;
        	if (DEBUG) FileLogger.debug("HttpConnectorBase", "verify with IP-DNS host: " + mDDNS + " (" + mHostPort + ")");
        	HostUrlsBase.ParsedAddress pa = HostUrlsBase.parseAddress(mDDNS, null, -1);
        	mHostUrls.initApiHost(mDDNS);
        	if (mHostUrls.port <= 0) {
        		// Port fallback order: mHostPort, then a port parsed from mDDNS, then the default
        		// for the SSL setting.
        		mHostUrls.port = mHostPort > 0 ? mHostPort : (pa != null && pa.port > 0 ? pa.port : HostUrlsBase.portForSsl(mHostUrls.useSsl));
        	}
        	if (mHostPort <= 0)
        		mHostPort = mHostUrls.port;
        	// SSL is on only when the port is exactly 9091.
        	mHostUrls.useSsl = (mHostPort == 9091 ? true : false);
        	int[] ports = mHostUrls.getSupportedTypes();
        	for (int i=0; i<ports.length; i++ ) {
        		if (ports[i] <= 0 || 
        			ports[i] == 9091 ||
        			ports[i] == 9090 ||
        			ports[i] == mHostUrls.port ||
        			pa == null)
        			continue;
        		mHostUrls.setUrl(ports[i], pa.scheme + "://" + pa.host + ":" + ports[i]);
        	}
        	if (DEBUG) FileLogger.debug("HttpConnectorBase", "update IP-DNS host: " + mHostUrls.getHostWithPort());
        	// IP/DNS hosts are only prepared here, never reported as verified.
        	return false;
        }
        
        // A UID connector reached any other way than through the tunnel is not verified here.
        if (mLinkType != LinkType.UID) {
        	if (DEBUG) FileLogger.debug("HttpConnectorBase", "skip verify host without tunnel.");
        	return false;
        }
        
    	// test tunnel alive
        mErrorCode = -1;
        mErrorMsg = null;
        // Polls the tunnel every 300 ms until the device check succeeds, the request may proceed
        // without it, or the tunnel center is no longer alive; an interrupted sleep also ends the
        // wait.
        while (!mTunnelCenter.checkDeviceAlive(mUID, 
        		(mHostUrls.useSsl ? 9091 : 9090), mTunnelResultHandler) &&
        		!lci.canProceed() && 
        		isTunnelCenterAlive()) {
        	// wait until tunnel is alive
        	try {
				Thread.sleep(300);
			} catch (Exception ex) {
				FileLogger.logException("HttpConnectorBase", ex);
				break;
			}
        	if (lci.canProceed() || !isTunnelCenterAlive())
        		break;
        }
        // When waiting stopped because the request can proceed, the pending DEVICE_ONLINE request
        // for this UID is cancelled while the tunnel center is still up.
        if (lci.canProceed() && isTunnelCenterAlive())
        	mTunnelCenter.cancelIfMatch(mUID, TunnelCenter.RequestType.DEVICE_ONLINE);
        
        // A status still UNKNOWN after the wait becomes ERROR, so the check always leaves a
        // definite status; only ONLINE and RESTRICTED count as success.
        if (mAliveStatus == AliveStatus.UNKNOWN) {
        	mAliveStatus = AliveStatus.ERROR;
        }
        
        return mAliveStatus == AliveStatus.ONLINE || mAliveStatus == AliveStatus.RESTRICTED;
    }
}

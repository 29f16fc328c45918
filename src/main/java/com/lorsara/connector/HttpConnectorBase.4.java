package com.lorsara.connector;

import android.os.Handler;
import com.lorsara.log.FileLogger;
import com.lorsara.connector.TransferAgent.PayloadCipher;
import com.lorsara.core.connector.TunnelCenter.RequestType;
import com.lorsara.core.connector.TunnelCenter.TunnelListResultHandler;
import com.lorsara.core.connector.TunnelCenter.TunnelResult;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class HttpConnectorBase implements HttpClient2, LoginListener, TransferAgent.SocketFactoryProvider {

	static boolean DEBUG;
	
	public static enum AliveStatus {
		UNKNOWN, // initial state
		ERROR, // error on last check
		OFFLINE, // last check shows off-line status
		RESTRICTED, // last check shows on-line status, but the NAT type needs a relay
		ONLINE, // last check shows on-line status
	}

	
	public static enum LinkType {
		IP_DNS,
		UID, // tunneling
		UID_IP,
		UID_DDNS,
		UID_LAN, // LAN mode
	}
	
	public static enum LoginMode {
		UNKNOWN,
		ERROR,
		GUEST,
		ADMIN,
	}
	
	public static class ConnectorStatus {
		public final HttpConnectorBase connector;
		public final AliveStatus status;
		
		public ConnectorStatus(HttpConnectorBase connector, AliveStatus status) {
			this.connector = connector;
			this.status = status;
		}
	}
	
	/**
	 * Python style tuple.
	 *
	 */
	public static final class Pair2 {
		public final Object first;
		public final Object second;
		
		public Pair2(Object first, Object second) {
			this.first = first;
			this.second = second;
		}
	}
	
	/**
	 * A value paired with a flag.
	 *
	 */
	public static final class Flagged {
		public final Object value;
		public final boolean flag;
		
		public Flagged(Object value, boolean flag) {
			this.value = value;
			this.flag = flag;
		}
	}
	
	public static class CheckResult {
		public final Object payload;
		public final int code;
		public final int port;
		public String message;
		
		CheckResult(int code, Object payload, int port) {
			this.payload = payload;
			this.code = code;
			this.port = port;
			this.message = null;
		}
		
		CheckResult(int code, Object payload, int port, String message) {
			this.payload = payload;
			this.code = code;
			this.port = port;
			this.message = message;
		}
	}
	
	
	
	/**
	 * Maps a UID to one connector or an ArrayList of them. Reads lock on the map itself.
	 */
	private static final HashMap<String,Object> uidMap = new HashMap<String,Object>();
	
	private static TunnelCenter mTunnelCenter = null; 
	private static boolean workOn = false;
	private static HostConfigListener mDeviceCheckAliveListener = null;
	private static TunnelListResultHandler mCheckAliveListResultHandler = null;
	private static PayloadCipher myEncryptionHandler = null;
	private static String mSubclassName = null;
	
	
	/**
	 * Cancels the alive checks and notifies the check-alive listener, if work is on.
	 */
	protected static void cancelAliveChecksBackground() {
		// Does nothing unless work is on.
		if (!workOn) return;

		cancelAliveChecks();
		if (mDeviceCheckAliveListener!=null) {
			mDeviceCheckAliveListener.onConfigReady();
		}
	}
	
	protected boolean login(final Object authorizer,
			String user, String pass, String path, Handler handler, int timeout) {
		// Login is refused until a subclass has registered.
		if (mSubclassName == null) {
			FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
			return false;
		}
		
		if (!isAlive()) return false;
		
		if (DEBUG) FileLogger.debug("HttpConnectorBase", "send request to login...("+getDeviceName()+")");
		
		// A new login drops the previously cached login request.
		mLoginRequestCache = null;
		mLoginPath = path;
		return requestProc(new LoginRequest(getLoginTag(), path,
				getLoginRequestJson(user, pass),
				true, handler, timeout, null, this, authorizer) {

			@Override
			public void onStart() {
				if (HttpConnectorBase.this.validateApiHost(this, true)) {
					loggedIn = true;
					// cancelled holds the logged-in state here, not a cancellation.
					cancelled = HttpConnectorBase.this.isLoggedIn(false);
				}
			}

			@Override
			public Object getResult() {
				cancelled = HttpConnectorBase.this.isLoggedIn(true);
				
				if (cancelled) {
					if (TunnelCenter.isTunnelUid(mUID)) {
						// NAT type comes from the tunnel center only for tunnel UIDs, otherwise
						// -1.
						mNatType = mTunnelCenter.getRemoteNatType(mUID);
						if (DEBUG) FileLogger.debug("HttpConnectorBase", "NAT type:--------------- "+mNatType);
					} else {
						mNatType = -1;
					}
					if (mTunnelCenter==null) {
						mAliveStatus = AliveStatus.ONLINE;
					} else {
						mAliveStatus = mTunnelCenter.needsRelay(mNatType)?
								AliveStatus.RESTRICTED : AliveStatus.ONLINE;
					}
					
					if (DEBUG) {
						FileLogger.debug("HttpConnectorBase", mUID+" alive status:------------- "+mAliveStatus);
					}
				} else {
					// A failed login resets the link type.
					resetLinkType();
				}
				
				// The result is a Boolean, or a Pair2 of extra and that Boolean when extra is set.
				return extra==null?cancelled : new Pair2(extra, cancelled);
			}
		});
	}
	
	private boolean setupTunnel(int[] devPorts, LoginRequest request) {
		// Only the UID link type with a valid UID needs a tunnel. Everything else passes.
		if (mLinkType!=LinkType.UID) return true;
		
		if (!TunnelCenter.isValidUid(mUID)) return true;
		
		if (DEBUG) FileLogger.debug("HttpConnectorBase", "setup tunnel now ("+mUID+")...");
		
		// start tunnel 
		TunnelResult result;
		// Retries every 300 ms while the result is UNKNOWN. It stops once the request can proceed,
		// the tunnel center is inactive, or the sleep is interrupted.
		do {
			result = mTunnelCenter.startTunnel(mUID, devPorts, null);
			if (result != TunnelResult.UNKNOWN || request.canProceed() || !isTunnelCenterAlive()) {
				break;
			}
			try {
				Thread.sleep(300);
			} catch (Exception e) {
				FileLogger.logException("HttpConnectorBase", e);
				break;
			}
		} while (!request.canProceed() && isTunnelCenterAlive());
		// If the request can proceed while the center is still active, a pending CONNECTION
		// request for this UID is cancelled.
		if (request.canProceed() && isTunnelCenterAlive()) {
			mTunnelCenter.cancelIfMatch(mUID, RequestType.CONNECTION);	
		}
		
		
		if (result==TunnelResult.CONNECTED) {
			if (mLinkType!=LinkType.UID&&DEBUG) FileLogger.error("HttpConnectorBase", "ERROR link type ("+
												getLinkTypeString()+") mismatched when tunneling "+devPorts[0]+" for "+mUID);
			for (int dport:devPorts) {
				int aport = mTunnelCenter.getMappedPort(mUID, dport);
				if (DEBUG) FileLogger.debug("HttpConnectorBase", "set url ("+dport+"): tunneling port="+aport);
				if (aport > 0) {
					// A tunneled port is reached through the loopback address. A mapped port of 0
					// or less clears that URL.
					mHostUrls.setUrl(dport, mHostUrls.getScheme(dport)+"://127.0.0.1:"+aport);
				} else {
					mHostUrls.setUrl(dport, null);
				}
			}
		} else if (result==TunnelResult.IGNORED) {
			// lan mode
			if (mLinkType!=LinkType.UID_LAN&&DEBUG) FileLogger.error("HttpConnectorBase", "ERROR link type ("+
					getLinkTypeString()+") mismatched when tunneling "+devPorts[0]+" for "+mUID);
			for (int dport:devPorts) {
				// IGNORED means LAN mode: the device is reached at mLanHost on its own port.
				mHostUrls.setUrl(dport, mHostUrls.getScheme(dport)+"://"+mLanHost+":"+dport);
			}
		} else {
			if (DEBUG) FileLogger.error("HttpConnectorBase", "ERROR link type ("+
					getLinkTypeString()+") mismatched when "+mUID+" tunneling "+devPorts[0]);
			// Only UNKNOWN and BROKEN report failure. Other results leave the URLs untouched and
			// return true.
			return result!=TunnelResult.UNKNOWN&&result!=TunnelResult.BROKEN;
		}
		
		return true;
	}
	

	public static boolean isTunnelCenterAlive() {
		// No tunnel center counts as not alive.
		return mTunnelCenter==null?false:mTunnelCenter.isActive();
	}
	
	public static boolean resetLocalNatType() {
		// Returns false when there is no tunnel center to reset.
		if (mTunnelCenter==null) return false;
		
		mTunnelCenter.resetNatType();
		return true;
	}
	
	public static boolean validateLocalNatType(boolean force) {
		return mTunnelCenter==null?false:mTunnelCenter.validateNatType(force);
	}
	


	private static void prepareTunnelHandlers() {
		if (myEncryptionHandler == null) {
			myEncryptionHandler = new PayloadCipher() {
				@Override
				public String encrypt(String plain) {
					// null stays null. With no active tunnel center the result is an empty string.
					return plain==null? null : (
							mTunnelCenter==null||!mTunnelCenter.isActive()?"" : mTunnelCenter.encrypt(plain)
							);
				}
				
				@Override
				public String decrypt(String plain) {
					return plain==null? null : (
							mTunnelCenter==null||!mTunnelCenter.isActive()?"" : mTunnelCenter.decrypt(plain)
							);
				}
			};
		}
		
		if (mCheckAliveListResultHandler == null) {
			mCheckAliveListResultHandler = new TunnelListResultHandler() {
				@SuppressWarnings("unchecked")
				@Override
				public void onDeviceListChecked2(String[] uidList, final TunnelResult[] results, final int[] natTypes,
						final String[] domainList, final String[] portList) {
					if (uidList == null) {
						if (DEBUG) FileLogger.error("HttpConnectorBase", "illegal check alive callback!");
						return;
					}
					
					// Keeps the first index of each UID, so a UID listed twice is handled once,
					// from its first entry.
					final HashMap<String,Integer> uidInds = new HashMap<String,Integer>();
					for (int i=0; i<uidList.length; i++) {
						if (!uidInds.containsKey(uidList[i])) uidInds.put(uidList[i], i);
					}
					for (int i=0; i<uidList.length; i++) {
						// Later duplicates are skipped and their results are ignored.
						if (uidInds.get(uidList[i]) != i) {
							if (DEBUG) FileLogger.debug("HttpConnectorBase", "duplicated mapping in alive list ["+i+"] for "+
														uidList[i]+", op aborted.");
							continue;
						}

						final int ii = i;
						// A missing or too short results array counts as UNKNOWN for this entry.
						final TunnelResult result = results==null||results.length<=i?TunnelResult.UNKNOWN:results[i];
						Object mConnectors = null;
						synchronized (uidMap) {
							mConnectors = uidMap.get(uidList[i]);
						}
						if (mConnectors == null) {
							FileLogger.error("HttpConnectorBase", uidList[i]+" is dead!");
						} else {
							ArrayList<HttpConnectorBase> connectors = null;
							// A uidMap value is either one connector or an ArrayList of connectors
							// sharing the UID. The first one is the primary, and the others copy
							// its outcome.
							if (mConnectors instanceof HttpConnectorBase) {
								(connectors=new ArrayList<HttpConnectorBase>()).add((HttpConnectorBase)mConnectors);
							} else {
								connectors = (ArrayList<HttpConnectorBase>)mConnectors;
							}
							
							for (HttpConnectorBase mConnector:connectors) {
								mConnector.mDirectAccessHost = null;
								if (mConnector.mPortmap!=null) mConnector.mPortmap.clear();
								else mConnector.mPortmap = new HashMap<Integer,Integer>();
								// natTypes is read only for a known result, so it may be null when
								// every result is UNKNOWN.
								mConnector.mNatType = result==TunnelResult.UNKNOWN?-1 : natTypes[ii];
							}
							HttpConnectorBase mConnector = connectors.get(0);
							
							// "break checked" skips the alive-status update below. A plain break
							// falls through to the relay check.
							checked: {
								switch (result) {
								case DEVICE_ALIVE_ONLINE:
									break;
								case DEVICE_NOTALIVE:
									mConnector.mAliveStatus = AliveStatus.OFFLINE;
									for (int c=1; c<connectors.size(); c++) connectors.get(c).mAliveStatus = AliveStatus.OFFLINE;
									break checked;
								case DEVICE_ALIVE_DIRECT_ONLY: {
									if (DEBUG) FileLogger.debug("HttpConnectorBase", "set direct access host IP and port map for "+mConnector.getDeviceUid()+"...");
									
									final boolean mk = mConnector.mLinkType==LinkType.UID_DDNS && mConnector.mDirectAccessHost!=null;
									if (domainList!=null && domainList[i]!=null && domainList[i].length()>0) {
										if (mk&&mConnector.isLoggedIn(false)) {
											mConnector.clearLoginStatus(false);
										}

										mConnector.mPortmap = (portList==null||portList[i]==null) ? null
												: parsePortPairs(portList[i]);

										for (int c=1; c<connectors.size(); c++) {
											HttpConnectorBase mSubConnector = connectors.get(c);
											if (mk&&mSubConnector.isLoggedIn(false)) {
												mSubConnector.clearLoginStatus(false);
											}
											if (mConnector.mPortmap == null) {
												mSubConnector.mPortmap = null;
											} else {
												if (mSubConnector.mPortmap == null) {
													mSubConnector.mPortmap = new HashMap<Integer,Integer>();
												} else {
													mSubConnector.mPortmap.clear();
												}
												for (Integer localPort:mConnector.mPortmap.keySet()) {
													try {
														mSubConnector.mPortmap.put(localPort.intValue(),
																mConnector.mPortmap.get(localPort).intValue());
													} catch (Exception e) {}
												}
											}
										}
									}

									// Without a port map there is nothing to route directly, so
									// only the alive status is set.
									if (mConnector.mPortmap==null || mConnector.mPortmap.isEmpty()) break;
									
									final int[] urlPorts = mConnector.mHostUrls.getSupportedTypes();
									final int[] portMapArray = new int[urlPorts.length];
									for (int ti=0; ti<portMapArray.length; ti++) {
										// Types that are not positive or have no positive mapping
										// get -1, so later loops clear their URL.
										Integer mPort = urlPorts[ti] <= 0 ? null : mConnector.mPortmap.get(urlPorts[ti]);
										portMapArray[ti] = mPort==null||mPort.intValue()<=0?-1 : mPort.intValue();
									}
									// Keys come in HashMap order, so which port a guess picks is
									// not fixed.
									final int[] mappedPorts = new int[mConnector.mPortmap.keySet().size()];
									int ti = 0;
									for (Integer port:mConnector.mPortmap.keySet()) {
										mappedPorts[ti++] = port.intValue();
									}
									
									if (domainList[i]!=null && !mConnector.mTunnelOnly) {
										// Tries 9091 with SSL and 9090 without, then
										// HostUrlsBase.portForSsl, then the first mapped port that
										// is not a supported URL type. If all fail, dport stays -1
										// and no URL is rewritten.
										int dport = mConnector.mHostUrls.useSsl ? 9091:9090;
										if (!mConnector.isLoggedIn(false)) mConnector.mLinkType = LinkType.UID_DDNS;
										mConnector.mDirectAccessHost = domainList[i];
										Integer mPort = mConnector.mPortmap.get(dport);
										if (mPort==null||mPort.intValue()<=0) {
											if (DEBUG) FileLogger.warn("HttpConnectorBase", "cannot get mapped port for "+dport+", try alt...");
											if (dport != HostUrlsBase.portForSsl(mConnector.mHostUrls.useSsl)) {
												mPort = mConnector.mPortmap.get(HostUrlsBase.portForSsl(mConnector.mHostUrls.useSsl));
												dport = mPort==null||mPort.intValue()<=0 ?
															-1 : HostUrlsBase.portForSsl(mConnector.mHostUrls.useSsl);
											} else {
												dport = -1;
											}
											if (dport<=0) {
												if (DEBUG) FileLogger.warn("HttpConnectorBase", "still cannot get mapped port for "+
														HostUrlsBase.portForSsl(mConnector.mHostUrls.useSsl)+", try to guess...");
												for (int gport:mappedPorts) {
													if (!mConnector.mHostUrls.isSupported(gport)) {
														if (DEBUG) FileLogger.warn("HttpConnectorBase", "guess mapped port is "+gport+"...");
														dport = gport;
														mPort = mConnector.mPortmap.get(gport);
														break;
													}
												}
											}
										}
										mConnector.mDirectAccessPort = dport;
										if (dport>0) {
											// URLs are rewritten only when not logged in, so a
											// live session keeps the host it logged in with.
											if (!mConnector.isLoggedIn(false)) {
												mConnector.mHostUrls.setApiHost(
														mConnector.mHostUrls.getScheme(dport)+"://"+
																domainList[i]+":"+mPort+"/");
												for (ti=0; ti<urlPorts.length; ti++) {
													// 9090 and 9091 are served through the API host set
													// above.
													if ( urlPorts[ti]==9091 || urlPorts[ti]==9090 ) continue;
													if (portMapArray[ti]>0) {
														mConnector.mHostUrls.setUrl(urlPorts[ti],
																mConnector.mHostUrls.getScheme(urlPorts[ti])+"://"+
																	domainList[i]+":"+portMapArray[ti]);
													} else {
														mConnector.mHostUrls.setUrl(urlPorts[ti], null);
													}
												}
											}

											for (int c=1; c<connectors.size(); c++) {
												HttpConnectorBase mSubConnector = connectors.get(c);
												mSubConnector.mDirectAccessHost = mConnector.mDirectAccessHost;
												mSubConnector.mDirectAccessPort = mConnector.mDirectAccessPort;
												// Sub connectors get the same map object, not a
												// copy.
												mSubConnector.mPortmap = mConnector.mPortmap;
												if (!mSubConnector.isLoggedIn(false)) {
													mSubConnector.mLinkType = LinkType.UID_DDNS;
													mSubConnector.mHostUrls.setApiHost(mConnector.mHostUrls.getHostWithPort());
													for (ti=0; ti<urlPorts.length; ti++) {
														// Skips the API port, which the API host already
														// covers.
														if (urlPorts[ti] == dport) continue;
														if (portMapArray[ti]>0) {
															mSubConnector.mHostUrls.setUrl(urlPorts[ti], mConnector.mHostUrls.getUrl(urlPorts[ti]));
														} else {
															mSubConnector.mHostUrls.setUrl(urlPorts[ti], null);
														}
													}
												}
											}
										}
									}
									break;
								}
								default:
									// Any other result counts as an error and drops the login
									// state of every connector for the UID.
									mConnector.mAliveStatus = AliveStatus.ERROR;
									if (DEBUG) FileLogger.debug("HttpConnectorBase", uidList[i]+" reset login mode and result.");
									mConnector.clearLoginStatus(false);
									for (int c=1; c<connectors.size(); c++) {
										HttpConnectorBase subConnector = connectors.get(c);
										subConnector.clearLoginStatus(false);
										subConnector.mAliveStatus = AliveStatus.ERROR;
									}
									break checked;
								}
								
								// both DEVICE_ALIVE_ONLINE and DEVICE_ALIVE_DIRECT_ONLY may come here.
								if (mTunnelCenter.needsRelay(mConnector.mNatType)) {
									mConnector.mAliveStatus = AliveStatus.RESTRICTED;
								} else {
									mConnector.mAliveStatus = AliveStatus.ONLINE;
								}
								for (int c=1; c<connectors.size(); c++) {
									connectors.get(c).mAliveStatus = mConnector.mAliveStatus;
								}
							}
							
							// Every connector for the UID is told, whatever the outcome.
							for (HttpConnectorBase mSubConnector:connectors) {
								mSubConnector.onCheckAliveResult();
							}
							
						}
					}
				}
			};
		}
	}
	
	
	private static boolean checkDeviceAliveList(LoginRequest request, String[] uids) {
		if (mSubclassName == null) {
			FileLogger.error("HttpConnectorBase", "ERROR no subclass registration!");
			return false;
		}

		boolean ok = false;
		do {
			// Retries every 300 ms until the center accepts the list, the request can proceed, or
			// the center goes inactive. Only acceptance returns true.
			if (mTunnelCenter.checkListAlive(uids, mCheckAliveListResultHandler)) {
				ok = true;
				break;
			} else if (request.canProceed() || !isTunnelCenterAlive()) {
				break;
			}
			try {
				Thread.sleep(300);
			} catch (Exception e) {
				FileLogger.logException("HttpConnectorBase", e);
				break;
			}
		} while (!request.canProceed() && isTunnelCenterAlive());
		// An accepted or pending list check is withdrawn once the request can proceed.
		if (request.canProceed() && isTunnelCenterAlive()) {
			mTunnelCenter.cancelListCheck(uids);
		}
		return ok;
	}
	
	
	protected boolean validateApiHost(LoginRequest request, String loginRequestCache, boolean force) {
		// The cache is stored before validation so that validateApiHost(request, force) can use
		// it.
		this.mLoginRequestCache = loginRequestCache;
		return validateApiHost(request, force);
	}
	
	
	
	private String mLoginRequestCache = null;


	protected HostUrlsBase mHostUrls = null;
	protected String mUID = null;
	protected LinkType mLinkType = null;
	protected String mLanHost = null;
	protected boolean mTunnelOnly = false;
	protected AliveStatus mAliveStatus = AliveStatus.UNKNOWN;
	/**
	 * -1 means the NAT type is unknown.
	 */
	protected int mNatType = -1;
	protected String mDirectAccessHost = null;
	protected HashMap<Integer,Integer> mPortmap = null;
	/**
	 * -1 means there is no direct access port.
	 */
	protected int mDirectAccessPort = -1;
	protected String mLoginPath = "";

	
}

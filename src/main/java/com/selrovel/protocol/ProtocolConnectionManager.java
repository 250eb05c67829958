/*
 * Coordinates one master connection, an optional backup master and a bounded list of slaver
 * connections, routing outgoing messages through two queues and matching responses to pending
 * requests by id. send registers each request in pendingRequests with a timeout or backup task and
 * then queues it. The IO engine pulls messages through pollMessage and reports back through
 * onSend, onMessage, onTransportConnected, onAuthed, onDisconnected and onConnectFailed.
 * Authentication runs as executor tasks using the stored auth or device token. A dropped
 * connection hands its unanswered requests back to the queues, which either retry them or fail
 * them, and listeners are notified through tasks on ioExecutor.
 */
package com.selrovel.protocol;

import android.os.SystemClock;

import com.selrovel.pack.common.Cast;
import com.selrovel.pack.common.CastFactory;
import com.selrovel.protocol.android.DeviceListener;
import com.selrovel.protocol.android.Extension;
import com.selrovel.protocol.android.ExtensionWrap;
import com.selrovel.protocol.android.LWP;
import com.selrovel.protocol.android.NetworkListener;
import com.selrovel.protocol.android.Reply;
import com.selrovel.protocol.android.TokenListener;
import com.selrovel.protocol.attribute.Attributes;
import com.selrovel.protocol.config.DeliveryRegModel;
import com.selrovel.protocol.config.ProtoConfigModel;
import com.selrovel.protocol.connection.AuthState;
import com.selrovel.protocol.connection.BioEngine;
import com.selrovel.protocol.connection.Connection;
import com.selrovel.protocol.connection.ConnectType;
import com.selrovel.protocol.connection.IoEngine;
import com.selrovel.protocol.connection.NioEngine;
import com.selrovel.protocol.core.Constants;
import com.selrovel.protocol.core.Message;
import com.selrovel.protocol.core.MessageID;
import com.selrovel.protocol.core.MessageQueue;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.lang.Callback;
import com.selrovel.protocol.log.LogScheduler;
import com.selrovel.protocol.log.Logger;
import com.selrovel.protocol.log.Logs;
import com.selrovel.protocol.log.PerfLogger;
import com.selrovel.protocol.network.NetworkStatus.NetworkState;
import com.selrovel.protocol.network.NetworkStatus.NetworkType;
import com.selrovel.protocol.push.CommandHandler;
import com.selrovel.protocol.push.PushDispatch;
import com.selrovel.protocol.schedule.RouterManager;
import com.selrovel.protocol.schedule.ScheduleEngine;
import com.selrovel.protocol.thread.Executor;
import com.selrovel.protocol.util.CryptoUtils;
import com.selrovel.protocol.util.ProtocolUtils;
import com.selrovel.protocol.util.StringUtils;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages the master, backup and slaver connections and the requests sent over them.
 */
public class ProtocolConnectionManager implements Attributes, BodyExecutor,
		Connection.MessageHandler, Connection.LifecycleListener,
		CommandHandler.Command {

    /**
     * Drops tokens, queues and pending requests, then closes connections with the RESET reason. It
     * opens nothing itself; start and a connected onNetworkChange are the paths here that open
     * connections again.
     */
    public void reconnect() {
        resetAll(Connection.RESET);
    }

    /**
     * Tracks the master connection only. It becomes CONNECTING when openConnection creates the
     * master, CONNECTED on its transport connect, AUTHED in onAuthed, and DISCONNECTED on master
     * disconnect or connect failure. Slaver and backup connections do not change it.
     */
    public enum ConnectState {
        DISCONNECTED(-1),
        CONNECTING(0),
        CONNECTED(1),
        AUTHED(2);

        /**
         * Numeric form of the state; DISCONNECTED is -1, so the connected states count up from 0.
         */
        public int code;

        ConnectState(int code) {
            this.code = code;
        }
    }

    /**
     * Kinds of listener event that NotifyTask fans out; NETWORKCONNECTED reaches only
     * NetworkListenerAdapter instances.
     */
    enum NotifyType {CONNECTED, DISCONNECTED, UNAVAILABLE, FAILED, NETWORKCONNECTED}

	Logger logger = Logs.getLogger();
	MessageQueue masterQueue = new MessageQueue();
	MessageQueue slaverQueue = new MessageQueue();
	/**
	 * Requests awaiting a response, keyed by Request.getId(). onMessage, timeouts, failRequest and
	 * retrieveMessages remove entries. Whether an entry is still present decides if a late
	 * response, a timeout or a backup task still acts on that request.
	 */
	final Map<String, Request> pendingRequests = Collections.synchronizedMap(new HashMap<>());

	/**
	 * In-flight device and normal auth requests on the master. While either is set,
	 * ConnectionAuthTask does not send a duplicate, and resetMasterRequests clears them when the
	 * master goes away.
	 */
	private Request deviceAuthRequest = null;
	private Request normalAuthRequest = null;
	/**
	 * Both slaver timers are swapped under stateLock in send and enterSlaverIdle, with a re-check
	 * inside the lock so two threads do not each schedule one.
	 */
	private SlaverIdleTimer slaverIdleTimer = null;
	private PingTask slaverPingTimer = null;
	private ReentrantLock stateLock = new ReentrantLock();

	/**
	 * Master-bound requests marked ABANDON_NETWORK_FAILED. When the master disconnects they are
	 * removed from pendingRequests, their timeout is cancelled, and they receive no reply.
	 */
	private List<Request> abandonableRequests = new CopyOnWriteArrayList<>();

	/**
	 * Written from several threads and read without locking, hence volatile. onAuthed can swap
	 * master and backup when the backup authenticates.
	 */
	volatile Connection masterConnection;
	volatile Connection backupConnection;
	/**
	 * Replaced with a fresh list on idle timeout or network change, so code that closes the old
	 * slavers passes the old list reference along first.
	 */
	volatile List<Connection> slavers;

	ScheduleEngine scheduleEngine;
	Executor ioExecutor;
	IoEngine ioEngine;
	Extension extension;
	List<NetworkListener> networkListeners;
    List<ResetListener> resetListeners;
	NetworkState networkState;
	AuthState authState;

	private volatile String authToken = null;
	private volatile String deviceToken = null;

	private ConnectState state;
	
	/**
	 * Stores the collaborators and applies the extension before authState exists. Route VIP URLs
	 * are forwarded to every network listener as an onRequest call with zero sizes. The manager
	 * starts DISCONNECTED and opens nothing until start or a connected network change.
	 */
	public ProtocolConnectionManager(Executor executor, Extension extension, ScheduleEngine engine) {
		this.extension = extension;
		slavers = new CopyOnWriteArrayList<>();
		this.ioExecutor = executor;
		networkListeners = new CopyOnWriteArrayList<>();
        resetListeners = new CopyOnWriteArrayList<>();
        scheduleEngine = engine;
        if (extension != null) {
            applyExtension(extension);
        }
        authState = new AuthState();
        if (engine != null)
        engine.setRouteListener(new RouterManager.RouteListener() {
			@Override
			public void onVipServerUrl(String url) {
				for (NetworkListener listener : networkListeners) {
					listener.onRequest(0L, 0L, url);
				}
			}
		});
        state = ConnectState.DISCONNECTED;
	}

    /**
     * Stores a wrapper of the extension but reads the no-auth URIs, vhost and public keys from the
     * argument itself. Both queues get the same settings, and the keys go into a static
     * CryptoUtils field shared across the process.
     */
    public void applyExtension(Extension extension) {
        this.extension = new ExtensionWrap(extension);
        masterQueue.setNoAuthUris(extension.noAuthUris());
        masterQueue.setVhost(extension.vhost());
        slaverQueue.setNoAuthUris(extension.noAuthUris());
        slaverQueue.setVhost(extension.vhost());
        CryptoUtils.pubkeys = extension.pubkeys();
    }

    public ConnectState getState() {
        return state;
    }

	public void disconnect() {
		resetAll(Connection.DISCONNECT);
	}

	/**
	 * Clears both tokens, the auth markers and authState before closing, so later connections must
	 * authenticate again from newly supplied tokens. Pending requests are dropped without replies;
	 * their timeout tasks later find no entry and do nothing. Reset listeners run before the close
	 * tasks are queued.
	 */
	private void resetAll(IOException reason) {
		authToken = null;
		deviceToken = null;
		deviceAuthRequest = null;
		normalAuthRequest = null;
		masterQueue.clear();
		slaverQueue.clear();
		pendingRequests.clear();
		authState.reset();

		for (ResetListener listener : resetListeners) {
			listener.onReset();
		}

		closeAll(reason);
	}

	/**
	 * Opens the master only when none exists, and a slaver only when slaverQueue already holds
	 * work, so an idle start creates just the master.
	 */
	private void ensureConnections() {
		if (masterConnection == null) {
			openConnection(Config.ioType, ConnectType.MASTER);
		}

		if (!slaverQueue.isEmpty()) {
			openConnection(Config.ioType,ConnectType.SLAVER);
		}
	}

	/**
	 * Synchronized so two callers cannot both see a null master and create two. The master
	 * receives the shared authState and slavers receive null; no slaver is added once the list
	 * reaches ConnectType.SLAVER.limit. The CONNECT_TYPE attribute set below is what pollMessage,
	 * putBack and the callbacks use to route by connection.
	 */
	synchronized void openConnection(Connection.IoType type, ConnectType connectType) {
		Connection conn = null;
		initIoEngine(type);

		if (connectType == ConnectType.MASTER) {
			if (masterConnection != null) {
				logger.info("[Connection] master connection already init %s", masterConnection.describe());
				return;
			}

			conn = ioEngine.createConnection(this, this, authState, true);
			state = ConnectState.CONNECTING;

			this.masterConnection = conn;
		} else {
			if (slavers.size() < ConnectType.SLAVER.limit) {
				conn = ioEngine.createConnection(this, this, null, false);
				slavers.add(conn);
			}
		}

		if (conn != null) {
			conn.attr(CONNECT_TYPE).set(connectType);
			logger.info("[Connection] init connection %s %s to %s", type, connectType, conn.describe());
			connectAsync(conn);
		}
	}

    /**
     * Builds headers by precedence: extension headers first, sticky headers only for keys still
     * missing, then defaults for ua, did and net-type; a set vhost always overwrites. Pairs with
     * an empty key or value are skipped. Example: extension {ua:"", k:"a"} with sticky {k:"b",
     * x:"y"} gives k=a and x=y, plus ua from getUserAgent because the empty ua pair was dropped.
     */
    @Override
    public Map<String, String> cacheHeaders() {
        Map<String, String> res = new HashMap<>();

        Map<String, String> exHeaders = extension.cacheHeaders();
        if (exHeaders != null) {
            for (Map.Entry<String , String> entry : exHeaders.entrySet()) {
                String k = entry.getKey();
                String v = entry.getValue();
                if (StringUtils.isNullEmpty(k) || StringUtils.isNullEmpty(v)) {
                    logger.info("[cacheHeaders] kv pair empty %s %s", k, v);
                    continue;
                }
                res.put(k, v);
            }
        }

        if (LWP.stickyCacheHeaders != null) {
            for (Map.Entry<String, String> entry : LWP.stickyCacheHeaders.entrySet()) {
                String k = entry.getKey();
                String v = entry.getValue();
                if (StringUtils.isNullEmpty(k) || StringUtils.isNullEmpty(v)) {
                    logger.info("[cacheHeaders] sticky kv pair empty %s %s", k, v);
                    continue;
                }
                if (!res.containsKey(k)) {
                    res.put(k,v);
                }
            }
        }

        if (!res.containsKey("ua")) {
            res.put("ua", ProtocolUtils.getUserAgent());
        }
        // Whichever ua ends up in the map is also stored in Config.userAgent.
        String ua = res.get("ua");
        if (StringUtils.isNotEmpty(ua))
            Config.userAgent = ua;

        // did stays out when the extension supplied a did key with an empty value: that pair was
        // skipped above, but exHeaders still contains the key.
        if (!res.containsKey("did") && (exHeaders == null || !exHeaders.containsKey("did"))) {
            res.put("did", ProtocolUtils.getDeviceId());
        }

        if (extension != null && extension.vhost() != null) {
            res.put("vhost", extension.vhost());
        }

        if (!res.containsKey("net-type")) {
            res.put("net-type", ProtocolUtils.getNetworkState(null).type.typeName);
        }

        return res;
    }

	/**
	 * Keeps the current engine when it already has the requested type; otherwise it stops that
	 * engine and starts a new one of the requested kind. Exceptions are logged and not rethrown.
	 */
	void initIoEngine(Connection.IoType type) {
		if (type == Connection.IoType.NIO) {
			try {

				if (ioEngine != null) {
					if (ioEngine instanceof NioEngine) {
						return;
					} else {
						ioEngine.stop();
					}
				}

				ioEngine = new NioEngine(
						ioExecutor,
						this, extension.noAckPushUri(), extension.noAckRpcUri());
				ioEngine.start();
			} catch (Exception e) {
				logger.error("[IO] nio poll error", e);
			}
		}

		if (type == Connection.IoType.BIO) {
			try {
				if (ioEngine != null) {
					if (ioEngine instanceof BioEngine) {
						return;
					} else {
						ioEngine.stop();
					}
				}

				ioEngine = new BioEngine(
						ioExecutor,
						this, extension.noAckPushUri(), extension.noAckRpcUri());
				ioEngine.start();
			} catch (Exception e) {
				logger.error("[IO] bio poll error", e);
			}
		}
	}

	/**
	 * The connect runs on ioExecutor, so the caller does not block in connect. Each attempt takes
	 * the next URI from scheduleEngine, and a null URI goes straight to onConnectFailed with a
	 * SocketException.
	 */
	private void connectAsync(final Connection conn) {
		ioExecutor.execute(new Executor.Task("connect") {
				@Override
				public void run() {
					if (conn != null) {
						URI current = scheduleEngine.nextUri();
						logger.info("[Connection] start connection %s to %s",current, conn.describe());

						if (current == null) {
							onConnectFailed(conn, new SocketException("uri is null"));
						} else {
							conn.connect(current, extension.vhost());
						}
					}
				}
			});

		ioEngine.wake();

		// After the task's 60000 delay, this closes the connection with ConnectTimeoutException if
		// it has neither connected nor closed. onAuthed and onConnectFailed cancel it through the
		// TIMEOUT_TASK attribute set below.
		Executor.Task connectTimeoutTask = new Executor.Task("connect-timeout", 60000L) {
			@Override
			public void run() {
				// conn maybe null?
				if (conn != null && !conn.connected && !conn.closed) {
					conn.close(new Connection.ConnectTimeoutException("connect timeout"));
				}
			}
		};
		ioExecutor.execute(connectTimeoutTask);
		if (conn != null)
			conn.attr(Attributes.TIMEOUT_TASK).set(connectTimeoutTask);
	}

	/**
	 * Registers a request before queuing it: an id is assigned if missing, the pend time is
	 * stamped, and a timeout task is scheduled, so a request that never leaves the queue still
	 * fails with REQUEST_TIMEOUT. Other messages skip this bookkeeping and are only queued.
	 */
	public void send(Message message) {
		if (message instanceof Request) {
			Request request = (Request) message;
			if (request.getMessageID() == null) {
				request.setMessageID(MessageID.newMid());
			}
			request.setPendTime(SystemClock.elapsedRealtime());
			pendingRequests.put(request.getId(), request);
			if (!message.hasAttr(SLAVER) && request.hasAttr(ABANDON_NETWORK_FAILED) && !abandonableRequests.contains(request)) {
				abandonableRequests.add(request);
			}

            // Offline clamp: when the network is unknown or disconnected, a non-retry request
            // keeps at most Config.offlineTimeout, so its caller hears back sooner than the full
            // timeout.
            if ((networkState == null || !networkState.connected) && !request.booleanAttr(RETRY) && request.getTimeout() > Config.offlineTimeout) {
                request.setTimeout(Config.offlineTimeout);
            }

            Executor.Task timeoutTask;
			// With backup enabled, an authed master and RETRY set, a BackupTask runs first after
			// backupDelay. If the request is still pending at that point, it may open a backup and
			// then arms the real TimeoutTask, so the total wait is backupDelay plus the request
			// timeout.
			if (Config.backupEnabled
						&& masterConnection != null && masterConnection.authed
						&& request.booleanAttr(RETRY)) {
				timeoutTask = new BackupTask(request, Config.backupDelay);
			} else {
				timeoutTask = new TimeoutTask(request);
			}
			ioExecutor.execute(timeoutTask);
		}

		// A new slaver message cancels a pending idle shutdown and starts the ping timer. The
		// outer null check avoids taking the lock on the common path, and the inner check repeats
		// the test under stateLock.
		if (message.hasAttr(SLAVER)) {
			if (slaverIdleTimer!= null) {
				try {
					stateLock.lock();
					if (slaverIdleTimer != null) {
						logger.info("[Connection] send again, remove idle timer");
						slaverIdleTimer.stop();
						ioExecutor.cancel(slaverIdleTimer);
						slaverIdleTimer = null;
					}
					if (slaverPingTimer == null) {
						slaverPingTimer = new PingTask("slaver-ping");
						ioExecutor.execute(slaverPingTimer);
						logger.info("[Connection] slave ping timer start");
					}
				} finally {
					stateLock.unlock();
				}
			}
			// A slaver connection is opened on demand while fewer than the limit exist. The
			// message is queued either way, and any slaver polling slaverQueue can take it.
			if (slavers.size() < ConnectType.SLAVER.limit) {
				openConnection(Config.ioType, ConnectType.SLAVER);
			}
			slaverQueue.put(message);
		} else {
			// PRE_SLAVER opens a slaver connection ahead of time, but this message itself still
			// goes through the master queue.
			if (message.hasAttr(PRE_SLAVER)) {
				if (slavers.size() < ConnectType.SLAVER.limit)
					openConnection(Config.ioType, ConnectType.SLAVER);
			}
			masterQueue.put(message);
		}

		if (ioEngine != null)
			ioEngine.wake();
	}

	/**
	 * Responses are matched to pending requests by id; a response with no entry belongs to a
	 * request that already timed out, failed or was reset, and is only logged. A push gets a Reply
	 * that queues the app's response on the master queue as the ack, unless NO_ACK is true.
	 */
	@Override
	public void onMessage(Connection conn, Message message) {
		if (message instanceof Response) {
			String mid = message.getId();
			Request req = pendingRequests.remove(mid);
			if (req == null) {
				logger.debug("[Request] Receive response after timeout %s %s",
						message.startLine(),
						mid);
			} else {
				// remove from abandonable collection
				abandonableRequests.remove(req);

				Executor.Task timeoutTask = req.attr(Attributes.TIMEOUT_TASK).get();
				if (timeoutTask != null) {
					ioExecutor.cancel(timeoutTask);
				}
				// Dropping the id from the connection's sent map keeps retrieveMessages from
				// resending an answered request if this connection later drops.
				conn.sentMessages().remove(mid);

				req.setEndTime(SystemClock.elapsedRealtime());
				Response res = (Response) message;

				// A finished slaver request may let the slavers go idle; enterSlaverIdle checks
				// the queue itself.
				if (req.hasAttr(SLAVER)) {
					enterSlaverIdle();
				}

				logAccess(req, res, networkListeners);
				// REMOTE requests are answered through LWP.onRemoteMessage instead of a local
				// Reply.
				if (req.booleanAttr(Attributes.REMOTE)) {
					LWP.onRemoteMessage(res);
				} else {
					if (req.getReply() == null) {
						logger.warn("[Request] Reply is null " + req.startLine());
					} else
					req.getReply().on(res);
				}
			}
		} else {
			final Request request = (Request) message;
			// The header and body sizes are summed and reported to each listener as received
			// bytes, with zero sent bytes.
			int hSize = request.attr(Attributes.SIZE_OF_HEADER).get();
			int bSize = request.attr(Attributes.SIZE_OF_BODY).get();
			logger.info("[Push] receive %s %s %s", request.startLine(), request.getId(), (hSize + bSize));
			logger.error("[Push] size %s %s",  hSize, bSize);

			for (NetworkListener lsn : networkListeners) {
				lsn.onRequest(0L, hSize + bSize, request.startLine());
			}

			request.setReply(new Reply<Response>() {
				@Override
				public void on(Response response) {
					handle(response);
				}

				public void handle(Response response) {
                    Boolean _noAck = request.attr(Attributes.NO_ACK).get();
                    if (_noAck == null || !_noAck) {
				        masterQueue.put(response);
                    }
				    logger.info("[Push] callback %s %s %s",  request.startLine(), request.getId(), response.startLine());
				}

			});
			// A push that no local handler accepts is marked REMOTE and forwarded through
			// LWP.onRemoteMessage.
			if (!PushDispatch.dispatch(request)) {
				request.attr(REMOTE).set(true);
				LWP.onRemoteMessage(request);
			}
		}
	}

	/**
	 * Starts the idle countdown only when no slaver work is queued, and stops the ping timer.
	 * Checks are repeated under stateLock so concurrent completions schedule a single idle timer.
	 */
	private void enterSlaverIdle() {
		if (slaverIdleTimer == null && slaverQueue.isEmpty()) {
			stateLock.lock();
			try {
				if (slaverIdleTimer == null) {
					slaverIdleTimer = new SlaverIdleTimer("slaver-idle");
					ioExecutor.execute(slaverIdleTimer);
					logger.info("[Connection] slave idle timer start");
				}

				if (slaverPingTimer != null) {
					slaverPingTimer.stop();
					ioExecutor.cancel(slaverPingTimer);
					slaverPingTimer = null;
					logger.info("[Connection] slave ping timer stop");
				}
			} finally {
				stateLock.unlock();
			}
		}
	}

	/**
	 * The engine calls this for each connection: masters read masterQueue through pollMaster, and
	 * every other connection reads slaverQueue. Requests then acquire the matching flow control,
	 * and a positive delay is logged. Any exception, including interruption, is logged and the
	 * method returns null.
	 */
	@Override
	public Message pollMessage(Connection conn, long timeout) {
		Message message = null;
		try {
			if (conn.attr(CONNECT_TYPE).get() == ConnectType.MASTER) {
				message = pollMaster(conn, timeout);

				if (message instanceof Request) {
					// A WIFI_ONLY request on a known non-WiFi network is failed with
					// REQUEST_CANCELLED and polling starts again recursively, adding one nested
					// call per dropped request. When the network state is unknown, the request
					// passes through.
					if (message.booleanAttr(WIFI_ONLY)
							&& networkState != null
							&& networkState.type != NetworkType.WIFI) {
						failRequest((Request) message, Constants.Status.REQUEST_CANCELLED);
						message = pollMessage(conn, timeout);
					} else {
						String path = message.startLine();
						long delay = Config.masterFlowControl.acquire();
						if (delay > 0) {
							logger.error("[FlowControl] master limit %s %s ms", path, delay);
							PerfLogger.logFlowControl(path, delay);
						}
					}
				}
			} else {
				message = slaverQueue.poll(timeout);
				if (message instanceof Request) {
					String path = message.startLine();
					long delay = Config.slaverFlowControl.acquire();
					if (delay > 0) {
						logger.error("[FlowControl] slaver limit %s %s ms", path, delay);
						PerfLogger.logFlowControl(path, delay);
					}
				}
			}
		} catch (Exception e) {
			logger.error("[IO] poll message error", e);
		}
		return message;
	}

	/**
	 * A message the connection gave back returns to the queue that matches the connection's type.
	 */
	@Override
	public void putBack(Connection conn, Message message) {
		logger.info(String.format("[Request] put back %s %s", message.startLine(), message.getId()));
		if (conn.attr(CONNECT_TYPE).get() == ConnectType.MASTER) {
			masterQueue.put(message);
		} else {
			slaverQueue.put(message);
		}
	}

	/**
	 * Wakes the master queue every time, and the slaver queue only when it has work.
	 */
	@Override
	public void flushQueues() {
		masterQueue.wakeUp();
		if (!slaverQueue.isEmpty()) {
			slaverQueue.wakeUp();
		}
	}

	/**
	 * Stamps the send time and SEND_BY; logAccess reads SEND_BY to print the channel id.
	 */
	@Override
	public void onSend(Message message, Connection conn) {
		if (message instanceof Request) {
			Request req = (Request) message;
			req.setSendTime(SystemClock.elapsedRealtime());
			message.attr(SEND_BY).set(conn);
		}
	}

	/**
	 * Synchronized so token changes and auth dispatch do not interleave. A null token answers
	 * BAD_REQUEST, and the current token answers OK without re-authenticating. A new token clears
	 * deviceToken, replaces authToken and authenticates the master, then every unauthed backup or
	 * slaver without a callback.
	 */
	public synchronized void authMaster(String token, Reply<Response> callback) {
		if (callback == null) {
			logger.warn("[Auth] callback empty");
			// noop
			callback = new Reply<Response>() {
				@Override
				public void on(Response response) {
					handle(response);
				}

				public void handle(Response response) {
				}
			};
		}

		if (token == null) {
			logger.warn("[Auth] token is null");
			callback.on(new Response(Constants.Status.BAD_REQUEST.code));
		} else if (token.equals(authToken)) {
			logger.info("[Auth] same auth token " + token.hashCode());
			callback.on(new Response(Constants.Status.OK.code));
		} else {
			logger.info("[Auth] new token " + token.hashCode() + " last token "
					+ (authToken != null ? authToken.hashCode() : null));
			deviceToken = null;
			authToken = token;

			if (masterConnection != null && !masterConnection.authed) {
				authConnection(masterConnection, callback);
			} else if (masterConnection == null) {
				logger.info("[Auth] master is null");
				callback.on(new Response(Constants.Status.NETWORK_BROKEN.code));
			} else if (!authState.isAuthed() && masterConnection != null && masterConnection.authed) {
				masterConnection.authed = false;
				logger.info("[Auth] master not authed after backup refresh");
				authConnection(masterConnection, callback);
			} else {
				logger.info("[Auth] master has authed");
				callback.on(new Response(Constants.Status.OK.code));
			}

			if (backupConnection != null && !backupConnection.authed) {
				authConnection(backupConnection, null);
			}

			for (Connection conn : slavers) {
				if (!conn.authed) {
					authConnection(conn, null);
				}
			}
		}
	}

	/**
	 * Device-token counterpart of authMaster: an empty token answers BAD_REQUEST, an unchanged one
	 * answers OK, and a new one is stored and used to authenticate an unauthed master. It leaves
	 * authToken, the backup and the slavers untouched, and ConnectionAuthTask uses deviceToken
	 * only while authToken is empty.
	 */
	public synchronized void authDevice(String token, Reply<Response> callback) {
		if (callback == null) {
			logger.warn("[DeviceAuth] callback empty");
			// noop
			callback = new Reply<Response>() {
				@Override
				public void on(Response response) {
					handle(response);
				}

				public void handle(Response response) {
				}
			};
		}
		if (StringUtils.isEmpty(token)) {
			logger.warn("[DeviceAuth] token is null");
			callback.on(new Response(Constants.Status.BAD_REQUEST.code));
		} else if (token.equals(deviceToken)) {
			logger.info("[DeviceAuth] same device auth token " + token.hashCode());
			callback.on(new Response(Constants.Status.OK.code));
		} else {
			logger.info("[DeviceAuth] new device token " + token.hashCode() + " last device token "
					+ (deviceToken != null ? deviceToken.hashCode() : null));
			deviceToken = token;

			if (masterConnection != null && !masterConnection.authed) {
				authConnection(masterConnection, callback);
			} else if (masterConnection == null) {
				logger.info("[DeviceAuth] master is null");
				callback.on(new Response(Constants.Status.NETWORK_BROKEN.code));
			} else {
				logger.info("[DeviceAuth] master has authed");
				callback.on(new Response(Constants.Status.OK.code));
			}
		}
	}

	/**
	 * Auth runs on ioExecutor, not on the caller's thread.
	 */
	private void authConnection(Connection conn, Reply<Response> callback) {
		ioExecutor.execute(new ConnectionAuthTask(conn, callback));
	}

	/**
	 * One auth attempt for a connection, which reschedules itself on TRY_LATER or
	 * INTERNAL_SERVER_ERROR. The callback is reached only from the response handlers, so paths
	 * that send nothing, such as an already authed or unconnected connection, do not call it.
	 */
	class ConnectionAuthTask extends Executor.Task {

		Connection conn;
		Reply<Response> callback;

		ConnectionAuthTask(Connection conn, Reply<Response> callback) {
			super("conn-auth");
			this.conn = conn;
			this.callback = callback;
		}

		@Override
		public void run() {
			logger.info("[Connection] auth task run");

			boolean isMaster = conn.attr(Attributes.CONNECT_TYPE).get() == ConnectType.MASTER;

			// Without a normal token, the task falls back to device push. That path needs an open
			// device channel, a connected but unauthed master, an unauthed session, no device auth
			// in flight, and a device token; a missing token is requested from the extension
			// instead.
			if (StringUtils.isEmpty(authToken)) {
				logger.info("[Connection] last auth token is null");
				if (!extension.deviceIsOpen()) {
					logger.info("[connection] device push is closed");
					extension.tokenRequired();
				} else {
					if (conn.connected && !conn.authed && !authState.isAuthed() && isMaster) {
						if (deviceAuthRequest != null) {
							logger.info("[connection] device push already initial");
						} else if (StringUtils.isEmpty(deviceToken)) {
							logger.info("[Connection] last device auth token is null");
							extension.deviceTokenRequired();
						} else {
							logger.info("[connection] device push init");
							Request auth = Request.newRequest("/reg/init");
							auth.attr(Attributes.RETRY).set(false);
							addAuthHeaders(auth);
							auth.header("dtoken", deviceToken);

							Reply<Response> _callback = new Reply<Response>() {
								@Override
								public void on(Response response) {
									handle(response);
								}

								public void handle(Response response) {
									deviceAuthRequest = null;
									try {
										if (response.status() == Constants.Status.OK) {
											extension.deviceAuthResult(DeviceListener.DeviceAuthResult.OK);
										} else if (response.status() == Constants.Status.UNAUTHORIZED) {
											deviceToken = null;
											extension.deviceTokenInvalid();
										} else if (response.status() == Constants.Status.TRY_LATER
												|| response.status() == Constants.Status.INTERNAL_SERVER_ERROR) {
											// retry
											if (delay <= 30000) {
												delay += 10000;
												ioExecutor.execute(ConnectionAuthTask.this);
											} else {
												closeAll(Connection.AUTH_FAILED);
											}
										} else if (response.status().code >= 400) {
											closeAll(Connection.AUTH_FAILED);
										} else {
											extension.deviceAuthResult(DeviceListener.DeviceAuthResult.SERVER_ERROR);
										}
									} finally {
										// The caller's callback sees every device-auth response,
										// whichever branch ran.
										if (callback != null)
											callback.on(response);
									}
								}
							};

							// Registering the request in pendingRequests with a TimeoutTask lets
							// the response reach this Reply through onMessage, or fail with
							// REQUEST_TIMEOUT. AuthRequestTask then writes it directly on conn
							// instead of going through a queue.
							auth.setReply(_callback);
							deviceAuthRequest = auth;
							auth.setPendTime(SystemClock.elapsedRealtime());
							pendingRequests.put(auth.getId(), auth);
							ioExecutor.execute(new TimeoutTask(auth));
							ioExecutor.execute(new AuthRequestTask(auth, conn));
						}
					}
				}
			} else {
				if (conn.authed) {
					logger.info("[Connection] authed");
				} else if (!conn.connected) {
					logger.info("[Connection] not connected");
				} else if (isMaster && authState.isAuthed()
							&& conn != backupConnection) {
					logger.info("[Connection] session authed");
					onAuthed(conn);
				} else {
					// Only the master is guarded against a duplicate auth through
					// normalAuthRequest. Non-master auths carry subscribe false and are not
					// tracked.
					if (isMaster && normalAuthRequest != null) {
						logger.info("[Connection] connection already authing");
					} else {
						logger.info("[Connection] start auth");
						Request auth = Request.newRequest(extension.authUri());
						auth.header("token", authToken);
						if (isMaster) {
							normalAuthRequest = auth;
						} else {
							auth.header("subscribe", "false");
						}

						addAuthHeaders(auth);

						Reply<Response> _callback = new Reply<Response>() {
							@Override
							public void on(Response response) {
								handle(response);
							}

							public void handle(Response response) {
								try {
									// A master response may carry reg-uid, which is copied into
									// both Config uid fields and passed to ProtocolUtils.putValue.
									if (isMaster) {
										normalAuthRequest = null;
										if (response.contains("reg-uid")) {
											Config.uid = response.header("reg-uid");
											Config._UID = Config.uid;
											ProtocolUtils.putValue("l_u", Config.uid);
											logger.info("[Connection] save uid %s", Config._UID);
										}
									}

									PerfLogger.logAuth(Config.uid, response.header("real-ip"), conn.remoteUri().getHost());
									conn.monitor.tracker.stop();
									Constants.Status status = response.status();
									// On OK, the server's protocol limits are applied before
									// onAuthed marks the connection and queues authed.
									if (status == Constants.Status.OK) {

										applyProtoConfig(response);

										onAuthed(conn);
										if (isMaster)
											extension.tokenAuthResult(TokenListener.AuthResult.OK);
									} else if (status == Constants.Status.UNAUTHORIZED) {
										if (isMaster) {
											authToken = null;
											masterQueue.markUnauthed();
											if (authState != null) {
												authState.setAuthed(false);
											}
											extension.tokenInvalid();
										} else {
											closeAll(Connection.UNAUTHORIZED);
										}
									} else if (status == Constants.Status.TRY_LATER
											|| status == Constants.Status.INTERNAL_SERVER_ERROR) {
										// retry
										if (delay <= 30000) {
											delay += 10000;
											ioExecutor.execute(ConnectionAuthTask.this);
										} else {
											closeConnection(conn, Connection.AUTH_FAILED);
										}
									} else if (status.code >= 400) {
										closeConnection(conn, Connection.AUTH_FAILED);
									}
								} finally {
									// Only the master's callback is called; authMaster passes no
									// callback for other connections.
									if (callback != null && isMaster)
										callback.on(response);
								}
							}
						};

						auth.setReply(_callback);
						auth.setPendTime(SystemClock.elapsedRealtime());
						conn.monitor.tracker.start();
						pendingRequests.put(auth.getId(), auth);
						ioExecutor.execute(new TimeoutTask(auth));
						ioExecutor.execute(new AuthRequestTask(auth, conn));
					}
				}
			}
		}
	}

	/**
	 * Sends an auth request straight on its connection, outside the queues. RetryLaterException
	 * reschedules it with delay 20; the count rises before each send, so the 11th failure sees 11
	 * > 10 and fails the request with NETWORK_BROKEN. Any other exception fails it at once.
	 */
	class AuthRequestTask extends Executor.Task {

		Request request;
		Connection conn;
		AtomicInteger retryCount;

		AuthRequestTask(Request request, Connection conn) {
			super("auth-request");
			this.request = request;
			this.conn = conn;
			retryCount = new AtomicInteger(0);
		}

		@Override
		public void run() {
			try {
				logger.info("[Auth] auth task running " + conn);

				retryCount.incrementAndGet();
				conn.send(request);
				// onSend stamps the send time and SEND_BY as it does for queued requests;
				// flushQueues then wakes the queues.
				onSend(request, conn);
				conn.flushWrite();
				flushQueues();
			} catch (Exception e) {
				if (e instanceof Connection.RetryLaterException) {
					logger.error("[Connection] auth LaterException, retry " + retryCount.get() + " times", e);
					if (retryCount.get() > 10) {
						failRequest(request, Constants.Status.NETWORK_BROKEN);
					} else {
						delay = 20;
						ioExecutor.execute(this);
					}
				} else {
					logger.warn("[Connection] auth exception, just close connection");
					failRequest(request, Constants.Status.NETWORK_BROKEN);
				}
			}
		}
	}

	/**
	 * Copies the extension's auth headers onto the request, skipping pairs with an empty key or
	 * value; absent or empty header maps add nothing.
	 */
	private void addAuthHeaders(Request auth) {
		if (extension.authHeaders() != null && extension.authHeaders().size() > 0) {
			for (Map.Entry<String, String> kv : extension.authHeaders().entrySet()) {
				String key = kv.getKey();
				String value = kv.getValue();
				if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
					auth.header(kv.getKey(), kv.getValue());
				}
			}
		}
	}

	/**
	 * Decodes the auth payload with the "p" cast into DeliveryRegModel, then its protoConfig into
	 * ProtoConfigModel, and installs the master and slaver limits as flow-control rates. A missing
	 * payload or config changes nothing, and a decoding failure is logged.
	 */
	private void applyProtoConfig(Response response) {
		if (response == null ||response.payload() == null) {
			return;
		}

		Cast cast = CastFactory.getCast("p");
		try {
			DeliveryRegModel frame = (DeliveryRegModel) cast.cast(response.payload(), DeliveryRegModel.class);
			if (frame.protoConfig != null) {
				ProtoConfigModel protoConfig = (ProtoConfigModel) cast.cast(frame.protoConfig, ProtoConfigModel.class);
				Config.masterLimit = protoConfig.masterLimit;
				Config.slaverLimit = protoConfig.slaverLimit;

				Config.masterFlowControl.setRate(Config.masterLimit);
				Config.slaverFlowControl.setRate(Config.slaverLimit);
				logger.info("[proto_config] version %s %s %s", protoConfig.version, protoConfig.masterLimit, protoConfig.slaverLimit);
			}
		} catch (Exception e) {
			logger.error("[proto_config] parse failed", e);
		}
	}

	/**
	 * Repeats every slaverPingInterval by rescheduling itself at the end of each run, until
	 * enterSlaverIdle stops and cancels it. While slaver work is queued, each slaver whose
	 * lastActive is more than 11000 behind elapsedRealtime is closed with PingTimeoutException;
	 * the others are pinged.
	 */
	class PingTask extends Executor.Task {

		protected PingTask(String name) {
			super(name, Config.slaverPingInterval);
		}

		@Override
		public void run() {
			if (slaverQueue.isEmpty()) {
				logger.info("[Connection] slaver waiting empty, timer terminate");
			} else {
				logger.info("[Connection] slaver ping timer, " + slavers.size() + " slavers");
				for (Connection conn : slavers) {
					long now = SystemClock.elapsedRealtime();
					if (now - conn.lastActive > 11000L) {
						doClose(conn, new Connection.PingTimeoutException());
					} else {
						conn.ping();
					}
				}
			}
			ioExecutor.execute(this);
		}
	}

	/**
	 * Runs once after slaverIdleTimeout. If no slaver work arrived, it closes the current slavers
	 * and installs an empty list; closeSlavers keeps the old list, so the replacement does not
	 * change what gets closed.
	 */
	class SlaverIdleTimer extends Executor.Task {

		protected SlaverIdleTimer(String name) {
			super(name, Config.slaverIdleTimeout);
		}

		@Override
		public void run() {
			if (!slaverQueue.isEmpty()) {
				logger.info("[Connection] time up but slave waiting not empty");
			} else {
				logger.info("[Connection] slavers idle time up");
				closeSlavers(slavers, Connection.IDLE_TIMEOUT);

				slavers = new CopyOnWriteArrayList<>();
			}
		}
	}

	/**
	 * Returns null, after putting the message back on masterQueue, when the connection is closed
	 * or the message needs auth that the connection lacks. The message then waits for a later
	 * poll.
	 */
	private Message pollMaster(Connection conn, long timeout) throws InterruptedException {
		Message msg = masterQueue.poll(timeout);
		if (msg == null) {
			return null;
		}

		if (conn.closed) {
			logger.info("[Trace] " + conn.describe() + " " + msg.startLine());
			masterQueue.put(msg);
			return null;
		}

		if (!conn.authed && masterQueue.needsAuth(msg)) {
			logger.error("[Trace] " + conn.describe() + ", NotAuth yet " + msg.startLine());
			masterQueue.put(msg);
			return null;
		}
		return msg;
	}

	/**
	 * A connected network drops all slavers, schedules a BackupTask with no request after 100 to
	 * probe the master, and opens whatever ensureConnections finds missing. A lost network closes
	 * the master and slavers. Exceptions are logged, not thrown.
	 */
	public void onNetworkChange(NetworkState state) {
		try {
			logger.info("[Network] network change " + state);
			networkState = state;
			if (state.connected) {
				closeSlavers(slavers, Connection.NETWORK_CHANGED);
				slavers = new CopyOnWriteArrayList<>();

				if (masterConnection != null && masterConnection.connected) {
					ioExecutor.execute(new BackupTask(null, 100));
				}

				ensureConnections();
			} else {
				closeAll(Connection.NETWORK_CHANGED);
			}
		} catch (Throwable e) {
			logger.error("[Network] change error", e);
		}
	}

	/**
	 * The close runs on ioExecutor over the list passed in, so callers can replace the slavers
	 * field right after calling. An empty list schedules nothing.
	 */
	private void closeSlavers(final List<Connection> slavers, final IOException reason) {
		if (!slavers.isEmpty())
		ioExecutor.execute(new Executor.Task("close") {
			@Override
			public void run() {
				for (Connection conn : slavers) {
					doClose(conn, reason);
				}
			}
		});
	}

	/**
	 * Closes the master and the current slaver list asynchronously; backupConnection is not
	 * touched here.
	 */
	public void closeAll(IOException reason) {
		closeConnection(this.masterConnection, reason);
		closeSlavers(this.slavers, reason);
	}

	/**
	 * The connection is captured at call time, so a later master swap does not change which
	 * connection gets closed.
	 */
	private void closeConnection(final Connection conn, final IOException reason) {
		ioExecutor.execute(new Executor.Task("close") {
			@Override
			public void run() {
				if (conn != null)
				doClose(conn, reason);
			}
		});
	}

	private void doClose(Connection conn, IOException reason) {
		if (conn != null)
			conn.close(reason);
	}
	
	/**
	 * Does nothing while no master exists.
	 */
	public void flushMaster() {
		if (this.masterConnection != null) {
			this.masterConnection.flush();
		}
	}

	public void stopSchedule() {
		scheduleEngine.stop();
	}

	@Override
	public void doExecute(String task , final Callback<String> callback) {
	}

	/**
	 * Losing the master marks the master queue and session unauthed, requeues the connection's
	 * unanswered requests, clears the master and its in-flight auth markers, and notifies
	 * listeners before dropping abandonable requests. Any disconnect with a cause other than
	 * IDLE_TIMEOUT is reported to LogScheduler.
	 */
	@Override
	public void onDisconnected(Connection conn, Throwable throwable) {
		if (conn == masterConnection) {
			state = ConnectState.DISCONNECTED;
			masterQueue.markUnauthed();
			if (authState != null) {
				authState.setAuthed(false);
			}
			retrieveMessages(conn);
			resetMasterRequests();
			logger.error("[Connection] master disconnect " + conn.describe(), throwable);
			notifyDisconnected(throwable);

			// Removing from the CopyOnWriteArrayList inside this loop is allowed because iteration
			// walks a snapshot; these requests get no reply.
			for (Request request : abandonableRequests) {
				String messageID = request.getId();
				abandonableRequests.remove(request);
				pendingRequests.remove(messageID);
				Executor.Task timeoutTask = request.attr(TIMEOUT_TASK).get();
				if (timeoutTask != null) {
					ioExecutor.cancel(timeoutTask);
				}
			}
		} else if (conn == backupConnection) {
			retrieveMessages(conn);
			backupConnection = null;
		} else {
			logger.error("[Connection] slaver disconnect " + conn.describe(), throwable);
			slavers.remove(conn);
			// With no slavers left, the slaver queue is marked unauthed. A new slaver opens only
			// if work remains and the master is authed.
			if (slavers.isEmpty()) {
				slaverQueue.markUnauthed();
			}

			retrieveMessages(conn);

			if (!slaverQueue.isEmpty()) {
				if (masterConnection != null && masterConnection.authed) {
					logger.info("[onDisconnected] master authed, begin to slaver connection");
					openConnection(Config.ioType,ConnectType.SLAVER);
				} else {
					logger.info("[onDisconnected] master not auth, ignore slaver connection");
				}

			}
		}
		if (throwable != null && throwable != Connection.IDLE_TIMEOUT) {
			LogScheduler.report("Disconnect", conn != null ? conn.remoteUri() : null, throwable);
		}
	}

	/**
	 * Clears masterConnection so openConnection will create a new one. The in-flight device and
	 * normal auth requests are removed from pendingRequests, abandonableRequests, the master queue
	 * and their timers, so the next master sends fresh auth; their replies are not called.
	 */
	private void resetMasterRequests() {
		logger.info("[Connection] reset master " + masterConnection);
		masterConnection = null;
		Request deviceAuthReq = deviceAuthRequest;
		if (deviceAuthReq != null) {
			String messageID = deviceAuthReq.getId();
			pendingRequests.remove(messageID);
			abandonableRequests.remove(deviceAuthReq);
			masterQueue.remove(deviceAuthReq);
			Executor.Task timeoutTask = deviceAuthReq.attr(TIMEOUT_TASK).get();
			if (timeoutTask != null) {
				ioExecutor.cancel(timeoutTask);
			}
			logger.debug("[Connection] reset master connection, auth " + deviceAuthReq.startLine() + " " + messageID);
			deviceAuthRequest = null;
		}

		Request normalAuthReq = normalAuthRequest;
		if (normalAuthReq != null) {
			String messageID = normalAuthReq.getId();
			pendingRequests.remove(messageID);
			abandonableRequests.remove(normalAuthReq);
			masterQueue.remove(normalAuthReq);
			Executor.Task timeoutTask = normalAuthReq.attr(TIMEOUT_TASK).get();
			if (timeoutTask != null) {
				ioExecutor.cancel(timeoutTask);
			}
			logger.debug("[Connection] reset master connection, auth " + normalAuthReq.startLine() + " " + messageID);
			normalAuthRequest = null;
		}
	}

	/**
	 * Handles a connection that failed to connect: requeues its messages, removes it from the
	 * engine, and clears whichever role it held. A master failure resets the auth markers and
	 * notifies FAILED, plus UNAVAILABLE once networkState.getGeneration() exceeds 3. The connect
	 * timeout task is cancelled afterwards.
	 */
	@Override
	public void onConnectFailed(Connection conn, Throwable throwable) {
		conn.monitor.setOnline(false);
		retrieveMessages(conn);
		ioEngine.remove(conn);
		if (conn == masterConnection) {
			state = ConnectState.DISCONNECTED;
			if (networkState != null && networkState.getGeneration() > 3) {
				notifyUnavailable();
			}
			resetMasterRequests();
			notifyFailed(throwable);
			logger.error("[Connection] master connect failed " + conn.describe(), throwable);
		} else if (conn == backupConnection) {
			logger.error("[Connection] backup connect failed " + conn.describe(), throwable);
			backupConnection = null;
		} else if (slavers.remove(conn)) {
			logger.error("[Connection] slaver connect failed " + conn.describe(), throwable);
		} else {
			logger.error("[Connection] may master connect failed " + conn.describe(), throwable);
		}

		// The URI is reported to scheduleEngine as failed unless the error message contains
		// "Network is unreachable"; a null error or message counts as a failure.
		if (throwable == null ||throwable.getMessage() == null || !throwable.getMessage().contains("Network is unreachable")) {
			scheduleEngine.onFailed(conn.remoteUri());
		}

		Executor.Task task = conn.attr(Attributes.TIMEOUT_TASK).get();
		if (task != null) {
			ioExecutor.cancel(task);
		}
		NetworkType networkType = ProtocolUtils.getNetworkState(null).type;
		// Reports only when there is an error and ProtocolUtils sees some network type other than
		// NONE.
		if (throwable != null && networkType != NetworkType.NONE) {
			LogScheduler.report("ConnectFailed", conn != null ? conn.remoteUri() : null, throwable);
		}
	}

	/**
	 * Hands back work a dead connection still held. A waiting message is requeued on the queue
	 * matching the connection's type while its MessageID count stays at 5 or below; above that it
	 * fails with NETWORK_BROKEN. Sent but unanswered requests fail at once without RETRY, and are
	 * otherwise counted and requeued the same way. Errors are logged.
	 */
	private synchronized void retrieveMessages(Connection conn) {
		try {
			Message waitMessage = conn.takeWaitMessage();
			if (waitMessage != null) {
				Request req = pendingRequests.remove(waitMessage.getId());
				if (req != null) {
					// increment() bumps the count kept in the request's MessageID, which travels
					// with it across retries. For example, a return of 5 still requeues and a
					// return of 6 fails.
					int retryCount = req.getMessageID().increment();
					if (retryCount > 5) {
						logger.warn("[Request] retry than 5 times , ignore");
						failRequest(req, Constants.Status.NETWORK_BROKEN);
						abandonableRequests.remove(req);
					} else {
						// Removing the entry first checks that the request is still pending. It is
						// put back before requeuing so its timeout and response matching keep
						// working.
						pendingRequests.put(waitMessage.getId(), req);
						logger.info("[Request] request wait buffer " + waitMessage.getMessageID());
						if (conn.attr(CONNECT_TYPE).get() == ConnectType.MASTER) {
							masterQueue.put(waitMessage);
						} else {
							slaverQueue.put(waitMessage);
						}
					}
				}
			}

			if (!conn.sentMessages().isEmpty()) {
				// Loops over a copy of the ids, and the map is cleared after the loop.
				Set<String> sendOutMessage = new HashSet<>(conn.sentMessages().keySet());
				for (String messageId : sendOutMessage) {
					if (!pendingRequests.isEmpty() && pendingRequests.containsKey(messageId)) {
						Request request = pendingRequests.remove(messageId);
						logger.info("[Request] retry none response request " + messageId + " " + conn.describe());
						if (!request.booleanAttr(RETRY)) {
							abandonableRequests.remove(request);
							failRequest(request, Constants.Status.NETWORK_BROKEN);
						} else {
							int retryCount = request.getMessageID().increment();
							if (retryCount > 5) {
								logger.warn("[Request] retry than 5 times , ignore");
								abandonableRequests.remove(request);
								failRequest(request, Constants.Status.NETWORK_BROKEN);
							} else {
								pendingRequests.put(request.getId(), request);
								if (conn.attr(CONNECT_TYPE).get() == ConnectType.MASTER) {
									masterQueue.put(request);
								} else {
									slaverQueue.put(request);
								}
							}
						}
					}
				}
				conn.sentMessages().clear();
			}
		} catch (Throwable e) {
			logger.error("[Retrieve] error", e);
		}
	}

	/**
	 * Logs timing and sizes for one exchange and, when listeners are given, reports request bytes
	 * as sent and response bytes as received. Example: a request header of 40 and body of 100 with
	 * a response header of 30 and body of 200 gives size 370 and onRequest(140, 230, path). ps is
	 * end minus pend time, so it includes queue wait.
	 */
	public void logAccess(Request req, Response res, List<NetworkListener> listeners) {
		int rh = req.intAttr(Attributes.SIZE_OF_HEADER);
		int rb = req.intAttr(Attributes.SIZE_OF_BODY);
		int resh = res.intAttr(Attributes.SIZE_OF_HEADER);
		int resb = res.intAttr(Attributes.SIZE_OF_BODY);
		long ps = req.getEndTime() - req.getPendTime();
		int size = rb + rh + resb + resh;
		PerfLogger.logRequest(req.startLine(), ps, size, res.status().code);

		String channel = "-";
		Connection conn = req.attr(Attributes.SEND_BY).get();

		if (conn != null) {
			channel = conn.cid();
		}

		logger.info(String.format("[Access] %s %s %s %s %s %s (%s %s %s %s)",
				channel,
				req.startLine(),
				req.getId(),
				res.startLine(),
				ps, size,
				rh,
				rb,
				resh,
				resb));

		if (listeners != null) {
			for (NetworkListener listener : listeners) {
				listener.onRequest(rh + rb, resh + resb, req.startLine());
			}
		}


	}

	/**
	 * Completes a request locally with a Response of the given status. It removes the request from
	 * pending and abandonable tracking, cancels its timeout, logs without listeners, and delivers
	 * the response like a real one, sending REMOTE requests through LWP. A slaver request may then
	 * start the idle timer. Errors are logged.
	 */
	public void failRequest(Request req, Constants.Status code) {
		try {
			pendingRequests.remove(req.getId());
			abandonableRequests.remove(req);
			Executor.Task timeoutTask = req.attr(TIMEOUT_TASK).get();
			if (timeoutTask != null) {
				ioExecutor.cancel(timeoutTask);
			}
			Response res = Response.response(req, code).build();

			req.setEndTime(SystemClock.elapsedRealtime());

			logAccess(req, res, null);
			if (req.booleanAttr(Attributes.REMOTE)) {
				LWP.onRemoteMessage(res);
			} else {
				if (req.getReply() != null) req.getReply().on(res);
			}
			if (req.hasAttr(SLAVER)) {
				enterSlaverIdle();
			}
		} catch (Exception e) {
			logger.error("[Request] local response error ", e);
		}
	}

	/**
	 * When the transport comes up, the network state is refreshed, falling back to ProtocolUtils
	 * when it was unknown or reports disconnected. A non-backup master with an authed session
	 * skips auth: it sends a no-retry "/!" ping and is marked authed at once. Every other
	 * connection, the backup included, goes through authConnection.
	 */
	@Override
	public void onTransportConnected(Connection conn) {
		conn.connected = true;
		String netType = null;
		String netDetailName = null;
		if (networkState != null) {
			netType = networkState.type.typeName;
			netDetailName = networkState.name;
			networkState.refresh();
		}
		logger.info("[Connection] network connected " + conn.describe());
		if (netType == null || !networkState.connected) {
			networkState = ProtocolUtils.getNetworkState(null);
			netType = networkState.type.typeName;
			netDetailName = networkState.name;
		}

		PerfLogger.logConnect(System.currentTimeMillis(),
				(netType), netDetailName, extension.vhost(), Config.appKey);
		if (conn.attr(CONNECT_TYPE).get() == ConnectType.MASTER
					&& conn != backupConnection) {
			state = ConnectState.CONNECTED;
			notifyNetworkConnected();
			// session test
			boolean authed = authState.isAuthed();
			// reusable auth token
			if (authed) {
				logger.info("[Connection] network connected and authed");
				Request ping = Request.request("/!", MessageID.newMid(), (int) Config.pingTimeout);
				ping.attr(Attributes.RETRY).set(false);
				ping.setReply(new Reply<Response>() {
					@Override
					public void on(Response response) {
						handle(response);
					}

					public void handle(Response response) {
						logger.info("[Connection] session reuse ping response " + response.status().code);
					}
				});
				send(ping);
				onAuthed(conn);
				return;
			}
		}
		authConnection(conn, null);
	}

	/**
	 * Marks the connection online and authed. The master moves to AUTHED, marks the session and
	 * master queue authed, gets a slaver if slaver work is waiting, and notifies CONNECTED. A
	 * backup becomes the master, while an existing master moves into backupConnection and is
	 * closed with REPLACED. Every path tells scheduleEngine the URI worked and cancels the connect
	 * timeout.
	 */
	public void onAuthed(Connection connection) {
		connection.monitor.setOnline(true);
		connection.authed = true;
		if (connection == masterConnection) {
			state = ConnectState.AUTHED;
			authState.setAuthed(true);
			masterQueue.markAuthed();
			logger.debug("[Connection] master connected" + connection.describe());
			if (!slaverQueue.isEmpty()) {
				logger.info("[onConnected] master connected, begin to slave connection");
				openConnection(Config.ioType,ConnectType.SLAVER);
			}

			notifyConnected();
		} else if (connection == backupConnection) {
			if (masterConnection != null) {
				Connection oldMaster = masterConnection;
				masterConnection = connection;
				backupConnection = oldMaster;
				logger.error("[Connection] close old master " + oldMaster.describe());
				logger.error("[Connection] new backup " + backupConnection.describe());
				logger.error("[Connection] new master " + masterConnection.describe());

				oldMaster.close(Connection.REPLACED);
			} else {
				masterConnection = connection;
				backupConnection = null;
			}
			authState.setAuthed(true);
			masterQueue.markAuthed();
			logger.debug("[Connection] new master connected" + masterConnection.describe());
		} else if (connection.attr(CONNECT_TYPE).get() == ConnectType.MASTER) {
			masterQueue.markAuthed();
		} else {
			slaverQueue.markAuthed();
			logger.debug("[Connection] slaver connected" + connection.describe());
		}

		scheduleEngine.onConnected(connection.remoteUri());
		Executor.Task task = connection.attr(Attributes.TIMEOUT_TASK).get();
		if (task != null) {
			ioExecutor.cancel(task);
		}
	}

	/**
	 * Opens the master, plus a slaver when slaver work is already queued.
	 */
	public void start() {
		ensureConnections();
	}

	/**
	 * The constructor stores the task in the request's TIMEOUT_TASK, so the newest TimeoutTask for
	 * a request is the one other code cancels. It fires after request.getTimeout() and acts only
	 * if the request is still pending, removing it from whichever queue still holds it.
	 */
	class TimeoutTask extends Executor.Task {

		Request request;

		TimeoutTask(Request request) {
			super("timeout-" + request.getId(), request.getTimeout());
			this.request = request;
			request.attr(Attributes.TIMEOUT_TASK).set(this);
		}

		@Override
		public void run() {
			Request pendingRequest = pendingRequests.remove(request.getId());
			abandonableRequests.remove(request);
			if (pendingRequest != null) {
				if (masterQueue.remove(request) || slaverQueue.remove(request)) {
					logger.debug(String.format("[Request] not send and timeout %s %s", request.startLine(), request.getId()));
				}

				// Cleared before failRequest so that call does not try to cancel this running
				// task.
				request.attr(Attributes.TIMEOUT_TASK).set(null);
				failRequest(request, Constants.Status.REQUEST_TIMEOUT);
			}
		}
	}

	/**
	 * Built with a null request, as onNetworkChange does, it runs its body unconditionally. If the
	 * master and session are authed and no backup exists, it creates an unconnected backup and
	 * sends a no-retry "/!" ping on the master queue. A REQUEST_TIMEOUT reply stops the backup's
	 * pinger and connects it, and any other reply discards it. A pending request then receives its
	 * TimeoutTask.
	 */
	class BackupTask extends Executor.Task {
		Request request;

		BackupTask(Request request, int delay) {
			super("backup", delay);
			this.request = request;
		}

		@Override
		public void run() {
			// only while the request is still waiting for its response
			if (request == null || pendingRequests.containsKey(request.getId())) {
				if (masterConnection != null && masterConnection.authed
						&& backupConnection == null && authState.isAuthed()) {
					logger.info("[Connection] backup timer run");
					backupConnection = ioEngine.createConnection(
							ProtocolConnectionManager.this,
							ProtocolConnectionManager.this, authState, true);
					backupConnection.attr(CONNECT_TYPE).set(ConnectType.MASTER);

					Request ping = Request.request("/!", MessageID.newMid(), (int)Config.pingTimeout);
					ping.attr(Attributes.RETRY).set(false);
					ping.setReply(new Reply<Response>() {
						@Override
						public void on(Response response) {
							handle(response);
						}

						public void handle(Response response) {
							logger.info("[Connection] backup response " + response.status().code);
							if (backupConnection != null && response.status().code == Constants.Status.REQUEST_TIMEOUT.code) {
								backupConnection.monitor.pinger.stop();
								connectAsync(backupConnection);
							} else {
								backupConnection = null;
							}
						}
					});
					send(ping);

					if (request != null) ioExecutor.execute(new TimeoutTask(request));
				} else if (request != null) {
					ioExecutor.execute(new TimeoutTask(request));
				}
			}
		}
	}

	/**
	 * Listeners live in a CopyOnWriteArrayList, so adding one while a NotifyTask iterates is
	 * allowed.
	 */
	public void addNetworkListener(NetworkListener lsn) {
		this.networkListeners.add(lsn);
	}

    public void addResetListener(ResetListener listener) {
        resetListeners.add(listener);
    }

	/**
	 * Delivers one event to every network listener. Throwables that are not Exceptions are wrapped
	 * in an Exception before onDisconnected or onConnectFailed.
	 */
	class NotifyTask extends Executor.Task {
		Throwable t;
		NotifyType type;

		NotifyTask(NotifyType type, Throwable t) {
			super("notify");
			this.t = t;
			this.type = type;
		}

		@Override
		public void run() {
			for (NetworkListener l : networkListeners) {
				switch (type) {
					case CONNECTED:
						l.onConnected();
                        break;
					case DISCONNECTED:
						l.onDisconnected(t instanceof Exception ? (Exception) t : new Exception(t));
                        break;
					case UNAVAILABLE:
						l.onNetworkUnavailable();
                        break;
					case FAILED:
						l.onConnectFailed(t instanceof Exception ? (Exception) t : new Exception(t));
                        break;
					case NETWORKCONNECTED:
						if (l instanceof NetworkListener.NetworkListenerAdapter) {
							l.onNetworkConnected();
						}
				}
			}
		}
	}

	/**
	 * Each notifier queues its own NotifyTask, so listeners are called from ioExecutor rather than
	 * inline in the callback that detected the change.
	 */
	private void notifyConnected() {
		ioExecutor.execute(new NotifyTask(NotifyType.CONNECTED, null));
	}

	public void notifyDisconnected(Throwable t) {
		ioExecutor.execute(new NotifyTask(NotifyType.DISCONNECTED, t));
	}

	private void notifyFailed(Throwable t) {
		ioExecutor.execute(new NotifyTask(NotifyType.FAILED, t));
	}

	private void notifyUnavailable() {
		ioExecutor.execute(new NotifyTask(NotifyType.UNAVAILABLE, null));
	}

	private void notifyNetworkConnected() {
		ioExecutor.execute(new NotifyTask(NotifyType.NETWORKCONNECTED, null));
	}
}

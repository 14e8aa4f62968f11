/*
 * Stand-in for the multiplayer game server that MultiPlayerController talks to through
 * TrezrHuntSocketClient: the master socket (master.gameserver.example:8666) and one game socket per
 * game. Own small replacement, not the real server: it lists, creates, joins and starts games,
 * relays locations, places mines where their setter stands, sends a heartbeat and the statistics at
 * the end, but keeps no score and runs no game logic (no gems, treasures, ghosts or hits).
 *
 * Frames are varint-delimited TAZ.GameMessage (writeDelimitedTo / parseDelimitedFrom).
 * Start: java -cp <classes and dependencies> stubs.gameserver.GameServer [masterPort] (8666 by default).
 */
package stubs.gameserver;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import fi.pridetra.taz.android.trezrhunt.ObjectTypes;
import fi.pridetra.taz.android.trezrhunt.TrezrSettingsFactory;
import fi.pridetra.taz.platform.socket.com.TAZ;
import fi.pridetra.taz.platform.socket.com.TAZ.Event.EventType;
import fi.pridetra.taz.trezrhunt.socket.com.TrezrCom;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Accepts a master socket and one socket per created game, giving each connection a reader thread
 * whose varint-delimited GameMessage frames go to onMaster or onGame; these, left and tick
 * synchronize on the server, so the game and player lists change only under that lock. CREATE_GAME
 * opens the game socket and answers with its port; players then CONNECT there, and START_GAME from
 * the creating master connection assigns player object ids from 2 (the area is 1) and sends the
 * area and players at the origin. A daemon ticker sends GAME_TIME_LEFT every two seconds and, once
 * statisticsAt passes, statistics listing every player with zero points.
 */
public class GameServer {
	public static final int DEFAULT_PORT = 8666;
	/** The client shows a network-delay dialog after 5 s without a packet. */
	private static final long HEARTBEAT_MILLIS = 2000;
	/** Statistics go out this long before the client's own clock ends the game. */
	private static final long STATISTICS_LEAD_MILLIS = 10000;
	/** A local game list holds the open games whose place is at most this far away. */
	private static final double LOCAL_RADIUS_METRES = 5000;

	// Per size S/M/L and difficulty, as TrezrSettingsFactory sets them on the client.
	private static final String[] DIFFICULTY_ITEMS = { "Easy", "Normal", "Hard" };
	private static final String[] SIZE_ITEMS = { "S", "M", "L" };
	private static final double[] GAME_WIDTH = { 100, 300, 1000 };
	private static final int[] GAME_LENGTH_SECONDS = { 60 * 5, 60 * 15, 60 * 30 };
	private static final double[] PLAYER_RADIUS = { 5, 15, 50 };
	private static final double[] MINE_RADIUS = { 7.5, 22.5, 75 };

	/** One socket: a master connection, or a player's connection to a game socket. */
	private static class Client {
		final Socket socket;
		final OutputStream out;
		String name = "";
		long imei;
		int objectId = -1;
		TAZ.Location location;
		int minesSet;
		boolean quit;

		Client(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		synchronized void send(TAZ.GameMessage m) {
			try {
				m.writeDelimitedTo(out);
				out.flush();
			} catch (IOException e) {
				System.out.println("send to " + name + " failed: " + e.getMessage());
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already gone
			}
		}
	}

	private static class Game {
		int id;
		String name;
		TAZ.CreateGameData created;
		TrezrCom.GameSettingsMessage settings;
		long creatorImei;
		Client creatorMaster;
		ServerSocket socket;
		final List<Client> players = new ArrayList<Client>();
		boolean open = true, started, cancelled, statisticsSent;
		long statisticsAt;
		int nextObjectId = 1;

		int size() {
			return Math.max(0, Math.min(2, settings.getSize()));
		}
	}

	private final List<Game> games = new ArrayList<Game>();
	private int nextGameId = 1;
	/** 0: games run for the client's game time; above 0: they end after this long (for tests). */
	private final long gameMillis;
	private ServerSocket master;
	private volatile boolean running;

	public GameServer() {
		this(0);
	}

	/** A stand-in whose games end after gameMillis: statistics, then GAME_STATE GAME_ENDED. */
	public GameServer(long gameMillis) {
		this.gameMillis = gameMillis;
	}

	/** Starts the master socket on the given port (0 picks a free one) and the heartbeat. */
	public void start(int port) throws IOException {
		master = new ServerSocket(port);
		running = true;
		startAccepting(master, null);
		Thread ticker = new Thread(this::tickLoop, "gameserver-tick");
		ticker.setDaemon(true);
		ticker.start();
	}

	public int getPort() {
		return master.getLocalPort();
	}

	public synchronized void stop() throws IOException {
		running = false;
		master.close();
		for (Game g : games) {
			g.socket.close();
			for (Client c : g.players) {
				c.close();
			}
		}
	}

	private void startAccepting(final ServerSocket server, final Game game) {
		Thread t = new Thread(() -> {
			while (running && !server.isClosed()) {
				try {
					final Client c = new Client(server.accept());
					Thread reader = new Thread(() -> serve(c, game), "gameserver-client");
					reader.setDaemon(true);
					reader.start();
				} catch (IOException e) {
					// socket closed
				}
			}
		}, "gameserver-accept");
		// The master's accept thread keeps the process alive.
		t.setDaemon(game != null);
		t.start();
	}

	/** Reads one connection until DISCONNECT or end of stream. */
	private void serve(Client c, Game game) {
		try {
			InputStream in = c.socket.getInputStream();
			TAZ.GameMessage m;
			while ((m = TAZ.GameMessage.parseDelimitedFrom(in)) != null) {
				boolean goOn = game == null ? onMaster(c, m) : onGame(c, game, m);
				if (!goOn) {
					break;
				}
			}
		} catch (IOException e) {
			System.out.println("connection of " + c.name + ": " + e.getMessage());
		}
		if (game != null) {
			left(c, game);
		}
		c.close();
	}

	private synchronized boolean onMaster(Client c, TAZ.GameMessage m) throws IOException {
		if (m.getGameMessageType() != TAZ.GameMessage.GameMessageType.EVENT) {
			return true;
		}
		TAZ.Event e = TAZ.Event.parseFrom(m.getData());
		System.out.println("master <- " + nameOf(c) + ": " + e.getType());
		switch (e.getType()) {
		case CONNECT:
			TAZ.ConnectData cd = TAZ.ConnectData.parseFrom(e.getData());
			c.name = cd.getPlayerName();
			c.imei = cd.getImei();
			break;
		case GAME_LIST:
			c.send(event(EventType.GAME_LIST, gameList(TAZ.GameListData.parseFrom(e.getData())).toByteString(), -1));
			break;
		case CREATE_GAME:
			createGame(c, TAZ.CreateGameData.parseFrom(e.getData()));
			break;
		case JOIN_GAME:
			Game g = findGame(TAZ.JoinGameData.parseFrom(e.getData()).getGameId());
			if (g != null && g.open) {
				c.send(serverUrl(c, g));
			} else {
				System.out.println("no open game to join");
			}
			break;
		case START_GAME:
			for (Game created : games) {
				if (created.creatorMaster == c && created.open) {
					startGame(created);
				}
			}
			break;
		case DISCONNECT:
			return false;
		default:
			break;
		}
		return true;
	}

	private TAZ.GameListData gameList(TAZ.GameListData query) {
		TAZ.GameListData.Builder reply = TAZ.GameListData.newBuilder();
		for (Game g : games) {
			boolean listed;
			if (query.hasClientLocation()) {
				TAZ.Location a = query.getClientLocation(), b = g.created.getGameLocation();
				listed = distanceMetres(a.getX(), a.getY(), b.getX(), b.getY()) <= LOCAL_RADIUS_METRES;
			} else {
				listed = g.created.getVisibility() == TAZ.CreateGameData.GameVisibility.Global
						&& g.name.toLowerCase().contains(query.getGlobalGameQuery().toLowerCase());
			}
			if (g.open && listed) {
				reply.addGameDetails(TAZ.GameDetails.newBuilder().setGameId(g.id).setGameName(g.name)
						.setGameSpecificSettings(g.created.getGameSpecificSettings()));
			}
		}
		return reply.build();
	}

	private void createGame(Client creator, TAZ.CreateGameData created) throws IOException {
		Game g = new Game();
		g.created = created;
		g.settings = TrezrCom.GameSettingsMessage.parseFrom(created.getGameSpecificSettings());
		g.name = g.settings.getName();
		g.creatorImei = creator.imei;
		g.creatorMaster = creator;
		try {
			g.socket = new ServerSocket(0);
		} catch (IOException ex) {
			creator.send(event(EventType.NO_PORTS_AVAILABLE, ByteString.EMPTY, -1));
			return;
		}
		g.id = nextGameId++;
		games.add(g);
		startAccepting(g.socket, g);
		System.out.println("game " + g.id + " '" + g.name + "' on port " + g.socket.getLocalPort());
		creator.send(serverUrl(creator, g));
	}

	/** The game socket is reached at the address the client reached the master at. */
	private static TAZ.GameMessage serverUrl(Client c, Game g) {
		TAZ.GameServerUrlData url = TAZ.GameServerUrlData.newBuilder()
				.setUrl(c.socket.getLocalAddress().getHostAddress()).setPort(g.socket.getLocalPort()).build();
		return event(EventType.GAME_SERVER_URL, url.toByteString(), -1);
	}

	private Game findGame(int id) {
		for (Game g : games) {
			if (g.id == id) {
				return g;
			}
		}
		return null;
	}

	private synchronized boolean onGame(Client c, Game g, TAZ.GameMessage m) throws IOException {
		if (m.getGameMessageType() == TAZ.GameMessage.GameMessageType.LOCATION) {
			if (g.started && c.objectId > 0) {
				c.location = TAZ.Location.parseFrom(m.getData()).toBuilder().setGameObjectId(c.objectId).build();
				sendAll(g, event(EventType.OBJECT_LOCATION_UPDATE, c.location.toByteString(), c.objectId));
			}
			return true;
		}
		TAZ.Event e = TAZ.Event.parseFrom(m.getData());
		System.out.println("game " + g.id + " <- " + nameOf(c) + ": " + e.getType());
		switch (e.getType()) {
		case CONNECT:
			joined(c, g, TAZ.ConnectData.parseFrom(e.getData()));
			break;
		case GAME_SPECIFIC:
			TrezrCom.GameSpecificEvent ge = TrezrCom.GameSpecificEvent.parseFrom(e.getData());
			if (ge.getType() == TrezrCom.GameSpecificEvent.GameSpecificEventType.SET_MINE && g.started
					&& c.objectId > 0) {
				setMine(c, g);
			}
			break;
		case CANCEL_GAME:
			g.open = false;
			g.cancelled = true;
			sendAll(g, event(EventType.CANCEL_GAME, ByteString.EMPTY, -1));
			break;
		case PLAYER_QUIT:
			c.quit = true;
			sendOthers(g, c, event(EventType.PLAYER_QUIT, playerData(g, c), -1));
			break;
		case DISCONNECT:
			return false;
		default:
			break;
		}
		return true;
	}

	private void joined(Client c, Game g, TAZ.ConnectData cd) {
		c.name = cd.getPlayerName();
		c.imei = cd.getImei();
		for (int i = 0; i < g.players.size(); i++) {
			Client old = g.players.get(i);
			if (old.imei == c.imei) {
				// The client reconnects after a lost connection: it keeps its player object.
				c.objectId = old.objectId;
				c.location = old.location;
				c.minesSet = old.minesSet;
				g.players.set(i, c);
				old.close();
				sendOthers(g, c, event(EventType.PLAYER_REJOINED, playerData(g, c), -1));
				return;
			}
		}
		if (!g.open) {
			return;
		}
		if (c.imei != g.creatorImei) {
			c.send(event(EventType.CREATE_GAME, g.created.toByteString(), -1));
		}
		for (Client p : g.players) {
			c.send(event(EventType.PLAYER_JOINED, playerData(g, p), -1));
		}
		g.players.add(c);
		sendAll(g, event(EventType.PLAYER_JOINED, playerData(g, c), -1));
	}

	/** End of a player's connection: the others are told unless the player quit or the game was cancelled. */
	private synchronized void left(Client c, Game g) {
		if (!g.players.remove(c)) {
			return;
		}
		if (!c.quit && !g.cancelled) {
			sendAll(g, event(EventType.PLAYER_DISCONNECTED, playerData(g, c), -1));
		}
		if (c.imei == g.creatorImei && !g.started) {
			g.open = false;
		}
		if (g.players.isEmpty() && !g.open) {
			games.remove(g);
			try {
				g.socket.close();
			} catch (IOException e) {
				// already closed
			}
			System.out.println("game " + g.id + " closed");
		}
	}

	private void startGame(Game g) {
		g.open = false;
		g.started = true;
		int size = g.size();
		for (Client p : g.players) {
			p.objectId = ++g.nextObjectId;
		}
		sendAll(g, gameState(TAZ.GameStateData.GameState.GAME_STARTING));
		for (Client p : g.players) {
			p.send(event(EventType.START_GAME,
					TAZ.GameStartMessage.newBuilder().setPlayerObjectId(p.objectId).build().toByteString(), -1));
		}
		TrezrCom.GameArea area = TrezrCom.GameArea.newBuilder().setWidth(GAME_WIDTH[size]).build();
		sendAll(g, newObject(1, ObjectTypes.GAME_AREA, origin(1), area, 0, false));
		int mines = g.settings.getDifficulty() == TrezrSettingsFactory.DIFFICULTY_HARD ? 1 : 2;
		for (int i = 0; i < g.players.size(); i++) {
			Client p = g.players.get(i);
			TrezrCom.Player player = TrezrCom.Player.newBuilder().setRadius(PLAYER_RADIUS[size])
					.setMaxNumberOfMines(mines).setTeamId(g.settings.getType() == TrezrSettingsFactory.TYPE_VERSUS ? i + 1 : 1)
					.setName(p.name).build();
			p.location = origin(p.objectId);
			sendAll(g, newObject(p.objectId, ObjectTypes.PLAYER, p.location, player, 500, true));
		}
		sendAll(g, gameState(TAZ.GameStateData.GameState.GAME_RUNNING));
		g.statisticsAt = System.currentTimeMillis()
				+ (gameMillis > 0 ? gameMillis : GAME_LENGTH_SECONDS[size] * 1000L - STATISTICS_LEAD_MILLIS);
		System.out.println("game " + g.id + " running with " + g.players.size() + " players");
	}

	private void setMine(Client setter, Game g) {
		int id = ++g.nextObjectId;
		TrezrCom.Mine mine = TrezrCom.Mine.newBuilder().setRadius(MINE_RADIUS[g.size()]).setActivated(true)
				.setSetterId(setter.objectId).build();
		TAZ.Location at = setter.location.toBuilder().setGameObjectId(id).build();
		setter.minesSet++;
		sendAll(g, newObject(id, ObjectTypes.MINE, at, mine, 1, true));
	}

	private synchronized void tick() {
		long now = System.currentTimeMillis();
		for (Game g : games) {
			sendAll(g, event(EventType.GAME_TIME_LEFT, ByteString.EMPTY, -1));
			if (g.started && !g.cancelled && !g.statisticsSent && now >= g.statisticsAt) {
				g.statisticsSent = true;
				for (Client p : g.players) {
					p.send(event(EventType.GAME_STATISTICS, statistics(g, p).toByteString(), -1));
				}
				if (gameMillis > 0) {
					sendAll(g, gameState(TAZ.GameStateData.GameState.GAME_ENDED));
				}
				System.out.println("game " + g.id + " statistics sent");
			}
		}
	}

	private void tickLoop() {
		while (running) {
			try {
				Thread.sleep(HEARTBEAT_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
			tick();
		}
	}

	/** No score is kept: every player is listed with 0; the own list counts the mines set. */
	private static TrezrCom.GameSpecificStatisticsData statistics(Game g, Client own) {
		int seconds = GAME_LENGTH_SECONDS[g.size()];
		TrezrCom.GameSpecificStatisticsData.Builder b = TrezrCom.GameSpecificStatisticsData.newBuilder()
				.setGameTime(String.format("%02d:%02d", seconds / 60, seconds % 60))
				.setDifficulty(DIFFICULTY_ITEMS[Math.max(0, Math.min(2, g.settings.getDifficulty()))])
				.setSize(SIZE_ITEMS[g.size()]).setGameName(g.name).setGameLengthMillis(seconds * 1000L)
				.setResultString("Game over").setTeamName(g.settings.getTeamName());
		for (Client p : g.players) {
			TrezrCom.StatValue sv = TrezrCom.StatValue.newBuilder().setKey(p.name).setCount(0).setPoints(0).build();
			b.addPlayerStats(sv);
			if (g.settings.getType() == TrezrSettingsFactory.TYPE_COOP) {
				b.addTeamStats(sv);
			}
		}
		b.addOwnStats(TrezrCom.StatValue.newBuilder().setKey("Mines set").setCount(own.minesSet).setPoints(0));
		return b.build();
	}

	private static String nameOf(Client c) {
		return c.name.isEmpty() ? "new client" : c.name;
	}

	private static TAZ.GameMessage newObject(int id, int type, TAZ.Location location, MessageLite data,
			float mass, boolean distanceSumCalculated) {
		TAZ.GameObject go = TAZ.GameObject.newBuilder().setId(id).setType(type)
				.setLocation(location.toByteString()).setGameObjectData(data.toByteString())
				.setPhysics(TAZ.Physics.newBuilder().setAllowSleep(true).setMass(mass))
				.setDistanceSumCalculated(distanceSumCalculated).build();
		return event(EventType.NEW_OBJECT, go.toByteString(), -1);
	}

	/** Relative game coordinates (metres from the game area's centre). */
	private static TAZ.Location origin(int objectId) {
		return TAZ.Location.newBuilder().setX(0).setY(0).setGameObjectId(objectId).setType(false).build();
	}

	private static TAZ.GameMessage gameState(TAZ.GameStateData.GameState state) {
		return event(EventType.GAME_STATE, TAZ.GameStateData.newBuilder().setGameState(state).build().toByteString(), -1);
	}

	private static ByteString playerData(Game g, Client p) {
		return TAZ.JoinGameData.newBuilder().setGameId(g.id).setPlayerName(p.name).build().toByteString();
	}

	/** An EVENT frame; objectId -1 leaves the event's game_object_id unset. */
	private static TAZ.GameMessage event(EventType type, ByteString data, int objectId) {
		TAZ.Event.Builder e = TAZ.Event.newBuilder().setType(type).setData(data);
		if (objectId != -1) {
			e.setGameObjectId(objectId);
		}
		return TAZ.GameMessage.newBuilder().setGameMessageType(TAZ.GameMessage.GameMessageType.EVENT)
				.setData(e.build().toByteString()).build();
	}

	private static void sendAll(Game g, TAZ.GameMessage m) {
		sendOthers(g, null, m);
	}

	private static void sendOthers(Game g, Client except, TAZ.GameMessage m) {
		for (Client p : g.players) {
			if (p != except) {
				p.send(m);
			}
		}
	}

	/** Great-circle distance between two latitude/longitude points in degrees. */
	private static double distanceMetres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer();
		server.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Game server stand-in: master on port " + server.getPort());
	}
}

/*
 * Turns protocol-buffer traffic from the server into game updates on the inherited event source,
 * and builds the messages the client sends. Incoming data arrives through handleGameMessage. It
 * unwraps EVENT messages into a TAZ.Event, and buildServerEvent passes each one by type to
 * inherited sinks such as addGameObject, gameStateUpdated and addGameEvent. A GAME_SPECIFIC event
 * carries a second, nested TrezrCom.GameSpecificEvent, which buildGameSpecificEvent decodes the
 * same way. The static builders work in the other direction, packing settings, locations and
 * requests as serialized bytes inside a TAZ.Event inside a TAZ.GameMessage. The player and port
 * callbacks are optional and are skipped while unset.
 */
package fi.pridetra.taz.android.trezrhunt.eventhandling;

import android.util.Log;

import com.google.protobuf.ByteString;

import fi.pridetra.taz.android.platform.GameState;
import fi.pridetra.taz.android.platform.engine.GameBoundaries;
import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.Location;
import fi.pridetra.taz.android.trezrhunt.ObjectTypes;
import fi.pridetra.taz.android.trezrhunt.StatValue;
import fi.pridetra.taz.android.trezrhunt.TrezrSettingsFactory;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntSettings;
import fi.pridetra.taz.android.trezrhunt.challenge.Challenge;
import fi.pridetra.taz.android.trezrhunt.eventhandling.events.ChallengeSuccessEvent;
import fi.pridetra.taz.android.trezrhunt.events.GemCollectedEvent;
import fi.pridetra.taz.android.trezrhunt.events.GhostHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.MineHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.TreasureEvent;
import fi.pridetra.taz.android.trezrhunt.events.TreasureEventType;
import fi.pridetra.taz.android.trezrhunt.objects.Gem;
import fi.pridetra.taz.android.trezrhunt.objects.Ghost;
import fi.pridetra.taz.android.trezrhunt.objects.Mine;
import fi.pridetra.taz.android.trezrhunt.objects.Treasure;
import fi.pridetra.taz.platform.socket.com.TAZ;
import fi.pridetra.taz.platform.socket.com.TAZCOMListener;
import fi.pridetra.taz.trezrhunt.socket.com.TrezrCom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MobileEventParser
		extends TrezrEventSource implements TAZCOMListener {

	/**
	 * Used only by connectionLost and set only by the constructor, so it must be non-null for that
	 * call to succeed.
	 */
	private TAZCOMListener comListener;
	/**
	 * While this is null, join, rejoin, quit and disconnect events are dropped without their
	 * payload being parsed.
	 */
	private PlayerJoinListener playerListener;
	
	/**
	 * Callback for roster changes; both methods get the player name from a JoinGameData payload,
	 * which is the same message type for joins and quits.
	 */
	public interface PlayerJoinListener {
		abstract public void onPlayerJoined(String playerName);
		
		abstract public void onPlayerQuit(String playerName);
	};
	
	public interface PortExceptionListener {
		abstract public void noPortsAvailable();
	}
	
	/**
	 * While this is null, an incoming NO_PORTS_AVAILABLE event has no effect.
	 */
	private PortExceptionListener portExceptionListener = null;
	
	public void setPortExceptionListener(PortExceptionListener l) {
		this.portExceptionListener = l;
	}
	
	public MobileEventParser(TAZCOMListener listener) {
		comListener = listener;
	}
	
	/**
	 * The nested SET_MINE event has empty data; it is serialized to bytes and becomes the data of
	 * an outer GAME_SPECIFIC event.
	 */
	public static TAZ.GameMessage buildSetMineMessage() throws IOException {
		TrezrCom.GameSpecificEvent.Builder gBuilder = TrezrCom.GameSpecificEvent.newBuilder();
		gBuilder.setType(TrezrCom.GameSpecificEvent.GameSpecificEventType.SET_MINE);
		gBuilder.setData(ByteString.EMPTY);
		return buildEventGameMessage(buildEvent(
				TAZ.Event.EventType.GAME_SPECIFIC, 
				ByteString.copyFrom(gBuilder.build().toByteArray())));
	}
	
	/**
	 * Unlike the other builders, this one catches the IOException, prints it and returns null, so
	 * callers must check the result for null.
	 */
	public static TAZ.GameMessage buildStartGameMessage() {
		TAZ.GameMessage message = null;
		try {
			TAZ.Event e = buildEvent(TAZ.Event.EventType.START_GAME, ByteString.EMPTY);
			message = buildGameMessage(123123, 123123, e);
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
		return message;
	}
	
	/**
	 * Asks for the game list near the given location, which is converted through buildLocation.
	 */
	public static TAZ.GameMessage buildGameListRequest(Location clientLocation) throws IOException {
		
		TAZ.GameListData.Builder gld = TAZ.GameListData.newBuilder();
		
		gld.setClientLocation(buildLocation(clientLocation));

		return buildEventGameMessage(buildEvent(TAZ.Event.EventType.GAME_LIST, 
				ByteString.copyFrom(gld.build().toByteArray())));
	}
	
	/**
	 * Asks for the game list through a global name query instead of a location.
	 */
	public static TAZ.GameMessage buildGameListRequest(String gameName) throws IOException {
		
		TAZ.GameListData.Builder gld = TAZ.GameListData.newBuilder();
		gld.setGlobalGameQuery(gameName);
		
		return buildEventGameMessage(buildEvent(TAZ.Event.EventType.GAME_LIST, 
				ByteString.copyFrom(gld.build().toByteArray())));
	}
	
	/**
	 * The game id and player name travel as a JoinGameData payload inside a JOIN_GAME event.
	 */
	public static TAZ.GameMessage buildJoinGameMessage(int gameId, String name) throws IOException {
		TAZ.JoinGameData.Builder jb = TAZ.JoinGameData.newBuilder();
		jb.setGameId(gameId);
		jb.setPlayerName(name);

		return buildEventGameMessage(buildEvent(TAZ.Event.EventType.JOIN_GAME, 
				ByteString.copyFrom(jb.build().toByteArray())));
	}
	
	public void setPlayerListener(PlayerJoinListener listener) {
		playerListener = listener;
	}
	
	@Override
	public void handleGameMessage(TAZ.GameMessage data) {
		// The time is stamped before the type check, so every message counts as received,
		// including non-EVENT types that are otherwise ignored.
		lastPacketReceived = System.currentTimeMillis();
		TAZ.GameMessage.GameMessageType messageType = data.getGameMessageType();
		switch(messageType) {
			case EVENT:
				try {
					// A parse failure arrives as an IOException (protobuf's parse exception
					// extends it) and is only printed. Runtime exceptions from dispatch, such as
					// for an unexpected event type or an invalid mine hit, pass through to the
					// caller.
					buildServerEvent(data.getData());
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * The factory picks settings by difficulty, size and type. The game name is stored as well,
	 * unlike the GAME_SETTINGS game-specific path, which only replaces the settings.
	 */
	private void gameSettingsReceived(TrezrCom.GameSettingsMessage gsm) {
		
		setSettings(new TrezrSettingsFactory().
				getSettings(
						gsm.getDifficulty(), 
						gsm.getSize(), 
						gsm.getType()
						));
		setGameName(gsm.getName());
		
	}
	
	private void updateRanking(Integer playerId, Integer ranking) {
		System.out.println("Player: " + playerId + " ranking: " + ranking);
		// rankings is inherited and keyed by player id, so a newer ranking for the same player
		// replaces the older one.
		rankings.put(playerId, ranking);
	}
	
	/**
	 * Each event type implies which serialized message its data holds; that payload is parsed and
	 * handed to the inherited handler for that type.
	 */
	public void buildServerEvent(ByteString data) throws IOException{
		TAZ.Event evt = TAZ.Event.parseFrom(data.toByteArray());
		switch (evt.getType()){
			case START_GAME:
				TAZ.GameStartMessage b = TAZ.GameStartMessage.parseFrom(evt.getData()
						.toByteArray());
				// This is the player's own object id, which is later compared against the
				// challenge collectors.
				int playerGameObjectId = b.getPlayerObjectId();
				playerObjectIdReceived(new Integer(playerGameObjectId));
				break;
			case END_GAME:
				// End and cancel events carry no payload and map to fixed game states.
				gameStateUpdated(new GameState(GameState.GAME_ENDED));
				break;
			case CANCEL_GAME:
				gameStateUpdated(new GameState(GameState.GAME_STOPPED));
				break;
			case CREATE_GAME:
				{
					// Two layers are involved here: CreateGameData wraps the game-specific
					// settings as raw bytes, which need a second parse.
					TAZ.CreateGameData cgd = TAZ.CreateGameData.parseFrom(
							evt.getData());
					TrezrCom.GameSettingsMessage gsm = TrezrCom.GameSettingsMessage.parseFrom(cgd.getGameSpecificSettings());
					gameSettingsReceived(gsm);
				}
				break;
			case GAME_STATE:
				{
					TAZ.GameStateData gsd = TAZ.GameStateData.parseFrom(
							evt.getData().toByteArray()
							);
					// This uses the protobuf enum's ordinal, so the GameState constants must
					// follow that enum's declaration order; reordering the enum shifts every
					// mapped state.
					gameStateUpdated(new GameState(gsd.getGameState().ordinal()));
				}
				break;
			case GAME_OVER:
				{
					TAZ.GameOverData god = TAZ.GameOverData.parseFrom(evt.getData().toByteArray());
					gameOver(new Integer(god.getPlayerId()));
				}
				break;
			case NEW_OBJECT:
				// Only this branch catches every exception, so a bad or unknown object is logged
				// and skipped instead of stopping dispatch.
				try {
					TAZ.GameObject go = TAZ.GameObject.parseFrom(evt.getData().toByteArray());
					addGameObject(parseGameObject(go));
				}
				catch (Exception e) {
					Log.d("MobileEventParser", "NEW_OBJECT crashed, " + e.getMessage());
					e.printStackTrace();
				}
				break;
			case OBJECT_REMOVED:
				// No payload is needed; the object id comes from the event itself.
				removeGameObject(new Integer(evt.getGameObjectId()));
				break;
			case SCORE_UPDATE:
			{
				TAZ.Score score = TAZ.Score.parseFrom(evt.getData().toByteArray());
				addScoreUpdate(score);
			}
			break;
			case PLAYER_RANKING:
				{
					TAZ.RankingData rankingData = TAZ.RankingData.parseFrom(evt.getData().toByteArray());
					updateRanking(
							new Integer(rankingData.getPlayerId()), 
							new Integer(rankingData.getRanking())
							);
				}
				break;
			case OUT_OF_GAME_AREA:

				break;
			case GAME_AREA_REACHED:

				break;
			case GAME_TIME_LEFT:

				break;
			case PLAYER_DISCONNECTED:
			// A disconnect shares the quit callback, and both carry JoinGameData.
			case PLAYER_QUIT:
				if(playerListener != null) {
					TAZ.JoinGameData pjm = TAZ.JoinGameData.parseFrom(evt.getData().toByteArray());
					playerListener.onPlayerQuit(pjm.getPlayerName());
				}
				break;
			case PLAYER_REJOINED:
			// A rejoin is reported in the same way as a first join.
			case PLAYER_JOINED:
				if(playerListener != null) {
					TAZ.JoinGameData pjm = TAZ.JoinGameData.parseFrom(evt.getData().toByteArray());
					playerListener.onPlayerJoined(pjm.getPlayerName());
				}
				break;
			case OBJECT_STATE_UPDATE:
				{
					TAZ.GameObject go = TAZ.GameObject.parseFrom(evt.getData().toByteArray());
					// This reuses parseGameObject without a catch, so an unknown object type here
					// ends dispatch with an exception.
					addStateUpdate(parseGameObject(go));
				}
				break;
			case OBJECT_LOCATION_UPDATE:
				// A location update carries a serialized TAZ.Location directly as its event data.
				addLocationUpdate(parseGameLocation(evt.getData()));
				break;
			case GAME_SPECIFIC:
				buildGameSpecificEvent(evt);
				break;
			case NO_PORTS_AVAILABLE:
				if(portExceptionListener != null) {
					portExceptionListener.noPortsAvailable();
				}
				break;
			case GAME_STATISTICS:
				gameStatisticsReceived(TrezrCom.GameSpecificStatisticsData.parseFrom(evt.getData().toByteArray()));
				break;
			default:
				// Any event type without a case ends dispatch with a runtime exception, which
				// handleGameMessage does not catch.
				throw new RuntimeException("Received event that should not be sent to client. " +
						"Event type: " + evt.getType());
		}
	}

	/**
	 * Second-level dispatch for GAME_SPECIFIC events. Most branches catch only the IOException
	 * from their own parse, so a bad payload for one event is printed and dropped.
	 */
	private void buildGameSpecificEvent(TAZ.Event evt) throws IOException {
		TrezrCom.GameSpecificEvent specEvt = TrezrCom.GameSpecificEvent.parseFrom(evt.getData().toByteArray());
		switch(specEvt.getType()) {
			case TREASURE_DIGGED:
				try {
	
					TrezrCom.TreasureMessage trezMsg = TrezrCom.TreasureMessage.parseFrom(
							specEvt.getData().toByteArray()
								);
					TreasureEvent tEvent = new TreasureEvent(new Integer(trezMsg.getTreasureId()), new Integer(trezMsg.getPlayerId()), TreasureEventType.Digged);
					tEvent.setBandit(trezMsg.getBandit());
					tEvent.setTotalScore(trezMsg.getTotalScore());
					// The stats are copied into client StatValue objects in list order.
					List<StatValue> stats = new ArrayList<StatValue>();
					for(TrezrCom.StatValue sv : trezMsg.getTreasureStatsList()) {
						stats.add(new StatValue(sv.getKey(), sv.getCount(), sv.getPoints()));
					}
					tEvent.setStats(stats);
					addGameEvent(tEvent);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case GEM_HIT:
				try {
					TrezrCom.GemCollectedMessage msg = TrezrCom.GemCollectedMessage.parseFrom(
							specEvt.getData().toByteArray()
							);
					addGameEvent(new GemCollectedEvent(
							msg.getGemType(),
							new Integer(msg.getGemId()), 
							new Integer(msg.getPlayerId()),
							parseGameLocation(msg.getGemLocation())
							));
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
				break;
			case MINE_HIT:
				try {
					TrezrCom.MineHitMessage msg = TrezrCom.MineHitMessage.parseFrom(
							specEvt.getData().toByteArray()
							);
					MineHitEvent mhe = new MineHitEvent(new Integer(msg.getMineId()), msg.getDirectHit());
					mhe.setSetterId(new Integer(msg.getSetterId()));
					// At least one of the ghost id or the player id must be present. The hit type
					// then decides which id is used: HitTypeGhost sets the ghost id, and any other
					// type sets the player id.
					if(msg.hasGhostId() || msg.hasPlayerId()) {
						if(msg.getMineHitType() == TrezrCom.MineHitMessage.MineHitType.HitTypeGhost) {
							mhe.setGhostId(new Integer(msg.getGhostId()));
						} else {
							mhe.setPlayerId(new Integer(msg.getPlayerId()));
						}
					} else {
						// This is not an IOException, so the catch below does not handle it, and
						// it propagates out of buildServerEvent.
						throw new RuntimeException("Invalid mine hit message");
					}
					addGameEvent(mhe);
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				break;
			case GHOST_HIT:
				try {
					TrezrCom.GhostHitMessage ghostHit = TrezrCom.GhostHitMessage.parseFrom(
							specEvt.getData().toByteArray()
							);
					addGameEvent(new GhostHitEvent(new Integer(ghostHit.getGhostId()), 
							new Integer(ghostHit.getPlayerId())));
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
				break;
			case GAME_SETTINGS:
				// This parse sits outside any try, so a failure here reaches handleGameMessage as
				// an IOException.
				TrezrCom.GameSettingsMessage setMsg = TrezrCom.GameSettingsMessage.parseFrom(
						specEvt.getData().toByteArray()
						);
				TrezrSettingsFactory factory = new TrezrSettingsFactory();
				setSettings(factory.getSettings(
						setMsg.getDifficulty(),
						setMsg.getSize(),
						setMsg.getType()
						));
				break;
			case CHALLENGE:
				// The catch at the end takes every exception, so a failure while reading the
				// collectors or building the challenge is only printed.
				try {
					TrezrCom.ChallengeMessage msg = TrezrCom.ChallengeMessage.parseFrom(
							specEvt.getData().toByteArray()
							);
					// Any state other than Succeeded announces a new challenge. Its gem types are
					// copied into an int array in list order; for example, types [2, 5] become {2,
					// 5}.
					if(!(msg.getState() == TrezrCom.ChallengeMessage.ChallengeState.Succeeded)) {
						Challenge tempChallenge = new Challenge(null, null);
						int[] gems = new int[msg.getGemTypesCount()];
						int i = 0;
						for(Integer type : msg.getGemTypesList()) {
							gems[i] = type.intValue();
							i++;
						}
						tempChallenge.setGemTypes(gems);
						setNewChallenge(tempChallenge);
					} else {

						// shown when no collectors are listed or this player is one of them
						boolean showEvent = false;
						// Example: with collectors [4, 9] and an own object id of 9, the event is
						// shown; with an own id of 7, it stays hidden.
						if(!msg.getCollectorsList().isEmpty()) {
							for(Integer collector : msg.getCollectorsList()) {
								if(collector.intValue() == playerGameObjectId.intValue()) {
									 showEvent = true;
									 break;
								}
							}
						} else {
							showEvent = true;
						}
						if(showEvent) {
							addGameEvent(new ChallengeSuccessEvent(msg.getBonus(), msg.getScore()));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// A received SET_MINE event, like any unlisted game-specific type, is ignored.
			case SET_MINE:
				break;
			default:
				break;
		}
	}

	/**
	 * Builds a client object for each known ObjectTypes value from its nested type-specific data,
	 * then copies the shared physics fields and the distance flag. Any other type leaves go null,
	 * so the physics step throws a NullPointerException.
	 */
	public static GameObject parseGameObject(TAZ.GameObject dataObject)
			throws IOException {
		GameObject go = null;
		switch (dataObject.getType()) {
		case ObjectTypes.GAME_AREA:
			TrezrCom.GameArea dGA = TrezrCom.GameArea.parseFrom(dataObject.getGameObjectData()
					.toByteArray());
			// The bounds are square and centred on the origin, built from the width alone; for
			// example, a width of 100 gives -50, -50, 50, 50.
			GameBoundaries gb = new GameBoundaries(-1 * dGA.getWidth() / 2,
					-1 * dGA.getWidth() / 2, dGA.getWidth() / 2,
					dGA.getWidth() / 2);
			go = new fi.pridetra.taz.android.trezrhunt.objects.GameArea(gb);
			go.setId(dataObject.getId());
			go.setLocation(parseGameLocation(dataObject.getLocation()));
			break;
		case ObjectTypes.PLAYER:
			TrezrCom.Player player = TrezrCom.Player.parseFrom(dataObject.getGameObjectData()
					.toByteArray());
			go = new fi.pridetra.taz.android.trezrhunt.objects.Player(
					player.getRadius(), player.getMaxNumberOfMines());
			((fi.pridetra.taz.android.trezrhunt.objects.Player) go).setTeamId(player
					.getTeamId());
			((fi.pridetra.taz.android.trezrhunt.objects.Player) go).setName(player
					.getName());
			go.setId(dataObject.getId());
			go.setLocation(parseGameLocation(dataObject.getLocation()));
			break;
		case ObjectTypes.TREASURE:
			TrezrCom.Treasure treasure = TrezrCom.Treasure.parseFrom(dataObject
					.getGameObjectData().toByteArray());
			go = new Treasure(treasure.getTreasureRadius(),
					treasure.getWarningRadius(), treasure.getIsBandit(),
					treasure.getGemTypesList());
			go.setId(dataObject.getId());
			go.setLocation(parseGameLocation(dataObject.getLocation()));
			break;
		case ObjectTypes.MINE:
			TrezrCom.Mine mine = TrezrCom.Mine.parseFrom(dataObject
					.getGameObjectData().toByteArray());
			go = new Mine(mine.getRadius());
			((Mine) go).setActivated(mine.getActivated());
			((Mine) go).setSetterId(mine.getSetterId());
			go.setId(dataObject.getId());
			go.setLocation(parseGameLocation(dataObject.getLocation()));
			break;
		case ObjectTypes.GEM:
			TrezrCom.Gem gem = TrezrCom.Gem.parseFrom(dataObject
					.getGameObjectData().toByteArray());
			go = new Gem(gem.getRadius(), gem.getGemSubType());
			go.setId(dataObject.getId());
			((Gem) go).setCustomQueueDelay(1000);
			go.setLocation(parseGameLocation(dataObject.getLocation()));
			break;
		case ObjectTypes.GHOST:
			TrezrCom.Ghost ghost = TrezrCom.Ghost.parseFrom(dataObject
					.getGameObjectData().toByteArray());
			go = new Ghost(ghost.getRadius(), null);
			((Ghost) go).setDeadly(ghost.getDeadly());
			go.setId(dataObject.getId());
			go.setLocation(parseGameLocation(dataObject.getLocation()));
			break;
		}
		// This step runs after every case, so each branch must assign go.
		go.physics.allowSleep = (dataObject.getPhysics().getAllowSleep());
		go.physics.angularDamping = dataObject.getPhysics().getAngularDamping();
		go.physics.linearDamping = dataObject.getPhysics().getLinearDamping();
		go.physics.mass = dataObject.getPhysics().getMass();
		go.setDistanceSumCalculated(dataObject.getDistanceSumCalculated());
		return go;
	}

	/**
	 * Decodes a serialized TAZ.Location into the engine's Location, narrowing the angle and
	 * angular velocity to float.
	 */
	static Location parseGameLocation(ByteString bytes) throws IOException {
		TAZ.Location l = TAZ.Location.parseFrom(bytes.toByteArray());
		Location gameLocation = new Location();
		gameLocation.setAngle((float)l.getAngle());
		gameLocation.setDirection(l.getDirection());
		gameLocation.setGameObjectId(new Integer(l.getGameObjectId()));
		gameLocation.setVelocity(l.getVelocity());
		gameLocation.setX(l.getX());
		gameLocation.setAngularVelocity((float)l.getAngularVelocity());
		gameLocation.setY(l.getY());
		return gameLocation;
	}
	
	/**
	 * Mirrors parseGameLocation, but also writes the absolute flag as the location type.
	 */
	static TAZ.Location buildLocation(Location l) throws IOException {
		TAZ.Location.Builder builder =  TAZ.Location.newBuilder();
		builder.setAngle(l.getAngle());
		builder.setAngularVelocity(l.getAngularVelocity());
		builder.setDirection(l.getDirection());
		builder.setGameObjectId(l.getGameObjectId());
		builder.setVelocity(l.getVelocity());
		builder.setX(l.getX());
		builder.setY(l.getY());
		builder.setType(l.isAbsolute());
		return builder.build();
	}

	static ByteString buildLocationByteString(Location l) throws IOException {
		return ByteString.copyFrom(buildLocation(l).toByteArray());
	}


	public static TAZ.GameMessage buildGameJoinMessage(String name) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	/**
	 * The settings bytes are nested in CreateGameData, which in turn becomes the data of the
	 * CREATE_GAME event. The creator's location becomes the game location.
	 */
	public static TAZ.GameMessage buildCreateGameMessage(TrezrhuntSettings ts, 
			Location creatorLocation,
			String gameName, TAZ.CreateGameData.GameVisibility gameVisibility,
			String coopTeamName
			) throws IOException {

		TrezrCom.GameSettingsMessage.Builder b = TrezrCom.GameSettingsMessage.newBuilder();
		b.setDifficulty(ts.difficulty);
		b.setSize(ts.sizeConstant);
		b.setType(ts.gameType);
		b.setName(gameName);
		// Protobuf string setters reject null, so a missing team name is left unset rather than
		// passed in.
		if(coopTeamName != null) {
			b.setTeamName(coopTeamName);
		}
		TAZ.CreateGameData.Builder gsmb = TAZ.CreateGameData.newBuilder();
		gsmb.setVisibility(gameVisibility);
		gsmb.setGameLocation(buildLocation(creatorLocation));
		gsmb.setGameSpecificSettings(
				ByteString.copyFrom(b.build().toByteArray()));
		
		TAZ.Event.Builder evtb = TAZ.Event.newBuilder();
		evtb.setType(TAZ.Event.EventType.CREATE_GAME);
		evtb.setData(ByteString.copyFrom(gsmb.build().toByteArray()));
		return buildGameMessage(1, 1, evtb.build());
	}

	public static TAZ.GameMessage buildGameMessage(int packet, int tick, TAZ.Event data) throws IOException {
		TAZ.GameMessage.Builder gdb = TAZ.GameMessage.newBuilder();
		gdb.setGameMessageType(TAZ.GameMessage.GameMessageType.EVENT);
		gdb.setData(ByteString.copyFrom(data.toByteArray()));
		return gdb.build();
	}
	
	/**
	 * Unlike the overload above, this sends the given bytes under any message type without
	 * wrapping them in an event.
	 */
	public static TAZ.GameMessage buildGameMessage(int packet, int tick, ByteString data, TAZ.GameMessage.GameMessageType type) throws IOException {
		TAZ.GameMessage.Builder gdb = TAZ.GameMessage.newBuilder();
		gdb.setGameMessageType(type);
		gdb.setData(data);
		return gdb.build();
	}

	public static TAZ.GameMessage buildPlayerLocationUpdateMessage(Location location) throws IOException{
		// Location updates travel as LOCATION messages holding the bare TAZ.Location bytes, not as
		// events.
		return buildGameMessage(1234, 1111, buildLocationByteString(location), TAZ.GameMessage.GameMessageType.LOCATION);
	}

	public static TAZ.GameMessage buildCancelGameMessage() throws IOException {
			return buildEventGameMessage(buildEvent(TAZ.Event.EventType.CANCEL_GAME, 
					ByteString.EMPTY));
	}
	
	/**
	 * The PLAYER_QUIT event is sent with no payload, whereas incoming PLAYER_QUIT events carry
	 * JoinGameData.
	 */
	public static TAZ.GameMessage buildQuitGameMessage() throws IOException {
		return buildEventGameMessage(buildEvent(TAZ.Event.EventType.PLAYER_QUIT, 
				ByteString.EMPTY));
}

	@Override
	public void connectionLost() {
		// Forwards the notice to the listener that was passed to the constructor.
		comListener.connectionLost();
	}

}

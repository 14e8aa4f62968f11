/*
 * Runs the client side of a networked treasure-hunt match. The constructor connects to a master
 * server, which lists, creates, joins and starts games and then sends the address of a game
 * server. The game-server connection feeds a MobileEventParser, which becomes the event source.
 * The run loop ticks the game. Each step drains the event source's queues (objects, removals,
 * locations, challenges, hit and treasure events, state and score updates) into the game and polls
 * for new game states, which drive starting, pausing, ending and cancelling. The class also builds
 * the score and time text for the UI, and turns the server's final statistics into a Statistics
 * object and, for the creator's game, a high-score record.
 */
package fi.pridetra.taz.android.trezrhunt.controllers;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import fi.pridetra.taz.android.platform.ClientEventTypes;
import fi.pridetra.taz.android.platform.Game;
import fi.pridetra.taz.android.platform.GameState;
import fi.pridetra.taz.android.platform.SoundLogic;
import fi.pridetra.taz.android.platform.engine.GPSLocation;
import fi.pridetra.taz.android.platform.engine.GameObject;
import fi.pridetra.taz.android.platform.engine.Location;
import fi.pridetra.taz.android.platform.events.ClientEvent;
import fi.pridetra.taz.android.trezrhunt.GameHandler;
import fi.pridetra.taz.android.trezrhunt.GameManipulator;
import fi.pridetra.taz.android.trezrhunt.GameUtil;
import fi.pridetra.taz.android.trezrhunt.HighScoreValue;
import fi.pridetra.taz.android.trezrhunt.StatValue;
import fi.pridetra.taz.android.trezrhunt.Statistics;
import fi.pridetra.taz.android.trezrhunt.TrezrSettingsFactory;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntGame;
import fi.pridetra.taz.android.trezrhunt.TrezrhuntSettings;
import fi.pridetra.taz.android.trezrhunt.activity.GameLobbyActivity;
import fi.pridetra.taz.android.trezrhunt.activity.JoinGameActivity;
import fi.pridetra.taz.android.trezrhunt.eventhandling.MobileEventParser;
import fi.pridetra.taz.android.trezrhunt.eventhandling.StatisticsListener;
import fi.pridetra.taz.android.trezrhunt.eventhandling.TrezrEventSource;
import fi.pridetra.taz.android.trezrhunt.eventhandling.events.ChallengeSuccessEvent;
import fi.pridetra.taz.android.trezrhunt.events.GemCollectedEvent;
import fi.pridetra.taz.android.trezrhunt.events.GhostHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.MineHitEvent;
import fi.pridetra.taz.android.trezrhunt.events.TreasureEvent;
import fi.pridetra.taz.android.trezrhunt.events.TrezrStringEvent;
import fi.pridetra.taz.android.trezrhunt.objects.Mine;
import fi.pridetra.taz.android.trezrhunt.objects.Player;
import fi.pridetra.taz.android.trezrhunt.sound.TrezrSoundEvents;
import fi.pridetra.taz.android.trezrhunt.storage.DbManager;
import fi.pridetra.taz.android.trezrhunt.util.TrezrHuntSocketClient;
import fi.pridetra.taz.platform.socket.com.TAZ;
import fi.pridetra.taz.platform.socket.com.TAZCOMListener;
import fi.pridetra.taz.trezrhunt.socket.com.TrezrCom;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Listens to both socket connections and to statistics, serves as the game's manipulator and event
 * listener, and is the Runnable whose run loop drives the game.
 */
public class MultiPlayerController extends GameController implements
		StatisticsListener, TAZCOMListener,GameManipulator,Runnable {

	/**
	 * Milliseconds between switches of a co-op score line from the player's own score to the team
	 * score and back, checked in afterAfterStep.
	 */
	private static final long SCORE_SWITCH_INTERVAL = 5000;
	private JoinGameActivity joinActivity;
	private GameLobbyActivity gameLobbyActivity;

	private Dialog commonDialog;

	/**
	 * Sets the flag only while the game is running; run() sees it and calls stopGame before the
	 * next step. The return value can be true from an earlier call even when nothing is running
	 * now.
	 */
	@Override
	public boolean stopGameOnNextStep() {
		if(game != null && game.getGameState() == GameState.GAME_RUNNING){
			stopGameAfterStep = true;
		}
		return stopGameAfterStep;
	}
	
	


	/**
	 * Dismisses any dialog held before replacing it, so this field keeps at most one. Passing null
	 * just dismisses the current one.
	 */
	public void setCommonDialog(Dialog dialog) {
		if (commonDialog != null) {
			commonDialog.dismiss();
			commonDialog = null;
		}

		commonDialog = dialog;
	}

	/**
	 * The master client is created and connected in the constructor. A new game client is created
	 * on each GAME_SERVER_URL event and on each reconnect in connectionLost.
	 */
	private TrezrHuntSocketClient gameSocketClient, masterServerClient;

	private String playerName;
	private boolean gameOver = false;

	private boolean isOwnGame = false;
	private GameListCallBack gameListCallBack;
	private Statistics stats;
	/**
	 * Names reported as joined, minus those who quit while waiting. A name reported twice is kept
	 * twice, and the list size is the count shown by the join screen.
	 */
	private final List<String> joiningPlayers = new ArrayList<String>();
	private HighScoreValue gameHSV;
	private String serverUrl;
	private int serverPort;
	private SoundLogic soundLogic;
	private TAZ.CreateGameData.GameVisibility gameVisibility;

	public void setJoinActivity(JoinGameActivity joinActivity) {
		this.joinActivity = joinActivity;
	}

	public void setGameLobbyActivity(GameLobbyActivity gameLobbyActivity) {
		this.gameLobbyActivity = gameLobbyActivity;
		// The game server can answer before the lobby is up: hand on what came before it.
		for (String name : new ArrayList<String>(joiningPlayers)) {
			gameLobbyActivity.playerJoined(name);
		}
		// A non-null game client means GAME_SERVER_URL has already arrived, so the dialog the
		// lobby would have dismissed at that point is dismissed here.
		if (gameSocketClient != null) {
			gameLobbyActivity.dismissCommonDialog();
		}
	}
	


	@Override
	public void stop() {
		try {
			// Clearing this flag ends the run loop after its current tick.
			runController = false;
			if(masterServerClient != null && masterServerClient.isConnected()){
				masterServerClient.disconnect();
			}
			if(gameSocketClient != null){
				gameSocketClient.disconnect();
			}
		}catch(IOException ex){
			ex.printStackTrace();
		}
		
	}

	@Override
	public void onPlayerJoined(String name) {
		// Goes to the lobby if it exists and otherwise to the join screen. With neither, the name
		// is only stored, to be replayed by setGameLobbyActivity.
		joiningPlayers.add(name);
		if(gameLobbyActivity != null){
			gameLobbyActivity.playerJoined(name);
		}else if (joinActivity != null) {
			joinActivity.updateStatus(name, joiningPlayers.size());
		}

	}

	public void sendGlobalJoinGame(String gameName, GameListCallBack callback) {
		gameListCallBack = callback;
		// Marks the next GAME_LIST answer as global, so it either reports no games or joins the
		// first game listed.
		globalRequest = true;
		masterServerClient.sendGameListRequest(gameName);
	}
	
	public void sendStartGame(){
		try {
			masterServerClient.sendStartGame();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPlayerQuit(String playerName) {
		// Quits only matter before the game starts; later quits are ignored here. The game must
		// already exist, because its state is read.
		if(game.getGameState() == GameState.WAITING_FOR_PLAYERS){
			joiningPlayers.remove(playerName);
			if(gameLobbyActivity != null){
				gameLobbyActivity.playerQuit(playerName);
			}else if (joinActivity != null) {
				joinActivity.updateStatus(playerName, joiningPlayers.size());
			}
		}
	}

	public void joinGame() {
	}

	/**
	 * Takes at most one new state from the event source per call. run() calls this while no game
	 * exists, stepLogic calls it while the game is not running, and afterAfterStep calls it every
	 * step. If settings arrive before any game exists, the local game is built from them.
	 */
	public void checkForGameStateChanges() {
		if (eventSource != null) {
			if (eventSource.hasNewGameState()) {
				final GameState gameState = eventSource.getNewGameState();
				Log.d("MPC", "GameState: " + gameState.getStringValue());

				switch (gameState.getIntValue()) {
				case GameState.WAITING_FOR_PLAYERS:
					break;
				case GameState.GAME_RUNNING:
					// A GAME_RUNNING that comes without a GAME_STARTING first still runs the
					// start-up handling once.
					if(!startingReceived){
						startingReceived();
					}
					
					Log.d("MPC", "game state is now GAME_RUNNING");
					game.startGame();
					break;
				case GameState.GAME_PAUSED:
					Log.d("MPC", "game state is now GAME_PAUSED");
					game.pauseGame();
					break;
				case GameState.GAME_ENDED:
					Log.d("MPC", "game state is now GAME_ENDED");
					endGame(game);
					break;
				case GameState.GAME_STOPPED:
					// A stop while the game is still waiting for players means it was cancelled
					// before it began: the game connection is closed and whichever screen is
					// showing is told, with whether this player created the game. A stop after
					// that ends the running game.
					if(game.getGameState() == GameState.WAITING_FOR_PLAYERS){
						try {
							gameSocketClient.disconnect();
						} catch (IOException e) {
						
							e.printStackTrace();
						}
						if (joinActivity != null) {
							joinActivity.gameCancelled(isOwnGame);
						} else if (gameLobbyActivity != null) {
							gameLobbyActivity.gameCancelled(isOwnGame);
						}
					} else {
						game.stopGame();
					}
					Log.d("MPC", "game state is now GAME_STOPPED");
					break;
				case GameState.GAME_STARTING:
					startingReceived();
					break;
				default:
					Log.d("MPC", "Unhandled game state");
					break;
				}
			}
			if (game == null && eventSource.getSettings() != null) {
				// got settings before game was created
				startGame(eventSource.getSettings(), eventSource.getGameName());
			}
		}
	}

	private boolean startingReceived = false;
	/**
	 * Passes the server's settings to the handler, tells the showing screen that the game is
	 * starting, and closes the master connection, since from here on only the game server is used.
	 */
	private void startingReceived() {
		startingReceived = true;
		Log.d("MPC", "game state is now GAME_STARTING");
		final TrezrhuntSettings settings = eventSource.getSettings();

		if (settings != null) {
			gameHandler.setSettings(settings);
		}
		// joinActivity can be null here; fall back to the lobby activity
		gameHandler.gameStarting(joinActivity != null ? joinActivity : gameLobbyActivity);
		try {
			if (masterServerClient.isConnected()) {
				masterServerClient.disconnect();
			}
		} catch (IOException ex) {

			ex.printStackTrace();
		}
	}

	/**
	 * Keeps the origin as gameOrigo, which sendCreateGame, locationUpdated and the high-score
	 * record read later. The query location gets game object id -1, the same as in sendCreateGame.
	 */
	public void requestLocalGames(GPSLocation origo, GameListCallBack callback) {
		gameListCallBack = callback;
		gameOrigo = origo;
		globalRequest = false;
		Location l = new Location(origo.getLatitude(), origo.getLongitude());
		l.setGameObjectId(new Integer(-1));
		masterServerClient.sendGameListRequest(l);
	}

	public void sendJoinGame(int id, String gameName) {

		masterServerClient.sendJoinGame(id, gameName);
	}

	@Override
	public void sendCancelGame() {

		gameSocketClient.sendCancelGame();
	}

	/**
	 * Blocks the calling thread for about one second before closing the connection.
	 */
	@Override
	public void sendQuitGame() {

		gameSocketClient.sendQuitGame();
		// wait a moment so the quit message gets out before disconnecting
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		try {
			gameSocketClient.disconnect();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads gameOrigo, so requestLocalGames or calibrationReady must have set it first.
	 */
	private void sendCreateGame(TrezrhuntSettings ts, String gameCode, TAZ.CreateGameData.GameVisibility gameVisibility) {
		// call masterserver
		try {
			Location l = new Location(gameOrigo.getLatitude(),
					gameOrigo.getLongitude());
			l.setGameObjectId(new Integer(-1));
			masterServerClient.sendCreateGame(ts, l, gameCode, gameVisibility, gameHandler.getCoopTeamName());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * One random int identifies this client to both connections. The master connection is opened
	 * at once with this object as listener, and an IOException from it reaches the caller.
	 */
	public MultiPlayerController(String playerName, Context context,
			GameHandler handler,SoundLogic soundLogic, DbManager dbManager) throws IOException {
		super(context, handler);
		this.playerName = playerName;
		this.dbManager = dbManager;
		// A random int widened into the long field, then passed to every socket client this object
		// creates.
		imei = new Random().nextInt();
		this.soundLogic = soundLogic;

		masterServerClient = new TrezrHuntSocketClient(imei);
		masterServerClient.connect(MASTER_SERVER, MASTER_SERVER_PORT,
				playerName, this);
	}

	public void endGame(TrezrhuntGame game) {
		game.endGame();

	}

	/**
	 * Each tick sleeps for what is left of maxSleepTime. For example, with 100 ms and a 30 ms tick
	 * it sleeps 70 ms, and it sleeps 0 ms when a tick overruns. Errors from a step are printed and
	 * the loop goes on. Before a game exists, a tick only polls for state changes, which is how a
	 * server's settings create the game.
	 */
	@Override
	public void run() {
		long difference;
		while (runController) {
			try {

				long tickStart = System.currentTimeMillis();
				if (game != null) {
					try {
						
						if(stopGameAfterStep){
							stopGame();
						}
						stepLogic();
					
						
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				} else {
					checkForGameStateChanges();
				}
				difference = System.currentTimeMillis() - tickStart;
				Thread.sleep(Math.max(maxSleepTime - difference, 0));

			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

	}

	@Override
	public void calibrationReady(GPSLocation gpsLocation) {
		// calibration is ready
		gameOrigo = gpsLocation;
		if (game != null) {
			game.setGameAreaOrigo(gpsLocation);
		}
	}

	public Statistics getMultiplayerStatistics(){
		return stats;
	}
	
	private void stepLogic() {
		TrezrhuntGame game = this.game;
		try{
		if (game != null) {

			if (this.game.getGameState() == GameState.GAME_RUNNING) {
				this.game.step();

				// Seconds left are formatted as mm:ss; for example 125 gives m=2, s=5 and "02:05".
				long tl = this.game.getGameTimeLeftInSeconds();
				final int m = (int) (tl / 60);
				final int s = (int) (tl % 60);
				timeLeft = (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "")
						+ s;
			} else {
				checkForGameStateChanges();
			}
			// The challenge listener is told on every tick, whether or not the game is running.
			if (challengeStateListener != null) {
				challengeStateListener.onChallengeUpdated(this.game.getChallenge());
			}

		}
		}catch(Throwable e){
			e.printStackTrace();
		}

	}

	private TrezrEventSource eventSource;

	/**
	 * Each new parser, including one made on reconnect, gets this object as its statistics
	 * listener.
	 */
	public void setEventSource(TrezrEventSource eventSource) {
		this.eventSource = eventSource;
		this.eventSource.setStatisticsListener(this);
	}

	@Override
	public void beforeBeforeStep() {
		// add new objects to game if needed
		// remove objects scheduled for removal
		// update objects

		if(System.currentTimeMillis()
				- eventSource.getLastPacketReceived() > 5000){
			gameHandler.showNetworkDelayDialog();
			if(gameSocketClient.getComListener() != eventSource){
				gameSocketClient.setComListener((TAZCOMListener)eventSource);
			}
		}else{
			gameHandler.dismissNetworkDelayDialog();
		}
		
		
		if (eventSource.hasObjectsToAdd()) {
			List<GameObject> l = eventSource.getObjectsToAddAndClear();
			// Holds the returned list's lock while adding its objects.
			synchronized(l){
				for (GameObject go : l) {
					if (go instanceof Player) {
						Log.d("MPC", "adding player ");
					} else if (go instanceof Mine) {
						// A mine's setter is looked up by id among objects already in the game, so
						// it links to a player added in an earlier step or earlier in this list.
						final Integer setterId = new Integer(
								((Mine) go).getSetterId());

						((Mine) go).setSetter((Player) game
								.getGameObject(setterId));

					}
					game.addGameObject(go);
				}
			}
			
		}
		if (eventSource.hasObjectsToRemove()) {
			List<Integer> l = eventSource.getObjectsToRemoveAndClear();
			for (Integer id : l) {
				GameObject go = game.getGameObject(id);
				game.removeGameObject(go);
			}
		}
		if (eventSource.hasLocationUpdates()) {
			List<Location> l = eventSource.getLocationUpdatesAndClear();
			for (Location location : l) {
				game.handleLocationUpdate(location);
			}
		}

		// handle general updates
		if (eventSource.hasNewChallenge()) {
			// A new challenge state from the server replaces the local timing check for this step;
			// otherwise the game checks challenge times itself.
			game
					.processChallengeStateUpdate(eventSource
							.getNewChallengeAndClear());
		} else {
			game.checkChallengeTimes();
		}
		

	}

	@Override
	public void afterBeforeStep() {

	}

	@Override
	public void beforeAfterStep() {
		// The own player id is copied once, on the first step after the server reports it.
		// locationUpdated sends nothing until then.
		if (game.getOwnPlayerId() == null
				&& eventSource.getPlayerGameObjectId() != null) {
			game.setOwnPlayerId(eventSource.getPlayerGameObjectId());
			Log.d("MPC", "Player id is now " + game.getOwnPlayerId());
		}
		// Each kind of queued server event is drained and applied in this order: gems, ghost hits,
		// mine hits, treasures, challenge successes, then object states and scores.
		if (eventSource.hasGemCollectedEvents()) {
			List<GemCollectedEvent> gemEvents = eventSource
					.getGemCollectedEventsAndClear();
			for (GemCollectedEvent e : gemEvents) {
				game.gemCollected(e);
			}
		}
		if (eventSource.hasGhostHitEvents()) {
			List<GhostHitEvent> ghostEvents = eventSource
					.getGhostHitEventsAndClear();
			for (GhostHitEvent e : ghostEvents) {
				game.ghostHitEvent(e);
			}
		}
		if (eventSource.hasMineHitEvents()) {
			List<MineHitEvent> mineHitEvents = eventSource
					.getMineHitEventsAndClear();
			for (MineHitEvent e : mineHitEvents) {
				game.mineHit(e);
			}
		}
		if (eventSource.hasTreasureEvents()) {
			List<TreasureEvent> events = eventSource
					.getTreasureEventsAndClear();
			for (TreasureEvent e : events) {
				game.addTreasureEvent(e);
			}
		}
		if (eventSource.hasChallengeEvents()) {
			List<ChallengeSuccessEvent> events = eventSource
					.getChallengeEventsAndClear();
			for (ChallengeSuccessEvent e : events) {
				game.addClientEvent(e.getEvent());
			}
		}
		// handle general updates
		if (eventSource.hasStateUpdates()) {

			// State updates are read without the clear call that the other queues use.
			ArrayList<GameObject> stateUpdates = eventSource.getStateUpdates();
			game.handleServerObjectStateUpdates(stateUpdates);
		}

		if (eventSource.hasScoreUpdates()) {
			List<TAZ.Score> scores = eventSource.getScoreUpdatesAndClear();

			for (int i = 0; i < scores.size(); i++) {
				TAZ.Score score = scores.get(i);
				// Each score sets the points of one player for one score type.
				game.setPoints(new Integer(score.getPlayerId()), score
						.getType(), score.getAmmount());
			}
		}
		
		
	}

	@Override
	public void afterAfterStep() {
		// after step logic
		Player p = (Player) game.getGameObject(game.getOwnPlayerId());
		if (p != null) {
			// setRanking reports whether the position changed, and only a change rebuilds the text
			// outside the timed co-op switch.
			boolean rankingUpdated = p.setRanking(eventSource.getRanking(p.getId()));
			// game type 1 = co-op
			if (game.getSettings().gameType == TrezrSettingsFactory.TYPE_COOP) {
				if(rankingUpdated){
					if(displayingOwnScore){
						score = "Score: " + game.getTotalScore() + " Pos: " + p.getRanking();
					}else{
						// The team score is rounded to a whole number for display; for example
						// 41.6 shows as 42.
						score = "Team: "+(int)Math.round(game.getTotalTeamScore()) + " Pos: " + p.getRanking();
					}
				}
				// When the interval has passed, the text is built from the current form and then
				// the flag flips, so the next ranking change shows the other form. Because
				// lastScoreDisplayChange starts at -1, the first step with a player switches at
				// once.
				if ((System.currentTimeMillis() - lastScoreDisplayChange) > SCORE_SWITCH_INTERVAL) {

					if(displayingOwnScore){
						score = "Score: " + game.getTotalScore() + " Pos: " + p.getRanking();
					}else{
						score = "Team: "+(int)Math.round(game.getTotalTeamScore()) + " Pos: " + p.getRanking();
					}
					displayingOwnScore = !displayingOwnScore;
					lastScoreDisplayChange = System.currentTimeMillis();
				}
			} else if(rankingUpdated){
				score = "Score: " + game.getTotalScore() + " Pos: " + p.getRanking();
			}
			
		}
		if (eventSource.hasLostPlayers()) {
			List<Integer> lostPlayerIds = eventSource.getAndClearLostPlayers();
			for (Integer playerId : lostPlayerIds) {
				game.playerLost(playerId);
				Log.d("MPC", "Player " + playerId + " lost");
				// Only the first loss of the own player counts, guarded by gameOver. With fewer
				// than 5 seconds left the win sound plays. Otherwise the fail sound plays and the
				// handler is told.
				if (playerId.intValue() == game.getOwnPlayerId().intValue()
						&& !gameOver) {
					if (game.getGameTimeLeftInSeconds() < 5) {
						game.getSoundlogic().playSound(TrezrSoundEvents.GAME_OVER_WIN);
					} else {
						game.getSoundlogic().playSound(TrezrSoundEvents.GAME_OVER_FAIL);
						gameHandler.gameOverFail();
					}
					// Once set, locationUpdated stops sending positions.
					gameOver = true;
				}
			}
		}

		checkForGameStateChanges();
		
		
		
	}

	/**
	 * globalRequest picks how the next GAME_LIST answer is handled; displayingOwnScore picks which
	 * co-op score form is shown next.
	 */
	private boolean globalRequest = false, displayingOwnScore = false;
	private String timeLeft = "--:--";
	private long lastScoreDisplayChange = -1;

	public void setIsOwnGame(boolean ownGame) {
		this.isOwnGame = ownGame;
	}

	@Override
	public boolean isOwnGame() {
		return isOwnGame;
	}

	private static final String MASTER_SERVER = "master.gameserver.example";
	private String score = "Score: 0";
	private static final int MASTER_SERVER_PORT = 8666;

	/**
	 * Replaces any earlier game and registers this object as its event listener, client-event
	 * listener and manipulator. Only the creator sends the create request, using the visibility
	 * given to setGameVisibility. Versus and co-op games are then set up differently, and co-op
	 * also gets the handler's team name.
	 */
	@Override
	public void startGame(TrezrhuntSettings ts, String code) {
		game = null;
		System.gc();
		game = new TrezrhuntGame(ts, soundLogic, dbManager);
		gameHandler.setSettings(ts);
		if (code != null) {
			game.setGameName(code);
		}

		game.addGameEventListener(this);

		// register client listener
		game.setClientEventListener(this);
		game.setGameManipulator(this);
		if (isOwnGame) {
			sendCreateGame(ts, code, gameVisibility);
		}

		// game type 2 = VS
		if (ts.gameType == TrezrSettingsFactory.TYPE_VERSUS) {

			GameUtil.initVSGame(game);
		} else {
			game.setTeamName(gameHandler.getCoopTeamName());
			GameUtil.initCoopGame(game);
		}
	}

	/**
	 * Positions are dropped after the game is over, before a game exists, or before the own player
	 * id is known.
	 */
	@Override
	public void locationUpdated(Location location) {
		if (!gameOver && game != null) {

			location.setGameObjectId(game.getOwnPlayerId());
			if (location.getGameObjectId() == null) {
				// own player id not ready yet
				Log.d("MPC", "game.getOwnPlayerId() is null");
				return;
			}
			// update player location to game
			if (!game.isGameAreaOrigoSet()) {
				// The game's origin is filled in lazily from gameOrigo on the first usable fix.
				game.setGameAreaOrigo(gameOrigo);
			}
			if (game.gpsLocationToInternal(location)) {
				// check if location can be calculated
				location.setX(((int) (location.getX() * 100)) / 100d);
				location.setY(((int) (location.getY() * 100)) / 100d);
				location.setIsAbsolute(false);
				if (game.getOwnPlayerId() != null
						&& game.getPlayer(game.getOwnPlayerId()) != null) {
					game.getPlayer(game.getOwnPlayerId()).pushDirection(
							location);
				}
				// Sent only when the GPS fix could be turned into game coordinates.
				gameSocketClient.sendPlayerLocationUpdate(location);
			}

		}

	}

	/**
	 * Asks the server to place a mine only while the game runs and the own player has at least one
	 * mine left. The server, not this client, places it.
	 */
	@Override
	public void setMine() {
		if (isGameRunning() && canSetMine()) {
			gameSocketClient.sendSetMineMessage();
		}
	}
	private boolean canSetMine(){
		Player p = game.getPlayer(getOwnPlayerId());
		if(p != null){
			if(p.minesAvailable() > 0){
				return true;
			}
			return false;
		}else{
			return false;
		}
	}

	/**
	 * Only EVENT messages are handled, and their data is parsed as a TAZ.Event. A parse failure is
	 * printed and the message is dropped.
	 */
	@Override
	public void handleGameMessage(TAZ.GameMessage msg) {
		switch (msg.getGameMessageType()) {

		case EVENT:
			try {
				TAZ.Event e = TAZ.Event.parseFrom(msg.getData().toByteArray());
				switch (e.getType()) {

				case GAME_SERVER_URL:
					TAZ.GameServerUrlData urlData = TAZ.GameServerUrlData
							.parseFrom(e.getData().toByteArray());

					gameSocketClient = new TrezrHuntSocketClient(imei);
					Log.d("MultiplayerController", "Got url for game server: "
							+ urlData.getUrl() + ":" + urlData.getPort());
					// The address is kept so that connectionLost can reconnect to the same server.
					this.serverUrl = urlData.getUrl();
					this.serverPort = urlData.getPort();
					// The new parser is both the game client's listener and the event source the
					// step hooks read, and it also receives player join and quit calls.
					MobileEventParser ep = new MobileEventParser(this);
					ep.setPlayerListener(this);

					gameSocketClient.connect(urlData.getUrl(), urlData.getPort(),
							playerName, ep);
					setEventSource(ep);
					if(gameLobbyActivity != null){
						gameLobbyActivity.dismissCommonDialog();
					}
					break;
				case NO_PORTS_AVAILABLE:
					if(gameLobbyActivity != null){
						
						// With no lobby showing, this answer is ignored.
						gameLobbyActivity.serverFull();
					}
					
					break;
				case GAME_LIST:
					if (gameListCallBack != null) {
						Log.d("MPC", "Parse gamelistdata");
						TAZ.GameListData gld = TAZ.GameListData.parseFrom(e.getData()
								.toByteArray());

						System.out.println(""
								+ gld.getGameDetailsList().size()
								+ " games in list");
						Log.d("MPC", "calling callback");

						// An empty result is reported as "none found" only for global requests. An
						// empty local list still goes to localGamesLoaded. The callback is
						// cleared, so each request gets one answer. A global answer joins its first
						// game.
						if (globalRequest
								&& gld.getGameDetailsCount() == 0) {
							gameListCallBack.noGlobalGamesFound();
						} else {
							gameListCallBack.localGamesLoaded(gld
									.getGameDetailsList());
							if (globalRequest) {
								sendJoinGame(gld.getGameDetails(0).getGameId(), playerName);
							}
						}
						Log.d("MPC", "callback returned");
						gameListCallBack = null;
					} else {
						Log.d("GameList", "No callback for gamelist");
					}
					break;
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			break;
		}
	}

	
	
	
	/**
	 * SCORE_UPDATED rebuilds the score text in whichever form is current without switching it.
	 * Treasure, bandit and mission events go to the handler, and errors from the mission handler
	 * are printed and dropped.
	 */
	@Override
	public void handleClientEvents(ArrayList<ClientEvent> events) {
		for (int i = 0; i < events.size(); i++) {
			ClientEvent clientEvent = events.get(i);
			switch (clientEvent.getType()) {
			case ClientEventTypes.GAME_SPECIFIC:
				TrezrStringEvent event = (TrezrStringEvent) clientEvent;

				switch (event.getGameSpecificType()) {

				case TrezrStringEvent.SCORE_UPDATED:
					// refresh the score text
					Player p = (Player) game.getGameObject(game.getOwnPlayerId());
					if (p != null) {
						if (game.getSettings().gameType == TrezrSettingsFactory.TYPE_COOP) {
							if(displayingOwnScore){
									score = "Score: "+game.getTotalScore() + " Pos: "+p.getRanking();
							}else{
									score = "Team: "+(int)Math.round(game.getTotalTeamScore()) + " Pos: "+p.getRanking();
							}
							
						} else {
							// normal update
							score = "Score: "+game.getTotalScore() + " Pos: "+p.getRanking();
						}
					}
					break;
				case TrezrStringEvent.TREASURE_DIGGED:
					gameHandler.handleTreasureEvent(event);
					break;
				case TrezrStringEvent.TREASURE_BANDIT:
					gameHandler.handleBanditTreasureEvent(event);
					break;
				case TrezrStringEvent.MISSION_SUCCESS:
					try{
					gameHandler.handleChallengeSuccessEvent(event);
					}catch(Throwable ex){
						ex.printStackTrace();
					}
					break;
				}
			}
		}
	}

	@Override
	public void statisticsReceived(TrezrCom.GameSpecificStatisticsData data) {
		// A new Statistics object replaces the earlier one on each message, and all three stat
		// lists are copied in server order.
		stats = new Statistics();
		stats.setGameTime(data.getGameTime());
		stats.setDifficulty(data.getDifficulty());
		stats.setSize(data.getSize());
		stats.setGameName(data.getGameName());
		stats.setGameLengthMillis((int) data.getGameLengthMillis());
		stats.setResult(data.getResultString());
		ArrayList<StatValue> l = new ArrayList<StatValue>();
		// The winner is the first player with the strictly highest points, so ties keep the
		// earlier one. With no player stats, the name and score stay at their starting values.
		double winningScore = Integer.MIN_VALUE;
		String winnerName = "";
		for (TrezrCom.StatValue sv : data.getPlayerStatsList()) {
			l.add(new StatValue(sv.getKey(), sv.getCount(), sv.getPoints()));
			if(winningScore < sv.getPoints()){
				winnerName = sv.getKey();
				winningScore = sv.getPoints();
			}
		}

		stats.setPlayerTotalStats(l);

		l = new ArrayList<StatValue>();
		for (TrezrCom.StatValue sv : data.getTeamStatsList()) {
			l.add(new StatValue(sv.getKey(), sv.getCount(), sv.getPoints()));		
		}
		stats.setTeamStats(l);

		l = new ArrayList<StatValue>();
		for (TrezrCom.StatValue sv : data.getOwnStatsList()) {
			l.add(new StatValue(sv.getKey(), sv.getCount(), sv.getPoints()));		
		}
		stats.setPlayerStats(l);

		stats.setTeamName(data.getTeamName());

		// Only the creator of the game builds a high-score record, and building it reads
		// gameOrigo.
		if (isOwnGame) {
			if (game.getSettings().gameType == TrezrSettingsFactory.TYPE_VERSUS) {
				gameHSV = new HighScoreValue();
				gameHSV.setGameCode(stats.getGameName());
				gameHSV.setDifficulty(game.getSettings().difficulty);
				gameHSV.setSize(game.getSettings().sizeConstant);
				gameHSV.setPlayerName(winnerName);
				gameHSV.setScore(winningScore);
				gameHSV.setGameLength(data.getGameLengthMillis());
				gameHSV.setGameType(TrezrSettingsFactory.TYPE_VERSUS);
				gameHSV.setOrigoLat(gameOrigo.getLatitude());
				gameHSV.setOrigoLng(gameOrigo.getLongitude());
			} else if (game.getSettings().gameType == TrezrSettingsFactory.TYPE_COOP) {
				double teamScore = 0;
				// calculate team score
				for (int i = 0; i < stats.getTeamStats().size(); i++) {
					double v = stats.getTeamStats().get(i).getPoints();
					// Team points at Double.MAX_VALUE are left out of the sum; for example 120, 80
					// and MAX_VALUE give 200.
					if (v < Double.MAX_VALUE) {
						teamScore += v;
					}
				}

				gameHSV = new HighScoreValue();
				gameHSV.setGameCode(stats.getGameName());
				gameHSV.setDifficulty(game.getSettings().difficulty);
				gameHSV.setSize(game.getSettings().sizeConstant);
				gameHSV.setPlayerName(stats.getTeamName());
				gameHSV.setScore(teamScore);
				gameHSV.setGameLength(data.getGameLengthMillis());
				gameHSV.setGameType(TrezrSettingsFactory.TYPE_COOP);
				gameHSV.setOrigoLat(gameOrigo.getLatitude());
				gameHSV.setOrigoLng(gameOrigo.getLongitude());
			}
		}

		statisticsReady(stats);
	}

	/**
	 * Null until statistics arrive for the creator's versus or co-op game; after that it is the
	 * last record built.
	 */
	public HighScoreValue getPreviousHighscoreValue() {
		return gameHSV;
	}
	private long imei;

	/**
	 * Reconnects only once a game server address has been received, with port 0 read as none. The
	 * new parser replaces the event source, so the step hooks read only what arrives on the new
	 * connection.
	 */
	@Override
	public void connectionLost() {
		// trigger reconnect if we have server url
		if(serverUrl != null && serverPort != 0){
			gameSocketClient = new TrezrHuntSocketClient(imei);
			Log.d("MultiplayerController", "Got url for game server: "
					+ serverUrl + ":" + serverPort);
			MobileEventParser ep = new MobileEventParser(this);
			ep.setPlayerListener(this);

			gameSocketClient.connect(serverUrl, serverPort,
					playerName, ep);
			setEventSource(ep);
		}
		
	}

	/**
	 * While the game runs, stepLogic overwrites this value on every tick.
	 */
	@Override
	public void setTimeLeft(String timeleft) {
		this.timeLeft = timeleft;
		
	}
	
	public void setGameVisibility(TAZ.CreateGameData.GameVisibility gameVisibility) { this.gameVisibility = gameVisibility; }

	@Override
	public void gameStarted(Game game) {

	}

	@Override
	public void gameRestarted(Game game) {

	}

	@Override
	public void gameEnded(Game game) {
		// Only the first end or stop call stops the run loop, but the handler is told on every
		// call.
		if (!gameEnded) {
			gameEnded = true;
			runController = false;
		}
		gameHandler.gameEnded(context, this);
	}

	@Override
	public void gameStopped(Game game) {
		// Shares the gameEnded flag with gameEnded, so whichever of the two comes first stops the
		// loop.
		if (!gameEnded) {
			gameEnded = true;
			runController = false;
		}
		gameHandler.gameStopped(context, this);
	}

	/**
	 * Text kept up to date by afterAfterStep and by SCORE_UPDATED events, and "Score: 0" until the
	 * first update.
	 */
	@Override
	public String getCurrentScore() {
		return score;
	}

	@Override
	public String getTimeLeft() {
		return timeLeft;
	}

}

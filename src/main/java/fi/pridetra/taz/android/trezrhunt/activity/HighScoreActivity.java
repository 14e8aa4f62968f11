/*
 * Shows high score lists, either from the local database through DbManager or from a score server,
 * filtered by board size, difficulty and an optional game code. One activity swaps between two
 * layouts, the score list and a game-code search screen, and searchGamesViewShowing records which
 * one is showing. The handlers use that flag and the type field to pick one of four loaders. Local
 * loaders run on the UI thread. Server loaders run on a background thread and post their result
 * back with runOnUiThread. Each loader bumps the loads counter, so a server reply that arrives
 * after a newer load is discarded.
 */
package fi.pridetra.taz.android.trezrhunt.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import fi.pridetra.taz.android.trezrhunt.HighScoreValue;
import fi.pridetra.taz.android.trezrhunt.InteractiveArrayAdapter;
import fi.pridetra.taz.android.trezrhunt.ListModel;
import fi.pridetra.taz.android.trezrhunt.R;
import fi.pridetra.taz.android.trezrhunt.TrezrHuntApplication;
import fi.pridetra.taz.android.trezrhunt.TrezrSettingsFactory;
import fi.pridetra.taz.android.trezrhunt.com.soap.HighscoreCriteria;
import fi.pridetra.taz.android.trezrhunt.com.soap.OfflineHighScoreUploader;
import fi.pridetra.taz.android.trezrhunt.storage.DbManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class HighScoreActivity extends MenuListActivity {
	private Resources res;
	private TextView tvDialogMessage;
	private HSType type = HSType.MY;
	private Button typeButton;
	/**
	 * Index into the size label array; the size button cycles it through 0, 1 and 2.
	 */
	private int size;
	private Button sizeButton;
	/**
	 * Index into the difficulty label array, cycled through 0, 1 and 2 like size.
	 */
	private int difficulty;
	private Button difficultyButton;
	/**
	 * Game-code filter. Null means no filter: for server scores the criteria game code is then
	 * left unset. The search paths turn null into an empty string before querying.
	 */
	private String selectedName = null;
	private DbManager dbManager;
	private Dialog loadingDialog;
	/**
	 * Host name passed to every server query.
	 */
	private String SERVER = "scores.example";
	/**
	 * True while the game-code search layout is showing. It decides both which loader the buttons
	 * call and what the back key does.
	 */
	private boolean searchGamesViewShowing = false;
	/**
	 * Lets the anonymous Runnables reach the activity, since inside them this refers to the
	 * Runnable.
	 */
	private HighScoreActivity thisActivity = null;
	/** Counts the list loads; a server reply shows only if no load came after its own. */
	private int loads = 0;

	private enum HSType {
		ALL, MY
	}

	/**
	 * Builds the shared loading dialog once, before any loader can show it. It then restores size
	 * and difficulty from the SETTINGS preferences and shows local scores, because type starts as
	 * MY.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = li.inflate(R.layout.common_dialog, (ViewGroup) findViewById(R.layout.highscore));
		tvDialogMessage = (TextView) layout.findViewById(R.id.tvDialogMessage);
		tvDialogMessage.setText("Downloading");

		loadingDialog = new Dialog(this, R.style.dialog);
		loadingDialog.setContentView(layout);

		WindowManager.LayoutParams lp = loadingDialog.getWindow().getAttributes();
		// A zero dim amount plus the blur flag leaves the screen behind the dialog undimmed.
		lp.dimAmount = 0.0f;
		loadingDialog.getWindow().setAttributes(lp);
		loadingDialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		res = getResources();

		setContentView(R.layout.highscore);
		thisActivity = this;

		dbManager = ((TrezrHuntApplication) getApplication()).gameHandler.getDbManager();
		SharedPreferences settings = getSharedPreferences("SETTINGS", MODE_PRIVATE);

		// Both stored values default to 0 and are used as array indexes in loadButtons, so they
		// must lie within the label arrays.
		size = settings.getInt("SIZE", 0);
		difficulty = settings.getInt("DIFFICULTY", 0);

		loadButtons();
		loadLocalHighScores();
	}

	/**
	 * Re-finds the three buttons and sets their labels from the current state. It must run after
	 * every setContentView, because the old button references belong to the replaced layout.
	 */
	private void loadButtons() {
		typeButton = (Button) findViewById(R.id.btnHighScoreType);
		if(type==HSType.MY) {
			typeButton.setText(res.getString(R.string.high_score_type_my));
		} else {
			typeButton.setText(res.getString(R.string.high_score_type_all));
		}
		sizeButton = (Button) findViewById(R.id.btnHighScoreSize);
		sizeButton.setText(TrezrSettingsFactory.SHORT_SIZE_ITEMS[size]);
		
		difficultyButton = (Button) findViewById(R.id.btnHighScoreDifficulty);
		difficultyButton.setText(TrezrSettingsFactory.DIFFICULTY_ITEMS[difficulty]);
	}

	 /**
	  * On the search screen, back returns to the score list and reloads it instead of closing the
	  * activity.
	  */
	 @Override
	    public void onBackPressed() {
	    	if(searchGamesViewShowing) {
	    		if(selectedName == null) {
	    			// Turns a null filter into an empty string. The reload then passes "" as the
	    			// game code rather than leaving the filter unset.
	    			selectedName = "";
	    		}
	    		searchGamesViewShowing=false;
	    		setContentView(R.layout.highscore);
				loadButtons();
				if(type==HSType.MY) {
					loadLocalHighScores();
				} else {
					loadOfflineHighscores();
				}	
	    	} else {
	    		super.onBackPressed();
	    	}
	    }
	
	/**
	 * The first press switches to the search layout. A press while that layout is showing reads
	 * the typed text as the filter and lists matching game codes from the source chosen by type.
	 */
	public void onSearchHighScoresButtonClicked(View view){
		if(searchGamesViewShowing) {
			EditText et = (EditText) findViewById(R.id.etHSGameName);
			selectedName = et.getEditableText().toString();
			if(type==HSType.MY) {
				loadLocalHighScoreGameNames();
			} else {
				loadOfflineHighScoreGameNames();
			}
		} else {
			setContentView(R.layout.highscore_game_name);
			loadButtons();
			searchGamesViewShowing=true;
			
			EditText et = (EditText) findViewById(R.id.etHSGameName);
			final Button b = (Button) findViewById(R.id.btnSearchHighScores);
			
			et.addTextChangedListener(new TextWatcher() {			
				public void onTextChanged(CharSequence s, int start, int before,int count) {}			
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {}			
				public void afterTextChanged(Editable s) {
					String value = s.toString();
					// Allows searching only for 1 to 4 characters: "AB" enables the button, while
					// an empty field or "ABCDE" disables it.
					if(value.length() > 0 && value.length() <=4){
						b.setEnabled(true);
					}else{
						b.setEnabled(false);
					}				
				}
			});
			// Clears the old score list, so nothing shows until a search runs.
			setListAdapter(null);
		}
	}
	
	/**
	 * Toggles between local and server scores and reloads whichever list the current screen shows.
	 */
	public void onHighScoreTypeButtonClicked(View view){
		if(type == HSType.ALL){
			type = HSType.MY;
			typeButton.setText(res.getString(R.string.high_score_type_my));
			if(searchGamesViewShowing) {
				loadLocalHighScoreGameNames();
			} else {
				loadLocalHighScores();
			}
		} else{
			// Server scores need the application's online flag. Without it, type stays MY and only
			// a notice is shown.
			if (((TrezrHuntApplication)getApplication()).online) {
				type = HSType.ALL;
				typeButton.setText(res.getString(R.string.high_score_type_all));
				if(searchGamesViewShowing) {
					loadOfflineHighScoreGameNames();
				} else {
					loadOfflineHighscores();
				}
			} else {
				showNetworkNeededDialog();
			}
		}
	}

	public void onHighScoreDifficultyButtonClicked(View view) {
		// Wraps the index after 2, for example 2 + 1 > 2 gives 0, so it stays a valid index for
		// the label array.
		difficulty = (difficulty + 1 > 2) ? 0 : difficulty + 1;
		difficultyButton.setText(TrezrSettingsFactory.DIFFICULTY_ITEMS[difficulty]);
		if(type==HSType.MY) {
			if(searchGamesViewShowing) {
				loadLocalHighScoreGameNames();
			} else {
				loadLocalHighScores();
			}		
		} else {
			if(searchGamesViewShowing) {
				loadOfflineHighScoreGameNames();
			} else {
				loadOfflineHighscores();
			}		
		}
	}

	public void onHighScoreSizeButtonClicked(View view) {
		size = (size + 1 > 2) ? 0 : size + 1;
		sizeButton.setText(TrezrSettingsFactory.SHORT_SIZE_ITEMS[size]);
		if(type==HSType.MY) {
			if(searchGamesViewShowing) {
				loadLocalHighScoreGameNames();
			} else {
				loadLocalHighScores();
			}
		} else {
			if(searchGamesViewShowing) {
				loadOfflineHighScoreGameNames();
			} else {
				loadOfflineHighscores();
			}
		}
	}

	/**
	 * Lists game codes from the server that match the size, difficulty and filter text. The thread
	 * reads those fields when it runs, not when this method is called.
	 */
	private void loadOfflineHighScoreGameNames() {
		// Remembers which load this is, so the UI step can tell whether a newer load has replaced
		// it.
		final int load = ++loads;
		loadingDialog.show();
		Thread loader = new Thread(new Runnable() {
			public void run() {
				final ArrayList<ListModel> gameCodesToView;
				HighscoreCriteria hsc = new HighscoreCriteria();
				// Marks the query as a game-name search, so the server's Vector is read as
				// game-code strings below.
				hsc.setGameNameCriteria(true);
				hsc.setGameSize(new Integer(size));
				hsc.setGameDifficulty(new Integer(difficulty));
				if(selectedName != null) {
					hsc.setGameCode(selectedName);
				} else {
					hsc.setGameCode("");
				}
				Vector<?> gameCodes = OfflineHighScoreUploader.getOfflineHighScores(hsc, SERVER, getResources());
				gameCodesToView = new ArrayList<ListModel>();
				// "All games" always comes first, so the list has at least one row even when
				// nothing matches.
				if(gameCodes!=null && gameCodes.size() > 0){
					ListModel model = new ListModel();
					model.setType(1);
					model.setGameCode("All games");
					gameCodesToView.add(model);
					for(int i=0;i<gameCodes.size();i++){
						String s = (String)gameCodes.get(i);
						model = new ListModel();
						model.setType(1);
						model.setGameCode(s);
						gameCodesToView.add(model);	
					}
				} else {
					ListModel model = new ListModel();
					model.setType(1);
					model.setGameCode("All games");
					gameCodesToView.add(model);			
				}
				runOnUiThread(new Runnable() {
					public void run() {
						try {							
							// A newer load started after this one, so this reply is dropped to
							// keep it from overwriting the newer list.
							if (load != loads) {
								return;
							}
							InteractiveArrayAdapter adapter = new InteractiveArrayAdapter(thisActivity, gameCodesToView, R.layout.gamecode_adapter);
							setListAdapter(adapter);
							
							ListView lv = (ListView) findViewById(android.R.id.list);
							lv.setEnabled(true);
							updateHighScoreCountLabel(gameCodesToView.size(), false);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Closing the dialog in finally means a failure while building the
							// adapter still removes the loading dialog.
							loadingDialog.dismiss();
						}
					}
				});
			}
		});
		loader.start();	
	}
	
	/**
	 * Fetches scores from the server on a background thread and ranks them 1, 2, 3 in the order
	 * the server returns them.
	 */
	private void loadOfflineHighscores(){
		final int load = ++loads;
		loadingDialog.show();
		Thread loader = new Thread(new Runnable() {
			public void run() {
				boolean hasGames = false;
				final ArrayList<ListModel> scoresToView;
				HighscoreCriteria hsc = new HighscoreCriteria();
				hsc.setGameSize(new Integer(size));
				hsc.setGameDifficulty(new Integer(difficulty));
				// With no filter the criteria game code is left unset rather than set to an empty
				// string.
				if(selectedName != null) {
					hsc.setGameCode(selectedName);
				}
				final Vector<?> scores = OfflineHighScoreUploader.getOfflineHighScores(hsc,SERVER, getResources());
				scoresToView = new ArrayList<ListModel>();
				if(scores!=null && scores.size() > 0){
					hasGames = true;
					scoresToView.clear();
					int counter = 1;
					for (int i = 0; i < scores.size(); i++) {
						HighScoreValue hsv = (HighScoreValue) scores.get(i);
						ListModel model = new ListModel();
						model.setType(0);
						model.setPoints((int) Math.round(hsv.getScore()));
						model.setName(hsv.getPlayerName());
						model.setRank(counter);
						model.setGameCode(hsv.getGameCode());
						scoresToView.add(model);
						counter++;
					}
				}
				
				// The list is enabled only when at least one score arrived. The value is copied to
				// a final local so the UI Runnable can read it.
				final boolean listEnabled = hasGames;
				runOnUiThread(new Runnable() {
					public void run() {
						try {							
							if (load != loads) {
								return;
							}
							InteractiveArrayAdapter adapter = new InteractiveArrayAdapter(thisActivity, scoresToView, R.layout.highscore_adapter);
							setListAdapter(adapter);
							
							ListView lv = (ListView) findViewById(android.R.id.list);
							lv.setEnabled(listEnabled);
							TextView tv = (TextView)findViewById(R.id.tvHighScoreGameName);
							if(scores!=null && scores.size() > 0){
								// Shows the game code of the last score returned by the server.
								tv.setText(((HighScoreValue)scores.get(scores.size()-1)).getGameCode());
							} else {
								tv.setText("");
							}
							updateHighScoreCountLabel(scoresToView.size(), true);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							loadingDialog.dismiss();
						}
					}
				});
			}
		});
		loader.start();	
	}
	
	/**
	 * Reads local scores synchronously. Incrementing loads makes any pending server reply stale,
	 * so it cannot replace this list.
	 */
	private void loadLocalHighScores() {
		loads++;
		ArrayList<HighScoreValue> localScores = dbManager.getHighScoresPerCategory(this.difficulty, this.size, selectedName);
		
		ArrayList<ListModel> scoresToView = new ArrayList<ListModel>();
		if(localScores.size()>0){
			scoresToView.clear();
			int counter = 1;

			TextView tv = (TextView)findViewById(R.id.tvHighScoreGameName);
			// The last database row is the one ranked first below, so the label shows the game
			// code of the top-ranked score.
			tv.setText(localScores.get(localScores.size()-1).getGameCode());
			// Walks the rows backwards, so rows [a, b, c] display as c rank 1, b rank 2, a rank 3.
			for (int i = localScores.size()-1; i >=0; i--) {
				HighScoreValue hsv = localScores.get(i);
				ListModel model = new ListModel();
				model.setType(0);
				model.setPoints((int) Math.round(hsv.getScore()));
				model.setName(hsv.getPlayerName());
				model.setRank(counter);
				model.setGameCode(hsv.getGameCode());
				scoresToView.add(model);
				counter++;
			}
			ListView lv = (ListView) findViewById(android.R.id.list);
			lv.setEnabled(true);

		} else {
			((TextView) findViewById(R.id.tvHighScoreGameName)).setText("");
		}
		InteractiveArrayAdapter adapter = new InteractiveArrayAdapter(this, scoresToView, R.layout.highscore_adapter);
		setListAdapter(adapter);		
		updateHighScoreCountLabel(scoresToView.size(), true);

	}
	
	/**
	 * Rows of type 0 are scores and rows of type 1 are game codes.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		v.setHapticFeedbackEnabled(true);
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		super.onListItemClick(l, v, position, id);
		final ListModel lm;
		lm = (ListModel) getListAdapter().getItem(position);
		
		if (searchGamesViewShowing) {
			if (lm.getType() != 0) {
				selectedName = lm.getGameCode();
				// Choosing "All games" clears the filter to null, so every game is shown.
				if (selectedName.compareTo("All games") == 0) {
					selectedName = null;
				}
				setContentView(R.layout.highscore);
				loadButtons();
				searchGamesViewShowing = false;

				TextView tv = (TextView) findViewById(R.id.tvHighScoreHeader);
				// The header shows the chosen code as given, including "All games".
				tv.setText(this.getString(R.string.high_scores) + " (" + lm.getGameCode() + ")");

				if (type == HSType.MY) {
					loadLocalHighScores();
				} else {
					loadOfflineHighscores();
				}
			}
		} else {
			// Tapping a score row shows that score's game code in the label.
			runOnUiThread(new Runnable() {
				public void run() {
					TextView tv = (TextView) thisActivity.findViewById(R.id.tvHighScoreGameName);
					tv.setText(lm.getGameCode());
				}
			});
		}				
	}
	
	/**
	 * Lists local game codes matching the filter text, with "All games" first as in the server
	 * version.
	 */
	private void loadLocalHighScoreGameNames() {
		// Makes any pending server reply stale, the same as loadLocalHighScores does.
		loads++;
		dbManager = ((TrezrHuntApplication) getApplication()).gameHandler
				.getDbManager();
		
		// The query always gets a string; an empty filter passes "".
		if(selectedName == null) {
			selectedName = "";
		}
		
		ArrayList<String> gameCodes = dbManager.getMatchingGameCodes(difficulty, size, selectedName);
		
		ArrayList<ListModel> gamecodesToView = new ArrayList<ListModel>();
		if(gameCodes.size() > 0){
			gamecodesToView.clear();
			ListModel model = new ListModel();
			model.setType(1);
			model.setGameCode("All games");
			gamecodesToView.add(model);
			for (String s : gameCodes) {
					model = new ListModel();
					model.setGameCode(s);
					model.setType(1);
				gamecodesToView.add(model);
			}
			ListView lv = (ListView) findViewById(android.R.id.list);
			lv.setEnabled(true);

		} else {
			ListModel model = new ListModel();
			model.setGameCode("All games");
			model.setType(1);
			gamecodesToView.add(model);
		}
		InteractiveArrayAdapter adapter = new InteractiveArrayAdapter(this, gamecodesToView, R.layout.gamecode_adapter);
		setListAdapter(adapter);
		updateHighScoreCountLabel(gamecodesToView.size(), false);
	}

	/**
	 * Writes the result count, where scores selects between a score list and a game list. Game
	 * lists subtract their "All games" row, so a list of 4 rows reads "3 games found" and a list
	 * holding only "All games" reads "No games found".
	 */
	private void updateHighScoreCountLabel(int size, boolean scores) {
		TextView tv = (TextView)findViewById(R.id.tvHighScoreInfo);
		if(scores){
			if(size>0){
				tv.setText(size+" scores found");
			} else{
				tv.setText("No scores found");
			}
		} else{
			// Game lists always start with the "All games" entry.
			if(size-1>0){
				tv.setText((size-1)+" games found");
			} else{
				tv.setText("No games found");
			}			
		}
	}
	
	/**
	 * Shows a network-needed notice in the shared dialog layout, with its progress bar hidden, and
	 * closes it on a timer.
	 */
	private void showNetworkNeededDialog() {
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = li.inflate(R.layout.common_dialog, (ViewGroup) findViewById(R.id.layout_root));
		ProgressBar pb = (ProgressBar) layout.findViewById(R.id.pbDialogWait);
		pb.setVisibility(View.GONE);

		TextView text = (TextView) layout.findViewById(R.id.tvDialogMessage);
		text.setText(getString(R.string.network_needed));

		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(layout);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.0f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

		dialog.show();

		// Close dialog after 2 seconds.
		final Timer timer = new Timer();
		TimerTask t = new TimerTask() {
			@Override
			public void run() {
				// Cancelling the Timer inside its only task lets the Timer's background thread end
				// after that one run.
				timer.cancel();
				dialog.dismiss();
			}
		};

		timer.schedule(t, 2000);
	}	
}

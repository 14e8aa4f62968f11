/*
 * Fills list rows from ListModel items for one of five row layouts, chosen by the layoutId given
 * to the constructor. getView inflates that layout once per new row and stores its TextViews in a
 * ViewHolder kept as the row's tag. On every call, recycled rows included, it writes the item at
 * the given position into those views according to the same layoutId. Both switches must cover the
 * same layouts, because a layout handled only in the second would find null text views in its
 * holder.
 */
package fi.pridetra.taz.android.trezrhunt;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class InteractiveArrayAdapter extends ArrayAdapter<ListModel> {

	private final int layoutId;
	private final Activity context;
	private final List<ListModel> list;

	public InteractiveArrayAdapter(Activity context, List<ListModel> list,int layoutId) {
		// The superclass gets a fixed layout resource, but getView never calls super.getView, so
		// rows always use layoutId; the superclass still supplies the item count from list.
		super(context, R.layout.local_gamelist_adapter, list);
		this.context = context;
		this.list = list;
		this.layoutId = layoutId;
	}
		
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// A non-null view is taken to be a row this adapter built earlier, so its tag already
		// holds a ViewHolder for the same layoutId.
		View rowView = view;
		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();						
			rowView = inflater.inflate(layoutId, null);
			// configure view holder
			ViewHolder viewHolder = new ViewHolder();
			
			// Layouts with fewer columns leave tv2 and tv3 null, so the fill switch below may
			// touch only the views set here for that layout.
			switch(layoutId){
			case R.layout.gamelobby_players_adapter:
				viewHolder.tv1 = (TextView) rowView.findViewById(R.id.tvPlayerName);
				viewHolder.tv2 = (TextView) rowView.findViewById(R.id.tvPlayerId);
				break;
			case R.layout.gamecode_adapter:
				viewHolder.tv1 = (TextView) rowView.findViewById(R.id.tvHighscoreGameCode);
				break;				
			case R.layout.local_gamelist_adapter:
				viewHolder.tv1 = (TextView) rowView.findViewById(R.id.tvGameName);
				viewHolder.tv2 = (TextView) rowView.findViewById(R.id.tvGameId);
				break;				
			case R.layout.highscore_adapter:
				viewHolder.tv1 = (TextView) rowView.findViewById(R.id.tvHighscoreRank);
				viewHolder.tv2 = (TextView) rowView.findViewById(R.id.tvHighscoreScore);
				viewHolder.tv3 = (TextView) rowView.findViewById(R.id.tvHighscorePlayer);				
				break;					
			case R.layout.singleplayer_stats_adapter:
				viewHolder.tv1 = (TextView) rowView.findViewById(R.id.tvScoreType);
				viewHolder.tv2 = (TextView) rowView.findViewById(R.id.tvScoreCount);
				viewHolder.tv3 = (TextView) rowView.findViewById(R.id.tvScoreKey);				
				break;					
			
			}
			
			rowView.setTag(viewHolder);
		}

		// fill data
		ViewHolder holder = (ViewHolder) rowView.getTag();

		
		switch(layoutId){
		case R.layout.local_gamelist_adapter:
		case R.layout.gamelobby_players_adapter:
			holder.tv1.setText(list.get(position).getName());
			holder.tv2.setText(Integer.toString(list.get(position).getId()));
			// The id is written but hidden, so the row shows only the name while the id stays in
			// the view.
			holder.tv2.setVisibility(View.GONE);
			break;				
		case R.layout.gamecode_adapter:
			holder.tv1.setText(list.get(position).getGameCode());
			break;		
		case R.layout.highscore_adapter:
			holder.tv1.setText(Integer.toString(list.get(position).getRank()));
			holder.tv2.setText(Integer.toString(list.get(position).getPoints()));
			holder.tv3.setText(list.get(position).getName());
			// A placeholder row named "No scores" hides all three columns instead of showing rank
			// and points; any other row shows them again, also in a recycled view.
			if(holder.tv3.getText().toString().equalsIgnoreCase("No scores")){
				holder.tv1.setVisibility(View.GONE);
				holder.tv2.setVisibility(View.GONE);
				holder.tv3.setVisibility(View.GONE);				
			} else {
				holder.tv1.setVisibility(View.VISIBLE);
				holder.tv2.setVisibility(View.VISIBLE);
				holder.tv3.setVisibility(View.VISIBLE);
			}
			break;				
		case R.layout.singleplayer_stats_adapter:
			// Counts and points are rounded to whole numbers before display, so a value of 2.5
			// shows as 3.
			holder.tv1.setText(Integer.toString(Math.round(list.get(position).getScoreCount())));
			holder.tv2.setText(Integer.toString(Math.round(list.get(position).getPoints())));
			holder.tv3.setText(list.get(position).getScoreKey());			
			break;			
		}
		
		return rowView;
	}

	static class ViewHolder {
		protected TextView tv1;
		protected TextView tv2;
		protected TextView tv3;
	}

}

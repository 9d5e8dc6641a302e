/*
 * Turns a Ranking into a flat list of rows for a ListView. The constructor joins the top, mid and
 * bottom players, putting an empty Player before the mid and bottom groups as a separator row.
 * getView recycles rows through a ViewHolder kept in the view tag, and fillViewHolder styles each
 * row. Rows with a username show a medal or position, points and city on alternating backgrounds;
 * rows without one draw only a separator. For example, 3 top, 0 mid and 2 bottom players give 6
 * rows, with the separator at index 3.
 */
package es.lannerio.verba7.helpers;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.lannerio.verba7.R;
import es.lannerio.verba7.model.Player;
import es.lannerio.verba7.model.Ranking;
import es.lannerio.verba7.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * List static adapter class for the global 7 ranking
 */
public class RankingAdapter extends BaseAdapter {

    /**
     * Filled once in the constructor; fillViewHolder treats any row whose username is null as a
     * separator.
     */
    private final List<Player> players;
    private LayoutInflater layoutInflater = null;
    private Context mContext = null;
    /**
     * True when the ranking has mid players; it then turns off the current-user highlight for
     * every row.
     */
    private Boolean isGeneral = false;

    public RankingAdapter(Activity context, Ranking ranking) {

        players = new ArrayList<>();

        players.addAll(ranking.getTopPlayers());

        // A separator is added only for a non-empty group, so an empty mid or bottom list adds no
        // blank row, and the top group never gets one before it.
        if (ranking.getMidPlayers().size() > 0) {
            players.add(new Player());
            players.addAll(ranking.getMidPlayers());
            isGeneral = true;
        }

        if (ranking.getBotPlayers().size() > 0) {
            players.add(new Player());
            players.addAll(ranking.getBotPlayers());
        }

        layoutInflater = context.getLayoutInflater();
        mContext = context;

    }

    @Override
    public int getCount() {
        return players.size();
    }

    @Override
    public Object getItem(int i) {
        return players.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The list position doubles as the row id; the list does not change after construction.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Player player = players.get(i);
        ViewHolder holder;
        // A null view means nothing to recycle; otherwise the holder from the tag is reused, so
        // fillViewHolder must set every color and visibility itself, or a row would keep another
        // row's look.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.list_ranking, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.fillViewHolder(player, i);
        return view;
    }

    private class ViewHolder {

        private final TextView txtNumber;
        private final ImageView imageView;
        private final TextView txtPoints;
        private final TextView txtUsername;
        private final TextView txtCity;
        private final TextView txtSeparator;
        private final RelativeLayout relativeLayout;

        ViewHolder(View v) {
            imageView = v.findViewById(R.id.imgBadge);
            txtNumber = v.findViewById(R.id.txtNumber);
            txtPoints = v.findViewById(R.id.txtPoints);
            txtUsername = v.findViewById(R.id.txtUsername);
            txtCity = v.findViewById(R.id.txtCity);
            txtSeparator = v.findViewById(R.id.txtSeparator);
            relativeLayout = v.findViewById(R.id.relativeLayout);
        }

        /**
         * Positions 7, 77 and 777 get a medal image in place of their number; any other position
         * shows the number.
         */
        static final int FIRST_RANKING = 7;
        static final int SECOND_RANKING = 77;
        static final int THIRD_RANKING = 777;

        void fillViewHolder(Player player, int i) {
            if (player.getUsername() != null) {
                // Default colors are set first because a recycled view may still carry a highlight
                // or gray text from another row.
                txtNumber.setTextColor(ContextCompat.getColor(mContext, R.color.judge_gray));
                txtCity.setTextColor(ContextCompat.getColor(mContext, R.color.fire_brick));
                txtUsername.setTextColor(ContextCompat.getColor(mContext, R.color.fire_brick));
                txtPoints.setTextColor(ContextCompat.getColor(mContext, R.color.fire_brick));
                imageView.setVisibility(View.VISIBLE);
                if (player.getPosition() == FIRST_RANKING) {
                    txtNumber.setText("");
                    imageView.setImageResource(R.drawable.medalla_7_ranq);
                    imageView.setAdjustViewBounds(true);
                } else if (player.getPosition() == SECOND_RANKING) {
                    txtNumber.setText("");
                    imageView.setImageResource(R.drawable.medalla_77_ranq);
                    imageView.setAdjustViewBounds(true);
                } else if (player.getPosition() == THIRD_RANKING) {
                    txtNumber.setText("");
                    imageView.setImageResource(R.drawable.medalla_777_ranq);
                    imageView.setAdjustViewBounds(true);
                } else {
                    // Rows without a medal show the number, drop any image left from a recycled
                    // medal row and switch their text to gray.
                    imageView.setVisibility(View.GONE);
                    txtNumber.setText(String.format(new Locale("es"), "%s", player.getPosition()));
                    imageView.setImageDrawable(null);
                    txtCity.setTextColor(ContextCompat.getColor(mContext, R.color.judge_gray));
                    txtUsername.setTextColor(ContextCompat.getColor(mContext, R.color.judge_gray));
                    txtPoints.setTextColor(ContextCompat.getColor(mContext, R.color.judge_gray));
                }
                // Points followed by the localized points label, so 120 points shows as "120 "
                // plus that string.
                txtPoints.setText(String.format("%s %s", player.getPoints(), mContext.getResources().getString(R.string.points)));
                txtUsername.setText(player.getUsername());
                txtCity.setText("");
                txtSeparator.setVisibility(View.INVISIBLE);
                txtNumber.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
                txtPoints.setVisibility(View.VISIBLE);
                txtUsername.setVisibility(View.VISIBLE);
                txtCity.setVisibility(View.VISIBLE);
                // A null or empty city hides the city view instead of leaving a blank line.
                if (!TextUtils.isEmpty(player.getCity())) {
                    txtCity.setText(player.getCity());
                } else {
                    txtCity.setVisibility(View.GONE);
                }
                // Even indexes get lily_white and odd ones porcelain, so index 0 is lily_white and
                // index 1 porcelain; separator rows count in the index, so the stripes run on
                // through them.
                int colorID = R.color.porcelain;
                if (i % 2 == 0) {
                    colorID = R.color.lily_white;
                }
                relativeLayout.setBackgroundColor(ContextCompat.getColor(mContext, colorID));
                // The signed-in user's id is stored as a string and parsed to compare with the
                // player id; on a match with no mid players, fire_brick and white replace the
                // stripe and text colors.
                if (player.getId() != null && player.getId() == Integer.parseInt(User.getInstance().getUserId()) && !isGeneral) {
                    relativeLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.fire_brick));
                    txtCity.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
                    txtUsername.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
                    txtPoints.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
                    txtNumber.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
                }
            } else {
                // Separator row: INVISIBLE hides the content views but keeps their space in the
                // layout, and the background is set to white so no stripe or highlight from a
                // recycled row remains.
                txtNumber.setVisibility(View.INVISIBLE);
                imageView.setVisibility(View.INVISIBLE);
                txtPoints.setVisibility(View.INVISIBLE);
                txtUsername.setVisibility(View.INVISIBLE);
                txtCity.setVisibility(View.INVISIBLE);
                txtSeparator.setVisibility(View.VISIBLE);
                relativeLayout.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.white));
            }
        }
    }

}

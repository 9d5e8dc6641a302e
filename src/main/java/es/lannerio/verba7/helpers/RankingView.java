package es.lannerio.verba7.helpers;

import es.lannerio.verba7.model.Ranking;

/**
 * Interface to show a ranking in a view
 */
public interface RankingView {

    /**
     * Implementations get either a loaded ranking or an error signal with no details.
     */
    void showRanking(Ranking ranking);

    void showError();

}

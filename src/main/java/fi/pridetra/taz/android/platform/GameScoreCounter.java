/*
 * Keeps one player's points for each score type in an array sized by a GameScoreType. The total
 * weights each type's points by the subclass's getScorePerPoint() value.
 */
package fi.pridetra.taz.android.platform;

//
// TODO: Create some kind of type safe way for the points.
//
public abstract class GameScoreCounter {
    protected double score[];

    private Integer playerId;

    public GameScoreCounter(GameScoreType gameScoreType, Integer playerId) {
        this.playerId = playerId;
        // One slot per score type, so valid types are 0 to getScoreTypeCount() - 1.
        score = new double[gameScoreType.getScoreTypeCount()];
        for (int i = 0; i < score.length; i++) {
            score[i] = 0;
        }
    }

    public Integer getPlayerId(){
        return playerId;
    }

    public void resetPoints() {
        for (int i = 0; i < score.length; i++) {
            score[i] = 0;
        }
    }

    public void setPoints(int type, double points){
        // Only types at or past the array length get this message; a negative type fails on the
        // array access with ArrayIndexOutOfBoundsException.
        if(type >= score.length && type >= 0){
            throw new RuntimeException("Could not set score for type "+type);
        }
        score[type] = points;
    }

    public double getPoints(int type) {
        if(type >= score.length && type >= 0){
            throw new RuntimeException("Could not set score for type "+type);
        }
        return score[type];
    }

    public void decreasePoints(int type, int points) {
        if(type >= score.length && type >= 0){
            throw new RuntimeException("Could not set score for type "+type);
        }
        score[type] -= points;
    }

    public void increasePoints(int type, double points) {
        if(type >= score.length && type >= 0){
            throw new RuntimeException("Could not set score for type "+type);
        }
        score[type] += points;
    }

    /**
     * For example, points {3, 2} with weights {10, 5} give 3*10 + 2*5 = 40.
     */
    public double getTotalScore(){
        double totalScore = 0;
        for (int i = 0; i < score.length; i++) {
            totalScore += (score[i] * getScorePerPoint(i));
        }
        return totalScore;
    }

    /**
     * How many points one unit counts.
     */
    public abstract double getScorePerPoint(int type);

}

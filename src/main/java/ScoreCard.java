/**
 * Tracks one player's round: ball position, strokes on the current hole, stroke counts for nine
 * holes and a running total relative to par. recordHole stores strokeCount, one less when
 * dropStroke is set, and adds strokeCount minus par to totalScore.
 */
public class ScoreCard {
  public int ballX;
  public int ballY;
  public int[] holeScores;
  public int totalScore;
  public int strokeCount;
  public boolean finished;
  int animState;
  long startTime;
  String name;
  
  public ScoreCard() {
    super();
    this.strokeCount = 1;
    this.holeScores = new int[9];
    this.totalScore = 0;
  }
  
  public void setName(final String name) {
    this.name = name;
  }
  
  public void setPosition(final int ballX, final int ballY) {
    this.ballX = ballX;
    this.ballY = ballY;
    this.finished = false;
  }
  
  public void recordHole(final int hole, final int par, final boolean dropStroke) {
    if (dropStroke) {
      --this.strokeCount;
    }
    this.holeScores[hole] = this.strokeCount;
    this.totalScore += this.strokeCount - par;
  }
}

/*
 * Game calls start once with the color, then next on each turn.
 */
package othello;

public interface Player {
    String getName();
    void start(Game.COLOR color);
    /**
     * @return int[2]公開する手、これを呼ぶ度に思考し続けてよい
     * 有効な手がないならnullを返す
     */
    int[] next(int[] pos);
}

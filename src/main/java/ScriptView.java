/**
 * Declares a game screen attached to the engine and canvas that submits and shows score tables.
 */
public interface ScriptView extends GameScreen {
	
	void attach(GameMidlet game, ScriptEngine engine, GameCanvas canvas);
	
	int submitScore(int table, int[] values, String name);

	void reset();
	
	void showScores(int scene);
}

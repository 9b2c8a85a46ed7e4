/**
 * A screen bound through attach to the game, its script engine and its canvas.
 */
public interface ScriptView extends GameScreen {
	
	void attach(GameMidlet game, ScriptEngine engine, GameCanvas canvas);
	
	int drawItem(int i, int[] values, String s);

	void reset();
	
	void showPage(int count);
}

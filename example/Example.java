/*
 * Plays one game on an Othello game server as the given name: joins the first waiting game as
 * Black, or makes one and waits for an opponent. Run after the build:
 * java -cp target/classes example/Example.java <host> <port> <name>
 */
import othello.Game;
import othello.Player;
import othello.Server;

public class Example {
    public static void main(String[] args) {
	String name = args[2];
	Player player = new Player() {
	    private int square;
	    private String shown = "";

	    public String getName() {
		return name;
	    }

	    public void start(Game.COLOR color) {
		System.out.println(name + " plays " + color);
	    }

	    public int[] next(int[] pos) {
		if (pos != null) {
		    String move = "" + (char) ('a' + pos[0]) + (pos[1] + 1);
		    // A rejected move is asked again with the same opponent's move.
		    if (!move.equals(shown)) {
			System.out.println("opponent played " + move);
		    }
		    shown = move;
		}
		// The squares in turn, so a rejected one is followed by the next until one is free.
		return new int[] {square % 8, square++ / 8};
	    }
	};

	Server server = new Server();
	if (server.connect(args[0], Integer.valueOf(args[1])) && server.login(player)) {
	    Game[] games = server.getGames();
	    Game game;
	    if (games.length > 0) {
		game = games[0];
		game.join(Game.COLOR.BLACK);
	    } else {
		game = server.makeGame();
		game.waitJoin();
	    }
	    System.out.println("game ended: " + game.start());
	}
	server.disconnect();
    }
}

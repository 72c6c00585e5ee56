/*
 * Runs Server and Game against a stub game server that each test starts on a free loopback port
 * and stops afterward. The helpers connected and loggedIn open a fresh connection per player and
 * assert each step succeeded. MovesPlayer proposes the squares in order and records what it is
 * shown and which of its moves the server kept.
 */
package othello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.GameServer;

public class ServerTest {
    private GameServer stub;

    @Before
    public void startStub() throws IOException {
	stub = GameServer.start();
    }

    @After
    public void stopStub() throws IOException {
	stub.stop();
    }

    @Test
    public void connectAndDisconnect() throws IOException {
	int closedPort;
	// A port that was just bound and released has no listener, so connect must fail there.
	try (ServerSocket socket = new ServerSocket(0)) {
	    closedPort = socket.getLocalPort();
	}
	Server server = new Server();
	assertFalse(server.connect("127.0.0.1", closedPort));
	assertTrue(server.connect("127.0.0.1", stub.port()));
	// Connecting again while already connected is refused.
	assertFalse(server.connect("127.0.0.1", stub.port()));
	assertTrue(server.login(new MovesPlayer("ann")));
	assertTrue(server.disconnect());
	assertFalse(server.disconnect());
	// The disconnect logged out first, so the name is free.
	loggedIn(new MovesPlayer("ann"));
    }

    @Test
    public void loginAndLogout() {
	Server server = connected();
	assertFalse(server.login(new MovesPlayer(null)));
	assertTrue(server.login(new MovesPlayer("bob")));
	Server other = connected();
	assertFalse(other.login(new MovesPlayer("bob")));
	assertTrue(server.logout());
	assertFalse(server.logout());
	assertTrue(other.login(new MovesPlayer("bob")));
    }

    @Test
    public void listAndMakeGames() {
	Server owner = connected();
	// Before login getGames gives null, not an empty array.
	assertNull(owner.getGames());
	assertTrue(owner.login(new MovesPlayer("cy")));
	assertEquals(0, owner.getGames().length);
	assertNotNull(owner.makeGame());
	// A player who already has a made game cannot make a second one.
	assertNull(owner.makeGame());
	assertEquals(1, loggedIn(new MovesPlayer("dan")).getGames().length);
    }

    @Test
    public void cancelMadeGame() {
	Game made = loggedIn(new MovesPlayer("eve")).makeGame();
	Server other = loggedIn(new MovesPlayer("fay"));
	assertTrue(made.cancel());
	assertEquals(0, other.getGames().length);
	// The game is already withdrawn, so cancelling it again fails.
	assertFalse(made.cancel());
    }

    @Test(timeout = 20000)
    public void joinWaitAndPlayToTheEnd() throws Exception {
	MovesPlayer white = new MovesPlayer("gil");
	MovesPlayer black = new MovesPlayer("hal");
	Server owner = loggedIn(white);
	Server joiner = loggedIn(black);

	// A listed game withdrawn since can no longer be joined.
	Game gone = owner.makeGame();
	Game stale = joiner.getGames()[0];
	assertTrue(gone.cancel());
	assertFalse(stale.join(Game.COLOR.BLACK));

	Game made = owner.makeGame();
	// waitJoin blocks until someone joins, so the owner runs on its own thread; its colour comes
	// back through the FutureTask, and the timed get bounds the wait.
	FutureTask<Game.COLOR> ownerSide = new FutureTask<>(() -> {
		Game.COLOR colour = made.waitJoin();
		assertTrue(made.start());
		return colour;
	});
	new Thread(ownerSide).start();
	Game listed = joiner.getGames()[0];
	assertTrue(listed.join(Game.COLOR.BLACK));
	assertTrue(listed.start());
	assertEquals(Game.COLOR.WHITE, ownerSide.get(10, TimeUnit.SECONDS));

	// The stub starts with the four centre squares taken and ends the game at 64, so 60 moves are
	// made, 30 of them by Black, who moves first.
	assertEquals(30, black.played.size());
	assertEquals(black.played, white.shown);
	// White's last move ends the game, and Game.start asks Black for no move after it.
	assertEquals(white.played.subList(0, 29), black.shown);
	// Both players count up from the first square, so each runs into squares already taken and
	// some proposals are rejected.
	assertTrue(black.rejected + white.rejected > 0);

	// A player with no valid move ends its game with false.
	Server noMove = loggedIn(new MovesPlayer("ivy") {
		public int[] next(int[] pos) {
		    return null;
		}
	    });
	Game stuck = noMove.makeGame();
	// The joiner runs on another thread because waitJoin blocks until it joins.
	new Thread(() -> {
		Game game = joiner.getGames()[0];
		game.join(Game.COLOR.BLACK);
		game.start();
	}).start();
	assertNotNull(stuck.waitJoin());
	assertFalse(stuck.start());
    }

    private Server connected() {
	Server server = new Server();
	assertTrue(server.connect("127.0.0.1", stub.port()));
	return server;
    }

    private Server loggedIn(Player player) {
	Server server = connected();
	assertTrue(server.login(player));
	return server;
    }

    /**
     * Proposes the squares in turn, and notes the moves it is shown and those the server took.
     */
    private static class MovesPlayer implements Player {
	final String name;
	final List<String> shown = new ArrayList<>();
	final List<String> played = new ArrayList<>();
	int square;
	int rejected;
	String last = "";

	MovesPlayer(String name) {
	    this.name = name;
	}

	public String getName() {
	    return name;
	}

	public void start(Game.COLOR color) {
	}

	public int[] next(int[] pos) {
	    String seen = Arrays.toString(pos);
	    // Being shown the same position again means the last proposal was rejected.
	    if (seen.equals(last)) {
		rejected++;
		played.remove(played.size() - 1);
	    } else if (pos != null) {
		shown.add(seen);
	    }
	    last = seen;
	    // Squares run along a row first: square 10 gives column 2, row 1.
	    int[] move = {square % 8, square++ / 8};
	    played.add(Arrays.toString(move));
	    return move;
	}
    }
}

/*
 * Keeps at most one connection and one logged-in player, and allows each call only in the right
 * state: connect, then login, then getGames or makeGame. Every Game those two return shares this
 * connection and player. disconnect logs out first if a player is still logged in. connect turns a
 * Connection.IOError into false, while the other calls let errors thrown by Connection pass
 * through.
 */
package othello;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Server への接続状態
 */
public class Server {
    private static Logger logger = Logger.getLogger("global");

    private Connection connection;
    private Player player;
	
    public boolean connect(String host, Integer port) {
	// A second connect is refused, so the open connection is not replaced without being disposed.
	if (connection != null) {
	    logger.warning("Connection already exists!");
	    return false;
	}
		
	if (null == host || null == port) {
	    logger.warning("Invalid arguments.");
	    return false;
	}

	try {
	    connection = new Connection(host, port);
	} catch (Connection.IOError e) {
	    logger.warning("Failed to get connection: " + e.getMessage());
	    return false;
	}

	return true;
    }

    public boolean disconnect() {
	if (connection == null) {
	    logger.warning("Already disconnected!");
	    return false;
	}

	if (player != null) {
	    // If the server refuses to log out, the connection stays open and disconnect reports
	    // false.
	    if (!logout())  {
		return false;
	    }
	}
	connection.dispose();
	// Clearing the field lets connect open a new connection later.
	connection = null;
	return true;
    }

    public boolean login(Player player) {
	if (connection == null) {
	    logger.warning("Not connected!");
	    return false;
	}

	if (this.player != null) {
	    logger.warning("Already logged in!");
	    return false;
	}

	if (player == null || player.getName() == null) {
	    logger.warning("Invalid player!");
	    return false;
	}

	if (!connection.auth(player.getName())) {
	    logger.warning("Failed to login server.");
	    return false;
	}

	this.player = player;
	return true;
    }


    public boolean logout() {
	if (connection == null) {
	    logger.warning("Not connected!");
	    return false;
	}

	if (player == null) {
	    logger.warning("Not logged in!");
	    return false;
	}

	if (!connection.quit()) {
	    logger.warning("Failed to logout server.");
	    return false;
	}
	// The player is cleared only after the server answers OK to the quit request.
	player = null;
	return true;
    }

    public Game[] getGames() {
	if (connection == null) {
	    logger.warning("Not connected!");
	    return null;
	}
		
	if (player == null) {
	    logger.warning("Not logged in!");
	    return null;
	}

	int[] ids = connection.list();
	if (ids == null) {
	    logger.warning("Failed to get game list.");
	    return null;
	}
		
	List<Game> games = new ArrayList<>();
	// Each listed id becomes a Game that shares this connection and player.
	for (int id : ids) {
	    games.add(new Game(player, connection, id));
	}
	return games.toArray(new Game[games.size()]);
    }

    public Game makeGame() {
	if (connection == null) {
	    logger.warning("Not connected!");
	    return null;
	}
		
	if (player == null) {
	    logger.warning("Not logged in!");
	    return null;
	}

	int id = connection.make();
	// make gives -1 when the server answers NG.
	if (id < 0) {
	    logger.warning("Failed to make game.");
	    return null;
	}

	return new Game(player, connection, id);
    }
}

/*
 * Runs one game over a connection it shares with others: the owner calls waitJoin or a guest calls
 * join, and either way the stone color is fixed. Then start passes moves between the player and
 * the server until the server reports the end. The color must be set before start, or start
 * returns false at once.
 */
package othello;

import java.util.logging.Logger;

public class Game {
    private static Logger logger = Logger.getLogger("global");

    private final Player player;
    private final Connection connection;
    private final int id;
    private COLOR color;

    public Game(Player player, Connection connection, int id) {
	assert(player  != null);
	assert(connection != null);
	assert(id >= 0);
	this.player = player;
	this.connection = connection;
	this.id = id;
    }

    /**
     * Waits for the server to announce the start, then asks it for this side's color. The field is
     * overwritten even when the answer is null.
     */
    public COLOR waitJoin() {
	if (!connection.waitStart()) {
	    logger.warning("Failed to wait for starting game.");
	    return null;
	} else {
	    // 色を聞く
	    color = connection.color();
	    if (color == null) {
		logger.warning("Failed to get stone color.");
		return null;
	    }
	    return color;
	}
    }

    public boolean join(COLOR color) {
	if (!connection.join(id, color)) {
	    logger.warning("Cannot join game.");
	    return false;
	}
	// The color is recorded only after the server has announced the start and confirmed the join.
	this.color = color;
	return true;
    }

    public boolean cancel() {
	if (!connection.cancel()) {
	    logger.warning("Cannot cancel game.");
	    return false;
	}
	return true;
    }

    public boolean start() {
	if (color == null) {
	    logger.warning("Failed to start game. (unknown color)");
	    return false;
	}
	player.start(color);

	int[] pos = new int[2];
	int[] ppos = null;
	STATUS status = STATUS.CONTINUE;

	// Black moves first. A rejected move asks the player again until the server accepts; a null
	// move (no valid move) is not sent, and start gives false.
	if (color == COLOR.BLACK) {
	    // 黒は先手
	    do {
		// Black moves before any opponent move has been read, so next gets null. A rejected move
		// is asked for again; a null move is never sent and leaves status at ERROR.
		ppos = player.next(null);
		status = connection.put(ppos);
	    } while (status == STATUS.ERROR && ppos != null);
	}

	// White begins here, by waiting for the opponent's first move.
	while (status == STATUS.CONTINUE) {
	    status = connection.get(pos);
	    if (status == STATUS.ERROR) {
		logger.warning("Failed to get stone.");
		return false;
	    } else if (status != STATUS.CONTINUE) {
		// 終了
		break;
	    }
		
	    do {
		ppos = player.next(pos);
		status = connection.put(ppos);
	    } while (status == STATUS.ERROR && ppos != null);
	}

	// Only END counts as success; an ERROR left by a null move returns false.
	if (status == STATUS.END) {
	    // ゲーム終了
	    return true;
	} else {
	    // error
	    return false;
	}
    }

    enum STATUS {
	CONTINUE,	// 継続
	END,		// 終了
	ERROR,		// 無効な手, 通信エラーとかもろもろ
    }

    public enum COLOR {
	BLACK,
	WHITE,
    }

}

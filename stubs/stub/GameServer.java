/*
 * A plain stand-in for the Othello game server that this library connects to, for the tests and
 * the example on this machine. It answers, one line each, only the commands that
 * othello.Connection sends; it keeps whose turn it is and which squares are taken, and no other
 * rule: no flipping, no passing. Start it with: java stubs/stub/GameServer.java <port>
 */
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameServer {
    private final ServerSocket serverSocket;
    private final List<Client> clients = new ArrayList<>();
    private final Set<String> names = new HashSet<>();
    // Games waiting for an opponent, by id, in the order they were made.
    private final Map<String, Match> waiting = new LinkedHashMap<>();
    private int nextId;

    public static void main(String[] args) throws IOException {
	GameServer server = new GameServer(Integer.parseInt(args[0]));
	System.out.println("Game server stand-in listening on 127.0.0.1:" + server.port());
	server.serve();
    }

    /**
     * Starts a server on a free port of 127.0.0.1, serving in the background until stop.
     */
    public static GameServer start() throws IOException {
	GameServer server = new GameServer(0);
	Thread thread = new Thread(server::serve);
	thread.setDaemon(true);
	thread.start();
	return server;
    }

    private GameServer(int port) throws IOException {
	serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() {
	return serverSocket.getLocalPort();
    }

    /**
     * Stops listening and closes every client's connection.
     */
    public void stop() throws IOException {
	serverSocket.close();
	synchronized (this) {
	    for (Client client : clients) {
		client.socket.close();
	    }
	}
    }

    private void serve() {
	try {
	    while (true) {
		Client client = new Client(serverSocket.accept());
		synchronized (this) {
		    clients.add(client);
		}
		Thread thread = new Thread(client);
		thread.setDaemon(true);
		thread.start();
	    }
	} catch (IOException e) {
	    // The socket was closed by stop.
	}
    }

    private synchronized void handle(Client c, String line) throws InterruptedException {
	String[] a = line.trim().split(" +");
	Match m = c.game;
	switch (a[0]) {
	case "A":
	    if (a.length != 2 || names.contains(a[1]) && !a[1].equals(c.name)) {
		c.send("X");
		return;
	    }
	    names.remove(c.name);
	    names.add(c.name = a[1]);
	    c.send("O");
	    return;
	case "Q":
	    names.remove(c.name);
	    c.name = null;
	    withdraw(c);
	    c.send("O");
	    return;
	case "L":
	    c.send(("I l " + String.join(" ", waiting.keySet())).trim(), "O");
	    return;
	case "M":
	    if (m != null) {
		c.send("X");
		return;
	    }
	    c.game = new Match(nextId++, c);
	    waiting.put(String.valueOf(c.game.id), c.game);
	    c.send("O " + c.game.id);
	    return;
	case "C":
	    c.send(withdraw(c) ? "O" : "X");
	    return;
	case "J":
	    m = a.length == 3 ? waiting.get(a[1]) : null;
	    if (m == null || !a[2].matches("[bw]") || c.game != null) {
		c.send("X");
		return;
	    }
	    waiting.remove(a[1]);
	    boolean black = a[2].equals("b");
	    m.black = black ? c : m.owner;
	    m.white = black ? m.owner : c;
	    c.game = m;
	    m.owner.send("I S");
	    c.send("I S");
	    // The joiner may move once it has its OK, so the owner must first have its colour.
	    while (!m.ownerTold && !m.owner.closed) {
		wait();
	    }
	    c.send("O");
	    return;
	case "S":
	    String colour = colour(c);
	    c.send("S " + (colour == null ? "n" : colour), "O");
	    if (colour != null && m.owner == c) {
		m.ownerTold = true;
		notifyAll();
	    }
	    return;
	case "P":
	    colour = colour(c);
	    int square = a.length == 2 && a[1].matches("[a-h][1-8]")
		? (a[1].charAt(1) - '1') * 8 + a[1].charAt(0) - 'a' : -1;
	    if (colour == null || m.blackToMove != colour.equals("b") || square < 0 || m.taken[square]) {
		c.send("X");
		return;
	    }
	    m.taken[square] = true;
	    m.blackToMove = !m.blackToMove;
	    String state = ++m.count == 64 ? "I E" : "I C";
	    (c == m.black ? m.white : m.black).send("I u " + a[1], state);
	    c.send("I u " + a[1], state, "O");
	    if (m.count == 64) {
		m.black.game = m.white.game = null;
	    }
	    return;
	default:
	    c.send("X");
	}
    }

    /**
     * Withdraws the game the client made while nobody has joined it.
     */
    private boolean withdraw(Client c) {
	if (c.game == null || c.game.black != null) {
	    return false;
	}
	waiting.remove(String.valueOf(c.game.id));
	c.game = null;
	return true;
    }

    private String colour(Client c) {
	Match m = c.game;
	return m == null ? null : c == m.black ? "b" : c == m.white ? "w" : null;
    }

    private synchronized void closed(Client c) {
	c.closed = true;
	withdraw(c);
	clients.remove(c);
	notifyAll();
    }

    private static class Match {
	final int id;
	final Client owner;
	Client black, white;	// set when an opponent joins
	final boolean[] taken = new boolean[64];	// row * 8 + column
	int count = 4;
	boolean blackToMove = true;
	boolean ownerTold;	// the owner has asked its colour since the game started

	Match(int id, Client owner) {
	    this.id = id;
	    this.owner = owner;
	    taken[27] = taken[28] = taken[35] = taken[36] = true;	// d4, e4, d5, e5
	}
    }

    private class Client implements Runnable {
	final Socket socket;
	final PrintWriter out;
	String name;
	Match game;
	boolean closed;

	Client(Socket socket) throws IOException {
	    this.socket = socket;
	    out = new PrintWriter(socket.getOutputStream());
	}

	void send(String... lines) {
	    for (String line : lines) {
		out.print(line + "\n");
	    }
	    out.flush();
	}

	public void run() {
	    try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
		String line;
		while ((line = in.readLine()) != null) {
		    handle(this, line);
		}
	    } catch (IOException | InterruptedException e) {
		// The connection is gone.
	    } finally {
		closed(this);
	    }
	}
    }
}

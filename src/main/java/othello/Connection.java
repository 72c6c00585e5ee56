package othello;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * 通信単位
 */
class Connection {
    private static Logger logger = Logger.getLogger("global");

    private final Socket       socket;
    private final BufferedWriter bWriter;
    private final BufferedReader bReader;

    // disposeが呼ばれてからtrueになる
    private boolean disposed;
	
    /**
     * サーバーとの接続を確立する
     * @param host
     * @param port
     * @throws IOError
     */
    public Connection(String host, int port) {
	// Any IOException while opening the socket or its streams is rethrown as the unchecked IOError
	// below, not java.io.IOError.
	try {
	    // コンストラクタ
	    socket  = new Socket(host, port);
	    OutputStream outputStream = socket.getOutputStream();
	    bWriter = 
		new BufferedWriter(new OutputStreamWriter(outputStream));
	    InputStream inputStream = socket.getInputStream();
	    bReader =
		new BufferedReader(new InputStreamReader(inputStream));
	} catch (IOException e) {
	    throw new IOError(e.getMessage());
	}
    }
    
    /**
     * サーバーとの通信を終了する
     * Connection インスタンスの利用終了時に必ず呼ぶこと
     * Connection インスタンスと Socket インスタンスを解放する
     * @throws IOError
     */
    public void dispose() {
	try {
	    // Repeat calls do nothing once closing has succeeded; if a close throws, disposed stays
	    // false and a later call tries again.
	    if(!disposed) {
		bReader.close();
		bWriter.close();
		socket.close();
		disposed = true;
	    }
	} catch (IOException e) {
	    throw new IOError(e.getMessage());
	}
    }
	
    public static class ProtocolError extends RuntimeException {
	public ProtocolError() {
	    super();
	}
	public ProtocolError(String message) {
	    super(message);
	}
    }

    public static class IOError extends RuntimeException {
	public IOError() {
	    super();
	}
	public IOError(String message) {
	    super(message);
	}
    }

    /**
     * 認証
     * @param name サーバーへのログイン名 (プレイヤー名)
     * @return 成功ならtrue, 失敗ならfalse
     * @throws IOError 通信の失敗
     */
    public boolean auth(String name) {
	// These asserts only run with assertions enabled.
	assert(!disposed);

	// 認証リクエストをサーバーに送る(C -> S)
	sendRequest(new Request(Request.COMMAND.AUTH, name));
		
	// サーバーからの返答を処理する(S -> C)
	Response response = recvResponse();
	// Any reply but OK, including an unrecognised line, counts as failure.
	if (response.isOK()) {
	    // OK 認証成功
	    return true;
	} else {
	    // NG 認証失敗
	    logger.warning("Cannot get message from Server.");
	    return false;
	}
    }

    /**
     * server とのセッションを切断する
     * @return 成功かどうか
     * @throws IOError 通信の失敗
     */
    public boolean quit() {
	assert(!disposed);
		
	// 切断リクエストをサーバーに送る(C -> S)
	sendRequest(new Request(Request.COMMAND.QUIT));

	// サーバーからの返答を処理する(S -> C)
	Response response = recvResponse();
	if (response.isOK()) {
	    // OK 切断成功
	    return true;
	} else {
	    // NG 切断失敗
	    logger.warning("Cannot get message from server.");
	    return false;
	}
    }

    /**
     * ゲームリストを取得する
     * @return 整数配列（ゲームの ID の配列）
     */
    public int[] list() {
	assert(!disposed);
		
	//ゲームリストリクエストをサーバーに送る (C -> S)
	sendRequest(new Request(Request.COMMAND.LIST));

	// サーバーからの返答を処理する(S -> C)
	Response response = recvResponse();

	if (response.isNG()) {
	    // NG ゲームリスト表示に失敗
	    logger.warning("Failed to get game list.");
	    return null;
	}

	if (response.getCode() != Response.CODE.INFO_LIST) {
	    throw new ProtocolError("expected 'INFO_LIST'");
	}

	String[] args = response.getArgs();
	int[] ids = new int[args.length];
	for (int i = 0; i < ids.length; ++i) {
	    // A non-numeric id throws NumberFormatException out of this method.
	    ids[i] = Integer.valueOf(args[i]);
	}

	// The closing OK must be read here, or the next command would take it as its own reply.
	if (!recvResponse().isOK()) {
	    throw new ProtocolError("expected 'OK'");
	}

	return ids;
    }
    
    /**
     * ゲーム作成(ゲーム主に) 
     * @return 成功: ゲームの ID, 失敗: 負の整数
     */
    public int make() {
	assert(!disposed);

	// ゲーム作成リクエストを送る(C -> S)
	sendRequest(new Request(Request.COMMAND.MAKE));
		
	// サーバーからの返答を処理する(S -> C)
	Response response = recvResponse();
	// The OK reply must carry the new id first: "O 5" gives 5. Other replies give -1, which Server
	// treats as failure.
	if (response.isOK()){
	    // ゲーム作成成功
	    return Integer.valueOf(response.getArgs()[0]);
	} else {
	    // 失敗
	    logger.warning("Failed to make game.");
	    return -1;
	}
    }

    /**
     * ゲーム登録解除(ゲーム主に) 
     * @return 成功かどうか
     * @throws IOError 通信の失敗
     */
    public boolean cancel() {
	assert(!disposed);
		
	// キャンセルリクエストを送る(C -> S)
	sendRequest(new Request(Request.COMMAND.CANCEL));
		
	// サーバーからの返答を処理する(S -> C)
	Response response = recvResponse();
	if (response.isOK()) {
	    // OK キャンセル成功
	    return true;
	} else if (response.isNG()) {
	    // NG キャンセル失敗
	    logger.warning("Failed to cancel game.");
	    return false;
	} else {
	    // One game event may precede the answer; exactly one such line is skipped and the next
	    // decides.
	    switch (response.getCode()) {
	    case INFO_END:
	    case INFO_UPDATE:
		// OKが来るのを待つ
		Response r = recvResponse();
		// OK
		if (r.isOK()) {
		    // キャンセル成功
		    return true;
		} else if (r.isNG()) {
		    // NG
		    logger.warning("Failed to cancel game.");
		    return false;
		} else {
		    throw new ProtocolError("expected 'OK' or 'NG'");
		}
	    default:
		throw new ProtocolError("expected 'INFO_END' or 'INFO_UPDATE'");
	    }
	}
    }

    /**
     * サーバーに参加リクエストを送る(ゲーム客に)
     * @param gameId 参加先のゲームID
     * @param color 参加する色
     * @return 成功(ゲーム主登録完了): true, 失敗: false
     * @throws IOError 通信の失敗
     */
    public boolean join(int gameId, Game.COLOR color) {
	assert(!disposed);
	
	String colorCode = null;
	// Sent as the second JOIN argument, so game 3 as Black is "J 3 b".
	switch (color) {
	case BLACK:
	    colorCode = "b";
	    break;
	case WHITE:
	    colorCode = "w";
	    break;
	default:
	    // must be not here.
	    assert(false);
	    break;
	}
		
	// 参加リクエストを送る(C -> S)
	sendRequest(new Request(Request.COMMAND.JOIN,
				String.valueOf(gameId),
				colorCode));
		
	// ゲーム主側が登録されるのを待つ
	if (!waitStart()) {
	    // 参加リクエスト失敗
	    logger.warning("Failed to join game.");
	    return false;
	}

	// サーバーからの返答を処理する(S -> C)
	Response response = recvResponse();
	if (response.isOK()) {
	    // OK 参加成功
	    return true;
	} else {
	    // NG 参加失敗
	    logger.warning("Failed to join game.");
	    return false;
	}
    }

    /**
     * ゲーム開始を待つ
     * @return 成功: true, 失敗: false
     */
    public boolean waitStart() {
	assert(!disposed);

	// サーバーからの返答を処理する(S -> C)
	Response response = recvResponse();
	// Blocks until the server sends a line; any other code, NG included, gives false.
	if (response.getCode() == Response.CODE.INFO_START) {
	    // 相手が参加した
	    return true;
	} else {
	    logger.warning("Failed to wait starting.");
	    return false;
	}
		
    }

    /**
     * ゲーム主：登録後、自分の色を受け取る
     * ゲーム客：参加成功後、自分の色を受け取る
     * @return 自分の色
     */
    public Game.COLOR color() {
	assert(!disposed);
		
	// 自分の色を問い合わせる(C -> S)
	sendRequest(new Request(Request.COMMAND.STATUS));
		
	// サーバーからの返答を処理する(S -> C)
	Response response = recvResponse();
	Game.COLOR color = null;
	if (response.isNG()) {
					
	}

	// Only the two colour codes set a colour; other STAT codes leave null, which Game.waitJoin
	// reports as failure.
	switch (response.getCode()) {
	case STAT_WHITE:
	    color = Game.COLOR.WHITE;
	    break;
	case STAT_BLACK:
	    color = Game.COLOR.BLACK;
	    break;
	// ありえない
	case STAT_INIT:
	case STAT_OWNER:
	case STAT_VIEWER:
	case STAT_NONE:
	    logger.warning("Unknown color");
	    break;
	//ありえない
	default:
	    throw new ProtocolError("expected 'STAT'");
	}

	// The STAT line is followed by OK, consumed even when the colour is null.
	response = recvResponse();
	if (!response.isOK()) {
	    throw new ProtocolError("expected 'OK'");
	}

	return color;
    }

    /**
     * 石を打つ ＆ 結果を表す現在の盤面を取得する
     * @param pos 石を置く位置
     * @return 局面の状態。有効な手がもうない場合、END。
     * @throws IOError 通信の失敗
     * @throws ProtocolError プロトコルにそぐわない動作
     */
    public Game.STATUS put(int[] pos) {
	assert(!disposed);
	// Nothing is sent for a null move; Game.start then ends with false.
	if (pos == null) {
	    logger.warning("pos is null");
	    return Game.STATUS.ERROR;
	}
		
	// 石を打つリクエストを送る(C -> S)
	sendRequest(new Request(Request.COMMAND.PUT,
				posToStr(pos)));
	
	// An accepted move is answered by INFO_UPDATE, then INFO_CONT or INFO_END, then OK; all three
	// are read here.
	Response response = recvResponse();
	// NG means a rejected move; only that line is consumed.
	if (response.isNG()) {
	    return Game.STATUS.ERROR;
	}

	// サーバーからの返答を処理する(S -> C)

	// 結果を表す局面を取得
	if (response.getCode() != Response.CODE.INFO_UPDATE) {
	    throw new ProtocolError("expected 'INFO_UPDATE'");
	}

	// INFO_CONT か INFO_END
	response = recvResponse();
	Game.STATUS status = null;
	// A line matching no code gives a null code, and switching on it throws NullPointerException.
	switch (response.getCode()) {
	case INFO_CONT:
	    status = Game.STATUS.CONTINUE;
	    break;
	case INFO_END:
	    status = Game.STATUS.END;
	    break;
	default:
	    throw new ProtocolError("expected 'INFO_CONT' or 'INFO_END'");
	}
		
	response = recvResponse();
	if (response.isOK()) {
	    // OK
	} else {
	    throw new ProtocolError("expected 'OK'");
	}
	return status;
    }

    /**
     * 相手が石を打つのを待つ ＆ 盤面を取得
     * ゲームが終了ならEND、
     * それ以外ならCONTINUEを返す
     * @param pos 置く位置を受け取るための変数
     * @return 局面の状態。有効な手がもうない場合、END。
     * @throws IOError 通信の失敗
     * @throws ProtocolError プロトコルにそぐわない動作
     */
    public Game.STATUS get(int[] pos) {
	assert (pos != null);
	assert (!disposed);

	// サーバーからの返答を処理する(S -> C)
	// 相手が置いたら返答が帰ってくる
	Response response = recvResponse();

	// The opponent's move arrives as INFO_UPDATE with its position, then INFO_CONT or INFO_END; an
	// INFO_END first ends without a second read.
	switch (response.getCode()) {
	case INFO_END:
	    return Game.STATUS.END;
	case INFO_UPDATE:
	    strToPos(response.getArgs()[0], pos);
	    break;
	default:
	    throw new ProtocolError("expected 'INFO_END' or 'INFO_UPDATE'");
	}

	response = recvResponse();
	switch (response.getCode()) {
	case INFO_END:
	    return Game.STATUS.END;
	case INFO_CONT:
	    return Game.STATUS.CONTINUE;
	default:
	    throw new ProtocolError("expected 'INFO_END' or 'INFO_CONT'");
	}
    }

    /////////////// private methods //////////////

    private void sendRequest(Request req) {
	try {
	    // One request per line; flushing lets the server see it before this thread blocks on the
	    // reply.
	    bWriter.write(req.toString());
	    bWriter.newLine();
	    bWriter.flush();
	} catch (IOException e) {
	    throw new IOError("sendRequest");
	}
    }

    private Response recvResponse() {
	try {
	    // readLine returns null once the server closes the stream.
	    String line = bReader.readLine();
	    if (line == null) {
		throw new IOError("recvResponse");
	    }
	    return new Response(line);
	} catch (IOException e) {
	    throw new IOError("recvResponse");
	}
    }

    private void strToPos(String sPos, int[] pos) {
	// Columns are letters from 'a', rows digits from '1', both zero-based: "c4" gives {2, 3}. Only
	// two characters are read.
	pos[0] = sPos.charAt(0) - 'a'; 
	pos[1] = sPos.charAt(1) - '1';
    }

    private String posToStr(int[] pos) {
	char[] cPos = new char[2];
	// Inverse of strToPos: {2, 3} gives "c4". No range check is made.
	cPos[0] = (char) (pos[0] + 'a');
	cPos[1] = (char) (pos[1] + '1');
	return new String(cPos);
    }

}

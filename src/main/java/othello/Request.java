package othello;

/**
 * 要求
 */
class Request {
    // コマンド
    private final COMMAND cmd;
    // 引数
    private final String[] args;
    
    /**
     * constructor
     * @param cmd コマンド名
     * @param args 引数
     */
    public Request(COMMAND cmd, String ... args) {
	this.cmd = cmd;
	this.args = args;
    }

    /**
     * Wire form is the command letter then space-separated arguments: JOIN with "3", "b" gives "J
     * 3 b"; no arguments gives just "L".
     */
    public String toString() {
	StringBuffer sb = new StringBuffer();
	for (String arg : args) {
	    sb.append(' ');
	    sb.append(arg);
	}
	return cmd + sb.toString();
    }

    /**
     * command (要求)
     */
    public static enum COMMAND {
	AUTH("A"),	// 認証
	QUIT("Q"),	// 切断
	LIST("L"),	// リスト表示
	MAKE("M"),	// 登録
	CANCEL("C"),	// 登録解除
	JOIN("J"),	// 参加
	WATCH("W"),	// 観戦
	PUT("P"),	// 着手
	INFO("I"),
	STATUS("S");

	private final String cmd;

	COMMAND(String cmd) {
	    this.cmd = cmd;
	}
	public String toString() {
	    return cmd;
	}
    }
}

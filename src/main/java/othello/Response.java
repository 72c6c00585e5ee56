package othello;

/**
 * 応答
 */
class Response {
    private final CODE code;    // コマンド(コード)
    private final String[] args;     // 引数

    /**
     * 文字列からResponseインスタンスを生成
     * 引数(文字)は全て ' ' 区切りとする
     * @param line 文字列
     */
    public Response(String line) {
	// CODE は コマンド長で一意に決まるので
	// 上から順に一致するか調べる
	CODE _code = null;
	String[] _args = null;
	// The first code in declaration order whose text prefixes the line wins, so no code may be a
	// prefix of one declared after it.
	for (CODE c : CODE.values()) {
	    if (line.startsWith(c.toString())) {
		_code = c;
		String arg = line
		    .substring(c.toString().length())
		    .trim();
			
		if (!"".equals(arg)) {
		    _args = arg.split(" ");
		} else {
		    _args = new String[0];
		}
		break;
	    }
	}

	// If nothing matched, code and args both stay null.
	code = _code;
	args = _args;
    }
    
    /**
     * @return OK が帰ってきたかどうか
     */
    public boolean isOK() {
	return  (code == CODE.OK);
    }

    /**
     * @return NG が帰ってきたかどうか
     */
    public boolean isNG() {
	return  (code == CODE.NG);
    }

    public CODE getCode() {
	return code;
    }

    public String[] getArgs() {
	return args;
    }
    

    /**
     * 応答コード
     */
    public static enum CODE {
	OK("O"),	// 成功
	NG("X"),	// 失敗
		
	INFO_LIST("I l"),	// リスト表示
	INFO_BOARD("I b"),	// 盤面表示
	INFO_GAME("I s"),	// ゲーム情報
	INFO_UPDATE("I u"),	// 盤面更新(相手が手を打った)
	INFO_START("I S"),	// ゲーム開始
	INFO_END("I E"),	// ゲーム終了
	INFO_CONT("I C"),   	// ゲーム継続
		
	STAT_INIT("S i"),
	STAT_VIEWER("S v"),
	STAT_WHITE("S w"),
	STAT_BLACK("S b"),
	STAT_OWNER("S o"),
	STAT_NONE("S n");

	private final String code;

	CODE(String code) {
	    this.code = code;
	}

	public String toString() {
	    return code;
	}
    }
}

package jp.prisalio.sakurapocket.synctool.webdav.exception;

import java.util.Locale;

import jp.prisalio.sakurapocket.synctool.util.ResourceMessage;

/**
* 自分で独自にラップして例外を発行するために使用します。
*/
public abstract class ProselfException extends Exception {
/**
 * Package-private, so subclasses in this package can read the status directly as well as through
 * getNumber.
 */
int number;
    Locale lang;
    String[] param;
    /**
     * コンストラクタ
     * @param lang 言語インスタンス
     * @param statusCode ステータスコード
     */
    public ProselfException( Locale lang, int statusCode ) {
        this.number = statusCode;
        this.lang = lang;
        // Without param, the message lookup gets null for its substitution values.
        this.param = null;
    }
    /**
     * コンストラクタ
     * @param lang 言語インスタンス
     * @param statusCode ステータスコード
     * @param param オプションパラメータ
     */
    public ProselfException( Locale lang, int statusCode, String[] param ) {
        this.number = statusCode;
        this.lang = lang;
        this.param = param;
    }
    /**
     * コンストラクタ
     * @param lang 言語インスタンス
     * @param statusCode ステータスコード
     * @param cause もともとのThrowable
     */
    public ProselfException( Locale lang, int statusCode, Throwable cause ) {
    	// The cause goes to Exception so stack traces show it; getMessage still does not use it.
    	super(cause);
        this.number = statusCode;
        this.lang = lang;
        this.param = null;
    }
    /**
     * コンストラクタ
     * @param lang 言語インスタンス
     * @param statusCode ステータスコード
     * @param param オプションパラメータ
     * @param cause もともとのThrowable
     */
    public ProselfException( Locale lang, int statusCode, String[] param, Throwable cause ) {
    	super(cause);
        this.number = statusCode;
        this.lang = lang;
        this.param = param;

    }
    /**
     * クラス名とステータスコードに対応するメッセージをResourceMessageから取得します。
     * @return 取得したメッセージ
     */
    public String getMessage(){
        // The lookup key is the runtime class name, so each subclass needs its own message entries
        // for the same status code.
        return ResourceMessage.getMessage( lang, number, this.getClass().getName(), param );
    }
    /**
     * ステータスコードを取得します。
     * @return ステータスコード
     */
    public int getNumber() {
        return this.number;
    }
    /**
     * エラーとなったリソースのパスを取得します。
     * @return リソースのパス
     */
    public String[] getParam() {
        // Returns the stored array itself, not a copy; it is null when no param was given.
        return this.param;
    }
}

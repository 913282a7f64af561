/*
 * Static string helpers for repetition, conversion between half-width and full-width characters,
 * splitting, character deletion, padding, trimming of ASCII and ideographic spaces, substring
 * replacement, and escaping for HTML, JavaScript and SQL. The replace and escape helpers all build
 * on replaceString.
 */
package jp.prisalio.sakurapocket.synctool.util;

import java.util.StringTokenizer;

public final class StringUtil {
    /** 左寄せ（末尾を埋める） */
    public static final int LEFT = 2;
    /** 右寄せ（先頭を埋める） */
    public static final int RIGHT = 1;
    /**
     * Modes for trimming; POS_RIGHT and POS_LEFT share their values with RIGHT and LEFT.
     */
    private static final int POS_BOTH = 0;
    private static final int POS_RIGHT = 1;
    private static final int POS_LEFT = 2;

    /**
     * 文字列を指定した回数繰り返します
     *
     * @param str 繰り返す文字列
     * @param cnt 繰り返す回数
     * @return 繰り返した文字列
     */
    public static String repeat(final String str, final int cnt) {
        // A count of zero or less gives an empty string.
        String repeatStr = "";

        if (cnt < 0) {
            return "";
        }

        for (int i = 0; i < cnt; i++) {
            repeatStr += str;
        }

        return repeatStr;
    }

    /**
     * 半角文字を全角文字に変換します
     *
     * @param inPara 変換対象文字列
     * @return 変換文字列
     */
    public static String toMulti(final String inPara) {
        int code = 0;
        char outchar;
        String retstr = "";

        for (int i = 0; i < inPara.length(); i++) {
            code = inPara.charAt(i);
            // Printable ASCII is shifted by 0xFEE0 into the full-width block, so 'A' (0x41)
            // becomes U+FF21; backslash maps to U+FFE5 and space to U+3000.
            if (code >= 0x20 && code <= 0x7e) {
                if (code == 0x5c) {
                    outchar = (char) (0xffe5);
                } else if (code == 0x20) {
                    outchar = (char) (0x3000);
                } else {
                    outchar = (char) (code + 0xFEE0);
                }
                retstr += outchar;
            } else {
                retstr += inPara.charAt(i);
            }
        }
        return retstr;
    }

    /**
     * 全角文字を半角文字に変換します
     *
     * @param inPara 変換対象文字列
     * @return 変換文字列
     */
    public static String toSingle(String inPara) {
        char outchar;
        String retstr = "";

        for (int i = 0; i < inPara.length(); i++) {
            int code = (int) inPara.charAt(i);
            // The reverse shift for U+FF01 to U+FF5E, with U+FFE5 mapped to backslash; U+3000 is
            // outside this range and is kept as is.
            if ((code >= 0xff01 && code <= 0xff5e) || code == 0xffe5) {
                if (code == 0xffe5) {
                    outchar = '\\';
                } else {
                    outchar = (char) (code - 0xFEE0);
                }
                retstr += outchar;
            } else {
                retstr += inPara.charAt(i);
            }
        }
        return retstr;
    }

    /**
     * ソース文字列からトークン(区切り文字)で分割し配列を返す
     *
     * @param stSource ソース文字列
     * @param stToken 区切り文字
     * @return 文字列配列
     */
    public static String[] getTokens(String stSource, String stToken) {
        int nCount = 0;
        int nOldpos = 0;
        int nWorkpos = 0;
        String stBuff;
        String[] ret;

        // 該当するトークンをカウントする。
        while (true) {
            nCount++;
            nWorkpos = stSource.indexOf(stToken, nOldpos);
            if (nWorkpos == -1) {
                break;
            }
            nOldpos = nWorkpos + stToken.length();
        }

        ret = new String[nCount];
        nOldpos = 0;
        nWorkpos = 0;

        // 該当するトークンで区切る。
        for (int i = 0; i < nCount; i++) {
            // The last field runs to the end of the string.
            nWorkpos = stSource.indexOf(stToken, nOldpos);
            if (nWorkpos == -1) {
                nWorkpos = stSource.length();
            }
            ret[i] = stSource.substring(nOldpos, nWorkpos);
            nOldpos = nWorkpos + stToken.length();
        }
        return ret;
    }

    /**
     * 対象文字列から削除文字を削除します。
     *
     * @param stSource 処理対象文字列
     * @param stTokenList 削除文字リスト
     * @return 削除後の文字列
     */
    public static String deleteChar(String stSource, String stTokenList) {
        String stRet = "";
        int nTokenListLen = stTokenList.length();
        // Each listed character is removed in turn from the result of the previous pass; for
        // example "a-b_c" with "-_" gives "abc".
        for (int i = 0; i < nTokenListLen; i++) {
            char c = stTokenList.charAt(i);
            stRet = "";
            int nOldpos = 0;
            int nWorkpos = stSource.indexOf(c);
            while (nWorkpos != -1) {
                stRet += stSource.substring(nOldpos, nWorkpos);
                nOldpos = nWorkpos + 1;
                nWorkpos = stSource.indexOf(c, nOldpos);
            }
            stRet = stRet + stSource.substring(nOldpos);
            stSource = stRet;
        }
        return stRet;
    }

    /**
     * <p>
     * 文字列に対して指定した文字を指定された桁数の長さに満たす文字列に埋めるメソッドです。
     * </p>
     *
     * @param str
     *            指定の文字列
     * @param padStr
     *            パディングする文字
     * @param outLength
     *            出力したい文字列桁数
     * @param isLeftOrRight
     *            2 = 末尾に埋める　それ以外 = 先頭に埋める
     * @return String
     */
    public static final String padding(String str, String padStr,
            int outLength, int isLeftOrRight) {
        String retStr = "";
        int length = outLength;

        if (str != null && str.length() != 0) {
            // The length is measured in default-charset bytes, so a multibyte character uses up
            // more than one place. A string already longer than outLength is returned unchanged.
            length = outLength - str.getBytes().length;

            if (length < 0) {
                return str;
            }
        }

        // 指定した文字列と出力したい文字列の桁数差を求めます。
        // 差の分だけ指定された文字列を埋めていきます。
        StringBuffer repStr;
        if (str == null) {
            repStr = new StringBuffer();
        } else {
            repStr = new StringBuffer(str);
        }

        // padStr is added once per missing place, so a padStr of several characters can make the
        // result longer than outLength. Example: padding("12", "0", 5, RIGHT) prepends three zeros
        // and gives "00012".
        for (int i = 0; i < length; i++) {
            if (isLeftOrRight == LEFT) {
                repStr.append(padStr);
            } else {
                repStr.insert(0, padStr);
            }
        }
        retStr = repStr.toString();

        return retStr;
    }

    /**
     * 文字列に対して先頭と末尾から半角と全角の両方のスペースをトリムします。
     *
     * @param instr String
     * @return String
     */
    public static String trim(String instr) {
        return trimming(instr, POS_BOTH);
    }

    /**
     * 文字列に対して先頭の半角と全角の両方のスペースをトリムします。
     *
     * @param instr String
     * @return String
     */
    public static String ltrim(String instr) {
        return trimming(instr, POS_LEFT);
    }

    /**
     * 文字列に対して末尾から半角と全角の両方のスペースをトリムします。
     *
     * @param instr String
     * @return String
     */
    public static String rtrim(String instr) {
        return trimming(instr, POS_RIGHT);
    }

    /**
     * 文字列に対してスペースをトリムします。
     *
     * @param instr トリム対象の文字列
     * @param mode POS_LEFT or POS_RIGHT or POS_BOTH
     * @return String
     */
    private static String trimming(String instr, int mode) {
        String outstr = new String(instr);
        int i;
        // Counts leading half-width and full-width spaces; for an all-space string i reaches the
        // length and the result becomes "".
        for (i = 0; (i < outstr.length())
                && ((outstr.charAt(i) == ' ') || (outstr.charAt(i) == '　')); i++) {
            // nop
        }

        // 先頭に空白ならトリミング
        if (!(mode == POS_RIGHT) && !(i == 0)) {
            outstr = instr.substring(i);
        }

        if (!(mode == POS_LEFT)) {
            for (i = outstr.length() - 1; (i >= 0)
                    && ((outstr.charAt(i) == ' ') || (outstr.charAt(i) == '　')); i--) {
                // nop
            }

            // 後ろが空白ならトリミング
            if (!(i == outstr.length() - 1)) {
                outstr = outstr.substring(0, i + 1);
            }
        }
        return outstr;
    }

    /**
     * 文字列置換関数
     *
     * @param stStr 置換対象文字列
     * @param stFrom 置換文字列
     * @param stTo 置換後文字列
     * @return 変換後文字列
     */
    public static final String replaceString(String stStr, String stFrom,
            String stTo) {
        if (stStr == null) {
            return "";
        }
        String temp = new String(stStr);
        int offset = -1;
        // An offset of -1 is treated by indexOf as 0. The scan resumes after the inserted text, so
        // the replacement is never matched again: "aa" with "a" replaced by "aa" gives "aaaa".
        while ((offset = temp.indexOf(stFrom, offset)) != -1) {
            String front = new String();
            front = temp.substring(0, offset) + stTo;
            String back = temp.substring(offset + stFrom.length());
            temp = front + back;
            offset = offset + stTo.length();
        }
        return temp;
    }

    /**
     * HTML変換関数
     *
     * @param stStr 変換対象文字列
     * @return 変換後文字列
     */
    public static String escapeJSChar(String stStr) {
        if (stStr == null) {
            return stStr;
        }
        if (stStr.length() == 0) {
            return stStr;
        }
        String s = stStr;

        // Ampersands are escaped first so the entities added afterwards are not escaped again; "<"
        // gives "&lt;", not "&amp;lt;".
        s = replaceString(s, "&", "&amp;");
        s = replaceString(s, "<", "&lt;");
        s = replaceString(s, ">", "&gt;");
        s = replaceString(s, "'", "&#39;");
        s = replaceString(s, "\\", "&#92;");
        s = replaceString(s, "\"", "&quot;");
        return s;
    }

    /**
     * HTML変換関数
     *
     * @param stStr 変換対象文字列
     * @return 変換後文字列
     */
    public static String replaceHTML(String stStr) {
        if (stStr == null) {
            return stStr;
        }
        if (stStr.length() == 0) {
            return stStr;
        }
        // HTMLタグをエスケープする。
        String s = stStr;

        s = replaceString(s, "&", "&amp;");
        s = replaceString(s, "<", "&lt;");
        s = replaceString(s, ">", "&gt;");
        s = replaceString(s, "\"", "&quot;");
        return s;
    }

    /**
     * JavaScript スクリプトリテラル変換関数
     *
     * @param stStr 変換対象文字列
     * @return 変換後文字列
     */
    public static String replaceJS(String stStr) {
        if (stStr == null) {
            return stStr;
        }
        if (stStr.length() == 0) {
            return stStr;
        }
        // JavaScriptリテラル、タグをエスケープする。
        String s = stStr;

        s = replaceString(s, "&", "&amp;");
        s = replaceString(s, "<", "&lt;");
        s = replaceString(s, ">", "&gt;");
        // Backslashes are doubled before quotes get their backslash, so that added backslash is
        // not doubled.
        s = replaceString(s, "\\", "\\\\");
        s = replaceString(s, "'", "\\'");
        s = replaceString(s, "\"", "&quot;");
        return s;
    }

    /**
     * BR変換関数
     *
     * @param stStr 変換対象文字列
     * @return 変換後文字列
     */
    public static String replaceBR(String stStr) {
        String s = stStr;

        // 改行をBR要素に置換している。
        s = replaceString(s, "\r\n", "<BR>");
        s = replaceString(s, "\r", "<BR>");
        s = replaceString(s, "\n", "<BR>");
        return s;
    }

    /**
     * SQL変換関数
     *
     * @param stStr 変換対象文字列
     * @return 変換後文字列
     */
    public static String replaceSQL(String stStr) {
        StringBuffer stb = new StringBuffer();
        for (int i = 0; i < stStr.length(); i++) {
            char c = stStr.charAt(i);
            // 'を''に変換する。
            if (c != '\'') {
                stb.append(c);
            }
            else {
                // Each single quote is doubled, the usual escape inside SQL string literals.
                stb.append("''");
            }
        }
        return stb.toString();
    }

    /**
     * <p>
     * 指定された引数を元にトークナイザーを使い、指定された文字列を指定文字列で切り、
     * String型の配列に格納して返します。
     *
     * @param inStr
     *            指定文字列
     * @param separate
     *            切り文字列
     * @return String
     */
    public static String[] getArrayString(String inStr, String separate) {

        // Stays null when the input has no tokens. Otherwise the array is sized from countTokens
        // before any token is taken, so it fits every token.
        String[] str = null;
        // 指定された文字列を指定文字列で切ります。
        StringTokenizer tokenizer = new StringTokenizer(inStr, separate, false);
        int i = 0;
        while (tokenizer.hasMoreTokens()) {
            // 配列がnullの場合にのみ処理を通す
            if (str == null) {
                // 指定された区切文字列の最大数分の配列を作成
                str = new String[tokenizer.countTokens()];
            }
            // 区切り文字列を配列に格納する
            str[i++] = tokenizer.nextToken();
        }
        return str;
    }

    /**
     * getterまたはsetterの名前を返す場合に使用する。
     *
     * @param inStr 変換する文字列
     * @return String
     */
    public static String getBeanName(String inStr) {
        String res = inStr;

        if (res == null || res.length() == 0) {
            return res;
        }

        if (res.length() == 1) {
            return res.toUpperCase();
        }

        // Upper-cases the first character and lower-cases the rest, so "userName" becomes
        // "Username".
        res = res.substring(0, 1).toUpperCase()
                + res.substring(1, res.length()).toLowerCase();

        return res;
    }
}

/*
 * Holds one push payload and converts it to and from Bundle and Intent extras under the keys
 * message, title, ok, cancel, url, forceFlag and key. deserialize fills the fields from a received
 * Bundle. serialize writes them back so GCMIntentService can pass the same message on to
 * AlertDialogActivity. String getters never return null, because toSS maps null and empty values
 * to an empty string.
 */
package com.norvevan.bijunityplugin.gcm;

import android.content.Intent;
import android.os.Bundle;

public class GCMMessage {

    /**
     * プッシュ通知のサーバから配信したメッセージ
     */
    private String message;
    /**
     * プッシュ通知のサーバから配信したタイトル
     */
    private String title;
    /**
     * プッシュ通知のサーバから配信したOK表示名
     */
    private String ok;
    /**
     * プッシュ通知のサーバから配信したCANCEL表示名
     */
    private String cancel;
    /**
     * プッシュ通知のサーバから配信したURL
     */
    private String url;
    /**
     * プッシュ通知のサーバから配信したアプリ稼働中ダイアログ表示指示
     */
    private boolean forceFlag;
    /**
     * プッシュ通知の配信識別Key
     */
    private boolean signFlag;

    /**
     * コンストラクタ
     */
    protected GCMMessage() {
    }

    /**
     * 空判定
     *
     * @param value
     *            判定用値
     * @return 判定結果(true:空文字、null、false:それ以外)
     */
    private static boolean isEmpty(Object value) {
        // Relies on toString, so any non-null value whose text is empty, such as an empty
        // CharSequence, counts as empty.
        if (value == null) {
            return true;
        }
        return "".equals(value.toString());
    }

    /**
     * String表現
     *
     * @param value
     *            入力値
     * @return 文字列
     */
    private static String toSS(Object value) {
        return isEmpty(value) ? ("") : (value.toString());
    }

    /**
     * プッシュ通知のサーバから配信したメッセージを取得します。
     *
     * @return プッシュ通知のサーバから配信したメッセージ
     */
    public String getMessage() {
        return toSS(message);
    }

    /**
     * プッシュ通知のサーバから配信したタイトルを取得します。
     *
     * @return プッシュ通知のサーバから配信したタイトル
     */
    public String getTitle() {
        return toSS(title);
    }

    /**
     * プッシュ通知のサーバから配信したOk表示名を取得します。
     *
     * @return プッシュ通知のサーバから配信したOK表示名
     */
    public String getOk() {
        return toSS(ok);
    }

    /**
     * プッシュ通知のサーバから配信したCancel表示名を取得します。
     *
     * @return プッシュ通知のサーバから配信したCancel表示名
     */
    public String getCancel() {
        return toSS(cancel);
    }

    /**
     * プッシュ通知のサーバから配信したURLを取得します。
     *
     * @return プッシュ通知のサーバから配信したURL
     */
    public String getUrl() {
        return toSS(url);
    }

    /**
     * プッシュ通知のサーバから配信したアプリ実行中のダイアログ表示指示を取得します。
     *
     * @return プッシュ通知のサーバから配信したアプリ実行中のダイアログ表示指示（true:表示する、false:表示しない）
     */
    public boolean isForce() {
        return forceFlag;
    }

    /**
     * プッシュ通知の配信識別Keyを取得します。
     *
     * @return プッシュ通知の配信識別Key
     */
    public boolean isSigned() {
        return signFlag;
    }

    /**
     * 通知からStringを取り出します。
     *
     * @param bundle
     *            通知
     * @param key
     *            取り出すキー
     * @param defValue
     *            デフォルト値
     * @return 要素 (取得できなかった場合、defValue)
     */
    private static String getBundleValue(Bundle bundle, String key,
            String defValue) {
        // A missing key yields defValue, while a present key whose value is null or empty yields
        // an empty string; any exception while reading also yields defValue.
        try {
            if (bundle.containsKey(key)) {
                return toSS(bundle.getCharSequence(key));
            }
        } catch (Exception e) {
        }
        return defValue;
    }

    /**
     * 配信からStringを設定します。
     *
     * @param bundle
     *            通知
     * @param key
     *            設定するキー
     * @param value
     *            設定値
     */
    private static void setBundleValue(Bundle bundle, String key, String value) {
        try {
            // Null values are written as empty strings, so every key is present after serialize.
            bundle.putCharSequence(key, toSS(value));
        } catch (Exception e) {
        }
    }

    /**
     * Bundleより復元します。
     *
     * @param bundle
     *            Bundle
     * @return 復元インスタンス
     */
    static public GCMMessage deserialize(Bundle bundle) {
        GCMMessage info = new GCMMessage();
        // A null or empty bundle leaves all strings null and both flags false; the getters still
        // return empty strings.
        if (null != bundle && !bundle.isEmpty()) {
            // プロパティの取得
            info.message = getBundleValue(bundle, "message", null);
            info.title = getBundleValue(bundle, "title", null);
            info.ok = getBundleValue(bundle, "ok", null);
            info.cancel = getBundleValue(bundle, "cancel", null);
            info.url = getBundleValue(bundle, "url", null);
            // Matches ignoring case, so TRUE or True set the flag; any other text, or a missing
            // key (default ""), leaves it false.
            info.forceFlag = "true".compareToIgnoreCase(getBundleValue(bundle, "forceFlag", "")) == 0;
            // 識別Key
            String keyString = getBundleValue(bundle, "key", "");
            // signFlag is set only when the key matches bij_notify ignoring case;
            // HybridGCMBroadcastReceiver routes on this flag.
            info.signFlag = ("bij_notify".compareToIgnoreCase(keyString) == 0);
        }
        return info;
    }

    /**
     * Intentより復元します。
     *
     * @param intent
     *            Intent
     * @return 復元インスタンス
     */
    static public GCMMessage deserialize(Intent intent) {
        // An intent without extras gives getExtras() null, which the Bundle overload turns into an
        // empty message.
        return deserialize(intent.getExtras());
    }

    /**
     * Bundleにセーブします。
     *
     * @param bundle
     *            Bundle
     */
    public void serialize(Bundle bundle) {
        // After a round trip a missing field comes back as an empty string rather than null, and
        // both flags come back unchanged because they are written as text the deserializer
        // recognises.
        if (null != bundle) {
            // プロパティの設定
            setBundleValue(bundle, "message", message);
            setBundleValue(bundle, "title", title);
            setBundleValue(bundle, "ok", ok);
            setBundleValue(bundle, "cancel", cancel);
            setBundleValue(bundle, "url", url);
            setBundleValue(bundle, "forceFlag", forceFlag ? "true" : "false");
            // 識別Key
            setBundleValue(bundle, "key", signFlag ? "bij_notify" : "");
        }
    }

    /**
     * Intentにセーブします。
     *
     * @param intent
     *            Intent
     */
    public void serialize(Intent intent) {
        // Writes into a fresh Bundle, then merges it into the intent's extras, overwriting keys of
        // the same name.
        Bundle bundle = new Bundle();
        serialize(bundle);
        intent.putExtras(bundle);
    }

    @Override
    public String toString() {
        // Prints the raw fields, so absent values show as null here, unlike the getters.
        StringBuffer sb = new StringBuffer();
        sb.append("message: ").append(message).append('\n');
        sb.append("title: ").append(title).append('\n');
        sb.append("ok: ").append(ok).append('\n');
        sb.append("cancel: ").append(cancel).append('\n');
        sb.append("url: ").append(url).append('\n');
        sb.append("forceFlag: ").append(forceFlag).append('\n');
        sb.append("signFlag: ").append(signFlag).append('\n');
        return sb.toString();
    }
}

/*
 * Holds one wallet record built from a map of JSON-style values, with a Russian display label
 * derived from its state code.
 */
package ru.weldavel.cbrpm;

import androidx.annotation.NonNull;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Wallet {

    /**
     * Reads day.month.year followed by 24-hour hours and minutes, using the device's default
     * locale.
     */
    private static final DateFormat FORMAT_STANDARD_DATETIME =
            new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

    public final String id;
    public final String state;
    public final String account;
    public final Double balance;
    public final Date lastUpdateDate;
    public final boolean certificate;

    /**
     * Several codes share a label: "ready" and "open" give the same text, as do "notOpen" and
     * "close", and any other code gets a fallback label. state must not be null, because a switch
     * on a null String throws NullPointerException.
     */
    public String getStateAsString() {
        switch (state) {
            case "ready":
            case "open":
                return "открыт";
            case "notOpen":
            case "close":
                return "закрыт";
            case "blocked":
                return "заблокирован";
            default:
                return "статус не известен";
        }
    }

    Wallet(String id, String state, String account, Double balance, Date lastUpdateDate, boolean certificate) {
        this.id = id;
        this.state = state;
        this.account = account;
        this.balance = balance;
        this.lastUpdateDate = lastUpdateDate;
        this.certificate = certificate;
    }

    /**
     * Maps availableBalance to balance and actualDateTime to lastUpdateDate, and returns null when
     * any of the six keys is missing or holds null. balance must already be a Double and
     * certificate a Boolean, or the casts throw ClassCastException. A date that does not match the
     * pattern throws ParseException.
     */
    public static Wallet fromJson(@NonNull HashMap<String, Object> json) throws ParseException {
        final Object id = json.get("id");
        final Object state = json.get("state");
        final Object account = json.get("account");
        final Object balance = json.get("availableBalance");
        final Object actualDate = json.get("actualDateTime");
        final Object certificate = json.get("certificate");
        if (id != null
                && state != null
                && account != null
                && balance != null
                && actualDate != null
                && certificate != null) {
            return new Wallet(
                    id.toString(),
                    state.toString(),
                    account.toString(),
                    (Double) balance,
                    FORMAT_STANDARD_DATETIME.parse(actualDate.toString()),
                    (boolean) certificate
            );
        } else {
            return null;
        }
    }

}

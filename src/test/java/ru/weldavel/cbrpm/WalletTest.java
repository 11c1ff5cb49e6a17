/*
 * Checks that Wallet.fromJson builds a Wallet from a map of JSON fields and that getStateAsString
 * names each state. Each test takes a fresh map from json() and may change it before parsing.
 */
package ru.weldavel.cbrpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

public class WalletTest {

    /**
     * Builds a new map on each call, so a test can remove or replace entries without affecting
     * other tests. Only the state differs between calls.
     */
    private static HashMap<String, Object> json(String state) {
        HashMap<String, Object> json = new HashMap<>();
        json.put("id", "w-1");
        json.put("state", state);
        json.put("account", "40817810000000000001");
        json.put("availableBalance", 1250.5);
        json.put("actualDateTime", "05.03.2024 14:30");
        json.put("certificate", true);
        return json;
    }

    @Test
    public void readsACompleteMap() throws ParseException {
        Wallet wallet = Wallet.fromJson(json("open"));
        assertEquals("w-1", wallet.id);
        assertEquals("40817810000000000001", wallet.account);
        assertEquals(1250.5, wallet.balance, 0);
        // The map holds "05.03.2024 14:30", with the day first, so the result must equal 5 March
        // 2024 at 14:30.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse("2024-03-05 14:30"),
                wallet.lastUpdateDate);
        assertTrue(wallet.certificate);
    }

    @Test
    public void aMissingFieldGivesNoWalletAndABadDateFails() throws ParseException {
        HashMap<String, Object> json = json("open");
        // Removing only certificate is enough for fromJson to return null instead of a partly
        // filled wallet.
        json.remove("certificate");
        assertNull(Wallet.fromJson(json));
        HashMap<String, Object> badDate = json("open");
        badDate.put("actualDateTime", "2024-03-05");
        assertThrows(ParseException.class, () -> Wallet.fromJson(badDate));
    }

    @Test
    public void statesAreNamedInRussian() throws ParseException {
        // The code "ready", not "open", gives открыт. An unknown code such as "frozen" gives the
        // fallback label.
        assertEquals("открыт", Wallet.fromJson(json("ready")).getStateAsString());
        assertEquals("закрыт", Wallet.fromJson(json("close")).getStateAsString());
        assertEquals("заблокирован", Wallet.fromJson(json("blocked")).getStateAsString());
        assertEquals("статус не известен", Wallet.fromJson(json("frozen")).getStateAsString());
    }
}

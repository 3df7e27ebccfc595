/*
 * Checks currency names, Coin parsing, per-coin counters and coin lists. Names are matched without
 * regard to case and through aliases, for example "rur" and "rus" give RUB, "usa" gives USD and
 * "EU" resolves to 978. An unknown or null name throws CurrencyException. Counters clamp at zero
 * and total value × count per currency. A list of accepted coins filters an offered list to the
 * accepted value range.
 */
package ru.talriria.util.coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CoinTest {

    @Test
    public void currencyNamesAliasesCodesAndUnknownNames() throws CurrencyException {
        assertEquals("RUB", Currency.normalize("rur"));
        assertEquals("CZK", Currency.normalize("Cz"));
        assertEquals("UZS", Currency.normalize("uzs"));
        assertEquals(840, Currency.getNumericCode("usa"));
        assertEquals(978, Currency.getNumericCode("EU"));
        assertThrows(CurrencyException.class, () -> Currency.normalize("XYZ"));
        assertThrows(CurrencyException.class, () -> Currency.normalize(null));
    }

    @Test
    public void coinIsParsedFromTextOrAList() throws CurrencyException {
        // The text is trimmed, and ':' separates currency and value here while a space does the
        // same in "rub 10" below.
        Coin coin = new Coin(" rus:10 ");
        assertEquals("RUB", coin.getCurrency());
        assertEquals(10, coin.getValue());
        // A Coin equals a two-element list of code and value, so Coin behaves as a List and
        // normalises "cz" as it parses.
        assertEquals(List.of("CZK", 20), new Coin(List.of("cz", 20)));
        assertThrows(CurrencyException.class, () -> new Coin("rub"));
        assertThrows(CurrencyException.class, () -> new Coin("xyz 5"));
    }

    @Test
    public void countersClampAtZeroAndTotalByCurrency() throws CurrencyException {
        CoinsCounters counters = new CoinsCounters();
        counters.put(new Coin("rub 10"), 3);
        counters.add("RUB", 5, 2);
        // Through the alias, 2 - 7 would give -5 for the RUB 5 coin, but the count stops at 0.
        counters.add("rur", 5, -7);
        counters.add(new Coin("usd 1"), 4);
        // An unknown currency is passed over here without throwing, unlike Currency.normalize.
        counters.add("xyz", 1, 1);
        assertEquals(0, counters.get("RUB", 5));
        // The RUB 5 coin stays listed even with a count of 0.
        assertTrue(counters.contains("rub", 5));
        assertFalse(counters.contains("usd", 2));
        assertEquals(2, counters.size());
        CashValue totals = counters.getTotals();
        // RUB totals 10 × 3 + 5 × 0 = 30, and USD totals 1 × 4 = 4; lookups accept any case.
        assertEquals(30, totals.get("rub"));
        assertEquals(4, totals.get("USD"));
        assertFalse(totals.isZero());
    }

    @Test
    public void mergedListsStaySeparateAndInLimitsListKeepsTheOfferedCoinsWithinTheAcceptedRange() {
        CoinsList accepted = new CoinsList(Map.of("RUB", List.of(10, 1), "usd", List.of(5)));
        CoinsList offered = new CoinsList(Map.of("rus", List.of(50, 5, 2, 5), "USD", List.of(7, 5), "CZK", List.of(1)));
        // RUB accepts 1 to 10, so 50 is dropped and 5, 2, 5 come back ascending; USD accepts only
        // 5, so 7 is dropped; CZK is not accepted at all.
        assertEquals(Map.of("RUB", List.of(2, 5, 5), "USD", List.of(5)), accepted.inLimitsList(offered));

        CoinsList merged = new CoinsList();
        merged.add(accepted);
        merged.add("RUB", 50);
        merged.sort();
        // Adding to and sorting the merged list leaves accepted as it was, with the alias-free
        // keys normalised and 10 still before 1.
        assertEquals(Map.of("RUB", List.of(10, 1), "USD", List.of(5)), accepted);
    }
}

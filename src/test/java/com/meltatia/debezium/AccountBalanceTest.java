/*
 * Checks AccountBalance arithmetic and the equality of its keys without a database.
 */
package com.meltatia.debezium;

import java.math.BigDecimal;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class AccountBalanceTest {

    private static Account account(long id) {
        Account account = new Account();
        account.setId(id);
        return account;
    }

    @Test
    public void addAndSubtractUpdateTheAmountWithoutLowerBound() {
        // 10.50 plus 2 gives 12.50, then 12.50 minus 15 gives -2.50, so the amount may go below
        // zero. BigDecimal equals also compares scale, and the two-place scale of 10.50 is kept
        // through both steps.
        AccountBalance balance = new AccountBalance(account(1), "USD");
        balance.setAmount(new BigDecimal("10.50"));
        Assertions.assertEquals(new BigDecimal("12.50"), balance.add(BigDecimal.valueOf(2)));
        Assertions.assertEquals(new BigDecimal("-2.50"), balance.subtract(BigDecimal.valueOf(15)));
        Assertions.assertEquals(new BigDecimal("-2.50"), balance.getAmount());
    }

    @Test
    public void balanceKeysAreEqualOnAccountIdAndCurrency() {
        // Each key gets a fresh Account with the same id, so equality and hash code must rest on
        // the account id and the currency, not on the Account instance.
        AccountBalanceId usd = new AccountBalanceId(account(1), "USD");
        Assertions.assertEquals(usd, new AccountBalanceId(account(1), "USD"));
        Assertions.assertEquals(usd.hashCode(), new AccountBalanceId(account(1), "USD").hashCode());
        Assertions.assertNotEquals(usd, new AccountBalanceId(account(1), "EUR"));
        Assertions.assertNotEquals(usd, new AccountBalanceId(account(2), "USD"));
        // Null and an object of another type must compare unequal without throwing.
        Assertions.assertNotEquals(usd, null);
        Assertions.assertNotEquals(usd, "USD");
        Assertions.assertEquals(new AccountBalance(account(1), "USD"), new AccountBalance(account(1), "USD"));
    }
}

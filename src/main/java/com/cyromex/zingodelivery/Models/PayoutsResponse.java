/*
 * Gson-mapped reply of payout_details: a status flag, the pending payout amount (as text) and the
 * history of payout transactions, each with its id, amount and date.
 */
package com.cyromex.zingodelivery.Models;

import java.util.List;

public class PayoutsResponse {
    private boolean status;
    private String pending_payout;
    private List<PayoutTransactionHistory> payout_history;

    public boolean isStatus() {
        return status;
    }

    public String getPending_payout() {
        return pending_payout;
    }

    public List<PayoutTransactionHistory> getPayout_history() {
        return payout_history;
    }

    public static class PayoutTransactionHistory {
        private String transaction_id;
        private String amount;
        private String date;

        public String getTransaction_id() {
            return transaction_id;
        }

        public String getAmount() {
            return amount;
        }

        public String getDate() {
            return date;
        }
    }
}

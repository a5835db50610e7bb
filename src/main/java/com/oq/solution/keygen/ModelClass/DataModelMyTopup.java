package com.oq.solution.keygen.ModelClass;

/**
 * One top-up row: its date and amount as the backend sends them.
 */
public class DataModelMyTopup {

    private String date;
    private String amount;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}

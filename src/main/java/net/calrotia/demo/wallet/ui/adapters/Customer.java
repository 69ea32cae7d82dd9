package net.calrotia.demo.wallet.ui.adapters;

/**
 * A customer who checked out a remittance request; the price stays null until the customer pays.
 */
public class Customer {

    private final String username;
    private final String customerId;
    private Double price;

    public Customer(String username, String customerId) {
        this.username = username;
        this.customerId = customerId;
    }

    public String getUsername() {
        return username;
    }

    public String getCustomerId() {
        return customerId;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }
}

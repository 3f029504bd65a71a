package com.bririnex.trucksmart.model;

/**
 * One row of the fuelprices table. lastModified is epoch milliseconds.
 */
public class FuelPrice {
    private final double price;
    private final String product;
    private final Long lastModified;

    public FuelPrice(double price, String product, Long lastModified) {
        this.price = price;
        this.product = product;
        this.lastModified = lastModified;
    }

    public double getPrice() {
        return price;
    }

    public String getProduct() {
        return product;
    }
}

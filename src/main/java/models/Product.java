package models;

public enum Product {

    JRebel,
    XRebel;

    /**
     * The product named by a request parameter, in any case; null when it is blank or unknown.
     */
    public static Product parse(String name) {
        for (Product product : values()) {
            if (product.name().equalsIgnoreCase(name == null ? null : name.trim())) return product;
        }
        return null;
    }
}

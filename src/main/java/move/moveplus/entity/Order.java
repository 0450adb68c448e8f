/*
 * Plain holder for a new order's recipient and details, filled in two groups through its setters.
 */
package move.moveplus.entity;

public class Order {
    /**
     * Fields start as empty strings, so the getters return "" rather than null until a setter
     * stores something else.
     */
    private String recipientName = "", recipientPhone = "", value = "", note = "", mkm = "";

    public void setRecipient(String name, String phone) {
        this.recipientName = name;
        this.recipientPhone = phone;
    }

    public void setInformation(String value, String note, String mkm) {
        this.value = value;
        this.note = note;
        this.mkm = mkm;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public String getRecipientPhone() {
        return recipientPhone;
    }

    public String getValue() {
        return value;
    }

    public String getNote() {
        return note;
    }

    public String getMKM() {
        return mkm;
    }
}

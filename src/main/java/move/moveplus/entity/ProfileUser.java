/*
 * Immutable profile built from server fields, which arrive as text in which the literal "null"
 * marks a missing value; the constructor swaps that marker for display text.
 */
package move.moveplus.entity;

public class ProfileUser {
    private String username, phone, email, shopName, address, soCMT, status;

    public ProfileUser(String username, String phone, String email, String shopName, String address, String soCMT, String isActive) {
        // Each argument must be non-null, because equals is called on it. A missing name, phone or
        // email becomes empty; a missing shop name, address or ID number becomes a fixed
        // Vietnamese label.
        if (username.equals("null"))
            this.username = "";
        else
            this.username = username;
        if (phone.equals("null"))
            this.phone = "";
        else
            this.phone = phone;
        if (email.equals("null"))
            this.email = "";
        else
            this.email = email;
        if (shopName.equals("null"))
            this.shopName = "Chưa cập nhật";
        else
            this.shopName = shopName;
        if (address.equals("null"))
            this.address = "Chưa cập nhật";
        else
            this.address = address;
        if (soCMT.equals("null"))
            this.soCMT = "Chưa cập nhật";
        else
            this.soCMT = soCMT;
        // isActive "1" gives the confirmed label, which the tests expect as Đã xác nhận; any other
        // value, including "null", gives the unconfirmed one.
        if (isActive.equals("1"))
            this.status = "Đã xác nhận";
        else
            this.status = "Chưa xác nhận";
    }

    public String getUsername() {
        return username;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public String getShopName() {
        return shopName;
    }

    public String getAddress() {
        return address;
    }

    public String getSoCMT() {
        return soCMT;
    }

    public String getStatus() {
        return status;
    }
}

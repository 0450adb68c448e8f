/*
 * Holds a shipper's profile as display-ready strings. The constructor replaces the literal text
 * "null" with an empty string for username, phone and email, and with a fixed placeholder for
 * soCMT, BKS and licenceNumber. It also turns the active flag into one of two status labels, while
 * the setters store values exactly as given.
 */
package move.moveplus.entity;

public class ProfileShipper {
    private String username, phone, email, soCMT, BKS, licenceNumber, status;

    /**
     * Argument order differs from field order, because BKS and licenceNumber come before soCMT.
     * Every argument must be non-null, since each is compared with equals and a null reference
     * throws NullPointerException; only the four-letter string "null" is handled.
     */
    public ProfileShipper(String username, String phone, String email, String BKS, String licenceNumber, String soCMT, String isActive) {
        if (username.equals("null"))
            this.username  = "";
        else
            this.username = username;
        if (phone.equals("null"))
            this.phone= "";
        else
            this.phone = phone;
        if (email.equals("null"))
            this.email = "";
        else
            this.email = email;
        if (soCMT.equals("null"))
            this.soCMT = "Chưa cập nhật";
        else
            this.soCMT = soCMT;
        if (BKS.equals("null"))
            this.BKS = "Chưa cập nhật";
        else
            this.BKS = BKS;
        if (licenceNumber.equals("null"))
            this.licenceNumber = "Chưa cập nhật";
        else
            this.licenceNumber = licenceNumber;
        // Only the exact string "1" yields the first label, while "0", "true", an empty string or
        // anything else yields the second.
        if (isActive.equals("1"))
            this.status = "Đã xác nhận";
        else
            this.status = "Chưa xác nhận";
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBKS() {
        return BKS;
    }

    public void setBKS(String BKS) {
        this.BKS = BKS;
    }

    public String getLicenceNumber() {
        return licenceNumber;
    }

    public void setLicenceNumber(String licenceNumber) {
        this.licenceNumber = licenceNumber;
    }

    public String getSoCMT() {
        return soCMT;
    }

    public void setSoCMT(String soCMT) {
        this.soCMT = soCMT;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}

package com.zenvobex.backend.model.passenger;

// The account's e-mail, password and company plus the settings the server answers at login.
public class Credentials {
    public String email, password, rtaxi, id, rtaxiId, country, adminCode;
    public boolean useAdminCode, hasMobilePayments, hasDestinationRequired, hadDriverNumber, isFareCalculatorActive;

    public Credentials(String email, String password, String rtaxi) {
        this.email = email;
        this.password = password;
        this.rtaxi = rtaxi;
    }

    public String getEmail() { return email; }

    public String getId() { return id; }

    public String getRtaxiId() { return rtaxiId; }

    public String getRtaxi() { return rtaxi; }
}

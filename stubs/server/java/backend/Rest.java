// Backend stand-in (not the vendor's server): the REST endpoints of webservices/Action.java over in-memory state.
package backend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class Rest {
  // Seed: one signed-up account and one loyalty card without an online account.
  static void seedState() {
    Acct a = seed("7001000000001234", "1234", "Mr.", "Dale", "Driver", "driver@example.com", "5555550100",
        "100 MAIN ST", "SPRINGFIELD", "OH", "45501", 25000, 3);
    a.f.put("Password", "Trucker#2024");
    a.online = true;
    a.cards.add(m("Token", "4111119876541111", "CardType", "VISA", "Expiration", "1229", "NameOnCard", "DALE DRIVER",
        "IsPrimary", true, "SequenceID", ++seq));
    Map<String, Object> v = new LinkedHashMap<>();
    for (String k : VEH) v.put(k, "");
    v.putAll(m("MemberVehicleID", String.valueOf(++seq), "VehicleProfileName", "Main truck", "PrimaryVehicle", "Y",
        "DOTNumber", "1234567", "TruckNumber", "T-100", "TruckMake", prompt("tmf", "Freightliner"), "TruckModel", "Cascadia",
        "TruckYear", "2019", "TruckColor", "White", "EngineType", prompt("teg", "Detroit Diesel"), "MilesPerGallon", "7", "CurrentMileage", "412000"));
    a.vehicles.add(v);
    seed("7001000000005678", "5678", "Ms.", "Pat", "Hauler", "card@example.com", "5555550123",
        "22 OAK AVE", "DAYTON", "OH", "45402", 8000, 1);
    // Shower tests: fewer points than a shower costs, no credits, no card.
    seed("7001000000002468", "2468", "Mr.", "Sam", "Short", "short@example.com", "5555550166",
        "7 ASH ST", "DAYTON", "OH", "45402", 300, 0);
    // Account tests: two cards to link, one for the e-mail lookup, and an online account whose password is reset.
    seed("7001000000009012", "9012", "Mr.", "Lee", "Linker", "link@example.com", "5555550177",
        "5 ELM ST", "DAYTON", "OH", "45402", 100, 0);
    seed("7001000000003456", "3456", "Ms.", "Val", "Verify", "verify@example.com", "5555550188",
        "9 PINE ST", "DAYTON", "OH", "45402", 100, 0);
    seed("7001000000001357", "1357", "Ms.", "Lou", "Lookup", "lookup@example.com", "5555550133",
        "4 BAY ST", "DAYTON", "OH", "45402", 100, 0);
    Acct r = seed("7001000000007890", "7890", "Mr.", "Ray", "Reset", "reset@example.com", "5555550199",
        "3 ASH ST", "DAYTON", "OH", "45402", 100, 0);
    r.f.put("Password", "Reset#2024");
    r.online = true;
    seed("7001000000004680", "4680", "Mr.", "Ian", "Inactive", "inactive@example.com", "5555550155",
        "7 OAK ST", "DAYTON", "OH", "45402", 0, 0).active = false;
    // Settings tests, one online account each: settings1@example.com ... settings8@example.com; 6 and 7 have four cards.
    for (int i = 1; i <= 8; i++) {
      Acct s = seed("70010000000091" + i + "0", "91" + i + "0", "Mr.", "Sam", "Settings", "settings" + i + "@example.com",
          "5555550140", "12 ELM ST", "DAYTON", "OH", "45402", 100, 0);
      s.f.put("Password", "Trucker#2024");
      s.online = true;
      for (int c = 0; (i == 6 || i == 7) && c < 4; c++)
        s.cards.add(m("Token", "4111110000001" + c + "2" + c, "CardType", "VISA", "Expiration", "1230", "NameOnCard", "SAM SETTINGS",
            "IsPrimary", c == 0, "SequenceID", ++seq));
    }
  }

  static final String[] BASE = {"LoyaltyAccountID", "Pin", "Title", "FirstName", "LastName", "Email", "CellPhoneNumber",
      "ProgramID", "BirthDate", "AddressLine1", "AddressLine2", "City", "State", "Zip"};
  static final String[] PRO = {"DriverType", "DriverStyle", "TravelWithPet", "MilitaryStatus"};
  static final String[] NOTE = {"Promotions", "Showers", "LocationServices", "SMS", "PushNotifications",
      "ServiceReminders", "TwitterHandle"};
  static final String[] VEH = {"MemberVehicleID", "VehicleProfileName", "FleetName", "PrimaryVehicle", "DOTNumber",
      "TruckNumber", "TruckMake", "TruckModel", "TruckYear", "TruckColor", "VIN", "EngineType", "MilesPerGallon",
      "CurrentMileage", "TrailerNumber"};
  static final String[] FLEET = {"id", "friendlyName", "lastFour", "expiryDateMonth", "expiryDateYear", "isDefault",
      "paymentTypeId", "paymentTypeDescription"};
  static final String[][] ADDR = {{" STREET", " ST"}, {" AVENUE", " AVE"}, {" ROAD", " RD"}, {" DRIVE", " DR"},
      {" BOULEVARD", " BLVD"}, {" HIGHWAY", " HWY"}, {" LANE", " LN"}};
  static final Object[][] PROGRAMS = {{"R", "Reserve-It", 15.0}, {"P", "Preferred Parking", 20.0}};
  static final Object[][] PROMPTS = {{1, "Driver ID", "N", "registration", 4, 6, 1}, {2, "Odometer", "N", "generation", 1, 7, 1},
      {3, "Truck Number", "A", "registration", 1, 10, 2}};
  static final int SPACES = 10, STALLS = 2, SHOWER_POINTS = 500, DAY_POINTS = 1500;
  static final long MIN = 60_000L;

  static final class Acct {
    final String no;
    final Map<String, String> f = new LinkedHashMap<>();
    final List<Map<String, Object>> vehicles = new ArrayList<>(), cards = new ArrayList<>(), fleet = new ArrayList<>();
    final Set<String> tacs = new HashSet<>();
    final String guid = UUID.randomUUID().toString();
    boolean online, active = true, resetOk;
    int points, credits;
    Map<String, Object> pending;

    Acct(String no) {
      this.no = no;
      f.put("LoyaltyAccountID", no);
    }
  }

  static final Map<String, Acct> accts = new LinkedHashMap<>();
  static final Map<String, String[]> passcodes = new HashMap<>();
  static final Map<String, Map<String, Object>> resv = new LinkedHashMap<>(), codes = new LinkedHashMap<>();
  static final Map<Long, List<Map<String, Object>>> showers = new HashMap<>();
  static final Random rnd = new Random();
  static int seq;

  static {
    seedState();
  }

  static Acct seed(String no, String pin, String title, String first, String last, String email, String phone,
                   String line1, String city, String state, String zip, int points, int credits) {
    Acct a = new Acct(no);
    for (String k : BASE) a.f.putIfAbsent(k, "");
    for (String k : PRO) a.f.put(k, "");
    for (String k : NOTE) a.f.put(k, "Y");
    a.f.put("Promotions", "1");
    a.f.putAll(Map.of("Pin", pin, "Title", title, "FirstName", first, "LastName", last, "Email", email,
        "CellPhoneNumber", phone, "ProgramID", "TS", "BirthDate", "01-jan-1980", "AddressLine1", line1, "City", city));
    a.f.putAll(Map.of("State", state, "Zip", zip, "TwitterHandle", "", "DriverType", "TF", "DriverStyle", "Solo",
        "TravelWithPet", "N", "MilitaryStatus", "None"));
    a.points = points;
    a.credits = credits;
    accts.put(no, a);
    return a;
  }

  public static String checkPassword(String email, String password) {
    synchronized (Rest.class) {
      Acct a = byEmail(email);
      return a != null && a.online && password != null && password.equals(a.f.get("Password")) ? a.no : null;
    }
  }

  /** A field of the account with this e-mail, as the app sent it; null when there is none. */
  public static synchronized String field(String email, String key) {
    Acct a = byEmail(email);
    return a == null ? null : a.f.get(key);
  }

  public static Map<String, String> memberSecure(String accountNumber) {
    synchronized (Rest.class) {
      Acct a = accts.get(accountNumber);
      if (a == null) return null;
      Map<String, String> r = new LinkedHashMap<>();
      String[][] kv = {{"ACCOUNT_ID", a.no}, {"MEMBER_ID", a.guid}, {"PROG_ID", a.f.get("ProgramID")},
          {"SALUTATION", a.f.get("Title")}, {"FIRST_NAME", a.f.get("FirstName")}, {"MIDDLE_INIT", ""},
          {"LAST_NAME", a.f.get("LastName")}, {"HOME_PHONE", a.f.get("CellPhoneNumber")}, {"EMAIL", a.f.get("Email")},
          {"TOTAL_POINTS", "" + a.points}, {"YTD_POINTS", "" + a.points}, {"TOTAL_SHOWERS", "" + a.credits},
          {"TIER_LEVEL", "1"}, {"TIER_LEVEL_DESC", "Member"}, {"CURRENT_GEAR_LEVEL", "1"}};
      for (String[] p : kv) r.put(p[0], p[1]);
      return r;
    }
  }

  public static synchronized Reply handle(String method, String host, String path, Map<String, String> query,
                                          Map<String, String> headers, String body) {
    String u = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT) + path;
    Object parsed;
    try {
      parsed = Json.parse(body);
    } catch (RuntimeException e) {
      parsed = null;
    }
    @SuppressWarnings("unchecked")
    Map<String, Object> b = parsed instanceof Map ? (Map<String, Object>) parsed : new HashMap<>();
    Map<String, String> q = query == null ? Map.of() : query;
    String w = "webservices.service.example/", api = "api.service.example/";
    if (u.startsWith(w + "LoyaltyAPI/api/TruckSmart/")) return account(tail(u, w + "LoyaltyAPI/api/TruckSmart/"), b);
    if (u.startsWith(w + "LoyaltyAPI/api/Shower/")) return shower(tail(u, w + "LoyaltyAPI/api/Shower/"), b);
    if (u.startsWith(w + "LoyaltyAPI/PaperlessLoyaltyTransaction")) return paperless(b);
    if (u.startsWith(w + "reserveitWS/api/v5/Loyalty/")) return parking(tail(u, w + "reserveitWS/api/v5/Loyalty/"), q, b);
    if (u.startsWith(w + "reserveitcommerce/api/eCommerce/")) return commerce(tail(u, w + "reserveitcommerce/api/eCommerce/").split("/"), q, b);
    if (!u.startsWith(api + "financial-services/1/wallet/") && !u.startsWith(api + "fuel-services/1/pump-smart/")) return null;
    String token = "";
    for (Map.Entry<String, String> e : headers.entrySet())
      if (e.getKey().equalsIgnoreCase("Authorization")) token = e.getValue().replaceFirst("(?i)^Bearer\\s+", "");
    String no = Auth0.accountFor(token);
    Acct a = no == null ? null : accts.get(no);
    if (a == null) return fail(401, "EC8522", "Please sign in again");
    return fleet(method, tail(u, api), b, parsed, a);
  }

  static String tail(String u, String prefix) {
    return u.substring(prefix.length()).replaceAll("/+$", "");
  }

  // ---- loyalty account (TruckSmart/...) ----
  static Reply account(String name, Map<String, Object> b) {
    String email = s(b, "EmailAddress");
    Acct a = accts.get(s(b, "LoyaltyAccountID"));
    switch (name) {
      case "CheckEmailStatus": {
        Acct e = byEmail(email);
        if (e == null) return err("EC908", "No account was found for this e-mail address.");
        return e.online ? err("EC906", "This e-mail address already has an online account. Please sign in.") : ok(null);
      }
      case "SignIn": {
        String no = checkPassword(email, s(b, "Password"));
        return no == null ? err("EC607", "The e-mail address or password is incorrect.") : ok(profile(accts.get(no)));
      }
      case "RetrieveUserAccountInformation":
        return a == null ? err("EC601", "The account was not found.") : ok(profile(a));
      case "AddUserVehicleProfile":
      case "UpdateUserVehicleProfile": {
        if (a == null) return err("EC601", "The account was not found.");
        Map<String, Object> v = null;
        for (Map<String, Object> x : a.vehicles) if (x.get("MemberVehicleID").equals(s(b, "MemberVehicleID"))) v = x;
        if (name.startsWith("Add")) {
          v = new LinkedHashMap<>();
          for (String k : VEH) v.put(k, "");
          a.vehicles.add(v);
          b.put("MemberVehicleID", String.valueOf(++seq));
        } else if (v == null) return err("EC1501", "The vehicle profile was not found.");
        for (String k : VEH) if (b.containsKey(k)) v.put(k, s(b, k));
        return ok(v.get("MemberVehicleID"));
      }
      case "UpdateUserProfile": {
        if (a == null) return err("EC601", "The account was not found.");
        if (!email.equalsIgnoreCase(a.f.get("Email")))
          return err("EC1404", "The e-mail address can only be changed with Change E-mail.");
        if (!digits(s(b, "CellPhoneNumber")).matches("[2-9]\\d\\d[2-9]\\d{6}")) return err("EC1405", "The cell phone number is not valid.");
        for (String[] keys : new String[][] {BASE, PRO, NOTE})
          for (String k : keys) if (b.containsKey(k) && !k.equals("Pin") && !k.equals("LoyaltyAccountID") && !k.equals("Email")) a.f.put(k, s(b, k));
        return ok(null);
      }
      case "ValidateLoyaltyPin":
        if (a == null || !a.f.get("Pin").equals(s(b, "Pin")) || !a.f.get("CellPhoneNumber").equals(digits(s(b, "CellPhoneNumber"))))
          return err("EC502", "The account number, PIN or phone number does not match our records.");
        if (!a.active) return err("EC505", "This account is not active. Please contact customer service.");
        return a.online ? err("EC506", "This card already has an online account. Please sign in.") : ok(null);
      case "RecoverPin":
        if (a == null || !s(b, "Email").equalsIgnoreCase(a.f.get("Email")))
          return err("EC503", "The e-mail address does not match this account.");
        // The PIN is only written to the server log; this code sends nothing to the e-mail
        // address.
        Server.log("pin " + a.f.get("Email") + " " + a.f.get("Pin"));
        return ok(null);
      case "InitializePasswordReset": {
        Acct e = byEmail(email);
        if (e == null || !e.online) return err("EC1805", "No online account was found for this e-mail address.");
        issue("pw", email);
        return ok(null);
      }
      case "ValidatePasswordPasscode": {
        Acct e = byEmail(email);
        int r = check("pw", email, s(b, "PassCode"));
        if (e == null || r == 1) return err("EC1801", "The passcode is not valid.");
        if (r == 2) return err("EC1806", "The passcode has expired. A new passcode has been sent.");
        e.resetOk = true;
        return ok(null);
      }
      case "ResetPassword": {
        Acct e = byEmail(email);
        String pw = s(b, "Password").isEmpty() ? s(b, "NewPassword") : s(b, "Password");
        if (e == null || !e.resetOk || pw.isEmpty()) return err("EC1807", "The password reset was not verified.");
        e.f.put("Password", pw);
        e.resetOk = false;
        return ok(null);
      }
      case "ExistingLoyaltyAccountSetup": {
        if (a == null || !a.active) return err("EC502", "The account number does not match our records.");
        if (a.online) return err("EC506", "This card already has an online account. Please sign in.");
        Acct e = byEmail(email);
        if (e != null && e != a) return err("EC706", "This e-mail address is used by another account. Please sign in.");
        a.pending = new HashMap<>(b);
        issue("link", email);
        return ok(null);
      }
      case "ValidateExistingAccountPasscode": {
        int r = a == null || a.pending == null || !email.equalsIgnoreCase(s(a.pending, "EmailAddress")) ? 1 : check("link", email, s(b, "PassCode"));
        if (r == 1) return err("EC701", "The passcode is not valid.");
        if (r == 2) return err("EC707", "The passcode has expired. A new passcode has been sent.");
        a.f.put("Email", email);
        a.f.put("Password", s(a.pending, "LoyaltyPassword"));
        a.f.put("CellPhoneNumber", digits(s(a.pending, "CellPhoneNumber")));
        for (String k : new String[] {"SMS", "PushNotifications", "LocationServices"}) a.f.put(k, s(a.pending, k));
        a.pending = null;
        a.online = true;
        return ok(null);
      }
      case "CreateNewLoyaltyAccount": {
        String mail = s(b, "Email");
        if (byEmail(mail) != null) return err("EC2101", "An account already exists for this e-mail address.");
        for (String k : new String[] {"FirstName", "LastName", "Email", "Password", "AddressLine1", "City", "State", "Zip"})
          if (s(b, k).isEmpty()) return err("EC2102", "Required information is missing.");
        accts.values().removeIf(x -> !x.active && mail.equalsIgnoreCase(x.f.get("Email")));
        String no;
        do no = "7001" + String.format("%012d", (long) (rnd.nextDouble() * 1e12)); while (accts.containsKey(no));
        Acct n = seed(no, String.format("%04d", rnd.nextInt(10000)), s(b, "Title"), s(b, "FirstName"), s(b, "LastName"),
            mail, digits(s(b, "CellPhoneNumber")), s(b, "AddressLine1"), s(b, "City"), s(b, "State"), s(b, "Zip"), 0, 0);
        for (String k : new String[] {"ProgramID", "BirthDate", "AddressLine2", "SMS", "SendCard", "LocationServices", "PushNotifications", "Password"})
          n.f.put(k, s(b, k));
        n.active = false;
        issue("new", mail);
        return ok(no);
      }
      case "ValidateNewAccountPasscode":
        if (a == null || check("new", email, s(b, "PassCode")) != 0) return err("EC2106", "The passcode is not valid.");
        a.active = a.online = true;
        return ok(null);
      case "ValidateAddress": {
        String l1 = s(b, "AddressLine1").trim().replaceAll("\\s+", " ").toUpperCase(Locale.ROOT) + " ";
        String city = s(b, "City").trim(), state = s(b, "State").trim(), zip = s(b, "Zip").replace("-", "");
        if (l1.isBlank() || city.isEmpty() || !state.matches("[A-Za-z]{2}") || !zip.matches("\\d{5}(\\d{4})?"))
          return err("EC1002", "The address could not be verified. Please check it and try again.");
        for (String[] r : ADDR) l1 = l1.replace(r[0] + " ", r[1] + " ");
        return ok(m("AddressLine1", l1.trim(), "AddressLine2", s(b, "AddressLine2").trim().toUpperCase(Locale.ROOT),
            "City", city.toUpperCase(Locale.ROOT), "State", state.toUpperCase(Locale.ROOT),
            "Zip", zip.length() == 9 ? zip.substring(0, 5) + "-" + zip.substring(5) : zip));
      }
      case "InitializeEmailUpdate":
        if (a == null) return err("EC601", "The account was not found.");
        if (byEmail(email) != null) return err("EC2204", "This e-mail address is already in use.");
        issue("email", email);
        return ok(null);
      case "UpdateEmail":
        if (a == null || byEmail(email) != null || check("email", email, s(b, "PassCode")) != 0)
          return err("EC2305", "The passcode is not valid.");
        a.f.put("Email", email);
        return ok(null);
      default:
        return null;
    }
  }

  static Map<String, Object> profile(Acct a) {
    return m("BaseProfile", fields(a, BASE), "ProfessionalProfile", fields(a, PRO), "Notifications", fields(a, NOTE),
        "VehicleProfiles", a.vehicles);
  }

  static Map<String, Object> fields(Acct a, String[] keys) {
    Map<String, Object> r = new LinkedHashMap<>();
    for (String k : keys) r.put(k, a.f.getOrDefault(k, ""));
    return r;
  }

  static Acct byEmail(String email) {
    for (Acct a : accts.values()) if (a.active && email != null && email.equalsIgnoreCase(a.f.get("Email"))) return a;
    return null;
  }

  static Acct member(String no, String pin) {
    Acct a = accts.get(no);
    return a != null && a.active && a.f.get("Pin").equals(pin) ? a : null;
  }

  static void issue(String purpose, String email) {
    String code = String.format("%06d", rnd.nextInt(1_000_000));
    passcodes.put(purpose + "|" + email.toLowerCase(Locale.ROOT), new String[] {code, "" + System.currentTimeMillis()});
    // The passcode is only written to the server log; this code sends nothing to the e-mail
    // address.
    Server.log("passcode " + email + " " + code);
  }

  // 0 valid, 1 wrong, 2 expired (a new one is issued)
  static int check(String purpose, String email, String code) {
    String k = purpose + "|" + email.toLowerCase(Locale.ROOT);
    String[] p = passcodes.get(k);
    if (p == null || !p[0].equals(code.trim())) return 1;
    passcodes.remove(k);
    if (System.currentTimeMillis() - Long.parseLong(p[1]) <= 15 * MIN) return 0;
    issue(purpose, email);
    return 2;
  }

  // ---- showers (Shower/...) ----
  static Reply shower(String name, Map<String, Object> b) {
    Acct a = accts.get(s(b, "loyaltyNumber"));
    switch (name) {
      case "GetTermsAndConditions":
        return ok(m("Message", "Showers are for one person and last up to 30 minutes. Leave the room as you found it.",
            "TacId", 1, "IsApproved", a != null && a.tacs.contains("S1")));
      case "ApproveTermsAndConditions":
        if (a == null) return err("EC601", "The account was not found.");
        a.tacs.add("S" + s(b, "tacID"));
        return ok(null);
      case "GetShowerLocationInformation": {
        int queued = 0;
        for (Map<String, Object> x : site(s(b, "siteID"))) if ("QUE".equals(x.get("ShowerStatus"))) queued++;
        return ok(m("ShowerWaitTime", String.valueOf(queued * 15), "ShowerPointCost", SHOWER_POINTS + ".0", "ShowerDollarCost", "15.00"));
      }
      case "GetMemberGuid": {
        if (s(b, "loyaltyNumber").isEmpty()) return ok(UUID.randomUUID().toString());
        Acct x = member(s(b, "loyaltyNumber"), s(b, "pin"));
        return x == null ? err("EC601", "The account number or PIN is not valid.") : ok(x.guid);
      }
      case "RequestShower_V2": {
        Acct x = null;
        for (Acct y : accts.values()) if (y.guid.equals(s(b, "memberGuid"))) x = y;
        String pm = s(b, "paymentMethod").toUpperCase(Locale.ROOT);
        Map<String, Object> pay = b.get("PaymentInfo") instanceof Map ? cast(b.get("PaymentInfo")) : new HashMap<>();
        if ((pm.equals("P") || pm.equals("S")) && x == null) return err("EC201", "Please sign in to pay with points or credits.");
        if (pm.equals("P") && x.points < SHOWER_POINTS || pm.equals("S") && x.credits < 1)
          return err("EC204", "There are not enough points or credits for this shower.");
        if (pm.equals("T") || pm.equals("G")) {
          if (!s(pay, "cvv").matches("\\d{3,4}")) return err("EC202", "The card was declined. Please check the CVV.");
          if (pm.equals("G") && (x == null || card(x, s(pay, "SequenceID")) == null)) return err("EC202", "The stored card was not found.");
        } else if (!pm.equals("P") && !pm.equals("S")) return err("EC201", "Please choose a payment method.");
        if (pm.equals("P")) x.points -= SHOWER_POINTS;
        if (pm.equals("S")) x.credits--;
        String site = s(b, "siteID"), driver;
        do driver = String.format("%06d", rnd.nextInt(1_000_000)); while (findShower(driver) != null);
        Map<String, Object> sh = m("DriverID", driver, "DriverPin", String.format("%04d", rnd.nextInt(10000)),
            "AuthNbr", "A" + (100000 + ++seq), "ShowerStatus", "QUE", "ShowerStatusDescription", "In queue",
            "SiteName", siteRow(site)[0], "SiteID", site, "RemoteUnlockingEnabled", true, "AssignedShower", null,
            "Guid", s(b, "memberGuid"), "AccountID", x == null ? "" : x.no, "t", 0L);
        site(site).add(sh);
        site(site);
        return ok(m("DriverID", driver, "Pin", sh.get("DriverPin"), "ShowerStatus", sh.get("ShowerStatus"),
            "PaymentInfo", m("PaymentAuthNumber", sh.get("AuthNbr"))));
      }
      case "GetShowerReservations": {
        List<Object> l = new ArrayList<>();
        for (Long id : new ArrayList<>(showers.keySet()))
          for (Map<String, Object> x : site(String.valueOf(id)))
            if (x.get("Guid").equals(s(b, "MemberGuid")) && !"DONE".equals(x.get("ShowerStatus")))
              l.add(pick(x, "ShowerStatus", "DriverID", "DriverPin", "AuthNbr", "ShowerStatusDescription", "SiteName",
                  "SiteID", "RemoteUnlockingEnabled", "AssignedShower"));
        return ok(m("NumberOfReservations", l.size(), "ShowerReservations", l));
      }
      case "GetSiteShowerQueue": {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> x : site(s(b, "SiteID")))
          if (!"DONE".equals(x.get("ShowerStatus")))
            l.add(m("DriverID", x.get("DriverID"), "StallNumber", x.get("AssignedShower") == null ? "" : x.get("AssignedShower"),
                "Message", x.get("ShowerStatusDescription"), "AccountID", x.get("AccountID"), "Guid", x.get("Guid")));
        return ok(m("SiteShowerQueueRecords", l));
      }
      case "OpenShowerDoor": {
        Map<String, Object> x = findShower(s(b, "DriverID"));
        if (x == null || !x.get("DriverPin").equals(s(b, "Pin"))) return err("EC141", "The driver ID or PIN is not valid.");
        if ("QUE".equals(x.get("ShowerStatus"))) return err("EC142", "Your shower is not ready yet.");
        if (!"SHO".equals(x.get("ShowerStatus"))) x.put("t", System.currentTimeMillis());
        x.putAll(m("ShowerStatus", "SHO", "ShowerStatusDescription", "Door unlocked"));
        return ok(null);
      }
      default:
        return null;
    }
  }

  static Map<String, Object> findShower(String driver) {
    for (List<Map<String, Object>> l : showers.values())
      for (Map<String, Object> x : l) if (x.get("DriverID").equals(driver) && !"DONE".equals(x.get("ShowerStatus"))) return x;
    return null;
  }

  // The site's showers, after ending unlocked ones older than 30 minutes and assigning free stalls in order.
  static List<Map<String, Object>> site(String id) {
    List<Map<String, Object>> l = showers.computeIfAbsent(num(id), k -> new ArrayList<>());
    Set<Object> busy = new HashSet<>();
    for (Map<String, Object> x : l) {
      if ("SHO".equals(x.get("ShowerStatus")) && System.currentTimeMillis() - (Long) x.get("t") > 30 * MIN)
        x.putAll(m("ShowerStatus", "DONE", "ShowerStatusDescription", "Complete"));
      if (x.get("AssignedShower") != null && !"DONE".equals(x.get("ShowerStatus"))) busy.add(x.get("AssignedShower"));
    }
    for (Map<String, Object> x : l)
      for (int n = 1; n <= STALLS && "QUE".equals(x.get("ShowerStatus")); n++)
        if (busy.add(String.valueOf(n)))
          x.putAll(m("ShowerStatus", "SAS", "ShowerStatusDescription", "Shower " + n + " is ready", "AssignedShower", String.valueOf(n)));
    return l;
  }

  // ---- redemption at the register ----
  static Reply paperless(Map<String, Object> b) {
    Acct a = member(s(b, "AccountId"), s(b, "AccountPin"));
    if (a == null) return err("EC601", "The account number or PIN is not valid.");
    int pts = (int) Double.parseDouble(s(b, "PointsToDeduct").isEmpty() ? "0" : s(b, "PointsToDeduct"));
    if (pts <= 0) return err("EC1902", "Please enter an amount to redeem.");
    if (pts > a.points) return err("EC1901", "There are not enough points for this redemption.");
    a.points -= pts;
    String serial = String.format("%05d", ++seq % 100000), upc = "4" + String.format("%05d", pts % 100000) + serial;
    int sum = 0;
    for (int i = 0; i < 11; i++) sum += (upc.charAt(i) - '0') * (i % 2 == 0 ? 3 : 1);
    return ok(m("TransactionDate", LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MMM-yy", Locale.US)),
        "Barcode", upc + (10 - sum % 10) % 10, "SerialId", serial, "PointsDeducted", pts, "PointsRemaining", a.points));
  }

  // ---- parking, rewards, bays (reserveitWS Loyalty/...) ----
  static Reply parking(String name, Map<String, String> q, Map<String, Object> b) {
    switch (name) {
      case "GetParkingPrograms": {
        List<Object> l = new ArrayList<>();
        for (Object[] p : PROGRAMS) l.add(m("progId", p[0], "progDescription", p[1]));
        return ok(l);
      }
      case "GetAvailableReservedParking": {
        LocalDate d = date(q.get("startDate"));
        if (d == null || program(q.get("progid")) == null) return err("EC404", "The request is not valid.");
        return ok(m("TotalSpaces", SPACES, "AvailableSpaces", free(num(q.get("siteId")), q.get("progid"), d, intOf(q.get("numberOfDays")))));
      }
      case "GetAvailablePublicParking":
      case "GetAvailableServiceBays": {
        LocalDate d = date(q.containsKey("parkingDate") ? q.get("parkingDate") : q.get("serviceDate"));
        if (d == null) return err("EC404", "The request is not valid.");
        long id = num(q.get("siteId"));
        boolean bays = name.endsWith("Bays");
        int cap = bays ? 2 + (int) (id % 3) : 40 + (int) (id % 5) * 10;
        int reserved = 0;
        for (Object[] p : PROGRAMS) reserved += SPACES - free(id, (String) p[0], d, 1);
        List<Object> l = new ArrayList<>();
        for (int h = bays ? 7 : 0; h < (bays ? 20 : 24); h++) {
          int busy = bays ? (h >= 10 && h < 14 ? 1 : 0) : cap * (h < 6 || h >= 20 ? 85 : h < 15 ? 40 : 65) / 100 + reserved;
          l.add(bays ? m("serviceHour", h, "estimated_bays", Math.max(0, cap - busy)) : m("parkinghour", h, "estimated_spaces", Math.max(0, cap - busy)));
        }
        return ok(l);
      }
      case "GetParkingTermsAndConditions": {
        Acct a = accts.get(q.get("loyaltyNumber"));
        int tac = q.get("progid") != null && q.get("progid").startsWith("P") ? 202 : 201;
        return ok(m("Message", "Reserved spaces are held until 11:59 PM on the arrival day. Reservations are non-refundable.",
            "tac_id", tac, "IsApproved", a != null && a.tacs.contains("P" + tac)));
      }
      case "ApproveParkingTermsAndConditions": {
        Acct a = accts.get(q.get("loyaltyNumber"));
        if (a == null) return err("EC601", "The account was not found.");
        a.tacs.add("P" + q.get("tacid"));
        return ok(true);
      }
      case "CheckDotNumberExists": {
        String dot = q.getOrDefault("dot_number", "");
        return ok(dot.matches("\\d{1,8}") && Long.parseLong(dot) > 0);
      }
      case "GetRewardsInfo": {
        Acct a = member(s(b, "LoyaltyNumber"), s(b, "PinNumber"));
        if (a == null) return err("EC601", "The account number or PIN is not valid.");
        return ok(m("PayWithPointsEnabled", true, "TotalPoints", a.points, "PayForParkingWithCreditsAllowed", true,
            "CreditsAvailableNow", a.credits, "TotalCreditBalance", a.credits));
      }
      case "MakeTemporaryParkingReservation": {
        LocalDate d = date(s(b, "StartDate"));
        Object[] p = program(s(b, "ProgId"));
        int days = intOf(s(b, "NumberOfDays")), spots = intOf(s(b, "Spot"));
        if (d == null || p == null || days < 1 || spots < 1) return err("EC404", "The request is not valid.");
        long site = num(s(b, "SiteID"));
        if (free(site, s(b, "ProgId"), d, days) < spots) return err("EC401", "Not enough spaces are available for these dates.");
        double sub = (Double) p[2] * days * spots, tax = Math.round(sub * 7) / 100.0;
        String no = "R" + (100000 + ++seq);
        resv.put(no, m("no", no, "site", site, "prog", p, "start", d, "days", days, "spots", spots, "state", "HELD",
            "t", System.currentTimeMillis(), "sub", sub, "tax", tax, "points", DAY_POINTS * days * spots, "credits", days * spots));
        return ok(m("Tax", money(tax), "SubTotal", money(sub), "Total", money(sub + tax), "PointsRequired", DAY_POINTS * days * spots,
            "TotalCreditsRequired", days * spots, "ConfirmationNumber", no));
      }
      case "CancelTemporaryParkingReservation": {
        Map<String, Object> r = resv.get(s(b, "ConfirmationNumber"));
        if (r == null || !"HELD".equals(r.get("state"))) return err("EC402", "The reservation was not found.");
        resv.remove(r.get("no"));
        return ok(null);
      }
      case "ConfirmParkingReservation_v2": {
        Map<String, Object> r = resv.get(s(b, "ConfirmationNumber"));
        if (r == null || !held(r) || "CONFIRMED".equals(r.get("state"))) return err("EC402", "The reservation was not found or has expired.");
        Acct a = accts.get(s(b, "LoyaltyNumber"));
        String type = s(b, "CardType");
        boolean loy = type.equalsIgnoreCase("LOY"), cr = type.equalsIgnoreCase("LOYCREDIT");
        if ((loy || cr) && a == null) return err("EC601", "Please sign in to pay with points or credits.");
        if (loy && a.points < (Integer) r.get("points") || cr && a.credits < (Integer) r.get("credits"))
          return err("EC403", "There are not enough points or credits for this reservation.");
        if (!loy && !cr && !s(b, "cvv").matches("\\d{3,4}"))
          return Reply.json(406, Json.write(env(false, null, "EC405", "The CVV is not valid.")));
        if (loy) a.points -= (Integer) r.get("points");
        if (cr) a.credits -= (Integer) r.get("credits");
        for (String k : new String[] {"FirstName", "LastName", "Email", "PhoneNumber", "Notification", "TruckNumber", "TruckMake",
            "TruckColor", "Dot_Number", "CardType", "CardNumber"}) r.put(k, s(b, k));
        r.put("account", s(b, "LoyaltyNumber"));
        r.put("state", "CONFIRMED");
        return ok(r.get("no"));
      }
      case "GetAllParkingReservations": {
        Acct a = member(s(b, "LoyaltyNumber"), s(b, "PinNumber"));
        Map<String, Object> refused = env(false, null, "EC601", "The account number or PIN is not valid.");
        refused.put("statusCode", 403);
        if (a == null) return Reply.json(200, Json.write(refused));
        List<Object> l = new ArrayList<>();
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T10:00:00'");
        for (Map<String, Object> r : resv.values()) {
          if (!"CONFIRMED".equals(r.get("state")) || !a.no.equals(r.get("account"))) continue;
          String type = s(r, "CardType");
          double total = (Double) r.get("sub") + (Double) r.get("tax");
          Object amount = type.equalsIgnoreCase("LOY") ? r.get("points") : type.equalsIgnoreCase("LOYCREDIT") ? r.get("credits") : (Object) total;
          String dot = s(r, "Dot_Number");
          String[] row = siteRow(r.get("site"));
          l.add(m("ConfirmationNumber", r.get("no"), "location", row[0], "city", row[1], "state", row[2],
              "site_id", String.valueOf(r.get("site")), "ProgAltDescription", ((Object[]) r.get("prog"))[1],
              "startDate", ((LocalDate) r.get("start")).format(f), "endDate", ((LocalDate) r.get("start")).plusDays((Integer) r.get("days")).format(f),
              "totalSpaces", r.get("spots"), "cardType", type, "total", amount, "cardNumber", "************" + s(r, "CardNumber"),
              "taxes", r.get("tax"), "subTotal", r.get("sub"), "firstName", s(r, "FirstName"), "lastName", s(r, "LastName"),
              "email", s(r, "Email"), "phone", s(r, "PhoneNumber"), "notification", s(r, "Notification"),
              "truckNumber", s(r, "TruckNumber"), "truckMake", s(r, "TruckMake"), "truckColor", s(r, "TruckColor"),
              "dotNumber", dot.matches("\\d{1,9}") ? Integer.parseInt(dot) : 0));
        }
        return ok(l);
      }
      default:
        return null;
    }
  }

  static boolean held(Map<String, Object> r) {
    return "CONFIRMED".equals(r.get("state")) || System.currentTimeMillis() - (Long) r.get("t") < 15 * MIN;
  }

  static int free(long site, String prog, LocalDate start, int days) {
    int min = SPACES;
    for (int i = 0; i < Math.max(days, 1); i++) {
      LocalDate d = start.plusDays(i);
      int used = 0;
      for (Map<String, Object> r : resv.values()) {
        LocalDate s0 = (LocalDate) r.get("start");
        if (r.get("site").equals(site) && ((Object[]) r.get("prog"))[0].equals(prog.substring(0, 1)) && held(r)
            && !d.isBefore(s0) && d.isBefore(s0.plusDays((Integer) r.get("days")))) used += (Integer) r.get("spots");
      }
      min = Math.min(min, SPACES - used);
    }
    return Math.max(0, min);
  }

  static Object[] program(String id) {
    for (Object[] p : PROGRAMS) if (id != null && !id.isEmpty() && p[0].equals(id.substring(0, 1))) return p;
    return null;
  }

  // ---- personal credit cards (eCommerce/...) ----
  static Reply commerce(String[] p, Map<String, String> q, Map<String, Object> b) {
    switch (p[0]) {
      case "AllCards":
      case "PrimaryCard": {
        Acct a = p.length > 1 ? accts.get(p[1]) : null;
        if (a == null) return err("EC601", "The account was not found.");
        if (p[0].equals("AllCards")) return ok(a.cards);
        for (Map<String, Object> c : a.cards) if (Boolean.TRUE.equals(c.get("IsPrimary"))) return ok(c);
        return ok(m("Token", null, "CardType", null, "Expiration", null, "NameOnCard", null, "IsPrimary", false, "SequenceID", null));
      }
      case "MakeDefaultCard": {
        Acct a = accts.get(q.get("loyaltyNumber"));
        Map<String, Object> c = a == null ? null : card(a, q.get("sequenceID"));
        if (c == null) return err("EC801", "The card was not found.");
        for (Map<String, Object> x : a.cards) x.put("IsPrimary", x == c);
        return ok(true);
      }
      case "RemoveCard": {
        Acct a = p.length > 3 ? member(p[1], p[2]) : null;
        Map<String, Object> c = a == null ? null : card(a, p[3]);
        if (c == null) return err("EC801", "The card was not found.");
        a.cards.remove(c);
        return ok(true);
      }
      case "AddCard": {
        Acct a = accts.get(s(b, "AccountID"));
        if (a == null) return err("EC601", "The account was not found.");
        if (s(b, "Token").length() < 4) return err("EC802", "The card could not be saved.");
        boolean primary = true;
        for (Map<String, Object> x : a.cards) if (Boolean.TRUE.equals(x.get("IsPrimary"))) primary = false;
        a.cards.add(m("Token", s(b, "Token"), "CardType", s(b, "CardType"), "Expiration", s(b, "Expiration"),
            "NameOnCard", s(b, "NameOnCard"), "IsPrimary", primary, "SequenceID", ++seq));
        return ok(seq);
      }
      default:
        return null;
    }
  }

  static Map<String, Object> card(Acct a, String sequence) {
    for (Map<String, Object> c : a.cards) if (String.valueOf(c.get("SequenceID")).equals(sequence)) return c;
    return null;
  }

  // ---- wallet fleet cards and pump-smart (Bearer token) ----
  static Reply fleet(String method, String p, Map<String, Object> b, Object body, Acct a) {
    String[] s = p.split("/");
    if (p.equals("financial-services/1/wallet/tokenex/configuration")) {
      String ts = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
      String id = "standin-tokenex", origin = s(b, "origin");
      return fok(m("tokenExId", id, "timestamp", ts, "tokenHmac", hmac(id + "|" + origin + "|" + ts + "|sixTOKENfour"),
          "tokenScheme", "sixTOKENfour", "origin", origin));
    }
    if (p.equals("financial-services/1/wallet/fleet-card/metadata")) {
      Map<String, Object> t = meta(s(b, "tokenized"));
      return t == null ? fail(400, "EC8521", "This card cannot be used for PumpSmart") : fok(t);
    }
    if (p.equals("financial-services/1/wallet/fleet-cards")) {
      if (method.equals("GET")) {
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> c : a.fleet) l.add(pick(c, FLEET));
        return fok(l);
      }
      String tok = s(b, "tokenized");
      Map<String, Object> t = meta(tok);
      if (t == null) return fail(400, "EC8521", "This card cannot be used for PumpSmart");
      for (Map<String, Object> c : a.fleet) if (c.get("tokenized").equals(tok)) return fail(409, "EC8521", "This card is already in your wallet");
      if (Boolean.TRUE.equals(t.get("expirationRequired")) && (s(b, "expiryDateMonth").isEmpty() || s(b, "expiryDateYear").isEmpty()))
        return fail(400, "EC8522", "Please enter the card expiration date");
      for (Map<String, Object> x : a.fleet) x.put("isDefault", false);
      Map<String, Object> c = m("id", ++seq, "friendlyName", s(b, "friendlyName"), "lastFour", tok.substring(tok.length() - 4),
          "expiryDateMonth", s(b, "expiryDateMonth"), "expiryDateYear", s(b, "expiryDateYear"), "isDefault", true,
          "tokenized", tok, "answers", new HashMap<String, String>());
      c.putAll(t);
      a.fleet.add(c);
      return fok(pick(c, FLEET));
    }
    if (p.startsWith("financial-services/1/wallet/fleet-card/")) {
      Map<String, Object> c = fleetCard(a, s[s.length - 1]);
      if (c == null) return fail(404, "EC8522", "The fleet card was not found");
      if (method.equals("DELETE")) a.fleet.remove(c);
      else {
        for (String k : new String[] {"expiryDateMonth", "expiryDateYear", "friendlyName"}) if (b.containsKey(k)) c.put(k, s(b, k));
        if (Boolean.TRUE.equals(b.get("isDefault"))) for (Map<String, Object> x : a.fleet) x.put("isDefault", x == c);
      }
      return new Reply(204, "application/json", new byte[0]);
    }
    if (p.startsWith("fuel-services/1/pump-smart/prompts/")) {
      Map<String, Object> c = fleetCard(a, s[s.length - 1]);
      if (c == null) return fail(404, "EC8522", "The fleet card was not found");
      Map<String, String> answers = cast(c.get("answers"));
      if (method.equals("PUT")) {
        String bad = answer(c, body);
        return bad != null ? fail(400, "EC8524", bad) : new Reply(204, "application/json", new byte[0]);
      }
      List<Object> l = new ArrayList<>();
      for (Object[] d : PROMPTS)
        if (d[6].equals(((Number) c.get("paymentTypeId")).intValue()) && (s[4].equals("registration") || d[3].equals(s[4])))
          l.add(m("id", d[0], "question", d[1], "dataType", d[2], "providedOn", d[3], "required", true, "minLength", d[4],
              "maxLength", d[5], "answer", d[3].equals("registration") ? answers.getOrDefault(String.valueOf(d[0]), "") : ""));
      return fok(l);
    }
    if (p.startsWith("fuel-services/1/pump-smart/site/")) {
      long id = num(s[4]);
      int pumping = 0;
      for (Map<String, Object> x : codes.values()) if (x.get("siteId").equals(String.valueOf(id)) && status(x).equals("P")) pumping++;
      int lanes = 4 + (int) (id % 4);
      return fok(m("siteId", String.valueOf(id), "siteName", siteRow(id)[0], "accessSiteId", String.valueOf(id), "totalLanes", lanes,
          "pumpingLanes", pumping, "idleLanes", Math.max(0, lanes - pumping), "cardlessFuelingEnabled", true, "sisterSiteList", new ArrayList<>()));
    }
    if (!p.startsWith("fuel-services/1/pump-smart/code")) return null;
    Map<String, Object> active = null;
    for (Map<String, Object> x : codes.values()) if (x.get("account").equals(a.no) && "AP".contains(status(x))) active = x;
    if (p.endsWith("/code/codes") && method.equals("GET"))
      return active == null ? fail(404, "EC8522", "No code found") : fok(codeData(active));
    if (p.endsWith("/code/codes")) {
      Map<String, Object> c = fleetCard(a, s(b, "cardId"));
      if (c == null) return fail(404, "EC8522", "The fleet card was not found");
      String site = String.valueOf(num(s(b, "accessSiteId")));
      if (active != null && !active.get("siteId").equals(site))
        return fail(409, "EC8523", "You have an active PumpSmart code associated with a different fueling location", true);
      if (active != null) return fok(codeData(active));
      Object given = b.get("prompts") instanceof String ? Json.parse((String) b.get("prompts")) : b.get("prompts");
      String bad = given instanceof List ? answer(c, given) : null;
      Map<String, String> answers = cast(c.get("answers"));
      for (Object[] d : PROMPTS)
        if (bad == null && d[6].equals(((Number) c.get("paymentTypeId")).intValue()) && d[3].equals("registration") && !answers.containsKey(String.valueOf(d[0])))
          bad = "Please answer the " + d[1] + " prompt";
      if (bad != null) return fail(400, "EC8524", bad);
      String guid = UUID.randomUUID().toString();
      codes.put(guid, m("codeGuid", guid, "account", a.no, "siteId", site, "cardId", c.get("id"), "status", "A"));
      return fok(codeData(fresh(codes.get(guid))));
    }
    if (method.equals("PUT")) {
      Map<String, Object> x = codes.get(s(b, "CodeGuid"));
      if (x == null || !x.get("account").equals(a.no)) return fail(404, "EC8522", "No code found");
      if (status(x).equals("A")) x.put("status", s(b, "StatusCode").isEmpty() ? "V" : s(b, "StatusCode"));
      return new Reply(204, "application/json", new byte[0]);
    }
    if (s.length < 5) return null;
    Map<String, Object> x = codes.get(s[4]);
    if (x == null || !x.get("account").equals(a.no)) return fail(404, "EC8522", "No code found");
    if (method.equals("DELETE")) {
      codes.remove(s[4]);
      return new Reply(204, "application/json", new byte[0]);
    }
    if (p.endsWith("/refresh")) {
      if (!status(x).equals("A")) return fail(409, "EC8522", "This code can no longer be refreshed");
      fresh(x);
    }
    return fok(codeData(x));
  }

  /** Time passing at the pump: the code is made older by the given minutes; with pump, fueling with it started then. */
  public static synchronized void ageCode(String codeGuid, int minutes, boolean pump) {
    Map<String, Object> x = codes.get(codeGuid);
    x.put("t", (Long) x.get("t") - minutes * MIN);
    if (pump) x.put("pumped", System.currentTimeMillis() - minutes * MIN);
  }

  static Map<String, Object> fresh(Map<String, Object> x) {
    x.putAll(m("code", String.format("%06d", rnd.nextInt(1_000_000)), "t", System.currentTimeMillis()));
    return x;
  }

  // A: waiting at the pump until it expires unused (X) 15 minutes after creation or refresh; P: fueling for a minute
  // from the time the pump started with the code, then C: complete.
  static String status(Map<String, Object> x) {
    String st = (String) x.get("status");
    if (!st.equals("A") && !st.equals("P")) return st;
    long now = System.currentTimeMillis();
    Long pumped = (Long) x.get("pumped");
    st = pumped != null ? (now - pumped < MIN ? "P" : "C") : now - (Long) x.get("t") < 15 * MIN ? "A" : "X";
    x.put("status", st);
    return st;
  }

  static Map<String, Object> codeData(Map<String, Object> x) {
    String st = status(x);
    long exp = (Long) x.get("t") + 15 * MIN;
    String desc = Map.of("A", "Active", "P", "Fueling in progress", "C", "Fueling complete", "V", "Cancelled", "X", "Expired").get(st);
    return m("code", x.get("code"), "codeGuid", x.get("codeGuid"),
        "expiresOn", LocalDateTime.ofEpochSecond(exp / 1000, 0, ZoneOffset.UTC).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME),
        "expiresInMinutes", Math.max(0, (exp - System.currentTimeMillis()) / MIN), "siteId", x.get("siteId"),
        "siteName", siteRow(x.get("siteId"))[0], "codeStatus", st, "statusDescription", desc);
  }

  // Checks and stores [{id, answer}] against the card's prompts; returns the problem or null.
  static String answer(Map<String, Object> c, Object body) {
    if (!(body instanceof List)) return "Please answer the prompts";
    Map<String, String> answers = cast(c.get("answers")), ok = new HashMap<>();
    for (Object o : (List<?>) body) {
      Map<String, Object> e = o instanceof Map ? cast(o) : Map.of();
      Object[] d = null;
      for (Object[] x : PROMPTS) if (String.valueOf(x[0]).equals(s(e, "id"))) d = x;
      String v = s(e, "answer").trim();
      if (d == null) return "Unknown prompt";
      if (v.length() < (Integer) d[4] || v.length() > (Integer) d[5] || d[2].equals("N") && !v.matches("\\d*"))
        return "Please check the " + d[1] + " answer";
      if (d[3].equals("registration")) ok.put(String.valueOf(d[0]), v);
    }
    answers.putAll(ok);
    return null;
  }

  static Map<String, Object> meta(String tok) {
    if (tok == null || !tok.matches("[0-9A-Za-z-]{10,}")) return null;
    boolean credit = tok.startsWith("4") || tok.startsWith("5");
    return m("paymentTypeId", credit ? 2 : 1, "paymentTypeDescription", credit ? "Fleet Credit Card" : "Fleet Card",
        "expirationRequired", credit);
  }

  static Map<String, Object> fleetCard(Acct a, String id) {
    for (Map<String, Object> c : a.fleet) if (String.valueOf(c.get("id")).equals(id)) return c;
    return null;
  }

  static String hmac(String text) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec("stand-in-tokenex-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  // ---- envelopes and small helpers ----
  static Map<String, Object> env(boolean ok, Object result, String code, String message) {
    return m("WasSuccessful", ok, "Result", result, "Messages", ok ? List.of() : List.of(m("ErrorCode", code, "Message", message)));
  }

  static Reply ok(Object result) {
    return Reply.json(200, Json.write(env(true, result, null, null)));
  }

  static Reply err(String code, String message) {
    return Reply.json(200, Json.write(env(false, null, code, message)));
  }

  static Reply fok(Object data) {
    return Reply.json(200, Json.write(m("success", true, "message", "OK", "data", data)));
  }

  // Flat body without commas or colons in values: the app splits it by hand.
  static Reply fail(int status, String code, String message) {
    return fail(status, code, message, false);
  }

  static Reply fail(int status, String code, String message, boolean restart) {
    return Reply.json(status, Json.write(m("success", false, "errorCode", code, "message", message, "restart", restart)));
  }

  static Map<String, Object> m(Object... kv) {
    Map<String, Object> r = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
    return r;
  }

  static Map<String, Object> pick(Map<String, Object> x, String... keys) {
    Map<String, Object> r = new LinkedHashMap<>();
    for (String k : keys) r.put(k, x.get(k));
    return r;
  }

  @SuppressWarnings("unchecked")
  static <T> T cast(Object o) {
    return (T) o;
  }

  static String s(Map<String, Object> b, String k) {
    Object v = b.get(k);
    if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
    return v == null ? "" : String.valueOf(v);
  }

  static String digits(String v) {
    return v.replaceAll("[^0-9]", "");
  }

  static String money(double v) {
    return String.format(Locale.US, "$%.2f", v);
  }

  static int intOf(String v) {
    return v != null && v.matches("\\d{1,6}") ? Integer.parseInt(v) : 0;
  }

  /** The site's name, city and state from its locations row of the sites data; empty for an unknown site. */
  static String[] siteRow(Object id) {
    Matcher r = Pattern.compile("INSERT INTO locations VALUES ?\\(" + num(String.valueOf(id))
        + ",'([^']*)'(?:,('[^']*'|[^,']*)){6},'([^']*)','([^']*)'").matcher(sites());
    return r.find() ? new String[] {r.group(1), r.group(3), r.group(4)} : new String[] {"", "", ""};
  }

  /** The code of the entry of a prompts list (tmf, teg, ...) of the sites data that the app shows with this text. */
  static String prompt(String type, String text) {
    Matcher r = Pattern.compile("INSERT INTO prompts VALUES ?\\('" + type + "','([^']*)','" + Pattern.quote(text) + "'\\)").matcher(sites());
    return r.find() ? r.group(1) : "";
  }

  private static String sitesData;

  /** The sites data's text, read once. */
  static synchronized String sites() {
    if (sitesData == null) {
      try {
        sitesData = Soap.sql();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return sitesData;
  }

  static long num(String id) {
    String d = id == null ? "" : digits(id);
    return d.isEmpty() ? 0 : Long.parseLong(d);
  }

  static LocalDate date(String v) {
    String[] p = v == null ? new String[0] : v.split("-");
    try {
      return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2].substring(0, Math.min(2, p[2].length()))));
    } catch (RuntimeException e) {
      return null;
    }
  }
}

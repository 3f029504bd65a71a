// Backend stand-in (not the vendor's server): the SOAP 1.1 services (GetCursor, ShopWO, wifi, footprints) with their state.
package backend;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Soap {
  private static final String[] DEPARTMENTS = {"Customer Service", "Fuel Desk", "Restaurant", "Showers", "Parking",
      "Truck Service", "Travel Store"};
  private static final Map<String, String[]> WIFI_USERS = new LinkedHashMap<>();
  private static final Map<String, Long> WIFI_SECONDS = new LinkedHashMap<>();
  private static final Map<String, String[]> PACKAGES = new LinkedHashMap<>();
  private static final Map<String, Integer> TRACKER_HITS = new TreeMap<>();
  private static final List<String> ROAD_CALLS = new ArrayList<>();
  private static final List<String> WORK_ORDERS = new ArrayList<>();
  private static final List<String> ISSUES = new ArrayList<>();
  private static Map<Long, Map<String, String>> prices;
  private static String pricesLoaded;
  private static String dbVersion;

  static {
    PACKAGES.put("1", new String[] {"1 Hour", "2.99", "3600", "1"});
    PACKAGES.put("2", new String[] {"24 Hours", "7.99", "86400", "2"});
    PACKAGES.put("3", new String[] {"7 Days", "24.99", "604800", "3"});
    PACKAGES.put("4", new String[] {"30 Days", "49.99", "2592000", "4"});
  }

  private Soap() {
  }

  static synchronized Reply handle(String body) throws IOException {
    Element call;
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      Element envelope = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))
          .getDocumentElement();
      call = first(child(envelope, "Body"));
    } catch (Exception e) {
      return fault("Unreadable SOAP request: " + e.getMessage());
    }
    if (call == null) return fault("Empty SOAP body");
    Map<String, String> in = new LinkedHashMap<>();
    for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element) in.put(n.getLocalName(), n.getTextContent());
    String method = call.getLocalName();
    String result;
    switch (method) {
      case "GetCursor":
      case "GetCursor10":
        result = cursor(in);
        break;
      case "ShopWO":
        result = text(shopWorkOrder(in));
        break;
      case "getWifiPackages":
        StringBuilder sb = new StringBuilder();
        PACKAGES.forEach((id, p) -> sb.append("<wifiPackage>").append(el("packageID", id)).append(el("packageDesc", p[0]))
            .append(el("packageCost", p[1])).append(el("seconds", p[2])).append(el("displayOrder", p[3])).append("</wifiPackage>"));
        result = sb.toString();
        break;
      case "createWifiUser":
        result = text(createWifiUser(in.get("user"), in.get("password"), in.get("loyalty")));
        break;
      case "validateWifiUser":
        result = text(wifiUser(in.get("user"), in.get("password")) != null ? "SUCCESS" : "Invalid wifi user name or password");
        break;
      case "forgotWifiPassword":
        result = text(forgotWifiPassword(in.get("user")));
        break;
      case "addWifiTime":
        result = text(addWifiTime(in.get("user"), in.get("password"), in.get("packageID")));
        break;
      case "getDepts":
        result = text(String.join("|", DEPARTMENTS));
        break;
      case "createIssue":
        result = text(createIssue(in));
        break;
      default:
        return fault("Unknown method " + method);
    }
    if (result == null) return fault("Unknown cursor " + in.get("in_cid"));
    return Reply.text(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
        + "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + result + "</" + method
        + "Result></" + method + "Response></soap:Body></soap:Envelope>");
  }

  private static String cursor(Map<String, String> in) throws IOException {
    String cid = String.valueOf(in.get("in_cid"));
    List<Map<String, String>> rows = new ArrayList<>();
    switch (cid) {
      case "startup":
        if (!"1".equals(in.get("in_1"))) Server.log("startup: device " + in.get("in_1") + ", version " + in.get("in_2"));
        rows.add(Map.of("VFILE", dbVersion()));
        break;
      case "fuelprice":
        loadPrices();
        prices.forEach((site, products) -> products.forEach((product, price) -> {
          Map<String, String> row = new LinkedHashMap<>();
          row.put("TA_ID", String.valueOf(site));
          row.put("PROD_DESC", product);
          row.put("PRICE", price);
          row.put("LOAD_DATE", pricesLoaded);
          rows.add(row);
        }));
        break;
      case "member_secure":
        Map<String, String> account = Rest.memberSecure(in.get("in_1"));
        if (account != null) rows.add(account);
        break;
      case "tracker":
        int hits = TRACKER_HITS.merge(String.valueOf(in.get("in_1")), 1, Integer::sum);
        Server.log("tracker " + in.get("in_1") + " hits " + hits);
        rows.add(Map.of("ITEM", String.valueOf(in.get("in_1")), "HITS", String.valueOf(hits)));
        break;
      case "roadcall":
        ROAD_CALLS.add(in.get("in_1") + " at " + in.get("in_2"));
        Server.log("road call " + ROAD_CALLS.size() + ": account " + in.get("in_1") + " at " + in.get("in_2"));
        rows.add(Map.of("CALL_ID", String.valueOf(ROAD_CALLS.size()), "ACCOUNT", String.valueOf(in.get("in_1")),
            "LOCATION", String.valueOf(in.get("in_2"))));
        break;
      default:
        return null;
    }
    StringBuilder sb = new StringBuilder("<diffgr:diffgram xmlns:diffgr=\"urn:schemas-microsoft-com:xml-diffgram-v1\" "
        + "xmlns:msdata=\"urn:schemas-microsoft-com:xml-msdata\"><NewDataSet xmlns=\"\">");
    for (int i = 0; i < rows.size(); i++) {
      sb.append("<cursor_result diffgr:id=\"cursor_result").append(i + 1).append("\" msdata:rowOrder=\"").append(i).append("\">");
      rows.get(i).forEach((k, v) -> sb.append(el(k, v)));
      sb.append("</cursor_result>");
    }
    return sb.append("</NewDataSet></diffgr:diffgram>").toString();
  }

  private static String shopWorkOrder(Map<String, String> in) throws IOException {
    String siteId = in.getOrDefault("siteID", "");
    long site = siteId.matches("\\d{1,9}") ? Long.parseLong(siteId) : -1;
    loadPrices();
    if (!prices.containsKey(site)) return "0|Unknown site " + in.get("siteID");
    for (String field : new String[] {"custName", "phone", "date", "time", "workRequested"})
      if (in.getOrDefault(field, "").trim().isEmpty()) return "0|Missing " + field;
    WORK_ORDERS.add(in.toString());
    String number = String.valueOf(480000 + WORK_ORDERS.size());
    Server.log("work order " + number + " at site " + site + " for " + in.get("custName") + ": " + in.get("workRequested"));
    return number;
  }

  private static String[] wifiUser(String user, String password) {
    String[] u = WIFI_USERS.get(String.valueOf(user).toLowerCase());
    return u != null && u[0].equals(password) ? u : null;
  }

  private static String createWifiUser(String user, String password, String loyalty) {
    String key = String.valueOf(user).trim().toLowerCase();
    if (key.isEmpty() || key.equals("null")) return "A wifi user name is required";
    if (WIFI_USERS.containsKey(key)) return "The wifi user name " + user + " is already taken";
    if (password == null || password.length() < 6) return "The password must have at least 6 characters";
    WIFI_USERS.put(key, new String[] {password, String.valueOf(loyalty)});
    WIFI_SECONDS.put(key, 0L);
    return "Wifi user " + user + " created: success";
  }

  private static String forgotWifiPassword(String user) {
    String[] u = WIFI_USERS.get(String.valueOf(user).trim().toLowerCase());
    if (u == null) return "No wifi user " + user + " was found";
    Server.log("wifi password for " + user + ": " + u[0]);
    return "Your wifi password has been sent to " + user;
  }

  private static String addWifiTime(String user, String password, String packageId) {
    String[] p = PACKAGES.get(packageId);
    if (wifiUser(user, password) == null) return "Invalid wifi user name or password";
    if (p == null) return "Unknown wifi package " + packageId;
    long total = WIFI_SECONDS.merge(user.toLowerCase(), Long.parseLong(p[2]), Long::sum);
    Server.log("wifi " + user + " bought " + p[0] + ", " + total + " seconds in all");
    return p[0];
  }

  private static String createIssue(Map<String, String> in) {
    if (in.getOrDefault("description", "").trim().isEmpty()) return "Error: a description is required";
    String dept = String.valueOf(in.get("department")).replace(" ", "");
    if (List.of(DEPARTMENTS).stream().noneMatch(d -> d.replace(" ", "").equals(dept))) return "Error: unknown department " + in.get("department");
    ISSUES.add(in.toString());
    String ticket = String.valueOf(620000 + ISSUES.size());
    Server.log("feedback ticket " + ticket + " for " + in.get("department") + ": " + in.get("description"));
    return "Thank you for your feedback. Your ticket number is " + ticket + ".";
  }

  private static void loadPrices() throws IOException {
    if (prices != null) return;
    prices = new TreeMap<>();
    Matcher m = Pattern.compile("INSERT INTO locations VALUES ?\\((\\d+),").matcher(sql());
    while (m.find()) {
      long id = Long.parseLong(m.group(1));
      Map<String, String> p = new TreeMap<>();
      p.put("Diesel", String.format(Locale.US, "%.3f", 3.699 + (id % 9) * 0.04));
      p.put("Unleaded", String.format(Locale.US, "%.3f", 3.149 + (id % 7) * 0.05));
      prices.put(id, p);
    }
    pricesLoaded = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.US).format(new Date());
  }

  static String dbVersion() throws IOException {
    if (dbVersion == null) {
      Matcher m = Pattern.compile("\\('dbver', ?'([^']*)'\\)").matcher(sql());
      dbVersion = m.find() ? m.group(1) : "";
    }
    return dbVersion;
  }

  static String sql() throws IOException {
    return Files.readString(Path.of(System.getProperty("backend.sql", "src/main/sql/data.sql")));
  }

  private static String text(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static String el(String name, String value) {
    return "<" + name + ">" + text(String.valueOf(value)) + "</" + name + ">";
  }

  private static Reply fault(String message) {
    return Reply.text(500, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
        + "<faultcode>soap:Client</faultcode><faultstring>" + text(message) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
  }

  private static Element child(Element parent, String localName) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && localName.equals(n.getLocalName())) return (Element) n;
    return null;
  }

  private static Element first(Element parent) {
    if (parent == null) return null;
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element) return (Element) n;
    return null;
  }
}
